/*
 * Tests that two normalization jobs spread staged ezproxy_log rows into the master and link
 * tables. The stage helper empties every table declared in schema.sql plus ezproxy_log, inserts
 * one log row per referrer, and adds patron, organization and location rows. The normalize helper
 * runs the job on two rows, asserts the counts that both files must reach and returns the location
 * link count. A last test checks a "-" referrer and a rerun on each file.
 */
package metridoc

import groovy.sql.Sql
import org.junit.jupiter.api.Test

import static metridoc.JobTests.*

class NormalizerTest {
    static final List<String> LINKS = ["ez_log_master", "ez_http_master", "ez_resource_reference_master", "ez_agent_master",
                                       "ez_cookies_master", "ezproxy_id_master", "ez_rank_master", "ez_org_master"]

    /**
     * Empties the repository's tables and stages one ezproxy_log row for each referrer given; location
     * holds the rows' city, state and country, but only in other combinations.
     */
    private static Sql stage(String... referrers) {
        def sql = database("metridoc")
        // The table names are read from each "create table if not exists" in schema.sql, so a
        // newly declared table is emptied too.
        def tables = NormalizerTest.getResource("/schema.sql").text.findAll(/create table if not exists (\w+)/) { all, name -> name }
        empty(sql, *(tables + "ezproxy_log"))
        // Row index i gets IP 10.0.0.i, identifier s i and line number i + 1, so two referrers
        // give two distinct IPs and identifiers.
        referrers.eachWithIndex { referrer, index ->
            sql.execute("insert into ezproxy_log(patron_ip, city, state, country, patron_id, proxy_time, http_method, url, " +
                    "response_code, response_size, ref_url, agent, ezproxy_id, cookies, source_file, line_num) " +
                    "values (?, 'Philadelphia', 'PA', 'US', 'p123', '12-03-12 10:15:30', 'GET', 'http://x.org/y', 200, 1234, ?, " +
                    "'Mozilla', ?, 'c=1', 'ezproxy.log', ?)", ["10.0.0.$index".toString(), referrer, "s$index".toString(), index + 1])
        }
        sql.execute("insert into patron_rank(patron_id, rank_id, org) values (?, ?, ?)", ["p123", 1, "SAS"])
        sql.execute("insert into organization(org_code) values (?)", ["SAS"])
        sql.execute("insert into patron(id, org, rank) values (?, ?, ?)", ["p123", "SAS", "FAC"])
        // Each location row shares only two of its three fields with the staged Philadelphia, PA,
        // US rows.
        [["Philadelphia", "NJ", "US"], ["Camden", "PA", "US"]].each { sql.execute("insert into location(city, state, country) values (?, ?, ?)", it) }
        sql
    }

    private static Map counts(Sql sql) {
        (["ip_address", "resource", "ezproxy_identifier", "ezproxy_log", "ez_master"] + LINKS).collectEntries { [it, count(sql, it)] }
    }

    /** Normalizes two staged rows and hands back how many location links they got. */
    private static int normalize(String jobFile) {
        def sql = stage("http://ref.org/a", "http://ref.org/b")
        try {
            run(jobFile, "normalizeEzproxyData")
            // ezproxy_log and ez_master must end empty. resource counts 3, which matches the one
            // url and the two distinct referrers, and every link table holds one row per staged
            // line.
            assert counts(sql) == [ip_address: 2, resource: 3, ezproxy_identifier: 2, ezproxy_log: 0, ez_master: 0] +
                    LINKS.collectEntries { [it, 2] }
            assert sql.rows("select line_number, proxy_time from ez_log_master order by line_number")*.values()*.toList() ==
                    [[1, "12-03-12 10:15:30"], [2, "12-03-12 10:15:30"]]
            count(sql, "ez_location_master")
        } finally {
            sql.close()
        }
    }

    @Test
    void "normData's EzNorm normalizes the staged rows"() {
        normalize("EzNorm")
    }

    @Test
    void "EzproxyNormalize normalizes the staged rows"() {
        assert normalize("EzproxyNormalize") == 2
    }

    @Test
    void "a referrer of - gets no reference link and a rerun adds nothing"() {
        ["EzNorm", "EzproxyNormalize"].each { jobFile ->
            def sql = stage("-", "http://ref.org/b")
            try {
                run(jobFile, "normalizeEzproxyData")
                assert sql.rows("select l.line_number from ez_resource_reference_master r join ez_log_master l on l.ez_log_master_id = r.master_id")*.line_number == [2]
                def before = counts(sql)
                // Running the job a second time must leave every counted table unchanged.
                run(jobFile, "normalizeEzproxyData")
                assert counts(sql) == before
            } finally {
                sql.close()
            }
        }
    }
}

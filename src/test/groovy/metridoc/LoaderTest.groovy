/*
 * Tests that several job files load the same four-line log, and that the sqlplus producer binds by
 * name. The load helper prepares the tables, writes the log into the given folder, runs the job,
 * asserts the one expected error row and returns the loaded rows in line order. The check helper
 * then asserts the two good lines field by field.
 */
package metridoc

import metridoc.camel.SqlPlusComponent
import org.apache.camel.impl.DefaultCamelContext
import org.junit.jupiter.api.Test
import org.mariadb.jdbc.MariaDbDataSource

import static metridoc.JobTests.*

class LoaderTest {

    /** Loads the log file with the job and checks the two rows and the one error it leaves. */
    private static List load(String folder, String jobFile, String job, Closure prepare = {}) {
        def sql = database("metridoc")
        try {
            prepare(sql)
            logFile(folder)
            run(jobFile, job)
            assert sql.rows("select source_file, line_num from ez_loading_errors")*.values()*.toList() == [["ezproxy.log", 3]]
            sql.rows("select patron_ip, proxy_time, response_size, ref_url, agent, ezproxy_id, cookies, line_num from ezproxy_log order by line_num")
        } finally {
            sql.close()
        }
    }

    private static void emptyTables(sql) {
        empty(sql, "ezproxy_log", "ez_loading_errors")
    }

    private static void check(List rows, String time) {
        assert rows*.patron_ip == ["1.2.3.4", "5.6.7.8"]
        assert rows*.proxy_time == [time, time]
        assert rows*.response_size == [1234, 99]
        assert rows*.line_num == [1, 2]
        // The second line's empty cookie field must load as an empty string, not null.
        assert rows[0].ref_url == "http://ref.org/a" && rows[0].agent == "Mozilla" && rows[0].ezproxy_id == "s1" && rows*.cookies == ["c=1", ""]
    }

    @Test
    void "loadFile's EzLoad loads the local folder"() {
        // The two loader jobs rewrite the bracketed log time as 12-03-12 10:15:30, while
        // ezproxyLoading stores the raw text.
        check(load(LOCAL, "EzLoad", "loadEzproxyData", this.&emptyTables), "12-03-12 10:15:30")
    }

    @Test
    void "EzproxyLogLoading loads the local folder"() {
        check(load(LOCAL, "EzproxyLogLoading", "loadEzproxyData", this.&emptyTables), "12-03-12 10:15:30")
    }

    @Test
    void "ezproxyLoading creates the tables and loads the ezproxy folder"() {
        // Dropping both tables and the Liquibase bookkeeping tables makes the job's changelog run
        // from scratch and create them again.
        def rows = load(EZPROXY, "ezproxyLoading", "runEzproxy") { sql ->
            ["ezproxy_log", "ez_loading_errors", "DATABASECHANGELOG", "DATABASECHANGELOGLOCK"].each {
                sql.execute("drop table if exists " + it)
            }
        }
        check(rows, "[12/Mar/2012:10:15:30 -0500]")
    }

    @Test
    void "sqlplus binds a map by name and runs a list as one batch"() {
        def sql = database("metridoc")
        def context = new DefaultCamelContext()
        try {
            empty(sql, "ez_loading_errors")
            context.registry.bind("repository", new MariaDbDataSource("jdbc:mariadb://localhost:3306/metridoc?user=metridoc&password=metridoc"))
            context.addComponent("sqlplus", new SqlPlusComponent())
            context.start()
            def uri = "sqlplus:insert into ez_loading_errors(source_file, line_num) values(#source_file, #line_num)?dataSource=repository"
            def template = context.createProducerTemplate()

            // A Map goes through executeUpdate with its values bound by name, so line_num coming
            // first here still lands in its own column.
            template.sendBody(uri, [line_num: 7, source_file: "one.log"])
            // A List of maps goes through withBatch as one batch, one addBatch per map.
            template.sendBody(uri, [[source_file: "a.log", line_num: 1], [line_num: 2, source_file: "b.log"]])

            // error_id is expected to rise in insertion order, so the single row comes before the
            // two batch rows.
            assert sql.rows("select source_file, line_num from ez_loading_errors order by error_id")*.values()*.toList() ==
                    [["one.log", 7], ["a.log", 1], ["b.log", 2]]
        } finally {
            context.stop()
            sql.close()
        }
    }
}

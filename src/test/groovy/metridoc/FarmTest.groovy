/*
 * Tests that two job files copy data-farm rows into the repository. The farm helper empties both
 * databases, seeds ranks, four people, three dated resources and two sessions, runs
 * loadDataFarmData the way the programs do, and asserts the patron and session copies that both
 * files must make. It then returns the copied ranks and journal titles, so that each test checks
 * only where the two files differ.
 */
package metridoc

import org.junit.jupiter.api.Test

import static metridoc.JobTests.*

class FarmTest {

    /** Puts rows in the data farm stand-in, runs the job and hands back what the repository holds. */
    private static Map farm(String jobFile) {
        def farm = database("datafarm")
        def repository = database("metridoc")
        try {
            empty(farm, "ered_rank", "ered_person", "resources", "ursmap_archive_2011")
            empty(repository, "rank", "rank_test", "patron", "journal_catalog", "ezproxy_resource_session")
            [["FAC", "Faculty"], ["STU", "Student"]].each { farm.execute("insert into ered_rank values (?, ?)", it) }
            // The patron assert below expects only u1, so the job must drop u2 with status I, the
            // person whose id is "-", and u4 with a null org.
            [["u1", "SAS", "FAC", "A"], ["u2", "SAS", "FAC", "I"], ["-", "SAS", "FAC", "A"], ["u4", null, "STU", "A"]].each {
                farm.execute("insert into ered_person values (?, ?, ?, ?)", it)
            }
            farm.execute("insert into resources values (1, 'today', now(), now())")
            // This resource is dated noon two days back: a today-only filter skips it, while a
            // wider window takes it, and the two tests tell the job files apart by that.
            farm.execute("insert into resources values (2, 'two days ago', now(), current_date - interval 2 day + interval 12 hour)")
            farm.execute("insert into resources values (3, 'last month', now(), now() - interval 1 month)")
            farm.execute("insert into ursmap_archive_2011 values (1, 'today', now(), 'x.org')")
            // The month-old session must be skipped, since only the session dated now is expected
            // in ezproxy_resource_session.
            farm.execute("insert into ursmap_archive_2011 values (2, 'old', now() - interval 1 month, 'x.org')")

            run(jobFile, "loadDataFarmData")

            assert repository.rows("select id, org, rank from patron")*.values()*.toList() == [["u1", "SAS", "FAC"]]
            assert repository.rows("select res_id, proxy_session_id, domain from ezproxy_resource_session")*.values()*.toList() == [[1, "today", "x.org"]]
            [ranks: repository.rows("select * from rank_test order by rank")*.values()*.toList(),
             journals: repository.rows("select title from journal_catalog order by journal_catalog_id")*.title]
        } finally {
            farm.close()
            repository.close()
        }
    }

    @Test
    void "farmData's EzFarm copies the active patron and today's journal and session"() {
        // EzFarm must leave out both the two-days-old and the month-old resource; its ranks are
        // returned but not checked.
        assert farm("EzFarm").journals == ["today"]
    }

    @Test
    void "DatafarmExtraction copies the ranks and also takes the journal of two days ago"() {
        def copied = farm("DatafarmExtraction")
        assert copied.ranks == [["FAC", "Faculty"], ["STU", "Student"]]
        assert copied.journals == ["today", "two days ago"]
    }
}

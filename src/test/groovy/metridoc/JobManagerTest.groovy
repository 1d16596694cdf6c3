/*
 * Checks two runner paths: EzPull's file copy between the test folders, and the RunnerRules job
 * file, whose left-over binding variables show job order and sharing.
 */
package metridoc

import org.junit.jupiter.api.Test

import static metridoc.JobTests.*

class JobManagerTest {

    @Test
    void "pullEzproxyData copies the files of the ezproxy folder into the local folder"() {
        // LOCAL is deleted first, so any file found there afterwards was written by the job.
        new File(LOCAL).deleteDir()
        def source = emptyFolder(EZPROXY)
        new File(source, "a.log").text = "first"
        new File(source, "b.log").text = "second"

        run("EzPull", "pullEzproxyData")

        assert new File(LOCAL, "a.log").text == "first"
        assert new File(LOCAL, "b.log").text == "second"
    }

    @Test
    void "jobs run in the given order and share properties, services and variables"() {
        def variables = run("RunnerRules", "main")

        assert variables.order == ["second", "first"]
        assert variables.seen == "hello metridoc"
    }
}

package metridoc

import groovy.sql.Sql
import metridoc.extension.ExtensionRunner

/** What the job tests share: the local databases, the test folders and the path the programs take. */
class JobTests {
    static final String EZPROXY = "target/test-data/ezproxy"
    static final String LOCAL = "target/test-data/local"

    static Sql database(String name) {
        Sql.newInstance("jdbc:mariadb://localhost:3306/$name", "metridoc", "metridoc", "org.mariadb.jdbc.Driver")
    }

    static void empty(Sql sql, String... tables) {
        tables.each { sql.execute("truncate table " + it) }
    }

    static int count(Sql sql, String table) {
        sql.firstRow("select count(*) as n from " + table).n
    }

    /** Runs one job as the programs do, and hands back the variables the jobs left. */
    static Map run(String jobFile, String job) {
        def jobManager = ExtensionRunner.extensionRunner.jobManager
        try {
            jobManager.parseJobs(jobFile)
            jobManager.runJob(job)
            new HashMap(jobManager.binding.variables)
        } finally {
            jobManager.stop()
        }
    }

    /** The folder, emptied. */
    static File emptyFolder(String path) {
        def folder = new File(path)
        folder.deleteDir()
        folder.mkdirs()
        folder
    }

    /**
     * Writes a log file with two good lines, the second with empty cookies, one whose size is "-"
     * (line 3) and one with too few fields.
     */
    static void logFile(String folder) {
        new File(emptyFolder(folder), "ezproxy.log").text =
                [line("1.2.3.4", "1234"), line("5.6.7.8", "99", ""), line("9.9.9.9", "-"), "1.2.3.4||short"].join("\n") + "\n"
    }

    static String line(String ip, String size, String cookies = "c=1") {
        "$ip||Philadelphia||PA||US||-||p123||[12/Mar/2012:10:15:30 -0500]||GET||http://x.org/y||200||$size||http://ref.org/a||Mozilla||s1||$cookies"
    }
}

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

    /** A log file with two good lines, one whose size is "-" (line 3) and one with too few fields. */
    static File logFile(String folder) {
        def directory = new File(folder)
        directory.deleteDir()
        directory.mkdirs()
        def file = new File(directory, "ezproxy.log")
        file.text = [line("1.2.3.4", "1234"), line("5.6.7.8", "99"), line("9.9.9.9", "-"), "1.2.3.4||short"].join("\n") + "\n"
        file
    }

    static String line(String ip, String size, String referrer = "http://ref.org/a") {
        "$ip||Philadelphia||PA||US||-||p123||[12/Mar/2012:10:15:30 -0500]||GET||http://x.org/y||200||$size||$referrer||Mozilla||s1||c=1"
    }
}

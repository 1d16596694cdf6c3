/*
 * Parses the EzLoad jobs, runs loadEzproxyData, then returns what stopping the manager yields.
 */
import metridoc.extension.ExtensionRunner

def jobsRunner = ExtensionRunner.getExtensionRunner().getJobManager()

jobsRunner.parseJobs("EzLoad")

jobsRunner.runJob "loadEzproxyData"

return jobsRunner.stop()

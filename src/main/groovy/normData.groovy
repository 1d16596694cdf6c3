/*
 * Parses the EzNorm jobs, runs normalizeEzproxyData, then returns what stopping the manager
 * yields.
 */
import metridoc.extension.ExtensionRunner

def jobsRunner = ExtensionRunner.getExtensionRunner().getJobManager()

jobsRunner.parseJobs("EzNorm")
jobsRunner.runJob "normalizeEzproxyData"

return jobsRunner.stop()

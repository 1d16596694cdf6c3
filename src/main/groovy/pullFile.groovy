/*
 * Parses the EzPull jobs, runs pullEzproxyData, then returns what stopping the manager yields.
 */
import metridoc.extension.ExtensionRunner

def jobsRunner = ExtensionRunner.getExtensionRunner().getJobManager()

jobsRunner.parseJobs("EzPull")

jobsRunner.runJob "pullEzproxyData"

return jobsRunner.stop()

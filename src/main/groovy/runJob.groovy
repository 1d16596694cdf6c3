/*
 * Parses the job file named by the first argument, runs the job named by the second, then returns
 * what stopping the manager yields.
 */
import metridoc.extension.ExtensionRunner

def jobsRunner = ExtensionRunner.getExtensionRunner().getJobManager()

jobsRunner.parseJobs(args[0])

jobsRunner.runJob args[1]

return jobsRunner.stop()

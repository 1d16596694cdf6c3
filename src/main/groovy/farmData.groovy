/*
 * Parses the EzFarm jobs, runs loadDataFarmData, then stops the shared job manager.
 */
import metridoc.extension.ExtensionRunner

def jobsRunner = ExtensionRunner.getExtensionRunner().getJobManager()
jobsRunner.parseJobs("EzFarm")
jobsRunner.runJob("loadDataFarmData")
jobsRunner.stop()

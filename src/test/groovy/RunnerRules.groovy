// A job file for the runner rules test: jobs run in the order runJobs names them, properties and
// services are read as variables, and a variable set in one job is seen in the next.
jobs {
    job("main") {
        runJobs("setup", "second", "first")
    }
    job("setup") {
        order = []
        loadProperties("metridoc")
        services.put("greeting", "hello")
    }
    job("second") {
        order << "second"
        shared = "$greeting ${repository.user}"
    }
    job("first") {
        order << "first"
        seen = shared
    }
}

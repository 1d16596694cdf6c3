// Defines the pullEzproxyData job, which loads ezproxy properties and then routes data from
// ezproxyDirectory to localDirectory.
jobs {
    job("pullEzproxyData") {
        loadProperties("ezproxy")
        runRoute {
            from(ezproxyDirectory) to (localDirectory)
        }
    }
}

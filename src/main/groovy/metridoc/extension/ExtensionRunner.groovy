package metridoc.extension

/**
 * The one runner that the programs share. Its job manager parses and runs their job files.
 */
class ExtensionRunner {
    private static final ExtensionRunner INSTANCE = new ExtensionRunner()

    final JobManager jobManager = new JobManager()

    static ExtensionRunner getExtensionRunner() {
        INSTANCE
    }
}

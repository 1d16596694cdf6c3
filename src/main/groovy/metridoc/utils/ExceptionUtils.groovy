/*
 * Renders a throwable's full stack trace, causes included, as one string.
 */
package metridoc.utils

class ExceptionUtils {
    static String getStackTrace(Throwable throwable) {
        def writer = new StringWriter()
        throwable.printStackTrace(new PrintWriter(writer))
        writer.toString()
    }
}

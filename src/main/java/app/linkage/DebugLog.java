/*
 * Static logging entry points for throwables, errors, warnings and info messages, whose bodies all
 * ignore their arguments, so calls have no effect.
 */
package app.linkage;

public class DebugLog {
    public static void logThrowable(Throwable th) {
    }

    public static void logError(String message, Throwable th) {
    }

    public static void logWarning(String message) {
    }

    public static void logInfo(String message) {
    }
}

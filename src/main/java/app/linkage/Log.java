/*
 * Static front for a swappable LogSink. Errors, warnings, info and throwables always reach the
 * sink; debug and verbose messages are dropped only while logging is disabled and not locked.
 * setEnabled changes the switch until lockEnabled is called, after which the switch stays on.
 */
package app.linkage;

import java.security.AccessController;

public final class Log {
    private static final String FORCE_VERBOSE_VALUE = "true";
    private static final String FORCE_VERBOSE_PROPERTY = "org.newdawn.slick.forceVerboseLog";
    /**
     * Starts true, so debug and verbose output flows until setEnabled(false) is called.
     */
    private static boolean enabled;
    private static String name;
    /**
     * Set only by lockEnabled; once true it is never cleared by the code shown.
     */
    private static boolean frozen;
    private static LogSink logger;

    static {
        Log.enabled = true;
        Log.setName("XyGbMc");
        Log.frozen = false;
        Log.logger = new DefaultLogSink();
    }

    public static void error(final String message, final Throwable throwable) {
        Log.logger.error(message, throwable);
    }

    public static void debug(final String message) {
        // Because lockEnabled sets both flags, this check in effect reduces to whether enabled is
        // false.
        if (!Log.enabled && !Log.frozen) {
            return;
        }
        Log.logger.debug(message);
    }

    public static void warn(final String message) {
        Log.logger.warn(message);
    }

    public static void warnWithCause(final String message, final Throwable throwable) {
        Log.logger.warnWithCause(message, throwable);
    }

    public static void logThrowable(final Throwable throwable) {
        Log.logger.logThrowable(throwable);
    }

    public static void verbose(final String message) {
        if (!Log.enabled && !Log.frozen) {
            return;
        }
        Log.logger.verbose(message);
    }

    public static String getName() {
        return Log.name;
    }

    public static void initPrivileged() {
        try {
            // Any Throwable from the privileged action, such as a refused permission, is
            // swallowed, leaving the current settings unchanged.
            AccessController.doPrivileged(new VerboseLogEnabler());
        }
        catch (Throwable t2) {}
    }

    public static void setName(final String name) {
        Log.name = name;
    }

    /**
     * The sink is replaced for every later call, including error, warn and info, which have no
     * enabled check.
     */
    public static void setLogger(final LogSink logger) {
        Log.logger = logger;
    }

    public static void setEnabled(final boolean enabled) {
        if (Log.frozen) {
            return;
        }
        Log.enabled = enabled;
    }

    // Turns logging on for good; later setEnabled calls are ignored.
    public static void lockEnabled() {
        Log.frozen = true;
        Log.enabled = true;
    }

    public static void info(final String message) {
        Log.logger.info(message);
    }

    private Log() {
    }

}

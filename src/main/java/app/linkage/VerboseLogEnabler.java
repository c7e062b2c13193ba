/*
 * Privileged action that calls Logger.lockEnabled when the forceVerboseLog system property equals
 * "true", ignoring case. It returns null in every case.
 */
package app.linkage;

import java.security.PrivilegedAction;

final class VerboseLogEnabler implements PrivilegedAction {
    @Override
    public Object run() {
        String property = System.getProperty("org.newdawn.slick.forceVerboseLog");

        if (property == null) {
            return null;
        }
        // Values such as "TRUE" match, but "yes" or "1" do not.
        if (!property.equalsIgnoreCase("true")) {
            return null;
        }
        // Verbose logging was explicitly requested through the system property
        Logger.lockEnabled();

        return null;
    }
}

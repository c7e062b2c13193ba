/*
 * Configured component that holds a UserState, plus a class-wide gate flag that the static
 * initializer switches on when the class loads. The flag is shared by all instances, can be
 * changed at any time through setGateEnabled, and isDisabled returns its negation.
 */
package app.linkage;

public class ConfigGate extends ConfiguredComponent {
    private static boolean gateEnabled;
    private final UserState settings;

    static {
        if (!ConfigGate.isGateEnabled())
            ConfigGate.setGateEnabled(true);

    }

    public ConfigGate(Dispatcher dispatcher, CallSiteLinker18 context, UserState settings) {
        super(dispatcher, context);
        this.settings = settings;
    }

    public static void setGateEnabled(boolean enabled) {
        ConfigGate.gateEnabled = enabled;
    }

    public static boolean isGateEnabled() {
        return ConfigGate.gateEnabled;
    }

    public static boolean isDisabled() {
        return !ConfigGate.isGateEnabled();
    }

    public UserState getSettings() {
        return this.settings;
    }
}

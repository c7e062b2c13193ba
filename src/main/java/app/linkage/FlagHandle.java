package app.linkage;

/**
 * Wraps runtime flag objects. The static factories return fresh wrappers around shared runtime
 * flags.
 */
public class FlagHandle extends ReflectiveBridge {
    public FlagHandle(Object target) {
        super(target);
    }

    /**
     * Each call builds a new wrapper around whatever the runtime returns as its active flag.
     */
    public static FlagHandle ofActive() {
        return new FlagHandle(Runtime.current().flags.activeFlag());
    }

    public static FlagHandle ofEmpty() {
        return new FlagHandle(Runtime.current().flags.emptyFlag());
    }

    public static FlagHandle ofDefault() {
        return new FlagHandle(Runtime.current().flags.defaultFlag());
    }

    /**
     * Returns whether the flag is focused.
     */
    public boolean isFocused() {
        // Each query asks the runtime directly; no flag state is kept in this wrapper.
        return Runtime.current().flags.isFocused(target);
    }

    /**
     * Returns whether the flag is enabled.
     */
    public boolean isEnabled() {
        return Runtime.current().flags.isEnabled(target);
    }

    /**
     * Returns whether the flag is selected.
     */
    public boolean isSelected() {
        return Runtime.current().flags.isSelected(target);
    }

    /**
     * Returns whether the flag is visible.
     */
    public boolean isVisible() {
        return Runtime.current().flags.isVisible(target);
    }

}

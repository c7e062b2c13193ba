package app.linkage;

/**
 * Something that can be enabled or disabled.
 */
public interface Toggleable {
    boolean isEnabled();

    /**
     * isEnabled reports the state last set through this method.
     */
    void setEnabled(boolean enabled);
}

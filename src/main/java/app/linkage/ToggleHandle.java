/*
 * Sets its target's visibility through the toggle linkage of the runtime reached via
 * Client.runtime.
 */
package app.linkage;

public class ToggleHandle extends ReflectiveBridge {
    public ToggleHandle(Object target) {
        super(target);
    }

    /**
     * Sets the visible state.
     */
    public void setVisible(boolean visible) {
        Client.runtime.current().toggles.setVisible(target, visible);
    }

}

/*
 * Wraps the target's linked object as a CapabilityToggle, so callers can enable or disable it with
 * GL calls made only when the state changes.
 */
package app.linkage;

public class ShaderHandle extends ReflectiveBridge {
    public ShaderHandle(Object target) {
        super(target);
    }

    /**
     * Gets the linked state view.
     */
    public CapabilityToggle getLinkedView() {
        return new CapabilityToggle(Runtime.current().shaderLinks.getLinked(target));
    }

}

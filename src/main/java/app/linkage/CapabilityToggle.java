/*
 * Tracks an enabled flag per target in the runtime capability store and mirrors it to OpenGL.
 * enable and disable both go through setCapability, which calls glEnable or glDisable with the
 * target's capability id.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class CapabilityToggle extends ReflectiveBridge {
    public CapabilityToggle(Object target) {
        super(target);
    }

    /**
     * Enables the associated capability.
     */
    public void enable() {
        setCapability(true);
    }

    /**
     * Disables the associated capability.
     */
    public void disable() {
        setCapability(false);
    }

    /**
     * Enables or disables the capability, calling GL only when the state changes.
     */
    public void setCapability(boolean flag) {
        // Returns before any update when the requested flag matches the recorded one, so repeated
        // enable calls reach GL only once.
        if (flag == Runtime.current().capabilities.isEnabled(target)) return;
        // The recorded state is written before the GL call, so later calls compare against the new
        // flag even if the GL call throws.
        Runtime.current().capabilities.setEnabled(target, flag);
        try {
            if (flag) {
                GL11.glEnable(Runtime.current().capabilities.getCapability(target));
            } else {
                GL11.glDisable(Runtime.current().capabilities.getCapability(target));
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Returns the argument unchanged, so each throw of its result rethrows the original exception.
     */
    private static GameException wrapError(GameException ex) { return ex; }

}

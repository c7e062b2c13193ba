/*
 * Adds a brightness read through LightBridge to the inherited light handle members.
 */
package app.linkage;

public class LightHandle extends BaseLightHandle {
    public LightHandle(Object target) {
        super(target);
    }

    /**
     * Gets the brightness value.
     */
    public float getBrightness() {
        return LightBridge.getBrightness(Runtime.current().lights, target);
    }

}

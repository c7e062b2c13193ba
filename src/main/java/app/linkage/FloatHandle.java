/*
 * Forwards begin, end and width calls for its target to FloatBridge, using the current runtime's
 * float linkage. RenderContext uses begin and end for its offset setters on version 35 and up.
 */
package app.linkage;

public class FloatHandle extends ReflectiveBridge {
    public FloatHandle(Object target) {
        super(target);
    }

    /**
     * Begins the state.
     */
    public void begin() {
        FloatBridge.begin(Runtime.current().floats, target);
    }

    /**
     * Ends the state.
     */
    public void end() {
        FloatBridge.end(Runtime.current().floats, target);
    }

    /**
     * Sets the width.
     */
    public void setWidth(float width) {
        FloatBridge.setWidth(Runtime.current().floats, target, width);
    }

}

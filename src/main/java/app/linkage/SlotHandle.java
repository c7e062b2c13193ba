package app.linkage;

/**
 * Face getters each wrap a fresh FloatState read through SlotBridge; nothing is cached.
 */
public class SlotHandle extends BaseHandle {
    public SlotHandle(Object target) {
        super(target);
    }

    /**
     * Gets the top face value.
     */
    public FloatState getTop() {
        // Reads through the runtime's slots object on every call, so the value reflects the
        // current state.
        return new FloatState(SlotBridge.top(Runtime.current().slots, target));
    }

    /**
     * Gets the back face value.
     */
    public FloatState getBack() {
        return new FloatState(SlotBridge.back(Runtime.current().slots, target));
    }

    /**
     * Gets the right face value.
     */
    public FloatState getRight() {
        return new FloatState(SlotBridge.right(Runtime.current().slots, target));
    }

    /**
     * Gets the left face value.
     */
    public FloatState getLeft() {
        return new FloatState(SlotBridge.left(Runtime.current().slots, target));
    }

    /**
     * Gets the up face value.
     */
    public FloatState getUp() {
        return new FloatState(SlotBridge.up(Runtime.current().slots, target));
    }

    /**
     * Gets the down face value.
     */
    public FloatState getDown() {
        return new FloatState(SlotBridge.down(Runtime.current().slots, target));
    }

}

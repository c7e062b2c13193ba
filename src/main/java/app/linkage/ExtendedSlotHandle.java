package app.linkage;

/**
 * These views read the runtime's extendedSlots object, while the inherited face getters read
 * through SlotBridge.
 */
public class ExtendedSlotHandle extends SlotHandle {
    public ExtendedSlotHandle(Object target) {
        super(target);
    }

    /**
     * Gets the up face view.
     */
    public FloatState getUpView() {
        // getUpView and the inherited getUp use different runtime sources.
        return new FloatState(Runtime.current().extendedSlots.up(target));
    }

    /**
     * Gets the west face view.
     */
    public FloatState getWestView() {
        return new FloatState(Runtime.current().extendedSlots.west(target));
    }

    /**
     * Gets the south face view.
     */
    public FloatState getSouthView() {
        return new FloatState(Runtime.current().extendedSlots.south(target));
    }

    /**
     * Gets the east face view.
     */
    public FloatState getEastView() {
        return new FloatState(Runtime.current().extendedSlots.east(target));
    }

    /**
     * Gets the north face view.
     */
    public FloatState getNorthView() {
        return new FloatState(Runtime.current().extendedSlots.north(target));
    }

}

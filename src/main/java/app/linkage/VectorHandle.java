package app.linkage;

/**
 * Every getter reads through VectorBridge on the runtime's vectors object, and the view getters
 * build fresh wrappers.
 */
public class VectorHandle extends ReflectiveBridge {
    public VectorHandle(Object target) {
        super(target);
    }

    /**
     * Gets the color view.
     */
    public Entity2 getColorView() {
        return new Entity2(VectorBridge.getColor(Runtime.current().vectors, target));
    }

    /**
     * Gets the opacity.
     */
    public float getOpacity() {
        // Returns the raw float, not a wrapper.
        return VectorBridge.getOpacity(Runtime.current().vectors, target);
    }

    /**
     * Gets the point view.
     */
    public Vector32 getPointView() {
        return new Vector32(VectorBridge.getPoint(Runtime.current().vectors, target));
    }

    /**
     * Gets the spacing.
     */
    public float getSpacing() {
        return VectorBridge.getSpacing(Runtime.current().vectors, target);
    }

    /**
     * Gets the size view.
     */
    public SizeValue getSizeView2() {
        return new SizeValue(VectorBridge.getSize(Runtime.current().vectors, target));
    }

}

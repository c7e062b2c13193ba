package app.linkage;

/**
 * The x, z and w coordinates are read directly from the numerics object, while scale and the
 * vector go through DynamicAccessor2.
 */
public class NumericHandle extends LocationHandle {
    public NumericHandle(Object target) {
        super(target);
    }

    /**
     * Gets the x coordinate.
     */
    public double getX() {
        return Runtime.current().numerics.getX(target);
    }

    /**
     * Gets the w coordinate.
     */
    public double getW() {
        return Runtime.current().numerics.getW(target);
    }

    /**
     * Gets the scale value.
     */
    public float getScale() {
        // Scale is returned as a float, while the coordinates are returned as doubles.
        return DynamicAccessor2.readFloatFrom(Runtime.current().numerics, target);
    }

    /**
     * Gets the z coordinate.
     */
    public double getZ() {
        return Runtime.current().numerics.getZ(target);
    }

    /**
     * Gets the vector.
     */
    public VertexArray getVector() {
        return new VertexArray(DynamicAccessor2.readObjectFrom(Runtime.current().numerics, target));
    }

}

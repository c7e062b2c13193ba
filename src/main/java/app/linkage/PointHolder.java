/*
 * Wraps a target and returns its offset from the runtime's points as a Key.
 */
package app.linkage;

public class PointHolder extends ReflectiveBridge {
    public PointHolder(Object target) {
        super(target);
    }

    public Key getOffset() {
        return new Key(Runtime.get().points.getOffset(handle));
    }
}

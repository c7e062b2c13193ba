/*
 * Single-method callback that turns one float value into another float.
 */
package app.linkage;

public interface FloatMapper {
    public float map(float value);
}

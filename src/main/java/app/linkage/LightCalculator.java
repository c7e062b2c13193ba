/*
 * Callback that computes a float from a source, a canvas and four integers.
 */
package app.linkage;

public interface LightCalculator {
    public float calculate(MeasurableSource source, Canvas canvas, int x, int y, int z, int w);
}

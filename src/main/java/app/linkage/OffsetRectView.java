/*
 * A bounding box whose width is read live from SliderWidget2.thumbOf for the slider, not from the
 * w passed at construction.
 */
package app.linkage;

class OffsetRectView extends BoundingBox2 {
    final SliderWidget2 offsetSource;

    OffsetRectView(SliderWidget2 src, double x, double y, double w, double h) {
        super(x, y, w, h);
        offsetSource = src;
    }

    @Override
    public double getWidth() {
        return SliderWidget2.thumbOf(offsetSource);
    }
}

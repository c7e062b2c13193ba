/*
 * A bounding box that reports the panel's current x, y, width and height on every call, so its
 * getters follow the panel rather than the x, y, w and h given to the constructor.
 */
package app.linkage;

class RectBoundsView extends BoundingBox2 {
    final DraggablePanel source;

    @Override
    public double getWidth() {
        return source.getWidth();
    }

    @Override
    public double getHeight() {
        return source.getHeight();
    }

    @Override
    public double getY() {
        return source.getY();
    }

    @Override
    public double getX() {
        return source.getX();
    }

    RectBoundsView(DraggablePanel source, double x, double y, double w, double h) {
        super(x, y, w, h);
        this.source = source;
    }
}

/*
 * Animates a point in a straight line from start to end. The offsets to the end are kept in deltaX
 * and deltaY and recomputed whenever either endpoint changes, and getValue scales them by the
 * animation's percent, which is compared against 0 and 100.
 */
package app.linkage;

public class PointInterpolator extends Animation<Point2>
{
    private Point2 end;
    private Point2 start;
    private int deltaX;
    private int deltaY;

    public void setEnd(final Point2 end) {
        this.end = end;
        // Uses the current start, so changing one endpoint keeps the other fixed.
        this.deltaX = end.x - this.start.x;
        this.deltaY = end.y - this.start.y;
    }

    public Point2 getStart() {
        return this.start;
    }

    @Override
    public Point2 getValue() {
        final double percent = this.getPercent();
        if (percent == 0.0) {
            // At the exact endpoints the stored Point2 objects themselves are returned, not
            // copies.
            return this.start;
        }
        if (percent == 100.0) {
            return this.end;
        }
        // Example: start (10, 20), end (30, 20) at 25 percent gives x = 10 + (int)(25 * 20 / 100)
        // = 15 and y = 20. The int cast truncates toward zero, so a delta of -3 at 50 percent
        // moves by -1, not -2.
        final int x = this.start.x + (int)(this.getPercent() * this.deltaX / 100.0);
        final int y = this.start.y + (int)(this.getPercent() * this.deltaY / 100.0);
        return new Point2(x, y);
    }

    public PointInterpolator(final double duration, final Point2 start, final Point2 end) {
        super(duration);
        this.start = start;
        this.end = end;
        this.deltaX = end.x - start.x;
        this.deltaY = end.y - start.y;
    }

    public void setStart(final Point2 start) {
        this.start = start;
        this.deltaX = this.end.x - start.x;
        this.deltaY = this.end.y - start.y;
    }

    public Point2 getEnd() {
        return this.end;
    }
}

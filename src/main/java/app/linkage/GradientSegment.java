/*
 * Colors points of a polygon with a linear two-color gradient between a start and an end point,
 * and supplies a fixed zero offset. computeColor uses the point as given or, when flipped,
 * measures it from the polygon's center; interpolateColor then projects it onto the line between
 * the two points and blends the colors by the clamped projection. Setters and constructors store
 * new Point2 and Color3 objects built from their arguments, while getters return the stored
 * objects themselves, so a change made through a getter's result reaches this segment.
 */
package app.linkage;

public class GradientSegment implements OffsetSource {
    private Color3 endColor;
    private Point2 endPoint;
    private boolean flipped;
    private Color3 startColor;
    private Point2 startPoint;
    private static int[] slots;
    private Point2 controlPoint = new Point2(0.0f, 0.0f);

    static {
        if (slots != null) {
            setSlots(new int[4]);
        }
    }

    public static void setSlots(int[] iArr) {
        slots = iArr;
    }

    public static int[] getSlots() {
        return slots;
    }

    public GradientSegment(float startX, float startY, Color3 startColor, float endX, float endY, Color3 endColor) {
        this(startX, startY, startColor, endX, endY, endColor, false);
    }

    /**
     * The first point argument becomes endPoint and the second becomes startPoint, while the
     * colors keep the roles their parameter names give them.
     */
    public GradientSegment(Point2 end, Color3 startColor, Point2 start, Color3 endColor, boolean flipped) {
        this.flipped = false;
        this.endPoint = new Point2(end);
        this.startPoint = new Point2(start);
        this.startColor = new Color3(startColor);
        this.endColor = new Color3(endColor);
        this.flipped = flipped;
    }

    public Point2 getStartPoint() {
        return this.startPoint;
    }

    public void setStartPoint(Point2 point) {
        this.startPoint = new Point2(point);
    }

    public Point2 getEndPoint() {
        return this.endPoint;
    }

    public void setEndPoint(Point2 point) {
        this.endPoint = new Point2(point);
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setStartPointAt(float x, float y) {
        setStartPoint(new Point2(x, y));
    }

    public void setEndPointAt(float x, float y) {
        setEndPoint(new Point2(x, y));
    }

    public void setEndColor(Color3 color) {
        this.endColor = new Color3(color);
    }

    public void setStartColor(Color3 color) {
        this.startColor = new Color3(color);
    }

    public Color3 getStartColor() {
        return this.startColor;
    }

    public Color3 getEndColor() {
        return this.endColor;
    }

    public GradientSegment(float x1, float y1, Color3 startColor, float x2, float y2, Color3 endColor, boolean flipped) {
        // Passes (x1, y1) as the first point, so it is stored as endPoint and (x2, y2) as
        // startPoint.
        this(new Point2(x1, y1), startColor, new Point2(x2, y2), endColor, flipped);
    }

    @Override
    public Point2 computeOffset(Polygon2 polygon, float x, float y) {
        // Returns the same zero-initialized Point2 instance on every call, whatever the polygon or
        // coordinates.
        return this.controlPoint;
    }

    @Override
    public Color3 computeColor(Polygon2 polygon, float x, float y) {
        if (this.flipped) {
            // Flipped mode shifts the point so that the polygon's center acts as the origin for
            // the gradient coordinates.
            return interpolateColor(x - polygon.getCenterX(), y - polygon.getCenterY());
        }
        return interpolateColor(x, y);
    }

    public Color3 interpolateColor(float px, float py) {
        float x = this.startPoint.getX() - this.endPoint.getX();
        float y = this.startPoint.getY() - this.endPoint.getY();
        // The subtraction of a negated term makes this x*x + y*y, the squared distance between the
        // two points.
        float denominator = (x * x) - ((-y) * y);
        // Coincident start and end points give zero, so no direction exists and the result is the
        // transparent constant.
        if (denominator == 0.0f) {
            return Color3.TRANSPARENT;
        }
        // Equals (p − end)·(start − end) / |start − end|², so it is 0 at endPoint and 1 at
        // startPoint. Example: start (10,0), end (0,0), p (5,0) gives 50/100 = 0.5, an even blend.
        float projection = (((-y) * (this.endPoint.getY() - py)) - (x * (this.endPoint.getX() - px))) / denominator;
        float offset = ((x * (this.endPoint.getY() - py)) - (y * (this.endPoint.getX() - px))) / denominator;
        // Clamping to [0,1] holds points beyond either end at that end's color, so p (20,0) in the
        // example above gives 1.
        float weight = projection < 0.0f ? 0.0f : projection > 1.0f ? 1.0f : projection;
        float inverse = 1.0f - weight;
        Color3 color = new Color3(1, 1, 1, 1);
        // A weight of 0 yields startColor and 1 yields endColor; each channel, alpha included, is
        // blended the same way.
        color.red = (weight * this.endColor.red) + (inverse * this.startColor.red);
        color.green = (weight * this.endColor.green) + (inverse * this.startColor.green);
        color.blue = (weight * this.endColor.blue) + (inverse * this.startColor.blue);
        color.alpha = (weight * this.endColor.alpha) + (inverse * this.startColor.alpha);
        return color;
    }

    public GradientSegment copy() {
        return new GradientSegment(this.endPoint, this.endColor, this.startPoint, this.startColor, this.flipped);
    }
}

/*
 * Axis-aligned rectangle shape that stores its origin, width and height and keeps maxX and maxY in
 * step with them. The setters mark the bounds dirty, and computeBounds rebuilds the four corner
 * vertices, extents, centre and radius from the current fields. Transforming the rectangle yields
 * a polygon rather than a rectangle, and overlap with another rectangle uses a direct interval
 * check on each axis.
 */
package app.linkage;

public class Rectangle extends Shape {
    protected float height;
    protected float width;

    public Rectangle(float x, float y, float width, float height) {
        originX = x;
        originY = y;
        this.width = width;
        this.height = height;
        maxX = x + width;
        maxY = y + height;

        ensureUpToDate();
    }

    public void copyFrom(Rectangle r) {
        setBounds(r.getOriginX(), r.getOriginY(), r.getWidth(), r.getHeight());
    }

    @Override
    protected void computeBounds() {
        float w = width;
        float h = height;

        // The corners are stored clockwise from the origin as x,y pairs: origin, right corner, far
        // corner, then bottom-left.
        vertices = new float[8];
        vertices[0] = originX;
        vertices[1] = originY;
        vertices[2] = originX + w;
        vertices[3] = originY;
        vertices[4] = originX + w;
        vertices[5] = originY + h;
        vertices[6] = originX;
        vertices[7] = originY + h;

        maxX = vertices[2];
        maxY = vertices[5];

        minX = vertices[0];
        minY = vertices[1];

        computeCenter();
        computeRadius();
    }

    private boolean overlapsShape(CollisionTester tester) {
        return tester.collidesWith(this);
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public Shape transform(Transform transform) {
        ensureUpToDate();

        Polygon temp = new Polygon();
        float[] mtemp = new float[vertices.length];

        // Four points are mapped (vertices.length / 2), since each corner is an x,y pair. The
        // result is a Polygon because a rotation or shear need not keep the sides axis-aligned.
        transform.transformPoints(vertices, 0, mtemp, 0, vertices.length / 2);
        temp.vertices = mtemp;
        temp.computeCenter();
        temp.ensureUpToDate();

        return temp;
    }

    @Override
    public boolean overlaps(Shape ar) {
        if (ar instanceof Rectangle) {
            Rectangle rb = (Rectangle) ar;

            // Edges that only touch still count as overlapping. A rectangle at x 0 with width 10
            // and one at x 10 pass this test, because 10 < 10 is false.
            if ((originX > rb.originX + rb.width) || (originX + width < rb.originX)) {
                return false;
            }

            if ((originY > rb.originY + rb.height) || (originY + height < rb.originY)) {
                return false;
            }

            return true;
        }

        // Other shapes are left to the other shape's collidesWith, and anything else falls back to
        // the superclass test.
        if (ar instanceof CollisionTester)
            return overlapsShape((CollisionTester) ar);

        return super.overlaps(ar);
    }

    public void scale(float sx, float sy) {
        // Grows each side by width*(sx-1) and height*(sy-1) through inflate, which also moves the
        // origin back so the centre stays put.
        inflate(getWidth() * (sx - 1), getHeight() * (sy - 1));
    }

    public void inflate(float x, float y) {
        setOriginX(getOriginX() - x);
        setOriginY(getOriginY() - y);
        setWidth(getWidth() + x * 2);
        setHeight(getHeight() + y * 2);
    }

    public static boolean containsPoint(float ox, float oy, float bx, float by, float bw, float bh) {
        // This test includes all four edges, unlike the instance containsPoint, which rejects
        // points on the border.
        return (ox >= bx) && (oy >= by) && (ox <= bx + bw) && (oy <= by + bh);
    }

    public void setBounds(float x, float y, float width, float height) {
        setOriginX(x);
        setOriginY(y);
        setSize(width, height);
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "[Rectangle " + width + "x" + height + "]";
    }

    public void setWidth(float width) {
        if (width != this.width) {
            // Only a real change marks the bounds dirty, so repeated calls with the same width do
            // no work.
            boundsDirty = true;

            this.width = width;

            maxX = originX + width;
        }
    }

    public void setHeight(float height) {
        if (height != this.height) {
            boundsDirty = true;

            this.height = height;

            maxY = originY + height;
        }
    }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    @Override
    public boolean containsPoint(float x, float y) {
        if (x <= getOriginX()) {
            return false;
        }
        if (y <= getOriginY()) {
            return false;
        }
        if (x >= maxX) {
            return false;
        }
        if (y >= maxY) {
            return false;
        }

        return true;
    }
}

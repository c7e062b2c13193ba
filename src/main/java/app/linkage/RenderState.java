/*
 * Holds where and how to draw one Drawable: a position, a size and a Color3 mode, passed to the
 * target's draw call each time draw runs.
 */
package app.linkage;

public class RenderState
{
    private float height;
    private Drawable target;
    private int y;
    private int x;
    private Color3 mode;
    private float width;

    public RenderState(final Drawable target, final int x, final int y) {
        // Mode defaults to Color3.DEFAULT until setMode is called.
        this.mode = Color3.DEFAULT;
        this.target = target;
        this.x = x;
        this.y = y;
        // Size is copied from the target once; later changes to the target are not seen unless
        // setWidth or setHeight is called.
        this.height = target.getHeight();
        this.width = target.getWidth();
    }

    public void draw() {
        // Height is passed before width, matching the order of the target's draw parameters.
        this.target.draw(this.x, this.y, this.height, this.width, this.mode);
    }

    public void setX(final int x) {
        this.x = x;
    }

    public void setY(final int y) {
        this.y = y;
    }

    public void setMode(final Color3 mode) {
        this.mode = mode;
    }

    public float getWidth() {
        return this.width;
    }

    public int getY() {
        return this.y;
    }

    public int getX() {
        return this.x;
    }

    public void setWidth(final float width) {
        this.width = width;
    }

    public void setHeight(final float height) {
        this.height = height;
    }

    public Color3 getMode() {
        return this.mode;
    }

    public float getHeight() {
        return this.height;
    }
}

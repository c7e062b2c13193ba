/*
 * Draws its content twice side by side, each copy clipped to one half of the bounds, while
 * processIndexed advances a horizontal offset until it passes half the width. swap supplies the
 * content that process renders, so it must be called before process. The optional colour passed to
 * the second constructor fills each half before drawing.
 */
package app.linkage;

/**
 * Horizontal scrolling panel
 */
public class ScrollingPanel implements Handler2
{
    /**
     * One Gfx shared by every instance, fetched once when the class initializes.
     */
    protected static Gfx gl = GfxProvider.get();
    
    private Event content;
    
    private float scrollOffset;
    
    private Color3 clipRegion;
    
    private boolean finished;
    
    public ScrollingPanel() {
        this.clipRegion = null;
    }
    
    @Override
    public void swap(final Event oldItem, final Event newItem) {
        this.content = newItem;
    }
    
    @Override
    public void process(final Context6 context, final Bounds2 bounds, final Canvas2 canvas) throws LoadException {
        // First pass shifts left by the offset and clips to the left half. With offset 10 and
        // width 200, the clip starts at x = -10 and is 100 wide.
        canvas.translate(-this.scrollOffset, 0.0f);
        canvas.setClip((int)(-this.scrollOffset), 0, bounds.getWidth() / 2, bounds.getHeight());
        if (this.clipRegion != null) {
            final Color3 saved = canvas.getColor();
            canvas.setColor(this.clipRegion);
            canvas.fillRect(0.0f, 0.0f, bounds.getWidth(), bounds.getHeight());
            canvas.setColor(saved);
        }
        ScrollingPanel.gl.pushMatrix();
        this.content.render(bounds, context, canvas);
        ScrollingPanel.gl.popMatrix();
        canvas.clearClip();
        // Translating by twice the offset turns the net shift from -10 into +10. The clip then
        // covers the right half from x = 110.
        canvas.translate(this.scrollOffset * 2.0f, 0.0f);
        canvas.setClip((int)(bounds.getWidth() / 2 + this.scrollOffset), 0, bounds.getWidth() / 2, bounds.getHeight());
        if (this.clipRegion != null) {
            final Color3 saved = canvas.getColor();
            canvas.setColor(this.clipRegion);
            canvas.fillRect(0.0f, 0.0f, bounds.getWidth(), bounds.getHeight());
            canvas.setColor(saved);
        }
        ScrollingPanel.gl.pushMatrix();
        this.content.render(bounds, context, canvas);
        ScrollingPanel.gl.popMatrix();
        canvas.clearClip();
        // Undoes the remaining +offset so the canvas ends with zero net translation.
        canvas.translate(-this.scrollOffset, 0.0f);
    }
    
    @Override
    public void update(final Context6 context, final Bounds2 bounds, final Canvas2 canvas) throws LoadException {
    }
    
    @Override
    public boolean isValid() {
        return this.finished;
    }
    
    @Override
    public void processIndexed(final Context6 context, final Bounds2 bounds, final int delta) throws LoadException {
        // The offset grows by delta on each call. With width 200 and deltas of 16, it reaches 112
        // on the seventh call, which exceeds 100 and sets finished.
        this.scrollOffset += delta * 1.0f;
        if (this.scrollOffset > bounds.getWidth() / 2) {
            // Nothing resets finished, so isValid stays true from then on.
            this.finished = true;
        }
    }
    
    public ScrollingPanel(final Color3 clipRegion) {
        this.clipRegion = clipRegion;
    }
}

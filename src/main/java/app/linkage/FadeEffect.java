/*
 * Screen effect that covers the drawing area in one colour and fades it from opaque to
 * transparent. processIndexed lowers the alpha by elapsed time, and process paints the overlay
 * with the current alpha.
 */
package app.linkage;

public class FadeEffect implements ScreenEffect {
    private int duration;
    private RgbaColor color;

    public FadeEffect() {
        this(RgbaColor.DEFAULT, 500);
    }

    public FadeEffect(RgbaColor c) {
        this(c, 500);
    }

    public FadeEffect(RgbaColor c, int t) {
        this.duration = 500;
        this.color = new RgbaColor(c);
        this.color.alpha = 1.0F;
        this.duration = t;
    }

    @Override
    public void swap(Event first, Event second) {
    }

    @Override
    public void processIndexed(GameContext context, Bounds bounds, int elapsed) {
        // Alpha drops by elapsed/duration on each call. With duration 500 and elapsed 100 it goes
        // from 1.0 to 0.8, and it reaches 0 after 500 units in total, where it is clamped.
        color.alpha -= elapsed * (1.0F / duration);
        if (color.alpha < 0.0F)
            color.alpha = 0.0F;
    }

    @Override
    public void update(GameContext context, Bounds bounds, Canvas canvas) {
    }

    @Override
    public void process(GameContext context, Bounds bounds, Canvas canvas) {
        RgbaColor tempColor = canvas.getColor();
        canvas.setColor(color);
        // The fill covers twice the bounds' width and height, starting from the origin.
        canvas.fillRect(0.0F, 0.0F, bounds.getWidth() * 2, bounds.getHeight() * 2);
        canvas.setColor(tempColor);
    }

    /**
     * True once the fade has finished and the overlay is fully transparent.
     */
    @Override
    public boolean isValid() {
        return color.alpha <= 0.0F;
    }
}

/*
 * Box widget that can fill its bounds, outline them with rounded corners and darken an inset area
 * on hover and press, with an optional label kept the same size as the box. The shadow offset both
 * switches the corners on and sets the inset of the overlays.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ShadowBox extends Widget
        implements Bounded, Interactive {
    /**
     * Zero skips the rounded-corner pass; a positive value also insets the overlays.
     */
    private double shadowOffset = 0.0;

    private EventListener parent;

    private boolean highlighted;
    private final TextElement label = new TextElement("", TextStyles.DEFAULT, 1.0);

    /**
     * Set to true when the class initializes and changed afterwards only through setInitialized.
     */
    private static boolean initialized;

    /**
     * Adds no label child; the label still exists and follows the box size.
     */
    public ShadowBox(boolean flag) {
        this.highlighted = flag;
        setConstraints(new Constraints(0.0D, 0.0D, 1, 1, new Margins(0, 0, 0, 0)));
        setHandlers(null, new ForwardingListener(this));
    }

    /**
     * Keeps the label exactly as wide as the box, as setHeight does for height.
     */
    @Override
    public void setWidth(double d2) {
        super.setWidth(d2);
        this.label.setWidth(getWidth());
    }

    /**
     * Static accessor returning the same region as getRegion().
     */
    static EventListener ownerOf(ShadowBox shadowBox) {
        return shadowBox.parent;
    }

    public void setHighlighted(boolean flag) {
        this.highlighted = flag;
    }

    public boolean isFlagged() {
        return this.highlighted;
    }

    @Override
    public EventListener getRegion() {
        return this.parent;
    }

    @Override
    public void setRegion(EventListener eventListener) {
        this.parent = eventListener;
    }

    @Override
    public double getShadowOffset() {
        return this.shadowOffset;
    }

    @Override
    public void setShadowOffset(double d2) {
        this.shadowOffset = d2;
    }

    public TextElement getLabel() {
        return this.label;
    }

    public ShadowBox(String paramString, boolean flag) {
        this.highlighted = flag;
        setConstraints(new Constraints(0.0D, 0.0D, 1, 1, new Margins(0, 0, 0, 0)));
        setHandlers(null, new FrameForwarder(this));
        this.label.setText(paramString);
        addChild(this.label);
        this.label.setSelectable(false);
    }

    @Override
    public void setHeight(double d1) {
        super.setHeight(d1);
        this.label.setHeight(getHeight());
    }

    @Override
    public void draw(boolean z) {
        if (isVisible()) {
            // 3042 is GL_BLEND and 3553 GL_TEXTURE_2D; 770 and 771 select source-alpha blending.
            // The blend state is saved so it can be restored afterwards.
            boolean bool = GL11.glIsEnabled(3042);
            if (!bool) GL11.glEnable(3042);
            GL11.glDisable(3553);
            GL11.glBlendFunc(770, 771);

            if (this.highlighted) GlDraw.drawBox(getColor(), this);

            if (this.shadowOffset > 0.0D) {
                // Uses the outline colour when set, otherwise the fill colour.
                GlDraw.drawRoundedCorners(getOutlineColor() != null ? getOutlineColor() : getColor(), this.shadowOffset, this, new Integer[]{Integer.valueOf(4)});
            }

            if (isHovered()) {
                // The quad is inset by shadowOffset on each side: offset 2 on a box at x 0, width
                // 100, spans x 2 to 98. Hover uses alpha 100 and press 200, so both can stack.
                GlDraw.drawQuadWithColor(new Color(0, 0, 0, 100), getX() + this.shadowOffset, getY() + getHeight() - this.shadowOffset, getX() + getWidth() - this.shadowOffset, getY() + getHeight() - this.shadowOffset, getX() + getWidth() - this.shadowOffset, getY() + this.shadowOffset, getX() + this.shadowOffset, getY() + this.shadowOffset);
            }

            if (isPressed()) {
                GlDraw.drawQuadWithColor(new Color(0, 0, 0, 200), getX() + this.shadowOffset, getY() + getHeight() - this.shadowOffset, getX() + getWidth() - this.shadowOffset, getY() + getHeight() - this.shadowOffset, getX() + getWidth() - this.shadowOffset, getY() + this.shadowOffset, getX() + this.shadowOffset, getY() + this.shadowOffset);
            }

            // Texturing is re-enabled unconditionally, while blending is turned off only if it was
            // off on entry.
            GL11.glEnable(3553);
            if (!bool) GL11.glDisable(3042);
        }
        // Runs even when the box is invisible, leaving children to the base class.
        super.draw(z);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean paramBoolean) {
        initialized = paramBoolean;
    }

    public static boolean isNotInitialized() {
        return !isInitialized();
    }

    static {
        if (!isInitialized()) setInitialized(true);
    }
}

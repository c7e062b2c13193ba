/*
 * Represents a fixed-size labelled panel that can be moved on screen. A move is refused if it
 * would overlap another visible panel of this class. An accepted move is clamped to a 1-unit
 * margin inside the ScreenUtil extents. setX and setY both ask canPlaceAt, which scans every frame
 * the client's frame manager holds. getAnchor sorts the panel's centre into one of nine screen
 * regions, and draw paints an outline, a fill and a centred label that take the accent colour
 * while hovered or focused.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class DraggablePanel extends ModuleFrame implements Toggleable2, Named {

    /**
     * Rectangle view over this panel, used for the hover test in draw and, through getBounds, by
     * other panels' overlap checks.
     */
    private final BoundingBox2 bounds2;
    
    private double offsetX, offsetY;
    
    public DraggablePanel(String label, double width, double height) {
        super(label, true);
        getChildContainer().setLayout(new Constraints(0.0, 0.0, 5000, 1, new Margins(0, 0, 0, 0)));
        // The panel and its child container both start disabled, and the background is shrunk to
        // zero size.
        setEnabled2(false);
        getChildContainer().setEnabled2(false);
        setWidth(width);
        setHeight(height);
        getBackground().setWidth(0.0);
        getBackground().setHeight(0.0);
        setEnabled(false);
        setIndicatorActive(true);
        bounds2 = new RectBoundsView(this, 0.0, 0.0, 0.0, 0.0);
        addListener(null, new ActiveWindowRaiser(this));
    }

    
    private BoundingBox2 getBounds() {
        return bounds2;
    }

    
    public double getOffsetX() {
        return offsetX;
    }
    
    
    public double getOffsetY() {
        return offsetY;
    }
    
    
    /**
     * Starts as placeable and clears the flag as soon as any other visible DraggablePanel's box
     * meets the box this panel would have at (x, y) with its current size; hidden panels and this
     * panel itself never block.
     */
    private boolean canPlaceAt(double x, double y) {
        var canPlace = true;
        for (var module : Client.INSTANCE.getFrameManager().getFrames()) {
            if (module instanceof DraggablePanel && !module.equals(this)) {
                final var panel = (DraggablePanel) module;
                if (panel.isVisible()) {
                    final var left = panel.getBounds().getX();
                    final var right = left + panel.getBounds().getWidth();
                    final var top = panel.getBounds().getY();
                    final var bottom = top + panel.getBounds().getHeight();
                    // the position is blocked when it overlaps another visible panel
                    if (!(x > right || x + getWidth() < left || y > bottom || y + getHeight() < top)) {
                        // The comparisons are strict, so touching edges also block: with another
                        // panel spanning x 100 to 150, x = 150 is rejected whenever the vertical
                        // ranges meet too.
                        canPlace = false;
                    }
                }
            }
        }
        return canPlace;
    }


    @Override
    public void setX(double x) {
        // The overlap test sees the requested x before clamping; when it fails, the call does
        // nothing and the panel keeps its old x.
        if (canPlaceAt(x, getY())) {
            // With ScreenUtil.getLength() at 800 and width 100, x is kept within 1 to 699.
            x = MathUtil.clamp(x, 1.0, ScreenUtil.getLength() - getWidth() - 1.0);
            super.setX(x);
        }
    }


    @Override
    public void setY(double y) {
        if (canPlaceAt(getX(), y)) {
            // Same order as setX, clamped against ScreenUtil.getStride(): with 600 and height 50,
            // y stays within 1 to 549.
            y = MathUtil.clamp(y, 1.0, ScreenUtil.getStride() - getHeight() - 1.0);
            super.setY(y);
        }
    }


    /**
     * Compares the centre with 30% and 60% of each extent. Example: width 800 gives cut-offs 240
     * and 480, so a centre x of 500 lands in the right column, and a centre y below 30% of the
     * height then gives TOP_RIGHT.
     */
    public int getAnchor() {
        final var screenWidth = ScreenUtil.getLength();
        final var screenHeight = ScreenUtil.getStride();
        final var centerX = getX() + getWidth() / 2.0;
        final var centerY = getY() + getHeight() / 2.0;

        final var widthThird = screenWidth * 0.3;
        final var heightThird = screenHeight * 0.3;
        
        final var widthTwoThirds = screenWidth * 0.6;
        final var heightTwoThirds = screenHeight * 0.6;

        if (centerX < widthThird) {
            if (centerY < heightThird) {
                return IntConstants.TOP_LEFT;
            } else if (centerY > heightTwoThirds) {
                return IntConstants.BOTTOM_LEFT;
            } else {
                return IntConstants.LEFT;
            }
        } else if (centerX > widthTwoThirds) {
            if (centerY < heightThird) {
                return IntConstants.TOP_RIGHT;
            } else if (centerY > heightTwoThirds) {
                return IntConstants.BOTTOM_RIGHT;
            } else {
                return IntConstants.RIGHT;
            }
        } else {
            if (centerY < heightThird) {
                return IntConstants.TOP;
            } else if (centerY > heightTwoThirds) {
                return IntConstants.BOTTOM;
            } else {
                return IntConstants.CENTER;
            }
        }
    }
    
    
    @Override
    public boolean isToggled() {
        return isVisible();
    }
    

    @Override
    public void draw(boolean transform) {
        // Nothing is drawn when transform is true.
        if (!transform) {
            GL11.glPushMatrix();
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(770, 771);
            var mousePos = GlDraw.getScaledMousePos();
            // Focus alone also counts as hovered, so a focused panel keeps the accent colour when
            // the mouse is elsewhere.
            var hovered = bounds2.contains(mousePos) || isFocused();

            var thickness = 1;
            final var color = hovered ? Client.INSTANCE.getSettings().accentColor.getValue() : -1275068416;
            // The four 1-unit strips sit just outside the panel. The left and right strips run the
            // extended height, so they cover the corners, and the top and bottom strips span only
            // the width.
            GlDraw.drawQuadDoubleArgb(getX() - thickness, getY() - thickness, getX(),
                    getY() + getHeight() + thickness, color);
            GlDraw.drawQuadDoubleArgb(getX() + getWidth(), getY() - thickness, getX() + getWidth() + thickness,
                    getY() + getHeight() + thickness, color);
            GlDraw.drawQuadDoubleArgb(getX(), getY() - thickness, getX() + getWidth(), getY(), color);
            GlDraw.drawQuadDoubleArgb(getX(), getY() + getHeight(), getX() + getWidth(),
                    getY() + getHeight() + thickness, color);

            // Fill the square
            GlDraw.drawColoredQuad(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0.7, 0.7, 0.7, 0.15);
            GL11.glEnable(GL11.GL_TEXTURE_2D); // Re-enable textures for text rendering

            // Draw label
            final var textX = (this.getX() + this.getWidth() / 2.0 - getFontRenderer().getStringWidth(getLabel()) / 2.0);
            final var textY = (this.getY() + this.getHeight() / 2.0 - getFontRenderer().getStringHeight(getLabel()) / 2.0);

            getFontRenderer().drawTextShadowed(
                    getLabel(),
                    textX,
                    textY,
                    hovered ? Client.INSTANCE.getSettings().accentColor.getValue() : -1258291201
            );

            GL11.glDisable(GL11.GL_BLEND);
            GL11.glPopMatrix();

        }
    }
}

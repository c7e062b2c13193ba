/*
 * A fixed box that, after its base drawing, paints a bar of the given height and fill, vertically
 * centred and inset equally from both side edges.
 */
package app.linkage;

import java.awt.Color;

public class ColorBox extends FixedBox {

    private final Color fill;

    private final double inset;

    private final double barHeight;

    public ColorBox(double x, double y, double barHeight, double inset, Color fill) {
        super(x, y);
        this.barHeight = barHeight;
        this.inset = inset;
        this.fill = fill;
    }

    @Override
    public void draw() {
        super.draw();
        Draw.drawRectFloat(getPosX() + inset, getPosY() + getHeight() / 2 - barHeight / 2, getWidth() - inset * 2, barHeight, fill);
    }

}

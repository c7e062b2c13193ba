/*
 * Holds a fixed-size box and a tint; each tick runs the parent tick, then draws a rectangle at the
 * box's position in that tint.
 */
package app.linkage;

import java.awt.Color;

public class ColoredBox extends FixedBox {
    private Color tint;

    public ColoredBox(double w, double h, Color t) {
        super(w, h);
        tint = t;
    }

    @Override
    public void tick() {
        super.tick();
        Draw.drawRectFloat(getPosX(), getPosY(), getHeight(), getWidth(), tint);
    }
}

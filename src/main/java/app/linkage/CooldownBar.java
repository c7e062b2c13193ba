/*
 * Draws a notification toast as a shadowed panel holding its title, its content and a thin bar
 * along the bottom that shrinks as the remaining time runs out. Drawing happens in setScale(x, y),
 * which offsets by the toast's own position. getScale returns the content width, and that width
 * sets the panel width. Once no time remains, the toast calls reset().
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class CooldownBar
extends Toast {
    @Override
    public double getScale() {
        return this.getContent().getWidth() + 0.0;
    }

    public TargetDisplay getTargetDisplay() {
        return (TargetDisplay)this.getContent();
    }

    private static GameException unwrap(GameException gameException) {
        return gameException;
    }

    @Override
    public double getHeight() {
        // The panel is 12 units shorter than the base toast height.
        return super.getHeight() - 12.0;
    }

    @Override
    public void setScale(double x, double y) {
        float scale = 1.0f;
        // Records whether GL capability 3042 was on before drawing, so it can be turned back on
        // afterwards if the drawing calls switched it off.
        boolean blendEnabled = GL11.glIsEnabled(3042);
        // scale is fixed at 1, so both glScalef calls leave the matrix as it was; the pair still
        // brackets the drawing.
        float inverseScale = 1.0f / scale;
        GL11.glScalef(scale, scale, scale);
        double left = x + this.getX() + 3.0;
        double top = y + this.getY();
        double width = this.getScale();
        Draw.drawShadowedRect(left, top, width, this.getHeight(), new Color(-1879048192, true), true, 3.0f, 1.0f);
        // Text sits 30 units in from the panel's left edge. The title is 6 units below the top and
        // the content is 19 units below it.
        Client.instance.getFontManager().getFont(1.0, true).drawString(this.getTitle(), left + 30.0, top + 6.0, new Color(this.getType().getColor()));
        this.getContent().draw(left + 30.0, top + 19.0);
        // progress is the remaining time over the duration, clamped to [0, 1]. For example, 1500
        // ms left of 3000 gives 0.5 and a bar about half the panel wide. Past the end time the
        // ratio is negative and clamps to 0.
        double progress = Math.max(Math.min((double)(this.getEndTime() - System.currentTimeMillis()) / this.getDuration(), 1.0), 0.0);
        try {
            Draw.drawShadowedRect(left + 1.0, top + this.getHeight() - 1.0, width * progress - 1.0, 0.5, new Color(this.getType().getColor()), false, 1.0f, 1.0f);
            // The reset comes after the empty bar has been drawn, so the last frame still shows
            // the panel.
            if (progress <= 0.0) {
                this.reset();
            }
        }
        catch (GameException gameException) {
            throw CooldownBar.unwrap(gameException);
        }
        try {
            GL11.glScalef(inverseScale, inverseScale, inverseScale);
            // Resets the color to opaque white so later drawing is not tinted by the bar color.
            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            if (blendEnabled) {
                GL11.glEnable(3042);
            }
        }
        catch (GameException gameException) {
            throw CooldownBar.unwrap(gameException);
        }
    }

    public CooldownBar(NotificationType type, String title, Position position, double x, double y, long duration) {
        super(type, title, position, x, y, duration);
    }
}

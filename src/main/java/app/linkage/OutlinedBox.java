/*
 * Draws a filled box with an optional outline, gated by visibility and a separate enabled flag,
 * and then always defers to Widget's draw. A class-wide flag is set to true when the class loads
 * and can be toggled through static accessors.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class OutlinedBox extends Widget implements Container3 {

    private double outlineWidth = 0;
    private static boolean globalFlag = false;
    private boolean enabled;

    static {
        // On first load the flag is still false, so it always ends up true.
        if (!isGlobalFlag()) {
            setGlobalFlag(true);
        }
    }

    public void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    public OutlinedBox(boolean enabled) {
        super();
        this.enabled = enabled;
    }

    public void setOutlineWidth(double outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    public static void setGlobalFlag(boolean flag) {
        globalFlag = flag;
    }

    public static boolean isGlobalFlagOff() {
        return !isGlobalFlag();
    }

    public static boolean isGlobalFlag() {
        return globalFlag;
    }

    @Override
    public void draw(boolean transform) {
        // Only the fill and outline are skipped when hidden or disabled; super.draw below still
        // runs.
        if (isVisible() && enabled) {

            GL11.glPushMatrix();
            // Blending is turned off again only if it was off before, so a caller that already had
            // it on keeps it on.
            boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
            if (!blendEnabled) {
                GL11.glEnable(GL11.GL_BLEND);
            }

            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(770, 771);
            GlDraw.drawBox(getFill(), this);

            // An outline width of 0 or less skips the outline. A null border colour falls back to
            // getColor.
            if (outlineWidth > 0) {
                var outlineColor = getBorderColor() != null ? getBorderColor() : getColor();
                GlDraw.drawRoundedCorners(outlineColor, outlineWidth, this, new Integer[]{4});
            }
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            if (!blendEnabled) {
                GL11.glDisable(GL11.GL_BLEND);
            }
            GL11.glPopMatrix();

        }
        super.draw(transform);
    }
}

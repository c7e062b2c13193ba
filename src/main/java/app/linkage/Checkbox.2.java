package app.linkage;

import java.awt.Color;
import java.util.Iterator;

import org.lwjgl.opengl.GL11;

public class Checkbox
extends ShadowBox
implements Activatable {
    private boolean selected = false;
    private Color color;

    @Override
    public boolean isActive() {
        return this.selected;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void reset() {
        try {
            this.setActive(!this.isActive());
            return;
        }
        catch (GameException ex) {
            throw Checkbox.passThrough(ex);
        }
    }

    @Override
    public void setActive(boolean active) {
        try {
            this.selected = active;
            this.setToggled(this.isActive());
            if (this.getParent() != null) {
                this.getParent().updateLayout();
            }
            return;
        }
        catch (GameException ex) {
            throw Checkbox.passThrough(ex);
        }
    }

    @Override
    public void draw(boolean highlight) {
        if (this.isVisible()) {
            boolean blendWasEnabled = GL11.glIsEnabled((int)3042);
            try {
                if (!blendWasEnabled) {
                    GL11.glEnable((int)3042);
                }
            }
            catch (GameException ex) {
                throw Checkbox.passThrough(ex);
            }
            GL11.glDisable((int)3553);
            GL11.glBlendFunc((int)770, (int)771);
            float inset = 0.0f;
            try {
                GlDraw.drawRoundedCorners(new Color(540028976, true), inset, this, new Integer[]{4});
                if (this.color == null) {
                    GlDraw.drawQuadWithColor(this.getBackgroundColor(), this.getX() + inset, this.getY() + this.getHeight() - inset, this.getX() + this.getWidth() - inset, this.getY() + this.getHeight() - inset, this.getX() + this.getWidth() - inset, this.getY() + inset, this.getX() + inset, this.getY() + inset);
                } else {
                    GlDraw.drawGradientQuad(this.getBackgroundColor(), this.color, this.getX() + inset, this.getY() + this.getHeight() - inset, this.getX() + this.getWidth() - inset, this.getY() + this.getHeight() - inset, this.getX() + this.getWidth() - inset, this.getY() + inset, this.getX() + inset, this.getY() + inset);
                }
            }
            catch (GameException ex) {
                throw Checkbox.passThrough(ex);
            }
            try {
                if (this.isHovered()) {
                    GlDraw.drawQuadWithColor(new Color(805306368, true), this.getX() + inset, this.getY() + this.getHeight() - inset, this.getX() + this.getWidth() - inset, this.getY() + this.getHeight() - inset, this.getX() + this.getWidth() - inset, this.getY() + inset, this.getX() + inset, this.getY() + inset);
                }
            }
            catch (GameException ex) {
                throw Checkbox.passThrough(ex);
            }
            try {
                GL11.glEnable((int)3553);
                if (!blendWasEnabled) {
                    GL11.glDisable((int)3042);
                }
            }
            catch (GameException ex) {
                throw Checkbox.passThrough(ex);
            }
            Iterator iterator = this.getDecorations().iterator();
            while (iterator.hasNext()) {
                Decoration decoration = (Decoration)iterator.next();
                decoration.draw(highlight);
            }
        }
    }

    @Override
    public void setBackgroundColor(Color color) {
        super.setBackgroundColor(color);
    }

    // Hands the exception back unchanged so the caller can rethrow it.
    private static GameException passThrough(GameException ex) {
        return ex;
    }

    public Checkbox(String label, boolean framed) {
        super(label, framed);
        this.addListener(new ToggleFrameListener(this));
        this.addListener(new ToggleForwarder(this));
        this.setToggled(false);
        this.getLabel().setToggled(false);
        this.getLabel().setTextColor(Color.WHITE);
    }
}

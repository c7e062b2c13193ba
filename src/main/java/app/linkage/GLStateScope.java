/*
 * Saves and restores OpenGL state around custom drawing. begin flushes the GlFactory instance,
 * remembers the bound texture, unbinds it, then pushes the attribute stacks and both matrix
 * stacks; restore pops them in reverse and rebinds the saved texture. A static active flag makes
 * the pair non-nesting: a second begin is ignored and the first restore ends the scope. render
 * wraps a subclass's draw in that pair; depth is a separate static counter only read by getOffset.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public abstract class GLStateScope
{
    private static boolean active;
    private static int depth;
    private static Codec snapshot;

    static {
        GLStateScope.active = false;
        setDepth(0);
    }

    public static void restore() {
        if (!GLStateScope.active) {
            return;
        }
        // Pops happen in the reverse of begin's push order so that each stack is matched.
        GL11.glMatrixMode(5889);
        GL11.glPopMatrix();
        GL11.glMatrixMode(5888);
        GL11.glPopMatrix();
        GL11.glPopClientAttrib();
        GL11.glPopAttrib();
        // A null snapshot means nothing was bound at begin, so the texture is simply unbound.
        if (GLStateScope.snapshot != null) {
            GLStateScope.snapshot.reset();
        }
        else {
            Texture.unbind();
        }
        GLStateScope.active = false;
    }

    public final void render() throws LoadException {
        begin();
        // If draw throws, restore is not reached and the scope stays active, so later begin calls
        // do nothing.
        draw();
        restore();
    }

    public static void setDepth(final int depth) {
        GLStateScope.depth = depth;
    }

    public static int getDepth() {
        return GLStateScope.depth;
    }

    public static void begin() {
        if (GLStateScope.active) {
            return;
        }
        GlFactory.get().flush();
        GLStateScope.snapshot = Texture.getBoundTexture();
        Texture.unbind();
        GL11.glPushAttrib(1048575);
        GL11.glPushClientAttrib(-1);
        GL11.glMatrixMode(5888);
        GL11.glPushMatrix();
        GL11.glMatrixMode(5889);
        GL11.glPushMatrix();
        GL11.glMatrixMode(5888);
        GLStateScope.active = true;
    }

    public static int getOffset() {
        // Example: depth 0 gives an offset of 40, any other depth, including negatives, gives 0.
        return (getDepth() == 0) ? 40 : 0;
    }

    protected abstract void draw() throws LoadException;
}

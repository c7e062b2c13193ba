/*
 * Entity that highlights the grid cell at its floored position when the level has something there.
 * onUpdate draws a translucent red filled cube and a solid red outline around that cell using
 * immediate-mode OpenGL. drawFilledBox and drawOutline only emit raw box vertices, so onUpdate
 * sets color, blending and depth state around them. onActiveChanged draws a small circle marker
 * with the world name under it, and createModel reports the integer block location. A class-wide
 * string table is kept in a static field with a getter and setter.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class BoxOutline extends Entity {
    static {
        if (getStringTable() != null) {
            setStringTable(new String[2]);
        }
    }
    /**
     * Ignores activeState and draws around the origin: with size 12, half is 6, so the circle goes
     * at (-6, -14) and the world name at y 0 (0 + 6 - 6), both in the color ColorUtil gives for
     * the world.
     */
    @Override
    public void onActiveChanged(boolean activeState)
    {
        final Color color = ColorUtil.colorOfItem(getWorld());
        final double x = 0;
        final double y = 0;
        final double size = 12;
        final double half = size / 2.0D;

        Draw.drawCircleAt((float)(x - half), (float)(y - half - 8), (float)size, 6, 1f, color);
        Client.instance.getFonts().get(1.0D, false).drawString(getWorldName(), 0, y + half - 6, color);
    }


    public static String[] getStringTable() {
        return stringTable;
    }

    /**
     * Passes both arguments straight to Entity; the class adds no per-instance fields.
     */
    public BoxOutline(FriendEntry chatSession, double[] priceHistory) {
        super(chatSession, priceHistory);
    }

    /**
     * Emits 24 vertices in OpenGL mode 1 (GL_LINES), one vertex pair per edge: four edges around
     * the bottom face, four vertical edges, then four around the top. It sends only positions, so
     * color, width and blending come from whatever the caller set, and it must not run inside
     * another glBegin.
     */
    public void drawOutline(BoundingBox boundingBox) {
        GL11.glBegin(1);
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMinY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMinY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMinY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMinY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ());
        // Vertical edges start here: each pair joins a bottom corner to the top corner above it.
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMaxY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMinY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMinY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
        // Top-face edges, closing the 12-edge wireframe.
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMaxY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMinZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
        GL11.glVertex3d(boundingBox.getMinX(), boundingBox.getMaxY(), boundingBox.getMinZ());
        GL11.glEnd();
    }


    @Override
    public void onUpdate() {
        // Floors each coordinate so the highlight snaps to the cell that contains the entity.
        double x = MathUtil.floor(getX());
        double y = MathUtil.floor(getY());
        double z = MathUtil.floor(getZ());

        ServiceHandle box1 = Game.getLevel().getAt(x, y, z);

        // A null or empty cell returns before any GL state is changed, so nothing needs restoring.
        if (box1 == null || box1.isEmpty()) {
            return;
        }

        // Blending with source alpha, smooth lines, no texturing and no depth writes stay active
        // while both boxes draw; the block at the end undoes them and the pop matches this push.
        GL11.glPushMatrix();
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2848);
        GL11.glLineWidth(2.0f);
        GL11.glDisable(3553);
        GlState.setDepthMask(false);
        // Subtracting the render position makes coordinates camera-relative; the second translate
        // moves the origin to the cell corner, so the boxes below are given in 0..1 cell units.
        GL11.glTranslated((double) (-Game.getRenderManager()
                .getRenderPosX()), (double) (-Game.getRenderManager().getRenderPosY()), (double) (-Game
                .getRenderManager().getRenderPosZ()));
        GL11.glTranslated(x, y, z);
        GlDraw.beginRender();

        final Color targetColor = Color.red;
        final Color renderColor = Color.red;
        // The fill uses red at a fixed alpha of 0.6; the outline below uses renderColor's own
        // alpha, which is 255/255 = 1.0 for Color.red.
        GL11.glColor4f((float) targetColor.getRed() / 255.0F,
                (float) targetColor.getGreen() / 255.0F, (float) targetColor.getBlue() / 255.0F, 0.6f);

        // Inflated by 0.001 on every side so the fill's faces don't lie exactly on the unit cube's
        // faces.
        drawFilledBox(BoundingBox.of(-0.001, -0.001, -0.001, 1.001, 1.001, 1.001));

        GL11.glColor4f((float) renderColor.getRed() / 255.0F,
                (float) renderColor.getGreen() / 255.0F, (float) renderColor.getBlue() / 255.0F, (float) renderColor.getAlpha() / 255.0F);
        GL11.glLineWidth(2.0f);

        // Grown by 0.002 per axis, beyond the fill's 0.001, so the lines sit just outside the
        // filled faces.
        drawOutline(BoundingBox.of(0, 0, 0, 1, 1, 1).expand(0.002f, 0.002f, 0.002f));
        // Depth writes are turned back on before endRender and the remaining GL state is reset.
        GlState.setDepthMask(true);
        GlDraw.endRender();
        GL11.glEnable(3553);
        GL11.glDisable(3042);
        GL11.glDisable(2848);
        GL11.glPopMatrix();


    }

    @Override
    public LocationData createModel() {

        // Casting to int truncates toward zero, so a coordinate of -0.5 gives block 0 and 2.9
        // gives 2.
        return LocationData.ofBlock((int) getX(), (int) getY(), (int) getZ());
    }


    /**
     * Returns its argument unchanged, so a caller can write throw unwrapThrowable(e) to rethrow
     * the same exception.
     */
    private static GameException unwrapThrowable(GameException gameException) {
        return gameException;
    }

    public static void setStringTable(String[] table) {
        stringTable = table;
    }

    /**
     * Emits six faces in OpenGL mode 7 (GL_QUADS), four vertices each: bottom, top, min-Z, max-X,
     * max-Z, then min-X. Like drawOutline it sets no color or state and relies on the caller.
     */
    public void drawFilledBox(BoundingBox box) {


        GL11.glBegin(7);

        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(),
                box.getMinY(), box.getMaxZ());

        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(),
                box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMaxY(), box.getMinZ());

        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(),
                box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMinY(), box.getMinZ());

        GL11.glVertex3d(box.getMaxX(),
                box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMinY(), box.getMaxZ());

        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(),
                box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(),
                box.getMaxY(), box.getMaxZ());

        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(),
                box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(),
                box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(),
                box.getMaxY(), box.getMinZ());

        GL11.glEnd();
    }

    /**
     * Shared by every instance; setStringTable replaces the reference outright.
     */
    private static String[] stringTable;


}

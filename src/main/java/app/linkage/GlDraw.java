/*
 * Static OpenGL immediate-mode helpers for 2D drawing: quads, gradients, circles, triangles, edge
 * strips and colour lookup along a three-stop gradient. Most fill helpers wrap their vertices in
 * beginBlend and restoreGlState, or the same inline sequence, which turns texturing off and alpha
 * blending on and afterwards turns texturing back on and blending off. The viewport and scissor
 * helpers turn GUI units into pixels by a factor of twice the display scale and flip y. They keep
 * earlier boxes on static stacks, so each push needs a matching pop. All state is static, and
 * every GL call needs a current context on the calling thread.
 */
package app.linkage;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class GlDraw {
    /**
     * Third-stop colour set for the extended gradient, built in the static block from
     * ColorTheme.current.accent, so that accent is read once, when the class is initialised.
     */
    private static final Color[] extendedColors;
    private static final Color[] defaultColors = {Color.RED, Color.YELLOW, Color.GREEN};
    /**
     * Stop positions shared by gradientColor; each colour array used with them must also have
     * three entries, or interpolateColor returns plain red.
     */
    private static final float[] gradientStops = {0.0f, 0.5f, 1.0f};
    /**
     * One saved viewport per pushViewport, restored by popViewport; each IntRect holds x, y, width
     * and height in its left, top, right and bottom fields.
     */
    static Stack<IntRect> viewportStack;
    /**
     * Enclosing scissor boxes. pushScissor pushes only when a scissor is already active, so the
     * outermost push leaves this empty, and its matching pop disables the test.
     */
    static Stack<IntRect> scissorStack;
    private static IntBuffer intBuffer;
    private static FloatBuffer matrixBuffer;
    private static FloatBuffer floatBuffer;
    /**
     * Two-slot array created with null entries in the static block and replaced only through
     * setItems.
     */
    private static Widget4[] items;
    /**
     * Last colour passed through setColorIfChanged, as 0–1 floats. Methods here that call glColor
     * directly do not update these fields, so they can differ from the colour GL currently holds.
     */
    static float lastRed;
    static float lastGreen;
    static float lastBlue;
    static float lastAlpha;

    /**
     * Texel offsets are divided by 256 to give texture coordinates, so u=64 with width 32 samples
     * s from 0.25 to 0.375.
     */
    public static void drawTexturedRect(final int x, final int y, final int u, final int v, final int width, final int height) {
        final float uScale = 0.00390625f;
        final float vScale = 0.00390625f;
        GL11.glBegin(7);
        addTexturedVertex(x, y + height, 0.0, u * uScale, (v + height) * vScale);
        addTexturedVertex(x + width, y + height, 0.0, (u + width) * uScale, (v + height) * vScale);
        addTexturedVertex(x + width, y, 0.0, (u + width) * uScale, (v + 0) * vScale);
        addTexturedVertex(x, y, 0.0, u * uScale, (v + 0) * vScale);
        GL11.glEnd();
    }

    /**
     * Finds the two stops around position with findStopIndices, then turns the fraction past the
     * lower stop into the weight of the lower colour. Null or mismatched arrays give Color.RED.
     * With stops {0, 0.5, 1} and position 0.1, the pair is (0, 1), the fraction is 0.2 and the
     * lower colour gets weight 0.8.
     */
    public static Color interpolateColor(final float[] stops, final Color[] colors, final float position) {
        final Color color = Color.RED;
        if (stops == null || colors == null || stops.length != colors.length) {
            return color;
        }
        final int[] stopIndices;
        final int[] indices = stopIndices = findStopIndices(stops, position);
        final float[] stopPair = new float[stopIndices.length];
        stopPair[0] = stops[indices[0]];
        stopPair[1] = stops[indices[1]];
        float stopRange = stopPair[1] - stopPair[0];
        // The lower stop's weight: 1 at the lower stop, falling to 0 at the upper one.
        stopRange = 1.0f - ((position - stopPair[0]) / stopRange);
        final Color[] colorPair = new Color[colors.length];
        colorPair[0] = colors[indices[0]];
        colorPair[1] = colors[indices[1]];
        return blendColors(colorPair[0], colorPair[1], stopRange);
    }

    /**
     * The two colour arrays differ only in their third stop; both are interpolated over
     * gradientStops.
     */
    public static Color gradientColor(final float position, final boolean extended) {
        return interpolateColor(GlDraw.gradientStops, (extended ? GlDraw.extendedColors : GlDraw.defaultColors), position);
    }

    /**
     * Emits an axis-aligned GL_QUADS with corners (x1,y2), (x2,y2), (x2,y1), (x1,y1). It sets no
     * colour or state, so callers such as drawQuadWithArgb prepare both.
     */
    public static void drawQuad(final float x1, final float y1, final float x2, final float y2) {
        GL11.glBegin(7);
        GL11.glVertex2f(x1, y2);
        GL11.glVertex2f(x2, y2);
        GL11.glVertex2f(x2, y1);
        GL11.glVertex2f(x1, y1);
        GL11.glEnd();
    }

    /**
     * The AWT colour components are divided by 255. Afterwards blending is turned off only if it
     * was off before, but texturing is always turned back on and line smoothing always off,
     * whatever their state was.
     */
    public static void drawRect(final double x, final double y, final double x2, final double y2, final Color color) {
        final boolean blend = GL11.glIsEnabled(3042);
        GL11.glEnable(3042);
        GL11.glDisable(3553);
        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2848);
        GL11.glPushMatrix();
        GL11.glColor4d(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f, color.getAlpha() / 255.0f);
        GL11.glBegin(7);
        GL11.glVertex2d(x2, y);
        GL11.glVertex2d(x, y);
        GL11.glVertex2d(x, y2);
        GL11.glVertex2d(x2, y2);
        GL11.glEnd();
        GL11.glPopMatrix();
        GL11.glDisable(2848);
        GL11.glEnable(3553);
        if (!blend) {
            GL11.glDisable(3042);
        }
    }

    /**
     * Unpacks an ARGB int with alpha in the top byte: 0x80FF0000 gives red 1.0, green 0, blue 0
     * and alpha 128/255, about 0.502.
     */
    public static void setColor(final int color) {
        GL11.glColor4f((color >> 16 & 0xFF) / 255.0f, (color >> 8 & 0xFF) / 255.0f, (color & 0xFF) / 255.0f, (color >> 24 & 0xFF) / 255.0f);
    }

    /**
     * Hands the box's four corners, starting at (x, y+height), to drawQuadWithColor, which leaves
     * the GL colour white afterwards.
     */
    public static void drawBox(final Color color, final Event5 box) {
        drawQuadWithColor(color, box.getX(), box.getY() + box.getHeight(), box.getX() + box.getWidth(), box.getY() + box.getHeight(), box.getX() + box.getWidth(), box.getY(), box.getX(), box.getY());
    }

    /**
     * Like drawRect, but the colour components are already in the 0–1 range, and blending is
     * always off at the end, even if it was on before the call.
     */
    public static void drawColoredQuad(final double x, final double y, final double x2, final double y2, final double red, final double green, final double blue, final double alpha) {
        GL11.glEnable(3042);
        GL11.glDisable(3553);
        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2848);
        GL11.glPushMatrix();
        GL11.glColor4d(red, green, blue, alpha);
        GL11.glBegin(7);
        GL11.glVertex2d(x2, y);
        GL11.glVertex2d(x, y);
        GL11.glVertex2d(x, y2);
        GL11.glVertex2d(x2, y2);
        GL11.glEnd();
        GL11.glPopMatrix();
        GL11.glDisable(2848);
        GL11.glEnable(3553);
        GL11.glDisable(3042);
    }

    // Always sets the color; returns true when it equals the previously set one.
    public static boolean setColorIfChanged(final Color color) {
        final float r = color.getRed() / 255.0f;
        final float g = color.getGreen() / 255.0f;
        final float b = color.getBlue() / 255.0f;
        final float a = color.getAlpha() / 255.0f;
        // An exact float comparison with the cached fields. They start at 0, so a first call with
        // fully transparent black returns true.
        final boolean result = r == GlDraw.lastRed && g == GlDraw.lastGreen && b == GlDraw.lastBlue && a == GlDraw.lastAlpha;
        GL11.glColor4f(r, g, b, a);
        GlDraw.lastRed = r;
        GlDraw.lastGreen = g;
        GlDraw.lastBlue = b;
        GlDraw.lastAlpha = a;
        return result;
    }

    public static int getScaledWidth() {
        return Strings.sts();
    }

    public static void setItems(final Widget4[] items) {
        GlDraw.items = items;
    }

    /**
     * Full-texture quad with u running from 1 at x1 to 0 at x2 and v from 0 at y2 to 1 at y1.
     * Texture binding and colour are left to the caller.
     */
    public static void drawTexturedQuad(final double x1, final double y1, final double x2, final double y2) {
        GL11.glBegin(7);
        GL11.glTexCoord2f(1.0f, 0.0f);
        GL11.glVertex3d(x1, y2, 0.0);
        GL11.glTexCoord2f(0.0f, 0.0f);
        GL11.glVertex3d(x2, y2, 0.0);
        GL11.glTexCoord2f(0.0f, 1.0f);
        GL11.glVertex3d(x2, y1, 0.0);
        GL11.glTexCoord2f(1.0f, 1.0f);
        GL11.glVertex3d(x1, y1, 0.0);
        GL11.glEnd();
    }

    /**
     * The bounding square of side diameter starts at (x, y), so the centre is at x+diameter/2,
     * y+diameter/2. The filled disc is drawn first, then an outline at alpha 0.8 over it.
     */
    public static void drawCircle(final double x, final double y, final double width, final double diameter, final double red, final double green, final double blue, final double alpha) {
        beginBlend();
        final double separation = diameter / 2.0;
        final double originX = x + separation;
        final double originY = y + separation;
        // Face culling is off while drawing, so the fans show whatever their winding. It is turned
        // back on only if it was on before.
        final boolean wasCullEnabled = GL11.glIsEnabled(2884);
        if (wasCullEnabled) {
            GL11.glDisable(2884);
        }
        final double pi2 = 6.283185307179586;
        GL11.glColor4d(red, green, blue, alpha);
        // Two GL_TRIANGLE_FAN half-discs, from π to 2π and from 0 to π in steps of 0.001 rad,
        // about 3,142 vertices each. With sin for x and cos for y, θ=π falls at (cx, cy−r) and θ=0
        // or 2π at (cx, cy+r), so each fan is closed by that vertical diameter.
        GL11.glBegin(6);
        for (double theta = 3.141592653589793; theta <= pi2; theta += 0.001) {
            GL11.glVertex2d(originX + Math.sin(theta) * separation, originY + Math.cos(theta) * separation);
        }
        GL11.glEnd();
        GL11.glBegin(6);
        for (double theta = 0.0; theta <= pi2 / 2.0; theta += 0.001) {
            GL11.glVertex2d(originX + Math.sin(theta) * separation, originY + Math.cos(theta) * separation);
        }
        GL11.glEnd();
        GL11.glColor4d(red, green, blue, 0.8);
        // GL_LINE_LOOP outline in steps of 0.1 rad from π up to 3π: one full turn in coarser
        // segments than the fill.
        GL11.glBegin(2);
        for (double theta = 3.141592653589793; theta < pi2 * 1.5; theta += 0.1) {
            GL11.glVertex2d(originX + Math.sin(theta) * separation, originY + Math.cos(theta) * separation);
        }
        GL11.glEnd();
        if (wasCullEnabled) {
            GL11.glEnable(2884);
        }
        restoreGlState();
    }

    private GlDraw() {
    }

    /**
     * GL_POLYGON triangle with its base from (x, y) to (x+base, y) and its apex at (x+base/2,
     * y+height). Alpha is passed separately on a 0–255 scale, and the colour's own alpha is
     * ignored.
     */
    public static void drawTriangle(final double x, final double y, final double base, final double height, final Color c, final int alpha) {
        GL11.glEnable(3042);
        GL11.glDisable(3553);
        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2848);
        GL11.glPushMatrix();
        GL11.glColor4d(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0, alpha / 255.0);
        GL11.glBegin(9);
        GL11.glVertex2d(x, y);
        GL11.glVertex2d(x + base / 2.0, y + height);
        GL11.glVertex2d(x + base, y);
        GL11.glEnd();
        GL11.glPopMatrix();
        GL11.glDisable(2848);
        GL11.glEnable(3553);
        GL11.glDisable(3042);
    }

    public static void setColorRgba(final int r, final int g, final int b, final int a) {
        // 0.003921569 is 1/255, so 0–255 components map onto 0–1, and 255 gives 1.0.
        GL11.glColor4f(0.003921569f * r, 0.003921569f * g, 0.003921569f * b, 0.003921569f * a);
    }

    public static int getScaledHeight() {
        return Strings.gts();
    }

    /**
     * Smooth-shaded quad: vertices 1 and 2 take col2, vertices 3 and 4 take col1, and GL
     * interpolates between them. Alpha test is off during the draw, so low-alpha fragments are not
     * discarded. Afterwards alpha test and texturing are always turned on and blending off,
     * shading returns to GL_FLAT and the colour to white.
     */
    public static void drawGradientQuad(final Color col1, final Color col2, final double x1, final double y1, final double x2, final double y2, final double x3, final double y3, final double x4, final double y4) {
        GL11.glDisable(3553);
        GL11.glEnable(3042);
        GL11.glDisable(3008);
        GL11.glBlendFunc(770, 771);
        GL11.glShadeModel(7425);
        setColorIfChanged(col2);
        GL11.glBegin(7);
        GL11.glVertex2d(x1, y1);
        GL11.glVertex2d(x2, y2);
        setColorIfChanged(col1);
        GL11.glVertex2d(x3, y3);
        GL11.glVertex2d(x4, y4);
        GL11.glEnd();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        GL11.glShadeModel(7424);
        GL11.glDisable(3042);
        GL11.glEnable(3008);
        GL11.glEnable(3553);
    }

    public static Color gradientColorAt(final float position) {
        return gradientColor(position, false);
    }

    /**
     * Draws four vertices in the caller's order as GL_QUADS.
     */
    public static void drawQuadWithColor(final Color color, final double x1, final double y1, final double x2, final double y2, final double x3, final double y3, final double x4, final double y4) {
        setColorIfChanged(color);
        GL11.glBegin(7);
        GL11.glVertex2d(x1, y1);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x3, y3);
        GL11.glVertex2d(x4, y4);
        GL11.glEnd();
        // This white reset goes straight to GL, so the last* cache still holds the earlier colour.
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
    }

    public static void drawGradientRect(final double x1, final double y1, final double x2, final double y2, final double z, final Color color1, final Color color2) {
        // Turns corner form into origin plus size: x1=10 and x2=50 pass a width of 40.
        Draw.drawBorderedRect(x1, y1, x2 - x1, y2 - y1, z, color1, color2);
    }

    /**
     * Scans for the first stop greater than value and returns its index with the one before it.
     * With {0, 0.5, 1}, 0.25 stops at index 1 and gives (0, 1). 0.5 gives (1, 2). 1.0 runs off the
     * end, is clamped to index 2 and also gives (1, 2). The stops must be ascending for this to
     * bracket value.
     */
    private static int[] findStopIndices(final float[] stops, final float value) {
        int index;
        for (index = 0; index < stops.length && stops[index] <= value; ++index) {}
        if (index >= stops.length) {
            index = stops.length - 1;
        }
        final int[] indices = new int[2];
        indices[0] = index - 1;
        indices[1] = index;
        return indices;
    }

    /**
     * Saves the current GL_VIEWPORT on viewportStack, then sets a new one for a GUI-unit
     * rectangle. Units are multiplied by 2 × display scale, and y is flipped against
     * StateFacade.getStride() because GL's origin is at the bottom. With scale 1, stride 1080 and
     * (10, 20, 100, 50), the viewport is (20, 940, 200, 100).
     */
    public static void pushViewport(final double x, final double y, final double width, final double height) {
        final IntBuffer intBuffer = BufferUtils.createIntBuffer(16);
        GL11.glGetInteger(2978, intBuffer);
        GlDraw.viewportStack.push(new IntRect(intBuffer.get(0), intBuffer.get(1), intBuffer.get(2), intBuffer.get(3)));
        final int height2 = StateFacade.getStride();
        final double scaleFactor = 2.0 * Client.instance.getDisplay().getScale();
        final int widthScaled = (int) (width * scaleFactor);
        final int heightScaled = (int) (height * scaleFactor);
        GL11.glViewport((int) (x * scaleFactor), (int) (height2 - y * scaleFactor - heightScaled), widthScaled, heightScaled);
    }

    /**
     * Untextured blended quad in an ARGB int colour; restoreGlState leaves blending off even if it
     * was on before the call.
     */
    public static void drawQuadWithArgb(final float x1, final float y1, final float x2, final float y2, final int color) {
        beginBlend();
        setColor(color);
        drawQuad(x1, y1, x2, y2);
        restoreGlState();
    }

    public static void popViewport() {
        // With no saved entry the viewport stays as it is, so an unmatched pop does nothing.
        if (!GlDraw.viewportStack.empty()) {
            final IntRect rect = GlDraw.viewportStack.pop();
            GL11.glViewport(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * Fills edge strips of the box chosen by corner codes. Code 4 selects every strip. 0 is the
     * left strip, radius wide and full height; 2 is the matching right strip. 3 is a strip radius
     * high along y+height, and 1 is one along y, each inset by radius at both ends. Duplicate
     * codes collapse in the set.
     */
    public static void drawRoundedCorners(final Color color, final double radius, final Event5 event, final Integer... corners) {
        final Set<Integer> set = new HashSet<Integer>(Arrays.asList(corners));
        if (set.contains(4) || set.contains(0)) {
            drawQuadWithColor(color, event.getX(), event.getY() + event.getHeight(), event.getX() + radius, event.getY() + event.getHeight(), event.getX() + radius, event.getY(), event.getX(), event.getY());
        }
        if (set.contains(4) || set.contains(3)) {
            drawQuadWithColor(color, event.getX() + radius, event.getY() + event.getHeight(), event.getX() + event.getWidth() - radius, event.getY() + event.getHeight(), event.getX() + event.getWidth() - radius, event.getY() + event.getHeight() - radius, event.getX() + radius, event.getY() + event.getHeight() - radius);
        }
        if (set.contains(4) || set.contains(2)) {
            drawQuadWithColor(color, event.getX() + event.getWidth() - radius, event.getY() + event.getHeight(), event.getX() + event.getWidth(), event.getY() + event.getHeight(), event.getX() + event.getWidth(), event.getY(), event.getX() + event.getWidth() - radius, event.getY());
        }
        if (set.contains(4) || set.contains(1)) {
            drawQuadWithColor(color, event.getX() + radius, event.getY() + radius, event.getX() + event.getWidth() - radius, event.getY() + radius, event.getX() + event.getWidth() - radius, event.getY(), event.getX() + radius, event.getY());
        }
    }

    /**
     * Like drawQuadWithArgb, but takes float components in the 0–1 range.
     */
    public static void drawQuadWithRgba(final float x1, final float y1, final float x2, final float y2, final float r, final float g, final float b, final float a) {
        beginBlend();
        GL11.glColor4f(r, g, b, a);
        drawQuad(x1, y1, x2, y2);
        restoreGlState();
    }

    public static void addTexturedVertex(final double x, final double y, final double z, final double u, final double v) {
        // The texture coordinate must be set before the vertex, since GL attaches the current
        // texcoord to the next vertex emitted.
        GL11.glTexCoord2d(u, v);
        GL11.glVertex3d(x, y, 5.0);
    }

    public static void emptyDraw(final double a, final double b, final double c, final double d) {
    }

    /**
     * Narrows the double coordinates to float for drawQuad; otherwise the same as
     * drawQuadWithArgb.
     */
    public static void drawQuadDoubleArgb(final double x1, final double y1, final double x2, final double y2, final int color) {
        beginBlend();
        setColor(color);
        drawQuad((float) x1, (float) y1, (float) x2, (float) y2);
        restoreGlState();
    }

    /**
     * Draws eight bars outside the box, two per corner, each a quarter of its side long and
     * thickness thick. For a 100×40 box at the origin with thickness 2, the top-left pair spans x
     * −2..0, y 0..10 and x −2..25, y −2..0.
     */
    public static void drawCornerBorders(final float x1, final float y1, final float x2, final float y2, final float thickness, final int color) {
        final float hSep = (y2 - y1) / 4.0f;
        final float vSep = (x2 - x1) / 4.0f;
        drawQuadWithArgb(x1 - thickness, y1, x1, y1 + hSep, color);
        drawQuadWithArgb(x1 - thickness, y1 - thickness, x1 + vSep, y1, color);
        drawQuadWithArgb(x2, y1, x2 + thickness, y1 + hSep, color);
        drawQuadWithArgb(x2 - vSep, y1 - thickness, x2 + thickness, y1, color);
        drawQuadWithArgb(x1 - thickness, y2 - hSep, x1, y2, color);
        drawQuadWithArgb(x1 - thickness, y2, x1 + vSep, y2 + thickness, color);
        drawQuadWithArgb(x2, y2 - hSep, x2 + thickness, y2, color);
        drawQuadWithArgb(x2 - vSep, y2, x2 + thickness, y2 + thickness, color);
    }

    /**
     * An empty stack means the matching push turned the test on itself, so the test is turned off
     * rather than a box restored.
     */
    public static void popScissor() {
        if (!GlDraw.scissorStack.empty()) {
            final IntRect rect = GlDraw.scissorStack.pop();
            GL11.glScissor(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            GL11.glDisable(3089);
        }
    }

    /**
     * Draws the same strips as drawRoundedCorners inside the box shrunk by padding on every side.
     * The Event5 is changed in place for the draw, then its position and size are written back. A
     * 100×50 box at (0, 0) with padding 5 is drawn as 90×40 at (5, 5).
     */
    public static void drawRoundedRect(final Color color, final double radius, final double padding, final Event5 event, final Integer... corners) {
        final Set<Integer> set = new HashSet<Integer>(Arrays.asList(corners));
        final double width = event.getWidth();
        final double height = event.getHeight();
        final double x = event.getX();
        final double y = event.getY();
        event.setWidth(width - padding * 2.0);
        event.setHeight(height - padding * 2.0);
        event.setX(x + padding);
        event.setY(y + padding);
        if (set.contains(4) || set.contains(0)) {
            drawQuadWithColor(color, event.getX(), event.getY() + event.getHeight(), event.getX() + radius, event.getY() + event.getHeight(), event.getX() + radius, event.getY(), event.getX(), event.getY());
        }
        if (set.contains(4) || set.contains(3)) {
            drawQuadWithColor(color, event.getX() + radius, event.getY() + event.getHeight(), event.getX() + event.getWidth() - radius, event.getY() + event.getHeight(), event.getX() + event.getWidth() - radius, event.getY() + event.getHeight() - radius, event.getX() + radius, event.getY() + event.getHeight() - radius);
        }
        if (set.contains(4) || set.contains(2)) {
            drawQuadWithColor(color, event.getX() + event.getWidth() - radius, event.getY() + event.getHeight(), event.getX() + event.getWidth(), event.getY() + event.getHeight(), event.getX() + event.getWidth(), event.getY(), event.getX() + event.getWidth() - radius, event.getY());
        }
        if (set.contains(4) || set.contains(1)) {
            drawQuadWithColor(color, event.getX() + radius, event.getY() + radius, event.getX() + event.getWidth() - radius, event.getY() + radius, event.getX() + event.getWidth() - radius, event.getY(), event.getX() + radius, event.getY());
        }
        event.setHeight(height);
        event.setWidth(width);
        event.setX(x);
        event.setY(y);
    }

    /**
     * Mixes linearly, weighting color1 by value and color2 by 1 − value, over the 0–1 components
     * from getColorComponents. The float Color constructor throws IllegalArgumentException for
     * components outside 0–1; that is caught, and Color.RED is returned.
     */
    private static Color blendColors(final Color color1, final Color color2, final double value) {
        final float ratio = (float) value;
        final float inverseRatio = 1.0f - ratio;
        final float[] color1Array = new float[3];
        final float[] color2Array = new float[3];
        color1.getColorComponents(color1Array);
        color2.getColorComponents(color2Array);
        float red = color1Array[0] * ratio + color2Array[0] * inverseRatio;
        float green = color1Array[1] * ratio + color2Array[1] * inverseRatio;
        float blue = color1Array[2] * ratio + color2Array[2] * inverseRatio;
        if (red < 0.0f) {
            red = 0.0f;
        } else if (red > 255.0f) {
            red = 255.0f;
        }
        if (green < 0.0f) {
            green = 0.0f;
        } else if (green > 255.0f) {
            green = 255.0f;
        }
        if (blue < 0.0f) {
            blue = 0.0f;
        } else if (blue > 255.0f) {
            blue = 255.0f;
        }
        try {
            return new Color(red, green, blue);
        } catch (IllegalArgumentException ex) {
            return Color.RED;
        }
    }

    /**
     * Undoes beginBlend whatever the state was before it: blending and line smoothing end up off
     * and texturing on.
     */
    public static void restoreGlState() {
        GL11.glDisable(2848);
        GL11.glEnable(3553);
        GL11.glDisable(3042);
    }

    /**
     * Maps pixels to GUI units. x is Counters.getWidth(), and y is StateFacade.getStride() minus
     * Counters.getRemaining(). Both are divided by 2 × display scale and truncated. With scale 1,
     * width 400, stride 1080 and remaining 1000, the result is (200, 40).
     */
    public static Point2 getScaledMousePos() {
        final double factor = 2.0 * Client.instance.getDisplay().getScale();
        final int flippedY = StateFacade.getStride() - Counters.getRemaining();
        return new Point2((int) (Counters.getWidth() / factor), (int) (flippedY / factor));
    }

    /**
     * Sets up untextured drawing with GL_SRC_ALPHA / GL_ONE_MINUS_SRC_ALPHA blending and line
     * smoothing; pair it with restoreGlState.
     */
    public static void beginBlend() {
        GL11.glEnable(3042);
        GL11.glDisable(3553);
        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2848);
    }

    /**
     * Maps u from 0 at x1 to 1 at x2 and v from 0 at y2 to 1 at y1: drawTexturedQuad mirrored left
     * to right.
     */
    public static void drawTexturedQuadFlipped(final double x1, final double y1, final double x2, final double y2) {
        GL11.glBegin(7);
        GL11.glTexCoord2f(0.0f, 0.0f);
        GL11.glVertex3d(x1, y2, 0.0);
        GL11.glTexCoord2f(1.0f, 0.0f);
        GL11.glVertex3d(x2, y2, 0.0);
        GL11.glTexCoord2f(1.0f, 1.0f);
        GL11.glVertex3d(x2, y1, 0.0);
        GL11.glTexCoord2f(0.0f, 1.0f);
        GL11.glVertex3d(x1, y1, 0.0);
        GL11.glEnd();
    }

    /**
     * Passes the same corner and coordinate values as drawTexturedQuad, in the same order, to a
     * Transform2 set to order 7, then calls invert on it.
     */
    public static void drawQuadTessellated(final double x1, final double y1, final double x2, final double y2) {
        final Transform2 builder = Transform2.create();
        builder.setOrder(7);
        builder.scale(x1, y2, 0.0, 1.0, 0.0);
        builder.scale(x2, y2, 0.0, 0.0, 0.0);
        builder.scale(x2, y1, 0.0, 0.0, 1.0);
        builder.scale(x1, y1, 0.0, 1.0, 1.0);
        builder.invert();
    }

    public static Widget4[] getItems() {
        return GlDraw.items;
    }

    /**
     * Scissors to a GUI-unit rectangle, with the same scaling and y flip as pushViewport. If a
     * scissor is already active, its box is saved and the new box is clipped to it. Otherwise the
     * test is turned on and nothing is pushed, which popScissor relies on to know when to turn it
     * off.
     */
    public static void pushScissor(final double x, final double y, final double width, final double height) {
        boolean scissorSet = false;
        int parentX = 0;
        int parentY = 0;
        int parentWidth = 0;
        int parentHeight = 0;
        if (GL11.glIsEnabled(3089)) {
            scissorSet = true;
            final IntBuffer intBuffer = BufferUtils.createIntBuffer(16);
            GL11.glGetInteger(3088, intBuffer);
            parentX = intBuffer.get(0);
            parentY = intBuffer.get(1);
            parentWidth = intBuffer.get(2);
            parentHeight = intBuffer.get(3);
            GlDraw.scissorStack.push(new IntRect(parentX, parentY, parentWidth, parentHeight));
        } else {
            GL11.glEnable(3089);
        }
        final int height2 = StateFacade.getStride();
        final double scaleFactor = 2.0 * Client.instance.getDisplay().getScale();
        int widthScaled = (int) (width * scaleFactor);
        int heightScaled = (int) (height * scaleFactor);
        int left = (int) (x * scaleFactor);
        int bottom = (int) (height2 - y * scaleFactor - heightScaled);
        // Clip the new region to the enclosing scissor box
        if (scissorSet) {
            if (left < parentX) {
                left = parentX;
            }
            // left is clamped first, so right is measured from the clamped left. With parent (0,
            // 0, 200, 200), left −10 and width 300: left becomes 0, right 300, and the width is
            // cut to 200.
            final int right = left + widthScaled;
            final int parentRight = parentX + parentWidth;
            if (right > parentRight) {
                widthScaled -= right - parentRight;
            }
            if (bottom < parentY) {
                bottom = parentY;
            }
            final int top = bottom + heightScaled;
            final int parentTop = parentY + parentHeight;
            if (top > parentTop) {
                heightScaled -= top - parentTop;
            }
        }
        GL11.glScissor(left, bottom, widthScaled, heightScaled);
    }

    static {
        GlDraw.viewportStack = new Stack<IntRect>();
        GlDraw.scissorStack = new Stack<IntRect>();
        final Widget4[] array = new Widget4[2];
        setItems(array);
        // ColorTheme.current must be non-null when GlDraw is initialised, because its accent is
        // read here.
        extendedColors = new Color[] { Color.RED, Color.YELLOW, ColorTheme.current.accent };
    }
}

package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * Wraps the runtime font object. Drawing picks one of three paths by version: context-based at 35
 * and above, float coordinates above 13, and int coordinates at 13 and below.
 */
public class TextRenderer2 extends ReflectiveBridge {
    public TextRenderer2(Object target) {
        super(target);
    }

    /**
     * Draws a string with the default draw context.
     */
    public int drawString(String text, double x, double y, int color) {
        // A new DrawContext is created per call only on version 35 and above. Below that the
        // context stays null, which is harmless because the older branches never unwrap it.
        DrawContext context = null;
        try {
            if (VersionInfo.version() >= 35) {
                context = DrawContext.create();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        // Draws with the shadow path.
        return drawStringWithShadowContext(text, x, y, color, context);
    }

    private static GameException wrapError(GameException ex) { return ex; }

    /**
     * Draws a string with the default draw context.
     */
    public int drawStringCentered(String text, double x, double y, int color) {
        // This one draws through the plain, unshadowed path at x as given, without shifting it.
        DrawContext context = null;
        try {
            if (VersionInfo.version() >= 35) {
                context = DrawContext.create();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return drawStringWithContext(text, x, y, color, context);
    }

    /**
     * Draws formatted text with the given matrix and program.
     */
    public int drawFormatted(Data data, float x, float y, int color, boolean shadow, LightRef colorRef, ProgramHandle shader, boolean batching, int light, int overlay) {
        return Runtime.current().fonts.drawFormatted(
                target,
                data.unwrap(),
                x,
                y,
                color,
                shadow,
                colorRef.unwrap(),
                shader.unwrap(),
                batching,
                light,
                overlay
        );
    }

    /**
     * Draws a string with the given render context.
     */
    public int drawStringWithContext(String text, double x, double y, int color, DrawContext context) {
        try {
            if (VersionInfo.version() >= 35) {
                // On this path the context must be non-null, otherwise unwrap throws
                // NullPointerException; coordinates are narrowed to float.
                return Runtime.current().fonts.drawWithContext(	target, context.unwrap(), text, (float)x, (float)y, color);
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        // Before version 35, coordinates are truncated toward zero: 10.9 becomes 10 and -0.5
        // becomes 0.
        return Runtime.current().fonts.drawStringAt(target, text, (int)x, (int)y, color);
    }

    /**
     * Draws a string centered on x with the default draw context.
     */
    public int drawStringRight(String text, double x, double y, int color) {
        DrawContext context = null;
        try {
            if (VersionInfo.version() >= 35) {
                context = DrawContext.create();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return drawStringRightWithContext(text, x, y, color, context);
    }

    /**
     * Draws a string centered on x with the given render context.
     */
    public int drawStringRightWithContext(String text, double x, double y, int color, DrawContext context) {
        // Shifts x left by half the width, using integer division on the width. A width of 15
        // gives 7, so x = 100 draws at 93. The result is drawn with the shadow path.
        return drawStringWithShadowContext(
                text,
                x - getStringWidth(text) / 2,
                y,
                color,
                context
        );
    }

    /**
     * Draws a string in the given color with the default draw context.
     */
    public int drawStringColor(String text, double x, double y, Color color) {
        DrawContext context = null;
        try {
            if (VersionInfo.version() >= 35) {
                context = DrawContext.create();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return drawStringColorWithContext(text, x, y, color, context);
    }

    /**
     * Draws a string in the given color, centered on x.
     */
    public int drawColoredString(String text, double x, double y, Color color) {
        // Goes through drawStringRight, so the text is centered on x and drawn with shadow. getRGB
        // includes alpha in the top byte.
        return drawStringRight(text, x, y, color.getRGB());
    }

    /**
     * Draws a string with the given render context and color.
     */
    public int drawStringColorWithContext(String text, double x, double y, Color color, DrawContext context) {
        // getRGB packs alpha into the high byte of the int color.
        return drawStringWithContext(text, x, y, color.getRGB(), context);
    }

    /**
     * Gets the rendered height of the given string.
     */
    public int getHeight(String text) {
        // The text is ignored; every string reports a single line's height.
        return getLineHeight();
    }

    /**
     * Draws a string with the given render context and color.
     */
    public int drawStringRightColor(String text, double x, double y, Color color, DrawContext context) {
        return drawStringWithShadowContext(text, x, y, color.getRGB(), context);
    }

    /**
     * Draws a string in the given color with the default draw context.
     */
    public int drawStringRightColorPlain(String text, double x, double y, Color color) {
        DrawContext context = null;
        try {
            if (VersionInfo.version() >= 35) {
                context = DrawContext.create();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return drawStringRightColor(text, x, y, color, context);
    }

    /**
     * Draws a string with the given render context and centers it horizontally at x.
     */
    public int drawStringCenteredXWithContext(String text, double x, double y, int color, DrawContext context) {
        // x is truncated before centering, so x = 100.7 with width 15 draws at 100 - 7 = 93. The y
        // value is truncated as well.
        return drawStringWithContext(
                text, (int)x - getStringWidth(text) / 2, (int)y, color, context
        );
    }

    /**
     * Draws a string with the default draw context and centers it horizontally at x.
     */
    public int drawStringCenteredX(String text, double x, double y, int color) {
        DrawContext context = null;
        try {
            if (VersionInfo.version() >= 35) {
                context = DrawContext.create();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return drawStringCenteredXWithContext(text, x, y, color, context);
    }

    /**
     * Draws a string with the given render context, color, and centers it horizontally at x.
     */
    public int drawStringCenteredColor(String text, double x, double y, Color color, DrawContext context) {
        return drawStringCenteredXWithContext(text, x, y, color.getRGB(), context);
    }

    /**
     * Draws a string at the given scale with the default draw context.
     */
    public int drawStringScaled(String text, double x, double y, int color, double scale) {
        DrawContext context = null;
        try {
            if (VersionInfo.version() >= 35) {
                context = DrawContext.create();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return drawStringScaledWithContext(text, x, y, color, scale, context);
    }

    /**
     * Draws a string at the given scale with the given render context.
     */
    public int drawStringScaledWithContext(String text, double x, double y, int color, double scale, DrawContext context) {
        // Scales the GL matrix and divides the coordinates by the same factor so the text keeps
        // its screen position. At scale 2, x = 50 is drawn at 25 in scaled space, which lands at
        // 50 on screen. A scale of 0 makes the inverse infinite.
        double inverse = 1.0 / scale;
        GL11.glScaled(scale, scale, scale);
        int result = drawStringWithContext(text, x * inverse, y * inverse, color, context);
        // Multiplies by the inverse to undo the earlier glScaled.
        GL11.glScaled(inverse, inverse, inverse);
        return result;
    }

    /**
     * Gets the total width of the specified string.
     */
    public int getStringWidth(String text) {
        return Runtime.current().fonts.getStringWidth(target, text);
    }

    /**
     * Gets half the line height for the given string.
     */
    public double getHalfHeight(String text) {
        // The half height is computed in int before being widened, so a line height of 9 gives
        // 4.0, not 4.5.
        return getHalfLineHeight();
    }

    /**
     * Gets half the height of a line of text.
     */
    public int getHalfLineHeight() {
        // Integer division: a line height of 9 gives 4.
        return getLineHeight() / 2;
    }

    /**
     * Gets the height for one line of text.
     */
    public int getLineHeight() {
        return Runtime.current().fonts.getLineHeight(target);
    }

    /**
     * Draws a string with the shadow setting.
     */
    public int drawStringShadowed(String text, float x, float y, int color, boolean shadow, DrawContext context) {
        // On version 35 and above, the text is first drawn through the context and that result is
        // dropped. drawString below still runs, and its result is what gets returned.
        try {
            if (VersionInfo.version() >= 35) {
                drawStringWithContext(text, x, y, color, context);
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return Runtime.current().fonts.drawString(target, text, x, y, color, shadow);
    }

    /**
     * Draws a string with the given render context.
     */
    public int drawStringWithShadowContext(String text, double x, double y, int color, DrawContext context) {
        try {
            if (VersionInfo.version() >= 35) {
                return Runtime.current().fonts.drawWithShadowContext(	target, context.unwrap(), text, (float)x, (float)y, (float)color);
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        try {
            // Versions 14 to 34 take float coordinates; version 13 and older fall through to int
            // coordinates, truncated toward zero.
            if (VersionInfo.version() > 13) {
                return Runtime.current().fonts.drawStringWithShadow(target, text, (float)x, (float)y, color);
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return Runtime.current().fonts.drawStringWithShadowAt(target, text, (int)x, (int)y, color);
    }

}

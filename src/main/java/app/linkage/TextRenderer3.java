/*
 * Measures and draws text along two paths. When Preferences.isAlwaysOn() is true and noFont is
 * false, it uses a TextRenderer4 scaled against the display scale factor; otherwise it uses
 * StateFacade.getProgramView() scaled by fontSize / 16. Text is translated first, always when
 * measuring and only while localized is set when drawing. Most draw methods end in drawTextFull,
 * and the glyph-path shadowed variants draw a copy offset by 0.5 under the text.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.lwjgl.opengl.GL11;

public class TextRenderer3 {
  private final int fontSize;
  private static int[] buffer;
  /**
   * Keyed by the translated, stripped string; its widths are valid only for lastScale.
   */
  private HashMap<String, Double> widthCache = new HashMap<>();
  /**
   * Scale factor the cached widths were measured at; 0.0 differs from any nonzero scale, so the
   * first measurement resets the cache.
   */
  double lastScale = 0.0;
  /**
   * Stays null when the byte-array constructor cannot create the font, because that failure is
   * only logged.
   */
  private TextRenderer4 glyphRenderer;

  /**
   * Affects only drawTextFull; the measuring methods translate regardless.
   */
  private boolean localized = true;

  static {
    if (getBuffer() == null) setBuffer(new int[2]);

  }

  public static void setBuffer(int[] buffer) {
    TextRenderer3.buffer = buffer;
  }

  public static int[] getBuffer() {
    return buffer;
  }

  /**
   * Returns getWidthInternal's result, which is a measured height on the glyph path, not a string
   * width; drawTextChars uses it as its vertical step.
   */
  public double getWidth(String text) {
    return getWidthInternal(text, false);
  }

  public TextRenderer3(String fontName, int size) {
    this.fontSize = size;
    Font font = new Font(fontName, 0, size);
    glyphRenderer = new TextRenderer4(font);
  }


  public TextRenderer3(byte[] fontData, int size) {
    this.fontSize = size;
    try {
      // Type 0 reads the bytes as a TrueType font, and deriveFont then sets the point size; any
      // exception is logged, not thrown.
      Font font = Font.createFont(0, new ByteArrayInputStream(fontData)).deriveFont((float) size);
      glyphRenderer = new TextRenderer4(font);
    } catch (Exception e) {
      Client.logException(e);
    }
  }

  public int getFontSize() {
    return this.fontSize;
  }

  /**
   * Translates the text, drops the cache if the scale changed, strips '§' codes, then measures. On
   * the glyph path a width measured as 40 at scale 2 becomes 40 / (2 × 2) = 10 and is cached.
   * Otherwise the program view's width is multiplied by fontSize / 16 and truncated, so 25 at
   * fontSize 8 gives 12.
   */
  public double getStringWidthInternal(String text, boolean noFont) {
    text = Client.instance.getLanguageManager().getCurrentLanguage().translate(text);
    double currentScale = Client.instance.getDisplay().getScaleFactor();
    // Cached widths depend on the display scale.
    if (this.lastScale != currentScale) clearWidthCache();
    this.lastScale = currentScale;
    String cleaned = "";
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      // Skips the '§' and the character after it, so "§cAb" becomes "Ab"; a trailing '§' is simply
      // dropped.
      if (c == '§') i++;
      else cleaned = cleaned + c;
    }
    text = cleaned;
    if (Preferences.isAlwaysOn() && !noFont) {
      String key = text;
      if (this.widthCache.containsKey(key)) return this.widthCache.get(key).doubleValue();
      double width = this.glyphRenderer.measureWidth(text) / (2.0D * currentScale);
      this.widthCache.put(key, Double.valueOf(width));
      return width;
    }
    float fontScale = this.fontSize / 16.0F;
    return (int)(StateFacade.getProgramView().measureText(text) * fontScale);
  }

  private void clearWidthCache() {
    this.widthCache.clear();
  }

  public void drawTextPlain(String text, double x, double y, int color) {
    drawTextFull(text, x, y, color, false);
  }

  public void drawText(String text, double x, double y, int color) {
    drawStrippedText(text, x, y, color, false);
  }

  public void setLocalized(boolean localized) {
    this.localized = localized;
  }

  /**
   * Removes each '§' and its following character, as getStringWidthInternal does, before drawing
   * through drawTextFull.
   */
  public void drawStrippedText(String text, double x, double y, int color, boolean noFont) {
    String formatted = "";
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c == '§') i++;
      else formatted = formatted + c;
    }
    drawTextFull(formatted, x, y, color, noFont);
  }

  public double getStringWidth(String text) {
    return getStringWidthInternal(text, false);
  }

  public void drawColoredText(String text, double x, double y, Color color) {
    drawCenteredText(text, x, y, color.getRGB());
  }

  public void drawTextFull(String text, double x, double y, int color, boolean noFont) {
    if (this.localized) text = Client.instance.getLanguageManager().getCurrentLanguage().translate(text);
    if (Preferences.isAlwaysOn() && !noFont) {
      double currentScale = Client.instance.getDisplay().getScaleFactor();
      // Save the GL state that the glyph renderer changes, and restore it afterwards.
      int savedTexture = GL11.glGetInteger(32873);
      boolean blendEnabled = GL11.glIsEnabled(3042);
      boolean texture2dEnabled = GL11.glIsEnabled(3553);
      boolean lightingEnabled = GL11.glIsEnabled(2896);
      boolean alphaTestEnabled = GL11.glIsEnabled(3008);
      // Each capability is switched only if it is not already in the needed state, and the lines
      // after drawing switch back only those.
      if (!blendEnabled) GlState.enableBlend();
      if (!texture2dEnabled) GlState.enableTexture2D();
      if (lightingEnabled) GlState.disableLighting();
      if (!alphaTestEnabled) GlState.enableAlpha();
      // At scale 2, scaleDown is 0.25 and scaleUp is 4. The coordinates are multiplied by 4 so
      // that the text lands at (x, y) in the shrunk matrix, and the second glScaled undoes the
      // shrink.
      double scaleDown = 0.5D / currentScale;
      double scaleUp = 1.0D / scaleDown;
      GL11.glScaled(scaleDown, scaleDown, scaleDown);
      this.glyphRenderer.drawString(text, (float)(x * scaleUp), (float)(y * scaleUp), color);
      GL11.glScaled(scaleUp, scaleUp, scaleUp);
      GL11.glBindTexture(3553, savedTexture);
      if (!alphaTestEnabled) GlState.disableAlpha();
      if (lightingEnabled) GlState.enableLighting();
      if (!blendEnabled) GlState.disableBlend();
      if (!texture2dEnabled) GlState.disableTexture2D();
    } else {
      Draw.setColor(new Color(color));
      // Coordinates are rounded up and divided by fontSize / 16, so after glScalef they land at
      // ceil(x), ceil(y); with fontSize 8, x = 10.2 becomes 11 and is drawn at 22.
      float fontScale = this.fontSize / 16.0F;
      float inv = 1.0F / fontScale;
      double cx = Math.ceil(x);
      double cy = Math.ceil(y);
      double tx = cx * inv;
      double ty = cy * inv;
      GL11.glPushMatrix();
      GL11.glScalef(fontScale, fontScale, fontScale);
      // From version id 35 the current DrawContext is passed; lower ids get a new DrawContext
      // built with null.
      if (VersionInfo.getVersionId() >= 35) {
        DrawContext context = DrawContext.current();
        StateFacade.getProgramView().renderText(text, (float)tx, (float)ty, color, false, context);
      } else {
        StateFacade.getProgramView().renderText(text, (float)tx, (float)ty, color, false, new DrawContext(null));
      }
      GL11.glPopMatrix();
    }
  }

  /**
   * Centres horizontally, so a string 40 wide at x = 100 starts at 80. The width ignores '§'
   * codes, but the drawn text keeps them.
   */
  public void drawCenteredText(String text, double x, double y, int color) {
    drawTextPlain(text, x - getStringWidth(text) / 2.0D, y, color);
  }

  public void drawColoredTextScaled(String text, double x, double y, Color color) {
    drawColoredTextFull(text, x, y, color, false);
  }

  public void drawShadowedText(String text, double x, double y, Color color) {
    // On the glyph path, draws a shadow centred at +0.5 with colour int Integer.MIN_VALUE, then
    // the centred text. Otherwise it centres the text the same way and draws it once.
    if (Preferences.isAlwaysOn()) {
      drawCenteredText(text, x + 0.5D, y + 0.5D, Integer.MIN_VALUE);
      drawColoredText(text, x, y, color);
    } else {
      drawColoredTextScaled(text, x - getStringWidth(text) / 2.0D, y, color);
    }
  }

  public void drawShadowedOptional(String text, double x, double y, Color color, Color shadowColor, boolean noFont) {
    // The shadow goes through drawText, so it is stripped and not centred; drawCenteredColoredText
    // then draws the text at (x, y), also uncentred.
    if (Preferences.isAlwaysOn() && !noFont) {
      drawText(text, x + 0.5D, y + 0.5D, shadowColor.getRGB());
      drawCenteredColoredText(text, x, y, color);
    } else {
      float fontScale = this.fontSize / 16.0F;
      float inv = 1.0F / fontScale;
      double cx = Math.ceil(x);
      double cy = Math.ceil(y);
      double tx = cx * inv;
      double ty = cy * inv;
      GL11.glPushMatrix();
      GL11.glScalef(fontScale, fontScale, fontScale);
      StateFacade.getProgramView().renderColoredText(text, tx, ty, color);
      GL11.glPopMatrix();
    }
  }

  /**
   * Draws at (x, y) without centring; for an AlphaColor the value from getArgb replaces getRGB.
   */
  public void drawCenteredColoredText(String text, double x, double y, Color color) {
    int rgb = color.getRGB();
    if (color instanceof AlphaColor) rgb = ((AlphaColor)color).getArgb();
    drawTextFull(text, x, y, rgb, false);
  }

  public void drawColoredTextOpt(String text, double x, double y, Color color, boolean noFont) {
    int rgb = color.getRGB();
    if (color instanceof AlphaColor) rgb = ((AlphaColor)color).getArgb();
    drawTextFull(text, x, y, rgb, noFont);
  }

  /**
   * Same shape as drawShadowedOptional, but the shadow colour is fixed at Integer.MIN_VALUE.
   */
  public void drawColoredTextFull(String text, double x, double y, Color color, boolean noFont) {
    if (Preferences.isAlwaysOn() && !noFont) {
      drawText(text, x + 0.5D, y + 0.5D, Integer.MIN_VALUE);
      drawCenteredColoredText(text, x, y, color);
    } else {
      float fontScale = this.fontSize / 16.0F;
      float inv = 1.0F / fontScale;
      double cx = Math.ceil(x);
      double cy = Math.ceil(y);
      double tx = cx * inv;
      double ty = cy * inv;
      GL11.glPushMatrix();
      GL11.glScalef(fontScale, fontScale, fontScale);
      StateFacade.getProgramView().renderColoredText(text, tx, ty, color);
      GL11.glPopMatrix();
    }
  }

  public void drawTextWithShadow(String text, double x, double y, Color color, Color shadowColor) {
    drawShadowedOptional(text, x, y, color, shadowColor, false);
  }

  public void drawTextShadowed(String text, double x, double y, int color) {
    // Off the glyph path, the program view draws both text and shadow at the raw coordinates, with
    // no rounding or font-size scaling.
    if (Preferences.isAlwaysOn()) {
      drawText(text, x + 0.5D, y + 0.5D, Integer.MIN_VALUE);
      drawTextPlain(text, x, y, color);
    } else {
      StateFacade.getProgramView().renderTextWithShadow(text, x, y, color);
    }
  }

  /**
   * Draws each character centred on x, then advances y by 0.9 times that character's getWidth
   * value.
   */
  public void drawTextChars(String text, double x, double y, Color color) {
    Character[] chars = new Character[text.length()];
    for (int i = 0; i < chars.length; i++) chars[i] = Character.valueOf(text.charAt(i));
    // Draws the characters top to bottom.
    for (Character c : chars) {
      drawShadowedText(c.toString(), x, y, color);
      y += getWidth(c.toString()) * 0.9D;
    }
  }

  /**
   * Translates the text but neither strips '§' codes nor uses the cache. On the glyph path an
   * empty string gives 0, and any other string its measured height over 2 × scale. Otherwise the
   * result ignores the text, for example 12 at fontSize 24.
   */
  public double getWidthInternal(String text, boolean noFont) {
    String formatted = text;
    formatted = Client.instance.getLanguageManager().getCurrentLanguage().translate(formatted);
    if (Preferences.isAlwaysOn() && !noFont) {
      double scale = Client.instance.getDisplay().getScaleFactor();
      if (formatted.equals("")) return 0.0D;
      return this.glyphRenderer.measureHeight(formatted) / (2.0D * scale);
    }
    return 8.0F * (this.fontSize / 16.0F);
  }
}

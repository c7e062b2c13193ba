/*
 * Color helpers for the client theme. They cover luminance-based dark/light tests and gray picks,
 * ARGB packing, HSL-to-RGB conversion, and bisection searches that shift one part of a color until
 * it reaches a contrast ratio against another color. hsbColor and hsbWithAlpha combine these with
 * a fixed dark gray (45,45,45) background. Both memoize their results in one static map keyed by
 * an integer hash of the inputs.
 */
package app.linkage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

public class ColorUtils {
  /**
   * Shared by hsbColor and hsbWithAlpha, which both write Objects.hash keys into this one map.
   */
  private static HashMap<Integer, Color> colorCache = new HashMap<>();

  public static boolean isDark(Color color) {
    // Uses the same 130 cutoff as pickByLuminance; pure white scores about 255 (not dark), while
    // pure blue (0,0,255) scores 66 (dark).
    return (luminance(color) <= 130.0D);
  }

  public static Color getDefaultColor() {
    // Picks gray 45 or gray 240 from the theme background's luminance, following pickByLuminance's
    // threshold and fixed-contrast rules.
    return pickContrast(Client.instance.getSettings().theme.getBackgroundColor(), 45, 240);
  }

  public static Color pickContrast(Color color, int whiteVal, int blackVal) {
    return pickByLuminance(color, whiteVal, blackVal, false);
  }

  /**
   * Standard HSL channel helper: t is wrapped into 0..1 once, then interpolated between p and q
   * over the hue sixths; e.g. p=0, q=1, t=0.1 gives 6*0.1 = 0.6.
   */
  private static float hueToChannel(float p, float q, float t) {
    if (t < 0.0F)
      t++;
    if (t > 1.0F)
      t--;
    if (6.0F * t < 1.0F)
      return p + (q - p) * 6.0F * t;
    if (2.0F * t < 1.0F)
      return q;
    if (3.0F * t < 2.0F)
      return p + (q - p) * 6.0F * (0.6666667F - t);
    return p;
  }

  public static Color withAlpha(Color color, int alpha) {
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }

  public static Color randomColor() {
    Random rand = new Random();
    // Only the hue varies; saturation and brightness are fixed at 0.9, and the result still passes
    // through hsbColor's contrast search and cache.
    float h = MathHelper.randomFloat(rand, 0.0F, 1.0F);
    float s = 0.9F;
    float b = 0.9F;
    return hsbColor(h, s, b);
  }

  public static int argbOpaque(int red, int green, int blue) {
    return packArgb(red, green, blue, 255);
  }

  // Results are cached by a hash of the inputs
  public static Color hsbWithAlpha(float h, float s, float b, int alpha) {
    int key = Objects.hash(h, s, b, Integer.valueOf(alpha));
    if (!colorCache.containsKey(Integer.valueOf(key))) {
      Color base = Color.getHSBColor(h, s, b);
      Color background = new Color(45, 45, 45);
      // The search brightens the base hue against the fixed dark gray with adjustFirst true; new
      // Color(int) ignores the top byte, so the cached Color is opaque.
      Color contrast = new Color(findContrastingBrightness(base.getRGB(), background.getRGB(), true, alpha));
      colorCache.put(Integer.valueOf(key), contrast);
    }
    return colorCache.get(Integer.valueOf(key));
  }

  public static int findContrastingShade(int color, int other, boolean adjustFirst, double minContrast) {
    // When the pair already meets minContrast, color itself comes back unchanged, whichever way
    // adjustFirst is set.
    int i = adjustFirst ? color : other;
    int j = adjustFirst ? other : color;
    if (ColorConverter.contrastRatio(i, j) >= minContrast)
      return color;
    double[] components = new double[3];
    // Either way the value converted here and later rebuilt is color: i holds it when adjustFirst
    // is true and j otherwise, so adjustFirst only decides which argument of contrastRatio it is.
    ColorConverter.toComponents(adjustFirst ? i : j, components);
    // Bisects the first component between 0 and its current value
    double mid, low = 0.0D, high = components[0];
    for (byte step = 0;; step++) {
      if (step < 15 && high - low > 1.0E-5D) {
        mid = (low + high) / 2.0D;
        if (adjustFirst) {
          i = ColorConverter.fromComponents(mid, components[1], components[2]);
        } else {
          j = ColorConverter.fromComponents(mid, components[1], components[2]);
        }
        // A pass raises low to mid and a failure lowers high. The loop ends after 15 halvings or
        // once the gap is under 1e-5. low therefore ends as the largest tested value that exceeded
        // minContrast, or 0 if none did.
        if (ColorConverter.contrastRatio(i, j) > minContrast) {
          low = mid;
          continue;
        }
        high = mid;
        continue;
      }
      break;
    }
    return ColorConverter.fromComponents(low, components[1], components[2]);
  }

  public static int toArgb(Color color) {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    int alpha = color.getAlpha();
    return packArgb(r, g, b, alpha);
  }

  public static int grayWithAlpha(int gray, int alpha) {
    return packArgb(gray, gray, gray, alpha);
  }

  public static int packArgb(int red, int green, int blue, int alpha) {
    // Each value goes through MathHelper.clamp with bounds 0 and 255 before it is shifted into
    // alpha, red, green, blue byte order.
    return MathHelper.clamp(alpha, 0, 255) << 24 | MathHelper.clamp(red, 0, 255) << 16 | MathHelper.clamp(green, 0, 255) << 8 |
      MathHelper.clamp(blue, 0, 255);
  }

  public static int findContrastingBrightness(int color, int other, boolean adjustFirst, double minContrast) {
    int i = adjustFirst ? color : other;
    int j = adjustFirst ? other : color;
    if (ColorConverter.contrastRatio(i, j) >= minContrast)
      return color;
    float[] hsb = new float[3];
    // As in findContrastingShade, color is always the one converted and adjusted; adjustFirst only
    // sets its side in contrastRatio.
    ColorConverter.toHsb(adjustFirst ? i : j, hsb);
    // Bisects the brightness between its current value and 1
    float low = hsb[2];
    float mid, high = 1.0F;
    for (byte step = 0;; step++) {
      if (step < 15 && high - low > 1.0E-5D) {
        mid = (low + high) / 2.0F;
        hsb[2] = mid;
        if (adjustFirst) {
          i = ColorConverter.fromHsb(hsb);
        } else {
          j = ColorConverter.fromHsb(hsb);
        }
        // A pass lowers high and a failure raises low, so the search heads for the smallest
        // brightness above the starting one that beats minContrast; it stops after 15 halvings or
        // a gap under 1e-5.
        if (ColorConverter.contrastRatio(i, j) > minContrast) {
          high = mid;
          continue;
        }
        low = mid;
        continue;
      }
      break;
    }
    // Returns the color built from the last midpoint tried, rather than one rebuilt from high.
    return adjustFirst ? i : j;
  }

  public static Color pickByLuminance(Color base, int whiteVal, int blackVal, boolean force) {
    int lum = luminance(base);
    // force bypasses the theme's fixed-contrast flag. With the flag on and force false the
    // threshold is 0, so whiteVal wins unless the truncated luminance is 0, as for pure black or
    // (1,0,0).
    double threshold = (force || !Client.instance.getSettings().theme.isFixedContrast()) ? 130.0D : 0.0D;
    if (lum > threshold)
      return new Color(whiteVal, whiteVal, whiteVal);
    return new Color(blackVal, blackVal, blackVal);
  }

  public static Color brighten(Color color, double amount) {
    // Each channel is shifted by amount, held to 0..255 and truncated, and alpha is kept; a
    // negative amount darkens. E.g. (250,10,0) with 20 gives (255,30,20).
    double i = Math.max(0.0D, Math.min(255.0D, color.getRed() + amount));
    double j = Math.max(0.0D, Math.min(255.0D, color.getGreen() + amount));
    double k = Math.max(0.0D, Math.min(255.0D, color.getBlue() + amount));
    return new Color((int)i, (int)j, (int)k, color.getAlpha());
  }

  public static Color hsbColor(float h, float s, float b) {
    // The 4 in the key matches the fixed contrast target passed below; adjustFirst is false here,
    // and the cached Color is opaque.
    int key = Objects.hash(h, s, b, Integer.valueOf(4));
    if (!colorCache.containsKey(Integer.valueOf(key))) {
      Color base = Color.getHSBColor(h, s, b);
      Color background = new Color(45, 45, 45);
      Color contrast = new Color(findContrastingBrightness(base.getRGB(), background.getRGB(), false, 4.0D));
      colorCache.put(Integer.valueOf(key), contrast);
    }
    return colorCache.get(Integer.valueOf(key));
  }

  public static Color hslToRgb(float h, float s, float l) {
    float r, g, b;
    if (s == 0.0F) {
      b = l;
      g = l;
      r = l;
    } else {
      // With hue, saturation and lightness in 0..1, (0, 1, 0.5) gives q=1 and p=0, so red reads q
      // and green and blue read p, producing (255,0,0).
      float q = (l < 0.5D) ? (l * (1.0F + s)) : (l + s - l * s);
      float p = 2.0F * l - q;
      r = hueToChannel(p, q, h + 0.33333334F);
      g = hueToChannel(p, q, h);
      b = hueToChannel(p, q, h - 0.33333334F);
    }
    return new Color(Math.round(r * 255.0F), Math.round(g * 255.0F), Math.round(b * 255.0F));
  }

  public static int luminance(Color color) {
    // Weighted root of squared channels with weights summing to 1, truncated to int: black gives
    // 0, and white gives about 255.
    return (int)Math.sqrt(
      color.getRed() * color.getRed() * 0.241D + color.getGreen() * color.getGreen() * 0.691D +
        color.getBlue() * color.getBlue() * 0.068D);
  }

  public static int grayOpaque(int gray) {
    return packArgb(gray, gray, gray, 255);
  }
}

/*
 * Shared set of fixed AWT colors plus two computed ones: getThemeColor reads the accent from
 * ModuleOverlay.theme, and getBackgroundColor returns either a fixed dark gray or a contrast color
 * derived from that accent. A static dark-mode flag is kept beside the colors, but none of the
 * color values here read it.
 */
package app.linkage;

import java.awt.Color;

public class ColorPalette {

	/**
	 * Static, so one flag serves every palette; it starts false.
	 */
	private static boolean darkMode;

	public final Color green = new Color(5, 134, 105);
	
	public final Color success = new Color(5, 134, 105);
	public final Color lightRed = new Color(255, 89, 94);
	public final Color teal = new Color(6, 161, 126);
	public final Color lightOrange = new Color(255, 160, 84);
	public final Color lightGray = new Color(209, 209, 209);
	public final Color mediumGray = new Color(89, 88, 89);
	public final Color darkGray = new Color(54, 53, 54);
	public final Color panelBackground = new Color(31, 30, 31);
	public final Color surface = new Color(44, 43, 44);
	public final Color background = new Color(26, 25, 26);
	public final Color nearBlack = new Color(20, 20, 20);
	public final Color divider = new Color(54, 53, 54);
	public final Color red = new Color(250, 50, 56);
	public final Color gray = new Color(122, 122, 122);
	public final Color orangeTranslucent = new Color(236, 129, 44, 51);
	public final Color blue = new Color(47, 122, 229);
	public final Color orange = new Color(236, 129, 44);
	public final Color lightBlue = new Color(80, 141, 229);
	public final Color mutedText = new Color(163, 163, 163);
	public final Color transparent = new Color(0, 0, 0, 0);
	public final Color darkGrayTranslucent = new Color(54, 53, 54, 128);
	public final Color text = new Color(209, 209, 209);

	static {
		if (isDarkMode()) {
			setDarkMode(true);
		}
	}

	// Last theme color seen and the contrast color computed for it
	private Color cachedThemeSource;
	private Color cachedThemeColor;

	public Color getThemeColor() {
		return ModuleOverlay.theme.getAccentColor();
	}

	/**
	 * With the darkBackground setting enabled, the accent is ignored. Otherwise pickContrast runs
	 * only when the accent differs, by equals, from the last one seen, and a repeated accent
	 * returns the cached result. The constructor seeds the cache so that a white accent yields
	 * black without calling pickContrast.
	 */
	public Color getBackgroundColor() {
		if (Client.instance.getSettings().darkBackground.isEnabled()) {
			return new Color(45, 45, 45);
		}
		if (getThemeColor().equals(cachedThemeSource)) {
			return cachedThemeColor;
		}
		cachedThemeSource = getThemeColor();
		cachedThemeColor = ColorUtils.pickContrast(cachedThemeSource, 45, 240);
		return cachedThemeColor;
	}

	public ColorPalette() {
		this.cachedThemeSource = Color.WHITE;
		this.cachedThemeColor = Color.BLACK;
	}

	public static boolean isDarkMode() {
		return darkMode;
	}

	public static boolean isLightMode() {
		return !isDarkMode();
	}

	public static void setDarkMode(boolean darkMode) {
		ColorPalette.darkMode = darkMode;
	}

}

/*
 * A palette entry for a ColorSetting whose enabled state follows whether the owning panel's theme
 * is dark, and which reports the palette's accent colour.
 */
package app.linkage;

import java.awt.Color;

class ColoredItem extends PaletteView {

      final ModuleLayoutPanel panel;

      @Override
      public boolean isEnabled() {
            return ModuleLayoutPanel.getTheme(panel).theme.isDark();
      }

      ColoredItem(final ModuleLayoutPanel moduleLayoutPanel, final ColorSetting ps) {
            super(ps);
            panel = moduleLayoutPanel;
      }

      @Override
      public Color getAccentColor() {
            return palette.accentColor;

      }
}

/*
 * A text box bound to a boolean setting that counts as active only while its owner's theme toggle
 * is enabled, and always paints with the shared accent color.
 */
package app.linkage;

import java.awt.Color;

class ColoredPanel extends WrappedTextBox {
	   final ModuleLayoutPanel owner;

	   @Override
	   public boolean isActive() {
	      return ModuleLayoutPanel.getTheme(this.owner).toggle.isEnabled();
	   }

	   @Override
	   public Color getBackground() {
	      return Defaults.accentColor;
	   }

	   ColoredPanel(ModuleLayoutPanel owner, BooleanSetting setting) {
	      super(setting);
	      this.owner = owner;
	   }
	}

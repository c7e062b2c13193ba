/*
 * A toggle text box with the shared toggle background that is active only while its owner's theme
 * enabled setting computes true, checked again on every call.
 */
package app.linkage;

import java.awt.Color;

class ToggleStyle extends WrappedTextBox {
   final ModuleLayoutPanel owner;

   @Override
   public Color getBackground() {
      return Palette.toggleBackground;
   }

   @Override
   public boolean isActive() {
      return ModuleLayoutPanel.getTheme(this.owner).enabled.compute();
   }

   ToggleStyle(ModuleLayoutPanel owner, BooleanSetting setting) {
      super(setting);
      this.owner = owner;
   }
}

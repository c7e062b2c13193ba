/*
 * A toggle text box with the shared toggle background whose activity follows the static
 * AppContext2.active flag, so every instance switches together.
 */
package app.linkage;

import java.awt.Color;

class ConstantToggleStyle extends WrappedTextBox {
   final ModuleLayoutPanel owner;

   @Override
   public boolean isActive() {
      return AppContext2.active;
   }

   ConstantToggleStyle(ModuleLayoutPanel owner, BooleanSetting setting) {
      super(setting);
      this.owner = owner;
   }

   @Override
   public Color getBackground() {
      return Palette.toggleBackground;
   }
}

/*
 * Sizes a labelled gradient shape: padding is the label's measured width plus 3, so a 40-wide
 * label gives 43, and spacing stays 8.
 */
package app.linkage;

import java.awt.Color;

class CaptionBar extends GradientShape {
   final PromptPanel owner;

   @Override
   public double getPadding() {
      return this.getMetrics().measureWidth(this.getLabel()) + 3.0D;
   }

   CaptionBar(PromptPanel owner, String label, Color color) {
      super(label, color);
      this.owner = owner;
   }

   @Override
   public double getSpacing() {
      return 8.0D;
   }
}

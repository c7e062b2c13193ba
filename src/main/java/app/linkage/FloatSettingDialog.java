/*
 * Prompts for a bounded float setting with a spinner that steps by 0.1, keeps the confirmed choice
 * as text, and getValue parses that text back into a Float.
 */
package app.linkage;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class FloatSettingDialog extends DialogPrompt {

   final float value;
   final float minimum;
   final float maximum;
   final String key;

   FloatSettingDialog(final String name, final String label, final float value, final float minimum, final float maximum, final String key) {
      super(name, label);
      this.value = value;
      this.minimum = minimum;
      this.maximum = maximum;
      this.key = key;
   }

   @Override
   public void reset() {
      // The float arguments widen to the double constructor of SpinnerNumberModel, so the spinner
      // holds Double values, which is why the result is cast to Double before narrowing to float.
      JSpinner spinner = new JSpinner(
         new SpinnerNumberModel(this.value, this.minimum, this.maximum, 0.1F)
      );

      try {
         // Text is written only when show returns true; otherwise it keeps whatever it held
         // before.
         if (this.show(spinner, this.key)) {
            this.text = String.valueOf(((Double)spinner.getValue()).floatValue());
         }
      } catch (GameException exception) {
         throw passError(exception);
      }
   }

   private static GameException passError(final GameException exception) {
      return exception;
   }

   @Override
   public Object getValue() {
      // Parses whatever text holds; after a confirmed reset that is the spinner value in
      // String.valueOf form.
      return Float.valueOf(this.text);
   }
}

/*
 * Asks for an integer through a spinner dialog, storing the chosen value as text that getValue
 * parses back into an Integer.
 */
package app.linkage;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class SpinnerIntEditor extends DialogPrompt {
  final String tag;
  final int initialValue;

  @Override
  public void reset() {
    // Bounds are -32768 to 32767, the signed 16-bit range, stepping by 1.
    JSpinner spinner = new JSpinner(new SpinnerNumberModel(initialValue, -0x8000, 0x7FFF, 1));
    // text changes only when show returns true; otherwise the earlier value stays.
    if (show(spinner, tag)) {
      text = String.valueOf(spinner.getValue());
    }
  }

  SpinnerIntEditor(String entity, String metaTag, int value, String value2) {
    super(entity, metaTag);
    initialValue = value;
    tag = value2;
  }

  @Override
  public Object getValue() {
    return Integer.valueOf(text);
  }
}

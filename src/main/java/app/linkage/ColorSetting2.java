/*
 * Edits a color setting through a Swing color chooser, keeping the color as text that ColorCodec
 * converts in both directions.
 */
package app.linkage;

import java.awt.Color;

import javax.swing.JColorChooser;

final class ColorSetting2 extends DialogPrompt {
  ColorSetting2(String label, String value) {
    super(label, value);
  }
  
  @Override
  public void reset() {
    Color choice = JColorChooser.showDialog(null, "Choose a color", ColorCodec.toColor(text));
    try {
      // A cancelled dialog yields null, which leaves text unchanged.
      if (choice != null) text = ColorCodec.fromColor(choice);
    } catch (GameException b) {
      throw passThrough(b);
    } 
  }

  private static GameException passThrough(GameException exception) { return exception; }

  @Override
  public Object getValue() { return ColorCodec.toColor(text); }
}

/*
 * A 110-by-20 widget that draws a boxed text label and places a TextBadge child built from a
 * Selection. The shorter constructors lead to the three-argument one: the SettingsBinding form
 * takes its label and Selection from the binding, and the two-argument form passes a null colour.
 * draw repositions the badge on every call, so it follows this widget when layout moves it.
 */
package app.linkage;

import java.awt.Color;

public class LabeledBox extends Widget4 {

      private TextBadge panel;
      private String label;

      @Override
      public void draw() {
            drawBox();
            final Painter p = createSurface(0.9);
            // The label's width at surface scale 0.9 shifts its y so the text centres on
            // getWidth() / 2.
            final double sld = p.getWidth(label);
            p.drawCenteredColoredText(label, getPosX() + 5.0,
                        getPosY() + getWidth() / 2.0 - sld / 2.0, palette.labelColor);
            // With posX 0, getHeight 110 and a badge height of 30, the badge lands at x 75, 5
            // units in from the far edge.
            panel.setPosX(getPosX() + getHeight() - 5.0 - panel.getHeight());
            panel.setPosY(getPosY() + 5.0);
      }

      @Override
      public void init() {

      }

      @Override
      public void onAttach() {

      }

      public LabeledBox(final SettingsBinding bindForSelection) {
            this(bindForSelection.getLabel(), bindForSelection.compute());
      }

      public LabeledBox(final String string, final Selection bindForSelection) {
            this(string, bindForSelection, null);
      }

      public LabeledBox(final String string, final Selection bindForSelection,
                  final Color color) {
            label = string;
            panel = new TextBadge(bindForSelection, color);
            addChildren(panel);

      }

      public TextBadge getPanel() {
            return panel;
      }

      @Override
      public double getPreferredWidth() {
            return 110.0;
      }

      @Override
      public void onDetach() {

      }

      @Override
      public void onEvent(final Event2 e2) {

      }

      @Override
      public double getPreferredHeight() {
            return 20;
      }

}

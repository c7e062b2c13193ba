/*
 * On each event, hides the panel's label when the first listed panel is not visible, copies the
 * label's highlight onto the panel and resets an unhighlighted label to white.
 */
package app.linkage;

import java.awt.Color;
import java.util.List;

class PaintHandler implements Handler {

    final SavedLayoutPanel canvas;

    final ShadowBox panel;

    final List panels;

    PaintHandler(SavedLayoutPanel canvas, ShadowBox panel, List panels) {
        this.canvas = canvas;
        this.panel = panel;
        this.panels = panels;
    }

    @Override
    public void update(Event event) {
        // panels must have at least one element, and that element must be a ShadowBox, or this
        // line throws.
        panel.getLabel().setHidden(!((ShadowBox) panels.get(0)).isVisible());
        panel.setHighlighted(panel.getLabel().isHighlighted());
        if (!panel.getLabel().isHighlighted()) {
            panel.getLabel().setColor(Color.WHITE);
        }
    }
}

/*
 * A label shape that keeps a reference to its PromptPanel; it asks for its text width plus 3 and a
 * fixed height of 8.
 */
package app.linkage;

import java.awt.Color;

class ItemLabel extends GradientShape {

    final PromptPanel parent;

    ItemLabel(final PromptPanel parent, final String name, final Color other) {
        super(name, other);
        this.parent = parent;
    }

    @Override
    public double getPreferredWidth() {
        return 3.0 + createDefaultSurface().getStringWidth(getLabel());
    }

    @Override
    public double getPreferredHeight() {
        return 8;
    }
}

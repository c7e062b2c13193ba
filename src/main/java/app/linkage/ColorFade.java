/*
 * Gradient from a given colour to the skin's background colour, which is looked up again on every
 * read.
 */
package app.linkage;

import java.awt.Color;

public class ColorFade extends ColorGradient
{
    public ColorFade(final double duration, final Color color) {
        super(duration, color, Client.instance.getSkin().palette.getBackground());
    }

    @Override
    public Color getValue() {
        // Resetting the end colour here makes the fade follow palette changes made after
        // construction.
        super.setEndColor(Client.instance.getSkin().palette.getBackground());
        return super.getValue();
    }
}

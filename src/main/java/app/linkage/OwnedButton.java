/*
 * A gradient button tied to an owning PromptPanel. Its preferred size is its label's width in its
 * font by 8.
 */
package app.linkage;

import java.awt.Color;

class OwnedButton extends GradientShape {
    final PromptPanel owner;
   
    @Override
    public double getPreferredWidth() {
        return getFont().getStringWidth(label());
    }
    
    @Override
    public double getPreferredHeight() {
        return 8;
    }
    
    OwnedButton(PromptPanel buttonAlignment, String string, Color borderColor) {
        super(string,borderColor);
        owner = buttonAlignment;
    }
    
    
    
}

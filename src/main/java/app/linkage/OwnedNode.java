/*
 * A text box for a boolean setting, owned by a ModuleLayoutPanel. It is visible only while the
 * owner's context has its enabled setting on.
 */
package app.linkage;

import java.awt.Color;

class OwnedNode extends WrappedTextBox {
    
    final ModuleLayoutPanel owner;
    
    @Override
    public boolean isVisible() {
        return owner.getContext().enabledSetting.isEnabled();
    }
    
    @Override
    public Color getHighlightColor() {
        return Defaults.highlight;
    }
    
    OwnedNode(ModuleLayoutPanel isVisible, BooleanSetting visiblilty) {
        super(visiblilty);
        owner = isVisible;
    }
}

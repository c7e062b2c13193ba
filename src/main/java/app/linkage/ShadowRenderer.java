/*
 * Draws a translucent black rectangle at the owner's position, passing owner height and width plus
 * 2 as size, then runs the inherited tick.
 */
package app.linkage;

import java.awt.Color;

public class ShadowRenderer extends CenteredPanel{
    
    public ShadowRenderer(Widget4 c1,Widget4 c2){
        super(c1,c2);
    }
    
    @Override
    public void tick() {
        GlShapes.drawRect(getOwner().getPosX(), getOwner().getPosY(), getOwner().getHeight(), getOwner().getWidth()+2.0, new Color(0,0,0,100));
        super.tick();
    }
    
}

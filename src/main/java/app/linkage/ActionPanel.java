/*
 * Shows a single accent-coloured gradient button that runs the given Paintable when clicked. Each
 * render places that button inside the panel's own bounds.
 */
package app.linkage;

public class ActionPanel extends Widget {

    private GradientShape button;
    
    
    @Override
    public double getPreferredWidth() {
        return 110;
    }

    @Override
    public double getPreferredHeight() {
        return 15;
    }

    @Override
    public void dispatchEvent(UiEvent s) {
        
    }
 
   
    
    public ActionPanel(String string, Paintable p) {
        super();
        button = new GradientShape(string,Defaults.accent);
        button.setOnClick(p);
        
        
        addChildren(button);
        
    }

    @Override
    public void render() {
        // The button is inset 5 to the right and 1 down. A panel at (20, 40) puts the button at
        // (25, 41).
        button.setPosX(getPosX() + 5);
        button.setPosY(getPosY() + 1);
        
        // Height shrinks by 10 and width by 2. At the preferred 110 by 15, the button gets 108 by
        // 5.
        button.setHeight(getHeight() - 10);
        
        button.setWidth(getWidth() - 2);
        
    }
    @Override
    public void onShow() {
        
    }

    @Override
    public void tick() {
        
    }

    @Override
    public void onHide() {
        
    }
    
}

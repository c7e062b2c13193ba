/*
 * A highlighted text box that draws a main text beside a second text. It can be bound to a class,
 * and then flushes its state when that class's module and its content disagree. Binding a class
 * also sets a RegistryRemover for this node and that class as the click action. Before handing
 * over to the base refresh, refreshState decides whether to flush.
 */
package app.linkage;

public class ClassTargetNode extends WrappedTextBox  {
    private int size;
    private String text2;
    private Class targetClass;

    
    
    @Override
    protected void refreshState() {
        // A flush happens only if a class is set, the module's enabled flag differs from
        // hasContent(), and needsUpdate() is false.
        boolean needs;
        if (targetClass == null){
            needs = false; 
        }
        else if (Preferences.getModule(targetClass).isEnabled() == hasContent()) {
            needs = false;
        } else {
            needs= !needsUpdate();
        }
        if (needs) {
            flushState();
        }
        super.refreshState();
        
    }
    
    @Override
    protected void paintLines() {
        Painter cp = createSurface(maxWidth);
        double textWidth = cp.getWidth(text);
        // Centres the main text along the width, offset from getPosY. For posY 10, width 100 and
        // text width 40: 10 + 50 - 20 = 40.
        double lp = getPosY() + getWidth()/2 - textWidth/2;
        // text2 is drawn in a size-by-size box at the left, and the main text starts at posX +
        // size + 10. Constructors that don't take size leave it at 0.
        Draw.drawText(text2,getPosX() + 5 + 4, getPosY() +getWidth()/2,size,size,textColor);
        cp.drawCenteredColoredText(text,getPosX() + size + 10, lp,textColor);
    }

    
    public void setTargetClass(Class c) {
        targetClass = c;
        setOnClick(new RegistryRemover(this,c));
    }
        
    @Override
    public double getPreferredHeight() {
        return 20;
    }
    
    public ClassTargetNode(BooleanSetting b, String text2) {
        super(b);
        this.text2 = text2;
        setHighlighted(true);
    }
    public ClassTargetNode(String text, double textSize, String text2, int size) {
        super(text,textSize);
        this.text2 = text2;
        this.size = size;
        setHighlighted(true);
    }

    public ClassTargetNode(String text, String text2) {
        super(text);
        this.text2 = text2;
        setHighlighted(true);
    }
    
    
}

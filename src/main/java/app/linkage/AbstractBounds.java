/*
 * Widget base that keeps offsets and a size in protected fields and forwards render to the
 * abstract render2, which declares no LoadException; getType answers the height field.
 */
package app.linkage;

public abstract class AbstractBounds extends Widget6 {
    
    protected int offsetY;
    protected int offsetX;
    
    protected int width;
    protected int height;
    
    @Override
    public void render(Display2 display, Canvas2 g) throws LoadException {
        render2(display, g);
    }
    
    public abstract void render2(Display2 display, Canvas2 g);
    
    @Override
    public int getType() {
        return height;
    }
    
    @Override
    public void setSize(int x, int y) {
        // Stores the two arguments as the offsets that getX and getY return.
        offsetX = x;
        offsetY = y;
    }
    
    @Override
    public int getY() {
        return offsetY;
    }
    
    @Override
    public int getX() {
        return offsetX;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public AbstractBounds(Display2 d) {
        super(d);
    }
    
}

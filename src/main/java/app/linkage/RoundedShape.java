/*
 * Round button that draws a circular outline fading between two colors as it is pressed and
 * released. The circle's diameter is the widget width times size, and it is centered in the
 * widget's bounds.
 */
package app.linkage;

import java.awt.Color;

public class RoundedShape extends LabelWidget2 {
  private final ColorGradient gradient;
  public RoundedShape(String name) { this(name, 1); }
  public RoundedShape(String name, double size) { this(name, size, new Color(0, 0, 0, 0), Defaults.accentColor, 8, 8); }
  public RoundedShape(String name, double size, Color mColor, Color tColor, double minX, double
      minY) {
    super(name, size, minX, minY);
    gradient = new ColorGradient(0.1, mColor, tColor);
  }
  @Override
  public void press()  {
    if(!active){
      // The fade runs forward only when pressing a widget that is not already active.
      gradient.reverse();
    }
    super.press();
  }
  @Override
  public void release()  {
    if(!active)return;
    // Release while the pointer is still over the widget keeps it active.
    if( isHovered())return;
    active = false;
    gradient.reverse();
  }
  @Override
  public void render()  {
    // For example, a width of 40 with size 0.5 gives a 20-pixel circle centered in the widget.
    float diam = (float) (getWidth() * (float) size);
    Draw.drawCircleEdge(getPosX()+getWidth()/2d-diam/2f, getPosY()
        +getHeight()/2d-diam/2f, diam,1, gradient.getValue());
    super.render(); 
  }
}

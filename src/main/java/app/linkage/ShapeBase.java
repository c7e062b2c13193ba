/*
 * Rectangular pressable shape whose border color and fill opacity follow one ColorGradient.
 * setPressed reverses the gradient only when the pressed state actually changes, while
 * setPressedQuietly changes the state without reversing it. render draws the border in the
 * gradient's current color and the fill with alpha scaled by the gradient's progress.
 */
package app.linkage;

import java.awt.Color;

public class ShapeBase extends ClickHandler2 {
   protected Color fillColor3;
   protected double strokeWidth ;
   protected ColorGradient paint  ;
   boolean pressed;

   @Override
   public void tick() {}

   public ShapeBase(double minX, double minY, Color fillColor, double strokeWidth) {
    super();
    setWidth(minX);
    setHeight(minY);
    this.fillColor3 = fillColor;
    // The gradient runs from dark gray to the fill color over a step of 0.15.
    this.paint = new ColorGradient(0.15,new Color(45,45,45) ,fillColor);
    this.strokeWidth = strokeWidth;
  }
  public ShapeBase(double minX, double minY, Color fillColor) {
    this(minX, minY, fillColor, 1);
  }
  public void setPaint(ColorGradient paint) {
    this.paint = paint;
  }
  public ColorGradient getPaint() {
    return paint;
  }
  /**
   * @return the color
   */
  public Color getFillColor3() {
    return fillColor3;
  }
  /**
   * @param color the color to set
   */
  public void setFillColor3(Color color) {
    this.fillColor3 = color;
  }
  @Override
  public void press()  {
    setPressed(true);
  }
  @Override
  public void release()  {
    // Release while still hovered keeps the shape pressed.
    if(!pressed)return;
    if( isHovered())return;
    setPressed(false);
  }
  public void setPressed(boolean b)  { 
    // Reversing only on a real change keeps the gradient's direction in step with the pressed
    // flag.
    if (pressed != b) paint.reverse();
    this.pressed = b;
  }
  public void setPressedQuietly(boolean b)  {
    // Leaves the gradient as it is, so its direction may no longer match the pressed state.
    this.pressed = b;
    
  }

  @Override
  public void render()  {        
    Draw.drawRoundedBorder(getPosX(), getPosY(), getWidth(), getHeight(), paint
        .getValue(), 2f, (float)this.strokeWidth, 1f);
    Draw.drawRect(getPosX(), getPosY(), getWidth(), getHeight(),
        new AlphaColor( this.fillColor3).withAlpha((int) (255 * paint.getProgress())));
  }
  @Override
  public double getOffsetX()  {
    return 0;
  }
  @Override
  public double getOffsetY()  {
    return 0;
  }
}

/*
 * Wraps a TextLabel child, placed at the given offsets, inside a panel and passes width changes on
 * to it. The six-argument form also sets the inherited label's text and adds that label as a
 * second child, with constraints built from 2 instead of 1.
 */
package app.linkage;

import java.awt.Color;

public class TextPanel
  extends Panel
{
  private final TextLabel label3;
  
  public TextPanel(String text, float size, float offsetX, float offsetY)
  {
    this(text, size, offsetX, offsetY, false);
  }
  
  public TextLabel getLabel4()
  {
    return this.label3;
  }
  
  public TextPanel(String text, float size, float offsetX, float offsetY, boolean centered)
  {
    super(centered);
    setConstraints(new Constraints(0.0D, 0.0D, 1, 1, new Margins(0, 0, 0, 0)));
    addChild(this.label3 = new TextLabel(text, size, false, false));
    this.label3.setOffsetX(offsetX);
    this.label3.setOffsetY(offsetY);
  }
  
  @Override
  public void setWidth(double width)
  {
    super.setWidth(width);
    this.label3.setWidth(width);
  }
  
  @Override
  public void setHeight(double height)
  {
    super.setHeight(height);
    // Height reaches the child only while the inherited label's text is empty, so the two-label
    // form keeps the child's own height.
    if (getLabel().getText().equalsIgnoreCase("")) {
      this.label3.setHeight(height);
    }
  }
  
  public TextPanel(String name, String text, float size, float offsetX, float offsetY, boolean centered)
  {
    super(centered);
    setConstraints(new Constraints(0.0D, 0.0D, 1, 2, new Margins(0, 0, 0, 0)));
    addChild(this.label3 = new TextLabel(name, size, false, false));
    this.label3.setOffsetX(offsetX);
    this.label3.setOffsetY(offsetY);
    getLabel().setText(text);
    addChild(getLabel());
  }
  
  public void setColor(Color color)
  {
    this.label3.setColor(color);
  }
}

/*
 * Draws text centered in its bounds, scaled by size, with an optional rounded border, and tracks
 * an active flag set by activate and cleared by deactivate. The text color is fillColor2 when set;
 * otherwise it is the stroke color while active and the fill color when not.
 */
package app.linkage;

import java.awt.Color;

public class LabelWidget2 extends ClickHandler2 {
   private String text;
   /**
    * While null, draw skips the border; the three-argument constructor or setBorderColor sets it.
    */
   private Color borderColor = null;
   private static Widget4[] slots;
   /**
    * When non-null, it overrides both state colors for the text.
    */
   private Color fillColor2;
   protected boolean active;
   protected double size;

   static {
      if (getSlots() != null) {
         setSlots(new Widget4[1]);
      }
   }

   private static GameException passThrough(GameException e) {
      return e;
   }

   public void setFillColor2(Color color) {
      this.fillColor2 = color;
   }

   @Override
   public void tick() {
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   @Override
   public void deactivate() {
      try {
         // Nothing happens unless the label is active, and it stays active while still pressed, so
         // deactivation takes effect only after release.
         if (!this.active) {
            return;
         }

         if (this.isPressed()) {
            return;
         }

         this.setActive(false);
      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   @Override
   public double getPreferredWidth() {
      return 0.0D;
   }

   public static void setSlots(Widget4[] widgets) {
      slots = widgets;
   }

   public static Widget4[] getSlots() {
      return slots;
   }

   @Override
   public double getPreferredHeight() {
      return 0.0D;
   }

   public Color getFillColor2() {
      return this.fillColor2;
   }

   /**
    * Uses size 1.0, which chains to a 13 by 13 label with the default fill and stroke colors.
    */
   public LabelWidget2(String text) {
      this(text, 1.0D);
   }

   @Override
   public void draw() {
      // Scales the text by 8 per unit of size, so size 1.0 draws at 8 and 1.5 at 12.
      float scale = 8.0F * (float)this.size;

      try {
         if (this.fillColor2 != null) {
            Draw.drawText(this.text, this.getX() + this.getWidth() / 2.0D, this.getY() + this.getHeight() / 2.0D, scale, scale, this.fillColor2);
         } else {
            Draw.drawText(this.text, this.getX() + this.getWidth() / 2.0D, this.getY() + this.getHeight() / 2.0D, scale, scale, this.active ? this.getStrokeColor() : this.getFillColor());
         }

         if (this.borderColor == null) {
            return;
         }

         // The border is drawn brighter while active.
         Draw.drawRoundedBorder(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.active ? this.borderColor.brighter() : this.borderColor, 2.0F, 0.8F, 1.0F);
      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   public void setText(String text) {
      this.text = text;
   }

   /**
    * Sets colors and bounds directly; borderColor stays null, so no border is drawn.
    */
   public LabelWidget2(String text, double size, Color fill, Color stroke, double height, double width) {
      this.text = text;
      this.size = size;
      this.setFillColor(fill);
      this.setStrokeColor(stroke);
      this.setHeight(height);
      this.setWidth(width);
   }

   public String getText() {
      return this.text;
   }

   public LabelWidget2(String text, double size, Color borderColor) {
      this(text, size, 13.0D, 13.0D);
      this.borderColor = borderColor;
   }

   public LabelWidget2(String text, double size, double height, double width) {
      this.text = text;
      this.size = size;
      this.setFillColor(Defaults.defaultFill);
      this.setStrokeColor(Defaults.defaultStroke);
      this.setHeight(height);
      this.setWidth(width);
   }

   public void setSize(double size) {
      this.size = size;
   }

   @Override
   public void activate() {
      this.setActive(true);
   }

   public void setBorderColor(Color color) {
      this.borderColor = color;
   }

   public LabelWidget2(String text, double size) {
      this(text, size, 13.0D, 13.0D);
   }
}

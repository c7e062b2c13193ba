/*
 * Draws a rectangle in its color from its position, height and width, where width equals its
 * radius, for both paint and render, and reports a separate layout width that defaults to 110. A
 * shared static state code drives getReadyCode.
 */
package app.linkage;

import java.awt.Color;

public class Marker extends Widget {
   private double radius;
   private Color color;
   double width = 110.0;
   private static int state;

   static {
      if (getState() != 0) {
         setState(83);
      }
   }

   @Override
   public double getLayoutWidth() {
      return this.width;
   }

   public Marker(Color color, double radius) {
      this.color = color;
      this.radius = radius;
   }

   public Marker(Color color, double radius, double width) {
      this.color = color;
      this.radius = radius;
      this.width = width;
   }

   public Marker(Color color) {
      // Radius defaults to 0.5; layout width keeps its field default of 110.
      this(color, 0.5);
   }

   @Override
   public void onClick(ClickEvent event) {
   }

   @Override
   public void reset() {
   }

   @Override
   public void update() {
   }

   @Override
   public void paint() {
      Draw.drawRectFloat(this.getPosX(), this.getPosY(), this.getHeight(), this.getWidth(), this.color);
   }

   @Override
   public double getWidth() {
      return this.getRadius();
   }

   @Override
   public double getRadius() {
      return this.radius;
   }

   @Override
   public void render() {
      Draw.drawRectFloat(this.getPosX(), this.getPosY(), this.getHeight(), this.getWidth(), this.color);
   }

   public static int getState() {
      return state;
   }

   public static void setState(int state) {
      Marker.state = state;
   }

   public static int getReadyCode() {
      // Returns 101 only while the shared state is 0, otherwise 0.
      return getState() == 0 ? 101 : 0;
   }
}

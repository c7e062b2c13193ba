/*
 * Bounding box tied to a slider: its x and width are read from the slider on every call, so these
 * getters never return the x and width given to the constructor.
 */
package app.linkage;

class Span2 extends BoundingBox2
{
   final SliderWidget2 owner;

   Span2(SliderWidget2 owner, double x, double y, double width,
     double height) {
      super(x, y, width, height);
      this.owner = owner;
   }

   @Override public double getWidth() {
      return this.owner.getSpanWidth();
   }

   @Override public double getX() {
      return SliderWidget2.thumbOf(this.owner);
   }
}

/*
 * Holds a rectangle as four edge coordinates in an EnumMap keyed by Edge, plus a start edge, an
 * end edge and a rotation; width and height are computed from the coordinates on each call.
 */
package app.linkage;

import java.util.EnumMap;
import java.util.Map;

class Bounds {
   private Map<Edge, Double> sides;
   private Edge startSide;
   private Edge endSide;
   private double rotation;

   /**
    * Assumes bottom is at least top; for example, top 10 and bottom 40 give 30, and swapped values
    * give a negative height.
    */
   public double getHeight() {
      return this.sides.get(Edge.BOTTOM).doubleValue() - this.sides.get(Edge.TOP).doubleValue();
   }

   public Bounds(double left, double top, double right, double bottom, Edge startSide, Edge endSide, double rotation) {
      this.sides = new EnumMap<>(Edge.class);
      this.sides.put(Edge.LEFT, Double.valueOf(left));
      this.sides.put(Edge.TOP, Double.valueOf(top));
      this.sides.put(Edge.RIGHT, Double.valueOf(right));
      this.sides.put(Edge.BOTTOM, Double.valueOf(bottom));
      this.startSide = startSide;
      this.endSide = endSide;
      this.rotation = rotation;
   }

   public Edge getEndSide() {
      return this.endSide;
   }

   public double getWidth() {
      return this.sides.get(Edge.RIGHT).doubleValue() - this.sides.get(Edge.LEFT).doubleValue();
   }

   public double getRotation() {
      return this.rotation;
   }

   /**
    * Returns the live map, so changes made through it alter later width and height results.
    */
   public Map<Edge, Double> getSides() {
      return this.sides;
   }

   public Edge getStartSide() {
      return this.startSide;
   }
}

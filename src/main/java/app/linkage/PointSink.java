/*
 * Declares callbacks that take float x and y coordinates to add a point, draw a line to it or move
 * to it.
 */
package app.linkage;

public interface PointSink {
   void addPoint(float x, float y);

   void lineTo(float x, float y);

   void moveTo(float x, float y);
}

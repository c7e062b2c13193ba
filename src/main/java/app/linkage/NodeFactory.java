/*
 * Declares one method that builds a canvas item on a canvas at a given position and size.
 */
package app.linkage;

public interface NodeFactory {
   CanvasItem createNode(Canvas canvas, int x, int y, int width, int height);
}

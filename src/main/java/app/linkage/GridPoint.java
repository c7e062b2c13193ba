/*
 * Mutable pair of integer x and y coordinates.
 */
package app.linkage;

public class GridPoint {
   public int x;
   public int y;
}

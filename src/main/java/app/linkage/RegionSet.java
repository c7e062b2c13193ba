/*
 * Holds a list of Region objects and finds paths between two points across them. connect locates
 * the regions holding both end points, resets every region's cost, has the end region spread cost,
 * and asks the start region to build a path of vertices; simplify can then drop points.
 * findRegionAt answers containment by linear scan and also serves isClearPath.
 */
package app.linkage;

import java.util.ArrayList;

public class RegionSet {
   private ArrayList regions = new ArrayList();

   // Removes every point whose neighbours are joined by a straight line that stays inside the regions.
   private void simplify(Path path) {
      int i = 0;

      // i moves on only when the middle point must stay; after a removal the same start is retried
      // against its new second neighbour, so from A, B, C, D with A to C clear, B goes and A to D
      // is tested next.
      while (i < path.pointCount() - 2) {
         float startX = path.getX(i);
         float startY = path.getY(i);
         float endX = path.getX(i + 2);
         float endY = path.getY(i + 2);
         if (this.isClearPath(startX, startY, endX, endY, 0.1F)) {
            path.removePoint(i + 1);
         } else {
            i++;
         }
      }
   }

   public void addRegion(Region region) {
      this.regions.add(region);
   }

   public int regionCount() {
      return this.regions.size();
   }

   /**
    * Returns the first region in insertion order that contains the point, so with overlaps the
    * earliest added wins; null means no region holds it.
    */
   public Region findRegionAt(float x, float y) {
      for (int i = 0; i < this.regions.size(); i++) {
         Region region = this.getRegion(i);

         try {
            if (region.contains(x, y)) {
               return region;
            }
         } catch (GameException e) {
            throw passThrough(e);
         }
      }

      return null;
   }

   public RegionSet() {
   }

   /**
    * Returns null when either end point lies outside every region, when either end region's cost
    * is still Float.MAX_VALUE after spreading, or when buildPath fails; flag turns on simplify.
    */
   public Path connect(float startX, float startY, float endX, float endY, boolean flag) {
      Region start = this.findRegionAt(startX, startY);
      Region end = this.findRegionAt(endX, endY);
      if (start != null && end != null) {
         for (int i = 0; i < this.regions.size(); i++) {
            ((Region)this.regions.get(i)).resetCost();
         }

         end.spreadCost(start, endX, endY, 0.0F);
         if (end.getCost() == Float.MAX_VALUE) {
            return null;
         } else if (start.getCost() == Float.MAX_VALUE) {
            return null;
         } else {
            Path path = new Path();
            path.addPoint(new Vertex(startX, startY, null));
            if (!start.buildPath(end, path)) {
               return null;
            } else {
               path.addPoint(new Vertex(endX, endY, null));
               if (flag) {
                  this.simplify(path);
               }

               return path;
            }
         }
      } else {
         return null;
      }
   }

   private static GameException passThrough(GameException e) {
      return e;
   }

   public RegionSet(ArrayList list) {
      this.regions.addAll(list);
   }

   public Region getRegion(int i) {
      return (Region)this.regions.get(i);
   }

   // Samples the segment every `pitch` units and checks that each sample lies inside some region.
   private boolean isClearPath(float sx, float sy, float ex, float ey, float pitch) {
      float dx = ex - sx;
      float dy = ey - sy;
      float len = (float)Math.sqrt((double)(dx * dx + dy * dy));
      float xs = dx * pitch / len;
      float ys = dy * pitch / len;
      // steps is truncated, so samples run from the start up to but not including the end: length
      // 0.35 with pitch 0.1 tests offsets 0, 0.1 and 0.2. Coincident points give zero steps and
      // count as clear.
      int steps = (int)(len / pitch);

      for (int i = 0; i < steps; i++) {
         float xx = sx + xs * (float)i;
         float yy = sy + ys * (float)i;
         if (this.findRegionAt(xx, yy) == null) {
            return false;
         }
      }

      return true;
   }
}

/*
 * A mutable float x, y, z triple. It offers both public fields and matching getters and setters,
 * and the two can be mixed freely because they touch the same fields.
 */
package app.linkage;

public class Vector3 {
   public float x;
   public float y;
   public float z;

   public float getY() {
      return this.y;
   }

   public void setX(float x) {
      this.x = x;
   }

   public void setY(float y) {
      this.y = y;
   }

   public float getZ() {
      return this.z;
   }

   public Vector3(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public float getX() {
      return this.x;
   }

   public void setZ(float z) {
      this.z = z;
   }
}

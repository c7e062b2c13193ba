/*
 * Immutable three-component double vector that reads and writes itself on a packet buffer.
 */
package app.linkage;

public class Vec3 {
   private final double posY;
   private final double posZ;
   private final double posX;

   public double getPosZ() {
      return this.posZ;
   }

   /**
    * Reads X, Y, Z in that order, the same order write uses, so a written vector reads back
    * unchanged; field declaration order plays no part.
    */
   Vec3(PacketBuffer buffer) {
      this.posX = buffer.readDouble();
      this.posY = buffer.readDouble();
      this.posZ = buffer.readDouble();
   }

   public Vec3(double posX, double posY, double posZ) {
      this.posX = posX;
      this.posY = posY;
      this.posZ = posZ;
   }

   public double getPosY() {
      return this.posY;
   }

   public double getPosX() {
      return this.posX;
   }

   public void write(PacketBuffer buffer) {
      buffer.writeDouble(this.posX);
      buffer.writeDouble(this.posY);
      buffer.writeDouble(this.posZ);
   }
}

/*
 * Holds one integer count and writes it to, or reads it from, a packet buffer as a single int.
 */
package app.linkage;

public class ClickCounter implements Listener4 {
   private int cps;

   public int getCps() {
      return this.cps;
   }

   @Override
   public void read(PacketBuffer buffer) {
      this.cps = buffer.readInt();
   }

   public ClickCounter(int cps) {
      this.cps = cps;
   }

   @Override
   public void write(PacketBuffer buffer) {
      buffer.writeInt(this.cps);
   }

   public ClickCounter() {
   }
}

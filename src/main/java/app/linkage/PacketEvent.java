/*
 * Passes a packet and its network manager, each wrapped in a handle, to enabled modules. A module
 * may cancel the packet or swap in a replacement through setPacket. The caller learns about a
 * cancel from the return value of fire, and reads the final packet back through getPacket or
 * getPacketInstance.
 */
package app.linkage;

public class PacketEvent extends CancellableEvent {
   private BaseHandle2 packet;
   private QueueHolder networkManager;

   public QueueHolder getNetworkManager() {
      return this.networkManager;
   }

   public PacketEvent(Object networkManager, Object packet) {
      this.networkManager = new QueueHolder(networkManager);
      this.packet = new BaseHandle2(packet);
   }

   public BaseHandle2 getPacket() {
      return this.packet;
   }

   public void setPacket(BaseHandle2 packet) {
      this.packet = packet;
   }

   @Override
   public boolean fire() {
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         if(m.isEnabled()) {
            m.onEvent(this);
         }
      }

      return this.isCancelled();
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   /**
    * Unwraps whichever packet handle is current, so after setPacket this returns the replacement's
    * underlying object.
    */
   public Object getPacketInstance() {
      return this.packet.getValue();
   }
}

/*
 * Lets enabled modules inspect, replace or cancel a message payload. Callers read back getMessage
 * after firing to use any replacement.
 */
package app.linkage;

public class MessageEvent extends CancellableEvent {
   private Payload message;

   @Override
   public boolean fire() {
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         if(m.isEnabled()) {
            m.onEvent(this);
         }
      }

      // This gives the same value as the base fire, returned directly.
      return this.isCancelled();
   }

   public MessageEvent(Payload message) {
      this.message = message;
   }

   public void setMessage(Payload message) {
      this.message = message;
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   public Payload getMessage() {
      return this.message;
   }
}

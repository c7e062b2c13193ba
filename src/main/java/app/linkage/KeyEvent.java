/*
 * Sends a keyboard key change to hosts, modules and the account state, and then returns whether
 * any handler cancelled it.
 */
package app.linkage;

public class KeyEvent extends CancellableEvent {
   private final int key;
   private final boolean down;

   @Override
   public boolean fire() {
      // Nothing is dispatched unless Preferences is active, except for key code 27, which always
      // passes. When nothing is dispatched the caller gets false.
      if(Preferences.instance.isActive() || this.getKey() == 27) {
         if(this.key > 0 && this.down && StateFacade.getBlendView().getValue() == null) {
            // Only a press of a positive key code, while the blend view holds no value, is offered
            // to hosts. Each host is asked, whatever the earlier ones answered.
            for(SyncRecord host : Client.game.getHostManager().getHosts()) {
               host.consumes(this.key);
            }
         }

         // Every module gets the key event whether enabled or not, so modules must check their own
         // state.
         for(Module2 module : Client.game.getModuleManager().getModules()) {
            module.onEvent(this);
         }

         SessionManager.INSTANCE.getAccountState().onEvent(this);
         return this.isCancelled();
      } else {
         return false;
      }
   }

   public int getKey() {
      return this.key;
   }

   public KeyEvent(int key, boolean down) {
      this.key = key;
      this.down = down;
   }

   public boolean isDown() {
      return this.down;
   }
}

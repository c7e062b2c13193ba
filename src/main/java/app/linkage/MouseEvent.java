/*
 * Routes a mouse button change first to hosts, then to modules, then to the hotbar switcher and
 * the account state, and returns whether anything cancelled it.
 */
package app.linkage;

public class MouseEvent extends CancellableEvent {
   private final int button;
   private final boolean buttonState;

   public MouseEvent(int button, boolean buttonState) {
      this.button = button;
      this.buttonState = buttonState;
   }

   public int getButton() {
      return this.button;
   }

   @Override
   public boolean fire() {
      // Buttons are shifted by -100 into the same index space hosts and module selections use;
      // button 0 becomes -100 and button 1 becomes -99.
      int index = this.getButton() + -100;
      if(this.getButtonState()) {
         // On a press, the first host that consumes the index ends dispatch at once: no module,
         // hotbar switcher or account state sees the event.
         for(SyncRecord host : Client.game.getHostManager().getHosts()) {
            if(host.consumes(index)) {
               return this.isCancelled();
            }
         }
      }

      for(Module2 module : Client.game.getModuleManager().getModules()) {
         // On a press, each module with a non-empty selection is asked about the index whether or
         // not it is enabled. Only enabled modules then receive the event itself.
         if(this.getButtonState() && !module.getSelection().getValues().isEmpty()) {
            module.getSelection().containsValue(index);
         }

         if(module.isEnabled()) {
            module.onEvent(this);
         }
      }

      // These two handlers run whatever the modules did, including after a cancel.
      Client.game.getModuleManager().find(HotbarSwitcher2.class).onEvent(this);
      SessionManager.INSTANCE.getAccountState().onEvent(this);
      return this.isCancelled();
   }

   public boolean getButtonState() {
      return this.buttonState;
   }
}

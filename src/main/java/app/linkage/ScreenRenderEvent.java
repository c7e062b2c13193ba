/*
 * Sends a screen render to modules in one of two phases chosen by state. In the Defaults.flags
 * phase modules get onEvent and the HUD overlay ticks afterwards. In any other phase modules get
 * onRender and the screen is drawn afterwards. Preferences takes part in both phases even while
 * disabled.
 */
package app.linkage;

public class ScreenRenderEvent extends CancellableEvent {
   private final float partialTicks;

   @Override
   public boolean fire() {
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         // In the Defaults.flags phase Preferences gets a post-render call before its normal
         // event, and this happens for each Preferences module in the list.
         if(m instanceof Preferences && this.getState() == Defaults.flags) {
            ((Preferences)m).onPostRender(this);
         }

         // Disabled modules are skipped, except Preferences.
         if(!m.isEnabled() && !(m instanceof Preferences)) {
            continue;
         }

         if(this.getState() == Defaults.flags) {
            m.onEvent(this);
         } else {
            m.onRender(this);
         }
      }

      if(this.getState() == Defaults.flags) {
         if(HudOverlay2.instance != null) {
            HudOverlay2.instance.tick5();
         }
      } else {
         // Draw call made only in the non-flags phase, with a null first argument and all-zero
         // coordinates and ticks.
         ScreenHelper.drawScreen(null, 0, 0, 0.0F);
      }

      return this.isCancelled();
   }

   public float getTicks() {
      return this.partialTicks;
   }

   public ScreenRenderEvent(int state, float partialTicks) {
      this.state = state;
      this.partialTicks = partialTicks;
   }

   private static GameException rethrow(GameException e) {
      return e;
   }
}

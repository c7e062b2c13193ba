/*
 * Sets the blend function state, lets the Preferences module handle the frame, then fires as a
 * plain cancellable event.
 */
package app.linkage;

public class BlendStateTrigger extends CancellableEvent {
   @Override
   public boolean fire() {
      GlState.blendFunc(770, 771, 1, 0);
      Client.game.getPointer().getModule(Preferences.class).onRenderFrame();
      return super.fire();
   }
}

/*
 * Hands itself only to the BlockOutlineModule's block handler, whether or not that module is
 * enabled, then returns the cancelled flag.
 */
package app.linkage;

public class ShaderEvent extends CancellableEvent {
   @Override
   public boolean fire() {
      Client.game.getModuleManager().find(BlockOutlineModule.class).onBlockEvent(this);
      return super.fire();
   }
}

/*
 * Carries a block-rendering toggle and a block, each wrapped in a handle. On firing it hands
 * itself only to the BlockOutlineModule from the module manager, whether or not that module is
 * enabled, and then returns the cancelled flag.
 */
package app.linkage;

public class BlockRenderEvent extends CancellableEvent {
   private ToggleHandle renderBlocks;
   private ServiceHandle block;

   public ServiceHandle getBlock() {
      return this.block;
   }

   public ToggleHandle getRenderBlocks() {
      return this.renderBlocks;
   }

   @Override
   public boolean fire() {
      Client.game.getModuleManager().find(BlockOutlineModule.class).onRenderBlocks(this);
      return super.fire();
   }

   public BlockRenderEvent(Object renderBlocks, Object block) {
      this.renderBlocks = new ToggleHandle(renderBlocks);
      this.block = new ServiceHandle(block);
   }
}

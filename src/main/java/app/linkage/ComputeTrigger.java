/*
 * Lets BlockOutlineModule inspect a block query and, if it cancels, computes a result through the
 * controller's block handler. getResult reads that outcome after fire.
 */
package app.linkage;

public class ComputeTrigger extends CancellableEvent {

   private boolean enabled;
   private Object payload;
   private Object target;
   private Object context;
   private Object source;
   /**
    * False until a cancelled fire computes it successfully.
    */
   private boolean result;
   private Object position;
   private Object direction;

   public boolean getResult() {
      return result;
   }

   public ComputeTrigger(Object context, Object name, Object bb, Object bb2, Object obj, Object entityPlayer, boolean b) {
      this.context = context;
      this.target = name;
      this.source = bb;
      this.position = bb2;
      this.direction = obj;
      this.payload = entityPlayer;
      this.enabled = b;
   }

   @Override
   public boolean fire() {
      // Without the module, no result is computed and the event fires plainly.
      if (!Client.game.getPointer().hasModule(BlockOutlineModule.class))
         return super.fire();
      Client.game.getPointer().getModule(BlockOutlineModule.class).onBlockOptions(this);
      long aliasHash = 0L;
      // The module signals through cancellation that the handler should be consulted.
      if (isCancelled()) {
         try {
            // The hash is computed only for protocol 23 and above. Otherwise 0 is passed.
            if (GameVersion.getProtocol() >= 23) {
               aliasHash = MathUtil.hashOf(new BlockPos(direction));
            }
            result = Client.game.getController().blockHandler.apply(context, target, source, new AttributeMap(position).getKeyView().getKey(), position,
                  direction, payload, enabled, aliasHash);
         } catch (Exception e) {
            // on failure the previous result is kept
         }
      }
      return super.fire();
   }
}

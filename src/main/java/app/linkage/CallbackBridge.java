/*
 * Adapts a SyncRecord to Paintable: each execute call triggers the owner's upload, with the
 * overlay kept alongside.
 */
package app.linkage;

class CallbackBridge implements Paintable {
   final ItemOverlay listener;
   final SyncRecord owner;

   @Override
   public void execute() {
      this.owner.upload();
   }

   CallbackBridge(ItemOverlay listener, SyncRecord owner) {
      this.listener = listener;
      this.owner = owner;
   }
}

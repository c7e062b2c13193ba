/*
 * Wraps an EventListener so that each update is forwarded to the delegate first and the owning
 * ItemStore2 then refreshes all its items.
 */
package app.linkage;

class ForwardingUpdater implements EventListener {
   final EventListener delegate;
   final ItemStore2 owner;

   @Override
   public void update(int first, int second, int third) {
      this.delegate.update(first, second, third);
      this.owner.refreshAll();
   }

   ForwardingUpdater(ItemStore2 owner, EventListener delegate) {
      this.owner = owner;
      this.delegate = delegate;
   }
}

/*
 * Wraps the raw entity in Entity2, fires an EntityEvent and ignores its outcome, then fires as a
 * plain cancellable event.
 */
package app.linkage;

public class EntityTrigger extends CancellableEvent {
   private final Object entity;

   /**
    * @param e
    */
   public EntityTrigger(Object e) {
      this.entity = e;
   }

   @Override
   public boolean fire() {
      new EntityEvent(new Entity2(entity)).fire();
      return super.fire();
   }
}

/*
 * Pairs an entity with a second object and fires them as a NamedEntity event. The entity is
 * wrapped in Entity2 first, and the nested event's result is returned.
 */
package app.linkage;

public class PairTrigger extends CancellableEvent {
   private final Object second;
   private final Object first;

   @Override
   public boolean fire() {
      return new NamedEntity(new Entity2(first), second).fire();
   }

   /**
    * @param entity
    * @param nbt
    */
   public PairTrigger(Object entity, Object nbt) {
      this.first = entity;
      this.second = nbt;
   }
}

/*
 * Wraps the held object in a ReflectiveHandle and fires an ItemUseEvent, whose result it returns.
 */
package app.linkage;

public class ContextTrigger extends CancellableEvent {
   private final Object holder;

   /**
    * @param holder
    */
   public ContextTrigger(Object holder) {
      this.holder = holder;
   }

   @Override
   public boolean fire() {
      return new ItemUseEvent(new ReflectiveHandle(holder)).fire();
   }
}

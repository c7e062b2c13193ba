/*
 * Uses the default status as its state and turns firing into an UpdateEvent on the target, whose
 * result it returns.
 */
package app.linkage;

public class DelegatingTrigger extends TokenTrigger {
   public DelegatingTrigger(Object block) {
      super(block, Defaults.status);
   }

   @Override
   public boolean fire() {
      // target and state are the fields set by the TokenTrigger constructor.
      return new UpdateEvent(new EntityRef(target), state).fire();
   }
}

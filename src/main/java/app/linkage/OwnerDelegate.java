/*
 * An action that, when executed, passes its stored session view to SessionView.activateFor.
 */
package app.linkage;

class OwnerDelegate implements Action2 {
   final SessionView target;

   OwnerDelegate(SessionView target) {
      this.target = target;
   }

   @Override
   public void execute() {
      SessionView.activateFor(this.target);
   }
}

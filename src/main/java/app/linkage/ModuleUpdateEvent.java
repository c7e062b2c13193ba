/*
 * Runs a flush of the GyroRotationController module each time it fires, then returns the cancelled
 * flag.
 */
package app.linkage;

public class ModuleUpdateEvent extends CancellableEvent {
   /**
    * Static, so it is looked up in the module manager on the first fire only and shared by all
    * later events.
    */
   private static GyroRotationController controller;

   @Override
   public boolean fire() {
      if(controller == null) {
         controller = Client.game.getModuleManager().find(GyroRotationController.class);
      }

      controller.flush();
      return super.fire();
   }

   private static GameException rethrow(GameException e) {
      return e;
   }
}

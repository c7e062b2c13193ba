/*
 * Reports whether a vector should be handled. It does this without dispatching to any module: fire
 * returns true only when the vector is an instance of Settings3.vectorClass and CoreModuleB or
 * SettingsConnection is enabled.
 */
package app.linkage;

public class VecEvent extends CancellableEvent {
   private static CoreModuleB primaryCheck;
   private Object vec;
   private float value;
   private static SettingsConnection secondaryCheck;

   @Override
   public boolean fire() {
      // Both modules are looked up together on the first fire and kept in static fields for every
      // later event.
      if(primaryCheck == null) {
         primaryCheck = Client.game.getModuleManager().find(CoreModuleB.class);
         secondaryCheck = Client.game.getModuleManager().find(SettingsConnection.class);
      }

      // CoreModuleB is checked first. If it is disabled, SettingsConnection decides, and if both
      // are off the result is false whatever the vector's type.
      return !primaryCheck.isEnabled()?(!secondaryCheck.isEnabled()?false:Settings3.vectorClass.isInstance(this.vec)):Settings3.vectorClass.isInstance(this.vec);
   }

   public Object getVec() {
      // The projection is recomputed on each call from the stored vector and float, so the result
      // follows the renderer's current transform.
      return Client.game.getWorldManager().renderer.transform.project(this.vec, this.value);
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   public VecEvent(Object vec, float value) {
      this.vec = vec;
      this.value = value;
   }
}

/*
 * Carries an entity's x, y, z position and its matrix stack to the module manager's special
 * modules, then returns the cancelled flag. All fields are final, so handlers can only read them.
 */
package app.linkage;

public class PositionEvent extends CancellableEvent {
   private final Entity2 entity;
   private final double x;
   private final double y;
   private final double z;
   private final DrawContext matrixStack;

   public PositionEvent(Entity2 entity, double x, double y, double z, DrawContext matrixStack) {
      this.entity = entity;
      this.matrixStack = matrixStack;
      this.x = x;
      this.y = y;
      this.z = z;
   }

   @Override
   public boolean fire() {
      // Special modules are called without an enabled check.
      for(Module2 m : Client.game.getModuleManager().getSpecialModules()) {
         m.onEvent(this);
      }

      return super.fire();
   }

   public Entity2 getEntity() {
      return this.entity;
   }

   public double getZ() {
      return this.z;
   }

   public double getY() {
      return this.y;
   }

   public double getX() {
      return this.x;
   }

   public DrawContext getMatrixStack() {
      return this.matrixStack;
   }
}

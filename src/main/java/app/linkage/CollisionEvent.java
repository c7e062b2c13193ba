/*
 * Adapts a collision source into a PositionEvent. The getters read straight through to the source,
 * so they always reflect its current coordinates and entity.
 */
package app.linkage;

public class CollisionEvent extends ForgeEventBase {
   private final CollisionSource position;

   @Override
   public boolean fire() {
      // The nested event gets a DrawContext with no backing object.
      PositionEvent event = new PositionEvent(position.getEntity(), position.getX(), position.getY(), position.getZ(), new DrawContext(null));
      event.fire();
      // The nested event's cancel state is pushed back into the source. This event's own cancelled
      // flag is left untouched, and the nested flag is what gets returned.
      position.applyCancel(event.isCancelled());
      return event.isCancelled();
   }

   /**
    * @return the y
    */
   public double getY() {
      return position.getY();
   }

   /**
    * @return the z
    */
   public double getZ() {
      return position.getZ();
   }

   /**
    * @param ctx
    */
   public CollisionEvent(CollisionSource ctx) {
      super(ctx);
      this.position = ctx;
   }

   /**
    * @return the entity
    */
   public Entity2 getEntity() {
      return position.getEntity();
   }

   /**
    * @return the x
    */
   public double getX() {
      return position.getX();
   }
}

package app.linkage;

public class PositionEvent2 extends ForgeEventBase {
   private final PositionSource position;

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
    * Does not dispatch to modules; it only reports the current cancel flag.
    */
   @Override
   public boolean fire() {
      return isCancelled();
   }

   /**
    * @param source
    */
   public PositionEvent2(PositionSource source) {
      super(source);
      this.position = source;
   }

   /**
    * @return the x
    */
   public double getX() {
      return position.getX();
   }

   /**
    * @return the entity
    */
   public Entity2 getEntity() {
      return position.getEntity();
   }
}

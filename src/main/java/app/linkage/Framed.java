package app.linkage;

public abstract class Framed extends Actor2 {
   @Override
   public void setWidth(double width) {
      super.setWidth(width - 10.0D);
   }

   @Override
   public void drawBounds2() {
      bounds = new BoundingBox2(bounds.getX() + 5.0D, bounds.getY(), bounds.getWidth(), bounds.getHeight());
      super.drawBounds2();
   }

   @Override
   public void setPosX(double x) {
      super.setPosX(x + 5.0D);
   }

   private static GameException wrapAsRuntime(GameException e) {
      return e;
   }

   @Override
   public BoundingBox2 getBounds() {
      try {
         if (extended) {
            return new BoundingBox2(getX() - 5.0D, getY(), getWidth() + 10.0D, getExtendedHeight());
         }
      } catch (GameException e) {
         throw wrapAsRuntime(e);
      }

      return new BoundingBox2(getX() - 5.0D, getY(), getWidth() + 10.0D, getHeight());
   }

   @Override
   public void drawFrame(boolean full) {
      try {
         GlShapes.drawRect(getX() - 5.0D, getY(), getWidth() + 10.0D, full ? extendedHeight + 2.0D : getHeight() + 2.0D, getColor());
      } catch (GameException e) {
         throw wrapAsRuntime(e);
      }
   }
}

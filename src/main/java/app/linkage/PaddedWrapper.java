/*
 * Outlined box that reports its padded height as two units more than the base box and keeps a
 * reference to its owning Stage.
 */
package app.linkage;

class PaddedWrapper extends OutlinedBox {
   final Stage owner;

   @Override
   public double getPaddedHeight() {
      return super.getPaddedHeight() + 2.0D;
   }

   PaddedWrapper(Stage stage, boolean initialized) {
      super(initialized);
      this.owner = stage;
   }
}

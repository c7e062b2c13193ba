/*
 * A GENERAL-category module whose reset and mouse-driven start hooks do nothing.
 */
package app.linkage;

public class StubModule extends Module2 {
   public StubModule() {
      super(StringDecrypt.decrypt(171), 0, 0, Category.GENERAL, null);
   }

   @Override
   public void reset() {
   }

   @Override
   public void onStart(MouseEvent mouseEvent) {
   }
}

/*
 * Text field with zero padding and zero preferred size whose activation does nothing; each
 * instance is sized 100 high by 22.5 wide, and one static label is shared by every instance.
 */
package app.linkage;

public class LabeledWidget extends TextField {
   private static String sharedLabel;

   public static String getSharedLabel() {
      return sharedLabel;
   }
   
   @Override
   public float getPadding() {
      return 0;
   }
   @Override
   public void tick() {

      super.tick();
   }

   public static void setLabel(String label) {
      sharedLabel = label;
   }
   
   @Override
   public void activate() {
   }

   @Override
   public double getPreferredWidth() {
      return 0;
   }

   @Override
   public double getPreferredHeight() {
      return 0;
   }

   public LabeledWidget(String label) {
      super(label);
      this.setHeight(100);
      this.setWidth(22.5);
   }
   
   

   static {
      // Runs once when the class loads, and sets the shared label only if nothing has set it yet.
      if (LabeledWidget.getSharedLabel() == null) {
         setLabel("");
      }
   }
}

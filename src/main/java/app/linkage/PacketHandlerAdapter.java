/*
 * Supplies empty bodies for every Event input and lifecycle callback, so a subclass overrides only
 * the ones it needs and must still provide getId. isAcceptingInput answers true by default. A
 * static tags array is shared by all subclasses; the class initializer installs a one-element
 * array, whose slot is null, if none is set yet.
 */
package app.linkage;

public abstract class PacketHandlerAdapter implements Event {

   private static String[] tags;

   static {
      // The field has no initializer, so it is null at this point and the default array is
      // created.
      if(getTags() == null) {
         setTags(new String[1]);
      }

   }

   @Override
   public void enter(Bounds2 bounds, Context6 context) throws LoadException {
   }

   @Override
   public void wheelMoved(int delta) {
   }

   @Override
   public void mouseReleased(int button, int x, int y) {
   }

   @Override
   public boolean isAcceptingInput() {
      return true;
   }

   @Override
   public void buttonPressed(int controller, int button) {
   }

   @Override
   public void leave(Bounds2 bounds, Context6 context) throws LoadException {
   }

   /**
    * Replaces the shared array for every subclass with the given reference, null included.
    */
   public static void setTags(String[] newTags) {
      tags = newTags;
   }

   @Override
   public void upReleased(int controller) {
   }

   @Override
   public void downReleased(int controller) {
   }

   @Override
   public void buttonReleased(int controller, int button) {
   }

   @Override
   public void upPressed(int controller) {
   }

   @Override
   public void mouseDragged(int oldX, int oldY, int newX, int newY) {
   }

   @Override
   public void mouseClicked(int button, int x, int y, int clickCount) {
   }

   @Override
   public void keyReleased(int key, char c) {
   }

   @Override
   public void inputEnded() {
   }

   public static String[] getTags() {
      return tags;
   }

   @Override
   public void keyPressed(int key, char c) {
   }

   @Override
   public abstract int getId();

   @Override
   public void mouseMoved(int oldX, int oldY, int newX, int newY) {
   }

   @Override
   public void leftReleased(int controller) {
   }

   @Override
   public void inputStarted() {
   }

   @Override
   public void mousePressed(int button, int x, int y) {
   }

   @Override
   public void leftPressed(int controller) {
   }

   /**
    * The command is discarded; nothing is stored.
    */
   @Override
   public void setCommand(Command command) {
   }

   @Override
   public void rightPressed(int controller) {
   }

   @Override
   public void rightReleased(int controller) {
   }

   @Override
   public void downPressed(int controller) {
   }
}

/*
 * Abstract zero-sized panel with a per-instance mark flag and one level shared by all instances;
 * subclasses supply refresh, whose result decides whether Stage2 enables its footer.
 */
package app.linkage;

public abstract class Screen extends Panel {
   private boolean marked = false;
   private static int level;

   public void setMarked(boolean val) {
      this.marked = val;
   }

   public boolean isMarked() {
      return this.marked;
   }

   public static int getLevel() {
      return level;
   }

   private static GameException rethrow(GameException exception) {
      return exception;
   }

   public Screen() {
      super(0.0, 0.0);
   }

   public static int computeLevel() {
      int current = getLevel();

      try {
         return current == 0 ? 34 : 0;
      } catch (GameException e) {
         throw rethrow(e);
      }
   }

   public static void setLevel(int val) {
      level = val;
   }

   public abstract boolean refresh();

   static {
      // The level starts at 0, so computeLevel returns 34 here and the level is set to 81 when the
      // class loads.
      if (computeLevel() != 0) {
         setLevel(81);
      }

   }
}

/*
 * Task that inverts a boolean toggle setting: it reads the toggle's computed value and writes back
 * its negation.
 */
package app.linkage;

class BooleanResultTask implements Paintable {
   final ToolbarLayout owner;
   final AppContext source;

   @Override
   public void execute() {
      Setting setting;
      boolean toggled;
      // flip the setting's current value
      try {
         // A GameException while reading leaves the setting unchanged, because the write happens
         // only after the try block.
         setting = this.source.getSettings().getToggle();
         toggled = !this.source.getSettings().getToggle().compute();
      } catch (GameException e) {
         throw rethrow(e);
      }
      setting.setValue(Boolean.valueOf(toggled));
   }

   BooleanResultTask(ToolbarLayout owner, AppContext source) {
      super();
      this.owner = owner;
      this.source = source;
   }

   private static GameException rethrow(GameException e) {
      return e;
   }
}

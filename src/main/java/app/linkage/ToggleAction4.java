/*
 * Action that flips the active state of the behavior its host resolves. When the menu panel module
 * is in its FIRST mode, it then refreshes that panel's layout so the panel reflects the change.
 */
package app.linkage;

class ToggleAction4 implements Paintable {
   final SettingScreen setting;
   final ProgressAnimator host;

   @Override
   public void execute() {
      ModelBehavior behavior = this.host.resolveTarget();

      try {
         behavior.setActive(!behavior.isActive());
         if (Preferences.getModule(MenuPanel.class).getMode() == Palette.FIRST) {
            Preferences.getModule(MenuPanel.class).getLayout2().refresh();
         }

      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   ToggleAction4(SettingScreen setting, ProgressAnimator host) {
      this.setting = setting;
      this.host = host;
   }

   private static GameException passThrough(GameException e) {
      return e;
   }
}

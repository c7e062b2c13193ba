/*
 * While enabled, key code 13 activates the client's region at (0, 0, 0) and is consumed; other
 * keys, or any key while disabled, get the normal text input handling.
 */
package app.linkage;

class EnterKeyHandler2 extends TextInput {
   final GameScreen2 parentScreen;
   final ShadowBox client;

   EnterKeyHandler2(GameScreen2 parentScreen, ShadowBox client) {
      this.parentScreen = parentScreen;
      this.client = client;
   }

   @Override
   public boolean onChar(char c, int keyCode) {
      if (this.isEnabled() && keyCode == 13) {
         this.client.getRegion().activate(0, 0, 0);
         return true;
      }

      return super.onChar(c, keyCode);
   }

   private static GameException rethrow(GameException cause) {
      return cause;
   }
}

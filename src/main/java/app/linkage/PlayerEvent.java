/*
 * Lets enabled modules see a player's user name and rewrite the display name shown for them, or
 * cancel the event. The user name is fixed. The display name is mutable, and callers read it back
 * after firing to use any change.
 */
package app.linkage;

public class PlayerEvent extends CancellableEvent {
   private final String userName;
   private String displayName;

   private static GameException rethrow(GameException e) {
      return e;
   }

   public PlayerEvent(String userName, String displayName) {
      this.userName = userName;
      this.displayName = displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public String getUserName() {
      return this.userName;
   }

   @Override
   public boolean fire() {
      // Modules run in manager order, so a later module sees, and can overwrite, the display name
      // set by an earlier one.
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         if(m.isEnabled()) {
            m.onEvent(this);
         }
      }

      return this.isCancelled();
   }
}

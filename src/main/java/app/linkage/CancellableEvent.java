/*
 * Base for the events here: it holds a cancelled flag and an integer phase state. Its default
 * `fire` only reports whether some handler cancelled the event, so subclasses dispatch to modules
 * first and then return this flag. A static switch covers every event.
 */
package app.linkage;

public class CancellableEvent {
   private boolean cancelled;
   protected int state;
   /**
    * The static block below sets this to true when the class loads, so it stays disabled until
    * someone calls setGloballyDisabled(false).
    */
   private static boolean globallyDisabled;

   public boolean isInDefaultState() {
      return this.state == Defaults.flags;
   }

   public static void setGloballyDisabled(boolean disabled) {
      globallyDisabled = disabled;
   }

   public static boolean isGloballyEnabled() {
      return !isGloballyDisabled();
   }

   public int getState() {
      return this.state;
   }

   public boolean isCancelled() {
      return this.cancelled;
   }

   public boolean fire() {
      return this.cancelled;
   }

   public static boolean isGloballyDisabled() {
      return globallyDisabled;
   }

   public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   static {
      if(isGloballyEnabled()) {
         setGloballyDisabled(true);
      }

   }

   /**
    * Each event starts in the Defaults.flags phase, and subclasses such as ScreenRenderEvent or
    * StatusEvent overwrite it.
    */
   public CancellableEvent() {
      this.state = Defaults.flags;
   }
}

/*
 * Builds a Stage2 that always takes the faded path and has its cursor avatar disabled.
 */
package app.linkage;

public class PlainStage extends Stage2 {
   public PlainStage(FriendEntry f, Screen s) {
      super(f, s, false);
      this.getCursor().setEnabled(false);
   }
}

/*
 * Handles an event for an options screen by rebuilding its right-hand panel from the current
 * selection, once per setting of the screen's visible flag.
 */
package app.linkage;

class ScreenRefreshTask implements Handler {
   final OptionsScreen owner;

   @Override
   public void handle(Event5 e) {
      // Rebuilds only while the visible flag is set and something is selected.
      if(!OptionsScreen.getVisibleFlag(this.owner)) {
         return;
      }

      if(OptionsScreen.getSelection(this.owner) == null) {
         return;
      }

      // Clearing the flag first means later events do nothing until the screen sets it again.
      OptionsScreen.setVisibleFlag(this.owner, false);
      OptionsScreen.getRightPanel(this.owner).getChildren().clear();
      // The panel is hidden when the selection reports ready and shown otherwise.
      OptionsScreen.getRightPanel(this.owner).setVisible(!OptionsScreen.getSelection(this.owner).isReady());
      // Elements are added in a fixed order: main panel, then options, then actions.
      OptionsScreen.getRightPanel(this.owner).addChild(OptionsScreen.getSelection(this.owner).getMainPanel().getElements());
      OptionsScreen.getRightPanel(this.owner).addChild(OptionsScreen.getSelection(this.owner).getOptionsPanel().getElements());
      OptionsScreen.getRightPanel(this.owner).addChild(OptionsScreen.getSelection(this.owner).getActionsPanel().getElements());

      for(Event5 c : OptionsScreen.getRightPanel(this.owner).getChildren()) {
         c.setActive(OptionsScreen.getRightPanel(this.owner).getGlobalFlag());
         // Sliders get a vertical offset of 6 and every other child gets 10. Every child's active
         // state follows the panel's global flag.
         if(c instanceof SliderWidget2) {
            c.setOffsetY(6.0D);
         } else {
            c.setOffsetY(10.0D);
         }
      }

   }

   ScreenRefreshTask(OptionsScreen owner) {
      this.owner = owner;
   }

   private static GameException rethrow(GameException e) {
      return e;
   }
}

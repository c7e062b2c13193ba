/*
 * Toggles the owning ChoicePanel's enabled state on each button-0 event; other buttons and the
 * coordinates are ignored.
 */
package app.linkage;

class ChangeListener implements EventListener
{
   final ChoicePanel owner;

   ChangeListener(ChoicePanel owner) {
      this.owner = owner;
   }

   @Override public void onChange(int x, int y, int button) {
      if(button == 0) {
         this.owner.setEnabled(!this.owner.isEnabled());
      }
   }
}

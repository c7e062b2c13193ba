/*
 * Toggles the highlighted flag on the host badge's element each time execute runs.
 */
package app.linkage;

class ToggleTask implements Paintable {
   final TextBadge2 host;

   ToggleTask(TextBadge2 host) {
      this.host = host;
   }

   @Override
   public void execute() {
      this.host.getElement().setHighlighted(!this.host.getElement().isHighlighted());
   }
}

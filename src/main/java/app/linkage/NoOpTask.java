/*
 * Background task with an empty execute that only holds its owning badge.
 */
package app.linkage;

class NoOpTask extends BackgroundTask {
   final TextBadge owner;

   NoOpTask(TextBadge badge, Selection s, Event5 e) {
      super(s, e);
      this.owner = badge;
   }

   @Override
   public void execute() {}
}

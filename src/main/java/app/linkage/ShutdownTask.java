package app.linkage;

/**
 * When painted, disposes the held actor if it is Labeled and lets any GameException from dispose
 * propagate.
 */
class ShutdownTask implements Paintable {
   final Actor2 actor;
   final TextBadge2 badge;

   @Override
   public void paint() {
      try {
         if(this.actor instanceof Labeled) {
            ((Labeled)this.actor).dispose();
         }

      } catch (GameException e) {
         // passThrough returns the same exception object, so it is rethrown unchanged.
         throw passThrough(e);
      }
   }

   ShutdownTask(TextBadge2 badge, Actor2 actor) {
      this.badge = badge;
      this.actor = actor;
   }

   private static GameException passThrough(GameException e) {
      return e;
   }
}

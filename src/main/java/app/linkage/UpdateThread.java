/*
 * Background loop for a scene that runs until the client starts closing, waking every millisecond.
 * While the scene holds a diff and the cached handle is alive, it disables key repeat if the blend
 * view has no active entry. It also runs a requested subset refresh and advances the diff. Once
 * the diff completes, it applies it to a subset or to everything, then clears it. With no diff or
 * a dead handle, it flags the scene for a refresh instead. On exit, it clears the scene's static
 * thread reference.
 */
package app.linkage;

class UpdateThread extends Thread {
   final Scene owner;

   UpdateThread(Scene owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      try {
         while(!Client.instance.isClosing()) {
            try {
               Thread.sleep(1L);
               if (Scene.getDiff(this.owner) != null && !StateFacade.getCachedHandle().isDead()) {
                  try {
                     if (StateFacade.getBlendView().getActive() == null) {
                        KeyCodeTable.disableKeyRepeat();
                     }
                  } catch (Exception e) {
                     throw passThrough(e);
                  }

                  try {
                     if (Scene.needsRefresh(this.owner)) {
                        MoveHelper.refreshSubset();
                        Scene.setNeedsRefresh(this.owner, false);
                     }
                  } catch (Exception e) {
                     throw passThrough(e);
                  }

                  try {
                     Scene.getDiff(this.owner).update();
                     if (!Scene.getDiff(this.owner).isComplete()) {
                        // An incomplete diff keeps being advanced on later passes; it is cleared
                        // only after it has been applied.
                        continue;
                     }

                     if (!Scene.getDiff(this.owner).affectsAll()) {
                        MoveHelper.refreshSubset();
                     } else {
                        MoveHelper.toggleAll();
                     }
                  } catch (Exception e) {
                     throw passThrough(e);
                  }

                  Scene.setDiff(this.owner, null);
                  continue;
               }

               Scene.setNeedsRefresh(this.owner, true);
            } catch (Exception e) {
            }
         }

         Scene.updateThread = null;
      } catch (Exception e) {
         Client.handleException(e);
      }

   }

   private static Exception passThrough(Exception e) {
      return e;
   }
}

/*
 * Keeps a shared static status and a shared call counter. Each fire advances the counter, which
 * wraps back to zero every hundredth call, and marks the event cancelled on every other call.
 */
package app.linkage;

public class AnimationTicker extends CancellableEvent {

   public static int checkStatus() {
      // Yields 31 when the status is zero, and 0 for any other status.
      return getStatus() == 0 ? 31 : 0;
   }

   private static int status = 0;

   /**
    * @return the status
    */
   public static int getStatus() {
      return status;
   }
   /**
    * Static, so every instance advances the same counter.
    */
   static float elapsed = 0;

   /**
    * @param status
    *           the status to set
    */
   public static void setStatus(int status) {
      AnimationTicker.status = status;
   }

   @Override
   public boolean fire() {
      elapsed++;
      // Trace: at 99 the next call makes it 100, resets it to 0 and skips the cancel below.
      // Nothing here clears a cancel set on an earlier call.
      if (elapsed >= 100) {
         elapsed = 0;
      }
      if (elapsed > 0) {
         setCancelled(true);
      }

      return isCancelled();
   }
}

/*
 * Tracks an animation's progress as a percentage from 0 to 100, worked out from the system clock
 * on every read rather than stored. Durations and delays come in as seconds and are kept as whole
 * milliseconds, truncated by the long cast. `resume` starts a forward run and `pause` starts a
 * reverse run, and both set the start time to now. `update` flips the direction, and `getPercent`,
 * `getProgress` and `getEasedProgress` read the current position. A subclass supplies `getValue`,
 * usually built from those readings.
 */
package app.linkage;

public abstract class Animation<T> {
   private long duration;
   /**
    * Long.MAX_VALUE makes the elapsed time hugely negative with no delay window, so a fresh
    * forward animation reads 0 until it is resumed.
    */
   private long startTime = 9223372036854775807L;
   /**
    * True means the run goes backward: getPercent returns 100 minus the elapsed share and uses
    * savedDelay instead of delay.
    */
   private boolean paused;
   private long delay = 0L;
   private long savedDelay = 0L;
   private static int state;

   public void resume() {
      this.startTime = System.currentTimeMillis();
      this.paused = false;
   }

   public Animation(double durationSeconds) {
      this.duration = (long)(durationSeconds * 1000.0D);
   }

   public float getProgress() {
      return (float)(this.getPercent() / 100.0D);
   }

   public void pause() {
      this.startTime = System.currentTimeMillis();
      this.paused = true;
   }

   public void setDuration(double durationSeconds) {
      this.duration = (long)(durationSeconds * 1000.0D);
   }

   public void setSavedDelay(double delay) {
      this.savedDelay = (long)(delay * 1000.0D);
   }

   public boolean isRunning() {
      // A running animation is one going forward that has left 0, including the 0.1 reported
      // during its delay window.
      return this.paused ? false : this.getPercent() != 0.0D;
   }

   public boolean isComplete() {
      return this.getPercent() == 100.0D;
   }

   public static void setState(int newState) {
      state = newState;
   }

   public double getDelay() {
      return (double)this.delay / 1000.0D;
   }

   /**
    * Moves the animation along one step: from 0 it starts forward, from 100 it starts backward,
    * and part way through it reverses in place. To reverse, the start time moves so the elapsed
    * time becomes duration minus what had elapsed. With zero delay the percentage carries on
    * unbroken: duration 1000 and elapsed 300 reads 30 forward, then elapsed 700 backward reads 100
    * - 70 = 30.
    */
   public void update() {
      double percent = this.getPercent();
      if(percent != 0.0D) {
         if(percent != 100.0D) {
            long time = System.currentTimeMillis();
            long dif = time - this.startTime;
            long offset = this.duration - dif;
            this.startTime = System.currentTimeMillis() - offset;
            if(this.paused) {
               this.paused = false;
            } else {
               this.paused = true;
            }
         } else {
            this.pause();
         }
      } else {
         this.resume();
      }

   }

   /**
    * With start time 0 the elapsed share clamps to 100, so a reset animation reads 100 - 100 = 0.
    */
   public void reset() {
      this.startTime = 0L;
      this.paused = true;
   }

   /**
    * Unlike getDelay, this returns raw milliseconds rather than seconds.
    */
   public long getSavedDelay() {
      return this.savedDelay;
   }

   public void setDelay(double delay) {
      this.delay = (long)(delay * 1000.0D);
   }

   public boolean isInProgress() {
      double percent = this.getPercent();
      return percent != 0.0D && percent != 100.0D;
   }

   public Animation(double durationSeconds, double delaySeconds, double savedDelay) {
      this.duration = (long)(durationSeconds * 1000.0D);
      this.delay = (long)(1000.0D * delaySeconds);
      this.savedDelay = (long)(savedDelay * 1000.0D);
   }

   public abstract T getValue();

   public void setActive(boolean active) {
      double percent = this.getPercent();
      if(active) {
         if(percent == 0.0D) {
            this.resume();
         } else if(percent == 100.0D) {
            ;
         }
      } else if(percent == 100.0D) {
         this.pause();
      }

   }

   /**
    * Cosine ease-in-out of getProgress: 0 maps to 0, 0.5 to 0.5 and 1 to 1, while 0.25 gives (1 -
    * cos(pi/4)) / 2 ≈ 0.146.
    */
   public double getEasedProgress() {
      return -(Math.cos(3.141592653589793D * (double)this.getProgress()) - 1.0D) / 2.0D;
   }

   public double getPercent() {
      // paused animations count down using the saved delay, running ones count up using the delay
      if(this.paused) {
         long percent = System.currentTimeMillis() - this.startTime - this.savedDelay;
         boolean activeTime = this.savedDelay > 0L && percent + this.savedDelay >= 0L;
         double d = Math.min((double)percent / (double)this.duration * 100.0D, 100.0D);
         if(d < 0.0D) {
            if(activeTime) {
               d = 0.1D;
            } else {
               d = 0.0D;
            }
         }

         if(this.paused) {
            return 100.0D - d;
         } else {
            return d;
         }
      } else {
         // Example: duration 1000 ms and delay 200 ms, 700 ms after resume, gives elapsed 500 and
         // so 50%. 100 ms after resume the elapsed value is -100, which is still inside the delay
         // window, so the result becomes 0.1 instead of 0.
         long elapsed = System.currentTimeMillis() - this.startTime - this.delay;
         boolean inDelayWindow = this.delay > 0L && elapsed + this.delay >= 0L;
         double result = Math.min((double)elapsed / (double)this.duration * 100.0D, 100.0D);
         if(result < 0.0D) {
            if(inDelayWindow) {
               result = 0.1D;
            } else {
               result = 0.0D;
            }
         }

         if(this.paused) {
            return 100.0D - result;
         } else {
            return result;
         }
      }
   }

   public long getDuration() {
      return this.duration;
   }

   /**
    * The delay is also copied into savedDelay, so the backward run waits as long as the forward
    * run.
    */
   public Animation(double duration, double delay) {
      this.delay = (long)(delay * 1000.0D);
      this.savedDelay = this.delay;
      this.duration = (long)(duration * 1000.0D);
   }

   /**
    * Start time 0 clamps forward progress to 100, so a restarted animation reads complete at once.
    */
   public void restart() {
      this.startTime = 0L;
      this.paused = false;
   }

   public static int getCode() {
      // Returns 0 while state is nonzero and 77 when it is zero.
      return getState() != 0?0:77;
   }

   public boolean isPaused() {
      return this.paused;
   }

   public static int getState() {
      return state;
   }

   static {
      // state is still its default 0 when the class loads, so this sets it to 7.
      if(getState() == 0) {
         setState(7);
      }

   }
}

/*
 * Accumulates nanoseconds spent for one class. stop resets the timer, accumulate adds the timer's
 * elapsed nanoseconds to the total, and reset clears the total.
 */
package app.linkage;

class ProfileEntry {
  private final Class type;

  Timer timer = new NanoTimer();

  private long elapsed;

  public long getElapsed() {
    return this.elapsed;
  }

  public Class getType() {
    return this.type;
  }

  public void reset() {
    this.elapsed = 0L;
  }

  public void stop() {
    this.timer.reset();
  }

  public void accumulate() {
    this.elapsed += this.timer.elapsedNanos();
  }

  public ProfileEntry(Class type) {
    this.type = type;
  }
}

/*
 * Measures time from System.nanoTime. reset records the start, elapsedNanos subtracts the start
 * from the current reading, and hasElapsed compares that difference with an interval given in
 * nanoseconds.
 */
package app.linkage;

public class NanoTimer extends Timer {

    @Override
    public void reset() {
        startTime = System.nanoTime();
    }

    @Override
    public boolean hasElapsed(long interval) {
        try {
            return elapsedNanos() >= interval;
        } catch (GameException e) {
            throw passThrough(e);
        }
    }

    // Returns the exception unchanged so the caller can rethrow it.
    private static GameException passThrough(GameException ex) {
        return ex;
    }

    @Override
    public long elapsedNanos() {
        return System.nanoTime() - startTime;
    }
}

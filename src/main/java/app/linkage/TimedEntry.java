/*
 * Component that records a single timestamp, fixed at construction.
 */
package app.linkage;

public class TimedEntry extends ComponentBase2 {
    private final long timestamp;

    public TimedEntry(Dispatcher dispatcher, long timestamp) {
        super(dispatcher);
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}

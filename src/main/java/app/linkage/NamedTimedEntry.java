/*
 * Component holding a final timestamp and a final name; the name may be null, as both the
 * constructor and getName mark with Nullable.
 */
package app.linkage;

import org.jetbrains.annotations.Nullable;

public class NamedTimedEntry extends ComponentBase2 {
    private final long timestamp;
    @Nullable
    private final String name;

    public NamedTimedEntry(Dispatcher dispatcher, long timestamp, @Nullable String name) {
        super(dispatcher);
        this.timestamp = timestamp;
        this.name = name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Nullable
    public String getName() {
        return this.name;
    }
}

package app.linkage;

/**
 * The counter lives in the runtime; this wrapper keeps no copy.
 */
public class CounterHandle extends ReflectiveBridge {
    public CounterHandle(Object target) {
        super(target);
    }

    /**
     * Gets the counter value.
     */
    public int getCounter() {
        return Runtime.current().counters.get(target);
    }

    /**
     * Sets the counter value.
     */
    public void setCounter(int counter) {
        Runtime.current().counters.set(target, counter);
    }

}

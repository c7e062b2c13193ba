/*
 * Wraps a statistics target and forwards resets, clears and reads of size, count, ratio and total
 * to the static Stats helpers, passing the runtime's stats object and this handle on every call.
 */
package app.linkage;

public class StatsHandle extends ReflectiveBridge {
    public StatsHandle(Object target) {
        super(target);
    }

    public void reset() {
        Stats.reset(Runtime.get().stats, handle);
    }

    public int getSize() {
        return Stats.getSize(Runtime.get().stats, handle);
    }

    public void clear() {
        Stats.clear(Runtime.get().stats, handle);
    }

    public double getRatio() {
        return Stats.getRatio(Runtime.get().stats, handle);
    }

    public int getCount() {
        return Stats.getCount(Runtime.get().stats, handle);
    }

    public double getTotal() {
        return Stats.getTotal(Runtime.get().stats, handle);
    }
}

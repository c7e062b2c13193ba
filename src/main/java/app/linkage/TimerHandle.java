/*
 * Gets a new timer from the runtime's timers and wraps it in a TimerHandle.
 */
package app.linkage;

public class TimerHandle extends ReflectiveBridge {
    public TimerHandle(Object target) {
        super(target);
    }

    public static TimerHandle acquire() {
        return new TimerHandle(Runtime.get().timers.acquire());
    }
}

/*
 * Holds a process-wide queue of DataWriter objects behind a replaceable singleton, with a counter
 * raised by enqueue and lowered by removeRequest. poll takes entries first in, first out and
 * returns null when the queue is empty. reset swaps in a fresh empty instance and resets Options
 * and the current Resources with the same flag, so references taken earlier from getInstance still
 * point at the old queue.
 */
package app.linkage;

import java.util.ArrayList;

public class SessionCache {
    private static String key = "m9gWP";
    private static SessionCache instance = new SessionCache();
    private int count;
    private ArrayList queue = new ArrayList();

    public int getCount() {
        return this.count;
    }

    public static String getKey() {
        return key;
    }

    public static void setKey(String key) {
        SessionCache.key = key;
    }

    public static void reset(boolean paramBoolean) {
        instance = new SessionCache();
        Options.get().reset(paramBoolean);

        Resources.current().reset(paramBoolean);
    }

    public static boolean isReady() {
        return Options.get().isReady();
    }

    public int size() {
        return queue.size();
    }

    public void removeRequest(final DataWriter obj) {
        Log.verbose("Early loading of deferred resource due to req: " + obj.getName());
        // count is lowered even when obj is not in the queue, and poll never lowers it, so count
        // can differ from size.
        this.count--;
        queue.remove((Object) obj);
    }

    public DataWriter poll() {
        return queue.size() == 0 ? null : (DataWriter) this.queue.remove(0);
    }

    public void enqueue(DataWriter obj) {
        this.count++;
        queue.add(obj);
    }

    public static SessionCache getInstance() {
        return instance;
    }

    private SessionCache() {
    }
}

/*
 * Component holding a long size and a boolean flag, both fixed at construction, plus a static int
 * array shared by all instances.
 */
package app.linkage;

public class SizedHandle extends ComponentBase2 {
    private final long size;
    private final boolean flag;
    private static int[] cache;

    static {
        if (SizedHandle.getCache() != null)
            SizedHandle.setCache(new int[1]);

    }

    public SizedHandle(Dispatcher dispatcher, long size, boolean flag) {
        super(dispatcher);
        this.size = size;
        this.flag = flag;
    }

    /**
     * size is taken from the session's user flags, and flag from whether the username is visible.
     */
    public SizedHandle(Dispatcher dispatcher, AccountSession session) {
        this(dispatcher, session.getUserFlags(), session.isUsernameVisible());
    }

    public static int[] getCache() {
        return SizedHandle.cache;
    }

    public static void setCache(int[] cache) {
        SizedHandle.cache = cache;
    }

    public boolean isFlag() {
        return this.flag;
    }

    public long getSize() {
        return this.size;
    }
}

package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * Its static helpers delegate to the runtime's collection helper; this class copies nothing
 * itself.
 */
public class CollectionHandle extends ReflectiveBridge {
    public CollectionHandle(Object target) {
        super(target);
    }

    /**
     * Copies an iterable into an array list.
     */
    public static ArrayList copyIterable(Iterable iterable) {
        // What the returned list holds and how it is built is decided by the runtime.
        return Runtime.current().collections.copyIterable(iterable);
    }

    /**
     * Copies a list instance.
     */
    public static List copyList(List list) {
        return Runtime.current().collections.copyList(list);
    }

}

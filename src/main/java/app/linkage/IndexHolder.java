/*
 * Wraps a target object and reads its index through the runtime's indices.
 */
package app.linkage;

public class IndexHolder extends ReflectiveBridge {

    public IndexHolder(Object target) {
        super(target);
    }

    public int getIndex() {
        return IndexAccess.getIndex(Runtime.get().indices, handle);
    }
}

/*
 * Wraps a selection target and checks a flag at an x, y pair through the runtime.
 */
package app.linkage;

public class SelectionHandle extends ReflectiveBridge {
    public SelectionHandle(Object target) {
        super(target);
    }

    public boolean hasFlag(int x, int y) {
        return Runtime.get().selections.hasFlag(handle, x, y);
    }
}

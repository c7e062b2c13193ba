/*
 * Wraps a target in the reflective bridge and declares nothing else.
 */
package app.linkage;

public class EmptyHandle extends ReflectiveBridge {
    public EmptyHandle(Object target) {
        super(target);
    }

}

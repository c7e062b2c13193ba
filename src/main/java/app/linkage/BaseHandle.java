/*
 * Wraps a target in the reflective bridge and adds no members of its own.
 */
package app.linkage;

public class BaseHandle extends ReflectiveBridge {
    public BaseHandle(Object target) {
        super(target);
    }

}

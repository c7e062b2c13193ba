/*
 * Wraps a key object; AttributeMap unwraps it to match attribute keys.
 */
package app.linkage;

public class KeyHandle extends ReflectiveBridge {
    public KeyHandle(Object target) {
        super(target);
    }

}

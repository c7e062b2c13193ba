/*
 * Declares only a private constructor that passes a null target, so nothing outside this class can
 * create an instance.
 */
package app.linkage;

public class SingletonHandle extends ReflectiveBridge {
    private SingletonHandle() {
        super(null);
    }

}

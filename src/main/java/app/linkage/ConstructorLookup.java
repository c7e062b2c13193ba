/*
 * Wraps a reflective query for every constructor a class declares, at any access level, as a
 * PrivilegedAction whose run method performs it.
 */
package app.linkage;

import java.lang.reflect.Constructor;
import java.security.PrivilegedAction;

class ConstructorLookup implements PrivilegedAction<Constructor<?>[]> {
    final Class clazz;

    @Override
    public Constructor<?>[] run() {
        // Each call asks the class again, so every run returns a new array.
        return this.clazz.getDeclaredConstructors();
    }

    ConstructorLookup(Class cls) {
        this.clazz = cls;
    }
}

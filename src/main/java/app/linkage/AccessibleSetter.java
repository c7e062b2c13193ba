/*
 * Wraps a single AccessibleObject.setAccessible call as a PrivilegedAction, fixing the target and
 * flag at construction; run applies the flag and always returns null.
 */
package app.linkage;

import java.lang.reflect.AccessibleObject;
import java.security.PrivilegedAction;

class AccessibleSetter implements PrivilegedAction<Void> {
    final AccessibleObject obj;
    final boolean flag;

    AccessibleSetter(AccessibleObject obj, boolean flag) {
        this.obj = obj;
        this.flag = flag;
    }

    @Override
    public Void run() {
        obj.setAccessible(flag);
        return null;
    }
}

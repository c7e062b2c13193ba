/*
 * As a privileged action, reads the static theUnsafe field of sun.misc.Unsafe by reflection, wraps
 * the result with UnsafeHolder.INSTANCE and the class in an UnsafeAccess, passes the wrapper to
 * UnsafeHolder.register and returns it.
 */
package app.linkage;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class UnsafeLoader implements PrivilegedExceptionAction<UnsafeAccess> {
	@Override
	public UnsafeAccess run() throws ClassNotFoundException, NoSuchFieldException, SecurityException, IllegalArgumentException,
			IllegalAccessException {
		final Class unsafeClass = Class.forName("sun.misc.Unsafe");
		final Field declaredField = unsafeClass.getDeclaredField("theUnsafe");
		declaredField.setAccessible(true);
		final UnsafeAccess unsafe = new UnsafeAccess(UnsafeHolder.INSTANCE,unsafeClass,declaredField.get(null));
		// Accessibility is switched back off once the value has been read; the wrapper already
		// holds the instance.
		declaredField.setAccessible(false);
		UnsafeHolder.register(unsafe);
		return unsafe;
	}
}

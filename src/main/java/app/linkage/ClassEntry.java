/*
 * Pairs a class's bytecode, held strongly, with the Class object, held only weakly, plus a trusted
 * flag.
 */
package app.linkage;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

class ClassEntry
{
    byte[] bytecode;
    /**
     * A weak reference, so get() may return null once the class has been collected, while the
     * bytecode stays.
     */
    Reference<Class<?>> classRef;
    boolean trusted;

    ClassEntry(final byte[] bytecode, final Class<?> classObject, final boolean trusted) {
        this.bytecode = bytecode;
        this.classRef = new WeakReference<>(classObject);
        this.trusted = trusted;
    }
}

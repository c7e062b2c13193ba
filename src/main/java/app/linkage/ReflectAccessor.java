/*
 * Resolves classes, methods and fields from packed long tokens at run time and links them into
 * method handles for mutable call sites. Each token picks a slot in slotCache, and initSlot
 * decodes that slot's String spec once into decodedNames. resolveClass, resolveMethod and
 * resolveField then parse the decoded text and replace the spec with the reflected object, so
 * later lookups return it directly. Sites built by bootstrapSite first route every call to a
 * bootstrap handle, which resolves the member through resolveHandle and retargets the site. The
 * constructor builds its two accessors through such string sites, and LinkageCell caches each
 * linked result or error once per index.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Shared static tables and linkage cells back every lookup, so each slot is decoded and resolved
 * at most once per class load, apart from concurrent first calls racing on the plain arrays.
 */
public class ReflectAccessor extends LinkBase {

    /**
     * Per slot, holds either a String spec still waiting to be resolved or the Class, Method or
     * Field it resolved to; the element's runtime type is how callers tell the two states apart.
     */
    private static final Object[] slotCache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry tells initSlot the slot needs no further decoding.
     */
    private static final String[] decodedNames = new String[5];

    /**
     * Returns the slot index taken from the top bits of the token and, on first use of a String
     * slot, decodes its text into decodedNames; later calls and already resolved slots return at
     * once.
     */
    private static int initSlot(long token) {
        // Unsigned shift keeps the slot non-negative; it must stay below 5 or the array reads
        // throw.
        int slot = (int) (token >>> 46);
        if (decodedNames[slot] != null) {
            return slot;
        }
        Object spec = slotCache[slot];
        if (!(spec instanceof String)) {
            return slot; // already resolved
        }
        // Key offset selected by bits 42..47 of the token.
        int key;
        switch ((int) (token >>> 42 & 63)) {
            case 0: key = 50; break;
            case 1: key = 4; break;
            case 2: key = 23; break;
            case 3: key = 41; break;
            case 4: key = 0; break;
            case 5: key = 30; break;
            case 6: key = 38; break;
            case 7: key = 29; break;
            case 8: key = 37; break;
            case 9: key = 44; break;
            case 10: key = 34; break;
            case 11: key = 55; break;
            case 12: key = 17; break;
            case 13: key = 48; break;
            case 14: key = 35; break;
            case 15: key = 57; break;
            case 16: key = 9; break;
            case 17: key = 13; break;
            case 18: key = 54; break;
            case 19: key = 62; break;
            case 20: key = 25; break;
            case 21: key = 32; break;
            case 22: key = 5; break;
            case 23: key = 18; break;
            case 24: key = 19; break;
            case 25: key = 14; break;
            case 26: key = 49; break;
            case 27: key = 3; break;
            case 28: key = 52; break;
            case 29: key = 46; break;
            case 30: key = 43; break;
            case 31: key = 7; break;
            case 32: key = 27; break;
            case 33: key = 60; break;
            case 34: key = 61; break;
            case 35: key = 20; break;
            case 36: key = 58; break;
            case 37: key = 22; break;
            case 38: key = 10; break;
            case 39: key = 40; break;
            case 40: key = 11; break;
            case 41: key = 59; break;
            case 42: key = 56; break;
            case 43: key = 24; break;
            case 44: key = 39; break;
            case 45: key = 36; break;
            case 46: key = 2; break;
            case 47: key = 12; break;
            case 48: key = 33; break;
            case 49: key = 16; break;
            case 50: key = 42; break;
            case 51: key = 53; break;
            case 52: key = 47; break;
            case 53: key = 15; break;
            case 54: key = 26; break;
            case 55: key = 63; break;
            case 56: key = 31; break;
            case 57: key = 21; break;
            case 58: key = 1; break;
            case 59: key = 6; break;
            case 60: key = 8; break;
            case 61: key = 28; break;
            case 62: key = 45; break;
            default: key = 51; break;
        }
        // Derives six 7-bit keys from the low 42 bits of the token, each minus the table key
        // modulo 128; for example a group value of 10 with key 50 gives 10 - 50 + 128 = 88.
        int[] keys = new int[6];
        int k = 0;
        while (k < 6) {
            // k = 0 reads bits 35..41 and k = 5 reads bits 0..6, so the keys follow the token from
            // its high end to its low end.
            int shift = 7 * (5 - k);
            int d = (int) (token >>> shift & 127) - key;
            if (d < 0) {
                d += 128;
            }
            keys[k] = d;
            k++;
        }
        char[] buf = ((String) spec).toCharArray();
        k = 0;
        // Characters are XORed with the six keys in turn, so the key for character k is keys[k %
        // 6]; a zero key ends decoding and leaves the rest of the buffer unchanged.
        while (k < buf.length) {
            int ki = k % keys.length;
            if (keys[ki] == 0) {
                break; // terminator
            }
            buf[k] = (char) (buf[k] ^ keys[ki]);
            k++;
        }
        decodedNames[slot] = new String(buf);
        return slot;
    }

    /**
     * Resolves a method token to a Method, caching it in slotCache; the owner, each parameter type
     * and the return type are themselves class tokens resolved through resolveClass.
     */
    private static Method resolveMethod(long token) {
        int slot = initSlot(token);
        Object spec = slotCache[slot];
        if (spec instanceof String) {
            String name = decodedNames[slot];
            // Layout, with class parts as base-36 tokens:
            // owner '\b' name '\b' T0 '\b' T1 ... '\b' retType '\b'
            int e = name.indexOf('\b');
            String s = name.substring(0, e);
            Class owner = resolveClass(Long.parseLong(s, 36));
            int i = e + 1;
            int j = name.indexOf('\b', i);
            String methodName = name.substring(i, j);
            i = j + 1;
            // Compute parameter count first, then collect all chunks.
            Class retType = null;
            // Counts the '\b' separators after the name's separator; for owner, name, T0, T1, ret
            // each followed by '\b', the loop ends with count = 3, so there are 2 parameters plus
            // the return type.
            int count = -1;
            do {
                count++;
                j++;
            } while ((j = name.indexOf('\b', j)) > -1);
            Class[] params = new Class[count - 1];
            j = i;
            int k = 0;
            // Walks the chunks again from i, parsing each as a base-36 long and resolving it;
            // every chunk before the last goes into params in order.
            while (k < count) {
                int ch = name.indexOf('\b', j);
                Class slice = resolveClass(Long.parseLong(name.substring(j, ch), 36));
                if (k < count - 1) {
                    params[k] = slice;
                } else {
                    retType = slice; // final chunk is return type
                }
                j = ch + 1;
                k = k + 1;
            }
            // Climb the superclass chain from owner.
            Class c = owner;
            // Superclasses are searched first, so a method declared on a class wins over one
            // inherited from an interface with the same signature.
            while (true) {
                Method m = findDeclaredMethod(c, methodName, retType, count - 1, params);
                if (m != null) {
                    slotCache[slot] = m;
                    return m;
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                // When a class has no superclass and is not Object, the class for the fixed token
                // is resolved and the class walk stops.
                if ((c = c.getSuperclass()) == null) {
                    resolveClass(231371514695504L);
                    break;
                }
            }
            // Then walk the interfaces of owner and its superclasses.
            Class current = owner;
            // Interfaces of owner and each superclass are then searched depth first; when
            // getSuperclass returns null, the walk continues from the class the fixed token
            // resolves to, until a class named java.lang.Object is reached.
            while (true) {
                Class[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    int q = 0;
                    while (q < ifaces.length) {
                        Method m = findMethodRecursive(ifaces[q], methodName, retType, count - 1, params);
                        if (m != null) {
                            slotCache[slot] = m;
                            return m;
                        }
                        q = q + 1;
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(231371514695504L);
                }
            }
            // No match anywhere ends in an unchecked exception whose message gives owner, return
            // type, name and parameter list.
            StringBuffer err = new StringBuffer();
            err.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            int p = 0;
            while (p < count - 1) {
                err.append(params[p].getName());
                p = p + 1;
                if (p < count - 1) {
                    err.append(", ");
                }
            }
            err.append(')');
            throw new RuntimeException(err.toString());
        }
        return (Method) spec;
    }

    /**
     * Resolves a class token via Class.forName on the decoded name and caches the Class; any
     * failure is rethrown unchecked with only the original exception's text, so its stack trace is
     * not kept.
     */
    private static Class resolveClass(long token) {
        int slot = initSlot(token);
        Object spec = slotCache[slot];
        Class cls = null;
        try {
            if (spec instanceof String) {
                cls = Class.forName(decodedNames[slot]);
                slotCache[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // A slot that already holds a resolved object is returned by cast, which throws
        // ClassCastException if the token points at a method or field slot.
        return (Class) spec;
    }

    /**
     * Depth-first search of an interface and its superinterfaces, returning the first exact match
     * found or null.
     */
    private static Method findMethodRecursive(Class cls, String name, Class retType, int count, Class[] params) {
        Method m = findDeclaredMethod(cls, name, retType, count, params);
        if (m != null) {
            return m;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            int i = 0;
            while (i < ifaces.length) {
                Method r = findMethodRecursive(ifaces[i], name, retType, count, params);
                if (r != null) {
                    return r;
                }
                i = i + 1;
            }
        }
        return null;
    }

    /**
     * Matches on name, identical return type and the same parameter types in order; identity
     * comparison of Class objects means no widening or subtype matches.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int count, Class[] params) {
        Method[] methods = cls.getDeclaredMethods();
        int i = 0;
        while (i < methods.length) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class[] mp = m.getParameterTypes();
                if (mp.length == count) {
                    int j = 0;
                    boolean ok = true;
                    while (j < count) {
                        if (mp[j] != params[j]) {
                            ok = false;
                            break;
                        }
                        j = j + 1;
                    }
                    if (ok) {
                        return m;
                    }
                }
            }
            i = i + 1;
        }
        return null;
    }

    /**
     * Resolves a field token laid out as owner, name and type, all but the name being base-36
     * class tokens, and caches the Field.
     */
    private static Field resolveField(long token) {
        int slot = initSlot(token);
        Object spec = slotCache[slot];
        if (spec instanceof String) {
            String name = decodedNames[slot];
            // Layout, with class parts as base-36 tokens: owner '\b' name '\b' type
            int e = name.indexOf('\b');
            String s = name.substring(0, e);
            Class owner = resolveClass(Long.parseLong(s, 36));
            int i = e + 1;
            int j = name.indexOf('\b', i);
            String fieldName = name.substring(i, j);
            i = j + 1;
            // The type token runs to the end of the text, so unlike the method layout no trailing
            // separator follows it.
            String s2 = name.substring(i);
            Class type = resolveClass(Long.parseLong(s2, 36));
            Class c = owner;
            // For each class from owner upward, its declared fields are checked before its
            // interfaces, then the walk moves to the superclass.
            while (true) {
                Field f = findDeclaredField(c, fieldName, type);
                if (f != null) {
                    slotCache[slot] = f;
                    return f;
                }
                Class[] ifaces = c.getInterfaces();
                if (ifaces != null) {
                    int q = 0;
                    while (q < ifaces.length) {
                        Field r = findFieldRecursive(ifaces[q], fieldName, type);
                        if (r != null) {
                            slotCache[slot] = r;
                            return r;
                        }
                        q = q + 1;
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass continues the walk from the class the fixed token resolves to;
                // the loop stops only when a class named java.lang.Object is reached.
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(231371514695504L);
                }
            }
            StringBuffer err = new StringBuffer();
            err.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
            throw new RuntimeException(err.toString());
        }
        return (Field) spec;
    }

    private static Field findFieldRecursive(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) {
            return f;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            int i = 0;
            while (i < ifaces.length) {
                Field r = findFieldRecursive(ifaces[i], name, type);
                if (r != null) {
                    return r;
                }
                i = i + 1;
            }
        }
        return null;
    }

    /**
     * Requires an exact name and identical declared type; the first match in getDeclaredFields
     * order is returned.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        int i = 0;
        while (i < fields.length) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
            i = i + 1;
        }
        return null;
    }

    static {
        initTables();
    }

    /**
     * Slot 1 is stored already resolved with a non-null decoded name, so initSlot and resolveClass
     * return it without decoding; the other slots start as String specs.
     */
    private static void initTables() {
        slotCache[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        slotCache[2] = "";
        slotCache[4] = "";
        slotCache[3] = "";
        slotCache[0] = "";
    }

    /**
     * Object accessor chosen in the constructor; invokeObject forwards every call to it.
     */
    private final Invoker delegate;
    private FloatReader floatReader;

    /**
     * The level reported by VersionInfo picks how both accessors are built; at 35 or above only
     * delegate is assigned before the early return, and below 15 the calls pass false instead of
     * true.
     */
    public ReflectAccessor() {
        super(LinkConfig.target);
        if (VersionInfo.level() >= 15) {
            try {
                if (VersionInfo.level() >= 35) {
                    // The string site returns the member name text passed to the reference
                    // factory; the id and the shared token together select it.
                    delegate = newMethodRefOn(LinkConfig.modernOwner, stringSite0(259, 339532350814084L), true, LinkConfig.modernType);
                    return;
                }
            } catch (GameException ex) {
                // keepError returns its argument unchanged, so the exception is rethrown as is.
                throw keepError(ex);
            }
            delegate = newMethodRef(stringSite1(260, 339532350814084L), true, LinkConfig.valueType);
            floatReader = newVarargsFieldRef(stringSite2(261, 339532350814084L), true, Float.TYPE, new Class[0]);
        } else {
            floatReader = newVarargsFieldRef(stringSite3(262, 339532350814084L), false, Float.TYPE, new Class[0]);
            delegate = newMethodRef(stringSite4(263, 339532350814084L), false, LinkConfig.valueType);
        }
    }

    /**
     * Write-once holder for a linked value or the LinkageError raised while linking it; cells
     * holds one holder per index, seven in all.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first holder stored for an index, so racing threads all get
         * back the same value or error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached linkage error is thrown again on every use rather than retrying the link.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle and checks it produced a CallSite whose target type equals
         * arguments[2]; Errors pass through unchanged and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError; a LinkageError cause is returned as it is, and otherwise
         * the cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, leaves without a throws
         * clause; the return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The type (int, long) String that every string site is linked with and invoked as.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Links the site in cell 1 on first use, caching either the CallSite or the LinkageError, then
     * invokes its current target with the id and token.
     */
    private static String stringSite0(int id, long token) {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which matches the site type
            // checked in LinkageCell.site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, token);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as stringSite0 but cached in cell 3, so each string site keeps its own CallSite.
     */
    private static String stringSite1(int id, long token) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, token);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 4.
     */
    private static String stringSite2(int id, long token) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, token);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 5.
     */
    private static String stringSite3(int id, long token) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, token);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 6.
     */
    private static String stringSite4(int id, long token) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, token);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap of bootstrapType0 in this class once and caches it in cell 0;
     * lookup failures are mapped through failure() and cached as errors.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(ReflectAccessor.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(0, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type (Lookup, MutableCallSite, String, MethodType, Object[]) Object, matching
     * bootstrapInvoke's parameters.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Builds a mutable site whose first target gathers all call arguments into an Object[] and
     * hands them, with lookup, site, name and type already inserted, to the bootstrap from
     * bootstrapHandle0.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite;
        MutableCallSite site = new MutableCallSite(type);
        try {
            // explicitCastArguments adapts the collector's Object signature to the site's declared
            // type so the site accepts the target.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            callSite = site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
        return callSite;
    }

    /**
     * Caches in cell 2 the static bootstrap of bootstrapType1, which the string sites use to build
     * their CallSites.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectAccessor.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type (Lookup, String, MethodType) CallSite, matching bootstrapSite's parameters.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    // The first character of the call name selects the handle kind:
    // 'J' getter, 'o' setter, 'W' static getter, '\u00e5' static setter;
    // otherwise a method: '\u00ee' virtual, '\u00c7' static, anything else special.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long token) {
        char tag = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle bound;
        try {
            // Any tag other than the four field tags is treated as a method call.
            if (tag != 74 && tag != 111 && tag != 87 && tag != 229) {
                method = resolveMethod(token);
                Class provider = method.getDeclaringClass();
                String calledName = method.getName();
                MethodType calledType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 238) {
                    bound = lookup.findVirtual(provider, calledName, calledType);
                } else if (tag == 199) {
                    bound = lookup.findStatic(provider, calledName, calledType);
                } else {
                    // findSpecial uses the declaring class as the special caller, which the lookup
                    // must be allowed to use.
                    bound = lookup.findSpecial(provider, calledName, calledType, provider);
                }
            } else {
                field = resolveField(token);
                Class provider = field.getDeclaringClass();
                String calledName = field.getName();
                Class fieldType = field.getType();
                if (tag == 74) {
                    bound = lookup.findGetter(provider, calledName, fieldType);
                } else if (tag == 111) {
                    bound = lookup.findSetter(provider, calledName, fieldType);
                } else if (tag == 87) {
                    bound = lookup.findStaticGetter(provider, calledName, fieldType);
                } else {
                    bound = lookup.findStaticSetter(provider, calledName, fieldType);
                }
            }
            // Call sites pass the token as a trailing long that the target does not take, so it is
            // dropped; a getter (Owner) Type becomes (Owner, long) Type.
            return MethodHandles.dropArguments(bound, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            // The message names the member resolved so far, or " null " if resolution failed
            // before one was found.
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * First-call path for a site: the token is read from the last argument, the site is retargeted
     * so later calls skip resolution, and this call runs the new handle on the same arguments.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The spread covers every argument including the token, which the handle absorbs
            // through its dropped long parameter.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same erased-cast rethrow as LinkageCell.pass, so bootstrap failures reach the caller
     * unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static GameException keepError(GameException error) {
        return error;
    }

    /**
     * Forwards to the accessor chosen in the constructor.
     */
    private Object invokeObject(Object obj) {
        return delegate.getObject(obj);
    }

    @SuppressWarnings("unused")
    static Object invokeObjectFrom(ReflectAccessor accessor, Object obj) {
        return accessor.invokeObject(obj);
    }

    /**
     * Forwards to the float accessor built in the constructor; at level 35 or above the
     * constructor returns before assigning it.
     */
    private float readFloat(Object obj) {
        return floatReader.getFloat(obj);
    }

    @SuppressWarnings("unused")
    static float readFloatFrom(ReflectAccessor accessor, Object obj) {
        return accessor.readFloat(obj);
    }
}

/*
 * Links a binary combine operation at run time through call sites and resolves fields and methods
 * from encoded table entries. A combine call is forwarded to a delegate built when the object is
 * constructed, from a string fetched through a lazily bootstrapped call site. A mutable call
 * site's first call gathers its arguments, turns the trailing long key into a field or method
 * handle by reflection, installs that handle as the site's new target and then invokes it. Encoded
 * strings are kept in the shared arrays symbols and cache, which are decoded and resolved on first
 * use and then reused.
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

public class MethodLinker6 extends LinkBase {

    /**
     * Decoded text for each table slot, filled by decode on first use; slot 1 is preset by
     * initTable.
     */
    private static final String[] symbols;
    /**
     * Per-slot state: a String marks an entry not yet resolved, and resolveClass, resolveMethod or
     * resolveField later replace it with the Class, Method or Field they find.
     */
    private static final Object[] cache = new Object[5];
static { symbols = new String[5]; initTable(); }

    /**
     * Holds the outcome of a one-time linkage step, which is either a value or the LinkageError
     * raised while producing it, so a failure is rethrown on every later access.
     */
    private static final class CallSiteCell {

        /**
         * Slot 0 holds the call site used by resolveSymbol, slot 1 the bootstrap handle and slot 2
         * the link handle.
         */
        final static AtomicReferenceArray<CallSiteCell> cells =
            new AtomicReferenceArray<CallSiteCell>(3);

        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set keeps only the first stored cell, so when two threads race, both
         * return the same winner and the loser's value is dropped.
         */
        static CallSiteCell keep(final int idx, final Object value,
                                 final LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteCell(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the MethodType in ops[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle boot, final Object... ops) {
            try {
                final Object r = boot.invokeWithArguments(ops);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)r).getTarget().type().equals(ops[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters and a Lookup first; ops[2] must be a
         * Class, and the identity handle casts the bootstrap result to it.
         */
        static Object constant(final MethodHandle boot, final Object... ops) {
            try {
                if (boot.type().parameterCount() < 2
                            || boot.type().parameterType(0) !=
                                MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)ops[2])
                            .invoke(boot.invokeWithArguments(ops));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error, so IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError and NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {

            if (ex.getCause() instanceof LinkageError)
                return (LinkageError)ex.getCause();

            LinkageError r = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                r = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                r = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                r = new NoSuchFieldError(ex.getMessage());

            r.initCause(ex.getCause() == null ? ex : ex.getCause());
            return r;
        }

        /**
         * Because the cast to T is erased, the throwable is thrown unchanged, even a checked one;
         * the return type only lets callers write throw pass(ex).
         */
        static <T extends Throwable> RuntimeException pass(
                final Throwable ex) throws T {
            throw (T)ex;
        }

    }

    /**
     * Creates the call site on first use and caches either it or its LinkageError in slot 0, then
     * calls its target with the id and key to get the decoded string.
     */
    private static String resolveSymbol(final int id, final long k) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0,
                    CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", symbolType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(0, null, ex);
            }
        }
        try {

            // invokeExact needs exactly (int, long) arguments and a String result, which is the
            // type site() checked against symbolType.
            return (String)((CallSite)cell.get())
                                        .getTarget().invokeExact(id, k);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrapType signature once and caches the
     * handle, or the mapped error, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                final MethodHandle mh =
                    MethodHandles.lookup().findStatic(MethodLinker6.class, "",
                        bootstrapType());
                cell = CallSiteCell.keep(1, mh, null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(1, null, ex);
            }
        }
        return (MethodHandle)cell.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
            new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType symbolType() {
        return MethodType.methodType(String.class,
            new Class<?>[] { int.class, long.class });
    }

    /**
     * Same caching pattern as bootstrapHandle, using slot 2 and the linkType signature that the
     * bootstrap relies on.
     */
    private static MethodHandle linkHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, MethodHandles.lookup()
                        .findStatic(MethodLinker6.class, "", linkType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteCell.keep(2, null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(2, null, ex);
            }
        }
        return (MethodHandle)cell.get();
    }
    private static MethodType linkType() {
        return MethodType.methodType(Object.class,
            new Class<?>[] { MethodHandles.Lookup.class,
                MutableCallSite.class, String.class, MethodType.class,
                Object[].class });
    }

    /**
     * Built separately for each instance, but the symbol call site behind resolveSymbol is created
     * only once per class.
     */
    private final MethodInvoker delegate = newVarargsFieldRef(
            resolveSymbol(3390, 292097485326854l), true,
            LinkConfig.LEFT_TYPE, LinkConfig.RIGHT_TYPE);

    /**
     * Returns a call site whose first target routes every call through the link handle, together
     * with the lookup, the site, the name and the type, so that the first invocation can relink
     * the site.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lk,
                    final String name, final MethodType t) {
        final MutableCallSite site;
        site = new MutableCallSite(t);
        try {
            // asCollector packs all t.parameterCount() call arguments into one Object[], and
            // insertArguments binds the first four link parameters. What is left takes exactly the
            // call's arguments.
            final MethodHandle j =
                MethodHandles.insertArguments(linkHandle()
                    .asCollector(Object[].class, t.parameterCount()),
                        0, lk, site, name, t);
            // explicitCastArguments adapts the Object[]-based handle to the exact type t, boxing
            // or unboxing as needed, as a call site target must have the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(j, t));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name
                    + " : " + t.toString(), ex);
        }
    }

    /**
     * Passes LinkConfig.BASE_KIND to the LinkBase constructor.
     */
    public MethodLinker6() {
        super(LinkConfig.BASE_KIND);
    }

    // Decodes the table entry selected by the upper bits of k, using an XOR key derived from the lower bits.
    private static int decode(final long k) {
        // The key's bits from 46 upward pick the slot, which must fall within the five-entry
        // tables. A slot that is already decoded, or whose cache entry is no longer a String, is
        // returned at once.
        int r = (int)(k >>> 46);
        if (symbols[r] != null) return r;
        if (!(cache[r] instanceof String)) return r;
        // Six bits taken from position 42 select the offset d in the switch below.
        final int key =
            (int)((k >>> 42)& 63);
        char[] array;
        int j;
        int xi;
        j = 0;
        int i;
        i = 0;
        switch (key) {
            case 0: i = 27; break;
            case 1: i = 29; break;
            case 2: i = 40; break;
            case 3: i = 61; break;
            case 4: i = 21; break;
            case 5: i = 15; break;
            case 6: i = 47; break;
            case 7: i = 57; break;
            case 8: i = 55; break;
            case 9: i = 9; break;
            case 10: i = 50; break;
            case 11: i = 19; break;
            case 12: i = 8; break;
            case 13: i = 7; break;
            case 14: i = 42; break;
            case 15: i = 62; break;
            case 16: i = 16; break;
            case 17: i = 1; break;
            case 18: i = 33; break;
            case 19: i = 20; break;
            case 20: i = 34; break;
            case 21: i = 56; break;
            case 22: i = 49; break;
            case 23: i = 24; break;
            case 24: i = 51; break;
            case 25: i = 5; break;
            case 26: i = 53; break;
            case 27: i = 54; break;
            case 28: i = 23; break;
            case 29: i = 22; break;
            case 30: i = 14; break;
            case 31: i = 3; break;
            case 32: i = 31; break;
            case 33: i = 36; break;
            case 34: i = 41; break;
            case 35: i = 4; break;
            case 36: i = 28; break;
            case 37: i = 59; break;
            case 38: i = 13; break;
            case 39: i = 30; break;
            case 40: i = 17; break;
            case 41: i = 10; break;
            case 42: i = 37; break;
            case 43: i = 63; break;
            case 44: i = 6; break;
            case 45: i = 46; break;
            case 46: i = 52; break;
            case 47: i = 45; break;
            case 48: i = 12; break;
            case 49: i = 48; break;
            case 50: i = 58; break;
            case 51: i = 43; break;
            case 52: i = 39; break;
            case 53: i = 11; break;
            case 54: i = 0; break;
            case 55: i = 35; break;
            case 56: i = 2; break;
            case 57: i = 38; break;
            case 58: i = 26; break;
            case 59: i = 32; break;
            case 60: i = 25; break;
            case 61: i = 18; break;
            case 62: i = 44; break;
            case 63: i = 60; break;
        }
        final int d = i;
        final int[] part = new int[6];
        for (i = 0; i < 6; i++) {
            // Each of the six 7-bit groups in the low 42 bits, highest first, has d subtracted
            // modulo 128, so a group of 5 with an offset of 9 gives -4, which becomes 124.
            final int t = (int)((k >>> (7*(5 - i))) & 127) - d;
            xi = t < 0 ? (t + 128) : t;
            part[i] = xi;
        }
        array = ((String)cache[r]).toCharArray();
        for (i = 0; i < array.length; i++) {
            j = i % part.length;

            // A zero group ends the XOR pass, and the rest of the characters stay as stored.
            if (part[j] == 0) break;
            array[i] = (char)(array[i] ^ part[j]);
        }
        // Once symbols[r] is set, later calls skip decoding. The String entry in cache remains
        // until a resolver replaces it.
        symbols[r] = new String(array);
        return r;
    }

    /**
     * The first character of the name chooses the handle kind, and aux is the table key of the
     * member to bind.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lk,
            final MutableCallSite site, final String name, final MethodType t,
            final long aux) {
        final char c = name.charAt(0);
        final MethodHandle target;
        Field f = null;
        Method m = null;
        try {
            if (c == 'O' || c == 'º' || c == 'n' || c == 'Þ') {
                // 'O' and 'n' give instance and static getters, while 'º' and 'Þ' give instance
                // and static setters, all for the field found from aux.
                f = resolveField(aux);
                final Class<?> ref = f.getDeclaringClass();
                final String fname = f.getName();
                final Class<?> ft = f.getType();
                if (c == 'O') {
                    target = lk.findGetter(ref, fname, ft);
                } else if (c == 'º') {
                    target = lk.findSetter(ref, fname, ft);
                } else if (c == 'n') {
                    target = lk.findStaticGetter(ref, fname, ft);
                } else {
                    target = lk.findStaticSetter(ref, fname, ft);
                }
            } else {
                m = resolveMethod(aux);
                final Class<?> ref = m.getDeclaringClass();
                final String mname = m.getName();
                final MethodType mt =
                    MethodType.methodType(m.getReturnType(),
                        m.getParameterTypes());
                // 'Ì' binds with virtual dispatch, 'J' binds a static method, and any other
                // character binds through findSpecial with the declaring class as the special
                // caller.
                if (c == 'Ì') {
                    target = lk.findVirtual(ref, mname, mt);
                } else if (c == 'J') {
                    target = lk.findStatic(ref, mname, mt);
                } else {
                    target = lk.findSpecial(ref, mname, mt, ref);
                }
            }
            // The trailing long parameter of t, which carries the key, is dropped so the member
            // handle can take the call site's full argument list.
            return MethodHandles.dropArguments(target, t.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getClass().getName()
                + " : "
                + (f != null ? f.toString()
                        : m != null ? m.toString() : " null ") + " : " + ex.toString());
        }
    }

    private static void initTable() {
        int x;
        // Slots 0, 2, 3 and 4 start as String markers, so they are decoded and resolved on demand.
        cache[0] = "";
        x = 1;
        // Slot 1 starts already resolved, so decode returns it at once and resolveClass hands back
        // int.class.
        cache[x] = int.class;
        symbols[x] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Runs on a site's first call: the last argument must be the boxed long key, and it picks the
     * member to bind.
     */
    private static Object linkAndInvoke(final MethodHandles.Lookup lk,
            final MutableCallSite callSite, final String name, final MethodType t,
            final Object[] args) {
        try {
            final MethodHandle j =
                    resolveHandle(lk, callSite, name, t,
                          (Long)args[args.length - 1]);
                // After the new target is installed, later calls through the site go straight to
                // the member handle and skip this method.
                callSite.setTarget(MethodHandles.explicitCastArguments(j, t));
                // The resolved handle is spread over all collected arguments, so the first call
                // also gets its result.
                return j.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Searches the class's own declared methods first, then each superinterface depth-first.
     * Superclasses are not searched here.
     */
    private static Method findMethodInHierarchy(
            final Class<?> cls, final String name,
            final Class<?> rt, final int pc,
            final Class<?>[] pt) {
        Method method;
        if ((method = findDeclaredMethod(cls, name, rt, pc, pt)) != null) {
            return method;
        }
        Class<?>[] ifaces;
        if ((ifaces = cls.getInterfaces()) != null) {
            for (int xi = 0; xi < ifaces.length; xi++) {
                if ((method =
                        findMethodInHierarchy(ifaces[xi], name, rt, pc, pt)) != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the exact name, the identical return type and each parameter type compared by
     * identity, so a subtype or boxed type does not count as a match.
     */
    private static Method findDeclaredMethod(
            final Class<?> cls, final String name,
            final Class<?> rt, final int pc,
            final Class<?>[] pt) {
        for (final Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == rt) {
                final Class<?>[] xpt;
                if ((xpt = m.getParameterTypes()).length == pc) {
                    int xi = 0;
                    while (xi < pc && xpt[xi] == pt[xi]) {
                        xi++;
                    }
                    if (xi == pc) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    // The decoded spec holds the owner class id, the method name, the parameter type ids
    // and finally the return type id, separated by '\b'.
    private static Method resolveMethod(
            final long key) {
        final int x;
        // After decode, a String in the cache means the spec is unresolved; otherwise the Method
        // cached by an earlier call is returned.
        x = decode(key);
        if (cache[x] instanceof String) {
            final String spec = MethodLinker6.symbols[x];
            final String name;
            Method m;
            int idx = spec.indexOf('\b');
            final Class<?> cls = resolveClass(Long.parseLong(spec.substring(0, idx), 36));
            int low = idx + 1;
            idx = spec.indexOf('\b', low);
            name = spec.substring(low, idx);
            int xi = -1;
            int xj = idx;
            // Counts the separators after the name. For "C\bN\bP\bR\b" it counts two, giving one
            // parameter and then the return type, so each id must end with '\b'.
            do {
                xi ++; xj ++;
            } while ((xj = spec.indexOf('\b', xj)) > -1);
            Class<?> pt[] = new Class<?>[xi - 1];
            low = idx + 1;
            Class<?> rt = null;
            // Reads the parameter ids and then the return id into rt.
            for (xi = 0; xi < pt.length + 1; xi++) {
                idx = spec.indexOf('\b', low);
                rt = resolveClass(Long.parseLong(spec.substring(low, idx), 36));
                if (xi < pt.length) pt[xi] = rt;
                low = idx + 1;
            }
            int pc = pt.length;
            Class<?> ccls = cls;
            // Walks the superclass chain looking for a declared match, stopping after
            // java.lang.Object. A class with no superclass switches to the class resolved from a
            // fixed key and leaves the loop.
            while (true) {
                if ((m = findDeclaredMethod(ccls,
                        name, rt, pc, pt)) != null) {
                    cache[x] = m; return m;
                }
                if (ccls.getName().equals("java.lang.Object")) break;
                if ((ccls = ccls.getSuperclass()) == null) {
                    ccls = resolveClass(262180635104568l);
                    break;
                }
            }
            // Second pass: searches the interfaces of each class in the chain, walking up through
            // superclasses.
            ccls = cls;
            Class<?>[] ifaces;
            while (true) {
                if ((ifaces = ccls.getInterfaces()) != null) {
                    for (xi = 0; xi < ifaces.length; xi++) {
                        if ((m = findMethodInHierarchy(ifaces[xi],
                                name, rt, pc, pt)) != null) {
                            cache[x] = m; return m;
                        }
                    }
                }
                if (ccls.getName().equals("java.lang.Object")) break;
                if ((ccls = ccls.getSuperclass()) == null) {
                    ccls = resolveClass(262180635104568l);
                }
            }
            // Reaching this point means no class or interface declared a match, so the message
            // lists the owner, return type, name and parameter types.
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException in ");
            b.append(cls.getName()).append(' ');
            b.append(rt.getName()).append(' ');
            b.append(name).append('(');
            for (xi = 0; xi < pt.length;) {
                b.append(pt[xi].getName());
                if (++xi < pt.length) b.append(", ");
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        }
        return (Method)cache[x];
    }
    /**
     * Loads the decoded class name with Class.forName and caches the Class in place of the String
     * marker; any failure is reported as a RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(
            final long key) {
        Class cls = null;
        final int x;
        x = decode(key);
        if (cache[x] instanceof String) {
            try {
                cls = Class.forName(MethodLinker6.symbols[x]);
                cache[x] = cls;
                return cls;
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return (Class)cache[x];
    }

    /**
     * Compares the name by equality and the type by identity, so a field whose type is a subtype
     * is not matched.
     */
    private static Field findDeclaredField(
            final Class<?> cls, final String name, final Class<?> t) {
        for (final Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == t) {
                return f;
            }
        }
        return null;
    }

    /**
     * Checks the declared fields, then recurses depth-first into each superinterface.
     */
    private static Field findFieldInHierarchy(
            final Class<?> cls, final String name, final Class<?> t) {
        Field field;
        if ((field = findDeclaredField(cls, name, t)) != null) return field;
        Class<?>[] ifaces; if ((ifaces = cls.getInterfaces()) != null) {
            for (int xi = 0; xi < ifaces.length; xi++) {
                if ((field = findFieldInHierarchy(ifaces[xi], name, t)) != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The result comes from the delegate field built in the initializer.
     */
    @Override
    public Object combine(
            final Object l, final Object r) {
        return delegate.invokeAny(l, r);
    }

    // The decoded spec holds the owner class id, the field name and the field type id, separated by '\b'.
    private static Field resolveField(
            final long key) {
        final int x;
        x = decode(key);
        if (cache[x] instanceof String) {
            final String spec = MethodLinker6.symbols[x];
            final String name;
            Field f;
            int idx = spec.indexOf('\b');
            final Class<?> cls =
                resolveClass(Long.parseLong(spec.substring(0, idx), 36));
            int low = idx + 1;
            idx = spec.indexOf('\b', low);
            name = spec.substring(low, idx);
            // The type id runs to the end of the spec, so unlike the method form it needs no
            // trailing separator.
            final Class<?> t = resolveClass(Long.parseLong(spec.substring(idx + 1), 36));
            Class<?> h = cls;
            // At each level of the superclass chain, the class's own fields are checked before its
            // interfaces, and a match is cached in place of the spec.
            while (true) {
                if ((f = findDeclaredField(h,
                        name, t)) != null) {
                    cache[x] = f; return f;
                }
                final Class<?>[] ifaces;
                if ((ifaces = h.getInterfaces()) != null) {
                    for (int xi = 0; xi < ifaces.length; xi++) {
                        if ((f = findFieldInHierarchy(ifaces[xi], name, t)) != null) {
                            cache[x] = f; return f;
                        }
                    }
                }
                if (h.getName().equals("java.lang.Object")) break;
                if ((h = h.getSuperclass()) == null) {
                    h = resolveClass(262180635104568l);
                }
            }
            throw new RuntimeException(new StringBuffer()
                .append("NoSuchFieldException in ")
                .append(cls.getName()).append(' ').append(t.getName())
                .append(' ').append(name).toString());
        }
        return (Field)cache[x];
    }

    /**
     * Has the same erased-cast behavior as CallSiteCell.pass, so linkAndInvoke can let any
     * throwable escape as it is.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

}

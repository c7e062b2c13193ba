/*
 * Links members found by reflection into call sites, and uses two such sites to build the two
 * dispatchers in the constructor. A long key selects a slot in two parallel tables. decodeIndex
 * unmasks the slot's text once, and resolveClass, resolveField and resolveMethod then replace the
 * slot with the Class, Field or Method it names. bootstrap installs a MutableCallSite whose first
 * call runs invokeBootstrap, which gets a field or method handle from createHandle and rebinds the
 * site to it. LinkageCell memoizes handles and call sites, or the error from linking them, and the
 * static initializer fills the tables before any lookup.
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
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicBinder extends LinkBase {

    /**
     * Built in the constructor for the configured target type; dispatch forwards every call to it.
     */
    private MethodInvoker dispatcher;
    /**
     * Built in the constructor for FloatBuffer outputs; bufferDispatch forwards to it.
     */
    private MethodInvoker bufferDispatcher;
    /**
     * A slot holds a String until it is resolved, then the Class, Field or Method it names. Any
     * non-String entry counts as resolved and is returned as is.
     */
    static private final Object[] resolved = new Object[5];
    /**
     * Plain text for each slot, written by decodeIndex. A non-null entry tells decodeIndex the
     * slot is already decoded.
     */
    static private final String[] decodedNames = new String[5];

    /**
     * Returns the slot's cached Class, or loads the class named by the decoded text and stores it
     * so later calls skip Class.forName. A load failure becomes a RuntimeException that carries
     * only the original exception's text.
     */
    static private Class resolveClass(long param0) {
        int idx = decodeIndex(param0);
        Object entry = resolved[idx];
        if (!(entry instanceof String)) {
            return (Class) entry;
        }
        try {
            Class cls = Class.forName(decodedNames[idx]);
            resolved[idx] = cls;
            return cls;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    // Entry layout: owner key, field name, field type key, separated by '\b'; keys are base 36.
    static private Field resolveField(long param0) {
        int idx = decodeIndex(param0);
        Object entry = resolved[idx];
        if (!(entry instanceof String)) {
            return (Field) entry;
        }
        String names = decodedNames[idx];
        int b = names.indexOf(8);
        // The owner and type keys go through resolveClass, so they are slots of the same tables
        // and are loaded and cached there too.
        Class cls = resolveClass(Long.parseLong(names.substring(0, b), 36));
        int s = b + 1;
        int e = names.indexOf(8, s);
        String name = names.substring(s, e);
        s = e + 1;
        Class fieldType = resolveClass(Long.parseLong(names.substring(s), 36));
        Class current = cls;
        // Walks from the owner up through its superclasses. At each level the class's own fields
        // are checked first, then each implemented interface depth first via searchField. The
        // first match on name and exact type is cached in the slot.
        while (true) {
            Field f = findDeclaredField(current, name, fieldType);
            if (f != null) {
                resolved[idx] = f;
                return f;
            }
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    f = searchField(ifaces[i], name, fieldType);
                    if (f != null) {
                        resolved[idx] = f;
                        return f;
                    }
                }
            }
            // Reaching java.lang.Object without a match ends the walk with an exception naming the
            // owner, type and field.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ');
                sb.append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
            current = current.getSuperclass();
            // A null superclass continues the walk from the class resolved from a fixed key.
            if (current == null) {
                current = resolveClass(250237436326728L);
            }
        }
    }

    // Entry layout: owner key, method name, parameter type keys, return type key, each followed by '\b'.
    static private Method resolveMethod(long param0) {
        int idx = decodeIndex(param0);
        Object entry = resolved[idx];
        if (!(entry instanceof String)) {
            return (Method) entry;
        }
        String names = decodedNames[idx];
        int b = names.indexOf(8);
        Class cls = resolveClass(Long.parseLong(names.substring(0, b), 36));
        int s = b + 1;
        int e = names.indexOf(8, s);
        String name = names.substring(s, e);
        // Counts the '\b' separators after the name, so paramCount is the number of keys. The last
        // key is the return type, leaving paramCount - 1 parameters. Example: name followed by
        // a\bb\bc\b gives paramCount 3, two parameters and return key c.
        int paramCount = -1;
        int sep = e;
        do {
            paramCount = paramCount + 1;
            sep = sep + 1;
            sep = names.indexOf(8, sep);
        } while (sep > -1);
        int paramCount0 = paramCount - 1;
        Class[] params = new Class[paramCount0];
        s = e + 1;
        Class fieldType = null;
        // Resolves each key in order. The final key stays in fieldType as the return type and is
        // not stored in params.
        for (sep = 0; sep < paramCount; sep++) {
            e = names.indexOf(8, s);
            fieldType = resolveClass(Long.parseLong(names.substring(s, e), 36));
            if (sep < paramCount0) {
                params[sep] = fieldType;
            }
            s = e + 1;
        }
        Class current = cls;
        // First pass checks only the methods each class declares, from the owner up to
        // java.lang.Object, matching name, return type and the exact parameter list.
        while (true) {
            Method m = findDeclaredMethod(current, name, fieldType, paramCount0, params);
            if (m != null) {
                resolved[idx] = m;
                return m;
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            // Here a null superclass resolves the fallback class without searching it, and the
            // pass simply ends.
            if (current == null) {
                resolveClass(250237436326728L);
                break;
            }
        }
        int i;
        current = cls;
        // Second pass walks the same chain, searching each level's interfaces recursively. A
        // method declared in the class chain is therefore preferred over an interface method.
        while (true) {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
                for (int j = 0; j < ifaces.length; j++) {
                    Method m = searchMethod(ifaces[j], name, fieldType, paramCount0, params);
                    if (m != null) {
                        resolved[idx] = m;
                        return m;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object"))
                break;
            current = current.getSuperclass();
            // Unlike the first pass, a null superclass continues from the fallback class.
            if (current == null)
                current = resolveClass(250237436326728L);
        }
        // With no match in either pass, the message lists the return type, the name and the
        // comma-separated parameter types.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ');
        sb.append(fieldType.getName()).append(' ').append(name).append('(');
        i = 0;
        while (true) {
            if (i >= paramCount0) 
                break;
            sb.append(params[i].getName());
            if (++i >= paramCount0) break;
            sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Slot 1 is resolved in advance to the primitive int type, with its text set. Lookups of that
     * slot therefore return it without loading anything.
     */
    static private void initTables() {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // Decodes the XOR-masked table entry selected by the key and caches the plain text.
    static private int decodeIndex(long param0) {
        // The bits from 46 up give the slot index.
        int code = (int)(param0 >>> 46);
        // A slot that is already decoded, or already resolved to a non-String, needs no work; its
        // index is returned either way.
        if (decodedNames[code] != null)
            return code;
        Object entry = resolved[code];
        if (!(entry instanceof String)) {
            return code;
        }
        int n0;
        // Bits 42 to 47 form a six-bit selector that picks an offset n0 between 0 and 63.
        switch ((int)(param0 >>> 42 & 63)) {
        case 0: n0 = 45;
            break;
        case 1: n0 = 49;
            break;
        case 2: n0 = 30;
            break;
        case 3: n0 = 24;
            break;
        case 4: n0 = 18;
            break;
        case 5: n0 = 50;
            break;
        case 6: n0 = 56;
            break;
        case 7: n0 = 61;
            break;
        case 8: n0 = 62;
            break;
        case 9: n0 = 17;
            break;
        case 10: n0 = 16;
            break;
        case 11: n0 = 28;
            break;
        case 12: n0 = 8;
            break;
        case 13: n0 = 39;
            break;
        case 14: n0 = 0;
            break;
        case 15: n0 = 10;
            break;
        case 16: n0 = 44;
            break;
        case 17: n0 = 1;
            break;
        case 18: n0 = 54;
            break;
        case 19: n0 = 35;
            break;
        case 20: n0 = 9;
            break;
        case 21: n0 = 29;
            break;
        case 22: n0 = 46;
            break;
        case 23: n0 = 25;
            break;
        case 24: n0 = 6;
            break;
        case 25: n0 = 43;
            break;
        case 26: n0 = 2;
            break;
        case 27: n0 = 33;
            break;
        case 28: n0 = 4;
            break;
        case 29: n0 = 38;
            break;
        case 30: n0 = 32;
            break;
        case 31: n0 = 12;
            break;
        case 32: n0 = 21;
            break;
        case 33: n0 = 3;
            break;
        case 34: n0 = 59;
            break;
        case 35: n0 = 27;
            break;
        case 36: n0 = 47;
            break;
        case 37: n0 = 15;
            break;
        case 38: n0 = 41;
            break;
        case 39: n0 = 60;
            break;
        case 40: n0 = 51;
            break;
        case 41: n0 = 14;
            break;
        case 42: n0 = 48;
            break;
        case 43: n0 = 7;
            break;
        case 44: n0 = 53;
            break;
        case 45: n0 = 36;
            break;
        case 46: n0 = 52;
            break;
        case 47: n0 = 58;
            break;
        case 48: n0 = 31;
            break;
        case 49: n0 = 19;
            break;
        case 50: n0 = 23;
            break;
        case 51: n0 = 13;
            break;
        case 52: n0 = 40;
            break;
        case 53: n0 = 22;
            break;
        case 54: n0 = 26;
            break;
        case 55: n0 = 42;
            break;
        case 56: n0 = 11;
            break;
        case 57: n0 = 37;
            break;
        case 58: n0 = 20;
            break;
        case 59: n0 = 5;
            break;
        case 60: n0 = 63;
            break;
        case 61: n0 = 34;
            break;
        case 62: n0 = 57;
            break;
        default: n0 = 55;
        }
        int n1 = 6;
        int[] bits = new int[n1];
        // Takes six 7-bit fields from the low 42 bits, most significant first, and subtracts n0
        // modulo 128 from each, giving mask values in 0..127. Example: a field of 5 with n0 = 17
        // gives 5 - 17 + 128 = 116.
        for (int i = 0; i < n1; i++) {
            int distance = (int)(param0 >>> 7 * (5 - i) & 127) - n0;
            if (distance < 0) {
                distance += 128;
            }
            bits[i] = distance;
        }
        int bitIndex = 0;
        char[] chars = ((String)entry).toCharArray();
        // XORs each character with the mask at its position modulo 6. A zero mask stops the loop
        // and leaves the rest of the characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            bitIndex = bits[i % bits.length];
            if (bitIndex == 0) break;
            chars[i] = (char)(chars[i] ^ bitIndex);
        }
        // Caching the text lets later calls return at the first check.
        decodedNames[code] = new String(chars);
        return code;
    }

    /**
     * Standard bootstrap shape: lookup, name and call type in, CallSite out.
     */
    static private MethodType bootstrapType0() {
        Class<?>[] declaredParams = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, declaredParams );
    }

    /**
     * Shape of the first-call handler: the site's fixed context, followed by the call's arguments
     * collected into an Object array.
     */
    static private MethodType bootstrapType1() {
        Class<?>[] declaredParams = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, declaredParams );
    }

    /**
     * Call type (int, long) to String, shared by both string sites.
     */
    static private MethodType stringSiteType() {
        Class<?>[] declaredParams = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, declaredParams );
    }

    /**
     * Looks up the static handle once and memoizes it in cell 1. A reflective failure is stored as
     * the matching LinkageError, so later calls rethrow it instead of retrying.
     */
    static private MethodHandle bootstrapHandle0() {
        LinkageCell cached = LinkageCell.cells.get(1);
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(DynamicBinder.class, "", bootstrapType0());
                cached = LinkageCell.keep(1, handle, null);
            } catch (java.lang.ReflectiveOperationException e) {
                cached = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cached = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Same memoization as bootstrapHandle0, in cell 3, for the bootstrapType1 shape.
     */
    static private MethodHandle bootstrapHandle1() {
        LinkageCell cached = LinkageCell.cells.get(3);
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(DynamicBinder.class, "", bootstrapType1());
                cached = LinkageCell.keep(3, handle, null);
            } catch (java.lang.ReflectiveOperationException e) {
                cached = LinkageCell.keep(3, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cached = LinkageCell.keep(3, null, e);
            }
        }
        return (MethodHandle)cached.get();
    }

    // The call site starts on a collector that links the real target on its first call.
    static private java.lang.invoke.CallSite bootstrap(MethodHandles.Lookup callerLookup, String codedName, MethodType callType) {
        MutableCallSite site = new MutableCallSite(callType);
        try {
            MethodHandle bootstrap = bootstrapHandle1();
            // The collector gathers every call argument into an Object array. The four inserted
            // values fix the lookup, site, name and type, so the site's first call reaches the
            // handler with this site.
            MethodHandle entry = MethodHandles.insertArguments(
                bootstrap.asCollector(java.lang.Object[].class, callType.parameterCount()),
                0, callerLookup, site, codedName, callType);
            // Casting adapts the Object-typed handle to the exact call type, which setTarget
            // requires.
            MethodHandle target = MethodHandles.explicitCastArguments(entry, callType);
            site.setTarget(target);
        } catch (java.lang.Exception e) {
            // A setup failure is wrapped with the name and call type.
            throw new RuntimeException("" + " : " + codedName + " : " + callType.toString(), e);
        }
        return site;
    }

    /**
     * Runs on a site's first call; the last argument must be the boxed long key. The site is
     * rebound before invoking, so later calls go straight to the resolved member. This first call
     * finishes by spreading the collected arguments back out.
     */
    static private Object invokeBootstrap(MethodHandles.Lookup callerLookup, MutableCallSite site, String codedName, MethodType callType, Object[] args) {
        try {
            MethodHandle entry = createHandle(callerLookup, site, codedName, callType, (Long)args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(entry, callType));
            MethodHandle target = entry.asSpreader(Object[].class, args.length);
            return (Object)target.invoke(args);
        } catch (Throwable t) {
            // Rethrows any throwable unchanged, checked ones included.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Matches name and exact type among the class's own fields only; returns null when none match.
     */
    static private Field findDeclaredField(Class cls, String name, Class fieldType) {
        Field f = null;
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            f = fields[i];
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    /**
     * Checks only the class's own methods. A match on name and return type also needs the same
     * parameter count and identical types in order; otherwise the labelled continue moves on to
     * the next method.
     */
    static private Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] params) {
        Method m = null;
        Method[] methods = cls.getDeclaredMethods();
        label30: for (int i = 0; i < methods.length; i++) {
            m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] mParams = m.getParameterTypes();
                if (mParams.length == paramCount) {
                    for (int j = 0; j < paramCount; j++) {
                        if (mParams[j] != params[j]) continue label30;
                    }
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Checks an interface, then its superinterfaces depth first, and returns the first match or
     * null.
     */
    static private Field searchField(Class cls, String name, Class fieldType) {
        Field f = findDeclaredField(cls, name, fieldType);
        if (f != null) {
            return f;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = searchField(ifaces[i], name, fieldType);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Method counterpart of searchField: own methods first, then superinterfaces depth first.
     */
    static private Method searchMethod(Class cls, String name, Class returnType, int paramCount, Class[] params) {
        Method m = findDeclaredMethod(cls, name, returnType, paramCount, params);
        if (m != null) {
            return m;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = searchMethod(ifaces[i], name, returnType, paramCount, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    // The first character of the call name selects the kind of handle: field access or method invocation.
    static private MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String codedName, MethodType callType, long param5) {
        Method target = null;
        Field f = null;
        char action = codedName.charAt(0);
        try {
            MethodHandle mh = null;
            Class scope = null;
            // Four character codes select field access; any other code resolves a method.
            if (action != 235 && action != 80 && action != 220 && action != 230) {
                target = resolveMethod(param5);
                scope = target.getDeclaringClass();
                String name = target.getName();
                MethodType methodType = MethodType.methodType(target.getReturnType(), target.getParameterTypes());
                // One code gives a virtual handle and one a static handle. Any other gives a
                // special handle with the declaring class as the caller.
                if (action == 229) {
                    mh = lookup.findVirtual(scope, name, methodType);
                } else if (action == 250) {
                    mh = lookup.findStatic(scope, name, methodType);
                } else {
                    mh = lookup.findSpecial(scope, name, methodType, scope);
                }
            } else {
                f = resolveField(param5);
                scope = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();
                // Field codes select an instance getter, an instance setter or a static getter,
                // with the static setter as the fallback branch.
                if (action == 235) {
                    mh = lookup.findGetter(scope, name, fieldType);
                } else if (action == 80) {
                    mh = lookup.findSetter(scope, name, fieldType);
                } else if (action == 220) {
                    mh = lookup.findStaticGetter(scope, name, fieldType);
                } else {
                    mh = lookup.findStaticSetter(scope, name, fieldType);
                }
            }
            // The call's last argument is the long key. Dropping that position makes the handle
            // accept the call type's shape while ignoring the key.
            return MethodHandles.dropArguments(mh, callType.parameterCount() - 1, Long.TYPE);
        } catch (java.lang.Exception e) {
            // The message names the exception class and the member that was resolved, the field
            // taking precedence.
            StringBuilder desc = new StringBuilder();
            desc.append(e.getClass().getName()).append(" : ");
            desc.append(f != null ? f.toString() : target != null ? target.toString() : " null ");
            desc.append(" : ").append(e.toString());
            throw new RuntimeException(desc.toString());
        }
    }

    /**
     * Holds either a linked value or the error raised while linking it. Cells are written once, so
     * racing threads all use the first stored cell.
     */
    static private final class LinkageCell {
        /**
         * Slots 0 and 2 hold the string call sites; slots 1 and 3 hold the bootstrap handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
            new AtomicReferenceArray<LinkageCell>(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cellId, Object value, LinkageError error) {
            // compareAndSet only replaces null, and the read-back returns whichever cell won.
            cells.compareAndSet(cellId, null, new LinkageCell(value, error));
            return cells.get(cellId);
        }

        /**
         * A stored error is rethrown on each access, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                     || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = java.lang.invoke.MethodHandles.identity((Class<?>)args[2]);
                Object instance = bootstrap.invokeWithArguments(args);
                return identity.invoke(instance);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2]. Errors pass through unchanged; other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                CallSite site;
                Object instance = bootstrap.invokeWithArguments(args);
                if (!(instance instanceof CallSite)) {
                    throw new ClassCastException();
                }
                site = (CallSite)instance;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return instance;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns a LinkageError cause as is. Otherwise it maps IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions to their Error forms and anything else to
         * IncompatibleClassChangeError, attaching the cause or the exception itself.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            Object error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            ((LinkageError)error).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError)error;
        }

        /**
         * Throws any throwable without declaring it, through a cast to an inferred type; the
         * return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }

	/**
	 * Links cell 0's site once using the handle from bootstrapHandle0, then invokes the site's
	 * current target with the code and key. A stored linkage error is rethrown here.
	 */
	private static String stringSite0(int action, long index) {
		LinkageCell cached = LinkageCell.cells.get(0);
		if (cached == null) {
			try {
				Object site = LinkageCell.site(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
				cached = LinkageCell.keep(0, site, null);
			} catch (LinkageError e) {
				cached = LinkageCell.keep(0, null, e);
			}
		}
		try {
			MethodHandle target = ((CallSite)cached.get()).getTarget();
			return (String)target.invokeExact(action, index);
		} catch (Throwable e) {
			throw LinkageCell.pass(e);
		}
	}

	/**
	 * Same as stringSite0, but with its own site in cell 2, so the two callers link and cache
	 * independently.
	 */
	private static String stringSite1(int action, long index) {
		LinkageCell cached = LinkageCell.cells.get(2);
		if (cached == null) {
			try {
				Object site = LinkageCell.site(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
				cached = LinkageCell.keep(2, site, null);
			} catch (LinkageError e) {
				cached = LinkageCell.keep(2, null, e);
			}
		}
		try {
			MethodHandle target = ((CallSite)cached.get()).getTarget();
			return (String)target.invokeExact(action, index);
		} catch (Throwable e) {
			throw LinkageCell.pass(e);
		}
	}

    /**
     * Builds both dispatchers from strings that the two sites return for the same key with
     * consecutive codes. The buffer dispatcher passes true and is typed for FloatBuffer.
     */
    public DynamicBinder() {
        super(LinkConfig.targetType);
		{
			dispatcher = newVarargsFieldRef(stringSite0(6263, 328376653444605L), false, Void.TYPE, LinkConfig.targetType);
			bufferDispatcher = newVarargsFieldRef(stringSite1(6264, 328376653444605L), true, Void.TYPE, java.nio.FloatBuffer.class);
		}
    }

    /**
     * Static entry that forwards to the private dispatch on the given instance.
     */
    static void invokeDispatch(DynamicBinder self, Object param0, LightRef param1) {
        self.dispatch(param0, param1);
    }

    /**
     * Static entry that forwards to the private bufferDispatch on the given instance.
     */
    static void invokeBufferDispatch(DynamicBinder self, Object param0,FloatBuffer param1) {
        self.bufferDispatch(param0, param1);
    }

    /**
     * Passes on the LightRef's value rather than the LightRef itself.
     */
    private void dispatch(Object input, LightRef output) {
        dispatcher.invokeVoid(input, output.value());
    }

    /**
     * Hands the buffer to the dispatcher unchanged.
     */
    private void bufferDispatch(Object input,FloatBuffer output) {
        bufferDispatcher.invokeVoid(input, output);
    }

    /**
     * Same unchecked rethrow as LinkageCell.pass, used by invokeBootstrap.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    static{
        // Fills the tables at class initialization, before the constructor or any site can read
        // them.
        initTables();
    }
}

/*
 * Links members through encoded long keys. Each key picks a slot in the shared cache and names
 * arrays. decodeEntry fills the slot's spec text once, and resolveClass, resolveMethod and
 * resolveField parse that text and replace the slot with the Class, Method or Field they find.
 * createCallSite builds a MutableCallSite whose first call runs through a bound bootstrap handle.
 * invokeBootstrap then uses createHandle to build a direct member handle, retargets the site with
 * it and completes that first call. CallSiteLinkage keeps each lazily linked handle or call site,
 * or its linkage error, in one of four atomic cells, so every thread sees one outcome.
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

public class DynamicAccessor extends DynamicLinker {

    /**
     * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Method or
     * Field. A resolve method swaps the String out on first success, so later calls with the same
     * key skip parsing and reflection.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Spec text per slot. decodeEntry treats a non-null entry as already done, so it never decodes
     * the same slot twice.
     */
    private static final String[] names = new String[5];

    static {
        // Must run before any resolve call, since decodeEntry and the resolve methods read the
        // slots filled here.
        initStrings();
    }

    private final MemberAccessor secondary;

    private final MemberAccessor primary;

    /**
     * Returns the Class for the key's slot, loading it with Class.forName from the decoded name on
     * first use. A loading failure surfaces as a RuntimeException carrying only the original
     * exception's text, not the exception itself as its cause.
     */
    private static Class resolveClass(long encoded) {
        int index = decodeEntry(encoded);
        Object cached = cache[index];
        Class type;
        try {
            // A slot that already holds a Class skips to the cast below. Slot 1 is preset to
            // Integer.TYPE by initStrings, so a key for that slot never reaches Class.forName.
            if (cached instanceof String) {
                type = Class.forName(names[index]);
                cache[index] = type;
                return (type);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return (type);
    }

    /**
     * Parses a spec made of an owner key, a method name and one or more type keys, each part ended
     * by a backspace character. Every key is a base-36 long fed back through resolveClass. The
     * search runs in two passes up the owner's class chain, and the first match is cached.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeEntry(encoded);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = names[index];
            int start = spec.indexOf('\b');
            String ownerKey = spec.substring(0, start);
            Class owner = resolveClass(Long.parseLong(ownerKey, 36));
            start++;
            int end = spec.indexOf('\b', start);
            String methodName = spec.substring(start, end);
            // Counts the separators after the name, which equals the number of type keys. For
            // owner\bm\bk1\bk2\b the loop finds the separators after k1 and k2, so parts is 2 and
            // paramCount is 1. k1 becomes the only parameter type and k2 the return type.
            int parts = -1;
            int cursor = end;
            do {
                parts++;
                cursor++;
            } while ((cursor = spec.indexOf('\b', cursor)) > -1);
            int paramCount = parts - 1;
            Class[] paramTypes;
            // The last encoded type is the return type.
            Class returnType = null;

            paramTypes = new Class[paramCount];
            end++;
            // Each pass resolves one type key. The value left in returnType after the final pass
            // comes from the last key, which is why that key doubles as the return type.
            for (int i = 0; i < parts; i++) {
                cursor = spec.indexOf('\b', end);
                returnType = resolveClass(Long.parseLong(spec.substring(end, cursor), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                end = cursor + 1;
            }
            // First pass checks only methods declared directly on the owner and then each
            // superclass, stopping at java.lang.Object. When getSuperclass gives null, as for an
            // interface owner, one fixed key is resolved and the pass ends.
            Class current = owner;
            while (true) {
                Method found = findMethod(current, methodName, returnType, paramCount, paramTypes);
                if (found != null) {
                    cache[index] = found;
                    return (Method) (found);
                }
                String currentName = current.getName();
                if (currentName.equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(229481119678418L);
                    break;
                }
            }
            // Second pass walks the same chain. At each level it searches every directly
            // implemented interface and its superinterfaces depth first. When getSuperclass gives
            // null, the walk continues from the class that a fixed key resolves to.
            current = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (found != null) {
                            cache[index] = found;
                            return (Method) (found);
                        }
                    }
                }
                String currentName = current.getName();
                if (currentName.equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(229481119678418L);
                }
            }
            // Reached only when neither pass matched. The message names the owner, return type,
            // method name and comma-separated parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                message.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) (cached);
    }

    /**
     * Parses a spec of owner key, field name and type key, split by backspace characters, where
     * the type key runs to the end with no trailing separator. At each level of the class chain it
     * checks declared fields, then that class's interfaces depth first, and only then moves to the
     * superclass.
     */
    private static Field resolveField(long encoded) {
        int index = decodeEntry(encoded);
        Object cached = cache[index];
        Field field;
        if (cached instanceof String) {
            String spec = names[index];
            int pos = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
            // The assignment inside the argument list moves pos to the second separator before
            // substring runs, so pos + 1 afterwards points at the type key.
            String fieldName = spec.substring(pos + 1, pos = spec.indexOf('\b', pos + 1));
            Class fieldType = resolveClass(Long.parseLong(spec.substring(pos + 1), 36));
            Class current = owner;
            while (true) {
                if ((field = findField(current, fieldName, fieldType)) != null) {
                    cache[index] = field;
                    return (Field) (field);
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        if ((field = findFieldInInterfaces(interfaces[i], fieldName, fieldType)) != null) {
                            cache[index] = field;
                            return (Field) (field);
                        }
                    }
                }
                String currentName = current.getName();
                if (currentName.equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(229481119678418L);
                }
            }
            StringBuffer message = new StringBuffer();
            // Reached only after the walk hits java.lang.Object without a match. The owner in the
            // message is the one from the spec, not the class where the search stopped.
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(message.toString());
        } else {
            field = (Field) cached;
        }
        return (Field) (field);
    }

    private static void initStrings() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the pending string of the entry in place, using a key derived from the encoded value.
    private static int decodeEntry(long encoded) {
        // The top 18 bits pick the slot. Bits 42 to 47 pick a seed through the switch, and the low
        // 42 bits supply six seven-bit key groups.
        int index = (int) (encoded >>> 46);
        // Nothing is decoded when the slot already has a name, or when it already holds a resolved
        // object instead of a pending String.
        if (names[index] != null) {
            return (index);
        }
        Object pending = cache[index];
        if (!(pending instanceof String)) {
            return (index);
        }
        int seed;
        switch ((int) (encoded >>> 42 & 63L)) {
            case 0:
                seed = 39;
                break;
            case 1:
                seed = 11;
                break;
            case 2:
                seed = 23;
                break;
            case 3:
                seed = 41;
                break;
            case 4:
                seed = 4;
                break;
            case 5:
                seed = 3;
                break;
            case 6:
                seed = 20;
                break;
            case 7:
                seed = 42;
                break;
            case 8:
                seed = 0;
                break;
            case 9:
                seed = 31;
                break;
            case 10:
                seed = 28;
                break;
            case 11:
                seed = 34;
                break;
            case 12:
                seed = 29;
                break;
            case 13:
                seed = 26;
                break;
            case 14:
                seed = 2;
                break;
            case 15:
                seed = 40;
                break;
            case 16:
                seed = 12;
                break;
            case 17:
                seed = 61;
                break;
            case 18:
                seed = 62;
                break;
            case 19:
                seed = 16;
                break;
            case 20:
                seed = 51;
                break;
            case 21:
                seed = 22;
                break;
            case 22:
                seed = 60;
                break;
            case 23:
                seed = 47;
                break;
            case 24:
                seed = 14;
                break;
            case 25:
                seed = 63;
                break;
            case 26:
                seed = 55;
                break;
            case 27:
                seed = 7;
                break;
            case 28:
                seed = 9;
                break;
            case 29:
                seed = 53;
                break;
            case 30:
                seed = 58;
                break;
            case 31:
                seed = 56;
                break;
            case 32:
                seed = 6;
                break;
            case 33:
                seed = 18;
                break;
            case 34:
                seed = 54;
                break;
            case 35:
                seed = 59;
                break;
            case 36:
                seed = 37;
                break;
            case 37:
                seed = 52;
                break;
            case 38:
                seed = 24;
                break;
            case 39:
                seed = 27;
                break;
            case 40:
                seed = 19;
                break;
            case 41:
                seed = 49;
                break;
            case 42:
                seed = 45;
                break;
            case 43:
                seed = 30;
                break;
            case 44:
                seed = 43;
                break;
            case 45:
                seed = 17;
                break;
            case 46:
                seed = 10;
                break;
            case 47:
                seed = 15;
                break;
            case 48:
                seed = 32;
                break;
            case 49:
                seed = 50;
                break;
            case 50:
                seed = 36;
                break;
            case 51:
                seed = 33;
                break;
            case 52:
                seed = 21;
                break;
            case 53:
                seed = 38;
                break;
            case 54:
                seed = 48;
                break;
            case 55:
                seed = 44;
                break;
            case 56:
                seed = 1;
                break;
            case 57:
                seed = 46;
                break;
            case 58:
                seed = 13;
                break;
            case 59:
                seed = 35;
                break;
            case 60:
                seed = 57;
                break;
            case 61:
                seed = 5;
                break;
            case 62:
                seed = 8;
                break;
            default:
                seed = 25;
                break;
        }
        int offset = seed;
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            // Group 0 comes from bits 35 to 41 and group 5 from bits 0 to 6. Each group is reduced
            // by the seed modulo 128: a group of 10 with a seed of 39 gives -29, which is
            // corrected to 99.
            int key = (int) (encoded >>> 7 * (5 - i) & 127L) - offset;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) pending).toCharArray();
        // Keys are applied cyclically, so character 6 reuses keys[0]. A zero key ends the loop and
        // the remaining characters stay as stored; if keys[2] is zero, only the first two
        // characters change.
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        // The result goes to names only. cache still holds the pending String until a resolve
        // method replaces it with the resolved object.
        names[index] = new String(chars);
        return (index);
    }

    /**
     * Matches declared fields only, by equal name and identical type. Inherited fields are left to
     * the callers' class walks. Returns null when nothing matches.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field field;
        Field[] fields;
        for (int i = 0; i < (fields = clazz.getDeclaredFields()).length; i++) {
            field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return (field);
            }
        }
        return (null);
    }

    /**
     * Checks the given type first, then its superinterfaces depth first, returning the first match
     * found.
     */
    private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
        Field field;
        if ((field = findField(clazz, name, type)) != null) {
            return (field);
        }
        Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found;
                if ((found = findFieldInInterfaces(interfaces[i], name, type)) != null) {
                    return (found);
                }
            }
        }
        return (null);
    }

    /**
     * Matches declared methods by name, identical return type and identical parameter types in
     * order. Classes are compared by identity, so a primitive type never matches its wrapper. np
     * must not exceed the length of ptypes.
     */
    private static Method findMethod(Class clazz, String name, Class type, int np, Class[] ptypes) {
        Method method;
        Method[] methods;
        for (int i = 0; i < (methods = clazz.getDeclaredMethods()).length; i++) {
            method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == type) {
                Class[] params;
                if ((params = method.getParameterTypes()).length == np) {
                    int j = 0;
                    while (true) {
                        if (j >= np) {
                            return (method);
                        }
                        if (params[j] != ptypes[j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
        }
        return (null);
    }

    /**
     * Same depth-first order as findFieldInInterfaces: the given type, then each superinterface in
     * declaration order.
     */
    private static Method findMethodInInterfaces(Class clazz, String name, Class type, int np, Class[] ptypes) {
        Method method;
        if ((method = findMethod(clazz, name, type, np, ptypes)) != null) {
            return (method);
        }
        Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found;
                if ((found = findMethodInInterfaces(interfaces[i], name, type, np, ptypes)) != null) {
                    return (found);
                }
            }
        }
        return (null);
    }

    // The first character of the name selects the member kind: field get, set, static get or static set,
    // otherwise a virtual, static or special method.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long encoded) {
        int kind = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            if (kind == 199 || kind == 76 || kind == '¤' || kind == 66) {
                Class owner;
                // Lookups use the declaring class reported by reflection, not the spec owner. A
                // member found on a superclass or interface is therefore looked up where it is
                // declared.
                String memberName = (field = resolveField(encoded)).getName();
                owner = field.getDeclaringClass();
                Class fieldType = field.getType();
                if (kind == 199) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 76) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '¤') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            } else {
                Class owner;
                String memberName = (method = resolveMethod(encoded)).getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 80) {
                    handle = lookup.findVirtual(owner = method.getDeclaringClass(), memberName, methodType);
                } else if (kind == '£') {
                    handle = lookup.findStatic(owner = method.getDeclaringClass(), memberName, methodType);
                } else {
                    // Every kind not matched above reaches findSpecial, with the declaring class
                    // passed as its own special caller.
                    handle = lookup.findSpecial(owner = method.getDeclaringClass(), memberName, methodType, owner);
                }
            }
            // Every call site passes the encoded key as its last argument. Dropping a long at that
            // position lets the member handle ignore it: for a site typed (Object,long)Object, a
            // getter typed (Object)int becomes (Object,long)int.
            return (MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE));
        } catch (Exception e) {
            // The message joins the exception class, whichever member was resolved (or " null "
            // when resolution itself failed) and the exception text. The original exception is not
            // kept as a cause.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * parameters holds every argument of the call that triggered linking, and the last one is the
     * boxed encoded key.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] parameters) {
        try {
            long encoded = (Long) parameters[parameters.length - 1];
            MethodHandle handle = createHandle(lookup, site, name, type, encoded);
            // After retargeting, later calls through this site go straight to the member handle
            // without resolving again. Only this first call has to be finished by hand below.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Spreads the collected arguments back into separate positions, key included, which
            // the dropped long slot absorbs.
            return (handle.asSpreader(Object[].class, parameters.length).invoke(parameters));
        } catch (Throwable thrown) {
            // rethrow lets a checked throwable from the member propagate unchanged without being
            // declared or wrapped.
            throw rethrow(thrown);
        }
    }

    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The bootstrap handle has type (Lookup, MutableCallSite, String, MethodType,
            // Object[])Object. The first four arguments are bound here, and the call-site
            // arguments are collected into the trailing Object[].
            MethodHandle handle = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            // explicitCastArguments adapts the Object return and argument types to the site's
            // exact type, as setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (site);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(message.toString(), e);
        }
    }

    private Object getPrimaryValue() {
        // getObject receives null here and in getSecondaryValue.
        return (primary.getObject(null));
    }

    /**
     * Static bridge that lets other classes read the primary accessor's value from a given
     * instance.
     */
    static Object readPrimary(DynamicAccessor text) {
        return (text.getPrimaryValue());
    }

    private Object getSecondaryValue() {
        return (secondary.getObject(null));
    }

    static Object readSecondary(DynamicAccessor text) {
        return (text.getSecondaryValue());
    }

    /**
     * Both accessors take their names from the linked constants, using the same long argument with
     * different int arguments. constant0 and constant1 keep separate cached call sites but share
     * one bootstrap handle.
     */
    public DynamicAccessor() {
        super(Settings.ACCESSOR);
        primary = newFieldRefOfType(constant0(1196, 335120246243304L), false, valueType);
        secondary = newFieldRefOfType(constant1(1197, 335120246243304L), false, valueType);
    }

    /**
     * The unchecked cast to the erased type variable throws x as it is, checked or not. The method
     * never returns normally, so callers write throw rethrow(x) to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Records one lazy linkage outcome, either a value or the LinkageError raised while producing
     * it.
     */
    private static final class CallSiteLinkage {
        /**
         * Cells 0 and 2 hold the call sites used by constant0 and constant1. Cells 1 and 3 hold
         * the bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored outcome win. Threads that lose the race discard
         * theirs and get the winner's, so a failure also sticks for every later caller.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again on every call, and linking is never retried.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap, then requires a CallSite whose target type equals arguments[2],
         * the MethodType the callers pass. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object expected = arguments[2];
                if (!((CallSite) result).getTarget().type().equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup, and
                // arguments[2] must be a Class. The identity handle then casts the bootstrap's
                // result to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> resultType = (Class<?>) arguments[2];
                Object boot = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity(resultType).invoke(boot);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is.
         * Otherwise the exception type picks the error, with IncompatibleClassChangeError as the
         * default. For example, a NoSuchMethodException without a cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept on the nested class for its own
         * callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Links cell 0 once, then calls the site's target. invokeExact needs the target type to be
     * exactly (int,long)String, which CallSiteLinkage.site has already checked against
     * constantType.
     */
    private static String constant0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                MethodType type = constantType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle0();
                Object site = CallSiteLinkage.site(bootstrap, lookup, "", type);
                linked = CallSiteLinkage.keep(0, site, (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, (Object) null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds, once, a static method on this class with the type from bootstrapType0. Reflective
     * failures are stored as LinkageErrors through CallSiteLinkage.failure.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodType type = bootstrapType0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object handle = lookup.findStatic(DynamicAccessor.class, "", type);
                linked = CallSiteLinkage.keep(1, handle, (LinkageError) null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, (Object) null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (Object) null, error);
            }
        }
        return ((MethodHandle) linked.get());
    }

    private static MethodType bootstrapType0() {
        // Same parameter order as createCallSite, and a return type of CallSite, as
        // CallSiteLinkage.site requires.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return (MethodType.methodType(CallSite.class, parameters));
    }

    private static MethodType constantType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return (MethodType.methodType(String.class, parameters));
    }

    /**
     * Same steps as constant0, but it caches its own call site in cell 2 while reusing the
     * bootstrap handle from cell 1.
     */
    private static String constant1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodType type = constantType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle0();
                Object site = CallSiteLinkage.site(bootstrap, lookup, "", type);
                linked = CallSiteLinkage.keep(2, site, (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, (Object) null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds, once, the static method with the type from invokeType and caches it in cell 3.
     * createCallSite depends on it for every new site.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                MethodType type = invokeType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object handle = lookup.findStatic(DynamicAccessor.class, "", type);
                linked = CallSiteLinkage.keep(3, handle, (LinkageError) null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(3, (Object) null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, (Object) null, error);
            }
        }
        return ((MethodHandle) linked.get());
    }

    private static MethodType invokeType() {
        // The order must match createCallSite, which binds the first four arguments and collects
        // the call arguments into the trailing Object[].
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return (MethodType.methodType(Object.class, parameters));
    }
}

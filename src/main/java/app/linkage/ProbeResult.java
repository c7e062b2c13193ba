/*
 * Wraps a target object from the current session's key layout and exposes it as a UUID or a
 * display name; the UUID path fetches strings at run time through indirect linkage. The static
 * part keeps two five-slot arrays and a five-cell table of CallLinkage records. The arrays hold
 * each slot's raw entry, later replaced by the resolved reflection object, and its XOR-decoded
 * text. The records memoize each looked-up handle or call site, or the linkage error met while
 * getting it. Member access runs from bootstrapSite through bootstrapCall and bootstrapMember into
 * resolveField or resolveMethod, which decode slots and load classes through resolveClass; the
 * static initializer fills the arrays first.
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ProbeResult extends ReflectiveBridge {
    /**
     * Decoded text per slot; a non-null entry tells decodeSlot the slot is done and must not be
     * decoded again.
     */
    private static final String[] names = new String[5];
    /**
     * Raw entry per slot: a String until resolved, then overwritten with the Class, Field or
     * Method it names, so later lookups return that object directly.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Builds a result around whatever KeyDispatcher.dispatch returns for the current session's key
     * layout and the four given strings.
     */
    public static ProbeResult of(String p0, String p1, String p2, String p3) {
        return new ProbeResult(KeyDispatcher.dispatch(GameSession.current().keyLayout, p0, p1, p2, p3));
    }
     /**
      * Hands the target to ReflectiveBridge; the methods below read it back as the inherited
      * target field.
      */
     public ProbeResult(Object target) {
        super(target);
     }
    /**
     * Reads the target's stored value from the current key layout and turns it into a UUID.
     */
    public UUID loadUuid() {
        String read = GameSession.current().keyLayout.lookupValue(target);
        // The catch only passes a GameException through unchanged via unwrap.
        try {
            // An empty read falls back to a fixed UUID string produced by decodeString0.
            if (read.equals("")) {
                return UUID.fromString(decodeString0(5314, 302933996826227L));
            }
        } catch (GameException ex) {
            throw unwrap(ex);
        }
        // Pattern and replacement both come from runtime decoding; UUID.fromString throws
        // IllegalArgumentException if the rewritten text is not a valid UUID.
        return UUID.fromString(read.replaceFirst(decodeString1(5315, 302933996826227L), decodeString2(5316, 302933996826227L)));
    }
    /**
     * The display text comes straight from the key layout for this target; nothing is cached here.
     */
    public String describe() {
        return GameSession.current().keyLayout.lookupName(target);
    }
    /**
     * One-shot record of a linkage outcome, either a value or the LinkageError met while producing
     * it, so a failed link fails the same way on every later call instead of being retried.
     */
    private static final class CallLinkage {
        /**
         * Cells by fixed role: 0 holds the bootstrap handle, 2 the site-producing handle, and 1, 3
         * and 4 the call sites of the three decode methods.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds while the cell is empty, so when threads race each one gets
         * the winner's record back from get, not necessarily the one it built.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the remembered error, so callers see the original linkage failure rather than a
         * null value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with lookup, name and type as args[0] to args[2] and checks the
         * result as the JVM checks an invokedynamic bootstrap: it must be a CallSite whose target
         * type equals the requested type args[2].
         */
        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective lookup exception to the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and
         * anything else IncompatibleClassChangeError.
         */
        static LinkageError linkFailure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * Throws any Throwable, checked ones included, without declaring it: the cast to T is
         * erased, so the compiler sees only a RuntimeException. The return type just lets callers
         * write throw passThrow(...).
         */
        static <T extends Throwable> RuntimeException passThrow(Throwable value) throws T {
            throw (T) value;
        }
    }

    /**
     * Creates a MutableCallSite whose first target collects every call argument into an Object[].
     * It forwards that array, after lookup, site, name and type, to the bootstrap handle, so the
     * first call runs the linking step that swaps in the real target.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = bootstrapHandle()
                .asCollector(Object[].class, type.parameterCount());
            // Binding the four leading parameters leaves a handle that takes only the collected
            // argument array.
            target = MethodHandles.insertArguments(target, 0, lookup, site, name, type);
            // explicitCastArguments adapts the Object return and the collected parameters to the
            // site's exact type, which setTarget requires.
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception ex) {
            // Any failure while building the target is reported as unchecked, with the site name
            // and type in the message.
            throw new RuntimeException( "" + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * Finds a static method of ProbeResult with bootstrapType's signature once and memoizes the
     * handle, or the error, in cell 0.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                    ProbeResult.class, "", bootstrapType());
                linkage = CallLinkage.keep(0, handle, null);
            } catch (ReflectiveOperationException ex) {
                // A reflective failure is stored converted to its LinkageError form; a
                // LinkageError raised directly is stored as it is.
                linkage = CallLinkage.keep(0, null, CallLinkage.linkFailure(ex));
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(0, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Signature of bootstrapCall: lookup, mutable site, name, type and the collected call
     * arguments, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class, MutableCallSite.class, String.class,
            MethodType.class, Object[].class
        });
    }

    /**
     * Same memo pattern as bootstrapHandle, in cell 2, for a static method with siteType's shape.
     */
    private static MethodHandle siteHandle() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ProbeResult.class, "", siteType());
                linkage = CallLinkage.keep(2, handle, null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(2, null, CallLinkage.linkFailure(ex));
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(2, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The standard invokedynamic bootstrap shape: Lookup, name and MethodType in, CallSite out.
     */
    private static MethodType siteType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    /**
     * Every decode call site must have exactly this type, (int, long) to String; linkSite rejects
     * a site whose target differs.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links a call site once through siteHandle and linkSite, keeping it or its LinkageError in
     * cell 1, then invokes its target. invokeExact needs the String cast and the (int, long)
     * arguments to match decodeType exactly.
     */
    private static String decodeString0(int index, long encoded) {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, CallLinkage.linkSite(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(1, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable ex) {
            // Whatever the target throws is rethrown unchanged, checked exceptions included.
            throw CallLinkage.passThrow(ex);
        }
    }

    /**
     * Same steps as decodeString0, memoized in cell 3, so its call site is linked separately.
     */
    private static String decodeString1(int index, long encoded) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.linkSite(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable ex) {
            throw CallLinkage.passThrow(ex);
        }
    }

    /**
     * Same steps as decodeString0, memoized in cell 4.
     */
    private static String decodeString2(int index, long encoded) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.linkSite(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable ex) {
            throw CallLinkage.passThrow(ex);
        }
    }

    /**
     * Runs on the first call through a site. The trailing long key picks the member, and the
     * resolved handle replaces the site's target so later calls go straight to it. This first call
     * is then completed by spreading the collected arguments into that handle.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup,
            MutableCallSite site, String name, MethodType type, Object[] extraArgs) {
        try {
            // The key must be the last call argument, boxed as Long; anything else throws
            // ClassCastException, which is rethrown unchanged.
            long encoded = ((Long) extraArgs[extraArgs.length - 1]).longValue();
            MethodHandle target = bootstrapMember(lookup, site, name, type, encoded);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The handle from bootstrapMember keeps a trailing long parameter, so the spread
            // array, key included, still matches its arity.
            return target.asSpreader(Object[].class, extraArgs.length).invoke(extraArgs);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // The first character of the call-site name selects the kind of member access.
    private static MethodHandle bootstrapMember(MethodHandles.Lookup lookup, MutableCallSite site,
            String name, MethodType type, long encoded) {
        // V, Ü, Z and Ù select instance getter, instance setter, static getter and static setter;
        // Á selects a virtual method, Î a static one, and any other character falls to
        // findSpecial.
        char opcode = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (opcode == 'V' || opcode == 'Ü' || opcode == 'Z' || opcode == 'Ù') {
                // The Field only supplies declaring class, name and type; the handle comes from
                // the given lookup, so its access checks apply.
                field = resolveField(encoded);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (opcode == 'V') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (opcode == 'Ü') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (opcode == 'Z') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                // Method handles are looked up by declaring class, name and the exact return and
                // parameter types of the resolved Method.
                method = resolveMethod(encoded);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(
                    method.getReturnType(), method.getParameterTypes());
                if (opcode == 'Á') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (opcode == 'Î') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    // findSpecial uses the owner itself as the special caller, so the lookup needs
                    // private access to the owner.
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // Appends an ignored long parameter so the handle's parameters match the site type,
            // whose last parameter is the key; e.g. an (Owner)int getter under site type
            // (Owner,long)int gets the long at index 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // Lookup failures become unchecked, naming the exception class, the member if one was
            // resolved, and the exception text.
            throw new RuntimeException(ex.getClass().getName() + " : "
                        + (field != null ? field.toString() : (method != null ? method.toString() : " null "))
                        + " : " + ex.toString());
        }
    }

    // Decodes the cached string of the slot addressed by the upper bits, once.
    private static int decodeSlot(long encoded) {
        // Bits 46 and up give the slot index; with five slots only 0 to 4 index the arrays, larger
        // values throw ArrayIndexOutOfBoundsException.
        int index = (int) (encoded >>> 46);
        // A slot already decoded, or one whose cache entry is no longer a String, is returned
        // untouched, so decoded text and resolved objects are not overwritten.
        if (names[index] != null) {
            return index;
        }
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        // Bits 42 to 47 pick an offset from the table below; selector 63, the only value not
        // listed, takes the default.
        int selector = (int) (encoded >>> 42 & 63);
        int shift;
        switch(selector) {
            case 0: shift = 60; break;
            case 1: shift = 7; break;
            case 2: shift = 61; break;
            case 3: shift = 31; break;
            case 4: shift = 54; break;
            case 5: shift = 53; break;
            case 6: shift = 51; break;
            case 7: shift = 29; break;
            case 8: shift = 24; break;
            case 9: shift = 49; break;
            case 10: shift = 3; break;
            case 11: shift = 8; break;
            case 12: shift = 62; break;
            case 13: shift = 14; break;
            case 14: shift = 13; break;
            case 15: shift = 52; break;
            case 16: shift = 4; break;
            case 17: shift = 40; break;
            case 18: shift = 0; break;
            case 19: shift = 6; break;
            case 20: shift = 28; break;
            case 21: shift = 58; break;
            case 22: shift = 59; break;
            case 23: shift = 17; break;
            case 24: shift = 47; break;
            case 25: shift = 45; break;
            case 26: shift = 56; break;
            case 27: shift = 38; break;
            case 28: shift = 46; break;
            case 29: shift = 36; break;
            case 30: shift = 10; break;
            case 31: shift = 37; break;
            case 32: shift = 11; break;
            case 33: shift = 35; break;
            case 34: shift = 1; break;
            case 35: shift = 42; break;
            case 36: shift = 16; break;
            case 37: shift = 26; break;
            case 38: shift = 18; break;
            case 39: shift = 39; break;
            case 40: shift = 41; break;
            case 41: shift = 34; break;
            case 42: shift = 23; break;
            case 43: shift = 22; break;
            case 44: shift = 19; break;
            case 45: shift = 44; break;
            case 46: shift = 48; break;
            case 47: shift = 63; break;
            case 48: shift = 21; break;
            case 49: shift = 32; break;
            case 50: shift = 12; break;
            case 51: shift = 5; break;
            case 52: shift = 33; break;
            case 53: shift = 43; break;
            case 54: shift = 50; break;
            case 55: shift = 57; break;
            case 56: shift = 20; break;
            case 57: shift = 27; break;
            case 58: shift = 15; break;
            case 59: shift = 9; break;
            case 60: shift = 2; break;
            case 61: shift = 25; break;
            case 62: shift = 55; break;
            default: shift = 30; break;
        }
        // Splits bits 0 to 41 into six 7-bit groups, highest first, and subtracts the offset
        // modulo 128; e.g. a group of 5 with offset 7 gives -2, then 126.
        int[] key = new int[6];
        for (int i = 0; i < 6; i ++) {
            int value = (int) (encoded >>> 7 * (5 - i) & 127) - shift;
            if (value < 0) {
                value += 128;
            }
            key[i] = value;
        }
        // XORs the cached text with the six key values repeating; a zero key value stops the loop
        // and leaves the remaining characters as they were.
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i ++) {
            int value = key[i % key.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // Storing the text marks the slot as decoded for every later call.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Same unchecked rethrow as CallLinkage.passThrow, used by bootstrapCall so failures surface
     * with their original type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Returns its argument unchanged; callers use it to rethrow a caught GameException as it is.
     */
    private static GameException unwrap(GameException ex) {
        return ex;
    }
    /**
     * Matches only fields declared directly on the class, with the exact name and the exact type
     * by identity; a subtype or supertype does not match.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class, then each of its interfaces depth-first, returning the first field found
     * with that name and type.
     */
    private static Field findInheritedField(Class<?> current, String name, Class<?> type) {
        Field field = findDeclaredField(current, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i ++) {
                field = findInheritedField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * A slot that already holds a Field is returned at once; otherwise the decoded entry is parsed
     * and the class hierarchy searched, and the found Field replaces the string in the slot.
     */
    private static Field resolveField(long encoded) {
        int index = decodeSlot(encoded);
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        // Entry layout: owner id, field name and type id, separated by '\b'.
        String data = names[index];
        int separator1 = data.indexOf((char) 8);
        // Owner and type ids are base-36 numbers, each itself a key that resolveClass decodes and
        // loads.
        Class<?> owner = resolveClass(Long.parseLong(data.substring(0, separator1), 36));
        int separator2 = data.indexOf((char) 8, separator1 + 1);
        String name = data.substring(separator1 + 1, separator2);
        Class<?> fType = resolveClass(Long.parseLong(data.substring(separator2 + 1), 36));
        Class<?> current = owner;
        // Each round checks the current class's own fields, then its interfaces, then moves to the
        // superclass.
        for (; ; ) {
            Field field = findDeclaredField(current, name, fType);
            if (field != null) {
                cache[index] = field;
                return field;
            }
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i ++) {
                    field = findInheritedField(interfaces[i], name, fType);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                }
            }
            // Once java.lang.Object has been searched without a match, the lookup ends with an
            // unchecked exception naming owner, type and field name.
            String superName = current.getName();
            if (superName.equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName())
                    .append(' ').append(fType.getName()).append(' ').append(name);
                throw new RuntimeException(buffer.toString());
            }
            // A class with no superclass before Object is reached, such as an interface, continues
            // the walk from the class resolved from a fixed key.
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(217795556431175L);
            }
        }
    }

    /**
     * Loads the class named by a decoded slot with Class.forName and caches the Class in place of
     * the string; slots already holding a Class, such as slot 1, return it without loading.
     */
    private static Class<?> resolveClass(long encoded) {
        int index = decodeSlot(encoded);
        Object cached = cache[index];
        try {
            if (cached instanceof String) {
                Class<?> resolved = Class.forName(names[index]);
                cache[index] = resolved;
                return resolved;
            }
         } catch (Exception ex) {
            // Load failures become a RuntimeException carrying only the original exception's text,
            // without it as cause.
            throw new RuntimeException(ex.toString());
         }
        return (Class<?>) cached;
    }

    /**
     * Matches only methods declared directly on the class, with the exact name, return type and
     * parameter types compared by identity.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> retType, int pCount, Class<?>[] pTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == retType) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == pCount) {
                    boolean match = true;
                    for (int i = 0; i < pCount; i ++) {
                        if (params[i] != pTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the class, then each of its interfaces depth-first, returning the first matching
     * method.
     */
    private static Method findInheritedMethod(Class<?> current, String name, Class<?> retType, int pCount, Class<?>[] pTypes) {
        Method method = findDeclaredMethod(current, name, retType, pCount, pTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i ++) {
                method = findInheritedMethod(interfaces[i], name, retType, pCount, pTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A slot that already holds a Method is returned at once; otherwise the entry is parsed, the
     * superclass chain is searched first and the interfaces second, and the found Method is cached
     * in the slot.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeSlot(encoded);
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        // Entry layout: owner id, method name, parameter type ids and the return type id last.
        String data = names[index];
        int separator1 = data.indexOf((char) 8);
        Class<?> owner = resolveClass(Long.parseLong(data.substring(0, separator1), 36));
        int separator2 = data.indexOf((char) 8, separator1 + 1);
        String name = data.substring(separator1 + 1, separator2);
        // Counts the '\b' marks after the name; each id must end with one, so "A\bR\b" after the
        // name gives a count of 2: one parameter, then the return type.
        int paramCount = -1;
        int nextIndex = separator2;
        do {
            paramCount++;
            nextIndex++;
        } while ((nextIndex = data.indexOf((char) 8, nextIndex)) > -1);
        Class<?>[] params = new Class<?>[paramCount - 1];
        int paramIndex = separator2 + 1;
        Class<?> retType = null;
        // Every id is resolved into retType and all but the last are also copied into params, so
        // retType ends up as the last id.
        for (int i = 0; i < paramCount; i ++) {
            nextIndex = data.indexOf((char) 8, paramIndex);
            retType = resolveClass(Long.parseLong(data.substring(paramIndex, nextIndex), 36));
            if (i < params.length) {
                params[i] = retType;
            }
            paramIndex = nextIndex + 1;
        }
        // First pass: methods declared on the owner and then each superclass, up to and including
        // java.lang.Object.
        Class<?> current = owner;
        for (; ; ) {
            Method method = findDeclaredMethod(current, name, retType, params.length, params);
            if (method != null) {
                cache[index] = method;
                return method;
            }
            String superName = current.getName();
            if (superName.equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                // When the chain ends before Object, as for an interface owner, the class behind a
                // fixed key is resolved and the first pass stops.
                resolveClass(217795556431175L);
                break;
            }
        }
        // Second pass: the interfaces of the owner and of each superclass, each searched
        // depth-first.
        current = owner;
        for (; ; ) {
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i ++) {
                    Method method = findInheritedMethod(interfaces[i], name, retType, params.length, params);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }
            String superName = current.getName();
            if (superName.equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(217795556431175L);
            }
        }
        // No match in either pass ends with an unchecked exception naming owner, return type,
        // method name and parameter types.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName())
                .append(' ').append(retType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < params.length; ) {
            buffer.append(params[i].getName());
            if (++i < params.length) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    /**
     * Sets the starting raw entries: slots 0, 2, 3 and 4 get strings to decode, while slot 1 gets
     * int.class with its name filled in, so decodeSlot skips it.
     */
    private static void initNames() {
        cache[0] = (Object) ("");
        cache[1] = (Object) (int.class);
        names[1] = "java/lang/Integer";
        cache[2] = (Object) ("");
        cache[3] = (Object) ("");
        cache[4] = (Object) ("");
    }

    static {
        // Runs when the class initializes, before any static lookup method can run, so the slots
        // are filled before the first use.
        initNames();
    }
}

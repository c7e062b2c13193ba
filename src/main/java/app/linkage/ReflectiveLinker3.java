/*
 * Resolves fields and methods at run time from packed long keys and links them into mutable call
 * sites; each instance is also a small data model holding a name and a key string. A site built by
 * bootstrap first routes to invokeLinked, which reads the key from the trailing argument, gets a
 * handle from createHandle and installs it as the site's target, so later calls skip resolution.
 * decodeIndex turns a key into a table index and decodes that slot's text into names once.
 * resolveClass, resolveMethod and resolveField then parse the text and replace the cache slot with
 * what they find. Helper handles live in the Linkage cells, where the first stored value or error
 * per cell is kept.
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

public class ReflectiveLinker3 implements DataModel {
    public boolean isPrimary() {
        return this.primary;
    }

    /**
     * True only for objects built by the one-argument constructor, whose key comes from
     * decodeString.
     */
    private final boolean primary;
    private final String name;
    /**
     * Each slot holds raw entry text until resolution replaces it with a Class, Method or Field.
     * The instanceof String test is how every resolver tells an unresolved slot from a resolved
     * one.
     */
    private static final Object[] cache;
    private final String symbol;
    /**
     * Decoded entry text by index; a non-null slot tells decodeIndex that the index needs no more
     * work.
     */
    private static final String[] names;
    /**
     * Static array exposed only through getScratch and setScratch.
     */
    private static int[] scratch;

    /**
     * Fills all five slots before any lookup. Slot 1 already holds a Class and its names entry is
     * preset, so decodeIndex returns 1 at once and resolveClass hands back that Class without
     * loading anything.
     */
    private static void initStrings() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    static {
        // Both tables have five slots, so decodeIndex accepts only keys whose top bits give 0 to
        // 4. Any larger index throws ArrayIndexOutOfBoundsException.
        cache = new Object[5];
        names = new String[5];
        initStrings();
        if (ReflectiveLinker3.getScratch() != null) {
            ReflectiveLinker3.setScratch(new int[5]);
        }
    }

    // Installs a call site that resolves its real target on the first invocation.
    private static final CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Binds lookup, the call site itself, the name and the type as the first four
            // arguments of the resolver handle. The call's own arguments are collected into one
            // Object[], so every call shape funnels into the single resolver signature.
            final MethodHandle delegate = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, callSite, name, type });
            // explicitCastArguments adapts the Object return and parameters to the site's exact
            // type; setTarget rejects a handle of any other type with WrongMethodTypeException.
            callSite.setTarget(MethodHandles.explicitCastArguments(delegate, type));
            return callSite;
        }
        catch (Exception e) {
            // Wraps any failure with the site name and type so that the failing call point can be
            // told apart.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // The last argument carries the encoded key of the member to link.
    private static final Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] argumentArray) {
        try {
            // Unboxes the trailing Long key. If the last argument is not a Long, the
            // ClassCastException is rethrown unchanged by the catch below.
            final long encodedValue = (long)argumentArray[argumentArray.length - 1];
            final MethodHandle value = createHandle(lookup, callSite, name, type, encodedValue);
            // Retargets the site before this first result is computed, so later calls go straight
            // to the linked member without running the resolver again.
            callSite.setTarget(MethodHandles.explicitCastArguments(value, type));
            // Spreads the collected array back into separate arguments for this first call. The
            // key is still among them, and the long parameter that createHandle appended absorbs
            // it.
            return value.asSpreader(Object[].class, argumentArray.length).invoke(argumentArray);
        }
        catch (Throwable throwable) {
            // sneakyThrow rethrows the original throwable unwrapped, checked or not, without a
            // throws clause here.
            throw sneakyThrow(throwable);
        }
    }

    // The first character of the call site name selects the kind of member access.
    private static final MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long encodedValue) {
        // The selector is read before any resolution, so an empty name fails with
        // StringIndexOutOfBoundsException outside the try block.
        final char char1 = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;

            // Four selector characters mean a field: D gives an instance getter, A an instance
            // setter, b a static getter, and the remaining one a static setter.
            if (char1 == 'D' || char1 == 'A' || char1 == 'b' || char1 == '\u00fd') {
                field = resolveField(encodedValue);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name2 = field.getName();
                final Class<?> type2 = field.getType();
                if (char1 == 'D') {
                    handle = lookup.findGetter(declaringClass, name2, type2);
                }
                else if (char1 == 'A') {
                    handle = lookup.findSetter(declaringClass, name2, type2);
                }
                else if (char1 == 'b') {
                    handle = lookup.findStaticGetter(declaringClass, name2, type2);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name2, type2);
                }
            }
            else {
                method = resolveMethod(encodedValue);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name2 = method.getName();
                // Rebuilds the lookup type from the method's reflective return and parameter
                // types, so the handle matches the resolved method exactly.
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == 'Z') {
                    handle = lookup.findVirtual(declaringClass, name2, methodType);
                }
                else if (char1 == '\u00eb') {
                    handle = lookup.findStatic(declaringClass, name2, methodType);
                }
                else {
                    // findSpecial needs the lookup to be allowed to act as that caller class;
                    // otherwise it throws IllegalAccessException, which the catch below reports.
                    handle = lookup.findSpecial(declaringClass, name2, methodType, declaringClass);
                }
            }
            // Inserts an ignored long parameter at the site's last position so the handle takes
            // the trailing key. For example, an instance getter of type (Owner)T on a site of type
            // (Owner,long)T has parameterCount 2, so the long goes in at index 1, giving
            // (Owner,long)T.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName());
            sb.append(" : ");

            // Names the field or method resolved before the failure, or " null " when resolution
            // itself threw.
            sb.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Looks up the resolver handle once and keeps it in Linkage cell 0. A lookup failure is stored
     * as a LinkageError, and get throws it on this call and on every later one.
     */
    private static final MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker3.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(0, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static final MethodType bootstrapType() {
        // Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same parameter
        // list as invokeLinked.
        final Class<?>[] array = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, null };
        array[4] = Object[].class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * On first use, links a call site of type (int,long)String through the site bootstrap from
     * cell 2 and keeps it in cell 1; each call then invokes the site's current target with the two
     * arguments.
     */
    private static final String decodeString(final int index, final long encodedValue) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Linkage.site accepts the result only if it is a CallSite whose target type
                // equals decodeStringType, and the cell stores it only if that check passes.
                linkage = Linkage.keep(1, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, so the int and long arguments
            // and the String cast must stay as written.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, encodedValue);
        }
        catch (Throwable throwable) {
            // Linkage.pass rethrows the failure as it is, without wrapping it.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses the same caching pattern as bootstrapHandle, but in cell 2 and for a
     * (Lookup,String,MethodType)CallSite bootstrap.
     */
    private static final MethodHandle siteBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker3.class, "", siteBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static final MethodType siteBootstrapType() {
        // Standard bootstrap shape: lookup, site name and site type, returning the CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static final MethodType decodeStringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    // Lazily linked values; the first stored result or error of each cell wins.
    private static final class Linkage
    {
        /**
         * Three cells: 0 holds the resolver handle, 1 the string call site and 2 the site
         * bootstrap handle; the array length limits the indices to these.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        /**
         * When non-null, get throws this instead of returning value.
         */
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<Linkage>(3);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final Linkage keep(final int index, final Object o, final LinkageError linkageError) {
            // compareAndSet installs only into an empty cell, so threads racing on first use all
            // read back the same first-stored Linkage.
            Linkage.cells.compareAndSet(index, null, new Linkage(o, linkageError));
            return Linkage.cells.get(index);
        }

        final Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap and returns its result only if it is a CallSite whose target type
         * equals args[2], the requested type. Errors pass through unchanged; any other throwable
         * becomes a BootstrapMethodError.
         */
        static final Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object invokeWithArguments = bootstrap.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error linkageError) {
                throw linkageError;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Demands at least two bootstrap parameters with a Lookup first, then converts the
         * bootstrap's result to the class in args[2] through an identity handle; a result of the
         * wrong type fails and becomes a BootstrapMethodError.
         */
        static final Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error linkageError) {
                throw linkageError;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is; otherwise access, method and field failures become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static final LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the root cause, or the exception itself when it has none, so the stack trace
            // still shows the original failure.
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * The generic throws clause lets a caller write throw pass(t) while t escapes unchanged;
         * the RuntimeException return type exists only so that throw statement compiles.
         */
        @SuppressWarnings("unchecked")
        static final <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Takes the key as given and marks the entry as not primary.
     */
    public ReflectiveLinker3(final String name, final String symbol) {
        this.name = name;
        this.symbol = symbol;
        this.primary = false;
    }

    public ReflectiveLinker3(final String name) {
        this.name = name;
        // Primary entries take their key from decodeString with fixed arguments.
        this.symbol = decodeString(1914, 340327303481413L);
        this.primary = true;
    }

    @Override
    public String getKey() {
        return this.symbol;
    }

    @Override
    public String getName8() {
        return this.name;
    }

    /**
     * Turns a key into a Class. On first use it loads the class by its decoded name and caches the
     * Class in the slot, so later calls skip Class.forName.
     */
    private static final Class resolveClass(final long n) {
        final Object o = null;
        final int decodeIndex = decodeIndex(n);
        final Object o2 = ReflectiveLinker3.cache[decodeIndex];
        try {
            // A String slot means the class is not yet loaded; any other content is returned as
            // the cached Class.
            if (o2 instanceof String) {
                final Class class1 = Class.forName(ReflectiveLinker3.names[decodeIndex]);
                ReflectiveLinker3.cache[decodeIndex] = class1;
                return class1;
            }
        }
        catch (Exception ex) {
            // Load failures such as ClassNotFoundException become a RuntimeException that carries
            // only the exception's text, not the exception as cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class)o2;
    }

    // Decrypts the entry selected by the key once and returns its index.
    private static int decodeIndex(final long n) {
        // Bits 46 and up select the table index; for example, a key equal to 3L << 46 selects
        // index 3.
        final int n2 = (int)(n >>> 46);
        // Already decoded, so each index is decoded at most once.
        if (ReflectiveLinker3.names[n2] != null) {
            return n2;
        }
        final Object o = ReflectiveLinker3.cache[n2];
        // A resolved slot holds a Class, Method or Field and has no text left to decode.
        if (!(o instanceof String)) {
            return n2;
        }
        // Bits 42 to 47 form a six-bit selector. The switch maps each selector value from 0 to 63
        // to a subtraction amount, and the value 63 takes the default branch.
        final int n3 = (int)(n >>> 42 & 0x3FL);
        int n4;
        switch (n3) {
            case 0: {
                n4 = 38;
                break;
            }
            case 1: {
                n4 = 43;
                break;
            }
            case 2: {
                n4 = 41;
                break;
            }
            case 3: {
                n4 = 35;
                break;
            }
            case 4: {
                n4 = 4;
                break;
            }
            case 5: {
                n4 = 45;
                break;
            }
            case 6: {
                n4 = 51;
                break;
            }
            case 7: {
                n4 = 21;
                break;
            }
            case 8: {
                n4 = 57;
                break;
            }
            case 9: {
                n4 = 50;
                break;
            }
            case 10: {
                n4 = 18;
                break;
            }
            case 11: {
                n4 = 27;
                break;
            }
            case 12: {
                n4 = 48;
                break;
            }
            case 13: {
                n4 = 37;
                break;
            }
            case 14: {
                n4 = 16;
                break;
            }
            case 15: {
                n4 = 59;
                break;
            }
            case 16: {
                n4 = 7;
                break;
            }
            case 17: {
                n4 = 1;
                break;
            }
            case 18: {
                n4 = 31;
                break;
            }
            case 19: {
                n4 = 15;
                break;
            }
            case 20: {
                n4 = 29;
                break;
            }
            case 21: {
                n4 = 5;
                break;
            }
            case 22: {
                n4 = 2;
                break;
            }
            case 23: {
                n4 = 54;
                break;
            }
            case 24: {
                n4 = 22;
                break;
            }
            case 25: {
                n4 = 58;
                break;
            }
            case 26: {
                n4 = 13;
                break;
            }
            case 27: {
                n4 = 42;
                break;
            }
            case 28: {
                n4 = 6;
                break;
            }
            case 29: {
                n4 = 32;
                break;
            }
            case 30: {
                n4 = 62;
                break;
            }
            case 31: {
                n4 = 20;
                break;
            }
            case 32: {
                n4 = 28;
                break;
            }
            case 33: {
                n4 = 60;
                break;
            }
            case 34: {
                n4 = 30;
                break;
            }
            case 35: {
                n4 = 23;
                break;
            }
            case 36: {
                n4 = 55;
                break;
            }
            case 37: {
                n4 = 52;
                break;
            }
            case 38: {
                n4 = 53;
                break;
            }
            case 39: {
                n4 = 61;
                break;
            }
            case 40: {
                n4 = 47;
                break;
            }
            case 41: {
                n4 = 10;
                break;
            }
            case 42: {
                n4 = 36;
                break;
            }
            case 43: {
                n4 = 8;
                break;
            }
            case 44: {
                n4 = 44;
                break;
            }
            case 45: {
                n4 = 49;
                break;
            }
            case 46: {
                n4 = 14;
                break;
            }
            case 47: {
                n4 = 39;
                break;
            }
            case 48: {
                n4 = 11;
                break;
            }
            case 49: {
                n4 = 34;
                break;
            }
            case 50: {
                n4 = 46;
                break;
            }
            case 51: {
                n4 = 3;
                break;
            }
            case 52: {
                n4 = 63;
                break;
            }
            case 53: {
                n4 = 9;
                break;
            }
            case 54: {
                n4 = 17;
                break;
            }
            case 55: {
                n4 = 19;
                break;
            }
            case 56: {
                n4 = 26;
                break;
            }
            case 57: {
                n4 = 24;
                break;
            }
            case 58: {
                n4 = 0;
                break;
            }
            case 59: {
                n4 = 25;
                break;
            }
            case 60: {
                n4 = 33;
                break;
            }
            case 61: {
                n4 = 40;
                break;
            }
            case 62: {
                n4 = 12;
                break;
            }
            default: {
                n4 = 56;
                break;
            }
        }
        final int[] array = new int[6];
        // Splits the low 42 bits into six 7-bit groups, highest group first, and subtracts the
        // amount from each modulo 128. For example, a group of 5 with an amount of 9 gives 5 - 9 +
        // 128 = 124.
        for (int i = 0; i < 6; ++i) {
            final int n5 = (int)(n >>> 7 * (5 - i) & 0x7fL) - n4;
            array[i] = ((n5 < 0) ? (n5 + 128) : n5);
        }
        final char[] charArray = ((String)o).toCharArray();
        // XORs each character with the group values in turn, repeating every six characters. The
        // loop stops at the first zero group, so every character from there on stays unchanged.
        for (int j = 0; j < charArray.length; ++j) {
            final int n6 = array[j % array.length];
            if (n6 == 0) {
                break;
            }
            charArray[j] = (char)(charArray[j] ^ n6);
        }
        // Only names gets the decoded text; the cache slot stays a String, so callers still see
        // the entry as unresolved.
        ReflectiveLinker3.names[n2] = new String(charArray);
        return n2;
    }

    // The entry holds the owner, the method name, the parameter types and the return type, separated by '\b'.
    private static final Method resolveMethod(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = ReflectiveLinker3.cache[decodeIndex];
        if (o instanceof String) {
            // Each type field in the text is a base-36 class key that resolveClass resolves.
            final String s = ReflectiveLinker3.names[decodeIndex];
            final int index = s.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int index2 = s.indexOf(8, index + 1);
            final String methodName = s.substring(index + 1, index2);
            int i = -1;
            int n2 = index2;
            // Counts the separators after the name's separator; the loop runs one pass past the
            // last one. For example, two parameter types and a return type, each followed by a
            // separator, leave i at 3 and parameterCount at 2.
            do {
                ++i;
                ++n2;
            } while ((n2 = s.indexOf(8, n2)) > -1);
            final int parameterCount = i - 1;
            final Class[] parameterTypes = new Class[parameterCount];
            Class<?> returnType = null;
            int n3 = index2 + 1;
            // Each pass parses one type field. The last one parsed is kept as returnType, and the
            // earlier ones fill parameterTypes in order.
            for (int j = 0; j < i; ++j) {
                final int index3 = s.indexOf(8, n3);
                returnType = resolveClass(Long.parseLong(s.substring(n3, index3), 36));
                if (j < parameterCount) {
                    parameterTypes[j] = returnType;
                }
                n3 = index3 + 1;
            }
            // First searches the methods declared on each class up the superclass chain, matching
            // name, return type and exact parameter classes.
            Class superclass = owner;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(superclass, methodName, returnType, parameterCount, parameterTypes);
                if (declaredMethod != null) {
                    ReflectiveLinker3.cache[decodeIndex] = declaredMethod;
                    return declaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                // A null superclass, as for an interface owner, ends the class search after a
                // fixed class key has been resolved.
                if (superclass == null) {
                    superclass = (resolveClass(238166411079594L));
                    break;
                }
            }
            // The second pass walks the same chain and searches each class's interfaces
            // recursively, so an interface method is returned only when no class in the chain
            // declares a match.
            Class interfaceOwner = owner;
            while (true) {
                final Class[] interfaces = interfaceOwner.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        final Method methodInHierarchy = findMethodInHierarchy(interfaces[k], methodName, returnType, parameterCount, parameterTypes);
                        if (methodInHierarchy != null) {
                            ReflectiveLinker3.cache[decodeIndex] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (interfaceOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                interfaceOwner = interfaceOwner.getSuperclass();
                if (interfaceOwner != null) {
                    continue;
                }
                // When the chain ends before Object, the walk continues from the class given by
                // the fixed key.
                interfaceOwner = resolveClass(238166411079594L);
            }
            // No match was found. The message lists the owner, return type, name and parameter
            // types, and the slot stays a String, so the next call searches again.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');
            int l = 0;
            while (l < parameterCount) {
                sb.append(parameterTypes[l].getName());
                ++l;
                if (l < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // Returns the Method cached by an earlier call.
        return (Method)o;
    }

    /**
     * Returns the first method declared directly on owner whose name, return type and parameter
     * classes are identical, in order. No widening or subtype matching is done.
     */
    private static final Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method[] declaredMethods = owner.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(name) && declaredMethods[i].getReturnType() == returnType) {
                final Class<?>[] declaredTypes = declaredMethods[i].getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int j = 0;
                    while (true) {
                        // Reached once every parameter has matched, which happens at once when
                        // there are no parameters.
                        if (j >= parameterCount) {
                            return declaredMethods[i];
                        }
                        if (declaredTypes[j] != parameterTypes[j]) {
                            break;
                        }
                        ++j;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches an interface and then its superinterfaces depth-first; the first match in
     * declaration order wins.
     */
    private static final Method findMethodInHierarchy(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method declaredMethod = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }

    // The entry holds the owner, the field name and the field type, separated by '\b'.
    private static final Field resolveField(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = ReflectiveLinker3.cache[decodeIndex];
        if (o instanceof String) {
            final String s = ReflectiveLinker3.names[decodeIndex];
            final int index = s.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int index2 = s.indexOf(8, index + 1);
            final String fieldName = s.substring(index + 1, index2);
            final int n2 = index2 + 1;
            // The field type key runs to the end of the text, so no separator follows it.
            final Class<?> fieldType = resolveClass(Long.parseLong(s.substring(n2), 36));
            Class superclass = owner;
            // Unlike method lookup, each class is checked for a declared field and then for its
            // interfaces before the walk moves to the superclass.
            while (true) {
                final Field declaredField = findDeclaredField(superclass, fieldName, fieldType);
                if (declaredField != null) {
                    ReflectiveLinker3.cache[decodeIndex] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (fieldInHierarchy != null) {
                            ReflectiveLinker3.cache[decodeIndex] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                if (superclass != null) {
                    continue;
                }
                // Past the chain's end, the walk continues from the class given by the fixed key.
                superclass = (resolveClass(238166411079594L));
            }
            // On failure the slot stays a String, so the next call repeats the whole search.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(fieldType.getName());
            sb.append(' ');
            sb.append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        // Returns the Field cached by an earlier resolution.
        return (Field)o;
    }

    /**
     * Matches only fields declared on owner itself with the same name and an identical type class.
     */
    private static final Field findDeclaredField(final Class owner, final String name, final Class type) {
        final Field[] declaredFields = owner.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(name) && declaredFields[i].getType() == type) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * Checks owner first, then each superinterface depth-first.
     */
    private static final Field findFieldInHierarchy(final Class owner, final String name, final Class type) {
        final Field declaredField = findDeclaredField(owner, name, type);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, type);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }

    public static void setScratch(final int[] scratch) {
        // Stores the given array reference itself, so later changes by the caller show through
        // getScratch.
        ReflectiveLinker3.scratch = scratch;
    }

    public static int[] getScratch() {
        return ReflectiveLinker3.scratch;
    }

    /**
     * Same unchecked rethrow as Linkage.pass; invokeLinked uses it to let any failure from linking
     * or from the first call escape unwrapped.
     */
    @SuppressWarnings("unchecked")
    private static final <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }
}

/*
 * Holds a plain record of title, display name, weight, limit and an enabled flag, plus static
 * machinery that resolves class members from packed long keys and links call sites to them.
 * decodeIndex unmasks a slot of the classNames/cache tables. resolveClass, resolveField and
 * resolveMethod parse that text and replace the cache entry with the loaded Class, Field or
 * Method, and resolveHandle turns the member into a method handle. linkCallSite builds a
 * MutableCallSite whose first call goes to the handle from bootstrapHandle0; bootstrap, which has
 * that handle's type, installs the resolved handle as the site's target so that later calls skip
 * resolution. toString gets its text pieces through lazily created call sites kept in
 * LinkageCell's shared array.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class IndyLinker {

    /**
     * classNames holds each slot's unmasked text once decodeIndex has run. cache holds the slot's
     * masked String until resolveClass, resolveField or resolveMethod replaces it with the loaded
     * Class, Field or Method.
     */
    private double weight;    private String displayName;    private String title;    private double limit;    private boolean enabled;    private final static String[] classNames;
    private final static Object[] cache;

    static {
        // Both tables have five slots. A key whose index is 5 or more fails with
        // ArrayIndexOutOfBoundsException, and initTables must run only after both arrays exist.
        classNames = new String[5];
        cache = new Object[5];
        initTables();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getTitle() {
        return this.title;
    }

    public double getWeight() {
        return this.weight;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Slot 1 is prefilled: its text is set and its cache entry is int.class. For that slot
     * decodeIndex returns early and resolveClass returns int without loading anything. The other
     * slots start as masked strings.
     */
    private static void initTables() {
        cache[0] = "";
        Object intClass = int.class;
        classNames[1] = "java/lang/Integer";
        cache[1] = intClass;
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Scans one class's own declared methods for an exact match on name, return type and parameter
     * types. n must equal the parameter count, and array must hold at least n entries. Returns
     * null rather than throwing when nothing matches.
     */
    private static Method findDeclaredMethod(final Class baseClass, final String methodName, final Class returnType, final int n, final Class[] array) {
        final Method[] declaredMethods = baseClass.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    int j;
                    // j reaches n only when every parameter type matched. A break leaves j below
                    // n, and that candidate is skipped.
                    for (j = 0; j < n; ++j) {
                        if (parameterTypes[j] != array[j]) {
                            break;
                        }
                    }
                    if (j >= n) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries the class itself, then recurses depth-first through its interfaces and their
     * superinterfaces, and returns the first hit. Superclasses are not visited here; resolveMethod
     * walks them itself.
     */
    private static Method findMethod(final Class original, final String s, final Class clazz, final int n, final Class[] array) {
        Method declaredMethod = findDeclaredMethod(original, s, clazz, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = original.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                declaredMethod = findMethod(interfaces[i], s, clazz, n, array);
                if (declaredMethod != null) {
                    return declaredMethod;
                }
            }
        }
        return null;
    }

    /**
     * Types are compared with ==, so a field whose type is a subtype, supertype or boxed form of
     * the requested type does not match.
     */
    private static Field findDeclaredField(final Class baseClass, final String str, final Class type) {
        final Field[] declaredFields = baseClass.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(str) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks the class's own fields first, then recurses depth-first through its interfaces and
     * returns the first match, or null.
     */
    private static Field findField(final Class original, final String s, final Class clazz) {
        Field declaredField = findDeclaredField(original, s, clazz);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = original.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                declaredField = findField(interfaces[i], s, clazz);
                if (declaredField != null) {
                    return declaredField;
                }
            }
        }
        return null;
    }

    // Unmasks the table entry whose index is packed into the key and caches the plain text.
    private static int decodeIndex(final long key) {
        // The top 18 bits (bit 46 and up) are the slot index, so the key 1L << 46 selects slot 1.
        final int index = (int)(key >>> 46);
        // A slot that is already unmasked returns at once, so the XOR pass below runs at most once
        // per slot in a single thread.
        if (IndyLinker.classNames[index] != null) {
            return index;
        }
        // If the cache entry is no longer a String, it already holds a resolved object and there
        // is no text to unmask.
        if (!(IndyLinker.cache[index] instanceof String)) {
            return index;
        }
        // Bits 42 to 47 choose one of 64 offsets from the switch. Cases cover 0 to 62, and
        // selector 63 takes the default.
        final int selector = (int)(key >>> 42 & 0x3FL);
        int seed = 0;
        switch (selector) {
            case 0: {
                seed = 25;
                break;
            }
            case 1: {
                seed = 37;
                break;
            }
            case 2: {
                seed = 22;
                break;
            }
            case 3: {
                seed = 35;
                break;
            }
            case 4: {
                seed = 55;
                break;
            }
            case 5: {
                seed = 49;
                break;
            }
            case 6: {
                seed = 19;
                break;
            }
            case 7: {
                seed = 45;
                break;
            }
            case 8: {
                seed = 14;
                break;
            }
            case 9: {
                seed = 59;
                break;
            }
            case 10: {
                seed = 24;
                break;
            }
            case 11: {
                seed = 4;
                break;
            }
            case 12: {
                seed = 41;
                break;
            }
            case 13: {
                seed = 61;
                break;
            }
            case 14: {
                seed = 8;
                break;
            }
            case 15: {
                seed = 40;
                break;
            }
            case 16: {
                seed = 20;
                break;
            }
            case 17: {
                seed = 1;
                break;
            }
            case 18: {
                seed = 39;
                break;
            }
            case 19: {
                seed = 12;
                break;
            }
            case 20: {
                seed = 3;
                break;
            }
            case 21: {
                seed = 38;
                break;
            }
            case 22: {
                seed = 11;
                break;
            }
            case 23: {
                seed = 26;
                break;
            }
            case 24: {
                seed = 54;
                break;
            }
            case 25: {
                seed = 51;
                break;
            }
            case 26: {
                seed = 23;
                break;
            }
            case 27: {
                seed = 52;
                break;
            }
            case 28: {
                seed = 31;
                break;
            }
            case 29: {
                seed = 33;
                break;
            }
            case 30: {
                seed = 21;
                break;
            }
            case 31: {
                seed = 63;
                break;
            }
            case 32: {
                seed = 57;
                break;
            }
            case 33: {
                seed = 53;
                break;
            }
            case 34: {
                seed = 44;
                break;
            }
            case 35: {
                seed = 29;
                break;
            }
            case 36: {
                seed = 17;
                break;
            }
            case 37: {
                seed = 15;
                break;
            }
            case 38: {
                seed = 58;
                break;
            }
            case 39: {
                seed = 32;
                break;
            }
            case 40: {
                seed = 9;
                break;
            }
            case 41: {
                seed = 18;
                break;
            }
            case 42: {
                seed = 2;
                break;
            }
            case 43: {
                seed = 62;
                break;
            }
            case 44: {
                seed = 5;
                break;
            }
            case 45: {
                seed = 13;
                break;
            }
            case 46: {
                seed = 42;
                break;
            }
            case 47: {
                seed = 6;
                break;
            }
            case 48: {
                seed = 56;
                break;
            }
            case 49: {
                seed = 34;
                break;
            }
            case 50: {
                seed = 43;
                break;
            }
            case 51: {
                seed = 27;
                break;
            }
            case 52: {
                seed = 50;
                break;
            }
            case 53: {
                seed = 30;
                break;
            }
            case 54: {
                seed = 7;
                break;
            }
            case 55: {
                seed = 60;
                break;
            }
            case 56: {
                seed = 46;
                break;
            }
            case 57: {
                seed = 10;
                break;
            }
            case 58: {
                seed = 48;
                break;
            }
            case 59: {
                seed = 0;
                break;
            }
            case 60: {
                seed = 28;
                break;
            }
            case 61: {
                seed = 16;
                break;
            }
            case 62: {
                seed = 36;
                break;
            }
            default: {
                seed = 47;
                break;
            }
        }
        final int delta = seed;
        // Builds six masks from the low 42 bits in 7-bit groups, highest group first (i = 0 reads
        // bits 35 to 41). Each group has the offset subtracted and is wrapped into 0 to 127. For
        // example, a group of 10 with offset 25 gives -15, which is stored as 113.
        final int[] mask = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int value = (int)(key >>> 7 * (5 - i) & 0x7FL) - delta;
            mask[i] = ((value >= 0) ? value : (value + 128));
        }
        final char[] charArray = ((String)IndyLinker.cache[index]).toCharArray();
        // XORs the characters with the six masks in turn, cycling. A zero mask stops the loop and
        // leaves the remaining characters as stored.
        for (int j = 0; j < charArray.length; ++j) {
            final int maskValue = mask[j % mask.length];
            if (maskValue == 0) {
                break;
            }
            charArray[j] ^= maskValue;
        }
        // Setting classNames marks the slot as done, which the early return above relies on.
        IndyLinker.classNames[index] = new String(charArray);
        return index;
    }

    /**
     * On first use, loads the class named by the slot's unmasked text and replaces the cache entry
     * with the Class; later calls return that Class directly. Class.forName needs a binary name
     * and uses this class's defining loader. Any failure becomes a RuntimeException that carries
     * only the original exception's toString, with no cause attached.
     */
    private static Class resolveClass(final long key) {
        final int index = decodeIndex(key);
        final Object o = IndyLinker.cache[index];
        try {
            if (o instanceof String) {
                final Class loaded = Class.forName(IndyLinker.classNames[index]);
                IndyLinker.cache[index] = loaded;
                return loaded;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }

    // Entry layout: owner key, field name and type key, separated by char 8; keys are base 36.
    private static Field resolveField(final long key) {
        final int index = decodeIndex(key);
        final Object o = IndyLinker.cache[index];
        if (o instanceof String) {
            final String s = IndyLinker.classNames[index];
            // The first separator ends the owner key. The owner and the field type are each
            // separate slots, resolved recursively through resolveClass from their base-36 keys.
            final int ownerEnd = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = s.indexOf(8, nameStart);
            final String fieldName = s.substring(nameStart, nameEnd);
            final Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd + 1), 36));
            Class current = owner;
            // Walks from the owner up its superclass chain. For each class it checks that class's
            // own fields, then its interfaces, and caches the first match in the slot.
            while (true) {
                final Field declaredField = findDeclaredField(current, fieldName, fieldType);
                if (declaredField != null) {
                    IndyLinker.cache[index] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field field = findField(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            IndyLinker.cache[index] = field;
                            return field;
                        }
                    }
                }
                // Stops after java.lang.Object has been checked; if nothing matched, the exception
                // below is thrown.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // When getSuperclass returns null, the search continues from the class held in a
                // fixed table entry instead of ending.
                if (current != null) {
                    continue;
                }
                current = resolveClass(268649590128819L);
            }
            final StringBuffer sb = new StringBuffer();
            // The message names the owner, the field type and the field name. No cause is
            // attached.
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)o;
    }

    // Entry layout: owner key, method name, parameter type keys and the return type key last,
    // each followed by char 8; keys are base 36.
    private static Method resolveMethod(final long key) {
        final int index = decodeIndex(key);
        final Object o = IndyLinker.cache[index];
        if (o instanceof String) {
            final String s = IndyLinker.classNames[index];
            final int ownerEnd = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = s.indexOf(8, nameStart);
            final String methodName = s.substring(nameStart, nameEnd);
            // Counts the separators after the name. Each pass finds one more char 8, so typeCount
            // ends as the number of type keys, with the last one the return type. For example,
            // owner, name, two parameter keys and a return key, each followed by a separator, give
            // typeCount 3 and two parameter slots. With no parameters, typeCount is 1 and the
            // array is empty.
            int pos = nameEnd;
            int typeCount = -1;
            do {
                ++typeCount;
                ++pos;
            } while ((pos = s.indexOf(8, pos)) > -1);
            final Class[] parameterTypes = new Class[typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every key is resolved into returnType, and the first typeCount - 1 are also stored
            // as parameters. The value left after the loop is therefore the last key, the return
            // type.
            for (int i = 0; i < typeCount; ++i) {
                final int end = s.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            // First pass looks only at declared methods, from the owner up to java.lang.Object.
            while (true) {
                final Method declaredMethod = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
                if (declaredMethod != null) {
                    IndyLinker.cache[index] = declaredMethod;
                    return declaredMethod;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // If the chain ends in null before reaching Object, the fixed table entry is
                // resolved (loaded and cached) but this pass still ends.
                if (current == null) {
                    resolveClass(268649590128819L);
                    break;
                }
            }
            Class inspected = owner;
            // Second pass checks the interfaces of the owner and of each superclass, searched
            // depth-first by findMethod. Unlike the first pass, a null superclass switches to the
            // fixed table entry and the search goes on.
            while (true) {
                final Class[] interfaces = inspected.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method method = findMethod(interfaces[j], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (method != null) {
                            IndyLinker.cache[index] = method;
                            return method;
                        }
                    }
                }
                if (inspected.getName().equals("java.lang.Object")) {
                    break;
                }
                inspected = inspected.getSuperclass();
                if (inspected == null) {
                    inspected = resolveClass(268649590128819L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // Builds the message in a Java-like signature form: owner, return type, name, then the
            // parameter types comma-separated in parentheses.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int k = 0;
            while (k < parameterTypes.length) {
                sb.append(parameterTypes[k].getName());
                if (++k < parameterTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }

    // The first character of the call site name selects field getter/setter or method handle kind.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String str, final MethodType type, final long n) {
        Method resolveMethod = null;
        Field resolveField = null;
        final char kind = str.charAt(0);
        try {
            MethodHandle methodHandle;
            // Kinds 'ô' and 'x' give an instance getter and setter, and 'J' and 'ª' give a static
            // getter and setter. Any other first character resolves a method instead of a field.
            if (kind == '\u00f4' || kind == 'x' || kind == 'J' || kind == '\u00aa') {
                resolveField = resolveField(n);
                final Class declaringClass = resolveField.getDeclaringClass();
                final String fieldName = resolveField.getName();
                final Class fieldType = resolveField.getType();
                if (kind == '\u00f4') {
                    methodHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
                }
                else if (kind == 'x') {
                    methodHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
                }
                else if (kind == 'J') {
                    methodHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }
            else {
                resolveMethod = resolveMethod(n);
                final Class ownerClass = resolveMethod.getDeclaringClass();
                final String methodName = resolveMethod.getName();
                final MethodType methodType = MethodType.methodType(resolveMethod.getReturnType(), resolveMethod.getParameterTypes());
                // 'F' gives a virtual handle and 'U' a static one. Any other character uses
                // findSpecial with the owner as the special caller, which the lookup must be
                // allowed to act as.
                if (kind == 'F') {
                    methodHandle = lookup.findVirtual(ownerClass, methodName, methodType);
                }
                else if (kind == 'U') {
                    methodHandle = lookup.findStatic(ownerClass, methodName, methodType);
                }
                else {
                    methodHandle = lookup.findSpecial(ownerClass, methodName, methodType, ownerClass);
                }
            }
            // The call site's last parameter is the long key. dropArguments adds an ignored long
            // at that position so the handle takes the site's full argument list. For example, a
            // virtual (Foo,int)int handle for an (Foo,int,long)int site gets the long added at
            // index 2.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            // The message holds the exception class, then the member being linked (or " null " if
            // resolution itself failed), then the exception text.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((resolveField != null) ? resolveField.toString() : ((resolveMethod != null) ? resolveMethod.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }

    /**
     * Called on a site's first invocation with the site's actual arguments, whose last element is
     * the long key. It resolves the handle and installs it as the site's target, cast to the site
     * type, so later calls skip this method. It then invokes the handle once with the same
     * arguments to produce this call's result.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final Object[] arguments) {
        try {
            final MethodHandle resolveHandle = resolveHandle(lookup, callSite, s, methodType, (long)arguments[arguments.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            return resolveHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t) {
            // Any Throwable, checked or not, leaves unchanged and unwrapped.
            throw rethrow(t);
        }
    }

    private static CallSite linkCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // The initial target is the bootstrapHandle0 handle with lookup, site, name and type
            // bound as its first four arguments. The site's own arguments are collected into an
            // Object[]. explicitCastArguments adapts the Object result back to the site's type.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, callSite, s, methodType }), methodType));
            return callSite;
        }
        catch (Exception cause) {
            // The message starts with " : ", then the site name and type, and keeps the original
            // exception as its cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), cause);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle bootstrapHandle0() {
        // Looks up a static handle of bootstrapType0 in this class once and stores it, or the
        // LinkageError, in cell 0. A failure is kept and rethrown by get on every later call
        // rather than retried.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(IndyLinker.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = LinkageCell.keep(0, null, LinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(0, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType0() {
        final Class<MethodHandles.Lookup> clazz = (Class<MethodHandles.Lookup>)MethodHandles.Lookup.class;
        final Class<?> clazz2 = (Class<?>)MutableCallSite.class;
        final Class<String> clazz3 = String.class;
        final Class<MethodType> clazz4 = (Class<MethodType>)MethodType.class;
        final Class<?> clazz5 = Object[].class;
        final Class[] array = new Class[5];
        array[0] = clazz;
        array[1] = clazz2;
        array[2] = clazz3;
        array[3] = clazz4;
        array[4] = clazz5;
        // Builds (Lookup, MutableCallSite, String, MethodType, Object[]) -> Object, the same shape
        // as bootstrap's signature.
        return MethodType.methodType(Object.class, (Class<?>[])array);
    }

    public IndyLinker(final String title, final String displayName, final double weight, final double limit, final boolean enabled) {
        this.title = title;
        this.displayName = displayName;
        this.weight = weight;
        this.limit = limit;
        this.enabled = enabled;
    }

    private static String toStringPart3(final int i, final long n) {
        // Cell 5 holds this part's call site. It is built once from bootstrapHandle1's handle with
        // type (int,long)String, and each later call invokes the site's current target.
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String; the String cast and the int and long
            // arguments supply that shape, otherwise WrongMethodTypeException is thrown.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable ex) {
            // pass rethrows whatever the target threw, unchanged.
            throw LinkageCell.pass(ex);
        }
    }

    private static String toStringPart1(final int i, final long n) {
        // Uses cell 3. Cells 0 and 2 hold bootstrap handles, so the five parts use cells 1, 3, 4,
        // 5 and 6. Two users of one index would share whatever was stored there first.
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    private static MethodType linkSiteType() {
        final Class<MethodHandles.Lookup> clazz = (Class<MethodHandles.Lookup>)MethodHandles.Lookup.class;
        final Class<String> clazz2 = String.class;
        final Class<MethodType> clazz3 = (Class<MethodType>)MethodType.class;
        final Class[] array = new Class[3];
        array[0] = clazz;
        array[1] = clazz2;
        array[2] = clazz3;
        // Builds (Lookup, String, MethodType) -> CallSite, the usual shape of an invokedynamic
        // bootstrap method, which linkCallSite has.
        return MethodType.methodType(CallSite.class, (Class<?>[])array);
    }

    private static MethodHandle bootstrapHandle1() {
        // Shared by all five toString parts and kept in cell 2. Like bootstrapHandle0, it caches
        // the first outcome, whether a handle or an error.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(IndyLinker.class, "", linkSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType stringSiteType() {
        final Class<Integer> clazz = (Class<Integer>)Integer.TYPE;
        final Class[] array = new Class[2];
        array[0] = clazz;
        array[1] = Long.TYPE;
        // Builds (int, long) -> String. LinkageCell.site compares the returned site's target type
        // against this value.
        return MethodType.methodType(String.class, (Class<?>[])array);
    }

    private static String toStringPart0(final int i, final long n) {
        // Uses cell 1, the first of the five part cells.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(1, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    private static String toStringPart2(final int i, final long n) {
        // Uses cell 4.
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    private static String toStringPart4(final int i, final long n) {
        // Uses cell 6, the last slot of the seven-cell array.
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    public double getLimit() {
        return this.limit;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setWeight(final double weight) {
        this.weight = weight;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setLimit(final double limit) {
        this.limit = limit;
    }

    @Override
    public int hashCode() {
        // Hashes all five fields in a fixed order. weight and limit are boxed to Double, so 0.0
        // and -0.0 hash differently.
        return Objects.hash(this.title, this.displayName, this.weight, this.limit, this.enabled);
    }

    @Override
    public String toString() {
        // Interleaves five fetched pieces with the field values: piece, title, quote, piece,
        // displayName, quote, piece, weight, piece, limit, piece, enabled, then a closing brace.
        // Every piece gets the same long and its own code from 3200 to 3204.
        return new StringBuilder().append(toStringPart0(3200, 305998189045566L)).append(this.title).append('\'').append(toStringPart1(3201, 305998189045566L)).append(this.displayName).append('\'').append(toStringPart2(3202, 305998189045566L)).append(this.weight).append(toStringPart3(3203, 305998189045566L)).append(this.limit).append(toStringPart4(3204, 305998189045566L)).append(this.enabled).append('}').toString();
    }

    /**
     * Write-once holder for a lazily linked value or the LinkageError that linking raised. It is
     * stored in a shared seven-slot atomic array at indices the callers choose.
     */
    private static final class LinkageCell
    {
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;
        
        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static LinkageCell keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet from null means the first store wins. Every caller, including racing
            // ones, gets the stored cell back, so one index never ends up with both a value and a
            // different error.
            LinkageCell.cells.compareAndSet(index, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(index);
        }
        
        /**
         * Rethrows the same stored error object on each call, so a failed link fails the same way
         * every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes a bootstrap handle with (lookup, name, type) and requires a CallSite back whose
         * target type equals arguments[2]. Errors pass through unchanged, and any other failure
         * becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first. The bootstrap's result is
                // passed through identity on the class at arguments[2], which casts it to that
                // type or throws.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
            // anything else maps to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Attaches the underlying cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Same unchecked-cast rethrow as IndyLinker.rethrow, so the caller's throw statement
            // never completes normally.
            throw (T) thrown;
        }
        
        static {
            // Seven slots, indices 0 to 6, each written at most once through keep.
            cells = new AtomicReferenceArray<LinkageCell>(7);
        }
    }
}

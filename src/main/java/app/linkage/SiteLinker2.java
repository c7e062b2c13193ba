/*
 * Binds call sites on demand to fields and methods described by packed, XOR-encoded strings.
 * bootstrap gives each site a first target that collects its arguments and forwards them to
 * linkCallSite. linkCallSite takes the long key from the last argument, resolves the Field or
 * Method by reflection, and picks a MethodHandle kind from the first character of the site name.
 * It then installs that handle as the new target and runs it once. Two five-slot static tables are
 * shared throughout: resolvedCache holds an encoded String or the resolved Class, Field or Method,
 * and decodedStrings holds each slot's decoded text. The nested CallLinkage caches handles and
 * call sites, failures included.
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

public class SiteLinker2 extends LinkBase {
    /**
     * Decoded text per slot, filled lazily by decodeIndex; once an entry is non-null, that slot is
     * never decoded again.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Built once in the constructor and read only through the private getters below.
     */
    private Invoker primaryAccessor;
    private Invoker secondaryAccessor;
    private Invoker tertiaryAccessor;
    /**
     * Per-slot state: a String means the slot is still unresolved, and any other object is the
     * cached Class, Field or Method that later lookups return directly.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Reads through the accessor built in the constructor; secondaryOf exposes this value to code
     * in the package.
     */
    private Object getSecondary() {
        return secondaryAccessor.getObject(null);
    }

    // Resolves a field from its packed "owner\bname\btype" description, searching superclasses and interfaces.
    private static Field resolveField(final long l) {
        // Decodes the slot's text first if needed, and returns the slot index taken from the key's
        // high bits.
        final int n = decodeIndex(l);
        Object o = SiteLinker2.resolvedCache[n];
        // Only an unresolved slot is parsed. Once the Field is cached, the String check fails and
        // the cast at the end returns it.
        if (o instanceof String) {
            final String s = SiteLinker2.decodedStrings[n];
            int index = s.indexOf(8);
            // Class references inside the text are base-36 keys for resolveClass, so "1a" parses
            // to 1*36+10 = 46 and is resolved through the same tables.
            final Class owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            index++;
            int end = s.indexOf(8, index);
            final String substring = s.substring(index, end);
            end++;
            final Class obj = resolveClass(Long.parseLong(s.substring(end), 36));
            // At each level the search checks the class's own declared fields, then each of its
            // interfaces with their superinterfaces, and only then climbs to the superclass.
            Class current = owner;
            while (true) {
                // A match needs both the exact name and the identical field type, so a field with
                // the right name but another type is passed over.
                final Field declaredField = findDeclaredField(current, substring, obj);
                if (declaredField != null) {
                    SiteLinker2.resolvedCache[n] = declaredField;
                    return declaredField;
                }
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, obj);
                        if (fieldInHierarchy != null) {
                            SiteLinker2.resolvedCache[n] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                // Object is the last level checked; reaching it without a match ends the search
                // with an unchecked exception naming the owner, the type and the field.
                if (current.getName().equals("java.lang.Object")) {
                    throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(obj.getName()).append(' ').append(substring).toString());
                }
                current = current.getSuperclass();
                // Interfaces and primitives have no superclass, so the walk continues from a fixed
                // fallback class instead of stopping on null.
                if (current == null) {
                    current = resolveClass(256996468456399L);
                }
            }
        }
        // This is the Field cached by an earlier successful call, so no reflection runs.
        return (Field)o;
    }

    /**
     * Seeds the tables before any lookup. Slots holding a String are decoded and resolved lazily,
     * while slot 1 starts as an already resolved entry.
     */
    private static void initTables() {
        SiteLinker2.resolvedCache[0] = "";
        // int.class is stored directly because Class.forName cannot load a primitive type, and a
        // Class entry makes resolveClass skip loading.
        SiteLinker2.resolvedCache[1] = int.class;
        SiteLinker2.decodedStrings[1] = "java/lang/Integer";
        SiteLinker2.resolvedCache[2] = "";
        SiteLinker2.resolvedCache[3] = "";
        SiteLinker2.resolvedCache[4] = "";
    }

    private Object getTertiary() {
        return this.tertiaryAccessor.getObject(null);
    }

    // The first character of the call site name selects the kind of handle: field getter/setter or method invocation.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite obj, final String s, final MethodType type, final long l) {
        // The selector character works as follows: Ö, Î, Þ and T mean instance getter, instance
        // setter, static getter and static setter. Among methods, b means a virtual call, Ã a
        // static call, and every other character a special call.
        final char char1 = s.charAt(0);
        Field field2 = null;
        Method method2 = null;
        try {
            MethodHandle methodHandle;
            if (char1 != '\u00d6' && char1 != '\u00ce' && char1 != '\u00de' && char1 != 'T') {
                method2 = resolveMethod(l);
                final Class declaringClass = method2.getDeclaringClass();
                final String name = method2.getName();
                // The lookup type is rebuilt from the reflected Method, so it always matches the
                // member that was found.
                final MethodType methodType = MethodType.methodType(method2.getReturnType(), method2.getParameterTypes());
                if (char1 == 'b') {
                    methodHandle = lookup.findVirtual(declaringClass, name, methodType);
                }
                else if (char1 == '\u00c3') {
                    methodHandle = lookup.findStatic(declaringClass, name, methodType);
                }
                else {
                    // findSpecial uses the declaring class as the special caller, so the call
                    // reaches that exact implementation without virtual dispatch.
                    methodHandle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }
            else {
                field2 = resolveField(l);
                final Class obj2 = field2.getDeclaringClass();
                final String name2 = field2.getName();
                final Class type2 = field2.getType();
                if (char1 == '\u00d6') {
                    methodHandle = lookup.findGetter(obj2, name2, type2);
                }
                else if (char1 == '\u00ce') {
                    methodHandle = lookup.findSetter(obj2, name2, type2);
                }
                else if (char1 == '\u00de') {
                    methodHandle = lookup.findStaticGetter(obj2, name2, type2);
                }
                else {
                    methodHandle = lookup.findStaticSetter(obj2, name2, type2);
                }
            }
            // The site's last parameter is the long key, which the member itself does not take.
            // For example, an int instance getter on class C has type (C)int. The site type
            // (C,long)int has two parameters, so a long is dropped at index 1, giving (C,long)int.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // Lookup failures become unchecked exceptions that name the exception class, the
            // member if one was resolved (otherwise " null "), and the message.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((field2 != null) ? field2.toString() : ((method2 != null) ? method2.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }

    /**
     * These static accessors let other code in the package read the private getters' values, given
     * an instance.
     */
    static Object tertiaryOf(final SiteLinker2 siteLinker2) {
        return siteLinker2.getTertiary();
    }

    static Object primaryOf(final SiteLinker2 siteLinker2) {
        return siteLinker2.getPrimary();
    }

    private Object getPrimary() {
        return this.primaryAccessor.getObject(null);
    }

    /**
     * Each accessor is built from text returned by a decode helper, so construction throws if any
     * of those call sites fails to link or decode.
     */
    public SiteLinker2() {
        super(LinkConfig.SITE_LINKER);

        this.tertiaryAccessor = this.newFieldRefOfType(decodeText0(3039, 292698732965943L), true, LinkConfig.SITE_LINKER);

        this.primaryAccessor = this.newFieldRefOfType(decodeText1(3040, 292698732965943L), true, LinkConfig.SITE_LINKER);

        this.secondaryAccessor = this.newFieldRefOfType(decodeText2(3041, 292698732965943L), true, LinkConfig.SITE_LINKER);
    }

    /**
     * Returns the first declared method, in getDeclaredMethods order, whose name, return type and
     * n parameter types all match by identity, or null if none does. Inherited methods are not
     * seen here.
     */
    private static Method findDeclaredMethod(final Class<?> clazz, final String anObject, final Class<?> clazz2, final int n, final Class<?>[] array) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(anObject) && method.getReturnType() == clazz2) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    int i = 0;
                    while (true) {
                        if (i >= n) {
                            return method;
                        }
                        // One mismatched parameter abandons this candidate, and the outer loop
                        // moves on to the next method.
                        if (parameterTypes[i] != array[i]) {
                            break;
                        }
                        ++i;
                    }
                }
            }
        }
        return null;
    }

    // Decodes the packed string for the table index held in the high bits of the key; the remaining bits form the XOR key.
    private static int decodeIndex(final long l) {
        // The top 18 bits give the slot; a value of 5 or more overflows the five-slot tables with
        // an ArrayIndexOutOfBoundsException.
        final int n = (int)(l >>> 46);
        // A slot decoded earlier returns at once, so the XOR step below never runs twice on the
        // same text.
        if (SiteLinker2.decodedStrings[n] != null) {
            return n;
        }
        final Object o;
        // A slot that already holds a resolved object, such as int.class in slot 1, has no text to
        // decode.
        if (!((o = SiteLinker2.resolvedCache[n]) instanceof String)) {
            return n;
        }
        int n2;
        // Bits 42 to 47 pick an offset from this table; selector 63 has no case of its own and
        // takes the default.
        switch ((int)(l >>> 42 & 0x3FL)) {
            default: {
                n2 = 15;
                break;
            }
            case 0: {
                n2 = 37;
                break;
            }
            case 1: {
                n2 = 7;
                break;
            }
            case 2: {
                n2 = 44;
                break;
            }
            case 3: {
                n2 = 61;
                break;
            }
            case 4: {
                n2 = 10;
                break;
            }
            case 5: {
                n2 = 41;
                break;
            }
            case 6: {
                n2 = 48;
                break;
            }
            case 7: {
                n2 = 18;
                break;
            }
            case 8: {
                n2 = 26;
                break;
            }
            case 9: {
                n2 = 20;
                break;
            }
            case 10: {
                n2 = 24;
                break;
            }
            case 11: {
                n2 = 52;
                break;
            }
            case 12: {
                n2 = 9;
                break;
            }
            case 13: {
                n2 = 11;
                break;
            }
            case 14: {
                n2 = 55;
                break;
            }
            case 15: {
                n2 = 1;
                break;
            }
            case 16: {
                n2 = 14;
                break;
            }
            case 17: {
                n2 = 32;
                break;
            }
            case 18: {
                n2 = 30;
                break;
            }
            case 19: {
                n2 = 63;
                break;
            }
            case 20: {
                n2 = 56;
                break;
            }
            case 21: {
                n2 = 33;
                break;
            }
            case 22: {
                n2 = 57;
                break;
            }
            case 23: {
                n2 = 39;
                break;
            }
            case 24: {
                n2 = 35;
                break;
            }
            case 25: {
                n2 = 38;
                break;
            }
            case 26: {
                n2 = 54;
                break;
            }
            case 27: {
                n2 = 50;
                break;
            }
            case 28: {
                n2 = 4;
                break;
            }
            case 29: {
                n2 = 19;
                break;
            }
            case 30: {
                n2 = 53;
                break;
            }
            case 31: {
                n2 = 49;
                break;
            }
            case 32: {
                n2 = 0;
                break;
            }
            case 33: {
                n2 = 2;
                break;
            }
            case 34: {
                n2 = 36;
                break;
            }
            case 35: {
                n2 = 27;
                break;
            }
            case 36: {
                n2 = 45;
                break;
            }
            case 37: {
                n2 = 22;
                break;
            }
            case 38: {
                n2 = 13;
                break;
            }
            case 39: {
                n2 = 46;
                break;
            }
            case 40: {
                n2 = 21;
                break;
            }
            case 41: {
                n2 = 62;
                break;
            }
            case 42: {
                n2 = 16;
                break;
            }
            case 43: {
                n2 = 29;
                break;
            }
            case 44: {
                n2 = 28;
                break;
            }
            case 45: {
                n2 = 5;
                break;
            }
            case 46: {
                n2 = 60;
                break;
            }
            case 47: {
                n2 = 31;
                break;
            }
            case 48: {
                n2 = 6;
                break;
            }
            case 49: {
                n2 = 23;
                break;
            }
            case 50: {
                n2 = 17;
                break;
            }
            case 51: {
                n2 = 8;
                break;
            }
            case 52: {
                n2 = 51;
                break;
            }
            case 53: {
                n2 = 34;
                break;
            }
            case 54: {
                n2 = 25;
                break;
            }
            case 55: {
                n2 = 59;
                break;
            }
            case 56: {
                n2 = 42;
                break;
            }
            case 57: {
                n2 = 12;
                break;
            }
            case 58: {
                n2 = 3;
                break;
            }
            case 59: {
                n2 = 58;
                break;
            }
            case 60: {
                n2 = 40;
                break;
            }
            case 61: {
                n2 = 47;
                break;
            }
            case 62: {
                n2 = 43;
                break;
            }
        }
        // Bits 0 to 41 hold six 7-bit groups, most significant first. Each group minus the offset,
        // wrapped into 0..127, becomes one key value; for example, group 5 with offset 37 gives 5
        // - 37 + 128 = 96.
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            int n3 = (int)(l >>> 7 * (5 - i) & 0x7FL) - n2;
            if (n3 < 0) {
                n3 += 128;
            }
            array[i] = n3;
        }
        final char[] charArray;
        final int length = (charArray = ((String)o).toCharArray()).length;
        for (int j = 0; j < length; ++j) {
            final int n5;
            // Keys repeat every six characters. A zero key ends decoding and leaves that character
            // and all later ones unchanged; for example, a zero third key decodes only characters
            // 0 and 1.
            if ((n5 = array[j % 6]) == 0) {
                break;
            }
            charArray[j] ^= (char)n5;
        }
        // Only the decoded copy is stored; resolvedCache keeps the encoded String until a resolver
        // replaces it.
        SiteLinker2.decodedStrings[n] = new String(charArray);
        return n;
    }

    /**
     * Searches depth-first over an interface and its superinterfaces: the type's own declared
     * fields first, then each superinterface recursively. Returns null when none match.
     */
    private static Field findFieldInHierarchy(final Class<?> clazz, final String s, final Class<?> clazz2) {
        Field declaredField = null;
        Class[] interfaces = null;
        int i = 0;
        declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (i = 0; i < interfaces.length; ++i) {
                if ((declaredField = findFieldInHierarchy(interfaces[i], s, clazz2)) != null) {
                    return declaredField;
                }
            }
        }
        return null;
    }

    // Resolves a method from its packed "owner\bname\bparam...\breturn\b" description; the last listed type is the return type.
    private static Method resolveMethod(final long l) {
        // Follows the same slot protocol as resolveField: decode on first use, then parse and
        // cache, so later calls return the cached Method.
        final int n = decodeIndex(l);
        Object o = SiteLinker2.resolvedCache[n];
        if (o instanceof String) {
            final String s = SiteLinker2.decodedStrings[n];
            int index = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            index++;
            final int end = s.indexOf(8, index);
            final String substring = s.substring(index, end);
            // Counts the separators after the name, starting from -1 so that each one found adds
            // one. If A, B and R each follow the name with a trailing separator, the count is 3.
            int index2 = -1;
            int indexOf = end;
            do {
                ++index2;
                ++indexOf;
            } while ((indexOf = s.indexOf(8, indexOf)) > -1);
            final int n3;
            // Every entry except the last is a parameter, so n3 is zero for a method with no
            // parameters.
            final Class[] array = new Class[n3 = index2 - 1];
            Class returnType = null;
            int n2 = end + 1;
            // Each entry must end with a separator, and returnType ends up holding the last entry
            // parsed.
            for (int i = 0; i < index2; ++i) {
                final int next = s.indexOf(8, n2);
                returnType = resolveClass(Long.parseLong(s.substring(n2, next), 36));
                if (i < n3) {
                    array[i] = returnType;
                }
                n2 = next + 1;
            }
            // First pass: checks only the methods declared by the owner and by each superclass up
            // to Object, without interfaces.
            Class current = owner;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(current, substring, returnType, n3, array);
                if (declaredMethod != null) {
                    SiteLinker2.resolvedCache[n] = declaredMethod;
                    return declaredMethod;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(256996468456399L);
                    break;
                }
            }
            // The second pass is reached only when no class level declares the method. It walks
            // the same chain again and searches each level's interfaces depth-first.
            Class searched = owner;
            while (true) {
                final Class<?>[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInHierarchy = findMethodInHierarchy(interfaces[j], substring, returnType, n3, array);
                        if (methodInHierarchy != null) {
                            SiteLinker2.resolvedCache[n] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass continues from the fallback class, as in resolveField.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(256996468456399L);
                }
            }
            // The message lists owner, return type, name and parameter names, for example
            // "NoSuchMethodException in C int f(long, int)".
            final StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(substring).append('(');
            int k = 0;
            while (k < n3) {
                buffer.append(array[k].getName());
                if (++k < n3) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method)o;
    }

    static Object secondaryOf(final SiteLinker2 siteLinker2) {
        return siteLinker2.getSecondary();
    }

    /**
     * This is a bootstrap in the standard (Lookup, name, type) form. The site's first target is
     * not the member but the linking step, fixed to this site's lookup, name and type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector packs all site arguments, trailing key included, into one Object[].
            // insertArguments binds the four leading values, and explicitCastArguments reshapes
            // the Object-typed handle to the site type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
            return (CallSite)site;
        }
        catch (Exception ex) {
            // Failures carry the site name and type in the message, with the cause attached.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(type.toString()).toString(), ex);
        }
    }

    /**
     * Runs on the first call through a site. It resolves the real member, makes it the site's
     * target so later calls reach it directly, and serves this call itself.
     */
    private static Object linkCallSite(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType type, final Object[] array) {
        try {
            final MethodHandle handle;
            ((CallSite)mutableCallSite).setTarget(MethodHandles.explicitCastArguments(handle = resolveHandle(lookup, mutableCallSite, s, type, ((Long)array[array.length - 1])), type));
            // Spreads the collected arguments back out, key included, because the handle keeps a
            // dropped long slot; invoke adapts the result to Object.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Rethrows the original Throwable, checked ones included, without wrapping it.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Method counterpart of findFieldInHierarchy, using the same depth-first order and an exact
     * signature match.
     */
    private static Method findMethodInHierarchy(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        Method declaredMethod = null;
        Class[] interfaces = null;
        int i = 0;
        declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (i = 0; i < interfaces.length; ++i) {
                if ((declaredMethod = findMethodInHierarchy(interfaces[i], s, clazz2, n, array)) != null) {
                    return declaredMethod;
                }
            }
        }
        return null;
    }

    /**
     * Matches the name and the identical type among the class's own declared fields only, and
     * returns null when none match.
     */
    private static Field findDeclaredField(final Class<?> clazz, final String anObject, final Class<?> clazz2) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(anObject) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }

    /**
     * Loads the class named by the slot's decoded text on first use and caches the Class in
     * resolvedCache, so later keys for the same slot skip Class.forName.
     */
    private static Class resolveClass(final long l) {
        Class clazzObj = null;
        final int decodeIndex = decodeIndex(l);
        final Object o;
        if ((o = SiteLinker2.resolvedCache[decodeIndex]) instanceof String) {
            try {
                // The decoded text must be a name that Class.forName accepts. Any failure becomes
                // an unchecked exception carrying only its toString, without the original cause.
                clazzObj = Class.forName(SiteLinker2.decodedStrings[decodeIndex]);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
            SiteLinker2.resolvedCache[decodeIndex] = clazzObj;
        }
        else {
            clazzObj = (Class)o;
        }
        return clazzObj;
    }

    /**
     * The unchecked cast to T is erased, so the original Throwable is thrown as is; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Lazily builds the call site in cell 0, with type (int, long)String, through the bootstrap
     * handle, then calls it with the two arguments.
     */
    private static String decodeText0(final int n, final long n2) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(0)) == null) {
            try {
                // A LinkageError, including a BootstrapMethodError from site or an error rethrown
                // by bootstrapHandle, is stored in the cell. Each later call then rethrows it
                // instead of retrying.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", decodeTextType() }), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. The String cast and the int and
            // long parameters supply it, matching the type that site already checked.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Finds a static method of this class with bootstrap's parameter shape, and caches the handle
     * in cell 1, or the failure as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(1)) == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(SiteLinker2.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Has the same parameter list and return type as bootstrap: Lookup, String and MethodType,
     * returning CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The (int, long)String shape that every decodeText call site must have.
     */
    private static MethodType decodeTextType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Same as decodeText0, but with its own call site in cell 2.
     */
    private static String decodeText1(final int n, final long n2) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(2)) == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", decodeTextType() }), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same as decodeText0, but with its own call site in cell 3.
     */
    private static String decodeText2(final int n, final long n2) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(3)) == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", decodeTextType() }), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 4 a handle to a static method of this class with linkCallSite's shape;
     * bootstrap uses it as each site's first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(4)) == null) {
            try {
                linkage = CallLinkage.keep(4, MethodHandles.lookup().findStatic(SiteLinker2.class, "", invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(4, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Matches linkCallSite's parameters (lookup, site, name, type and the collected argument
     * array) and its Object return.
     */
    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    static {
        initTables();
    }

    /**
     * Write-once holder pairing a cached value with a stored LinkageError; cells gives one slot
     * per cached item.
     */
    private static final class CallLinkage
    {
        /**
         * Five slots: 0, 2 and 3 hold the decodeText call sites, 1 the bootstrap handle, and 4 the
         * linking handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<>(5);
        }
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet lets only the first writer fill a cell. Racing threads all read back the
         * winner's holder, so every caller sees one value or one error.
         */
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown on every access, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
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
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Performs the same unchecked rethrow as rethrowUnchecked, for use by the decodeText
         * helpers.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        /**
         * Invokes the bootstrap handle and checks that it returned a CallSite whose target type
         * equals the requested type, array[2].
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }
}

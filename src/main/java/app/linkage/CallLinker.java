/*
 * Links member accesses at run time. Each call site built by createCallSite starts on a bootstrap
 * target. On its first call that target reads the trailing long reference, resolves it to a
 * reflected Field or Method through the shared symbolNames and resolvedCache tables, and replaces
 * its own target with a direct MethodHandle for that member. Resolution goes through decodeIndex,
 * which derives a slot's symbol text, then through resolveClass90, resolveMethod96 or
 * resolveField96, which parse that text, search the class hierarchy and cache each result in
 * resolvedCache. The nested Linkage class holds lazily built handles and call sites in an atomic
 * array where the first stored value or failure wins, and instances build two Invoker objects in
 * the constructor from strings produced through such sites.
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

public class CallLinker extends DynamicLinker5 {
    /**
     * Invoker built in the constructor from a string field reference; loadValue calls it with a
     * null argument.
     */
    private final Invoker loader;
    private static String siteName;
    /**
     * Symbol text per table slot, filled lazily by decodeIndex; a non-null entry means the slot's
     * text is ready. The array has five slots, so every reference must carry an index from 0 to 4.
     */
    private static final String[] symbolNames = new String[5];
    /**
     * Invoker built in the constructor with Float.TYPE; toFloat calls its invokeFloat.
     */
    private final Invoker reader;
    /**
     * Per slot, a String until the slot is resolved, then the resolved Class, Method or Field;
     * every resolve method tests instanceof String to tell the two states apart.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        // Both arrays are declared above this block, so they exist before initTables writes to
        // them, and resolution only works once this has run.
        initTables();
        if (getSiteName() == null) {
            setSiteName("");
        }
    }

    /**
     * Target of every unlinked site: resolves the member once, relinks the site to it and serves
     * this first call.
     */
    private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite mutableCallSite, java.lang.String name, java.lang.invoke.MethodType methodType, java.lang.Object[] objArr) {
        try {
            // The site's arguments arrive collected in objArr; the last one is the boxed long
            // reference and the rest are the real arguments.
            java.lang.invoke.MethodHandle methodHandle = createHandle(lookup, mutableCallSite, name, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            // Relinking means later calls go straight to the member handle and never come back
            // here; explicitCastArguments adapts the handle's exact types to the site's type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // The first call still has to be served, so the resolved handle is applied to the
            // collected arguments spread back out, including the reference that dropArguments
            // ignores.
            return (Object) methodHandle.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (Throwable undeclared$0) {
            // rethrow lets checked Throwables from invoke leave this method without a throws
            // clause.
            throw rethrow(undeclared$0);
        }
    }

    public static void setSiteName(String str) {
        siteName = str;
    }

    /**
     * Factory with the (Lookup, String, MethodType) shape that returns an unlinked
     * MutableCallSite; bootstrapHandle1 looks up a method of exactly this type.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The initial target binds lookup, the site itself, the name and the type as the first
            // four arguments of the bootstrap handle and collects all of the site's own arguments
            // into one Object[]; for a site of type (int,long)String that array holds two boxed
            // values.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, str, methodType}), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + str + " : " + methodType.toString(), e);
        }
    }

    public static String getSiteName() {
        return siteName;
    }

    /**
     * Turns a reference into a Class, loading it by name on first use and caching the Class in the
     * slot, so later calls return the cached object without loading again.
     */
    private static Class resolveClass90(long reference) {
        Class clazz;
        int index = decodeIndex(reference);
        Object resolved = resolvedCache[index];
        try {
            if (resolved instanceof String) {
                // Class.forName receives the slot's derived text; a loading failure is rewrapped
                // below as a RuntimeException carrying only the exception's text.
                clazz = Class.forName(symbolNames[index]);
                resolvedCache[index] = clazz;
                return clazz;
            }
        } catch (Exception cnfe) {
            throw new RuntimeException(cnfe.toString());
        }
        return (Class) resolved;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long reference) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // The first character of the site name selects the kind of member access.
            if (kind != 'j' && kind != 'g' && kind != '\u00d2' && kind != '\u00df') {
                // Method kinds: 'G' gives findVirtual, 'J' gives findStatic, and any other char
                // outside the four field chars falls to findSpecial with the declaring class as
                // the special caller.
                method = resolveMethod96(reference);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'G') {
                    handle = lookup.findVirtual(declaringClass, memberName, type);
                } else if (kind == 'J') {
                    handle = lookup.findStatic(declaringClass, memberName, type);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, type, declaringClass);
                }
            } else {
                field = resolveField96(reference);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class type = field.getType();
                if (kind == 'j') {
                    handle = lookup.findGetter(declaringClass, memberName, type);
                } else if (kind == 'g') {
                    handle = lookup.findSetter(declaringClass, memberName, type);
                } else if (kind == '\u00d2') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, type);
                }
            }
            // The trailing long argument only carries the reference and is dropped.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any exception, including a RuntimeException from resolution, is rewrapped with its
            // class, the member found so far, or " null " when resolution failed before one was
            // set.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Depth-first search of an interface and its superinterfaces for a declared method with the
     * exact name, return type and parameter types; the first match in getInterfaces order wins,
     * null means none, and superclasses are not followed.
     */
    private static Method findMethodInHierarchy(Class declaringClass, String name, Class returnType, int parameterCount, Class[] paramTypes) {
        Method method = getDeclaredMethodMatching(declaringClass, name, returnType, parameterCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = declaringClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Static entry point that reaches the private reader of the given instance; outer must be
     * non-null.
     */
    static float floatOf(CallLinker outer, Object value) {
        return outer.toFloat(value);
    }

    /**
     * The result comes entirely from the Invoker chosen in the constructor.
     */
    private float toFloat(Object value) {
        return this.reader.invokeFloat(value);
    }

    /**
     * Seeds the five slots: slot 1 is already resolved to the primitive int class and has its text
     * preset, while the other slots hold strings waiting for decodeIndex.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        symbolNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Same depth-first interface search as findMethodInHierarchy, but for a field with an exact
     * name and type.
     */
    private static Field findFieldInHierarchy(Class declaringClass, String name, Class type) {
        Field field = getDeclaredFieldNamed(declaringClass, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = declaringClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findFieldInHierarchy(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan of declared fields only; the type is compared by identity, so a field of a
     * subtype or a boxed type does not match.
     */
    private static Field getDeclaredFieldNamed(Class declaringClass, String name, Class type) {
        for (Field field : declaringClass.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches name, return type and each parameter class by identity among methods declared
     * directly on the class; with several overloads, the first match in getDeclaredMethods order
     * is returned.
     */
    private static Method getDeclaredMethodMatching(Class declaringClass, String name, Class returnType, int parameterCount, Class[] paramTypes) {
        for (Method method : declaringClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] params = method.getParameterTypes();
                if (params.length == parameterCount) {
                    boolean matches = true;
                    for (int i = 0; i < parameterCount; i++) {
                        if (params[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves a reference to a Method and caches it in the slot; the parsed text names the owner
     * and each type by a base-36 reference that resolveClass90 turns into a Class.
     */
    private static Method resolveMethod96(long reference) {
        int index = decodeIndex(reference);
        Object resolved = resolvedCache[index];
        if (!(resolved instanceof String)) {
            return (Method) resolved;
        }
        // Owner and name come first, then the parameter types and the return type, each ended by char 8.
        String descriptor = symbolNames[index];
        int p1 = descriptor.indexOf(8);
        Class owner = resolveClass90(Long.parseLong(descriptor.substring(0, p1), 36));
        p1++;
        int p2 = descriptor.indexOf(8, p1);
        String name = descriptor.substring(p1, p2);
        // Counts separators after the name: for owner<8>name<8>A<8>B<8>R<8> the loop finds three,
        // giving typeCount 3 and parameterCount 2, with R as the return type.
        int typeCount = -1;
        int position = p2;
        do {
            typeCount++;
            position++;
        } while ((position = descriptor.indexOf(8, position)) > -1);
        int parameterCount = typeCount - 1;
        Class[] paramTypes = new Class[parameterCount];
        Class returnType = null;
        int start = p2 + 1;
        // Each type is resolved into returnType in turn, so after the loop it holds the last one;
        // the first parameterCount values are also copied into paramTypes.
        for (int i = 0; i < typeCount; i++) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass90(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
                paramTypes[i] = returnType;
            }
            start = end + 1;
        }
        // First pass covers methods declared on the owner and its superclasses, ending after
        // java.lang.Object.
        Class cursor = owner;
        while (true) {
            Method method = getDeclaredMethodMatching(cursor, name, returnType, parameterCount, paramTypes);
            if (method != null) {
                resolvedCache[index] = method;
                return method;
            }
            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }
            if ((cursor = cursor.getSuperclass()) == null) {
                resolveClass90(228225880407589L);
                break;
            }
        }
        // Second pass covers the interfaces of the owner and of each superclass, each with its
        // superinterfaces; it runs only when no class in the chain declares the method.
        Class current = owner;
        while (true) {
            Class[] ifaces;
            if ((ifaces = current.getInterfaces()) != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method hit = findMethodInHierarchy(ifaces[i], name, returnType, parameterCount, paramTypes);
                    if (hit != null) {
                        resolvedCache[index] = hit;
                        return hit;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass90(228225880407589L);
            }
        }
        // No match: the message lists owner, return type, name and parameter type names, such as
        // "NoSuchMethodException in A int f(B, C)" for two parameters.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                .append(name).append('(');
        int i = 0;
        while (i < parameterCount) {
            sb.append(paramTypes[i].getName());
            if (++i < parameterCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Static entry point to the private loader of the given instance; outer must be non-null.
     */
    static Object peekValue(CallLinker outer) {
        return outer.loadValue();
    }

    private Object loadValue() {
        return this.loader.invoke(null);
    }

    /**
     * Builds both Invokers from strings produced by the siteString methods; GameVersion.current()
     * of 35 or more builds reader through siteString0 with selector 5406, otherwise through
     * siteString1 with 5407.
     */
    public CallLinker() {
        super(LinkConfig.DEFAULT);
        if (GameVersion.current() >= 35) {
            this.reader = newMethodRef(siteString0(5406, 300486627293761L), true, Float.TYPE);
        } else {
            this.reader = newMethodRef(siteString1(5407, 300486627293761L), true, Float.TYPE);
        }
        this.loader = newStringFieldRef(siteString2(5408, 300486627293761L), Flags.DEFAULT, LinkConfig.DEFAULT);
    }

    /**
     * Returns the slot index held in the top 18 bits of the reference. The first time a slot is
     * seen while it still holds a String, it also derives the slot's text from that string and the
     * lower bits and stores it in symbolNames.
     */
    private static int decodeIndex(long reference) {
        int index = (int) (reference >>> 46);
        if (symbolNames[index] != null) {
            return index;
        }
        Object resolved = resolvedCache[index];
        if (!(resolved instanceof String)) {
            return index;
        }
        int offset;
        // Bits 42 to 47 pick one offset from this table; selector 63 takes the default.
        switch ((int) (reference >>> 42 & 0x3fL)) {
            case 0: offset = 58; break;
            case 1: offset = 5; break;
            case 2: offset = 30; break;
            case 3: offset = 19; break;
            case 4: offset = 52; break;
            case 5: offset = 60; break;
            case 6: offset = 1; break;
            case 7: offset = 43; break;
            case 8: offset = 10; break;
            case 9: offset = 48; break;
            case 10: offset = 47; break;
            case 11: offset = 33; break;
            case 12: offset = 17; break;
            case 13: offset = 32; break;
            case 14: offset = 46; break;
            case 15: offset = 56; break;
            case 16: offset = 54; break;
            case 17: offset = 62; break;
            case 18: offset = 55; break;
            case 19: offset = 4; break;
            case 20: offset = 42; break;
            case 21: offset = 2; break;
            case 22: offset = 57; break;
            case 23: offset = 25; break;
            case 24: offset = 36; break;
            case 25: offset = 40; break;
            case 26: offset = 24; break;
            case 27: offset = 26; break;
            case 28: offset = 7; break;
            case 29: offset = 35; break;
            case 30: offset = 31; break;
            case 31: offset = 44; break;
            case 32: offset = 41; break;
            case 33: offset = 6; break;
            case 34: offset = 16; break;
            case 35: offset = 37; break;
            case 36: offset = 21; break;
            case 37: offset = 63; break;
            case 38: offset = 61; break;
            case 39: offset = 20; break;
            case 40: offset = 29; break;
            case 41: offset = 34; break;
            case 42: offset = 51; break;
            case 43: offset = 15; break;
            case 44: offset = 59; break;
            case 45: offset = 18; break;
            case 46: offset = 14; break;
            case 47: offset = 27; break;
            case 48: offset = 11; break;
            case 49: offset = 28; break;
            case 50: offset = 12; break;
            case 51: offset = 3; break;
            case 52: offset = 45; break;
            case 53: offset = 13; break;
            case 54: offset = 0; break;
            case 55: offset = 50; break;
            case 56: offset = 49; break;
            case 57: offset = 23; break;
            case 58: offset = 38; break;
            case 59: offset = 53; break;
            case 60: offset = 9; break;
            case 61: offset = 8; break;
            case 62: offset = 22; break;
            default: offset = 39; break;
        }
        // The low 42 bits of the reference hold six 7-bit key values for the symbol text.
        int[] key = new int[6];
        // Groups are read most significant first, and the offset is subtracted and wrapped into
        // 0..127: a group of 3 with offset 5 gives -2, then 126.
        for (int i = 0; i < 6; i++) {
            int value = (int) (reference >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            key[i] = value;
        }
        char[] chars = ((String) resolved).toCharArray();
        // Characters are XORed with the key cyclically as key[i % 6]; a zero key value ends the
        // loop, leaving that character and all later ones unchanged.
        for (int i = 0; i < chars.length; i++) {
            int mask = key[i % key.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        // Once stored, later calls for this slot return at the first check.
        symbolNames[index] = new String(chars);
        return index;
    }

    /**
     * Works like resolveMethod96 but for fields; the text holds owner, name and type references,
     * and the type runs to the end of the string instead of ending at char 8.
     */
    private static Field resolveField96(long reference) {
        int index = decodeIndex(reference);
        Object resolved = resolvedCache[index];
        if (!(resolved instanceof String)) {
            return (Field) resolved;
        }
        String parts = symbolNames[index];
        int p1 = parts.indexOf(8);
        Class owner = resolveClass90(Long.parseLong(parts.substring(0, p1), 36));
        int p2 = parts.indexOf(8, p1 + 1);
        String name = parts.substring(p1 + 1, p2);
        Class type = resolveClass90(Long.parseLong(parts.substring(p2 + 1), 36));
        // Each step checks the current class's declared fields, then its interfaces with their
        // superinterfaces, then moves to the superclass, so a field on a nearer class wins over
        // one on an interface further up.
        Class cursor = owner;
        while (true) {
            Field field = getDeclaredFieldNamed(cursor, name, type);
            if (field != null) {
                resolvedCache[index] = field;
                return field;
            }
            Class[] ifaces = cursor.getInterfaces();
            if (ifaces != null) {
                int i = 0;
                while (i < ifaces.length) {
                    Field hit = findFieldInHierarchy(ifaces[i], name, type);
                    if (hit == null) {
                        i++;
                    } else {
                        resolvedCache[index] = hit;
                        return hit;
                    }
                }
            }
            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming owner, type and field name.
            if (cursor.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                cursor = resolveClass90(228225880407589L);
            }
        }
    }

    /**
     * T is inferred as RuntimeException at the call, so a checked Throwable is thrown unchanged
     * without being declared; the erased cast does nothing at run time, and the return type lets
     * callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Lazily looks up into cell 0 a static method of this class with bootstrapType0's signature,
     * the shape bootstrapInvoke has; a lookup failure is cached too, so every later call throws
     * the same LinkageError.
     */
    private static MethodHandle bootstrapHandle0() {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                value = Linkage.keep(0, MethodHandles.lookup().findStatic(CallLinker.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                value = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                value = Linkage.keep(0, null, e2);
            }
        }
        return (MethodHandle) value.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[])Object, matching the four values
     * bound in createCallSite plus the collected argument array.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] clsArr = new Class[5];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = MutableCallSite.class;
        clsArr[2] = String.class;
        clsArr[3] = MethodType.class;
        clsArr[4] = Object[].class;
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * Links a call site of type (int,long)String once through bootstrapHandle1, then calls it; the
     * long becomes the reference bootstrapInvoke resolves, and the int selector is the only
     * argument the resolved member receives.
     */
    private static String siteString0(int selector, long handle) {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, Linkage.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), null);
            } catch (LinkageError e) {
                value = Linkage.keep(1, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String, which Linkage.site has already checked
            // against siteType.
            return (String) ((CallSite) value.get()).getTarget().invokeExact(selector, handle);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 2 is shared by all three siteString methods and holds a static method of this class
     * typed (Lookup, String, MethodType)CallSite, createCallSite's signature.
     */
    private static MethodHandle bootstrapHandle1() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, MethodHandles.lookup().findStatic(CallLinker.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException e) {
                value = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                value = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * Type of every string site: an int selector and a long reference in, a String out.
     */
    private static MethodType siteType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Same as siteString0, but cached in cell 3, so it links its own call site and member.
     */
    private static String siteString1(int selector, long handle) {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), null);
            } catch (LinkageError e) {
                value = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(selector, handle);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same as siteString0, but cached in cell 4.
     */
    private static String siteString2(int selector, long handle) {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4, Linkage.site(bootstrapHandle1(), new Object[]{MethodHandles.lookup(), "", siteType()}), null);
            } catch (LinkageError e) {
                value = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(selector, handle);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Write-once holder for a lazily built value, or for the LinkageError raised while building
     * it, stored in one of five shared atomic cells.
     */
    private static final class Linkage {
        /**
         * Cells 0 and 2 hold the two bootstrap handles; cells 1, 3 and 4 hold the call sites of
         * siteString0, siteString1 and siteString2.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, so racing threads each get back whichever
         * Linkage was stored first, and the other values are dropped.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage) cells.get(index);
        }

        /**
         * A stored failure is rethrown on every call, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and requires a CallSite whose target
         * type equals args[2]; a wrong type or a non-CallSite result throws, Errors pass through
         * and any other Throwable becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (out instanceof CallSite) {
                    CallSite site = (CallSite) out;
                    if (!site.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then runs it and
         * passes the result through identity of the class in args[2], which throws if the value
         * does not fit that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Maps a reflective lookup exception to the matching LinkageError subclass, with
         * IncompatibleClassChangeError as the default; a cause that is already a LinkageError is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, otherwise
            // the exception itself.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow: T is inferred as RuntimeException and the
         * erased cast does nothing at run time.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

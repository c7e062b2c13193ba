/*
 * Shows a full-screen translucent black overlay actor whose label text comes from a lazily linked
 * call site rather than a direct call. callSite builds one shared CallSite through a handle shaped
 * like bootstrap, which installs a linker target in the style of invokeLinked. On first use that
 * target turns a long key into a field or method through decodeString, resolveClass, resolveField
 * or resolveMethod, builds a handle in createMethodHandle, relinks the site and calls it. All
 * static state is shared: cache and strings are indexed by the key's top bits and filled lazily,
 * and CallLinkage.cells memoizes three linkage results.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SiteLinker4 extends Actor2 {
    private static int state;
    /**
     * Per key index, holds either a raw string that still needs decoding or the Class, Field or
     * Method it resolved to; the resolvers overwrite an entry in place once it is resolved. There
     * are five slots, so a key's top bits must give 0 to 4.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text per key index; a non-null entry tells decodeString the work is done, so later
     * calls skip decoding.
     */
    private static final String[] strings = new String[5];

    static {
        // Must run before any key is resolved, because decodeString and resolveClass read these
        // tables.
        initTables();
        if (getState() != 0) {
            setState(92);
        }
    }

    @Override
    public void tick() {
        // Alpha 170 of 255 makes a mostly opaque black layer over the whole Game.getLength() by
        // Game.getStride() area; it is drawn before the inherited tick, so anything that tick
        // draws lands on top of it.
        Draw.drawFilledRect(0.0F, 0.0F, Game.getLength(), Game.getStride(), new
                Color(0, 0, 0, 170));
        super.tick();
    }

    @Override
    public void step() {
        layout();
        AppContext2.instance.getRoot().refresh();
        Preferences.setPendingFront(this);
    }

    @Override
    public String getLabel9() {
        // The text is not stored here: it is the String returned by the shared call site for this
        // opcode and key, linked on first use.
        return callSite(3922, 347795208388419L);
    }

    @Override
    public void paint() {
    }

    /**
     * Returns 41 when state is 0 and 0 for any other state; a GameException goes through rethrow,
     * which returns it unchanged, so the same exception is thrown.
     */
    public static int computeCode() {
        int current = getState();

        try {
            if (current == 0) {
                return 41;
            }

            return 0;
        } catch (GameException e) {
            throw rethrow(e);
        }
    }

    public static int getState() {
        return state;
    }

    public static void setState(int value) {
        state = value;
    }

    // Populates the cache and strings arrays with data for decoding.
    private static void initTables() {
        cache[0] = "";
        // Slot 1 is filled in advance with int.class and a name, so for a key pointing at index 1
        // decodeString returns at once and resolveClass returns int.class without loading any
        // class.
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * The cast to an unchecked type parameter lets any Throwable, checked or not, be thrown as it
     * is without wrapping; the declared RuntimeException return type only lets callers write throw
     * rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes a string from the obfuscated data.
    // The long value l contains the encoded information.
    private static int decodeString(long l) {
        // Bits 46 and up choose the table slot; with five slots the key's top 18 bits must be 0 to
        // 4, or the array access throws.
        int index = (int) (l >>> 46);

        // A decoded string already present is reused as it is.
        if (strings[index] != null) {
            return index;
        } else {
            Object cachedObject = cache[index];

            // Entries that have already resolved to a Class, Field or Method need no decoding.
            if (!(cachedObject instanceof String)) {
                return index;
            } else {
                int keyByte = 15;

                // Bits 42 to 47 (six bits, 0 to 63) pick one value from this fixed table; every
                // case is covered, and the chosen value is then subtracted from each 7-bit field
                // below.
                switch ((int) (l >>> 42 & 63L)) {
                    case 0:
                        keyByte = 15;
                        break;
                    case 1:
                        keyByte = 45;
                        break;
                    case 2:
                        keyByte = 46;
                        break;
                    case 3:
                        keyByte = 33;
                        break;
                    case 4:
                        keyByte = 17;
                        break;
                    case 5:
                        keyByte = 62;
                        break;
                    case 6:
                        keyByte = 4;
                        break;
                    case 7:
                        keyByte = 13;
                        break;
                    case 8:
                        keyByte = 54;
                        break;
                    case 9:
                        keyByte = 58;
                        break;
                    case 10:
                        keyByte = 32;
                        break;
                    case 11:
                        keyByte = 53;
                        break;
                    case 12:
                        keyByte = 12;
                        break;
                    case 13:
                        keyByte = 63;
                        break;
                    case 14:
                        keyByte = 2;
                        break;
                    case 15:
                        keyByte = 16;
                        break;
                    case 16:
                        keyByte = 10;
                        break;
                    case 17:
                        keyByte = 60;
                        break;
                    case 18:
                        keyByte = 48;
                        break;
                    case 19:
                        keyByte = 24;
                        break;
                    case 20:
                        keyByte = 59;
                        break;
                    case 21:
                        keyByte = 56;
                        break;
                    case 22:
                        keyByte = 30;
                        break;
                    case 23:
                        keyByte = 6;
                        break;
                    case 24:
                        keyByte = 41;
                        break;
                    case 25:
                        keyByte = 50;
                        break;
                    case 26:
                        keyByte = 47;
                        break;
                    case 27:
                        keyByte = 3;
                        break;
                    case 28:
                        keyByte = 26;
                        break;
                    case 29:
                        keyByte = 49;
                        break;
                    case 30:
                        keyByte = 5;
                        break;
                    case 31:
                        keyByte = 37;
                        break;
                    case 32:
                        keyByte = 22;
                        break;
                    case 33:
                        keyByte = 28;
                        break;
                    case 34:
                        keyByte = 35;
                        break;
                    case 35:
                        keyByte = 8;
                        break;
                    case 36:
                        keyByte = 57;
                        break;
                    case 37:
                        keyByte = 52;
                        break;
                    case 38:
                        keyByte = 44;
                        break;
                    case 39:
                        keyByte = 0;
                        break;
                    case 40:
                        keyByte = 51;
                        break;
                    case 41:
                        keyByte = 42;
                        break;
                    case 42:
                        keyByte = 55;
                        break;
                    case 43:
                        keyByte = 1;
                        break;
                    case 44:
                        keyByte = 25;
                        break;
                    case 45:
                        keyByte = 61;
                        break;
                    case 46:
                        keyByte = 21;
                        break;
                    case 47:
                        keyByte = 7;
                        break;
                    case 48:
                        keyByte = 9;
                        break;
                    case 49:
                        keyByte = 40;
                        break;
                    case 50:
                        keyByte = 14;
                        break;
                    case 51:
                        keyByte = 11;
                        break;
                    case 52:
                        keyByte = 29;
                        break;
                    case 53:
                        keyByte = 36;
                        break;
                    case 54:
                        keyByte = 39;
                        break;
                    case 55:
                        keyByte = 18;
                        break;
                    case 56:
                        keyByte = 19;
                        break;
                    case 57:
                        keyByte = 34;
                        break;
                    case 58:
                        keyByte = 31;
                        break;
                    case 59:
                        keyByte = 23;
                        break;
                    case 60:
                        keyByte = 20;
                        break;
                    case 61:
                        keyByte = 38;
                        break;
                    case 62:
                        keyByte = 27;
                        break;
                    case 63:
                        keyByte = 43;
                }

                int[] keyBytes = new int[6];

                // The low 42 bits hold six 7-bit fields, most significant first: i = 0 reads bits
                // 35 to 41 and i = 5 reads bits 0 to 6. Each field minus the table value, wrapped
                // into 0 to 127, becomes one key; for example, a field of 10 with a table value of
                // 15 gives 10 - 15 + 128 = 123.
                for (int i = 0; i < 6; ++i) {
                    int s = (int) (l >>> 7 * (5 - i) & 127L);
                    int value = s - keyByte;

                    if (value < 0) {
                        value += 128;
                    }

                    keyBytes[i] = value;
                }

                char[] charArray = ((String) cachedObject).toCharArray();

                // Characters are XORed with the six keys in turn, so character 6 reuses key 0; a
                // key of 0 stops the loop there and leaves the remaining characters unchanged.
                for (int i = 0; i < charArray.length; ++i) {
                    int keyToUse = keyBytes[i % keyBytes.length];

                    if (keyToUse == 0) {
                        break;
                    }

                    charArray[i] = (char) (charArray[i] ^ keyToUse);
                }

                // Storing the result marks this index as decoded for every later lookup.
                strings[index] = new String(charArray);
                return index;
            }
        }
    }

    private static GameException rethrow(GameException e) {
        return e;
    }

    /**
     * On first use, loads the class named by the decoded text and replaces the cache entry with
     * that Class, so later calls for the same index skip Class.forName; any failure becomes a
     * RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long l) {
        int index = decodeString(l);
        Object cachedObject = cache[index];

        try {
            if (cachedObject instanceof String) {
                Class resolvedClass = Class.forName(strings[index]);
                cache[index] = resolvedClass;
                return resolvedClass;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) cachedObject;
    }

    /**
     * Searches the given type, then goes depth-first through its interfaces and their
     * superinterfaces and returns the first match; superclasses are not walked here.
     */
    private static Field findFieldInHierarchy(Class startClass, String fieldName, Class fieldType) {
        Field field = findDeclaredField(startClass, fieldName, fieldType);

        if (field != null) {
            return field;
        } else {
            Class[] interfaces = startClass.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);

                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * A match needs the exact name and the identical field type; only fields declared directly on
     * clazz are checked.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
        Field[] declaredFields = clazz.getDeclaredFields();
        Field[] fields = declaredFields;
        int count = declaredFields.length;

        for (int i = 0; i < count; ++i) {
            Field f = fields[i];

            if (f.getName().equals(fieldName) && f.getType() == fieldType) {
                return f;
            }
        }

        return null;
    }

    /**
     * A match needs the name, the identical return type, the parameter count and each parameter
     * type compared by identity; paramTypes must hold at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        Method[] candidates = methods;
        int count = methods.length;

        for (int index = 0; index < count; ++index) {
            Method m = candidates[index];

            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] methodParamTypes = m.getParameterTypes();

                if (methodParamTypes.length == paramCount) {
                    boolean matches = true;

                    for (int i = 0; i < paramCount; ++i) {
                        if (methodParamTypes[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        return m;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same search order as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class startClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(startClass, methodName, returnType, paramCount, paramTypes);

        if (method != null) {
            return method;
        } else {
            Class[] interfaces = startClass.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);

                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    // Resolves a Field based on the provided 'data' parameter.
    private static Field resolveField(long data) {
        int index = decodeString(data);
        Object cachedObject = cache[index];

        // A string entry has not been resolved yet; otherwise the cached Field is returned
        // directly.
        if (cachedObject instanceof String) {
            String fieldDescription = strings[index];
            int start = 0;
            int end = start;
            // The description has three parts split by the character with code 8: a base-36 key
            // for the owning class, the field name, and a base-36 key for the field type, which
            // runs to the end of the string. Both keys are resolved recursively through
            // resolveClass, so they decode their own table slots.
            end = fieldDescription.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(fieldDescription.substring(start, end), 36));
            start = end + 1;
            end = fieldDescription.indexOf(8, start);
            String fieldName = fieldDescription.substring(start, end);
            start = end + 1;
            Class fieldType = resolveClass(Long.parseLong(fieldDescription.substring(start), 36));

            Class currentClass = clazz;

            // Walks up from clazz, checking its declared fields, then its interfaces, then its
            // superclass; reaching java.lang.Object with no match throws with the class, type and
            // name.
            while (true) {
                Field resolvedField = findDeclaredField(currentClass, fieldName, fieldType);

                if (resolvedField != null) {
                    // Caching the Field in place of the string lets later lookups for this key
                    // skip the search.
                    cache[index] = resolvedField;
                    return resolvedField;
                }

                Class[] interfaces = currentClass.getInterfaces();

                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        resolvedField = findFieldInHierarchy(interfaces[i], fieldName, fieldType);

                        if (resolvedField != null) {
                            cache[index] = resolvedField;
                            return resolvedField;
                        }
                    }
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(errorMessage.toString());
                }

                currentClass = currentClass.getSuperclass();

                // getSuperclass gives null for interfaces and primitive types; the walk then
                // continues from the class that this key resolves to.
                if (currentClass == null) {
                    currentClass = resolveClass(268089359347300L);
                }
            }
        }

        return (Field) cachedObject;
    }

    // Resolves a Method based on the provided 'data' parameter.
    private static Method resolveMethod(long data) {
        int index = decodeString(data);
        Object cachedObject = cache[index];

        if (cachedObject instanceof String) {
            String methodDescription = strings[index];
            int start = 0;
            int end = start;
            end = methodDescription.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(methodDescription.substring(start, end), 36));
            start = end + 1;
            end = methodDescription.indexOf(8, start);
            String methodName = methodDescription.substring(start, end);

            // Count the type entries that follow the method name; the last one is the return type.
            int typeCount = -1;
            int searchFrom = end;

            // typeCount starts at -1 and counts the separators after the one that ends the name.
            // Example: name, sep, A, sep, B, sep has two separators after the name, giving
            // typeCount 2 and paramCount 1, with A as the parameter and B as the return type.
            do {
                ++typeCount;
                ++searchFrom;
            } while ((searchFrom = methodDescription.indexOf(8, searchFrom)) > -1);

            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            start = end + 1;

            for (int i = 0; i < typeCount; ++i) {
                // Every type entry, including the last, must end in a separator, or indexOf gives
                // -1 and substring throws; a field description, by contrast, has no trailing
                // separator.
                end = methodDescription.indexOf(8, start);
                // Each parsed class is written to returnType, so after the loop it holds the final
                // entry; earlier entries are also copied into paramTypes.
                returnType = resolveClass(Long.parseLong(methodDescription.substring(start, end), 36));

                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                start = end + 1;
            }

            Class currentClass = clazz;

            // First pass: methods declared on clazz and on each superclass, up to
            // java.lang.Object.
            while (true) {
                Method foundMethod = findDeclaredMethod(currentClass, methodName, returnType, paramCount, paramTypes);

                if (foundMethod != null) {
                    cache[index] = foundMethod;
                    return foundMethod;
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }

                currentClass = currentClass.getSuperclass();

                if (currentClass == null) {
                    resolveClass(268089359347300L);
                    break;
                }
            }

            // Second pass starts again from clazz and searches the interfaces of each class in the
            // chain; reaching java.lang.Object with no match throws with the full signature, as in
            // NoSuchMethodException in C R m(A, B).
            currentClass = clazz;

            while (true) {
                Class[] interfaces = currentClass.getInterfaces();

                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method foundMethod = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);

                        if (foundMethod != null) {
                            cache[index] = foundMethod;
                            return foundMethod;
                        }
                    }
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
                    int j = 0;

                    while (true) {
                        if (j < paramCount) {
                            errorMessage.append(paramTypes[j].getName());

                            if (++j < paramCount) {
                                errorMessage.append(", ");
                                continue;
                            }
                        }

                        errorMessage.append(')');
                        throw new RuntimeException(errorMessage.toString());
                    }
                }

                currentClass = currentClass.getSuperclass();

                if (currentClass == null) {
                    currentClass = resolveClass(268089359347300L);
                }
            }
        }

        return (Method) cachedObject;
    }

    /**
     * Returns a MutableCallSite whose first target is the linker handle: the call's arguments are
     * gathered into one Object[], the lookup, the site itself, the name and the type are bound in
     * front, and the result is cast to the site's type so it can be installed.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {

        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle linkerHandle = bootstrapHandle0();
            // asCollector has to come before insertArguments because it packs the trailing
            // Object[] parameter, so a site taking an int and a long hands the linker a
            // two-element array.
            linkerHandle = linkerHandle.asCollector(Object[].class, type.parameterCount());

            linkerHandle = MethodHandles.insertArguments(linkerHandle, 0, lookup, callSite, name, type);
            MethodHandle target = MethodHandles.explicitCastArguments(linkerHandle, type);

            callSite.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }

        return callSite;
    }

    /**
     * The key must be the last call argument, boxed as a Long. The site is relinked before the
     * call, so only the first call through a site pays for resolution and later calls reach the
     * resolved member directly. The resolved handle still accepts the trailing long and ignores
     * it, which lets the full args array be spread into it.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        Object result = null;
        try {
            long location = (Long) args[args.length - 1];
            MethodHandle handle = createMethodHandle(lookup, callSite, name, type, location);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            result = handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Any Throwable from resolution or from the target itself propagates unchanged,
            // checked or not.
            throw rethrowUnchecked(e);
        }
        return result;
    }

    // Creates a MethodHandle based on the provided parameters.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long data) {
        MethodHandle resultHandle = null;
        char firstChar = name.charAt(0);
        Field foundField = null;
        Method foundMethod = null;

        try {
            // The first character of name picks the handle kind: 213 is a field getter, 78 a
            // setter, 235 a static getter and 204 a static setter. Any other character means a
            // method, where 110 gives a virtual handle, 192 a static one and anything else a
            // special one bound to the declaring class.
            if (firstChar != 213 && firstChar != 78 && firstChar != 235 && firstChar != 204) {
                foundMethod = resolveMethod(data);

                Class declaringClass = foundMethod.getDeclaringClass();
                String methodName = foundMethod.getName();
                // Built from the resolved Method's own return and parameter types, so the lookup
                // finds exactly that member.
                MethodType foundMethodType = MethodType.methodType(foundMethod.getReturnType(), foundMethod.getParameterTypes());

                if (firstChar == 110) {
                    resultHandle = lookup.findVirtual(declaringClass, methodName, foundMethodType);
                } else if (firstChar == 192) {
                    resultHandle = lookup.findStatic(declaringClass, methodName, foundMethodType);
                } else {
                    resultHandle = lookup.findSpecial(declaringClass, methodName, foundMethodType, declaringClass);
                }
            } else {
                foundField = resolveField(data);

                Class declaringClass = foundField.getDeclaringClass();
                String fieldName = foundField.getName();
                Class fieldType = foundField.getType();

                if (firstChar == 213) {
                    resultHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (firstChar == 78) {
                    resultHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (firstChar == 235) {
                    resultHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    resultHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }

            // Adds an ignored long parameter at the end so the handle fits call sites whose last
            // argument is the key; this relies on methodType ending in long.
            resultHandle = MethodHandles.dropArguments(resultHandle, methodType.parameterCount() - 1, long.class);

            return resultHandle;
        } catch (Exception e) {
            // The message names the exception class, the member if one was resolved, and the
            // exception text; the original exception is not kept as a cause.
            StringBuilder errorMessageBuilder = new StringBuilder();
            errorMessageBuilder.append(e.getClass().getName()).append(" : ").append(foundField != null ? foundField.toString() : foundMethod != null ? foundMethod.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(errorMessageBuilder.toString());
        }
    }

    // Links the shared call site once and invokes its current target.
    private static String callSite(int opcode, long id) {
        // Slot 1 holds either the linked site or the LinkageError raised while linking it; once
        // stored, a failed link is rethrown by get on every later call rather than retried.
        CallLinkage link = CallLinkage.cells.get(1);

        if (link == null) {
            try {
                // site checks that the result is a CallSite whose target type equals siteType,
                // which is (int, long) returning String.
                Object instance = CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType());
                link = CallLinkage.keep(1, instance, null);
            }
            catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) link.get();
            // invokeExact needs the exact static type, which the int and long arguments and the
            // String cast supply; any other shape throws WrongMethodTypeException.
            return (String) callSite.getTarget().invokeExact(opcode, id);
        } catch (Throwable e) {
            // Throwables from the target pass through unchanged.
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Memo of one linkage outcome: either a value or the LinkageError raised while producing it.
     */
    private static final class CallLinkage {
        /**
         * Three slots: 0 caches the linker handle, 1 the label call site and 2 the bootstrap
         * handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(3);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot; a thread that loses the race gets
         * the stored winner back, and its own result is dropped.
         */
        static CallLinkage keep(int slot, Object value, LinkageError error) {
            CallLinkage link = new CallLinkage(value, error);
            cells.compareAndSet(slot, null, link);
            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args are the lookup, name and type, so args[2] is the expected MethodType; Errors pass
         * through as they are and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle refreshHandle, Object... args) {
            try {
                Object result = refreshHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                CallSite linked = (CallSite) result;
                if (!linked.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error _err) {
                throw _err;
            } catch (Throwable _ex) {
                throw new BootstrapMethodError(_ex);
            }
        }

        static Object constant(MethodHandle refreshHandle, Object... args) {
            try {
                if (refreshHandle.type().parameterCount() < 2 || refreshHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> target = (Class<?>) args[2];
                Object result = refreshHandle.invokeWithArguments(args);
                return MethodHandles.identity(target).invoke(result);
            } catch (Error _err) {
                throw _err;
            } catch (Throwable _ex) {
                throw new BootstrapMethodError(_ex);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error: a LinkageError cause is
         * returned as it is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts and anything else to
         * IncompatibleClassChangeError, with the original cause, or the exception itself, set as
         * the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                ret = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                ret = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                ret = new NoSuchFieldError(e.getMessage());
            ret.initCause((e.getCause() == null ? e : e.getCause()));
            return ret;
        }

        /**
         * Uses the same unchecked-throw cast as rethrowUnchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Looks up, once, a static method of this class with bootstrapType0's shape and memoizes it in
     * slot 0; a lookup failure is stored as a LinkageError and rethrown on each call.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                MethodHandle ref = java.lang.invoke.MethodHandles.lookup().findStatic(SiteLinker4.class, "", bootstrapType0());
                link = CallLinkage.keep(0, ref, null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Signature of the linker target: lookup, call site, name, type and the collected arguments,
     * returning Object, which is the same shape as invokeLinked.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] params = new Class<?>[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = MutableCallSite.class;
        params[2] = String.class;
        params[3] = MethodType.class;
        params[4] = Object[].class;

        Class<?> rtype = Object.class;
        return java.lang.invoke.MethodType.methodType(rtype, params);
    }

    /**
     * Works like bootstrapHandle0, but uses slot 2 and bootstrapType1's shape.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                MethodHandle ref = java.lang.invoke.MethodHandles.lookup().findStatic(SiteLinker4.class, "", bootstrapType1());
                link = CallLinkage.keep(2, ref, null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches bootstrap's signature: lookup, name and type, returning a CallSite.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;

        Class<?> rtype = CallSite.class;
        return java.lang.invoke.MethodType.methodType(rtype, params);
    }

    /**
     * Type of the label call site: an int opcode and a long key, returning String.
     */
    private static MethodType siteType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;

        Class<?> rtype = String.class;
        return MethodType.methodType(rtype, params);
    }
}

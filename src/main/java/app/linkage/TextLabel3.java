/*
 * A selectable text label that paints a filled background, a small square mark and a line of text,
 * switching its fill and text colours while selected. The String argument for the mark comes from
 * linkSite, which builds a call site once through cached method handles. Those handles go through
 * resolvers that decode keyed entries in the shared static tables symbols and resolved, look up
 * classes, methods or fields by reflection, and replace each table entry with the resolved object.
 * The static initializer must fill the tables before any resolver runs. The Linkage cells keep
 * each handle or call site, or the error from creating it, so creation is attempted once.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Overrides the selection, painting and fixed-size hooks of Task2. Every resolver member is
 * static, so all instances share the same tables and cached handles.
 */
public class TextLabel3 extends Task2 {

    /**
     * Holds the decoded text for each slot. A non-null entry marks the slot as already decoded, so
     * decodeSlot returns early for it.
     */
    private static final String[] symbols = new String[5];
    /**
     * Holds the state of each slot: a String while it is still unresolved, or the Class, Method or
     * Field that replaces it. Its length of 5 limits valid slots to 0..4, and a larger slot number
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Colour passed to the mark drawing in paint; a local variable of the same name there refers
     * to the text colour instead.
     */
    private Color textColor;
    /**
     * Width and height of the mark drawn in paint.
     */
    private float markSize;
    private String text;
    private double value;
    /**
     * Set by select, cleared by deselect, and read by paint to choose colours.
     */
    private boolean selected;

    static {
        // Must run before any resolver, because decodeSlot reads resolved to decide whether a slot
        // still needs work.
        initTables();
    }

    /**
     * Returns the handle kept in cell 2 and creates it on first use. A failed lookup is stored as
     * well, so every later call rethrows the same LinkageError through Linkage.get instead of
     * trying again.
     */
    private static MethodHandle createSiteHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(TextLabel3.class, "", createSiteHandleType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(
                    2,
                    null,
                    Linkage.failure(error)
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Parameters are lookup, call site, name, site type and the collected argument array,
     * returning Object; this is the same signature as invokeResolved.
     */
    private static MethodType createSiteHandleType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    // Decodes the symbol stored in the slot selected by the key, caching the result.
    private static int decodeSlot(long key) {
        // The top 18 bits of the key select the slot; for example, a key of 3L << 46 gives slot 3.
        int slot = (int) (key >>> 46);

        // Already decoded, so the slot's current state in resolved is left untouched.
        if (symbols[slot] != null) {
            return slot;
        }

        // An entry that is not a String is already resolved and needs no decoding.
        Object o = resolved[slot];
        if (!(o instanceof String)) {
            return slot;
        }

        // Bits 42 to 47 give a value from 0 to 63; value 63 falls to the default case.
        int index = (int) ((key >>> 42) & 0x3f);
        // The chosen amount is later subtracted from each of the six 7-bit groups of the key.
        int shift = switch (index) {
            case 0 -> 28;
            case 1 -> 16;
            case 2 -> 45;
            case 3 -> 24;
            case 4 -> 42;
            case 5 -> 63;
            case 6 -> 18;
            case 7 -> 33;
            case 8 -> 0;
            case 9 -> 37;
            case 10 -> 1;
            case 11 -> 17;
            case 12 -> 23;
            case 13 -> 55;
            case 14 -> 10;
            case 15 -> 41;
            case 16 -> 56;
            case 17 -> 9;
            case 18 -> 20;
            case 19 -> 5;
            case 20 -> 53;
            case 21 -> 6;
            case 22 -> 21;
            case 23 -> 19;
            case 24 -> 29;
            case 25 -> 51;
            case 26 -> 31;
            case 27 -> 60;
            case 28 -> 61;
            case 29 -> 26;
            case 30 -> 14;
            case 31 -> 59;
            case 32 -> 12;
            case 33 -> 58;
            case 34 -> 4;
            case 35 -> 40;
            case 36 -> 27;
            case 37 -> 44;
            case 38 -> 8;
            case 39 -> 50;
            case 40 -> 62;
            case 41 -> 57;
            case 42 -> 15;
            case 43 -> 35;
            case 44 -> 46;
            case 45 -> 25;
            case 46 -> 38;
            case 47 -> 36;
            case 48 -> 49;
            case 49 -> 3;
            case 50 -> 13;
            case 51 -> 30;
            case 52 -> 7;
            case 53 -> 54;
            case 54 -> 48;
            case 55 -> 22;
            case 56 -> 47;
            case 57 -> 2;
            case 58 -> 43;
            case 59 -> 52;
            case 60 -> 39;
            case 61 -> 11;
            case 62 -> 34;
            default -> 32;
        };
        // The low 42 bits of the key hold six 7-bit groups, read highest first: i = 0 shifts by 35
        // and i = 5 shifts by 0.
        int[] keys = new int[6];

        for (int i = 0; i < 6; i++) {
            // Subtracting and then adding 128 on underflow keeps each value in 0..127; for
            // example, a group of 10 with an amount of 28 gives -18, then 110.
            int value = (int) ((key >>> (7 * (5 - i))) & 0x7f) - shift;
            if (value < 0) {
                value += 128;
            }
            keys[i] = value;
        }

        char[] chars = ((String) o).toCharArray();
        // Each character is XORed with keys[i % 6]. A zero value stops the loop, so the characters
        // from that point on keep their stored value.
        for (int i = 0; i < chars.length; i++) {
            int value = keys[i % keys.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }

        // The decoded text is cached, but resolved still holds the String until a resolver
        // replaces it.
        symbols[slot] = new String(chars);
        return slot;
    }

    private static void initTables() {
        // Slot 1 starts out already resolved, with its name preset in symbols, so decodeSlot never
        // decodes it. The other slots start as Strings, which marks them as unresolved.
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        symbols[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Loads the class named by the decoded text with Class.forName and stores it in the slot, so
     * later calls return the Class directly.
     */
    private static Class resolveClass(long key) {
        Object o = null;
        int slot = decodeSlot(key);
        o = resolved[slot];

        try {
            if (o instanceof String) {
                Class resolved = Class.forName(symbols[slot]);
                TextLabel3.resolved[slot] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the exception's text is kept; the original exception and its stack trace are
            // not chained.
            throw new RuntimeException(e.toString());
        }

        // A slot that already holds a Method or Field would throw ClassCastException at this cast.
        return (Class) o;
    }

    /**
     * The decoded text consists of segments separated by char 8: a base-36 class key, the method
     * name, then base-36 type keys for each parameter and finally the return type. Each type key
     * ends with a separator.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object o = resolved[slot];

        if (o instanceof String) {
            Method resolved;
            String el = symbols[slot];
            int q = el.indexOf((byte) 8);
            Class e = resolveClass(Long.parseLong(el.substring(0, q), 36));
            int q2 = el.indexOf((byte) 8, ++q);
            String methodName = el.substring(q, q2);
            int count = -1;
            int lastQ = q2;

            // Counts the separators after the name, which equals the number of type keys. For the
            // sequence class, name, P1, P2, R, each followed by a separator, count is 3: two
            // parameters and return type R.
            do {
                ++count;
                ++lastQ;
            } while ((lastQ = el.indexOf((byte) 8, lastQ)) > -1);

            // The entry must carry at least a return type, otherwise paramCount is -1 and the
            // array allocation throws.
            int paramCount = count - 1;
            Class[] args = new Class[paramCount];
            Class returnType = null;
            lastQ = ++q2;

            // The last encoded class is the return type, the others are the parameter types.
            for (int i = 0; i < count; i++) {
                q2 = el.indexOf((byte) 8, q2);
                String str = el.substring(lastQ, q2);
                Class cl = resolveClass(Long.parseLong(str, 36));

                if (i < paramCount) {
                    args[i] = cl;
                } else {
                    returnType = cl;
                }

                lastQ = ++q2;
            }

            Class cls = e;

            // Searches the declared methods (of any visibility) of the class, then of each
            // superclass, up to java.lang.Object. The first exact match wins.
            while (true) {
                resolved = findDeclaredMethod(cls, methodName, returnType, paramCount, args);

                if (resolved != null) {
                    break;
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                // A class without a superclass, such as an interface, is replaced by the class
                // resolved from a fixed key, and the search ends.
                if (cls == null) {
                    cls = resolveClass(239807864327326L);
                    break;
                }
            }

            // Second pass: for each class in the chain, searches its interfaces depth first,
            // including their super-interfaces.
            if (resolved == null) {
                Class cls2 = e;

                while (true) {
                    Class[] interfaces = cls2.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            Method m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, args);
                            if (m != null) {
                                resolved = m;
                                break;
                            }
                        }

                        if (resolved != null) {
                            break;
                        }
                    }

                    if (cls2.getName().equals("java.lang.Object")) {
                        break;
                    }

                    cls2 = cls2.getSuperclass();
                    if (cls2 == null) {
                        cls2 = resolveClass(239807864327326L);
                    }
                }
            }

            // The message names the declaring class, the return type, the method name and the
            // parameter types.
            if (resolved == null) {
                StringBuffer error = new StringBuffer();
                error.append("NoSuchMethodException in ").append(e.getName()).append(' ').append(
                        returnType.getName()
                );
                error.append(' ').append(methodName).append('(');
                int j = 0;
                while (j < paramCount) {
                    error.append(args[j].getName());
                    if (++j < paramCount) {
                        error.append(", ");
                    }
                }
                error.append(')');
                throw new RuntimeException(error.toString());
            }

            // Replaces the String so later calls return the Method without decoding or searching
            // again.
            TextLabel3.resolved[slot] = resolved;
            return resolved;
        }

        return ((Method) o);
    }

    /**
     * The text holds a class key, the field name and a type key that runs to the end of the text
     * with no trailing separator. At each level it checks the declared fields first, then the
     * interfaces recursively, then moves to the superclass.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object o = resolved[slot];

        if (o instanceof String) {
            Field resolved;
            String el = symbols[slot];
            int q = el.indexOf((byte) 8);
            Class e = resolveClass(Long.parseLong(el.substring(0, q), 36));
            int q2 = el.indexOf((byte) 8, ++q);

            String fieldName = el.substring(q, q2);
            Class fieldClass = resolveClass(Long.parseLong(el.substring(++q2), 36));

            Class cls = e;

            while (true) {
                resolved = findDeclaredField(cls, fieldName, fieldClass);
                if (resolved != null) {
                    break;
                }

                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field f = findFieldInHierarchy(interfaces[i], fieldName, fieldClass);
                        if (f != null) {
                            resolved = f;
                            break;
                        }
                    }

                    if (resolved != null) {
                        break;
                    }
                }

                // Reaching java.lang.Object without a match throws, naming the class, the field
                // type and the field name.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer error = new StringBuffer();
                    error.append("NoSuchFieldException in ").append(e.getName()).append(' ').append(
                            fieldClass.getName()
                    ).append(' ');
                    error.append(fieldName);
                    throw new RuntimeException(error.toString());
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(239807864327326L);
                }
            }

            TextLabel3.resolved[slot] = resolved;
            return resolved;
        }

        return ((Field) o);
    }

    /**
     * Types are compared by identity, so a subtype or boxed type does not match. When several
     * methods match, the order of getDeclaredMethods decides which one is returned.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] args) {
        Method[] methods = cls.getDeclaredMethods();

        for (Method m : methods) {
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] params = m.getParameterTypes();

                if (params.length == paramCount) {
                    boolean matches = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (params[i] != args[i]) {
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
     * Checks the class itself, then its super-interfaces depth first, returning the first hit.
     */
    private static Method findMethodInHierarchy(Class cls, String methodName, Class returnType, int paramCount,
                                                Class[] args) {
        Method resolved = findDeclaredMethod(cls, methodName, returnType, paramCount, args);
        if (resolved != null) {
            return resolved;
        }

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, args);
                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Matches on both the name and the exact field type.
     */
    private static Field findDeclaredField(Class cls, String fieldName, Class type) {
        Field[] fields = cls.getDeclaredFields();

        for (Field f : fields) {
            if (f.getName().equals(fieldName) && f.getType() == type) {
                return f;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class cls, String fieldName, Class type) {
        Field resolved = findDeclaredField(cls, fieldName, type);
        if (resolved != null) {
            return resolved;
        }

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field f = findFieldInHierarchy(interfaces[i], fieldName, type);
                if (f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    /**
     * The trailing argument is the Long key. It resolves the target, rebinds the site so later
     * calls skip this path, and then completes the first call itself with the same arguments.
     */
    private static Object invokeResolved(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type,
                                         Object[] args) {
        try {
            // The key must be the last argument and a boxed Long, otherwise the cast throws
            // ClassCastException.
            MethodHandle mh = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]));
            // explicitCastArguments adapts the resolved handle's exact type to the type declared
            // by the site.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The spreader passes every array element, including the trailing key, which the
            // handle ignores because of dropArguments.
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Rethrows the original Throwable unchanged, including checked exceptions.
            throw rethrow(t);
        }
    }

    // The first character of the name selects field access (get/set, static or not) or the kind of method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
                                              MethodType type, long key) {
        // Char codes 74, 66 and 202 select an instance getter, an instance setter and a static
        // getter; 83 selects a static setter. For methods, 102 selects a virtual call, 245 a
        // static call, and any other code a special call with the declaring class as caller.
        char tag = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            if (tag == 74 || tag == 66 || tag == 202 || tag == 83) {
                field = resolveField(key);
                Class cls = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                MethodHandle mh = tag == 74 ? lookup.findGetter(cls, fieldName, fieldType)
                        : tag == 66 ? lookup.findSetter(cls, fieldName, fieldType)
                        : tag == 202 ? lookup.findStaticGetter(cls, fieldName, fieldType)
                        : lookup.findStaticSetter(cls, fieldName, fieldType);
                // Appends an ignored long parameter so the handle accepts the trailing key that
                // every call site passes.
                return (MethodHandle) MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
            } else {
                method = resolveMethod(key);
                Class cls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                MethodHandle mh = tag == 102 ? lookup.findVirtual(cls, methodName, mt)
                        : tag == 245 ? lookup.findStatic(cls, methodName, mt)
                        : lookup.findSpecial(cls, methodName, mt, cls);
                return (MethodHandle) MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
            }
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            error.append(e.getClass().getName()).append(" : ").append(
                    field != null ? field.toString() : method != null ? method.toString() : " null "
            ).append(" : ");
            error.append(e.toString());
            throw new RuntimeException(error.toString());
        }
    }

    /**
     * Creates a MutableCallSite whose first target is the cell-2 handle, with lookup, site, name
     * and type bound in front. Later calls use whatever target invokeResolved-style handlers set.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle bootstrap = createSiteHandle()
                    .asCollector(Object[].class, type.parameterCount());
            site.setTarget(
                    MethodHandles.explicitCastArguments(
                            (MethodHandle) MethodHandles.insertArguments(bootstrap, 0, lookup, site, name, type),
                            type
                    )
            );

            return site;
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            throw new RuntimeException(
                    error.append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(),
                    e
            );
        }
    }

    /**
     * Same once-only caching as createSiteHandle, in cell 1. Here the handle type is (Lookup,
     * String, MethodType) returning CallSite, the signature of createCallSite.
     */
    private static MethodHandle linkSiteHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TextLabel3.class, "", linkSiteHandleType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType linkSiteHandleType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int, long) -> String type that linkSite invokes with invokeExact.
     */
    private static MethodType linkSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * On first use it builds a call site with the cell-1 handle as bootstrap and keeps it in cell
     * 0. Later calls invoke the site's current target with the tag and key.
     */
    private static String linkSite(int tag, long index) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkSiteHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the target type to be exactly (int, long) String, which
            // Linkage.site checks when the site is created.
            return (String)((CallSite) linked.get()).getTarget().invokeExact(tag, index);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Returns its argument unchanged; deselect rethrows through it.
     */
    private static GameException unwrap(GameException t) {
        return t;
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without declaring it, and the
     * return type allows callers to write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds the outcome for one cell: either a value or the LinkageError raised while producing
     * it.
     */
    private static final class Linkage {

        /**
         * Three cells: 0 for linkSite, 1 for linkSiteHandle, 2 for createSiteHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first result stored in a cell is kept. Any caller that loses the race gets
            // the stored one, so all threads see the same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error == null) {
                return value;
            }

            // The same stored error is thrown on every call.
            throw error;
        }

        /**
         * Invokes the bootstrap method, then requires a CallSite whose target type equals args[2],
         * the requested type. Errors pass through unchanged, and any other failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the result through identity on args[2] converts it to the requested
                // type, or fails.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Returns a cause that is already a LinkageError as is; otherwise maps access,
         * missing-method and missing-field failures to the matching Error, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the original cause when one exists, otherwise the exception
            // itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same unchecked throw as rethrow, used by linkSite.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * The value is later passed to getFont in paint; the mark starts at 4 units with the default
     * icon colour.
     */
    public TextLabel3(String text, double value) {
        textColor = Defaults.iconColor;
        markSize = 4.0F;
        this.text = text;
        this.value = value;
    }

    public TextLabel3(String text) {
        // Labels created without a value use 0.9.
        this(text, 0.9);
    }

    @Override
    public void select() {
        selected = true;
    }

    @Override
    public void deselect() {
        try {
            // Nothing changes while the label is hovered or already unselected, so a hovered label
            // stays selected.
            if (!selected || isHovered()) {
                return;
            }
            selected = false;
        } catch (GameException e) {
            throw unwrap(e);
        }
    }

    @Override
    public void paint() {
        float markSize2 = 6.88F;
        // cx centres the text along the getPosX axis; for example, posX 0, width 110 and a text
        // width of 30 give 55 - 15 = 40.
        Painter font = getFont(value);
        double textSize = font.getWidth(text);
        double cx = getPosX() + getWidth() / 2.0 - textSize / 2.0;
        double cMarkY = getPosX() + getWidth() / 2.0 - markSize2 / 2.0F;
        // Centres the mark on the same axis; with posX 0, width 110 and markSize 4 this gives 53.
        double markY = getPosX() + getWidth() / 2.0 - markSize / 2.0F;
        Color fillColor = Defaults.fillColor;
        Color textColor = Defaults.textColor;

        // Selection changes only the fill and text colours; the mark keeps the field textColor.
        if (selected) {
            fillColor = Defaults.selectedFillColor;
            textColor = Defaults.selectedTextColor;
        }

        Draw.drawRectFloat(getPosY(), getPosX(), getHeight(), getWidth(), fillColor);
        // The mark starts 10 units before the far edge on the getPosY axis; posY 0 with height 20
        // places it at 10.
        TextureDraw.drawTextureSized(
                this.textColor,
                (float) getPosY() + (float) getHeight() - 5.0F - 5.0F,
                (float) markY,
                linkSite(2867, 342905413019675L),
                markSize,
                markSize,
                false
        );
        // The text is drawn 5 units in from getPosY.
        font.drawCenteredColoredText(text, getPosY() + 5.0, cx, textColor);
    }

    @Override
    public void reset3() {
    }

    @Override
    public double getWidth4() {
        // The label has a fixed size of 110 by 20, independent of its text.
        return 110.0;
    }

    @Override
    public double getHeight4() {
        return 20.0;
    }
}

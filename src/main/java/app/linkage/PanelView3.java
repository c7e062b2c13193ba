/*
 * A cell of fixed width and fixed preferred height that holds one Banner child and, during layout,
 * aligns it against the right edge of its parent's inner area. Most of the class is a static
 * linking layer. A packed long reference yields a table key, and the table's encoded text is
 * XOR-decoded once into decodedStrings. That text is then resolved into a Class, Field or Method,
 * which replaces the string in resolvedCache. makeHandle turns a resolved member into a
 * MethodHandle, and createCallSite and invokeBootstrap install it on a MutableCallSite on first
 * use. Linkage keeps three lazily built values in atomic slots, so decodeText reuses one call
 * site.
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

public class PanelView3 extends Cell {
    /**
     * The only child, created in the constructor, sized and placed in layout, and exposed through
     * getContainer.
     */
    private Banner container3;
    /**
     * Plain text per table key, filled lazily by decodeString; a non-null slot means that key is
     * already decoded and the encoded text is not touched again.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Each slot starts as a String (encoded text) and is replaced by the resolved Class, Field or
     * Method on first resolution; resolvers use the instanceof String test to tell the two states
     * apart.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        // The tables must be seeded before any static resolver or the constructor's decodeText
        // call can read them.
        initTables();
    }

    /**
     * Package-level static accessor for the banner of a given panel; a null instance throws
     * NullPointerException.
     */
    static Banner getContainer(PanelView3 instance) {
        return instance.container3;
    }

    /**
     * Checks the declared fields of type first, then recurses depth-first into each superinterface
     * and returns the first match, or null. Superclasses are not walked here; resolveField does
     * that.
     */
    private static Field findField(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Receives the collected arguments of the first call made through a site. The trailing
     * argument is the long member reference, which selects the member; the site is retargeted so
     * later calls skip this method, and the current call is finished by spreading args into the
     * new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller,
                                          MutableCallSite callSite,
                                          String linkageData,
                                          MethodType methodType,
                                          Object[] args) {
        try {
            MethodHandle endpoint = makeHandle(caller, callSite, linkageData,
                    methodType, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the member's exact types to the site's declared type,
            // so a site typed with Object arguments can still reach a member with narrower
            // parameter types.
            callSite.setTarget(MethodHandles.explicitCastArguments(endpoint, methodType));
            // The retargeting only affects future calls, so this call's result must still be
            // produced here. The handle already takes the trailing long, so args.length matches
            // its arity.
            return (Object) endpoint.asSpreader(Object[].class, args.length)
                    .invoke(args);
        } catch (Throwable throwable) {
            // rethrow passes checked throwables through unchanged instead of wrapping them.
            throw rethrow(throwable);
        }
    }

    /**
     * Slot 1 is preset both as resolved (int.class) and as decoded, so decodeString and
     * resolveClass return at once for it. Slots 0, 2, 3 and 4 hold encoded text to be decoded on
     * first use.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Descriptor layout is owner reference (base 36), char 8, field name, char 8, field type
     * reference (base 36). For example, "a\bx\bb" gives owner reference 10, name "x" and type
     * reference 11.
     */
    private static Field resolveField(long reference) {
        int key = decodeString(reference);
        Object cached = resolvedCache[key];
        if (cached instanceof String) {
            String descriptor = decodedStrings[key];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String fieldName = descriptor.substring(nameStart, nameEnd);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class cursor = owner;
            // Walks from the owner up the superclass chain, checking declared fields and then
            // interfaces at each level. The first match overwrites the cached string, so later
            // calls return at once without parsing.
            do {
                Field field = findDeclaredField(cursor, fieldName, fieldType);
                if (field != null) {
                    resolvedCache[key] = field;
                    return field;
                }

                Class[] interfaces = cursor.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            resolvedCache[key] = field;
                            return field;
                        }
                    }
                }

                // Reaching Object without a match ends the search with a RuntimeException naming
                // owner, field type and field name.
                if (cursor.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                cursor = cursor.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class resolved from a fixed reference.
                if (cursor == null) {
                    cursor = resolveClass(225892848319823L);
                }
            } while (true);
        }
        // Already-resolved slot; a slot holding a Class or Method instead would fail this cast
        // with ClassCastException.
        return (Field) cached;
    }

    @Override
    public double getWidth() {
        // Constant width, also used by layout to place the banner.
        return 132.0;
    }

    // Derives a six-part XOR key from the packed value and decodes the cached entry once.
    private static int decodeString(long packedValue) {
        // The key is the top 18 bits of the reference. For example, (3L << 46) gives key 3, and
        // any value below 2^46 gives key 0.
        int key = (int) (packedValue >>> 46);
        // Returns early when the text is already decoded, or when the slot already holds a
        // resolved member, because no encoded string is left to decode.
        if (decodedStrings[key] != null) {
            return key;
        }
        Object cached = resolvedCache[key];
        if (!(cached instanceof String)) {
            return key;
        }
        int offset;
        // Bits 42 to 47 select a seed from a fixed 64-entry table; values 0 to 62 have their own
        // cases and 63 falls to the default.
        switch ((int) (packedValue >>> 42 & 63L)) {
            case 0: {
                offset = 63;
                break;
            }
            case 1: {
                offset = 48;
                break;
            }
            case 2: {
                offset = 43;
                break;
            }
            case 3: {
                offset = 18;
                break;
            }
            case 4: {
                offset = 45;
                break;
            }
            case 5: {
                offset = 58;
                break;
            }
            case 6: {
                offset = 37;
                break;
            }
            case 7: {
                offset = 22;
                break;
            }
            case 8: {
                offset = 11;
                break;
            }
            case 9: {
                offset = 26;
                break;
            }
            case 10: {
                offset = 15;
                break;
            }
            case 11: {
                offset = 14;
                break;
            }
            case 12: {
                offset = 27;
                break;
            }
            case 13: {
                offset = 50;
                break;
            }
            case 14: {
                offset = 12;
                break;
            }
            case 15: {
                offset = 59;
                break;
            }
            case 16: {
                offset = 42;
                break;
            }
            case 17: {
                offset = 19;
                break;
            }
            case 18: {
                offset = 6;
                break;
            }
            case 19: {
                offset = 23;
                break;
            }
            case 20: {
                offset = 54;
                break;
            }
            case 21: {
                offset = 57;
                break;
            }
            case 22: {
                offset = 56;
                break;
            }
            case 23: {
                offset = 33;
                break;
            }
            case 24: {
                offset = 47;
                break;
            }
            case 25: {
                offset = 46;
                break;
            }
            case 26: {
                offset = 31;
                break;
            }
            case 27: {
                offset = 53;
                break;
            }
            case 28: {
                offset = 60;
                break;
            }
            case 29: {
                offset = 62;
                break;
            }
            case 30: {
                offset = 41;
                break;
            }
            case 31: {
                offset = 51;
                break;
            }
            case 32: {
                offset = 55;
                break;
            }
            case 33: {
                offset = 4;
                break;
            }
            case 34: {
                offset = 30;
                break;
            }
            case 35: {
                offset = 9;
                break;
            }
            case 36: {
                offset = 16;
                break;
            }
            case 37: {
                offset = 28;
                break;
            }
            case 38: {
                offset = 13;
                break;
            }
            case 39: {
                offset = 52;
                break;
            }
            case 40: {
                offset = 5;
                break;
            }
            case 41: {
                offset = 38;
                break;
            }
            case 42: {
                offset = 8;
                break;
            }
            case 43: {
                offset = 39;
                break;
            }
            case 44: {
                offset = 7;
                break;
            }
            case 45: {
                offset = 1;
                break;
            }
            case 46: {
                offset = 17;
                break;
            }
            case 47: {
                offset = 32;
                break;
            }
            case 48: {
                offset = 10;
                break;
            }
            case 49: {
                offset = 44;
                break;
            }
            case 50: {
                offset = 2;
                break;
            }
            case 51: {
                offset = 49;
                break;
            }
            case 52: {
                offset = 21;
                break;
            }
            case 53: {
                offset = 20;
                break;
            }
            case 54: {
                offset = 25;
                break;
            }
            case 55: {
                offset = 36;
                break;
            }
            case 56: {
                offset = 29;
                break;
            }
            case 57: {
                offset = 61;
                break;
            }
            case 58: {
                offset = 3;
                break;
            }
            case 59: {
                offset = 24;
                break;
            }
            case 60: {
                offset = 0;
                break;
            }
            case 61: {
                offset = 34;
                break;
            }
            case 62: {
                offset = 40;
                break;
            }
            default: {
                offset = 35;
                break;
            }
        }
        int seed = offset;
        int[] keyBytes = new int[6];
        // Splits the low 42 bits into six 7-bit groups, taking the highest group first, and
        // subtracts the seed mod 128. For example, group 10 with seed 15 gives -5, then 123.
        for (int i = 0; i < 6; i++) {
            int value = (int) (packedValue >>> 7 * (5 - i) & 127L) - seed;
            if (value < 0) {
                value += 128;
            }
            keyBytes[i] = value;
        }
        char[] values = ((String) cached).toCharArray();
        // Each char is XORed with the key byte at i % 6, so the seventh char reuses keyBytes[0]. A
        // zero key byte stops the loop, leaving that char and all later ones unchanged.
        for (int i = 0; i < values.length; i++) {
            int mask = keyBytes[i % keyBytes.length];
            if (mask == 0) {
                break;
            }
            values[i] = (char) (values[i] ^ mask);
        }
        // Only the plain text is stored here; resolvedCache keeps the encoded string until a
        // resolver replaces it with a member.
        decodedStrings[key] = new String(values);
        return key;
    }

    /**
     * Same search order as findField: declared methods first, then each superinterface
     * recursively, depth-first, returning the first match or null.
     */
    private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Descriptor layout is owner, char 8, name, char 8, then each type reference followed by char
     * 8. The loop below counts the separators after the name to find the number of types. For
     * example, "o\bm\bp\br\b" has two, so p is the single parameter and r is the return type.
     */
    private static Method resolveMethod(long reference) {
        int key = decodeString(reference);
        Object cached = resolvedCache[key];
        if (cached instanceof String) {
            String descriptor = decodedStrings[key];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String methodName = descriptor.substring(nameStart, nameEnd);
            int index = -1;
            int end = nameEnd;
            do {
                ++index;
                ++end;
            } while ((end = descriptor.indexOf(8, end)) > -1);
            // The last type in the descriptor is the return type, the others are parameters.
            Class[] parameters = new Class[index - 1];
            // Each pass parses one type; returnType ends up holding the last one, while the
            // earlier ones also fill parameters in order.
            int position = nameEnd + 1;
            Class returnType = null;
            for (int i = 0; i < index; i++) {
                int nextPosition = descriptor.indexOf(8, position);
                returnType = resolveClass(Long.parseLong(descriptor.substring(position, nextPosition), 36));
                if (i < parameters.length) {
                    parameters[i] = returnType;
                }
                position = nextPosition + 1;
            }

            Class cursor = owner;
            // First pass: declared methods over the whole superclass chain. A class method
            // anywhere in the chain therefore wins over any interface method.
            do {
                Method method = findDeclaredMethod(cursor, methodName, returnType, parameters.length, parameters);
                if (method != null) {
                    resolvedCache[key] = method;
                    return method;
                }
                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }
                cursor = cursor.getSuperclass();
                // A null superclass ends the first pass; the interface pass below starts again
                // from the owner.
                if (cursor == null) {
                    resolveClass(225892848319823L);
                    break;
                }
            } while (true);

            Class[] interfaces;
            cursor = owner;
            // Second pass: at each level of the chain, searches that level's interfaces
            // recursively, caching and returning the first match.
            do {
                interfaces = cursor.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], methodName, returnType, parameters.length, parameters);
                        if (method != null) {
                            resolvedCache[key] = method;
                            return method;
                        }
                    }
                }

                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }

                cursor = cursor.getSuperclass();
                if (cursor == null) {
                    cursor = resolveClass(225892848319823L);
                }
            } while (true);

            // No match in either pass raises a RuntimeException showing the full signature, e.g.
            // "NoSuchMethodException in Owner int name(long, java.lang.String)".
            StringBuffer errorMessage = new StringBuffer();
            errorMessage.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < parameters.length; i++) {
                errorMessage.append(parameters[i].getName());
                if (i + 1 < parameters.length) {
                    errorMessage.append(", ");
                }
            }
            errorMessage.append(')');
            throw new RuntimeException(errorMessage.toString());
        }
        return (Method) cached;
    }

    @Override
    public void init() {
    }

    @Override
    public void layout() {
        // Right-aligns the banner inside the parent with a 2.5 margin. For example, x 10 and
        // parent inner width 400 give 10 + 400 - 132 - 2.5 = 275.5.
        this.container3.setX(getX() + getParent().getInnerWidth() - getWidth() - 2.5);
        this.container3.setY(getY());
        this.container3.setWidth(getWidth());
        this.container3.setHeight(getHeight());
    }

    // The first character of the site name selects the kind of member handle to build.
    private static MethodHandle makeHandle(MethodHandles.Lookup caller,
                                           MutableCallSite callSite,
                                           String methodName,
                                           MethodType expectedType,
                                           long reference) {
        // Field kinds are 85 (instance getter), 208 (instance setter), 248 (static getter) and 254
        // (static setter). For methods, 232 is virtual, 68 is static, and any other value builds a
        // special-invocation handle.
        char kind = methodName.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (kind == 85 || kind == 208 || kind == 248 || kind == 254) {
                field = resolveField(reference);
                Class ownerClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                MethodHandle accessor;
                if (kind == 85) {
                    accessor = caller.findGetter(ownerClass, fieldName, fieldType);
                } else if (kind == 208) {
                    accessor = caller.findSetter(ownerClass, fieldName, fieldType);
                } else if (kind == 248) {
                    accessor = caller.findStaticGetter(ownerClass, fieldName, fieldType);
                } else {
                    accessor = caller.findStaticSetter(ownerClass, fieldName, fieldType);
                }
                // Adds an ignored long as the last parameter, so the handle matches call sites
                // that pass the member reference as their final argument.
                return MethodHandles.dropArguments(accessor, expectedType.parameterCount() - 1, long.class);
            }

            method = resolveMethod(reference);
            Class ownerClass = method.getDeclaringClass();
            String methodType = method.getName();
            MethodType accessor = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            MethodHandle invoker;
            if (kind == 232) {
                invoker = caller.findVirtual(ownerClass, methodType, accessor);
            } else if (kind == 68) {
                invoker = caller.findStatic(ownerClass, methodType, accessor);
            } else {
                // findSpecial with ownerClass as the special caller binds to that exact
                // implementation without virtual dispatch; the lookup needs private access to
                // ownerClass for this to succeed.
                invoker = caller.findSpecial(ownerClass, methodType, accessor, ownerClass);
            }
            return MethodHandles.dropArguments(invoker, expectedType.parameterCount() - 1, long.class);
        } catch (Exception cause) {
            StringBuilder message = new StringBuilder();
            message.append(cause.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(cause.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * The site starts with a target that packs all call arguments into an Object[] and prefixes
     * caller, site, name and type, matching invokeBootstrap's parameter list. The first call
     * therefore links the site, and later calls go straight to the member.
     */
    private static CallSite createCallSite(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(collectorHandle()
                            .asCollector(Object[].class, methodType.parameterCount()), 0,
                            new Object[]{caller, callSite, methodName, methodType}),
                    methodType));
            return callSite;
        } catch (Exception cause) {
            // Failures while building the initial target are wrapped with the site name and type
            // for context.
            throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), cause);
        }
    }

    /**
     * Matches by name and exact type identity, so a field whose type is a subtype does not match.
     * Returns the first match in getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Builds the banner from decoded text and gives it a handler bound to this panel and the given
     * menu panel. It then registers the banner as the panel's only child.
     */
    public PanelView3(MenuPanel panelView) {
        this.container3 = new Banner(decodeText(309, 326712308902519L));
        this.container3.setHandler(new BannerHandler(this, panelView));
        addChildren(new Cell[]{this.container3});
    }

    @Override
    public void tick() {
    }

    @Override
    public double getPreferredHeight() {
        // Fixed preferred height, independent of the banner's content.
        return 20.0;
    }

    @Override
    public void dispatchEvent(Event2 event) {
    }

    /**
     * Class.forName uses this class's defining loader and initializes the loaded class. The result
     * replaces the string so that later lookups skip loading.
     */
    private static Class resolveClass(long reference) {
        Class resolved = null;
        int key = decodeString(reference);
        Object cached = resolvedCache[key];
        try {
            if (cached instanceof String) {
                resolved = Class.forName(decodedStrings[key]);
                resolvedCache[key] = resolved;
                return resolved;
            }
        } catch (Exception cause) {
            // Only the message text of the cause is kept; its stack trace is not chained.
            throw new RuntimeException(cause.toString());
        }
        return (Class) cached;
    }

    /**
     * A method matches only on the same name, the identical return type, equal parameter count and
     * identical parameter types in order; the first match in declaration order wins.
     */
    private static Method findDeclaredMethod(Class type,
                                             String name,
                                             Class returnType,
                                             int parameterCount,
                                             Class[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] current = method.getParameterTypes();
                if (current.length != parameterCount) {
                    continue;
                }
                boolean matches = true;
                for (int i = 0; i < parameterCount; i++) {
                    if (current[i] != parameterTypes[i]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return method;
                }
            }
        }
        return null;
    }

    @Override
    public void dispose() {
    }

    /**
     * The generic cast is erased, so any throwable, checked or not, propagates undeclared. The
     * declared return type lets callers write "throw rethrow(t)" to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 holds a call site of type (int, long) -> String, built once from the bootstrap
     * handle. Each call invokes its target with exactly these two argument types, as invokeExact
     * requires.
     */
    private static String decodeText(int key, long packedValue) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.retain(0,
                        Linkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError error) {
                // A LinkageError is stored, so every later call rethrows the same error instead of
                // retrying the link.
                linkage = Linkage.retain(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, packedValue);
        } catch (Throwable thrown) {
            // Whatever the target throws propagates unchanged, including checked exceptions.
            throw Linkage.passException(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle. Reflective failures are converted by failure into a
     * LinkageError, so they too are stored and rethrown on each get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.retain(1, MethodHandles.lookup().findStatic(PanelView3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.retain(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.retain(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same shape as createCallSite: lookup, name and type in, call site out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type of the decode site used by decodeText: an int key and a packed long in, a String out.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Slot 2 caches the handle that createCallSite installs as every site's initial target, with
     * the same failure caching as bootstrapHandle.
     */
    private static MethodHandle collectorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.retain(2, MethodHandles.lookup().findStatic(PanelView3.class, "", collectorType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.retain(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.retain(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches invokeBootstrap's parameters, so the collected Object[] arrives as its last
     * argument.
     */
    private static MethodType collectorType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * An immutable pair in which one side is normally null: either the linked value or the error
     * raised while linking it.
     */
    private static final class Linkage {
        /**
         * Three slots: 0 for the decode call site, 1 for the bootstrap handle, 2 for the collector
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage retain(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win. A racing thread gets the stored winner
            // back, so a later success never replaces an earlier recorded error, or the reverse.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return (Linkage) cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // A stored linking error is rethrown on every access rather than once.
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType. The result must be a CallSite whose target has
         * exactly that type, or the call fails with ClassCastException or
         * WrongMethodTypeException.
         */
        static Object makeSite(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. arguments[2]
         * must be a Class, and the identity handle casts the bootstrap result to it.
         */
        static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the default when no specific type matches.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }

            // The original cause, or the exception itself when there is none, is chained for
            // diagnostics.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked pass-through as the outer rethrow, used by decodeText to propagate the
         * decode site's exceptions unchanged.
         */
        static <T extends Throwable> RuntimeException passException(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

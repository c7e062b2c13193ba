/*
 * Links dynamic call sites at run time to fields and methods found by reflection, and sets an
 * options label from strings produced by a separately bootstrapped call site. Member descriptions
 * sit in the static cache and names tables. decodeSlot unmasks a stored string into names, and
 * resolveClass, resolveField and resolveMethod turn that text into a Class, Field or Method, which
 * then replaces the cache entry. bootstrap makes a MutableCallSite whose first call is collected
 * and handed to a static method with invokeLinked's type. invokeLinked builds the member handle
 * with resolveHandle, retargets the site and performs the call. Linkage keeps each lazily built
 * handle or call site, or the error from building it, in a shared array indexed by a fixed cell
 * number.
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

class ReflectiveLinker28 implements Handler {

    /**
     * Options screen whose paused state dispatch checks.
     */
    final OptionsScreen context;

    /**
     * Supplies the label that dispatch writes to.
     */
    final ShadowBox host;

    /**
     * Lazily resolved entry per slot: a String until first use, then replaced by the Class, Field
     * or Method it resolves to; entries that start as non-strings, such as slot 1, are returned as
     * they are.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Unmasked text per slot, filled once by decodeSlot; a non-null entry makes decodeSlot return
     * at once.
     */
    private static final String[] names = new String[5];

    // Unmasks the name stored for the slot encoded in the key and caches it in names.
    private static int decodeSlot(long key) {
        // Bits 46 and above select the slot, so a key must keep them below 5 or the array access
        // throws.
        int slot = (int) (key >>> 46);
        if (names[slot] != null) {
            return slot;
        }
        Object value = cache[slot];
        // Entries already resolved to a Class, Field or Method need no text, so only a String is
        // unmasked.
        if (value instanceof String == false) {
            return slot;
        }
        int base;
        // Six bits of the key, bits 42 to 47, pick one of 64 base values; the default branch
        // covers 63.
        switch ((int) ((key >>> 42) & 63L)) {
        case 0:
            base = 22;
            break;
        case 1:
            base = 62;
            break;
        case 2:
            base = 42;
            break;
        case 3:
            base = 4;
            break;
        case 4:
            base = 29;
            break;
        case 5:
            base = 41;
            break;
        case 6:
            base = 39;
            break;
        case 7:
            base = 17;
            break;
        case 8:
            base = 15;
            break;
        case 9:
            base = 10;
            break;
        case 10:
            base = 8;
            break;
        case 11:
            base = 11;
            break;
        case 12:
            base = 32;
            break;
        case 13:
            base = 44;
            break;
        case 14:
            base = 40;
            break;
        case 15:
            base = 60;
            break;
        case 16:
            base = 61;
            break;
        case 17:
            base = 38;
            break;
        case 18:
            base = 35;
            break;
        case 19:
            base = 27;
            break;
        case 20:
            base = 34;
            break;
        case 21:
            base = 0;
            break;
        case 22:
            base = 6;
            break;
        case 23:
            base = 51;
            break;
        case 24:
            base = 18;
            break;
        case 25:
            base = 43;
            break;
        case 26:
            base = 37;
            break;
        case 27:
            base = 19;
            break;
        case 28:
            base = 49;
            break;
        case 29:
            base = 45;
            break;
        case 30:
            base = 48;
            break;
        case 31:
            base = 50;
            break;
        case 32:
            base = 36;
            break;
        case 33:
            base = 14;
            break;
        case 34:
            base = 9;
            break;
        case 35:
            base = 58;
            break;
        case 36:
            base = 24;
            break;
        case 37:
            base = 7;
            break;
        case 38:
            base = 59;
            break;
        case 39:
            base = 12;
            break;
        case 40:
            base = 26;
            break;
        case 41:
            base = 53;
            break;
        case 42:
            base = 20;
            break;
        case 43:
            base = 13;
            break;
        case 44:
            base = 31;
            break;
        case 45:
            base = 28;
            break;
        case 46:
            base = 52;
            break;
        case 47:
            base = 63;
            break;
        case 48:
            base = 1;
            break;
        case 49:
            base = 2;
            break;
        case 50:
            base = 5;
            break;
        case 51:
            base = 3;
            break;
        case 52:
            base = 30;
            break;
        case 53:
            base = 33;
            break;
        case 54:
            base = 21;
            break;
        case 55:
            base = 57;
            break;
        case 56:
            base = 55;
            break;
        case 57:
            base = 25;
            break;
        case 58:
            base = 54;
            break;
        case 59:
            base = 47;
            break;
        case 60:
            base = 16;
            break;
        case 61:
            base = 46;
            break;
        case 62:
            base = 23;
            break;
        default:
            base = 56;
            break;
        }
        int seed = base;
        // One mask value is kept for each of the six 7-bit groups in the low 42 bits.
        int[] keys = new int[((int)6)];
        // Groups are read highest first; each has the base subtracted and is wrapped into 0..127,
        // so a group of 10 with base 22 gives 10 - 22 + 128 = 116.
        for (int index = 0; index < 6; ) {
            int part = (int) ((key >>> (7 * (5 - index))) & 127L);
            part = part - seed;
            if (part < 0) {
                part = part + 128;
            }
            keys[index] = part;
            ++index;
        }
        // toCharArray gives a separate array, so the String held in cache is left as it is.
        char[] chars = ((String) value).toCharArray();
        // Characters are XORed with the mask values in turn, repeating every six characters; a
        // zero mask value ends the loop, leaving that character and all later ones as stored.
        for (int x = 0; x < chars.length; ) {
            int key2 = keys[x % keys.length];
            if (key2 == 0) {
                break;
            }
            chars[x] = (char) (chars[x] ^ key2);
            ++x;
        }
        // Storing the result lets later calls for this slot return at the first check.
        names[slot] = new String(chars);
        return slot;
    }

    /**
     * Loads the class named in names[slot] on first use and replaces the cache string with the
     * Class, so Class.forName runs once per slot; a load failure becomes a RuntimeException
     * carrying only the message text, not the cause.
     */
    private static Class resolveClass(long key) {
        Object retvalue = null;
        int slot = decodeSlot(key);
        Object value = cache[slot];
        try {
            if (value instanceof String) {
                retvalue = Class.forName(names[slot]);
                cache[slot] = retvalue;
                return (Class) retvalue;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Already-resolved entries, such as int.class in slot 1, come back directly.
        return (Class) value;
    }

    /**
     * Runs from the static initializer before any lookup; slot 1 starts as a resolved class, so
     * decodeSlot returns early for it.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    static {
        initTables();
    }

    /**
     * Builds a handle for the member the token describes: getter, setter, static getter or static
     * setter for the four field kinds; findVirtual for 233, findStatic for 98, and findSpecial
     * with the member's own class for any other kind.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String key, MethodType type, long token) {
        // The first character of the key selects the kind of member handle to build.
        char kind = key.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle = null;
        try {
            // Kinds 106, 248, 208 and 75 describe fields; any other kind is taken to be a method.
            if (kind == 106 || kind == 248 || kind == 208 || kind == 75) {
                field = resolveField(token);
                Class container = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 106) {
                    handle = lookup.findGetter(container, name, fieldType);
                } else if (kind == 248) {
                    handle = lookup.findSetter(container, name, fieldType);
                } else if (kind == 208) {
                    handle = lookup.findStaticGetter(container, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(container, name, fieldType);
                }
            } else {
                method = resolveMethod(token);
                Class container = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 233) {
                    handle = lookup.findVirtual(container, name, methodType);
                } else if (kind == 98) {
                    handle = lookup.findStatic(container, name, methodType);
                } else {
                    handle = lookup.findSpecial(container, name, methodType, container);
                }
            }
            // The call site passes the token as its last, long argument; dropping that position
            // lets the member handle take the site's full argument list, so a getter (Object)int
            // becomes (Object,long)int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Failure messages name the exception class, the member found so far (or " null " if
            // none) and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append(field != null? field.toString() : method != null? method.toString() : " null ");
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Checks a type's own declared fields, then each of its interfaces depth first, returning the
     * first match by name and identical type, or null.
     */
    private static Field findFieldDeep(Class container, String fieldName, Class fieldType) {
        Field retvalue = findDeclaredField(container, fieldName, fieldType);
        if (retvalue != null) {
            return retvalue;
        }
        Class[] interfaces = container.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; ) {
                Field temp = findFieldDeep(interfaces[index], fieldName, fieldType);
                if (temp != null) {
                    return temp;
                }
                ++index;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findFieldDeep, matching by name, return type and exact parameter
     * types.
     */
    private static Method findMethodDeep(Class container, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method retvalue = findMethodIn(container, methodName, returnType, paramCount, paramTypes);
        if (retvalue != null) {
            return retvalue;
        }
        Class[] interfaces = container.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; ) {
                Method temp = findMethodDeep(interfaces[index], methodName, returnType, paramCount, paramTypes);
                if (temp != null) {
                    return temp;
                }
                ++index;
            }
        }
        return null;
    }

    // The entry lists owner, name, parameter types and return type, each ended by char 8.
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object value = cache[slot];
        if (value instanceof String) {
            Class returnType = null;
            String entry = names[slot];
            // Text before the first separator is a base-36 key for the declaring class.
            int seek = entry.indexOf(8);
            Class container = resolveClass(Long.parseLong(entry.substring(0, seek), 36));
            int last = seek + 1;
            seek = entry.indexOf(8, last);
            String methodName = entry.substring(last, seek);
            // Counts the separators after the name, which is the number of parameter types plus
            // one for the return type; with commas standing for char 8, "O,N,P1,R," gives
            // paramCount 2 and one parameter.
            int paramCount = -1;
            int scan = seek;
            do {
                ++paramCount;
                ++scan;
            } while ((scan = entry.indexOf(8, scan)) > -1);
            // The last type read is the return type, so only the first paramCount - 1 types go
            // into paramTypes.
            Class[] paramTypes = new Class[paramCount - 1];
            last = seek + 1;
            int count = 0;
            while (count < paramCount) {
                int next = entry.indexOf(8, last);
                returnType = resolveClass(Long.parseLong(entry.substring(last, next), 36));
                if (count < paramCount - 1) {
                    paramTypes[count] = returnType;
                }
                ++count;
                last = next + 1;
            }
            Method method = null;
            Class current = container;
            // The first pass walks the class and its superclasses, checking only declared methods
            // at each step; a match replaces the cache string.
            while (true) {
                method = findMethodIn(current, methodName, returnType, paramCount - 1, paramTypes);
                if (method != null) {
                    cache[slot] = method;
                    return method;
                }
                if (!current.getName().equals("java.lang.Object")) {
                    current = current.getSuperclass();
                    // getSuperclass gives null when the container is an interface; the walk then
                    // resolves a fixed class key and ends this pass.
                    if (current == null) {
                        current = resolveClass(261231887175125L);
                        break;
                    }
                } else {
                    break;
                }
            }
            // The second pass searches the interfaces of each class in the chain depth first,
            // continuing from the fixed class key when the chain reaches null, until
            // java.lang.Object has been checked.
            current = container;
            Class[] interfaces = null;
            while (true) {
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int index = 0; index < interfaces.length; ) {
                        method = findMethodDeep(interfaces[index], methodName, returnType, paramCount - 1, paramTypes);
                        if (method != null) {
                            cache[slot] = method;
                            return method;
                        }
                        ++index;
                    }
                }
                if (!current.getName().equals("java.lang.Object")) {
                    current = current.getSuperclass();
                    if (current == null) {
                        current = resolveClass(261231887175125L);
                    }
                } else {
                    break;
                }
            }
            // No match in either pass raises a RuntimeException naming the container and the
            // signature that was wanted.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException");
            sb.append(" in ");
            sb.append(container.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');
            count = 0;
            while (count < paramCount - 1) {
                sb.append(paramTypes[count].getName());
                ++count;
                if (count < paramCount - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // A non-string entry is a Method cached by an earlier call.
        return (Method) value;
    }

    /**
     * Sees only fields declared directly on the container, matched by name and identical type.
     */
    private static Field findDeclaredField(Class container, String fieldName, Class fieldType) {
        Field[] fields = container.getDeclaredFields();
        for (int index = 0; index < fields.length; ) {
            Field field = fields[index];
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
            ++index;
        }
        return null;
    }

    /**
     * getDeclaredMethods lists only the container's own methods, so inherited ones are found by
     * the callers' walks; a match needs the same name, identical return type and identical
     * parameter types in order.
     */
    private static Method findMethodIn(Class container, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = container.getDeclaredMethods();
        for (int index = 0; index < methods.length; ) {
            Method method = methods[index];
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == paramCount) {
                    boolean matches = true;
                    for (int dx = 0; dx < paramCount; ) {
                        if (types[dx] != paramTypes[dx]) {
                            matches = false;
                            break;
                        }
                        ++dx;
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
            ++index;
        }
        return null;
    }

    // The entry lists owner, name and type, separated by char 8.
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object value = cache[slot];
        if (value instanceof String) {
            String details = names[slot];
            int last = details.indexOf(8);
            // Owner and type are base-36 class keys; the type runs to the end of the entry, so no
            // separator follows it.
            Class container = resolveClass(Long.parseLong(details.substring(0, last), 36));
            int seek = last + 1;
            last = details.indexOf(8, seek);
            String fieldName = details.substring(seek, last);
            last = last + 1;
            Class fieldType = resolveClass(Long.parseLong(details.substring(last), 36));
            Field field = null;
            Class current = container;
            // At each class in the chain, its declared fields are tried before its interfaces, so
            // a field on the class wins over one from an interface it implements.
            while (true) {
                field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cache[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; ) {
                        Field temp = findFieldDeep(interfaces[index], fieldName, fieldType);
                        if (temp != null) {
                            cache[slot] = temp;
                            return temp;
                        }
                        ++index;
                    }
                }
                if (!current.getName().equals("java.lang.Object")) {
                    current = current.getSuperclass();
                    if (current == null) {
                        current = resolveClass(261231887175125L);
                    }
                } else {
                    break;
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException");
            sb.append(" in ");
            sb.append(container.getName());
            sb.append(' ');
            sb.append(fieldType.getName());
            sb.append(' ');
            sb.append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) value;
    }

    /**
     * Handles the first call through a site made by bootstrap, with arguments holding that call's
     * values and the long token last. It resolves the member handle, casts it to the site type and
     * installs it, so later calls through the site go straight to the member. It then makes this
     * first call by spreading the array into the handle.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String key, MethodType rawType, Object[] arguments) {
        MethodType type = rawType;
        try {
            // The token arrives boxed as a Long because the collector gathered every argument into
            // Object[].
            long token = ((Long) arguments[arguments.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, site, key, type, token);
            // explicitCastArguments adapts reference and primitive types so the target matches the
            // site type exactly, as setTarget requires.
            MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(target);
            MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
            return spreader.invoke(arguments);
        } catch (Throwable e) {
            // Any throwable, checked or not, propagates unchanged to the caller.
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown without a throws clause;
     * declaring RuntimeException as the result lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T)e;
    }

    /**
     * The same parameter and return types as invokeLinked.
     */
    private static MethodType getBootstrapType() {
        Class[] types = new Class[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = MutableCallSite.class;
        types[2] = String.class;
        types[3] = MethodType.class;
        types[4] = Object[].class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Creates the mutable site for one dynamic call. Its first target gathers all call arguments
     * into an Object array and puts lookup, site, key and type in front of them, so the
     * five-parameter method from getBootstrapMethod receives everything it needs to relink the
     * site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String key, MethodType type) {
        CallSite retvalue = null;
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = getBootstrapMethod();
            MethodHandle target = handle.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, new Object[] { lookup, site, key, type });
            // Casting back to the site's own type is needed because setTarget requires an exact
            // match.
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        } catch (Exception e) {
            // The message carries the key and call type, and the original exception is kept as the
            // cause.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(key);
            sb.append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        retvalue = site;
        return retvalue;
    }

    /**
     * Looks up the static method of getBootstrapType's type once and keeps it in cell 0; a failure
     * is stored as well, so every later call rethrows the same LinkageError instead of retrying.
     */
    private static MethodHandle getBootstrapMethod() {
        Linkage linkage = Linkage.cells.get(0);
        MethodHandle link = null;
        if (linkage == null) {
            try {
                link = MethodHandles.lookup().findStatic(ReflectiveLinker28.class, "", getBootstrapType());
                linkage = Linkage.keep(0, link, null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions become the matching LinkageError through Linkage.failure.
                linkage = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Builds a call site of type (int,long)String through the site bootstrap on first use and
     * keeps it in cell 1, then invokes its current target with slot and key on every call; the
     * string comes from that target and is not stored here.
     */
    private static String decodeStringA(int slot, long key) {
        Linkage linkage = Linkage.cells.get(1);
        CallSite link = null;
        String retvalue = null;
        if (linkage == null) {
            try {
                link = (CallSite) Linkage.site(getSiteBootstrap(), new Object[] { MethodHandles.lookup(), "", getDecodeType() });
                linkage = Linkage.keep(1, link, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs exactly (int,long)String, which Linkage.site has checked against
            // the target type.
            retvalue = (String) target.invokeExact(slot, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
        return retvalue;
    }

    /**
     * Cell 2 keeps the site bootstrap that decodeStringA and decodeStringB share.
     */
    private static MethodHandle getSiteBootstrap() {
        Linkage linkage = Linkage.cells.get(2);
        MethodHandle link = null;
        if (linkage == null) {
            try {
                link = MethodHandles.lookup().findStatic(ReflectiveLinker28.class, "", getSiteBootstrapType());
                linkage = Linkage.keep(2, link, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The standard bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType getSiteBootstrapType() {
        Class[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType getDecodeType() {
        Class[] types = new Class[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Works like decodeStringA but keeps its own site in cell 3, so the two sites are built and
     * retargeted independently.
     */
    private static String decodeStringB(int slot, long key) {
        Linkage linkage = Linkage.cells.get(3);
        CallSite link = null;
        String retvalue = null;
        if (linkage == null) {
            try {
                link = (CallSite) Linkage.site(getSiteBootstrap(), new Object[] { MethodHandles.lookup(), "", getDecodeType() });
                linkage = Linkage.keep(3, link, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            retvalue = (String) target.invokeExact(slot, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
        return retvalue;
    }

    ReflectiveLinker28(OptionsScreen context_, ShadowBox host_) {
        context = context_;
        host = host_;
    }

    // Returns the exception unchanged so the caller can rethrow it.
    private static GameException passThrough(GameException ex) {
        return ex;
    }

    /**
     * Sets the host label to one of two strings depending on whether the options screen is paused;
     * both strings come from the same key with adjacent slot numbers, each through its own site.
     */
    @Override
    public void dispatch(Event5 ev) {
        try {
            if (OptionsScreen.isPaused(context)) {
                host.getLabel().setText(decodeStringA(2381, 315910930863963L));
                return;
            }
        } catch (GameException e) {
            throw passThrough(e);
        }
        host.getLabel().setText(decodeStringB(2382, 315910930863963L));
    }

    /**
     * Immutable record of a lazily built value or the LinkageError from building it.
     */
    private static final class Linkage {

        /**
         * Cell 0 holds the bootstrap method, cell 1 the first decode site, cell 2 the site
         * bootstrap and cell 3 the second decode site; an unfilled cell is null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        /**
         * A LinkageError cause is returned as it is; otherwise the error matching the exception
         * type is chosen, defaulting to IncompatibleClassChangeError, with the exception's cause,
         * or the exception itself, chained.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error = null;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                error.initCause((thrown.getCause() == null? thrown : thrown.getCause()));
            }
            return error;
        }

        final LinkageError error;

        /**
         * Calls a bootstrap with at least two parameters whose first is a Lookup, then passes the
         * result through an identity handle for the Class in arguments[2], which casts or unboxes
         * it to that type; errors pass through and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object retvalue0 = null;
            try {
                Object later = null;
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    later = bootstrap.invokeWithArguments(arguments);
                    retvalue0 = MethodHandles.identity((Class<?>)arguments[2]).invoke(later);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return retvalue0;
        }

        final Object value;

        /**
         * Accepts the bootstrap's result only if it is a CallSite whose target type equals
         * arguments[2]; otherwise the ClassCastException or WrongMethodTypeException is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object retvalue1 = null;
            try {
                Object callsite = bootstrap.invokeWithArguments(arguments);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callsite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                retvalue1 = callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return retvalue1;
        }

        Linkage(Object value_, LinkageError error_) {
            value = value_;
            error = error_;
        }

        /**
         * compareAndSet stores only into an empty cell, and the re-read returns whatever ended up
         * there, so threads racing to fill a cell all use the first value kept.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The same unchecked-cast rethrow as sneakyThrow, used by the decode methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}

/*
 * Builds a group of six boolean settings whose labels are fetched at run time through lazily
 * linked call sites, and carries the reflective linking code behind those sites. Each stringSite
 * method links its call site through LinkageCell on first use, caches either the site or the
 * linkage error in a shared atomic array, and then invokes the site's target with an int index and
 * a long key. bootstrapCallSite installs a dispatcher on a MutableCallSite. On its first call,
 * dispatchCall turns the trailing long key into a real handle via createHandle, retargets the site
 * and runs it. Keys given to resolveClass, resolveField and resolveMethod become a table slot
 * through decodeSlot; the slot's stored text is unmasked and later replaced by the resolved Class,
 * Field or Method.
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

public class DynamicLinker26 {
    /**
     * Set in the constructor body, so it is created after name, tertiary, label and tag.
     */
    public final BooleanSetting primary;
    public final BooleanSetting secondary;
    /**
     * Each slot holds either a String still to be resolved or the resolved Class, Field or Method;
     * every resolver tests instanceof String to tell which.
     */
    private static final Object[] resolvedMembers = new Object[5];
    public final BooleanSetting tertiary;
    /**
     * Field initializers run before the constructor body, so this setting and stringSite0's
     * linking happen before the other five settings are created.
     */
    public final BooleanSetting name = BooleanSetting.create(null, stringSite0(2437, 283877493234333L), true);
    public final BooleanSetting label;
    public final BooleanSetting tag;
    /**
     * Parallel to resolvedMembers; a non-null entry means that slot's text is already unmasked,
     * which lets decodeSlot return early.
     */
    private static final String[] typeNames = new String[5];

    static {
        // Both arrays are declared above this block, and static initializers run in textual order,
        // so the tables exist when initTables fills them.
        initTables();
    }

    /**
     * Each remaining setting uses its own string site (1 to 5), a consecutive index from 2438 to
     * 2442 and the same seed as name; all are created with a null first argument and true.
     */
    public DynamicLinker26() {
        this.tertiary = BooleanSetting.create(null, stringSite1(2438, 283877493234333L), true);
        this.label = BooleanSetting.create(null, stringSite2(2439, 283877493234333L), true);
        this.tag = BooleanSetting.create(null, stringSite3(2440, 283877493234333L), true);
        this.primary = BooleanSetting.create(null, stringSite4(2441, 283877493234333L), true);
        this.secondary = BooleanSetting.create(null, stringSite5(2442, 283877493234333L), true);
    }

    /**
     * Searches only methods declared directly on owner, matching the name, the exact return class
     * and each parameter class by identity in order; it returns the first hit in
     * getDeclaredMethods order, or null. paramTypes must hold at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean ok = true;
                    for (int index = 0; index < paramCount; index++) {
                        if (parameterTypes[index] != paramTypes[index]) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    // Decodes the XOR-masked table entry selected by the key and caches the plain text.
    private static int decodeSlot(long key) {
                // Bits 46 to 63 give the slot, so a key whose high bits equal 1 selects slot 1;
                // with five-entry tables, any slot above 4 throws ArrayIndexOutOfBoundsException.
                int slot = (int) (key >>> 46);
                if (typeNames[slot] != null) return slot;
                Object member = resolvedMembers[slot];
                // A slot that already holds a resolved member has nothing to unmask, so the method
                // returns without filling typeNames.
                if (!(member instanceof String)) return slot;
                // Bits 42 to 47 choose an offset between 0 and 63 from this fixed table, and the
                // offset is applied to every key group below.
                int base = switch ((int) (key >>> 42 & 63)) {
                    case 0 -> 1;
                    case 1 -> 54;
                    case 2 -> 37;
                    case 3 -> 26;
                    case 4 -> 57;
                    case 5 -> 12;
                    case 6 -> 6;
                    case 7 -> 61;
                    case 8 -> 42;
                    case 9 -> 16;
                    case 10 -> 45;
                    case 11 -> 62;
                    case 12 -> 27;
                    case 13 -> 34;
                    case 14 -> 14;
                    case 15 -> 0;
                    case 16 -> 33;
                    case 17 -> 58;
                    case 18 -> 60;
                    case 19 -> 47;
                    case 20 -> 29;
                    case 21 -> 15;
                    case 22 -> 46;
                    case 23 -> 9;
                    case 24 -> 31;
                    case 25 -> 13;
                    case 26 -> 22;
                    case 27 -> 11;
                    case 28 -> 51;
                    case 29 -> 23;
                    case 30 -> 44;
                    case 31 -> 41;
                    case 32 -> 56;
                    case 33 -> 39;
                    case 34 -> 48;
                    case 35 -> 36;
                    case 36 -> 49;
                    case 37 -> 63;
                    case 38 -> 4;
                    case 39 -> 17;
                    case 40 -> 25;
                    case 41 -> 53;
                    case 42 -> 52;
                    case 43 -> 43;
                    case 44 -> 35;
                    case 45 -> 7;
                    case 46 -> 18;
                    case 47 -> 20;
                    case 48 -> 30;
                    case 49 -> 32;
                    case 50 -> 28;
                    case 51 -> 38;
                    case 52 -> 59;
                    case 53 -> 40;
                    case 54 -> 8;
                    case 55 -> 24;
                    case 56 -> 21;
                    case 57 -> 2;
                    case 58 -> 5;
                    case 59 -> 3;
                    case 60 -> 10;
                    case 61 -> 19;
                    case 62 -> 50;
                    default -> 55;
                };
                int[] keys = new int[6];
                for (int k = 0; k < 6; k++) {
                    // Takes six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, and
                    // subtracts the offset modulo 128. With a group of 10 and an offset of 12, the
                    // result is -2 + 128 = 126; with 20 and 6, it is 14.
                    int v = (int) (key >>> 7 * (5 - k) & 127) - base;
                    if (v < 0) v += 128;
                    keys[k] = v;
                }
                char[] chars = ((String) member).toCharArray();
                // Characters are XORed cyclically with the six values, so character 7 uses
                // keys[1]. A zero value ends the loop and leaves the remaining characters as
                // stored.
                for (int k = 0; k < chars.length; k++) {
                    int v = keys[k % keys.length];
                    if (v == 0) break;
                    chars[k] ^= v;
                }
                // resolvedMembers still holds the masked String afterwards, so the resolvers still
                // see an unresolved slot and know to resolve it.
                typeNames[slot] = new String(chars);
                return slot;
            }

    /**
     * Checks owner's own declarations first, then searches its superinterfaces depth first in
     * declaration order. It does not climb superclasses; resolveMethod walks that chain itself.
     */
    private static Method findMethodInHierarchy(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Method hit = findMethodInHierarchy(interfaces[index], methodName, returnType, paramCount, paramTypes);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Slot 1 starts resolved with its text already set, so decodeSlot returns at once for it and
     * resolveClass returns int.class directly. The other slots start as Strings to be unmasked on
     * first use.
     */
    private static void initTables() {
        resolvedMembers[0] = "";
        resolvedMembers[1] = int.class;
        typeNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    /**
     * Matches only fields declared on owner, by name and by identity of the field type; it returns
     * null when none match.
     */
    private static Field findDeclaredField(Class owner, String fieldName, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // The decoded spec is owner, name, parameter types and return type, separated by '\b'.
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object member = resolvedMembers[slot];
        if (member instanceof String) {
            String spec = typeNames[slot];
            int sep = spec.indexOf(8);
            // The owner token is a base-36 number that is used as another key, so resolving a
            // method can resolve a class in a different slot first.
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf(8, sep);
            String methodName = spec.substring(sep, sep2);
            int count = -1;
            // Counts the separators from the one after the name onward. For owner, name, two
            // parameters and a return type, each type followed by a separator, the count is 3,
            // which gives 2 parameter slots. The last type therefore needs a trailing separator,
            // or indexOf returns -1 and substring throws.
            for (int cursor = sep2; cursor > -1; cursor = spec.indexOf(8, cursor + 1)) {
                count++;
            }
            Class[] paramTypes = new Class[count - 1];
            int paramCount = paramTypes.length;
            Class returnType = null;
            int pos = sep2 + 1;
            // Every type token is resolved; returnType ends up holding the last one, and the first
            // count - 1 tokens become the parameters.
            for (int k = 0; k < count; k++) {
                int end = spec.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(spec.substring(pos, end), 36));
                if (k < paramCount) {
                    paramTypes[k] = returnType;
                }
                pos = end + 1;
            }
            // The first pass walks the superclass chain using declared methods only, and stops
            // after java.lang.Object.
            Class cur = owner;
            while (true) {
                Method method = findDeclaredMethod(cur, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedMembers[slot] = method;
                    return method;
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                cur = cur.getSuperclass();
                // A null superclass, as for an interface, resolves the class at a fixed key,
                // discards it, and ends the pass.
                if (cur == null) {
                    resolveClass(251385616539483L);
                    break;
                }
            }
            // The second pass searches the interfaces of owner and of each superclass. Where a
            // superclass is null, it continues from the class at the fixed key.
            Class iface = owner;
            while (true) {
                Class[] interfaces = iface.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        Method hit = findMethodInHierarchy(interfaces[index], methodName, returnType, paramCount, paramTypes);
                        if (hit != null) {
                            resolvedMembers[slot] = hit;
                            return hit;
                        }
                    }
                }
                if (iface.getName().equals("java.lang.Object")) {
                    break;
                }
                iface = iface.getSuperclass();
                if (iface == null) {
                    iface = resolveClass(251385616539483L);
                }
            }
            // Failures are not cached, so a later call with the same key searches again and throws
            // again.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int k = 0; k < paramCount;) {
                buffer.append(paramTypes[k].getName());
                if (++k < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) member;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Linking goes through this MutableCallSite so that dispatchCall can later replace the
        // dispatcher with the resolved handle.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector gathers all of the site's arguments into one Object[], and
            // insertArguments binds the first four dispatch parameters. explicitCastArguments then
            // fits the result to the site type; for (int,long)String, two arguments are collected
            // and the Object result is cast to String.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last argument must be a boxed Long holding the member key; any other type fails
            // the cast and is rethrown from the catch.
            MethodHandle handle = createHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Retargeting means later calls go straight to the resolved handle and skip dispatch;
            // the current call still runs through the spreader below.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The key is passed along as the last argument; createHandle's dropArguments discards
            // it.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable call) {
            // rethrow sends the original throwable on unwrapped, checked ones included, even
            // though this method declares none.
            throw rethrow(call);
        }
    }

    /**
     * Same search order as findMethodInHierarchy: declared fields first, then superinterfaces
     * depth first.
     */
    private static Field findFieldInHierarchy(Class owner, String fieldName, Class fieldType) {
        Field field = findDeclaredField(owner, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Field hit = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private static Class resolveClass(long key) {
        int slot = decodeSlot(key);
        Object member = resolvedMembers[slot];
        try {
            if (member instanceof String) {
                // Class.forName runs on the unmasked text. On failure only the fault's text is
                // kept; the exception's cause is not attached.
                Class resolved = Class.forName(typeNames[slot]);
                resolvedMembers[slot] = resolved;
                return resolved;
            }
        } catch (Exception fault) {
            throw new RuntimeException(fault.toString());
        }
        return (Class) member;
    }

    // The decoded spec is owner, name and field type, separated by '\b'.
    private static Field resolveField(long key) {
        // Unlike a method spec, the field type token runs to the end of the text without a
        // trailing separator.
        int slot = decodeSlot(key);
        Object member = resolvedMembers[slot];
        if (member instanceof String) {
            String spec = typeNames[slot];
            int sep = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf(8, sep);
            String fieldName = spec.substring(sep, sep2);
            sep2++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2), 36));
            Class cur = owner;
            // For each class in the superclass chain, declared fields are checked before that
            // class's interfaces. Reaching java.lang.Object without a match throws.
            while (true) {
                Field field = findDeclaredField(cur, fieldName, fieldType);
                if (field != null) {
                    resolvedMembers[slot] = field;
                    return field;
                }
                Class[] interfaces = cur.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        Field hit = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
                        if (hit != null) {
                            resolvedMembers[slot] = hit;
                            return hit;
                        }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                cur = cur.getSuperclass();
                if (cur == null) {
                    cur = resolveClass(251385616539483L);
                }
            }
        }
        return (Field) member;
    }

    // The first character of the call name selects the kind of member access.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        MethodHandle handle;
        char first = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // These four character codes select field access: getter, setter, static getter or
            // static setter, in that order. Any other code resolves a method instead.
            if (first == 232 || first == 119 || first == 235 || first == 196) {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (first == 232) {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (first == 119) {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (first == 235) {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass2 = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Code 193 gives a virtual lookup and 107 a static one; any other code uses
                // findSpecial with the declaring class as the special caller.
                if (first == 193) {
                    handle = lookup.findVirtual(declaringClass2, methodName, methodType);
                } else if (first == 107) {
                    handle = lookup.findStatic(declaringClass2, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass2, methodName, methodType, declaringClass2);
                }
            }
            // Inserts a long parameter in the site's last position, so the handle accepts and
            // ignores the key that every call site passes last.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception fault) {
            StringBuilder builder = new StringBuilder();
            // The message names the field or method if it was resolved before the fault, and
            // otherwise " null ".
            builder.append(fault.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(fault.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The unchecked cast to T lets any throwable leave without being wrapped. The declared return
     * type only allows callers to write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Cell 0 holds this site. The first call links it through bootstrapHandle with type
     * (int,long)String, and a LinkageError is cached so every later call throws that same error.
     */
    private static String stringSite0(int index, long seed) {
            LinkageCell cell = LinkageCell.cells.get(0);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(0, null, err);
                }
            }
            try {
                // invokeExact needs an exact type match: the int and long arguments plus the
                // String cast match stringSiteType, which site has already checked against the
                // target.
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
            } catch (Throwable thrown) {
                throw LinkageCell.pass(thrown);
            }
        }

    /**
     * Cell 1 caches the bootstrap handle. A reflective failure is converted by failure into a
     * LinkageError and cached like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
            LinkageCell cell = LinkageCell.cells.get(1);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker26.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException err) {
                    cell = LinkageCell.keep(1, null, LinkageCell.failure(err));
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(1, null, err);
                }
            }
            return (MethodHandle) cell.get();
        }

    private static MethodType bootstrapType() {
            // Matches the (Lookup, String, MethodType) to CallSite signature of bootstrapCallSite.
            Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(CallSite.class, params);
        }

    private static MethodType stringSiteType() {
            Class<?>[] params = new Class<?>[]{int.class, long.class};
            return MethodType.methodType(String.class, params);
        }

    /**
     * Same pattern as stringSite0, using cell 2; stringSite2 to stringSite5 use cells 3 to 6.
     */
    private static String stringSite1(int index, long seed) {
            LinkageCell cell = LinkageCell.cells.get(2);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(2, null, err);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
            } catch (Throwable thrown) {
                throw LinkageCell.pass(thrown);
            }
        }

    private static String stringSite2(int index, long seed) {
            LinkageCell cell = LinkageCell.cells.get(3);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(3, null, err);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
            } catch (Throwable thrown) {
                throw LinkageCell.pass(thrown);
            }
        }

    private static String stringSite3(int index, long seed) {
            LinkageCell cell = LinkageCell.cells.get(4);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(4, null, err);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
            } catch (Throwable thrown) {
                throw LinkageCell.pass(thrown);
            }
        }

    private static String stringSite4(int index, long seed) {
            LinkageCell cell = LinkageCell.cells.get(5);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(5, null, err);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
            } catch (Throwable thrown) {
                throw LinkageCell.pass(thrown);
            }
        }

    private static String stringSite5(int index, long seed) {
            LinkageCell cell = LinkageCell.cells.get(6);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(6, null, err);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
            } catch (Throwable thrown) {
                throw LinkageCell.pass(thrown);
            }
        }

    /**
     * Cell 7, the last of the eight cells, caches the dispatch handle, with failures handled as in
     * bootstrapHandle.
     */
    private static MethodHandle dispatchHandle() {
            LinkageCell cell = LinkageCell.cells.get(7);
            if (cell == null) {
                try {
                    cell = LinkageCell.keep(7, MethodHandles.lookup().findStatic(DynamicLinker26.class, "", dispatchType()), null);
                } catch (ReflectiveOperationException err) {
                    cell = LinkageCell.keep(7, null, LinkageCell.failure(err));
                } catch (LinkageError err) {
                    cell = LinkageCell.keep(7, null, err);
                }
            }
            return (MethodHandle) cell.get();
        }

    private static MethodType dispatchType() {
            // Matches dispatchCall's parameters; bootstrapCallSite binds the first four and
            // collects the call arguments into the Object[].
            Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(Object.class, params);
        }

/**
 * Holds a linked value or the LinkageError from linking it, so a failed link is not retried.
 */
private static final class LinkageCell {
                static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);
                final Object value;
                final LinkageError error;

                LinkageCell(Object value, LinkageError error) {
                    this.value = value;
                    this.error = error;
                }

                /**
                 * compareAndSet lets the first writer win. Threads that race all get back the
                 * stored cell, even if they computed a different value.
                 */
                static LinkageCell keep(int slot, Object value, LinkageError error) {
                    cells.compareAndSet(slot, null, new LinkageCell(value, error));
                    return cells.get(slot);
                }

                /**
                 * The stored error is thrown again on each call, never a new one.
                 */
                Object get() {
                    if (this.error != null) throw this.error;
                    return this.value;
                }

                static Object site(MethodHandle bootstrap, Object... args) {
                    try {
                        Object res = bootstrap.invokeWithArguments(args);
                        if (!(res instanceof CallSite)) throw new ClassCastException();
                        // args[2] is the requested MethodType, so a bootstrap that returns a site
                        // of another type is rejected with WrongMethodTypeException.
                        if (!((CallSite) res).getTarget().type().equals(args[2])) {
                            throw new WrongMethodTypeException();
                        }
                        return res;
                    } catch (Error err) {
                        throw err;
                    } catch (Throwable t) {
                        throw new BootstrapMethodError(t);
                    }
                }

                static Object constant(MethodHandle bootstrap, Object... args) {
                    try {
                        // Requires at least two parameters with Lookup first. The result then goes
                        // through identity on the Class in args[2], which casts it to that type.
                        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                            throw new BootstrapMethodError();
                        }
                        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                    } catch (Error err) {
                        throw err;
                    } catch (Throwable t) {
                        throw new BootstrapMethodError(t);
                    }
                }

                static LinkageError failure(ReflectiveOperationException err) {
                    // A LinkageError cause is returned as it is. Otherwise the exception type
                    // picks the matching Error, with IncompatibleClassChangeError as the default.
                    if (err.getCause() instanceof LinkageError) {
                        return (LinkageError) err.getCause();
                    }
                    LinkageError result = new IncompatibleClassChangeError(err.getMessage());
                    if (err instanceof IllegalAccessException) result = new IllegalAccessError(err.getMessage());
                    if (err instanceof NoSuchMethodException) result = new NoSuchMethodError(err.getMessage());
                    if (err instanceof NoSuchFieldException) result = new NoSuchFieldError(err.getMessage());
                    // The new error's cause is the original cause, or the exception itself when
                    // there is no cause.
                    result.initCause(err.getCause() == null ? err : err.getCause());
                    return result;
                }

                /**
                 * Like rethrow, this throws its argument unwrapped, and callers write throw
                 * pass(...) to satisfy the compiler.
                 */
                static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
                    throw (T) err;
                }
            }
}

/*
 * CallSiteLinker5 builds a set of reflective accessors when it is constructed and exposes them
 * through small private wrappers. The member names come from string call sites, and
 * `GameVersion.current()` decides which accessors exist and which signatures they use. A static
 * side resolves members lazily from encoded specs: `decodeEntry` XOR-decodes an entry into
 * `decoded`, then `resolveClass`, `resolveMethod` or `resolveField` replace that entry in
 * `entries` with the resolved object. `bootstrap` creates a `MutableCallSite` whose first call
 * reaches `dispatch`, which resolves a handle via `resolveHandle`, relinks the site and runs it.
 * `LinkageCell` keeps one link result per slot, and the `stringSite` and `bootstrapHandle` methods
 * fill those slots on first use.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The superclass receives `LinkConfig.targetType`; every accessor field below is created from that
 * superclass's factory methods, so `super` must complete before any of them.
 */
public class CallSiteLinker5 extends LinkBase {

    /**
     * Assigned in all three version branches of the constructor, but with a different factory call
     * and value type in each.
     */
    private final Invoker supplier;
    /**
     * Field initializers run after `super(...)` returns and before the constructor body, so
     * `indexer` and `intResolver` exist before any version checks run.
     */
    private final Invoker indexer = this.newInstanceFieldRef(stringSite0(1199, 348560319566788L), true, Integer.TYPE);
    private final MethodInvoker listInvoker;
    private final MethodInvoker intAccessor;
    /**
     * Set only when the version is 35 or higher; below that it stays null, so `getValue` depends
     * on that range.
     */
    private MethodInvoker valueGetter;
    /**
     * Read by `resolveInt`, which passes null as the first argument and the object as the second,
     * expecting an int result.
     */
    private final MethodInvoker intResolver = this.newFieldRef(stringSite1(1200, 348560319566788L), true, Integer.TYPE, LinkConfig.targetType);
    /**
     * Created only when the version is exactly 13; `stringOf` needs that version.
     */
    private MethodInvoker stringifier;
    /**
     * Created only when the version is not 13 and is below 35; otherwise null.
     */
    private MethodInvoker nameLookup;
    private final MethodInvoker pairInvoker;
    private final MethodInvoker pairStringifier;
    /**
     * Created only from version 15 upward; `supplyMap` needs that range.
     */
    private Invoker mapSupplier;

    // Raw entries; encoded strings are replaced by the class, method or field they resolve to.
    private static final Object[] entries = new Object[5];
    /**
     * A non-null slot means the text for that index is already available, so `decodeEntry` returns
     * at once; valid indexes are 0 to 4.
     */
    private static final String[] decoded = new String[5];

    static {
        // The pools must be filled before any `resolve` method runs, because those methods read
        // `entries` and `decoded` by index.
        initPools();
    }

    /**
     * Slot 1 is preset to a `Class` object, so `resolveClass` returns it directly without any name
     * lookup.
     */
    private static void initPools() {
        Object[] entries = CallSiteLinker5.entries;
        entries[0] = "";
        entries[1] = int.class;
        decoded[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * The accessor's result is turned into text with `toString`; a null result would fail here.
     */
    private String stringOf(final Object obj) {
        return stringifier.invokeAny(obj).toString();
    }

    /**
     * Passes null as the target object and returns whatever the accessor yields.
     */
    private Object supplyConstant() {
        return supplier.getObject(null);
    }

    /**
     * Reads an int through the field reference made in the field initializer.
     */
    private int indexOf(final Object o) {
        return indexer.getInt(o);
    }

    /**
     * Null first argument, then the name; `nameLookup` is null at version 13 and from version 35
     * up.
     */
    private Object lookupNamed(final String name) {
        return nameLookup.invokeAny(null, name);
    }

    private int resolveInt(final Object o) {
        return intResolver.invokeInt(null, o);
    }

    /**
     * Returns the raw result; `pairToString` is the variant that converts the result to text.
     */
    private Object pairInvoke(final Object a, final Object b) {
        return pairInvoker.invokeAny(a, b);
    }

    private String pairToString(final Object a, final Object b) {
        return pairStringifier.invokeAny(a, b).toString();
    }

    /**
     * The cast to `Map` fails if the accessor returns another type.
     */
    private Map supplyMap() {
        return (Map) mapSupplier.getObject(null);
    }

    /**
     * The argument count follows the signature chosen in the constructor for the same version
     * range. Below 23 the target has three parameter types and gets four arguments; from 23 it has
     * two and gets three, with `p2` omitted.
     */
    private void dispatchList(final Object p1, final Object p2, final Object p3, final List<Object> list) {
        try {
            if (GameVersion.current() >= 23) { listInvoker.invokeVoid(p1, p3, list);
        } else { listInvoker.invokeVoid(p1, p2, p3, list); } }
        catch (GameException ex) { throw passThrough(ex); }
    }

    /**
     * Null first argument with a primitive int index, matching the `(targetType, int)` reference
     * built in the constructor.
     */
    private Object lookupIndexed(final int i) {
        return intAccessor.invokeAny(null, i);
    }

    private Object getValue(final Object o) {
        return valueGetter.invokeAny(o);
    }

    /**
     * Returns its argument unchanged, so callers can write `throw passThrough(ex)` and the
     * exception propagates as it was.
     */
    private static GameException passThrough(final GameException ex) {
        return ex;
    }

    /**
     * Each try block rethrows `GameException` unchanged, so a failure in any accessor lookup
     * aborts construction.
     */
    public CallSiteLinker5() {
        super(LinkConfig.targetType);
        intAccessor = this.newFieldRef(stringSite2(1201, 348560319566788L), true, LinkConfig.targetType, Integer.TYPE);
        // The version picks at most one of `stringifier` and `nameLookup`: 13 gets `stringifier`,
        // 14 to 34 get `nameLookup`, and 35 and up get neither.
        if (GameVersion.current() == 13) {
            stringifier = this.newVarargsFieldRef(stringSite3(1202, 348560319566788L), true, String.class, new Class[0]);
        } else {
            try { if (GameVersion.current() < 35) { nameLookup = this.newFieldRef(stringSite4(1203, 348560319566788L), true, LinkConfig.targetType, String.class); } }
            catch (GameException ex) { throw passThrough(ex); }
        }
        // There are three ranges, below 23, 23 to 34, and 35 and up; for example, version 30 takes
        // the middle branch. Only the top range names an owner type explicitly through
        // `newFieldRefOn` and also creates `valueGetter`.
        try {
            if (GameVersion.current() < 23) {
                supplier = this.newFieldRefOfType(stringSite10(1209, 348560319566788L), true, LinkConfig.constantType);
                listInvoker = this.newVarargsFieldRef(stringSite11(1210, 348560319566788L), true, Void.TYPE, LinkConfig.targetType, LinkConfig.elementType, List.class);
            } else if (GameVersion.current() < 35) {
                supplier = this.newFieldRefOfType(stringSite8(1207, 348560319566788L), true, LinkConfig.constantType);
                listInvoker = this.newVarargsFieldRef(stringSite9(1208, 348560319566788L), true, Void.TYPE, LinkConfig.elementType, LinkConfig.listType);
            } else {
                supplier = this.newFieldRefOn(LinkConfig.holderType, stringSite5(1204, 348560319566788L), true, LinkConfig.valueType);
                listInvoker = this.newVarargsFieldRef(stringSite6(1205, 348560319566788L), true, Void.TYPE, LinkConfig.elementType, LinkConfig.listType);
                valueGetter = this.newVarargsFieldRef(stringSite7(1206, 348560319566788L), true, LinkConfig.textType, new Class[0]);
            }
        } catch (GameException ex) { throw passThrough(ex); }
        // From 35 the pair accessors are built to return `textType`, and below 35 to return
        // `String`. `pairToString` calls `toString` on the result, so it works with either.
        try {
            if (GameVersion.current() >= 35) {
                pairStringifier = this.newVarargsFieldRef(stringSite12(1211, 348560319566788L), true, LinkConfig.textType, LinkConfig.keyType);
                pairInvoker = this.newVarargsFieldRef(stringSite13(1212, 348560319566788L), true, LinkConfig.textType, LinkConfig.keyType);
            } else {
                pairStringifier = this.newVarargsFieldRef(stringSite14(1213, 348560319566788L), true, String.class, LinkConfig.keyType);
                pairInvoker = this.newVarargsFieldRef(stringSite15(1214, 348560319566788L), true, String.class, LinkConfig.keyType);
            }
        } catch (GameException ex) { throw passThrough(ex); }
        try {
            // Below version 15, `mapSupplier` stays null.
            if (GameVersion.current() >= 15) {
                mapSupplier = this.newFieldRefOfType(stringSite16(1215, 348560319566788L), true, Map.class);
            }
        } catch (GameException ex) { throw passThrough(ex); }
    }

    // Decodes the entry whose index sits in the top bits of the key; the lower bits carry the XOR stream.
    private static int decodeEntry(long key) {
        // An unsigned shift of 46 leaves the top 18 bits, so a key must place 0 to 4 there to stay
        // inside the pools; the key 3L<<46 gives index 3.
        int index = (int) (key >>> 46);
        // Already decoded, so the XOR is not applied a second time.
        if (decoded[index] != null) {
            return index;
        }
        Object entry = entries[index];
        // Entries already replaced by a `Class`, `Method` or `Field` carry no text to decode.
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 form a six-bit selector from 0 to 63 that picks the amount subtracted from
        // every 7-bit group; the default case covers 63. Bits 46 and 47 are shared with the index,
        // so the key 3L<<46 yields selector 48.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 51; break;
            case 1: shift = 4; break;
            case 2: shift = 24; break;
            case 3: shift = 13; break;
            case 4: shift = 55; break;
            case 5: shift = 50; break;
            case 6: shift = 20; break;
            case 7: shift = 25; break;
            case 8: shift = 33; break;
            case 9: shift = 47; break;
            case 10: shift = 56; break;
            case 11: shift = 49; break;
            case 12: shift = 11; break;
            case 13: shift = 34; break;
            case 14: shift = 43; break;
            case 15: shift = 59; break;
            case 16: shift = 58; break;
            case 17: shift = 15; break;
            case 18: shift = 52; break;
            case 19: shift = 8; break;
            case 20: shift = 30; break;
            case 21: shift = 38; break;
            case 22: shift = 5; break;
            case 23: shift = 54; break;
            case 24: shift = 9; break;
            case 25: shift = 19; break;
            case 26: shift = 28; break;
            case 27: shift = 10; break;
            case 28: shift = 53; break;
            case 29: shift = 6; break;
            case 30: shift = 31; break;
            case 31: shift = 45; break;
            case 32: shift = 44; break;
            case 33: shift = 36; break;
            case 34: shift = 48; break;
            case 35: shift = 40; break;
            case 36: shift = 23; break;
            case 37: shift = 7; break;
            case 38: shift = 57; break;
            case 39: shift = 29; break;
            case 40: shift = 46; break;
            case 41: shift = 21; break;
            case 42: shift = 3; break;
            case 43: shift = 22; break;
            case 44: shift = 12; break;
            case 45: shift = 42; break;
            case 46: shift = 16; break;
            case 47: shift = 63; break;
            case 48: shift = 17; break;
            case 49: shift = 18; break;
            case 50: shift = 27; break;
            case 51: shift = 62; break;
            case 52: shift = 35; break;
            case 53: shift = 2; break;
            case 54: shift = 32; break;
            case 55: shift = 14; break;
            case 56: shift = 26; break;
            case 57: shift = 37; break;
            case 58: shift = 61; break;
            case 59: shift = 1; break;
            case 60: shift = 39; break;
            case 61: shift = 0; break;
            case 62: shift = 60; break;
            default: shift = 41; break;
        }
        // Six 7-bit groups from bits 41 down to 0 become the masks, highest group first. Each
        // group is 0 to 127 and the subtrahend is at most 63, so one +128 is enough to wrap the
        // value back into range; a group of 5 with a subtrahend of 20 gives -15, which becomes
        // 113.
        int[] stream = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            stream[i] = value;
        }
        // The masks repeat every six characters. A zero mask ends decoding there, leaving the rest
        // of the string unchanged.
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = stream[i % stream.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        // The result is cached in `decoded`, which is where the `resolve` methods read the spec.
        decoded[index] = new String(chars);
        return index;
    }

    /**
     * Loads the class by its decoded name on first use and swaps the entry for the `Class`, so
     * later calls skip the lookup. Any failure becomes a `RuntimeException` carrying only the
     * original's text.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object entry = entries[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(decoded[index]);
                entries[index] = type;
                return type;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // A non-string entry is assumed to already be a `Class`; an entry holding a `Method` or
        // `Field` would fail this cast.
        type = (Class) entry;
        return type;
    }

    /**
     * Searches the type's own declared methods first, then its superinterfaces depth-first,
     * returning the first match found.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * A match needs the same name, the identical return type, the same parameter count and each
     * parameter type identical by reference, with no widening or subtyping. With `paramCount` 0,
     * the first method matching name and return type is returned.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search order as `findMethodInInterfaces`: declared fields first, then superinterfaces
     * recursively.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Both name and exact field type must match, so a field with the right name but a different
     * type is skipped.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Entry layout: owner, name, parameter types and return type, separated by char 8.
    private static Method resolveMethod(long key) {
        // Each type segment is a base-36 number that is itself a key, resolved through
        // `resolveClass`.
        int index = decodeEntry(key);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            // Counts the separators after the name, one per type segment, since every segment ends
            // with char 8. Segments A, B and R give a count of 3, so `paramCount` is 2 and R is
            // the return type.
            int count = -1;
            int pos = end;
            do {
                count++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount = count - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int from = end + 1;
            // `returnType` is overwritten on each pass, so after the loop it holds the last
            // segment; only the first `paramCount` values are kept as parameter types.
            for (int i = 0; i < count; i++) {
                int separator = spec.indexOf(8, from);
                returnType = resolveClass(Long.parseLong(spec.substring(from, separator), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                from = separator + 1;
            }
            // Walks the owner and its superclasses through declared methods, stopping after
            // `java.lang.Object`; a match replaces the entry so later calls skip the search.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(221492637970521L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain are searched depth-first.
            // When the superclass is null, the walk continues from the class that the fixed key
            // resolves to.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            entries[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(221492637970521L);
                }
            }
            // Builds a message naming the owner, return type, method name and parameter types, for
            // example "NoSuchMethodException in A R m(B, C)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    // Entry layout: owner, name and field type, separated by char 8.
    private static Field resolveField(long key) {
        // Unlike method specs, the field type is the remainder after the second separator, with no
        // trailing separator.
        int index = decodeEntry(key);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            // For each class, declared fields come first and then that class's interfaces, before
            // moving to the superclass. The first match is cached in `entries`.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    entries[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            entries[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Only checked after `java.lang.Object` itself has been searched, so a field
                // declared there can still be found.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(221492637970521L);
                }
            }
        }
        return (Field) entry;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts with a generic target: `bootstrapHandle1`, with every call argument
        // collected into an `Object[]` and the `lookup`, site, name and type bound in front.
        // `explicitCastArguments` adapts that target to the exact type of the site.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // Resolves the member on the first call, relinks the call site to it and runs it.
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last call argument must be the boxed long key. The handle returned by
            // `resolveHandle` already has a trailing long parameter, so its arity equals
            // `args.length`.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Relinking before the call means later calls go straight to the member instead of
            // resolving it again.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // On this first call the member is run through a spreader over the collected
            // arguments, including the key, which the handle ignores.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // The first character of the name selects the kind of access; the trailing long argument is dropped.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00f4' && kind != 'z' && kind != 'e' && kind != 'Q') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'K') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 'C') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00f4') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == 'z') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'e') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // Appends a long parameter at the end that the handle ignores, so it matches the site
            // type. A site of type `(Object,long)Object` over a getter of type `(Object)Object`
            // becomes `(Object,long)Object`.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message records the exception class, the member if one was resolved, and the
            // exception text; the original exception is not attached as a cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The unchecked cast to `T` lets a checked `Throwable` propagate without being declared. The
     * return type lets callers write `throw rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of `LinkageCell` lazily holds a `CallSite` of type `(int,long)String` made through
     * `bootstrapHandle0`. `invokeExact` requires this exact call shape, which the `(String)` cast
     * and the argument types supply.
     */
    private static String stringSite0(final int offset, final long mask) {
                LinkageCell cell = LinkageCell.cells.get(0);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(0,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        // A linkage failure is stored in the slot, so every later call rethrows
                        // the same error from `get` instead of linking again.
                        cell = LinkageCell.store(0, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite1(int offset, final long mask) {
                // Same pattern as `stringSite0`, but on slot 2.
                LinkageCell cell = LinkageCell.cells.get(2);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(2,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(2, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite2(int offset, final long mask) {
                // Uses slot 4; from `stringSite3` on, each method uses slot N+2.
                LinkageCell cell = LinkageCell.cells.get(4);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(4,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(4, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static MethodHandle bootstrapHandle0() {
                // Slot 1 caches a static handle of this class whose type is `bootstrapType0`. A
                // reflective failure is converted by `toLinkageError` and cached like a value.
                LinkageCell cell = LinkageCell.cells.get(1);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(1,
                            MethodHandles.lookup().findStatic(CallSiteLinker5.class,
                                "", CallSiteLinker5.bootstrapType0()),
                            null);
                    } catch (ReflectiveOperationException ex) {
                        cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(ex));
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(1, null, error);
                    }
                }
                return (MethodHandle) cell.get(); }

    /**
     * `(Lookup, String, MethodType)CallSite`, the same shape as `bootstrap`.
     */
    private static MethodType bootstrapType0() {
                Class<?>[] parameterTypes = new Class[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class
                };
                return MethodType.methodType(CallSite.class, parameterTypes); }

    /**
     * `(int,long)String`. `bootstrapSite` checks the linked target against this exact type.
     */
    private static MethodType bootstrapType1() {
                Class<?>[] parameterTypes = new Class[] {
                    Integer.TYPE,
                    Long.TYPE
                };
                return MethodType.methodType(String.class, parameterTypes); }

    private static MethodHandle bootstrapHandle1() {
                // Slot 3 caches the handle used as the first target of every site made by
                // `bootstrap`.
                LinkageCell cell = LinkageCell.cells.get(3);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(3,
                            MethodHandles.lookup().findStatic(CallSiteLinker5.class,
                                "", CallSiteLinker5.bootstrapType2()),
                            null);
                    } catch (ReflectiveOperationException ex) {
                        cell = LinkageCell.store(3, null, LinkageCell.toLinkageError(ex));
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(3, null, error);
                    }
                }
                return (MethodHandle) cell.get(); }

    /**
     * Matches the parameters of `dispatch` and its `Object` return, which `bootstrap` needs in
     * order to bind four leading arguments and collect the rest.
     */
    private static MethodType bootstrapType2() {
                Class<?>[] parameterTypes = new Class[] {
                    MethodHandles.Lookup.class,
                    MutableCallSite.class,
                    String.class,
                    MethodType.class,
                    Object[].class
                };
                return MethodType.methodType(Object.class, parameterTypes); }

    private static String stringSite3(int offset, final long mask) {
                // Slot 5.
                LinkageCell cell = LinkageCell.cells.get(5);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(5,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(5, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite4(int offset, final long mask) {
                // Slot 6.
                LinkageCell cell = LinkageCell.cells.get(6);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(6,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(6, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite5(int offset, final long mask) {
                // Slot 7.
                LinkageCell cell = LinkageCell.cells.get(7);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(7,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(7, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite6(int offset, final long mask) {
                // Slot 8.
                LinkageCell cell = LinkageCell.cells.get(8);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(8,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(8, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite7(int offset, final long mask) {
                // Slot 9.
                LinkageCell cell = LinkageCell.cells.get(9);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(9,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(9, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite8(int offset, final long mask) {
                // Slot 10.
                LinkageCell cell = LinkageCell.cells.get(10);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(10,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(10, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite9(int offset, final long mask) {
                // Slot 11.
                LinkageCell cell = LinkageCell.cells.get(11);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(11,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(11, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite10(int offset, final long mask) {
                // Slot 12.
                LinkageCell cell = LinkageCell.cells.get(12);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(12,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(12, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite11(int offset, final long mask) {
                // Slot 13.
                LinkageCell cell = LinkageCell.cells.get(13);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(13,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(13, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite12(int offset, final long mask) {
                // Slot 14.
                LinkageCell cell = LinkageCell.cells.get(14);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(14,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(14, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite13(int offset, final long mask) {
                // Slot 15.
                LinkageCell cell = LinkageCell.cells.get(15);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(15,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(15, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite14(int offset, final long mask) {
                // Slot 16.
                LinkageCell cell = LinkageCell.cells.get(16);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(16,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(16, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite15(int offset, final long mask) {
                // Slot 17.
                LinkageCell cell = LinkageCell.cells.get(17);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(17,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(17, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    private static String stringSite16(int offset, final long mask) {
                // Slot 18, the last of the 19 slots.
                LinkageCell cell = LinkageCell.cells.get(18);
                if (cell == null) {
                    try {
                        cell = LinkageCell.store(18,
                            LinkageCell.bootstrapSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
                    } catch (LinkageError error) {
                        cell = LinkageCell.store(18, null, error);
                    }
                }
                try {
                    return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
                } catch (Throwable throwable) { throw LinkageCell.passThrow(throwable); } }

    /**
     * Holds either a linked value or the `LinkageError` raised while linking; exactly one of them
     * is meant to be used by `get`.
     */
    private static final class LinkageCell {
        /**
         * There are 19 slots, 0 to 18, matching the slot numbers used by the `stringSite` and
         * `bootstrapHandle` methods.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(19);
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
                this.value = value;
                this.error = error;
            }

        /**
         * `compareAndSet` from null lets only the first store win. Reading the slot back gives
         * racing threads the same cell, even when their own result was discarded.
         */
        static LinkageCell store(final int index, final Object value,
                final LinkageError error) {
                cells.compareAndSet(index, null, new LinkageCell(value, error));
                return (LinkageCell) cells.get(index);
            }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
                if (this.error != null) {
                        throw this.error;
                    }
                return this.value;
            }

        /**
         * `argv` is the lookup, name and expected type, so `argv[2]` is the type the target must
         * equal. Errors pass through unchanged; any other `Throwable` is wrapped in
         * `BootstrapMethodError`.
         */
        static Object bootstrapSite(final MethodHandle bootstrapMethod,
                final Object... argv) {
                try {
                        Object result = bootstrapMethod.invokeWithArguments(argv);
                        if (!(result instanceof CallSite)) {
                                throw new ClassCastException();
                            }
                        CallSite callSite = (CallSite) result;
                        java.lang.invoke.MethodType runtimeType = callSite.getTarget().type();
                        Object desiredType = argv[ 2];
                        if (!runtimeType.equals(desiredType)) {
                                throw new WrongMethodTypeException();
                            }
                        return result;
                    } catch (Error err) {
                        throw err;
                    } catch (Throwable throwable) {
                        throw new BootstrapMethodError(throwable);
                    }
            }

        /**
         * Requires at least two parameters with `Lookup` first. The result is passed through an
         * identity handle of the class in `argv[2]`, which converts it to that type.
         */
        static Object bootstrapConstant(final MethodHandle bootstrapMethod,
                final Object... argv) {
                try {
                        if (bootstrapMethod.type().parameterCount() < 2
                                || bootstrapMethod.type().parameterType( 0) != MethodHandles.Lookup.class) {
                                throw new BootstrapMethodError();
                            }
                        return MethodHandles
                                .identity((Class<?>) argv[ 2])
                                .invoke(bootstrapMethod.invokeWithArguments(argv));
                    } catch (Error err) {
                        throw err;
                    } catch (Throwable throwable) {
                        throw new BootstrapMethodError(throwable);
                    }
            }

        /**
         * A `LinkageError` cause is returned as it is. Otherwise the exception type picks
         * `IllegalAccessError`, `NoSuchMethodError` or `NoSuchFieldError`, with
         * `IncompatibleClassChangeError` for anything else; these exception types are disjoint, so
         * at most one override applies.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
                Throwable cause = ex.getCause();
                if (cause instanceof LinkageError) {
                        return (LinkageError) cause;
                    }
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                        err = new IllegalAccessError(ex.getMessage());
                    }
                if (ex instanceof NoSuchMethodException) {
                        err = new NoSuchMethodError(ex.getMessage());
                    }
                if (ex instanceof NoSuchFieldException) {
                        err = new NoSuchFieldError(ex.getMessage());
                    }
                // The cause chain keeps the underlying cause if there is one, and otherwise the
                // reflective exception itself.
                err.initCause(cause == null ? ex : cause);
                return err;
            }

        /**
         * Same unchecked-cast rethrow as `rethrow`, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException passThrow(
                final Throwable throwable) throws T {
                throw ( T) throwable;
            }
    }

}

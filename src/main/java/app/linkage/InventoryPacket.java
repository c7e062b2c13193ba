/*
 * Serializes a player's inventory snapshot (user id, held slot, and a map from slot number to an
 * optional item stack) into a PacketBuffer and reads it back. It also carries a runtime linkage
 * layer that finds classes, methods and fields from encoded string entries. onAdd and onRemove
 * must keep the same field order. In the static machinery, decodeSlot maps a long key to a slot
 * shared by constantCache and decodedStrings. resolveClass, resolveMethod and resolveField parse
 * that slot's text and cache the reflective result back into it. bootstrap, invokeBootstrapped and
 * resolveHandle turn the result into a handle installed on a MutableCallSite, and CallLinkage
 * memoizes the first outcome of three lookups.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class InventoryPacket implements Packet {
    /**
     * Maps slot number to item stack; a null value means the slot is present but empty. The
     * constructor stores the caller's map by reference, and getItems returns this same map.
     */
    private Map<Integer, @Nullable ItemStack2> itemHeldSlot2;
    /**
     * Plain-text form of each constantCache slot, filled lazily by decodeSlot (initConstants fills
     * slot 1 directly). A non-null entry marks the slot as already decoded.
     */
    private static final String[] decodedStrings;
    private int itemHeldSlot;
    private long userId;
    /**
     * Each slot starts as an encoded String and is replaced by the resolved Class, Method or Field
     * on first use, so "instanceof String" tells whether a slot still needs resolving.
     */
    private static final Object[] constantCache = new Object[5];

    static {
        // decodedStrings must exist before initConstants writes into it. Both arrays have five
        // entries, so every slot index from decodeSlot must fall in 0..4.
        decodedStrings = new String[5];
        initConstants();
    }

    public int getItemHeldSlot() {
        return this.itemHeldSlot;
    }

    public Map<Integer, @Nullable ItemStack2> getItems() {
        return this.itemHeldSlot2;
    }

    public long getUserId() {
        return this.userId;
    }

    /**
     * Only the id is taken from the player; the items map is kept as given.
     */
    public InventoryPacket(Player userModel, int itemHeldSlot, Map<Integer, @Nullable ItemStack2> items) {
        this.userId = userModel.getId();
        this.itemHeldSlot = itemHeldSlot;
        this.itemHeldSlot2 = items;
    }

    /**
     * Leaves every field at its default for onRemove to fill. Until then the map is null, so onAdd
     * and getItems need onRemove to have run first.
     */
    public InventoryPacket() {
    }

    @Override
    public void onAdd(PacketBuffer buffer) {
        // Wire order is: long user id, int held slot, int entry count, then for each entry an int
        // slot, a boolean present flag and, only when present, the stack's own encoding. Example:
        // {3: stack, 7: null} writes count 2, then 3, true, <stack>, 7, false.
        buffer.writeLong(this.userId);
        buffer.writeInt(this.itemHeldSlot);
        buffer.writeInt(this.itemHeldSlot2.size());
        for (Map.Entry<Integer, @Nullable ItemStack2> entry : this.itemHeldSlot2.entrySet()) {
            buffer.writeInt(entry.getKey().intValue());
            // The flag lets the reader restore null slots without the stack format needing a null
            // form of its own.
            buffer.writeBoolean(entry.getValue() != null);
            if (entry.getValue() != null) {
                entry.getValue().write(buffer);
            }
        }
    }

    @Override
    public void onRemove(PacketBuffer buffer) {
        // Reads in exactly the order onAdd writes; a change to either method must be mirrored in
        // the other.
        this.userId = buffer.readLong();
        this.itemHeldSlot = buffer.readInt();
        int len = buffer.readInt();
        // Rejects counts above 40 before allocating or looping, so a bad count cannot drive a long
        // read loop. Exactly 40 is accepted, and a negative count skips the loop and yields an
        // empty map.
        if (len > 40) {
            throw new RuntimeException(decodeString(6623, 316178915261136L));
        }
        // A fresh map replaces any earlier one. A repeated slot key overwrites the earlier entry,
        // so the map can end up with fewer than len entries.
        this.itemHeldSlot2 = new HashMap();
        for (int i = 0; i < len; i++) {
            // Java evaluates arguments left to right, so the slot int is read before the flag and
            // the stack, matching the write order.
            this.itemHeldSlot2.put(Integer.valueOf(buffer.readInt()), buffer.readBoolean() ? new ItemStack2(buffer) : null);
        }
    }

    private static void initConstants() {
        // Slot 1 is preset to a Class, so resolveClass returns it without loading
        // decodedStrings[1]. The other slots hold strings that decodeSlot decodes on first use.
        Object[] cache = constantCache;
        cache[0] = "";
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Builds a call site once through CallLinkage cell 1, using the handle from siteHandle and the
     * type (int,long)String, then invokes its target with the index and key. If building the site
     * throws a LinkageError, that error is stored and rethrown on this and every later call.
     */
    private static String decodeString(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                // site checks that the returned object is a CallSite whose target type equals
                // decodeStringType, otherwise it fails with BootstrapMethodError.
                linked = CallLinkage.keep(1, CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(1, null, e);
            }
        }
        try {
            // get throws the stored LinkageError when linkage failed, instead of returning a site.
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            // invokeExact needs the exact static type (int,long)String; the String cast is part of
            // that signature and must match decodeStringType.
            return (String) handle.invokeExact(index, key);
        } catch (Throwable th) {
            // pass rethrows any throwable, checked ones included, without wrapping it.
            throw CallLinkage.pass(th);
        }
    }

    private static MethodType decodeStringType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Cell 2 memoizes the lookup of a static method of this class with the shape
     * (Lookup,String,MethodType)CallSite. A failed lookup is stored as a LinkageError that get
     * throws on every call.
     */
    private static MethodHandle siteHandle() {
        CallLinkage linked;
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                // keep uses compareAndSet, so when threads race every caller gets the first stored
                // result.
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(InventoryPacket.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into the matching LinkageError subtype
                // before it is stored.
                linked = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e2) {
                linked = CallLinkage.keep(2, null, e2);
            }
        } else {
            linked = cell;
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * Works like siteHandle but uses cell 0 and the shape from bootstrapType; bootstrap uses this
     * handle as the collector target.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked;
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(InventoryPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e2) {
                linked = CallLinkage.keep(0, null, e2);
            }
        } else {
            linked = cell;
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches invokeBootstrapped's parameters: lookup, the call site itself, name, type, and the
     * arguments collected into an array.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[5];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = MutableCallSite.class;
        clsArr[2] = String.class;
        clsArr[3] = MethodType.class;
        clsArr[4] = Object[].class;
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * The site's first target packs all call arguments into an Object[] and passes it to the
     * handle from bootstrapHandle, with caller, site, name and type inserted in front. Example:
     * for type (Object,long)Object, asCollector(Object[].class, 2) packs both arguments and
     * insertArguments fills the first four parameters. invokeBootstrapped then replaces the
     * target, so only the first call takes this path.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String method, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, method, type), type));
            return callSite;
        } catch (Exception e) {
            // The wrapped message carries the name and type of the failing site.
            throw new RuntimeException("" + " : " + method + " : " + type.toString(), e);
        }
    }

    /**
     * Returns the Class for a key's slot. On first use it loads the name from decodedStrings with
     * Class.forName and caches the Class over the string. Any load failure becomes a
     * RuntimeException that keeps only the original exception's text.
     */
    private static Class resolveClass(long key) {
        Class result;
        int index = decodeSlot(key);
        Object obj = constantCache[index];
        try {
            if (obj instanceof String) {
                result = Class.forName(decodedStrings[index]);
                constantCache[index] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // The slot already holds a resolved value and is returned as is.
        result = (Class) obj;
        return result;
    }

    // Entries hold the owner class key, the method name, the parameter type keys and the return type key, separated by char 8.
    private static Method resolveMethod(long key) {
        // Owner and type keys inside the entry are base-36 longs (Character.MAX_RADIX), each
        // passed back through resolveClass.
        int index = decodeSlot(key);
        Object obj = constantCache[index];
        if (obj instanceof String) {
            String str = decodedStrings[index];
            int nextTabIndex = str.indexOf(8);
            Class clasz = resolveClass(Long.parseLong(str.substring(0, nextTabIndex), Character.MAX_RADIX));
            int curIndex = nextTabIndex + 1;
            int nextTabIndex2 = str.indexOf(8, curIndex);
            String methodName = str.substring(curIndex, nextTabIndex2);
            // t counts the separators from the one after the name onward, and paramCount is one
            // less. The loop below reads t separator-terminated keys, keeping the last one read as
            // the return type.
            int t = -1;
            int specIndex = nextTabIndex2;
            do {
                t++;
                specIndex++;
            } while ((specIndex = str.indexOf(8, specIndex)) > -1);
            int paramCount;
            Class[] ptypes = new Class[paramCount = t - 1];
            Class rt = null;
            int curIndex2 = nextTabIndex2 + 1;
            for (int i = 0; i < t; i++) {
                int nextTabIndex3 = str.indexOf(8, curIndex2);
                rt = resolveClass(Long.parseLong(str.substring(curIndex2, nextTabIndex3), Character.MAX_RADIX));
                if (i < paramCount) {
                    ptypes[i] = rt;
                }
                curIndex2 = nextTabIndex3 + 1;
            }
            // Walks declared methods up the superclass chain, matching the name, the exact return
            // type and the exact parameter types. The first match is cached over the string.
            Class oclasz = clasz;
            while (true) {
                Method tryClass = findDeclaredMethod(oclasz, methodName, rt, paramCount, ptypes);
                if (tryClass != null) {
                    constantCache[index] = tryClass;
                    return tryClass;
                }
                if (oclasz.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass ends this walk; the resolveClass result is discarded here.
                if ((oclasz = oclasz.getSuperclass()) == null) {
                    resolveClass(212468611934131L);
                    break;
                }
            }
            // If the class chain had no match, searches the interfaces at each level of the chain,
            // recursing into superinterfaces through findMethod.
            Class oclasz2 = clasz;
            while (true) {
                Class[] intfs = oclasz2.getInterfaces();
                if (intfs != null) {
                    for (int i2 = 0; i2 < intfs.length; i2++) {
                        Method tryClass = findMethod(intfs[i2], methodName, rt, paramCount, ptypes);
                        if (tryClass != null) {
                            constantCache[index] = tryClass;
                            return tryClass;
                        }
                    }
                }
                if (oclasz2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((oclasz2 = oclasz2.getSuperclass()) == null) {
                    // A null superclass is replaced by the class for this key, and the walk goes
                    // on from there until a class named java.lang.Object is reached.
                    oclasz2 = resolveClass(212468611934131L);
                }
            }
            // No match anywhere: the message lists owner, return type, name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clasz.getName()).append(' ').append(rt.getName()).append(' ').append(methodName).append('(');
            for (int i3 = 0; i3 < paramCount; i3++) {
                sb.append(ptypes[i3].getName());
                if (i3 + 1 < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) obj;
    }

    // Entries hold the owner class key, the field name and the field type key, separated by char 8.
    private static Field resolveField(long key) {
        // The field type key is the whole rest of the string after the second separator, so no
        // separator follows it.
        int index = decodeSlot(key);
        Object obj = constantCache[index];
        if (obj instanceof String) {
            String str = decodedStrings[index];
            int nextTabIndex = str.indexOf(8);
            Class clasz = resolveClass(Long.parseLong(str.substring(0, nextTabIndex), Character.MAX_RADIX));
            int curIndex = nextTabIndex + 1;
            int nextTabIndex2 = str.indexOf(8, curIndex);
            String fieldName = str.substring(curIndex, nextTabIndex2);
            int curIndex2 = nextTabIndex2 + 1;
            Class ret = resolveClass(Long.parseLong(str.substring(curIndex2), Character.MAX_RADIX));
            // At each level of the superclass chain, declared fields are checked first and then
            // that level's interfaces, recursively. A match needs the same name and the identical
            // type, and reaching java.lang.Object with no match throws.
            Class oclasz = clasz;
            while (true) {
                Field tryClass = findDeclaredField(oclasz, fieldName, ret);
                if (tryClass != null) {
                    constantCache[index] = tryClass;
                    return tryClass;
                }
                Class[] intfs = oclasz.getInterfaces();
                if (intfs != null) {
                    for (int i = 0; i < intfs.length; i++) {
                        tryClass = findField(intfs[i], fieldName, ret);
                        if (tryClass != null) {
                            constantCache[index] = tryClass;
                            return tryClass;
                        }
                    }
                }
                if (oclasz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(clasz.getName()).append(' ').append(ret.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                oclasz = oclasz.getSuperclass();
                if (oclasz == null) {
                    oclasz = resolveClass(212468611934131L);
                }
            }
        }
        return (Field) obj;
    }

    // The top bits of the key select the slot; the slot's string is decoded with the rest of the key on first use.
    private static int decodeSlot(long key) {
        // The slot index is taken from bits 46 and up. Six bits starting at bit 42 pick an offset
        // p from the table below.
        int result = (int) (key >>> 46);
        // Decoding runs once per slot; later calls only return the index.
        if (decodedStrings[result] == null) {
            Object tmp = constantCache[result];
            if (tmp instanceof String) {
                int p = 0;
                switch ((int) ((key >>> 42) & 63)) {
                    case 0:
                        p = 15;
                        break;
                    case 1:
                        p = 43;
                        break;
                    case 2:
                        p = 59;
                        break;
                    case 3:
                        p = 46;
                        break;
                    case 4:
                        p = 37;
                        break;
                    case 5:
                        p = 13;
                        break;
                    case 6:
                        p = 38;
                        break;
                    case 7:
                        p = 17;
                        break;
                    case 8:
                        p = 11;
                        break;
                    case 9:
                        p = 51;
                        break;
                    case 10:
                        p = 29;
                        break;
                    case 11:
                        p = 1;
                        break;
                    case 12:
                        p = 48;
                        break;
                    case 13:
                        p = 56;
                        break;
                    case 14:
                        p = 63;
                        break;
                    case 15:
                        p = 49;
                        break;
                    case 16:
                        p = 47;
                        break;
                    case 17:
                        p = 42;
                        break;
                    case 18:
                        p = 25;
                        break;
                    case 19:
                        p = 30;
                        break;
                    case 20:
                        p = 61;
                        break;
                    case 21:
                        p = 27;
                        break;
                    case 22:
                        p = 5;
                        break;
                    case 23:
                        p = 6;
                        break;
                    case 24:
                        p = 50;
                        break;
                    case 25:
                        p = 54;
                        break;
                    case 26:
                        p = 36;
                        break;
                    case 27:
                        p = 35;
                        break;
                    case 28:
                        p = 34;
                        break;
                    case 29:
                        p = 33;
                        break;
                    case 30:
                        p = 45;
                        break;
                    case 31:
                        p = 28;
                        break;
                    case 32:
                        p = 8;
                        break;
                    case 33:
                        p = 2;
                        break;
                    case 34:
                        p = 52;
                        break;
                    case 35:
                        p = 21;
                        break;
                    case 36:
                        p = 40;
                        break;
                    case 37:
                        p = 14;
                        break;
                    case 38:
                        p = 57;
                        break;
                    case 39:
                        p = 9;
                        break;
                    case 40:
                        p = 3;
                        break;
                    case 41:
                        p = 4;
                        break;
                    case 42:
                        p = 0;
                        break;
                    case 43:
                        p = 20;
                        break;
                    case 44:
                        p = 7;
                        break;
                    case 45:
                        p = 26;
                        break;
                    case 46:
                        p = 41;
                        break;
                    case 47:
                        p = 44;
                        break;
                    case 48:
                        p = 55;
                        break;
                    case 49:
                        p = 10;
                        break;
                    case 50:
                        p = 53;
                        break;
                    case 51:
                        p = 32;
                        break;
                    case 52:
                        p = 24;
                        break;
                    case 53:
                        p = 60;
                        break;
                    case 54:
                        p = 31;
                        break;
                    case 55:
                        p = 23;
                        break;
                    case 56:
                        p = 39;
                        break;
                    case 57:
                        p = 22;
                        break;
                    case 58:
                        p = 12;
                        break;
                    case 59:
                        p = 62;
                        break;
                    case 60:
                        p = 18;
                        break;
                    case 61:
                        p = 58;
                        break;
                    case 62:
                        p = 19;
                        break;
                    default:
                        p = 16;
                        break;
                }
                // The low 42 bits give six 7-bit groups, most significant first. Each group has p
                // subtracted modulo 128, and the six results form a repeating XOR mask.
                int[] r = new int[6];
                for (int i = 0; i < r.length; i++) {
                    int x = (int) ((key >>> (7 * ((r.length - 1) - i))) & 127) - p;
                    if (x < 0) {
                        x += 128;
                    }
                    r[i] = x;
                }
                char[] ret = ((String) tmp).toCharArray();
                for (int i2 = 0; i2 < ret.length; i2++) {
                    int x = r[i2 % r.length];
                    // A zero mask value stops decoding, so the remaining characters stay as
                    // stored.
                    if (x != 0) {
                        ret[i2] ^= x;
                    } else {
                        break;
                    }
                }
                // The text is kept for the resolvers, while constantCache keeps the encoded string
                // until a resolver replaces it.
                decodedStrings[result] = new String(ret);
            }
        }
        return result;
    }

    /**
     * Runs on the first call through a site from bootstrap. The last argument is the long key,
     * resolveHandle builds the real handle, and the site target is switched to it for later calls.
     * This first call is then completed by spreading args into the new handle.
     */
    private static Object invokeBootstrapped(MethodHandles.Lookup caller, MutableCallSite callSite, String method, MethodType type, Object[] args) {
        try {
            MethodHandle target = resolveHandle(caller, callSite, method, type, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) {
            // rethrow lets the throwable escape unwrapped, checked or not.
            throw rethrow(th);
        }
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String str, MethodType type, long key) {
        // For fields, ö means instance getter, ê instance setter, L static getter and ô static
        // setter. For methods, P means virtual and î static, and any other character gives
        // findSpecial with the owner class as caller.
        char b = str.charAt(0);
        Method tryClass = null;
        Field fld = null;
        MethodHandle ret = null;
        try {
            if (b == '\u00f6' || b == '\u00ea' || b == 'L' || b == '\u00f4') {
                Field fld2 = resolveField(key);
                fld = fld2;
                Class clasz = fld2.getDeclaringClass();
                String name = fld.getName();
                Class rt = fld.getType();
                if (b == '\u00f6') {
                    ret = caller.findGetter(clasz, name, rt);
                } else if (b == '\u00ea') {
                    ret = caller.findSetter(clasz, name, rt);
                } else if (b == 'L') {
                    ret = caller.findStaticGetter(clasz, name, rt);
                } else {
                    ret = caller.findStaticSetter(clasz, name, rt);
                }
            } else {
                Method tryClass2 = resolveMethod(key);
                tryClass = tryClass2;
                Class clasz2 = tryClass2.getDeclaringClass();
                String name2 = tryClass.getName();
                // The type is rebuilt from reflection, so the lookup matches the declared
                // signature exactly.
                MethodType mt = MethodType.methodType(tryClass.getReturnType(), tryClass.getParameterTypes());
                if (b == 'P') {
                    ret = caller.findVirtual(clasz2, name2, mt);
                } else if (b == '\u00ee') {
                    ret = caller.findStatic(clasz2, name2, mt);
                } else {
                    ret = caller.findSpecial(clasz2, name2, mt, clasz2);
                }
            }
            // The site's last parameter is the long key. dropArguments adds an ignored long at
            // that position so the handle accepts the site's full argument list.
            return MethodHandles.dropArguments(ret, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names the exception class, the member found (if any) and the exception
            // text; the exception is not chained as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(fld != null ? fld.toString() : tryClass != null ? tryClass.toString() : " null ").append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Searches depth-first through superinterfaces; the first match wins.
     */
    private static Field findField(Class clasz, String fieldName, Class ret) {
        Class[] iterfaces;
        Field tryClass = findDeclaredField(clasz, fieldName, ret);
        if (tryClass == null && (iterfaces = clasz.getInterfaces()) != null) {
            for (int i = 0; i < iterfaces.length; i++) {
                tryClass = findField(iterfaces[i], fieldName, ret);
                if (tryClass != null) {
                    break;
                }
            }
        }
        return tryClass;
    }

    private static Field findDeclaredField(Class clasz, String fieldName, Class ret) {
        for (Field field : clasz.getDeclaredFields()) {
            // The type must be the identical Class object, so subtypes and boxed forms do not
            // match.
            if (field.getName().equals(fieldName) && field.getType() == ret) {
                return field;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as findField, but for methods.
     */
    private static Method findMethod(Class clasz, String methodName, Class rt, int length, Class[] ptypes) {
        Class[] iterfaces;
        Method tryClass = findDeclaredMethod(clasz, methodName, rt, length, ptypes);
        if (tryClass == null && (iterfaces = clasz.getInterfaces()) != null) {
            for (int i = 0; i < iterfaces.length; i++) {
                tryClass = findMethod(iterfaces[i], methodName, rt, length, ptypes);
                if (tryClass != null) {
                    break;
                }
            }
        }
        return tryClass;
    }

    private static Method findDeclaredMethod(Class clasz, String methodName, Class rt, int length, Class[] ptypes) {
        for (Method mth : clasz.getDeclaredMethods()) {
            // Return type and each parameter type must be identical Class objects, and the
            // parameter count must equal length.
            if (mth.getName().equals(methodName) && mth.getReturnType() == rt) {
                Class[] ptypes2 = mth.getParameterTypes();
                if (ptypes2.length == length) {
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            return mth;
                        } else if (ptypes2[i] != ptypes[i]) {
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The unchecked generic cast lets any throwable propagate without a throws clause. The
     * declared return type lets callers write "throw rethrow(th)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallLinkage {
        /**
         * Cell 0 holds the bootstrap handle, cell 1 the decodeString call site and cell 2 the site
         * bootstrap handle. Each cell is set at most once.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final LinkageError error;
        final Object value;

        /**
         * Only the first stored result is kept, and each caller gets back whatever the cell holds
         * after the attempt.
         */
        static CallLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        /**
         * bootstrap must return a CallSite whose target type equals args[2]. Errors pass through,
         * and any other throwable becomes a BootstrapMethodError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The result passes through an
         * identity handle of the type in args[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Returns a LinkageError cause when there is one. Otherwise it picks the subtype from the
         * exception kind, defaulting to IncompatibleClassChangeError, and chains the original
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError) problem.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException) {
                failure = new IllegalAccessError(problem.getMessage());
            }
            if (problem instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(problem.getMessage());
            }
            if (problem instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(problem.getMessage());
            }
            failure.initCause(problem.getCause() == null ? problem : problem.getCause());
            return failure;
        }

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored failure replays the same error object on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

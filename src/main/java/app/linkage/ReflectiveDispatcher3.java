/*
 * Writes a status line built from the context's scale into the text element, taking two text
 * pieces from call sites that are linked lazily. siteString0 and siteString1 create their call
 * site once through bootstrapHandle1, keep it in a LinkageCell slot and invoke its target with an
 * int and a long. The bootstrap and invokeLinked path turns a selector character and a trailing
 * long index into a field or method handle: decodeEntry decodes a table slot, the resolve methods
 * turn it into a Class, Field or Method, and resolveHandle wraps that as a handle. Decoded text
 * and resolved objects are shared in two static five-slot arrays.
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

class ReflectiveDispatcher3 implements Handler {
    /**
     * Source of the scale values printed by reportState.
     */
    final ConfigValue context;

    /**
     * Receives the status text built in reportState.
     */
    final TextElement logger;

    final SettingsPanel bridge;

    /**
     * Resolves the member named by the index didx and returns a handle for it that also accepts,
     * and ignores, a trailing long.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String selector,
            MethodType methodType, long didx) {
        // 'E', 'c', 'o' and 'f' pick an instance getter, instance setter, static getter or static
        // setter of a field; 'Ò' picks a virtual and 'è' a static method, and any other character
        // a special method lookup.
        char kind = selector.charAt(0);
        Field field = null;
        Method method = null;
        long idx = didx;
        try {
            MethodHandle mh;
            if (kind == 'E' || kind == 'c' || kind == 'o' || kind == 'f') {
                field = resolveField(idx);
                Class<?> clazz = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (kind == 'E') {
                    mh = lookup.findGetter(clazz, name, type);
                } else if (kind == 'c') {
                    mh = lookup.findSetter(clazz, name, type);
                } else if (kind == 'o') {
                    mh = lookup.findStaticGetter(clazz, name, type);
                } else {
                    mh = lookup.findStaticSetter(clazz, name, type);
                }
            } else {
                method = resolveMethod(idx);
                Class<?> clazz = method.getDeclaringClass();
                String name = method.getName();
                // The lookup type is rebuilt from the resolved Method's own return and parameter
                // types, so it matches the member that was found.
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Ò') {
                    mh = lookup.findVirtual(clazz, name, mt);
                } else if (kind == 'è') {
                    mh = lookup.findStatic(clazz, name, mt);
                } else {
                    // findSpecial with clazz as special caller succeeds only when the lookup has
                    // private access to clazz; otherwise the IllegalAccessException is rewrapped
                    // below.
                    mh = lookup.findSpecial(clazz, name, mt, clazz);
                }
            }
            // The site type ends with the long index while the looked-up handle does not, so a
            // long parameter is inserted at that last position and ignored; e.g. a getter of type
            // (Object)T under a site (Object,long) becomes (Object,long)T.
            mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
            return mh;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Decodes the cached entry once; the XOR key comes from the bits of the index.
    private static int decodeEntry(long idx) {
        // Bits 46 and up choose the slot in decodedNames and resolvedCache, so only indexes whose
        // top bits give 0 to 4 fit the five-slot arrays.
        int idxTable = (int) (idx >>> 46);

        // A slot already decoded is returned as is, so repeated calls reuse the first result.
        if (decodedNames[idxTable] != null) {
            return idxTable;
        }

        // A slot already replaced by a Class, Field or Method has no text left to decode.
        Object obj = resolvedCache[idxTable];
        if (!(obj instanceof String)) {
            return idxTable;
        }

        int escapeChar = 0;
        // Bits 42 to 47 pick one of 64 offsets from this fixed table; the default branch covers
        // the value 63.
        switch ((int) ((idx >>> 42) & 63L)) {
            case 0:
                escapeChar = 30;
                break;
            case 1:
                escapeChar = 1;
                break;
            case 2:
                escapeChar = 16;
                break;
            case 3:
                escapeChar = 50;
                break;
            case 4:
                escapeChar = 35;
                break;
            case 5:
                escapeChar = 4;
                break;
            case 6:
                escapeChar = 55;
                break;
            case 7:
                escapeChar = 44;
                break;
            case 8:
                escapeChar = 61;
                break;
            case 9:
                escapeChar = 62;
                break;
            case 10:
                escapeChar = 5;
                break;
            case 11:
                escapeChar = 15;
                break;
            case 12:
                escapeChar = 11;
                break;
            case 13:
                escapeChar = 43;
                break;
            case 14:
                escapeChar = 46;
                break;
            case 15:
                escapeChar = 56;
                break;
            case 16:
                escapeChar = 13;
                break;
            case 17:
                escapeChar = 38;
                break;
            case 18:
                escapeChar = 53;
                break;
            case 19:
                escapeChar = 51;
                break;
            case 20:
                escapeChar = 52;
                break;
            case 21:
                escapeChar = 54;
                break;
            case 22:
                escapeChar = 12;
                break;
            case 23:
                escapeChar = 34;
                break;
            case 24:
                escapeChar = 20;
                break;
            case 25:
                escapeChar = 57;
                break;
            case 26:
                escapeChar = 49;
                break;
            case 27:
                escapeChar = 32;
                break;
            case 28:
                escapeChar = 29;
                break;
            case 29:
                escapeChar = 26;
                break;
            case 30:
                escapeChar = 25;
                break;
            case 31:
                escapeChar = 40;
                break;
            case 32:
                escapeChar = 6;
                break;
            case 33:
                escapeChar = 41;
                break;
            case 34:
                escapeChar = 10;
                break;
            case 35:
                escapeChar = 48;
                break;
            case 36:
                escapeChar = 36;
                break;
            case 37:
                escapeChar = 59;
                break;
            case 38:
                escapeChar = 3;
                break;
            case 39:
                escapeChar = 0;
                break;
            case 40:
                escapeChar = 2;
                break;
            case 41:
                escapeChar = 33;
                break;
            case 42:
                escapeChar = 14;
                break;
            case 43:
                escapeChar = 58;
                break;
            case 44:
                escapeChar = 9;
                break;
            case 45:
                escapeChar = 63;
                break;
            case 46:
                escapeChar = 47;
                break;
            case 47:
                escapeChar = 39;
                break;
            case 48:
                escapeChar = 27;
                break;
            case 49:
                escapeChar = 42;
                break;
            case 50:
                escapeChar = 60;
                break;
            case 51:
                escapeChar = 17;
                break;
            case 52:
                escapeChar = 18;
                break;
            case 53:
                escapeChar = 8;
                break;
            case 54:
                escapeChar = 19;
                break;
            case 55:
                escapeChar = 28;
                break;
            case 56:
                escapeChar = 37;
                break;
            case 57:
                escapeChar = 23;
                break;
            case 58:
                escapeChar = 24;
                break;
            case 59:
                escapeChar = 31;
                break;
            case 60:
                escapeChar = 45;
                break;
            case 61:
                escapeChar = 7;
                break;
            case 62:
                escapeChar = 21;
                break;
            default:
                escapeChar = 22;
        }

        // Six 7-bit groups of the index, each shifted down by the selected offset.
        int[] swapTable = new int[6];
        for (int i = 0; i < 6; i++) {
            // Groups are taken from the high end, bits 35 to 41 first and bits 0 to 6 last; a
            // negative difference wraps into 0 to 127, e.g. a group of 5 with an offset of 12
            // gives 5 - 12 + 128 = 121.
            int swapValue = (int) ((idx >>> 7 * (5 - i)) & 0x7fL) - escapeChar;
            if (swapValue < 0) {
                swapValue += 128;
            }
            swapTable[i] = swapValue;
        }

        String valueCache = (String) obj;
        char[] chars = valueCache.toCharArray();
        // The six values repeat every six characters; the first zero stops the loop and leaves
        // that character and every later one as stored, e.g. values 7, 3, 0 change only the first
        // two characters.
        for (int i = 0; i < chars.length; i++) {
            int swapped = swapTable[i % swapTable.length];
            if (swapped == 0) {
                break;
            }
            chars[i] ^= swapped;
        }

        // The raw entry stays in resolvedCache; resolveClass, resolveField and resolveMethod read
        // this decoded copy and later replace the raw entry with what they resolve.
        decodedNames[idxTable] = new String(chars);
        return idxTable;
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, because T is inferred as
     * an unchecked type at the call; the RuntimeException return type lets callers write throw
     * rethrow(e) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * A slot holding an object is returned as its Class; a slot still holding text is loaded by
     * name with Class.forName, and the Class replaces the text so later calls skip loading.
     */
    private static Class<?> resolveClass(long idx) {
        Class<?> result = null;
        int idxTable = decodeEntry(idx);
        Object obj = resolvedCache[idxTable];
        if (!(obj instanceof String)) {
            result = (Class<?>) obj;
        } else {
            try {
                result = Class.forName(decodedNames[idxTable]);
                resolvedCache[idxTable] = result;
            } catch (Exception e) {
                // Load failures keep only the original exception's text.
                throw new RuntimeException(e.toString());
            }
        }
        return result;
    }

    /**
     * Resolves a field from decoded text of the form owner index, backspace, field name,
     * backspace, type index; both indexes are base-36 numbers fed back into resolveClass as full
     * indexes. The search climbs from the owner through its superclasses, trying each class's own
     * fields before its interfaces, and caches the Field found in place of the text.
     */
    private static Field resolveField(long idx) {
        Field result = null;
        int idxTable = decodeEntry(idx);
        Object obj = resolvedCache[idxTable];
        if (!(obj instanceof String)) {
            result = (Field) obj;
        } else {
            String detail = decodedNames[idxTable];
            int idx3 = detail.indexOf('\b');
            // Base 36 uses digits and letters, e.g. "1a" parses to 1 * 36 + 10 = 46, which
            // resolveClass treats as a full index.
            Class<?> owner = resolveClass(Long.parseLong(detail.substring(0, idx3), 36));
            int idx4 = detail.indexOf('\b', idx3 + 1);
            String name = detail.substring(idx3 + 1, idx4);
            Class<?> type = resolveClass(Long.parseLong(detail.substring(idx4 + 1), 36));
            Class<?> superc = owner;
            while (true) {
                result = findDeclaredField(superc, name, type);
                if (result != null) {
                    resolvedCache[idxTable] = result;
                    break;
                }
                Class<?>[] ifaces;
                if ((ifaces = superc.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field f = findFieldInHierarchy(ifaces[i], name, type);
                        if (f != null) {
                            result = f;
                            resolvedCache[idxTable] = result;
                            return result;
                        }
                    }
                }
                // The check runs after Object's own fields and interfaces were tried, so reaching
                // it means no class in the chain has a matching field.
                if (superc.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
                            .append(name);
                    throw new RuntimeException(msg.toString());
                }
                // A null superclass, as for an interface owner, moves the search to the class at a
                // fixed index.
                if ((superc = superc.getSuperclass()) == null) {
                    superc = resolveClass(245742082313329L);
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search of an interface and its super-interfaces, own fields first, returning the
     * first name-and-type match or null.
     */
    private static Field findFieldInHierarchy(Class<?> clazz, String name, Class<?> type) {
        Field result = null;
        result = findDeclaredField(clazz, name, type);
        if (result != null) {
            return result;
        }

        Class<?>[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                result = findFieldInHierarchy(ifaces[i], name, type);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first interface walk as findFieldInHierarchy, matching a method by name, return
     * type and exact parameter list.
     */
    private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?> type, int size, Class<?>[] params) {
        Method result = null;
        result = findDeclaredMethod(clazz, name, type, size, params);
        if (result != null) {
            return result;
        }

        Class<?>[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                result = findMethodInHierarchy(ifaces[i], name, type, size, params);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Resolves a method from decoded text: owner index, name, then each parameter type index and
     * finally the return type index, each followed by a backspace and read as base 36. Every
     * superclass is checked for a declared match before any interface is consulted, so a class
     * method wins over an interface method with the same signature; the Method found replaces the
     * text in the cache.
     */
    private static Method resolveMethod(long idx) {
        Method result = null;
        int idxTable = decodeEntry(idx);
        Object obj = resolvedCache[idxTable];
        if (!(obj instanceof String)) {
            result = (Method) obj;
        } else {
            String detail = decodedNames[idxTable];
            int idx3 = detail.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(detail.substring(0, idx3), 36));
            int idx4 = detail.indexOf('\b', idx3 + 1);
            String name = detail.substring(idx3 + 1, idx4);
            int idx5 = -1;
            int deb = idx4;
            // Counts the backspaces after the name, which is the parameter count plus one; e.g.
            // owner, name, A, B, R each ending in a backspace give idx5 = 3 and a params array of
            // length 2. Text with nothing after the name leaves idx5 at 0, and the negative array
            // size throws.
            do {
                idx5++;
                deb++;
            } while ((deb = detail.indexOf('\b', deb)) > -1);
            Class<?>[] params = new Class[idx5 - 1];
            Class<?> ret = null;
            int pos = idx4 + 1;
            // The last entry is the return type, the ones before it are the parameters.
            for (int i = 0; i < idx5; i++) {
                idx4 = detail.indexOf('\b', pos);
                ret = resolveClass(Long.parseLong(detail.substring(pos, idx4), 36));
                if (i < params.length) {
                    params[i] = ret;
                }
                pos = idx4 + 1;
            }
            Class<?> superc = owner;
            // First pass: only methods declared on the owner and each superclass up to
            // java.lang.Object.
            while (true) {
                result = findDeclaredMethod(superc, name, ret, params.length, params);
                if (result != null) {
                    resolvedCache[idxTable] = result;
                    return result;
                }
                if (superc.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((superc = superc.getSuperclass()) == null) {
                    resolveClass(245742082313329L);
                    break;
                }
            }
            Class<?>[] ifaces;
            // Second pass restarts at the owner and searches each level's interfaces; reaching
            // java.lang.Object without a match throws with the full signature, and a null
            // superclass moves to the class at the fixed index.
            for (superc = owner; true;) {
                if ((ifaces = superc.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method m = findMethodInHierarchy(ifaces[i], name, ret, params.length, params);
                        if (m != null) {
                            result = m;
                            resolvedCache[idxTable] = result;
                            return result;
                        }
                    }
                }
                if (superc.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ')
                            .append(name).append('(');
                    for (int i = 0; i < params.length; i++) {
                        msg.append(params[i].getName());
                        if (i + 1 < params.length) {
                            msg.append(", ");
                        }
                    }
                    msg.append(')');
                    throw new RuntimeException(msg.toString());
                }
                superc = superc.getSuperclass();
                if (superc == null) {
                    superc = resolveClass(245742082313329L);
                }
            }
        }
        return result;
    }

    /**
     * Only fields declared directly on clazz are scanned, and the type must be the identical Class
     * object, so a subtype or a boxed type does not match; null when absent.
     */
    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches name, identical return type and the same number of identical parameter types,
     * returning the first such method in getDeclaredMethods order; e.g. (int,String) never matches
     * (Integer,String).
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> type, int size, Class<?>[] params) {
        Method[] methods = clazz.getDeclaredMethods();
        method_loop:
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == type) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length == size) {
                    for (int i = 0; i < size; i++) {
                        if (p[i] != params[i]) {
                            continue method_loop;
                        }
                    }
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Completes the first call through a site: the last argument is the long index, the resolved
     * handle becomes the site's new target, cast to the site type, so later calls go straight to
     * the member, and this call is finished by spreading args over the handle. Any Throwable,
     * checked or not, is rethrown unchanged.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String selector, MethodType methodType,
            Object[] args) {
        try {
            long didx = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(lookup, callSite, selector, methodType, didx);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns a mutable call site whose first target gathers the call's arguments into an Object[]
     * behind the bound lookup, site, selector and type, the parameter list of bootstrapType0 and
     * invokeLinked. Any failure while building it becomes a RuntimeException carrying the selector
     * and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String selector, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle mh = bootstrapHandle0();
            // asCollector must come before insertArguments: it replaces the trailing Object[] with
            // parameterCount() Object parameters, e.g. a site (Object,long) gives
            // (Lookup,MutableCallSite,String,MethodType,Object,Object), and binding the first four
            // then leaves the site's arity.
            mh = mh.asCollector(Object[].class, methodType.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, callSite, selector, methodType);
            // The cast converts the remaining Object parameters and the result to the site's
            // types, boxing or unboxing where needed, such as long to Long.
            mh = MethodHandles.explicitCastArguments(mh, methodType);
            callSite.setTarget(mh);
        } catch (Exception e) {
            throw new RuntimeException(
                    new StringBuilder().append("").append(" : ").append(selector).append(" : ").append(methodType.toString())
                            .toString(),
                    e);
        }
        return callSite;
    }

    /**
     * Returns the text produced by the call site kept in cell 1, creating it on first use by
     * running the handle from bootstrapHandle1 with a fresh lookup, a selector and the type from
     * bootstrapType2. A LinkageError during creation is kept in the cell and thrown again on every
     * later call instead of retrying.
     */
    private static final String siteString0(int obj, long idx) {
        final int siteId = 1;
        LinkageCell value = LinkageCell.cells.get(siteId);
        if (value == null) {
            try {
                MethodHandle c = bootstrapHandle1();
                MethodHandles.Lookup l = MethodHandles.lookup();
                String sel = "";
                MethodType mType = bootstrapType2();
                Object site = LinkageCell.site(c, l, sel, mType);
                // keep may lose a race with another thread; the cell it returns is the one
                // actually stored, so all callers share one site.
                value = LinkageCell.keep(siteId, site, null);
            } catch (LinkageError e) {
                value = LinkageCell.keep(siteId, null, e);
            }
        }
        try {
            // invokeExact needs the static shape (int,long)String to equal the target type, which
            // LinkageCell.site checked when the site was made; any throwable is passed on
            // unchecked.
            String result = (String) ((CallSite) value.get()).getTarget().invokeExact(obj, idx);
            return result;
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Looks up, once, a static method of this class with type bootstrapType0 and caches the handle
     * in cell 0; a lookup exception is turned into the matching LinkageError, stored, and rethrown
     * by get() on this and every later call.
     */
    private static MethodHandle bootstrapHandle0() {
        final int cellIndex = 0;
        LinkageCell value = LinkageCell.cells.get(cellIndex);
        if (value == null) {
            try {
                LinkageCell fresh = LinkageCell.keep(cellIndex, MethodHandles.lookup().findStatic(
                        ReflectiveDispatcher3.class, "", bootstrapType0()), null);
                value = fresh;
            } catch (ReflectiveOperationException e) {
                value = LinkageCell.keep(cellIndex, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                value = LinkageCell.keep(cellIndex, null, e);
            }
        }
        return (MethodHandle) value.get();
    }

    /**
     * Same as bootstrapHandle0 but for type bootstrapType1, cached in cell 2.
     */
    private static MethodHandle bootstrapHandle1() {
        final int cellIndex = 2;
        LinkageCell value = LinkageCell.cells.get(cellIndex);
        if (value == null) {
            try {
                LinkageCell fresh = LinkageCell.keep(cellIndex, MethodHandles.lookup().findStatic(
                        ReflectiveDispatcher3.class, "", bootstrapType1()), null);
                value = fresh;
            } catch (ReflectiveOperationException e) {
                value = LinkageCell.keep(cellIndex, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                value = LinkageCell.keep(cellIndex, null, e);
            }
        }
        return (MethodHandle) value.get();
    }

    /**
     * Identical to siteString0 except that its site lives in cell 3, so the two methods link
     * separate sites.
     */
    private static final String siteString1(int obj, long idx) {
        final int siteId = 3;
        LinkageCell value = LinkageCell.cells.get(siteId);
        if (value == null) {
            try {
                MethodHandle c = bootstrapHandle1();
                MethodHandles.Lookup l = MethodHandles.lookup();
                String sel = "";
                MethodType mType = bootstrapType2();
                Object site = LinkageCell.site(c, l, sel, mType);
                value = LinkageCell.keep(siteId, site, null);
            } catch (LinkageError e) {
                value = LinkageCell.keep(siteId, null, e);
            }
        }
        try {
            String result = (String) ((CallSite) value.get()).getTarget().invokeExact(obj, idx);
            return result;
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Parameter list of invokeLinked: lookup, call site, selector, site type and the collected
     * arguments, returning Object.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * Shape of bootstrap: lookup, selector and site type, returning a CallSite.
     */
    private static MethodType bootstrapType1() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Site type used by siteString0 and siteString1: an int and a long to a String.
     */
    private static MethodType bootstrapType2() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, never changed once
     * made.
     */
    private static final class LinkageCell {
        /**
         * Slots 0 and 2 hold the handles from bootstrapHandle0 and bootstrapHandle1, slots 1 and 3
         * the sites of siteString0 and siteString1.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new cell only while the slot is empty and returns whatever the slot holds
         * afterwards, so concurrent first calls agree on one result and a later value never
         * replaces an earlier error or the reverse.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with the given arguments and checks that it returned a CallSite
         * whose target type equals args[2], the requested type; Errors propagate as they are and
         * any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters starting with a Lookup, runs it, and
         * passes the result through an identity handle for the class in args[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns an existing LinkageError cause as is; otherwise starts from
         * IncompatibleClassChangeError and replaces it with IllegalAccessError, NoSuchMethodError
         * or NoSuchFieldError for the matching exception type, with the cause set to the
         * underlying cause or the exception itself.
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
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrow, so callers can write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Decoded text per slot; null until decodeEntry runs for that slot, except slot 1, which is
     * filled during class initialisation.
     */
    static final private String[] decodedNames = new String[5];
    /**
     * Per slot, either stored text still to be resolved or the Class, Field or Method that
     * replaced it.
     */
    static private final Object[] resolvedCache = new Object[5];

    static {
        // Runs during class initialisation, so every static method sees filled tables.
        initTables();
    }

    /**
     * Slot 1 starts out resolved to int.class with its decoded text already present, so
     * decodeEntry and resolveClass return it at once; slots 0, 2, 3 and 4 start as stored text.
     */
    private static void initTables() {
        resolvedCache[0] = "";

        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";

        resolvedCache[2] = "";

        resolvedCache[3] = "";

        resolvedCache[4] = "";

    }

    /**
     * Keeps the three collaborators; reportState reads logger and context.
     */
    ReflectiveDispatcher3(SettingsPanel bridge, TextElement logger, ConfigValue context) {
        this.bridge = bridge;
        this.logger = logger;
        this.context = context;
    }

    /**
     * Sets the logger text to the first site string, the scale's y, the second site string and the
     * scale's w, in that order; the event is not read.
     */
    @Override
    public void reportState(Event5 event) {
        logger.setText(siteString0(2914, 294419168178391L) + context.getScale().y() + siteString1(2915, 294419168178391L) + context.getScale().w());
        return;
    }
}

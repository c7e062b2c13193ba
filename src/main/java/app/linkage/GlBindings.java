/*
 * Binds three buffer-submitting calls to members chosen at run time, picking argument shapes by
 * whether GameVersion.current() is at least 35. The constructor gets each MethodInvoker from
 * newFieldRef, using text returned by six lazily linked string call sites. A dynamically linked
 * call reaches bootstrapInvoke, which reads a packed long key, decodes a table entry and resolves
 * a Class, Field or Method by reflection. The result is cached in resolvedCache and installed as
 * the call site's target. LinkageCell stores each one-time link result, whether a handle, a call
 * site or an error, in an atomic array so it is built once and a failure repeats on every later
 * use.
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
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The three invokers are per instance, but the lookup tables and the linkage cells are static and
 * shared by every instance.
 */
public class GlBindings extends LinkBase
{

    /**
     * Decoded text for each table index; null means that index has not been decoded yet. Index 1
     * is filled in advance, so decodeIndex returns at once for it.
     */
    private static final String[] lookupStrings = new String[5];

    /**
     * Each entry is a String while unresolved and is replaced by a Class, Field or Method once
     * resolved. Every resolver tells the two states apart with an instanceof String test.
     */
    private static final Object[] resolvedCache = new Object[5];

    private MethodInvoker intTarget;
    /**
     * Takes (int, int, int, FloatBuffer) on version 35 and later, and (int, int, FloatBuffer)
     * below, so callers must pass the shape built in the constructor.
     */
    private MethodInvoker strideTarget;
    private MethodInvoker floatTarget;

    static {
        // Both tables must be seeded before any resolver reads them, which the static initializer
        // guarantees.
        initTables();
    }

    private static void initTables() {
        resolvedCache[0] = "";
        // Entry 1 is seeded with the primitive int class, so resolveClass52 returns it directly.
        // Class.forName cannot load a primitive by name, and because this slot is not a String,
        // its lookupStrings text is never used to load a class.
        resolvedCache[1] = Integer.TYPE;
        lookupStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    public GlBindings() {
        super(LinkConfig.DEFAULT);

        // Must agree with the same test in submitStrided. For example, at version 34 the stride
        // target is built with three arguments, and submitStrided drops the mode argument to
        // match.
        if (GameVersion.current() >= 35) {
            // Each stringSiteN call returns the text handed to newFieldRef. After the boolean, the
            // classes give the return type first and then the parameter types.
            intTarget    = newFieldRef(stringSite0(3282, 320623124324615L), false, void.class, int.class, IntBuffer.class);
            strideTarget = newFieldRef(stringSite1(3283, 320623124324615L), false, void.class, int.class, int.class, int.class, FloatBuffer.class);
            floatTarget  = newFieldRef(stringSite2(3284, 320623124324615L), false, void.class, FloatBuffer.class);
        } else {
            intTarget    = newFieldRef(stringSite3(3285, 320623124324615L), false, void.class, int.class, IntBuffer.class);
            strideTarget = newFieldRef(stringSite4(3286, 320623124324615L), false, void.class, int.class, int.class, FloatBuffer.class);
            floatTarget  = newFieldRef(stringSite5(3287, 320623124324615L), false, void.class, FloatBuffer.class);
        }
    }

    private void submitInts(int slot, IntBuffer data) {
        intTarget.invokeVoid(null, slot, data);
    }

    private void submitFloats(FloatBuffer data) {
        floatTarget.invokeVoid(null, data);
    }

    /**
     * The version test is repeated here rather than stored, so it relies on GameVersion.current()
     * returning the same answer it gave when the constructor ran.
     */
    private void submitStrided(int offset, int mode, int stride, FloatBuffer data) {
        if (GameVersion.current() >= 35) {
            try {
                strideTarget.invokeVoid(null, offset, mode, stride, data);
            } catch (GameException x) {
                // passThrough returns the same exception object, so the rethrow keeps the original
                // type and stack trace.
                throw passThrough(x);
            }
        } else {
            // older versions take no mode argument
            strideTarget.invokeVoid(null, offset, stride, data);
        }
    }

    private static GameException passThrough(GameException x) { return x; }

    /**
     * Turns a one-character operation code and a packed key into a MethodHandle for a field access
     * or a method call, using the caller's Lookup for access checks.
     */
    private static MethodHandle resolveHandle35(
        MethodHandles.Lookup caller, MutableCallSite site,
        String opStr, MethodType callType, long packed) {
        // Only the first character of the call site name is read; anything after it is ignored.
        char op = opStr.charAt(0);
        java.lang.reflect.Field   lastField  = null;
        java.lang.reflect.Method  lastMethod = null;
        try {
            MethodHandle mh;
            // the first character selects the kind of member access
            if (op == 'z' || op == '¥' || op == 'þ' || op == 'B') {
                lastField = resolveField56(packed);
                Class<?> owner = lastField.getDeclaringClass();
                String   fname = lastField.getName();
                Class<?> ftype = lastField.getType();
                // z gives an instance getter, ¥ an instance setter, þ a static getter, and B a
                // static setter.
                if (op == 'z')        mh = caller.findGetter(owner, fname, ftype);
                else if (op == '¥')   mh = caller.findSetter(owner, fname, ftype);
                else if (op == 'þ')   mh = caller.findStaticGetter(owner, fname, ftype);
                else                  mh = caller.findStaticSetter(owner, fname, ftype);
            } else {
                lastMethod = resolveMethod56(packed);
                Class<?>  owner = lastMethod.getDeclaringClass();
                String    mname = lastMethod.getName();
                MethodType mt   = MethodType.methodType(lastMethod.getReturnType(), lastMethod.getParameterTypes());
                // u gives a virtual call and k a static call. Any other character reaches
                // findSpecial with the owner as the special caller.
                if (op == 'u')        mh = caller.findVirtual(owner, mname, mt);
                else if (op == 'k')   mh = caller.findStatic(owner, mname, mt);
                else                  mh = caller.findSpecial(owner, mname, mt, owner);
            }
            // The call site type carries the packed key as its last parameter, and the resolved
            // member does not take it, so a long is inserted there and ignored. For example, with
            // callType (Object,int,long)Object the count is 3, so the long is dropped at position
            // 2.
            return MethodHandles.dropArguments(mh, callType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, then the field or method being resolved if
            // one was reached, then the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
              .append(lastField != null ? lastField.toString() :
                      lastMethod != null ? lastMethod.toString() : " null ")
              .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site made by bootstrapCallSite. It receives all call
     * arguments collected into args, with the packed key last.
     */
    private static Object bootstrapInvoke(
        MethodHandles.Lookup caller, MutableCallSite site,
        String name, MethodType callType, Object[] args) {
        try {
            // Precondition: the last argument must be a boxed Long; otherwise the cast fails and
            // the error is rethrown.
            long packed = ((Long) args[args.length - 1]).longValue();
            MethodHandle mh = resolveHandle35(caller, site, name, callType, packed);
            // explicitCastArguments adapts the handle to the exact site type, including boxing and
            // reference casts, so setTarget accepts it.
            MethodHandle fixed = MethodHandles.explicitCastArguments(mh, callType);
            // From now on this site calls the resolved member directly, and bootstrapInvoke is not
            // reached again for it.
            site.setTarget(fixed);
            // The first call still needs a result, so the handle is applied to the collected
            // arguments by spreading the array.
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Throws th without wrapping, whether or not it is checked, by casting to an erased type
     * parameter. The declared return type lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    // decodes the table entry selected by the packed key and returns its index
    private static int decodeIndex(long packed) {
        // The top 18 bits choose the table index. It must be below 5, the length of both tables,
        // or the array access throws.
        int idx = (int)(packed >>> 46);
        // Already decoded entries, and entries whose cache slot already holds a resolved object,
        // are returned without further work.
        if (lookupStrings[idx] != null) return idx;
        Object slot = resolvedCache[idx];
        if (!(slot instanceof String)) return idx;

        int keyStart;
        // Bits 42 to 47 select one of 64 cases, and the chosen case sets the offset subtracted
        // from each key group below.
        switch ((int)((packed >>> 42) & 63)) {
            case  0: keyStart = 59; break;
            case  1: keyStart = 55; break;
            case  2: keyStart = 34; break;
            case  3: keyStart = 39; break;
            case  4: keyStart = 25; break;
            case  5: keyStart =  2; break;
            case  6: keyStart = 42; break;
            case  7: keyStart =  0; break;
            case  8: keyStart = 51; break;
            case  9: keyStart = 21; break;
            case 10: keyStart = 13; break;
            case 11: keyStart = 48; break;
            case 12: keyStart = 19; break;
            case 13: keyStart = 60; break;
            case 14: keyStart = 23; break;
            case 15: keyStart =  7; break;
            case 16: keyStart =  6; break;
            case 17: keyStart = 57; break;
            case 18: keyStart = 24; break;
            case 19: keyStart = 54; break;
            case 20: keyStart = 46; break;
            case 21: keyStart = 56; break;
            case 22: keyStart = 22; break;
            case 23: keyStart = 47; break;
            case 24: keyStart = 27; break;
            case 25: keyStart = 33; break;
            case 26: keyStart = 38; break;
            case 27: keyStart = 45; break;
            case 28: keyStart =  8; break;
            case 29: keyStart = 53; break;
            case 30: keyStart = 37; break;
            case 31: keyStart = 11; break;
            case 32: keyStart =  5; break;
            case 33: keyStart = 26; break;
            case 34: keyStart = 29; break;
            case 35: keyStart = 44; break;
            case 36: keyStart = 41; break;
            case 37: keyStart = 10; break;
            case 38: keyStart = 40; break;
            case 39: keyStart = 43; break;
            case 40: keyStart = 17; break;
            case 41: keyStart = 18; break;
            case 42: keyStart =  1; break;
            case 43: keyStart = 52; break;
            case 44: keyStart = 32; break;
            case 45: keyStart =  9; break;
            case 46: keyStart = 20; break;
            case 47: keyStart = 35; break;
            case 48: keyStart = 15; break;
            case 49: keyStart = 50; break;
            case 50: keyStart = 28; break;
            case 51: keyStart = 63; break;
            case 52: keyStart = 16; break;
            case 53: keyStart = 49; break;
            case 54: keyStart = 14; break;
            case 55: keyStart =  3; break;
            case 56: keyStart = 30; break;
            case 57: keyStart = 61; break;
            case 58: keyStart = 58; break;
            case 59: keyStart = 12; break;
            case 60: keyStart = 62; break;
            case 61: keyStart =  4; break;
            case 62: keyStart = 36; break;
            default: keyStart = 31; break;
        }

        int[] keyBytes = new int[6];
        for (int i = 0; i < 6; i++) {
            // Bits 0 to 41 form six 7-bit groups, read from the highest group to the lowest, and
            // each is reduced by keyStart modulo 128. For example, a group of 5 with keyStart 59
            // gives 5 - 59 = -54, and adding 128 gives 74.
            int k = (int)((packed >>> (7 * (5 - i))) & 127) - keyStart;
            keyBytes[i] = (k < 0) ? k + 128 : k;
        }

        String encoded = (String) slot;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int kb = keyBytes[i % keyBytes.length];
            // A zero key byte stops the loop, so the characters from that point on are kept
            // unchanged.
            if (kb == 0) break;
            chars[i] = (char)(chars[i] ^ kb);
        }
        // The decoded text is cached by index, so later calls return early at the first check.
        lookupStrings[idx] = new String(chars);
        return idx;
    }

    /**
     * Returns the class for a packed key: the cached Class when resolved, or else loads it by the
     * decoded name and caches it. A load failure becomes a RuntimeException carrying only the
     * exception's text.
     */
    private static Class resolveClass52(long packed) {
        int idx = decodeIndex(packed);
        Object slot = resolvedCache[idx];
        try {
            if (slot instanceof String) {
                Class resolved = Class.forName(lookupStrings[idx]);
                resolvedCache[idx] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) slot;
    }

    // entry format: owner class key, field name, field type key, separated by '\b'
    private static Field resolveField56(long packed) {
        // Decodes a spec of the form owner key, name, type key, resolves both classes, then
        // searches for a field with that exact name and type. The result is cached in the same
        // slot.
        int idx = decodeIndex(packed);
        Object slot = resolvedCache[idx];
        if (slot instanceof String) {
            String spec = lookupStrings[idx];
            int pos = spec.indexOf(8);
            // The class keys are written as base-36 numbers and are themselves packed keys,
            // resolved through resolveClass52.
            long ownerPacked = Long.parseLong(spec.substring(0, pos), 36);
            Class owner = resolveClass52(ownerPacked);
            int pos2 = spec.indexOf(8, ++pos);
            String fname = spec.substring(pos, pos2);
            long typePacked = Long.parseLong(spec.substring(pos2 + 1), 36);
            Class ftype = resolveClass52(typePacked);
            Class search = owner;
            // Search order per level: fields declared on the class itself, then its interfaces
            // depth first, then a move to the superclass. The loop stops after checking
            // java.lang.Object.
            while (true) {
                Field f = getMatchingField(search, fname, ftype);
                if (f != null) {
                    resolvedCache[idx] = f;
                    return f;
                }
                Class[] ifaces = search.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findFieldInHierarchy(ifaces[i], fname, ftype);
                        if (f != null) {
                            resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) break;
                // If there is no superclass and the name check has not stopped the loop, the
                // search continues at the class resolved from the fixed packed key.
                if ((search = search.getSuperclass()) == null) {
                    long objCls = 211429110767217L;
                    search = resolveClass52(objCls);
                }
            }
            StringBuffer desc = new StringBuffer();
            desc.append("NoSuchFieldException in ")
                .append(owner.getName()).append(' ')
                .append(ftype.getName()).append(' ')
                .append(fname);
            throw new RuntimeException(desc.toString());
        }
        return (Field) slot;
    }

    private static Field findFieldInHierarchy(Class search, String fname, Class ftype) {
        Field f = getMatchingField(search, fname, ftype);
        if (f != null) return f;
        Class[] ifaces = search.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInHierarchy(ifaces[i], fname, ftype);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Only fields declared directly on owner are checked. The type must be the same Class object,
     * so an int field does not match an Integer type.
     */
    private static Field getMatchingField(Class owner, String fname, Class ftype) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(fname) && f.getType() == ftype) return f;
        }
        return null;
    }

    // entry format: owner class key, method name, parameter type keys, return type key, separated by '\b'
    private static Method resolveMethod56(long packed) {
        // Decodes a spec of the form owner key, name, parameter type keys, return type key, and
        // resolves every class. It then searches the class chain first and the interfaces second.
        // A found method is cached in the slot.
        int idx = decodeIndex(packed);
        Object slot = resolvedCache[idx];
        if (slot instanceof String) {
            String spec = lookupStrings[idx];
            int pos = spec.indexOf(8);
            long ownerPacked = Long.parseLong(spec.substring(0, pos), 36);
            Class owner = resolveClass52(ownerPacked);
            int pos2 = spec.indexOf(8, ++pos);
            String mname = spec.substring(pos, pos2);
            int count = -1;
            int scanPos = pos2;
            int next;
            // Counts the separators after the name, which equals the number of type keys when each
            // key, the last included, ends with a separator. Trace for O\bm\bP\bR\b: the indexOf
            // calls find two separators and then -1, so count is 2.
            do {
                count++;
                next = spec.indexOf(8, scanPos + 1);
                scanPos = next;
            } while (next > -1);
            // All keys but the last are parameters. With count 1, meaning only a return key, this
            // is an empty array.
            Class[] ptypes = new Class[count - 1];
            scanPos = pos2 + 1;
            Class retType = null;
            for (int i = 0; i < count; i++) {
                next = spec.indexOf(8, scanPos);
                long typePacked = Long.parseLong(spec.substring(scanPos, next), 36);
                // Every key is resolved into retType in turn, so after the loop it holds the last
                // key, which is the return type.
                retType = resolveClass52(typePacked);
                if (i < count - 1) ptypes[i] = retType;
                scanPos = next + 1;
            }
            Class mRetType = retType;
            Class[] mPtypes = ptypes;
            Class search = owner;
            // First pass: methods declared on owner and each superclass up to java.lang.Object. A
            // null superclass resolves the fixed key and ends this pass.
            while (true) {
                Method m = getMatchingMethod(search, mname, mRetType, count - 1, mPtypes);
                if (m != null) {
                    resolvedCache[idx] = m;
                    return m;
                }
                if (search.getName().equals("java.lang.Object")) break;
                if ((search = search.getSuperclass()) == null) {
                    long objCls = 211429110767217L;
                    resolveClass52(objCls);
                    break;
                }
            }
            // Second pass: starting again from owner, each class's interfaces are searched depth
            // first before moving to the superclass.
            search = owner;
            while (true) {
                Class[] ifaces = search.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method m = findMethodInHierarchy(ifaces[i], mname, mRetType, count - 1, mPtypes);
                        if (m != null) {
                            resolvedCache[idx] = m;
                            return m;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) break;
                if ((search = search.getSuperclass()) == null) {
                    long objCls = 211429110767217L;
                    search = resolveClass52(objCls);
                }
            }
            // The message lists the owner, the return type, the name and the parameter types in
            // order, with commas between the parameters.
            StringBuffer desc = new StringBuffer();
            desc.append("NoSuchMethodException in ")
                .append(owner.getName()).append(' ')
                .append(mRetType.getName()).append(' ')
                .append(mname).append('(');
            for (int i = 0; i < count - 1; i++) {
                desc.append(mPtypes[i].getName());
                if (i + 1 < count - 1) desc.append(", ");
            }
            desc.append(')');
            throw new RuntimeException(desc.toString());
        }
        return (Method) slot;
    }

    /**
     * Depth-first search of an interface and the interfaces it extends; the first match in
     * declaration order wins.
     */
    private static Method findMethodInHierarchy(Class search, String mname, Class retType, int count, Class[] ptypes) {
        Method m = getMatchingMethod(search, mname, retType, count, ptypes);
        if (m != null) return m;
        Class[] ifaces = search.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInHierarchy(ifaces[i], mname, retType, count, ptypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Matches the name, the exact return type and each parameter type by identity. Only methods
     * declared on owner itself are considered.
     */
    private static Method getMatchingMethod(Class owner, String mname, Class retType, int count, Class[] ptypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(mname) && m.getReturnType() == retType) {
                Class[] mPtypes = m.getParameterTypes();
                if (mPtypes.length == count) {
                    boolean match = true;
                    for (int k = 0; k < count; k++) {
                        if (mPtypes[k] != ptypes[k]) { match = false; break; }
                    }
                    if (match) return m;
                }
            }
        }
        return null;
    }

    /**
     * Static entry points that take the instance explicitly and forward to the private submit
     * methods.
     */
    static void submitIntsOn     (GlBindings bindings, int slot, IntBuffer data)   { bindings.submitInts(slot, data); }
    static void submitStridedOn  (GlBindings bindings, int off, int mode, int stride, FloatBuffer data) { bindings.submitStrided(off, mode, stride, data); }
    static void submitFloatsOn   (GlBindings bindings, FloatBuffer data)           { bindings.submitFloats(data); }

    // call sites start at bootstrapInvoke, which resolves the real target on first use
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type)
    {
        // Builds a site whose first target collects all call arguments into an Object[]. It
        // prepends the caller, the site itself, the name and the type, so the bootstrap handle
        // receives everything it needs to resolve and relink the site.
        MutableCallSite cs = new MutableCallSite(type);
        try
        {
            // explicitCastArguments makes the adapted handle match the exact site type, which
            // setTarget requires.
            MethodHandle result = MethodHandles.explicitCastArguments(
                                  MethodHandles.insertArguments(bootstrapHandle0()
                                  .asCollector(Object[].class, type.parameterCount()),
                                  0, caller, cs, name, type), type);
            cs.setTarget(result);
            return cs;
        }
        catch (Exception e) { throw new RuntimeException("" + " : " + name + " : " + type.toString(), e); }
    }

    private static MethodHandle bootstrapHandle0()
    {
        // Looks up the static handle once, with the bootstrapType0 signature, and keeps it in cell
        // 0. A lookup failure is stored as a LinkageError and thrown on every call.
        LinkageCell slot = LinkageCell.cells.get(0);
        if (slot == null)
        {
            try {
                slot = LinkageCell.keep(0,
                    MethodHandles.lookup().findStatic(GlBindings.class, "", bootstrapType0()),
                    null);
            } catch (ReflectiveOperationException re) {
                slot = LinkageCell.keep(0, null, LinkageCell.failure(re));
            } catch (LinkageError le) {
                slot = LinkageCell.keep(0, null, le);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType bootstrapType0() {
        // These parameters match bootstrapInvoke's parameter list: caller, site, name, type and
        // the collected arguments.
        Class<?>[] params = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringType() {
        // Each string site must have exactly this type, (int, long) returning String, because the
        // call below uses invokeExact.
        Class<?>[] params = { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    private static String stringSite0(int index, long key)
    {
        // Links a call site once through bootstrapHandle1 and caches it in cell 1, then calls it
        // with index and key to get the string.
        LinkageCell slot = LinkageCell.cells.get(1);
        if (slot == null)
        {
            try {
                Object site = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                slot = LinkageCell.keep(1, site, null);
            } catch (LinkageError le) {
                slot = LinkageCell.keep(1, null, le);
            }
        }
        // invokeExact needs the target type to be exactly (int, long)String. LinkageCell.site has
        // checked that the target type equals the requested type.
        try { return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    private static String stringSite1(int index, long key)
    {
        // Same pattern as stringSite0, but it uses cell 3, so this site is linked and cached
        // separately.
        LinkageCell slot = LinkageCell.cells.get(3);
        if (slot == null)
        {
            try {
                Object site = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                slot = LinkageCell.keep(3, site, null);
            } catch (LinkageError le) {
                slot = LinkageCell.keep(3, null, le);
            }
        }
        try { return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    private static String stringSite2(int index, long key)
    {
        // Uses cell 4; the cell index is the only difference from the other string sites.
        LinkageCell slot = LinkageCell.cells.get(4);
        if (slot == null)
        {
            try {
                Object site = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                slot = LinkageCell.keep(4, site, null);
            } catch (LinkageError le) {
                slot = LinkageCell.keep(4, null, le);
            }
        }
        try { return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    private static String stringSite3(int index, long key)
    {
        // Uses cell 5, one of the three sites used only for versions below 35.
        LinkageCell slot = LinkageCell.cells.get(5);
        if (slot == null)
        {
            try {
                Object site = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                slot = LinkageCell.keep(5, site, null);
            } catch (LinkageError le) {
                slot = LinkageCell.keep(5, null, le);
            }
        }
        try { return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    private static String stringSite4(int index, long key)
    {
        // Uses cell 6.
        LinkageCell slot = LinkageCell.cells.get(6);
        if (slot == null)
        {
            try {
                Object site = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                slot = LinkageCell.keep(6, site, null);
            } catch (LinkageError le) {
                slot = LinkageCell.keep(6, null, le);
            }
        }
        try { return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    private static String stringSite5(int index, long key)
    {
        // Uses cell 7, the last slot of the eight-entry cell array.
        LinkageCell slot = LinkageCell.cells.get(7);
        if (slot == null)
        {
            try {
                Object site = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                slot = LinkageCell.keep(7, site, null);
            } catch (LinkageError le) {
                slot = LinkageCell.keep(7, null, le);
            }
        }
        try { return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    private static MethodHandle bootstrapHandle1()
    {
        // Looks up the static handle with the bootstrapType1 signature once and keeps it in cell
        // 2. Every string site links through this handle.
        LinkageCell slot = LinkageCell.cells.get(2);
        if (slot == null)
        {
            try {
                slot = LinkageCell.keep(2,
                    MethodHandles.lookup().findStatic(GlBindings.class, "", bootstrapType1()),
                    null);
            } catch (ReflectiveOperationException re) {
                slot = LinkageCell.keep(2, null, LinkageCell.failure(re));
            } catch (LinkageError le) {
                slot = LinkageCell.keep(2, null, le);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * A one-time, immutable link result: either a value or a LinkageError, with the error taking
     * precedence when read.
     */
    private static final class LinkageCell {

        /**
         * Slot use: 0 and 2 hold bootstrap handles, and 1 and 3 through 7 hold the six string call
         * sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int idx, final Object value, final LinkageError error) {
            // Only the first cell stored for an index is kept. If threads race, every caller gets
            // the winning cell back, not the one it created.
            cells.compareAndSet(idx, null, new LinkageCell(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A stored error is thrown on each get, so a failed link fails the same way on every
            // use.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle with lookup, name and type. It requires a CallSite whose target
         * type equals the requested type in args[2]; other failures that are not Errors become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object raw = target.invokeWithArguments(args);
                if (!(raw instanceof CallSite)) throw new ClassCastException();
                CallSite cs = (CallSite) raw;
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return raw;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first. The result is then passed
                // through an identity handle of the class in args[2], which checks its type.
                if (target.type().parameterCount() < 2 ||
                    target.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise the later checks override the IncompatibleClassChangeError
         * default.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) return (LinkageError) re.getCause();
            LinkageError le = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) le = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException) le = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException) le = new NoSuchFieldError(re.getMessage());
            // The cause is the original cause when there is one, or else the reflective exception
            // itself.
            le.initCause(re.getCause() == null ? re : re.getCause());
            return le;
        }

        /**
         * Rethrows t unchanged without wrapping, like rethrow in the outer class, for use as throw
         * LinkageCell.pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

}

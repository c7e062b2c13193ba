/*
 * Vec3 wraps a position object inherited from ValueRef and builds, moves, rotates, flips and
 * hashes positions by passing that object to AppContext3's adapter or PosTransforms, returning a
 * new Vec3 for each result. Private statics resolve reflective members from packed long keys.
 * decodeSlot first turns a slot's stored string into a readable entry in names. loadClass,
 * resolveField or resolveMethod then look up the member and overwrite that slot in cache with it.
 * resolveHandle, dispatch and bootstrap turn members into method handles behind MutableCallSites,
 * and the stringSite helpers fetch strings through call sites linked once and kept in
 * LinkCell.cells.
 */
package app;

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
 * Every instance method reads the inherited value field, and none assigns it here; each wraps the
 * adapter's or PosTransforms' result in a fresh Vec3.
 */
public class Vec3 extends ValueRef {

    /**
     * Readable entry per slot, filled by decodeSlot or preset by initCache; a non-null entry tells
     * decodeSlot the slot needs no further work.
     */
    private static final String[] names = new String[5];

    /**
     * Per-slot state shared by the resolvers: a String until the slot is resolved, then the Class,
     * Field or Method that replaced it, so later lookups skip the search.
     */
    private static final Object[] cache = new Object[5];

    static {
        // Must run before any lookup, since decodeSlot and loadClass index both arrays by slot.
        initCache();
    }

    /**
     * Seeds all five slots; slot 1 already holds a Class, so loadClass returns it without
     * Class.forName, and its preset name keeps decodeSlot from rewriting it.
     */
    private static void initCache() {
        cache[0] = "" ;
        cache[1] = java.lang.Integer.TYPE;
        names[1] = "java/lang/Integer" ;
        cache[2] = "" ;
        cache[3] = "" ;
        cache[4] = "" ;
    }

    /**
     * Returns the class for the slot in d. A String slot is loaded by name from names and replaced
     * by the Class, so forName runs once per slot. Any load failure becomes a RuntimeException
     * carrying only the exception text.
     */
    private static Class loadClass(long d) {
        Class cl = null ;
        int i = decodeSlot(d);
        Object type = cache[i];
        try {
            if (type instanceof String) {
                cl = java.lang.Class.forName(names[i]);
                cache[i] = cl;
                return cl ;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        // Slot already resolved; a slot holding anything other than a Class or String makes this
        // cast throw ClassCastException.
        cl = (Class) type ;
        return cl ;
    }

    /**
     * Checks dc's own declared fields, then each directly implemented interface depth-first in
     * declaration order, returning the first match; superclasses are not visited here because
     * resolveField walks them itself.
     */
    private static Field findField(Class dc, String name, Class type) {
        Field f = findDeclaredField(dc, name, type);
        if (f != null)
            return f;
        Class [] ifaces = dc.getInterfaces() ;
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, type) ;
                if (f != null)
                    return f ;
            }
        }

        return null ;
    }

    /**
     * Only exact matches count: the name must be equal and the declared type must be the identical
     * Class, so a field of a subtype or supertype is skipped.
     */
    private static Field findDeclaredField(Class dc, String name, Class type)
    {
        Field [] fs = dc.getDeclaredFields() ;
        for (Field f : fs) {
            if (f.getName().equals(name)
                    && (f.getType() == type))
                return f ;
        }

        return null ;
    }

    /**
     * Same search order as findField: dc's declared methods first, then its interfaces
     * recursively, never its superclass.
     */
    private static Method findMethod(Class dc, String name, Class ret, int nparam, Class[] pars) {
        Method m = findDeclaredMethod(dc, name, ret, nparam, pars);
        if (m != null)
            return m;
        Class [] ifaces = dc.getInterfaces() ;
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethod(ifaces[i], name, ret, nparam, pars) ;
                if (m != null)
                    return m ;
            }
        }

        return null ;
    }

    /**
     * A method matches when its name, exact return type, parameter count and every parameter type
     * are identical to the request; pars must hold at least nparam entries.
     */
    private static Method findDeclaredMethod(Class dc, String name, Class ret, int nparam, Class[] pars)
    {
        Method [] ms = dc.getDeclaredMethods() ;
        for (Method m : ms) {
            if (m.getName().equals(name)
                    && (m.getReturnType() == ret)) {
                Class[] ap = m.getParameterTypes();
                if (ap.length == nparam) {
                    // Endless loop with two exits: success once every index below nparam has
                    // matched, or break on the first differing type. With nparam 0 the first
                    // method with that name and return type is returned.
                    for (int i = 0; ; i++) {
                        if (i >= nparam)
                            return m ;
                        if (ap[i] != pars[i])
                            break ;
                    }
                }
            }
        }

        return null ;
    }

    /**
     * Resolves the Field for the slot in d once and caches it; decodeSlot runs first so names
     * holds the readable entry parsed below.
     */
    private static Field resolveField(long d) {
        Field f ;
        int i = decodeSlot(d);
        Object field = cache[i] ;

        if (field instanceof String) {
            // Entry: class key, field name and type key separated by '\b'; keys are base 36
            String st = names[i];
            int j = st.indexOf('\b');
            // Example: a class key written as 10 parses in base 36 to 36, whose bits from 46 up
            // are zero, so loadClass reads slot 0.
            long classHash = Long.parseLong(st.substring(0, j), 36);
            Class dc = loadClass(classHash);
            // Kept so the error message names the class where the search started, while dc moves
            // up the hierarchy.
            Class owner = dc;
            int k = j + 1;
            j = st.indexOf('\b', k);
            String fieldName = st.substring(k, j);
            k = j + 1;
            long typeHash = Long.parseLong(st.substring(k), 36);
            Class fieldType = loadClass(typeHash);
            // Each round checks dc's declared fields, then its interfaces recursively, then moves
            // to the superclass; reaching java.lang.Object without a match throws.
            while (true) {
                f = findDeclaredField(dc, fieldName, fieldType);
                if (f != null)
                    break;
                Class[] ifaces = dc.getInterfaces();
                if (ifaces != null) {
                    for (j = 0; j < ifaces.length; j++) {
                        f = findField(ifaces[j], fieldName, fieldType);
                        if (f != null)
                            break;
                    }
                    if (f != null)
                        break;
                }
                if (dc.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer() ;
                    sb.append("NoSuchFieldException in ")
                            .append(owner.getName())
                            .append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName) ;

                    throw new RuntimeException(sb.toString()) ;
                }
                else {
                    dc = dc.getSuperclass();
                    // getSuperclass returns null for interfaces and primitive types; the search
                    // then continues from the class loaded with this fixed key instead of ending.
                    if (dc == null)
                        dc = loadClass(269740883416013L);
                }
            }

            // Replacing the String means later calls for this slot return the Field without
            // parsing or searching.
            cache[i] = f ;
        }
        else f = (Field) field ;

        return f ;
    }

    /**
     * Resolves and caches the Method for the slot in d. Declared methods up the superclass chain
     * are searched first, and interfaces only if that finds nothing.
     */
    private static Method resolveMethod(long d) {
        Method m ;
        int i = decodeSlot(d);
        Object method = cache[i] ;

        if (method instanceof String) {
            // Entry: class key, method name, parameter type keys and return type key, each separated by '\b'; keys are base 36
            String st = names[i];
            int j = st.indexOf('\b');
            long classHash = Long.parseLong(st.substring(0, j), 36);
            Class owner = loadClass(classHash);
            int k = j + 1;
            j = st.indexOf('\b', k);
            String methodName = st.substring(k, j);
            int count = -1 ;
            k = j ;
            // Counts the type keys after the name: each pass steps past a '\b' and looks for the
            // next one. Example: for class, name, P and R, each followed by '\b', count ends at 2,
            // so pars gets one entry.
            do { count++; k++; } while ((k = st.indexOf('\b', k)) > -1) ;
            // The last key is the return type, so there is one slot fewer than count; an entry
            // with no '\b' after the name gives count 0 and a size of -1, which throws
            // NegativeArraySizeException.
            Class[] pars = new Class[count - 1] ;
            Class retType = null ;
            k = j + 1;
            // Every key is loaded into retType and also stored in pars while l is in range, so
            // after the loop retType holds the final key's class. Each key, the last included,
            // must end with '\b' because end comes from indexOf.
            for (int l = 0; l < count; l++) {
                int end = st.indexOf('\b', k) ;
                long typeHash = Long.parseLong(st.substring(k, end), 36);
                retType = loadClass(typeHash) ;
                if (l < pars.length) pars[l] = retType;
                k = end + 1;
            }

            Class dc = owner;
            // First pass: declared methods only, climbing superclasses until java.lang.Object or a
            // null superclass.
            while (true) {
                m = findDeclaredMethod(dc, methodName, retType, pars.length, pars);
                if (m != null)
                    break;
                if (dc.getName().equals("java.lang.Object"))
                    break;
                dc = dc.getSuperclass();
                if (dc == null) {
                    loadClass(269740883416013L);
                    break ;
                }
            }

            // Second pass: from the owner upward, each level's interfaces are searched
            // recursively. A null superclass continues from the class loaded with the fixed key,
            // and reaching java.lang.Object throws with the full signature.
            if (m == null) {
                dc = owner;
                while (true) {
                    Class[] ifaces = dc.getInterfaces();
                    if (ifaces != null) {
                        for (j = 0; j < ifaces.length; j++) {
                            m = findMethod(ifaces[j], methodName, retType, pars.length, pars);
                            if (m != null)
                                break;
                        }
                        if (m != null)
                            break;
                    }
                    if (dc.getName().equals("java.lang.Object")) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("NoSuchMethodException in ")
                                .append(owner.getName())
                                .append(' ').append(retType.getName())
                                .append(' ').append(methodName).append('(');
                        // Joins parameter names with commas, giving for example int, long for two
                        // parameters.
                        for (j = 0; j < pars.length; ) {
                            sb.append(pars[j].getName());
                            if (++j < pars.length) sb.append(", ");
                        }
                        sb.append(')');

                        throw new RuntimeException(sb.toString());
                    } else {
                        dc = dc.getSuperclass();
                        if (dc == null)
                            dc = loadClass(269740883416013L);
                    }
                }
            }

            // From now on this slot returns the Method directly.
            cache[i] = m ;
        }
        else m = (Method) method ;

        return m ;
    }

    // Decodes the cached name of the slot selected by d in place, using key bits taken from d
    private static int decodeSlot(long d) {
        // The slot index is the top 18 bits of d, and both arrays have five entries, so d must
        // carry a value below 5 there. Every resolver calls this first, so names[i] is ready
        // before it is read.
        int i = (int)(d >>> 46) ;
        // A slot is handled at most once: a stored name, or a slot already holding a resolved
        // member, returns at once.
        if (names[i] != null) return i ;
        Object  o  = cache[i] ;
        if (!(o instanceof String)) return i ;
        int[] keys = new int[6] ;
        int mask ;
        // Six bits starting at bit 42 pick the offset subtracted from every key group; the values
        // 0 to 62 have their own case, and 63 takes the default.
        switch ((int)(d >>> 42 & 0x3F)) {
            case 0: mask = 49 ; break ;
            case 1: mask = 0 ; break ;
            case 2: mask = 32 ; break ;
            case 3: mask = 55 ; break ;
            case 4: mask = 38 ; break ;
            case 5: mask = 46 ; break ;
            case 6: mask = 4 ; break ;
            case 7: mask = 43 ; break ;
            case 8: mask = 11 ; break ;
            case 9: mask = 52 ; break ;
            case 10: mask = 28 ; break ;
            case 11: mask = 15 ; break ;
            case 12: mask = 14 ; break ;
            case 13: mask = 27 ; break ;
            case 14: mask = 62 ; break ;
            case 15: mask = 39 ; break ;
            case 16: mask = 37 ; break ;
            case 17: mask = 5 ; break ;
            case 18: mask = 7 ; break ;
            case 19: mask = 16 ; break ;
            case 20: mask = 45 ; break ;
            case 21: mask = 30 ; break ;
            case 22: mask = 57 ; break ;
            case 23: mask = 2 ; break ;
            case 24: mask = 53 ; break ;
            case 25: mask = 56 ; break ;
            case 26: mask = 36 ; break ;
            case 27: mask = 19 ; break ;
            case 28: mask = 47 ; break ;
            case 29: mask = 12 ; break ;
            case 30: mask = 63 ; break ;
            case 31: mask = 54 ; break ;
            case 32: mask = 41 ; break ;
            case 33: mask = 22 ; break ;
            case 34: mask = 61 ; break ;
            case 35: mask = 59 ; break ;
            case 36: mask = 18 ; break ;
            case 37: mask = 34 ; break ;
            case 38: mask = 21 ; break ;
            case 39: mask = 6 ; break ;
            case 40: mask = 25 ; break ;
            case 41: mask = 50 ; break ;
            case 42: mask = 23 ; break ;
            case 43: mask = 40 ; break ;
            case 44: mask = 29 ; break ;
            case 45: mask = 24 ; break ;
            case 46: mask = 44 ; break ;
            case 47: mask = 17 ; break ;
            case 48: mask = 51 ; break ;
            case 49: mask = 1 ; break ;
            case 50: mask = 35 ; break ;
            case 51: mask = 20 ; break ;
            case 52: mask = 48 ; break ;
            case 53: mask = 42 ; break ;
            case 54: mask = 58 ; break ;
            case 55: mask = 13 ; break ;
            case 56: mask = 9 ; break ;
            case 57: mask = 33 ; break ;
            case 58: mask = 26 ; break ;
            case 59: mask = 10 ; break ;
            case 60: mask = 3 ; break ;
            case 61: mask = 8 ; break ;
            case 62: mask = 60 ; break ;
            default: mask = 31 ;
        }
        // Six 7-bit groups are read from bit 35 down to bit 0, and each has the offset subtracted
        // modulo 128. Example: a group of 10 with offset 49 gives -39, wrapped to 89.
        for (int j = 0 ; j < keys.length; j++) {
            int v = (int)(d >>> ((35 - 7 * j)) & 0x7F) - mask ;
            keys[j] = v < 0 ? v + 128 : v ;
        }

        char[] name_caesaredEcxor = ((String) o).toCharArray() ;
        // Characters are XORed with the keys in turn, cycling every six; the first zero key stops
        // the loop and leaves that character and all later ones unchanged.
        for (int j = 0; j < name_caesaredEcxor.length; j++) {
            int k = keys[j % keys.length] ;
            if (k == 0) break ;
            name_caesaredEcxor[j] ^= k ;
        }
        // Only names is written; cache[i] keeps its String, which loadClass and the resolvers use
        // to tell that the slot is still unresolved.
        names[i] = new String(name_caesaredEcxor) ;
        
        return i ;
    }

    // Links the call site to the resolved member on first use, then invokes it
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The member key travels as the last call argument, boxed as a Long because the
            // collected arguments arrive as Object[].
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Relinking before the call means later calls through this site go straight to the
            // member handle, cast to the site's type, and never come back here.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has to run: the collected array is spread back into separate
            // arguments, key included, and the handle ignores the key.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves unwrapped.
            throw rethrow(thrown);
        }
    }

    // The first character of the call name selects a field access or the kind of method invocation
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // Four leading characters select field access as getter, setter, static getter or static
        // setter; any other character resolves a method.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00cd' && kind != '\u00d3' && kind != '\u00d0' && kind != 'J') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'p') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == '\u00f8') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00cd') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00d3') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00d0') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // The call site's last parameter is the long key. Dropping it at that position makes
            // the handle accept and ignore it, so one argument list serves both the key lookup and
            // the call.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, then the member resolved so far, or null when
            // resolution itself failed, then the original text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Starts each site on the handle from callSiteHandle, whose type matches dispatch. asCollector
     * packs the site's arguments into Object[], and insertArguments binds lookup, the site itself,
     * name and type in front, so the first call can relink that same site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callSiteHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // Failures are wrapped together with the site's name and type.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Copies the three integer coordinates of pos into a new Vec3 through of.
     */
    public static Vec3 fromPosition(BlockPos2 pos) {
        return Vec3.of(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Each coordinate enters a multiply-and-add chain, so z changes the result by 1, y by 2873465
     * and x by 8734625 times 2873465; all arithmetic is long and wraps on overflow. Example: going
     * from z=0 to z=1 raises the value by exactly 1.
     */
    public static long packCoords(int x, int y, int z) {
        return 2873465L * (8734625L * (3457689L * 3241L + (x)) + (y)) + (z);
    }

    @Override
    public String toString() {
        // Concatenates the three coordinates with the strings returned by stringSite0 and
        // stringSite1 between them.
        return getX() + stringSite0(1037, 332308693276070L) + getY() + stringSite1(1038, 332308693276070L) + getZ();
    }

    public Vec3 moveX(int step) {
        // The Setting comes from a string obtained through stringSite2, whose call site is built
        // on the first call and reused afterwards; the other move methods follow the same pattern,
        // each with its own helper and index.
        return moveBy(Setting.fromName(stringSite2(1033, 332308693276070L)), step);
    }

    public Vec3 rotateX () {
        // Rotations and flips pass the adapter and the inherited value to PosTransforms and wrap
        // whatever it returns.
        return new Vec3(PosTransforms.rotateX(AppContext3.getInstance().adapter, value));
    }

    public Vec3 rotateY () {
        return new Vec3(PosTransforms.rotateY(AppContext3.getInstance().adapter, value));
    }

    /**
     * Equals packCoords of the three integer coordinates, so equal coordinates always give equal
     * hashes.
     */
    public static long hashOf(Vec3 pos) {
        return packCoords(pos.getX(), pos.getY(), pos.getZ());
    }

    public Vec3 moveY(int step) {
        return moveBy(Setting.fromName(stringSite3(1031, 332308693276070L)), step);
    }

    public static Vec3 fromRef(Vector32 vector32) {
        // Converts through the adapter the object that vector32.unwrap() returns.
        return new Vec3(AppContext3.getInstance().adapter.fromVector(vector32.unwrap()));
    }

    /**
     * Stores vec through ValueRef's constructor; the static factories build their object with the
     * adapter first.
     */
    public Vec3 (Object vec)
    {
        super(vec);
    }

    public Vec3 rotateZ () {
        return new Vec3(PosTransforms.rotateZ(AppContext3.getInstance().adapter, value));
    }

    public Vec3 flipX () {
        return new Vec3(PosTransforms.flipX(AppContext3.getInstance().adapter, value));
    }

    /**
     * Moves by d units along the unwrapped setting by handing both to the adapter's offset.
     */
    public Vec3 moveBy(Setting s, int d) {
        return new Vec3(AppContext3.getInstance().adapter.offset(value, s.unwrap(), d));
    }

    public Vec3 flipZ () {
        return new Vec3(PosTransforms.flipZ(AppContext3.getInstance().adapter, value));
    }

    /**
     * Adds the deltas in int arithmetic, which wraps on overflow, then builds through of; unlike
     * moveBy it never consults a Setting.
     */
    public Vec3 offset(int dx, int dy, int dz) {
        return Vec3.of(getX() + dx, getY() + dy, getZ() + dz);
    }

    /**
     * step(s) gives the same result as moveBy(s, 1).
     */
    public Vec3 step(Setting setting)
    {
        return moveBy(setting, 1) ;
    }

    /**
     * Copies the three coordinates into an IntTriple.
     */
    public IntTriple toVector3() {
        return new IntTriple(getX(), getY(), getZ());
    }

    public Vec3 moveZ(int step) {
        return moveBy(Setting.fromName(stringSite4(1032, 332308693276070L)), step);
    }

    public Vec3 moveW(int step) {
        return moveBy(Setting.fromName(stringSite5(1036, 332308693276070L)), step);
    }

    public static Vec3 of(int x, int y, int z) {
        // Integer positions go through the adapter's createPos, so the wrapped object is whatever
        // that adapter produces.
        return new Vec3(AppContext3.getInstance().adapter.createPos(x, y, z));
    }

    public Vec3 moveV(int step) {
        return moveBy(Setting.fromName(stringSite6(1035, 332308693276070L)), step);
    }

    public static Vec3 ofDoubles(double x, double y, double z) {
        // Double coordinates go to createPosAt unchanged; any rounding is left to the adapter.
        return new Vec3(AppContext3.getInstance().adapter.createPosAt(x, y, z));
    }

    public Vec3 flipY () {
        return new Vec3(PosTransforms.flipY(AppContext3.getInstance().adapter, value));
    }

    public Vec3 moveU(int step) {
        return moveBy(Setting.fromName(stringSite7(1034, 332308693276070L)), step);
    }

    public static long hashDoubles(double x, double y, double z) {
        // Each coordinate goes through MathHelper.floor before packing, so doubles that give the
        // same three ints share a hash.
        return packCoords(MathHelper.floor(x), MathHelper.floor(y), MathHelper.floor(z));
    }

    /**
     * Throws thrown as it is: the unchecked cast to T lets a checked exception escape without a
     * throws clause, and the declared return type lets callers write throw rethrow(...). It never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of LinkCell.cells holds this helper's call site. The first caller builds it from
     * bootstrapHandle, a fresh lookup and stringSiteType; if linking raises a LinkageError, that
     * error is stored instead and every later call rethrows it.
     */
    private static String stringSite0(int index, long key) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(0, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            // invokeExact needs exactly the type (int, long)String; LinkCell.site has already
            // checked that the target has stringSiteType, and the String cast supplies the return
            // type.
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Whatever the target throws passes through unchanged via LinkCell.pass.
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Looks up, once, a static method of Vec3 with bootstrap's signature; reflective failures are
     * stored as the matching LinkageError through LinkCell.failure.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Vec3.class, "", Vec3.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cell = LinkCell.keep(1, null, LinkCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite, the same shape as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArray);
    }

    /**
     * Shape of every stringSite helper: an int index and a long key, returning String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Works like stringSite0 but is cached in slot 2; the string helpers differ only in their
     * slot.
     */
    private static String stringSite1(int index, long key) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(2, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String stringSite2(int index, long key) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(3, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String stringSite3(int index, long key) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(4, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Cached in slot 5; this is the handle bootstrap places at the front of each site, and its
     * type from callSiteType matches dispatch.
     */
    private static MethodHandle callSiteHandle() {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, MethodHandles.lookup().findStatic(Vec3.class, "", Vec3.callSiteType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cell = LinkCell.keep(5, null, LinkCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(5, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] returning Object, the same shape as
     * dispatch.
     */
    private static MethodType callSiteType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static String stringSite4(int index, long key) {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkCell.keep(6, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(6, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String stringSite5(int index, long key) {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkCell.keep(7, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(7, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String stringSite6(int index, long key) {
        LinkCell cell = LinkCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkCell.keep(8, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(8, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String stringSite7(int index, long key) {
        LinkCell cell = LinkCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkCell.keep(9, LinkCell.site(Vec3.bootstrapHandle(), MethodHandles.lookup(), "", Vec3.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = LinkCell.keep(9, null, linkageError);
            }
        }
        CallSite callSite = (CallSite) cell.get();
        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * One write-once cell per linkage point, holding either the linked object or the LinkageError
     * raised while linking.
     */
    private static final class LinkCell {
        /**
         * Slots 0, 2, 3, 4, 6, 7, 8 and 9 belong to the string helpers and 1 and 5 to the two
         * handles, filling all ten cells.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        LinkCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet installs only into an empty slot, so when threads race the first stored
         * cell wins and every caller gets that one back, whatever its own attempt produced.
         */
        static LinkCell keep(int index, Object object, LinkageError linkageError) {
            cells.compareAndSet(index, null, new LinkCell(object, linkageError));
            return cells.get(index);
        }

        /**
         * A failed link is never retried: the stored error is thrown on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and checks that the result is a CallSite whose target type equals
         * args[2], the requested type; Errors pass through and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result goes
         * through identity for the class in args[2], which converts it to that type or fails.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> clazz = (Class<?>) args[2];
                return MethodHandles.identity(clazz).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure onto a LinkageError: a LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError2 = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            linkageError2.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError2;
        }

        /**
         * Same unchecked rethrow as Vec3.rethrow, used by the string helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

/*
 * Binds two float-setting operations to members found at run time by reflection and linked through
 * method handles. Member descriptors are held per slot in cache and classNames. decodeIndex turns
 * a slot's stored String into '\b'-separated text, which resolveClass, resolveField and
 * resolveMethod parse before replacing the slot with the resolved Class, Field or Method.
 * bootstrap builds a MutableCallSite whose first call goes to a five-argument linking method.
 * linkCall then uses resolveHandle to pick a getter, setter, virtual, static or special handle and
 * installs it, so later calls skip linking. Linkage keeps bootstrap handles and string call sites
 * in six atomic cells, recording failures as well as successes.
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

public class ReflectBinding extends DynamicLinker5
{   
    /**
     * Used by setOpacity with one float argument, chosen in the constructor.
     */
    private final MethodInvoker floatSetter;
    /**
     * Used by setOffset with two float arguments, chosen in the constructor.
     */
    private final MethodInvoker floatPairSetter;
    /**
     * Changed only through setReady; the static block sets it to true only when isUnlinked returns
     * false.
     */
    private static boolean ready;
    /**
     * Per-slot readable descriptor text, filled by decodeIndex; a non-null entry tells decodeIndex
     * the slot needs no more work.
     */
    private static final String[] classNames = new String[5];
    /**
     * Per-slot state: a String means not yet resolved, and anything else is the resolved Class,
     * Field or Method that later lookups return directly. The slot index is fid >>> 46, so an id
     * whose index is 5 or more throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] cache = new Object[5];
    static {
        // initStrings runs first, so every slot holds its starting entry before any resolve call
        // reads cache or classNames.
        initStrings();
        if (!isUnlinked()) {
          setReady(true);
        }
    }

    /**
     * Scans only the methods declared on clazz, not inherited ones. It returns the first method
     * whose name matches and whose return type and parameter types are identical by ==, so a
     * subtype or boxed type never matches. The parameter count must equal plen exactly, and null
     * is returned when nothing matches.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class rtype, int plen, Class[] ptypes) {
        Method[] methods = clazz.getDeclaredMethods();
        Method method;
        Class[] mptypes;
        for (int i = 0; i < methods.length; i++) {
            method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == rtype) {
                mptypes = method.getParameterTypes();
                if (mptypes.length == plen) {
                    int j = 0;
                    for (; j < plen; j++) {
                        if (mptypes[j] != ptypes[j]) {
                            break;
                        }
                    }
                    // j reaches plen only when the inner loop ran without a break, meaning every
                    // parameter type matched.
                    if (j == plen) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves slot fid to a Field and caches it in the slot. The slot text has three
     * '\b'-separated parts: an owner class id in base 36, the field name and a type class id in
     * base 36, and both ids go through resolveClass. Example: the text k\bx\bm gives owner id 20,
     * name x and type id 22.
     */
    private static Field resolveField(long fid) {
        int index = decodeIndex(fid);
        Object info = cache[index];
        if (info instanceof String) {
            String fwp = classNames[index];
            int section1 = fwp.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(fwp.substring(0, section1), 36));
            int section2 = fwp.indexOf('\b', ++section1);
            String fname = fwp.substring(section1, section2);
            Field field = null;
            Class clazz;
            Class type = resolveClass(Long.parseLong(fwp.substring(++section2), 36));
            // Walks from owner up the superclass chain. At each level it checks the declared
            // fields and then every interface, depth-first through findField, and it stops after
            // java.lang.Object.
            for (clazz = owner; true; ) {
                field = findDeclaredField(clazz, fname, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] iface = clazz.getInterfaces();
                if (iface != null) {
                    for (int i = 0; i < iface.length; i++) {
                        field = findField(iface[i], fname, type);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types, so the walk
                // continues from the class resolved for a fixed id.
                if (clazz == null) {
                    clazz = resolveClass(270724594253657L);
                }
            }
            // Reached only after java.lang.Object was checked without a match; the message names
            // the owner, the type and the field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName());
            sb.append(' ').append(type.getName()).append(' ').append(fname);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field)info;
        }
    }

    /**
     * Passes the object and both floats to the two-float invoker that the constructor picked.
     */
    public void setOffset(Object ellipticSprite, float rx, float ry) {
        this.floatPairSetter.invokeVoid(ellipticSprite, rx, ry);
    }

    public void setOpacity(Object sprite, float opacity) {
        this.floatSetter.invokeVoid(sprite, opacity);
    }

    /**
     * Builds both invokers from strings returned by four per-caller call sites. The flag passed is
     * true when Client.instance.isActive() holds, and ReflectiveBridge.available otherwise. Each
     * invoker gets a void return type and one or two float parameter types.
     */
    public ReflectBinding() { 
        super(Settings3.REFLECT_BINDING);
        if (Client.instance.isActive()) {
            this.floatSetter = newVarargsFieldRef(stringSite(1572, 307052720921130L), true, Void.TYPE, Float.TYPE);
            this.floatPairSetter = newVarargsFieldRef(stringSite1(1573, 307052720921130L), true, Void.TYPE, Float.TYPE, Float.TYPE);
        } else {
            this.floatSetter = newVarargsFieldRef(stringSite2(1574, 307052720921130L), ReflectiveBridge.available, Void.TYPE, Float.TYPE);
            this.floatPairSetter = newVarargsFieldRef(stringSite3(1575, 307052720921130L), ReflectiveBridge.available, Void.TYPE, Float.TYPE, Float.TYPE);
        }
    }

    /**
     * Creates a call site of type t. Its first target collects all t.parameterCount() arguments
     * into an Object[] and, with lkp, site, decoded and t bound in front, passes them to the
     * handle from bootstrapHandle. explicitCastArguments adapts the argument and result types back
     * to t. A failure while building the site becomes a RuntimeException that carries decoded and
     * t.
     */
    private static final CallSite bootstrap(MethodHandles.Lookup lkp, String decoded, MethodType t) {
        MutableCallSite site = new MutableCallSite(t);
        try {
            MethodHandle target = bootstrapHandle().asCollector(Object[].class, t.parameterCount());
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(target, 0, lkp, site, decoded, t), t));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + decoded + " : " + t.toString(), e);
        }
        return site;
    }

    /**
     * Checks the fields declared on clazz, then each of its interfaces depth-first, and returns
     * the first field with an equal name and identical type, or null; superclasses are not
     * searched here.
     */
    private static Field findField(Class clazz, String fname, Class type) {
        Field field = findDeclaredField(clazz, fname, type);
        if (field != null) {
            return field;
        }
        Class[] iface = clazz.getInterfaces();
        if (iface != null) {
            for (int i = 0; i < iface.length; i++) {
                field = findField(iface[i], fname, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Seeds all five slots. Slot 1 starts already resolved to the int primitive class, which
     * Class.forName cannot load, and its classNames entry is set so decodeIndex leaves it alone.
     * The other slots hold String entries, which mark them as unresolved.
     */
    private static void initStrings() {
        cache[0] = "";

        cache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Runs on the first call through a site built by bootstrap. The last argument must be a Long
     * id, which resolveHandle turns into a handle. That handle becomes the site's target, so later
     * calls go straight to the member, and it is also spread over oparams once to answer this
     * first call. Any Throwable, checked or not, leaves unchanged through rethrow.
     */
    private static Object linkCall(MethodHandles.Lookup lkp, MutableCallSite site, String decoded, MethodType t, Object[] oparams) {
        try {
            long fid = ((Long) oparams[(oparams.length - 1)]).longValue();
            MethodHandle target = resolveHandle(lkp, site, decoded, t, fid);
            site.setTarget(MethodHandles.explicitCastArguments(target, t));
            // The spread works because oparams.length equals the handle's arity: the trailing long
            // id is kept as a dropped argument.
            MethodHandle mh1 = target.asSpreader(Object[].class, oparams.length);
            Object value = mh1.invoke(oparams);
            return value;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the first field declared directly on clazz that has an equal name and an identical
     * type, or null.
     */
    private static Field findDeclaredField(Class clazz, String fname, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        Field field;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            if (field.getName().equals(fname) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the negation of the ready flag, so it is true until setReady(true) has run.
     */
    public static boolean isUnlinked() {   
        boolean unlinked = isReady();
        try {
            if (!unlinked) {
               return true;
            }
            return false;
        }
        catch (GameException e) {
            throw passThrough(e);
        }
    }

    private static GameException passThrough(GameException e) {
        return e;
    }

    public static boolean isReady() {
        return ready;
    }

    private static Method findMethod(Class clazz, String name, Class rtype, int plen, Class[] ptypes) {
        Method m = findDeclaredMethod(clazz, name, rtype, plen, ptypes);
        if (m != null) {
            return m;
        }
        Class[] iface = clazz.getInterfaces();
        if (iface != null) {
            for (int i = 0; i < iface.length; i++) {
                m = findMethod(iface[i], name, rtype, plen, ptypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    public static void setReady(boolean r) {
        ready = r;
    }

    /**
     * Resolves slot fid to a Method and caches it in the slot. After the owner id and the name,
     * the text lists type ids in base 36, each ending in '\b'. The last id is the return type and
     * the rest are the parameter types in order. Example: after the name, a\bb\bc\b gives plen 3
     * and hptypes 2, with ptypes holding the classes for ids 10 and 11 and rtype the class for id
     * 12.
     */
    private static Method resolveMethod(long fid) {
        int index = decodeIndex(fid);
        Object info = cache[index];
        if (info instanceof String) {
            String fwp = classNames[index];
            int section1 = fwp.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(fwp.substring(0, section1), 36));
            int section2 = fwp.indexOf('\b', ++section1);
            String fname = fwp.substring(section1, section2);
            int plen = -1;
            int ix = section2;
            // Counts the separators after the name: each '\b' found adds one to plen, so plen
            // equals the number of ids. Every id, including the last, must end with '\b'.
            do {
                ++plen;
                ++ix;
            } while ((ix = fwp.indexOf('\b', ix)) > -1);
            int hptypes = plen - 1;
            Class[] ptypes = new Class[hptypes];
            Class rtype = null;
            Method method = null;
            ++section2;
            for (int i = 0; i < plen; i++) {
                ix = fwp.indexOf('\b', section2);
                long classFid = Long.parseLong(fwp.substring(section2, ix), 36);
                rtype = resolveClass(classFid);
                if (i < hptypes) {
                    ptypes[i] = rtype;
                }
                section2 = ix + 1;
            }
            Class clazz;
            // First pass: looks at the methods declared on owner and on each superclass up to
            // java.lang.Object.
            for (clazz = owner; true; ) {
                method = findDeclaredMethod(clazz, fname, rtype, hptypes, ptypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    long fallbackFid = 270724594253657L;
                    resolveClass(fallbackFid);
                    break;
                }
            }
            // Second pass, reached only when no class in the chain declares the method: searches
            // each level's interfaces depth-first through findMethod.
            for (clazz = owner; true; ) {
                Class[] iface = clazz.getInterfaces();
                if (iface != null) {
                    for (int i = 0; i < iface.length; i++) {
                        method = findMethod(iface[i], fname, rtype, hptypes, ptypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(270724594253657L);
                }
            }
            // The message reads as a signature, for example owner R name(A, B) for a method with
            // two parameters.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName());
            sb.append(' ').append(rtype.getName()).append(' ').append(fname).append('(');
            int j = 0;
            while (j < hptypes) {
                sb.append(ptypes[j].getName());
                if (++j < hptypes) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method)info;
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lkp, MutableCallSite site, String decoded, MethodType t, long fid) {
        char sc = decoded.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle1;
        try {
            if (sc == 240 || sc == 207 || sc == 206 || sc == 's') {
                field = resolveField(fid);
                Class owner = field.getDeclaringClass();
                String fname = field.getName();
                Class ftype = field.getType();
                if (sc == 240) {
                    handle1 = lkp.findGetter(owner, fname, ftype);
                } else if (sc == 207) {
                    handle1 = lkp.findSetter(owner, fname, ftype);
                } else if (sc == 206) {
                    handle1 = lkp.findStaticGetter(owner, fname, ftype);
                } else {
                    handle1 = lkp.findStaticSetter(owner, fname, ftype);
                }
            } else {
                method = resolveMethod(fid);
                Class owner = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (sc == 'S') {
                    handle1 = lkp.findVirtual(owner, mname, mtype);
                } else if (sc == '\u00a2') {
                    handle1 = lkp.findStatic(owner, mname, mtype);
                } else {
                    handle1 = lkp.findSpecial(owner, mname, mtype, owner);
                }
            }
            int plen = t.parameterCount();
            // Inserts an ignored long as the last parameter, so the handle accepts the trailing id
            // that every call through the site carries. Example: a setter handle (Owner,float)V
            // becomes (Owner,float,long)V.
            MethodHandle handle1x = MethodHandles.dropArguments(handle1, plen - 1, Long.TYPE);
            return handle1x;
        } catch (Exception e) {
            // The message names the exception class, the member if one was resolved and the
            // exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ");
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Calls decodeIndex first so that classNames holds the slot's readable text, then loads that
     * class with Class.forName and caches the Class. A slot that already holds a Class is returned
     * directly, and load failures become a RuntimeException with the cause's text.
     */
    private static Class resolveClass(long fid) {
        Class type = null;
        int index = decodeIndex(fid);
        Object info = cache[index];
        try {
            if (info instanceof String) {
                type = Class.forName(classNames[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) info;
    }

    /**
     * Returns the slot index held in the top 18 bits (fid >>> 46). The first time an unresolved
     * slot is seen, it also turns the slot's String into classNames text; when classNames already
     * has text or the slot is resolved, it does nothing more.
     */
    private static int decodeIndex(long fid) {
        int index = (int) (fid >>> 46);
        if (classNames[index] != null) {
            return index;
        }
        Object info = cache[index];
        if (!(info instanceof String)) {
            return index;
        }
        int encoded = 0;
        int offset = 0;
        // Bits 42 to 47 select one of 64 offsets from the fixed table below; only selector 63
        // reaches default and uses 1.
        int keySeed = (int) (fid >>> 42 & 0x3F);
        switch (keySeed) {
            case 0:
                offset = 48;
                break;
            case 1:
                offset = 44;
                break;
            case 2:
                offset = 27;
                break;
            case 3:
                offset = 24;
                break;
            case 4:
                offset = 37;
                break;
            case 5:
                offset = 61;
                break;
            case 6:
                offset = 62;
                break;
            case 7:
                offset = 23;
                break;
            case 8:
                offset = 60;
                break;
            case 9:
                offset = 3;
                break;
            case 10:
                offset = 4;
                break;
            case 11:
                offset = 53;
                break;
            case 12:
                offset = 41;
                break;
            case 13:
                offset = 16;
                break;
            case 14:
                offset = 11;
                break;
            case 15:
                offset = 18;
                break;
            case 16:
                offset = 54;
                break;
            case 17:
                offset = 59;
                break;
            case 18:
                offset = 49;
                break;
            case 19:
                offset = 28;
                break;
            case 20:
                offset = 10;
                break;
            case 21:
                offset = 30;
                break;
            case 22:
                offset = 35;
                break;
            case 23:
                offset = 15;
                break;
            case 24:
                offset = 0;
                break;
            case 25:
                offset = 19;
                break;
            case 26:
                offset = 9;
                break;
            case 27:
                offset = 51;
                break;
            case 28:
                offset = 12;
                break;
            case 29:
                offset = 36;
                break;
            case 30:
                offset = 22;
                break;
            case 31:
                offset = 32;
                break;
            case 32:
                offset = 14;
                break;
            case 33:
                offset = 55;
                break;
            case 34:
                offset = 50;
                break;
            case 35:
                offset = 40;
                break;
            case 36:
                offset = 42;
                break;
            case 37:
                offset = 31;
                break;
            case 38:
                offset = 2;
                break;
            case 39:
                offset = 7;
                break;
            case 40:
                offset = 47;
                break;
            case 41:
                offset = 56;
                break;
            case 42:
                offset = 8;
                break;
            case 43:
                offset = 33;
                break;
            case 44:
                offset = 29;
                break;
            case 45:
                offset = 34;
                break;
            case 46:
                offset = 6;
                break;
            case 47:
                offset = 46;
                break;
            case 48:
                offset = 17;
                break;
            case 49:
                offset = 26;
                break;
            case 50:
                offset = 43;
                break;
            case 51:
                offset = 57;
                break;
            case 52:
                offset = 5;
                break;
            case 53:
                offset = 39;
                break;
            case 54:
                offset = 45;
                break;
            case 55:
                offset = 58;
                break;
            case 56:
                offset = 52;
                break;
            case 57:
                offset = 38;
                break;
            case 58:
                offset = 20;
                break;
            case 59:
                offset = 63;
                break;
            case 60:
                offset = 21;
                break;
            case 61:
                offset = 13;
                break;
            case 62:
                offset = 25;
                break;
            default:
                offset = 1;
        }
        // Each of the six keys is a 7-bit group of fid, from bits 35 to 41 first down to bits 0 to
        // 6, minus offset and wrapped into 0..127. Example: a group value of 10 with offset 48
        // gives 10 - 48 = -38, and -38 + 128 = 90.
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int key = (int) (fid >>> 7 * (5 - i) & 0x7F) - offset;
            if (key < 0) key += 128;
            keys[i] = key;
        }
        // XORs each char with the keys in rotation, char i using key i % 6. A zero key stops the
        // loop, leaving that char and every char after it unchanged.
        char[] chars = ((String) info).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] ^= key;
        }
        // Storing the result fills classNames, so the first early return skips this work next
        // time.
        classNames[index] = new String(chars);
        return index;
    }

    /**
     * Throws the given Throwable as it is. The unchecked cast to T lets checked exceptions leave
     * methods that declare none. The method never returns, so its return type only lets callers
     * write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Looks up, once and in cell 0, a static method of this class with bootstrapType's signature,
     * then reuses it. A failed lookup is stored too, as a LinkageError, which get rethrows on this
     * and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                MethodHandles.Lookup lkp = MethodHandles.lookup();
                MethodHandle value = lkp.findStatic(ReflectBinding.class, "", bootstrapType());
                link = Linkage.keep(0, value, null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, e);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list and Object return type match linkCall's signature.
        Class<?>[] ptypes = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * On first use, builds a call site of type (int,long)String in cell 1 through
     * siteBootstrapHandle, then calls its target with both arguments. invokeExact needs exactly
     * int and long arguments and a String result, which the cast supplies.
     */
    private static String stringSite(int taintedIndex, long taintedId) {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                Object site = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                link = Linkage.keep(1, site, null);
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, e);
            }
        }
        try {
            CallSite cs = (CallSite)link.get();
            return (String)((MethodHandle)cs.getTarget()).invokeExact(taintedIndex, taintedId);
        } catch (Throwable t) {
           throw Linkage.pass(t);
        }
    }

    /**
     * Cell 2 keeps a static method of this class with siteBootstrapType's signature, and all four
     * string sites share it.
     */
    private static MethodHandle siteBootstrapHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                MethodHandles.Lookup lkp = MethodHandles.lookup();
                MethodHandle value = lkp.findStatic(ReflectBinding.class, "", siteBootstrapType());
                link = Linkage.keep(2, value, null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] ptypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType stringSiteType() {
        Class<?>[] ptypes = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same as stringSite but with its own call site in cell 3.
     */
    private static String stringSite1(int taintedIndex, long taintedId) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                Object site = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                link = Linkage.keep(3, site, null);
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, e);
            }
        }
        try {
            CallSite cs = (CallSite)link.get();
            return (String)((MethodHandle)cs.getTarget()).invokeExact(taintedIndex, taintedId);
        } catch (Throwable t) {
           throw Linkage.pass(t);
        }
    }

    /**
     * Same as stringSite but with its own call site in cell 4.
     */
    private static String stringSite2(int taintedIndex, long taintedId) {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                Object site = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                link = Linkage.keep(4, site, null);
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, e);
            }
        }
        try {
            CallSite cs = (CallSite)link.get();
            return (String)((MethodHandle)cs.getTarget()).invokeExact(taintedIndex, taintedId);
        } catch (Throwable t) {
           throw Linkage.pass(t);
        }
    }

    /**
     * Same as stringSite but with its own call site in cell 5.
     */
    private static String stringSite3(int taintedIndex, long taintedId) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                Object site = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                link = Linkage.keep(5, site, null);
            } catch (LinkageError e) {
                link = Linkage.keep(5, null, e);
            }
        }
        try {
            CallSite cs = (CallSite)link.get();
            return (String)((MethodHandle)cs.getTarget()).invokeExact(taintedIndex, taintedId);
        } catch (Throwable t) {
           throw Linkage.pass(t);
        }
    }

    /**
     * One write-once cell entry, holding either a value or the LinkageError met while producing
     * it.
     */
    private static final class Linkage {
        /**
         * Cells 0 and 2 hold method handles; cells 1, 3, 4 and 5 hold call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell wins. Every thread, winner or not, returns the
         * stored entry, so racing threads share one result.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, (Linkage)null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link is never retried.
         */
        Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a call-site bootstrap with args (lookup, name, type) and checks that the result is
         * a CallSite whose target type equals args[2]. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, runs it, and
         * converts the result to the class in args[2] through an identity handle. A result of the
         * wrong type therefore fails as a ClassCastException wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                MethodHandle caster = MethodHandles.identity((Class<?>)args[2]);
                return caster.invoke(value);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's cause, or that exception itself when it has
            // none.
            le.initCause((e.getCause() == null) ? e : e.getCause());
            return le;
        }

        /**
         * The same unchecked rethrow as the outer rethrow; the string sites use it so that any
         * Throwable from invokeExact propagates unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

/*
 * Builds a panel holding three child components inside a TotalCalculator plus a LayoutGroup gauge,
 * and on each x() update sets the gauge to the gap between the panel's j() and the calculator's
 * j(). Alongside it runs a lazy linkage layer: readString gets a call site through the cells slots
 * and Linkage, while bootstrap makes MutableCallSites whose first call goes to dispatch. dispatch
 * uses findHandle, which unpacks a long key through decodeEntry and then resolves a Class, Field
 * or Method with loadClass, resolveField or resolveMethod. The static cache and names arrays are
 * shared by all of these, and decodeEntry must fill names before any entry is parsed.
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

public class MainScene extends Panel {
    private final ChartPanel model;

    private final BadgeWidget panel;

    private final Stage3 toolbar;

    /**
     * Built with 103.0 and filled in the constructor with the three child components, so it must
     * exist before the constructor body runs.
     */
    private TotalCalculator timeline = new TotalCalculator(103.0D);

    /**
     * Slots are indexed by the top bits of a key: a String slot is still encoded, and after
     * resolution it holds the Class, Field or Method itself.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Decoded texts per cache slot; a non-null slot also tells decodeEntry that the entry needs no
     * more work.
     */
    private static final String[] names = new String[5];

    static {
        // initConstants must fill cache and names before anything reads them. initialized is
        // declared later without an initializer, so the value set here survives; adding "= false"
        // there would reset it after this block.
        initConstants();
        if (!needsInit())
            setInitialized(true);
    }

    /**
     * Starts false, so the static block always sets it to true.
     */
    private static boolean initialized;

    private final LayoutGroup gauge = new LayoutGroup();

    public LayoutGroup getGauge() {
        return this.gauge;
    }

    public ChartPanel getModel() {
        return this.model;
    }

    public Stage3 getToolbar() {
        return this.toolbar;
    }

    /**
     * Slot 1 holds a primitive class directly, so loadClass returns int.class for it without
     * calling Class.forName on names[1].
     */
    private static void initConstants() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean _init) {
        initialized = _init;
    }

    /**
     * Returns true exactly when initialized is false. passThrough returns its argument unchanged,
     * so the catch rethrows the same GameException.
     */
    public static boolean needsInit() {
        boolean init = isInitialized();
        try {
            if (!init) {
                return true;
            }
            return false;
        } catch (GameException e) {
            throw passThrough(e);
        }
    }

    private static GameException passThrough(GameException e) {
        return e;
    }

    /**
     * Searches c's own declared methods first, then each interface depth-first in declaration
     * order, and returns the first match. Superclasses are not searched here; resolveMethod walks
     * them itself.
     */
    private static Method findMethodInHierarchy(Class c, String name, Class rtype, int plen, Class[] ptypes) {
        Method md = findMethod(c, name, rtype, plen, ptypes);
        if (md != null)
            return md;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int ix = 0; ix < ifaces.length; ix++) {
                md = findMethodInHierarchy(ifaces[ix], name, rtype, plen, ptypes);
                if (md != null)
                    return md;
            }
        }
        return null;
    }

    /**
     * Same search order as findMethodInHierarchy, but for a field with an exact name and type.
     */
    private static Field findFieldInHierarchy(Class c, String name, Class rtype) {
        Field f = findField(c, name, rtype);
        if (f != null)
            return f;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int ix = 0; ix < ifaces.length; ix++) {
                f = findFieldInHierarchy(ifaces[ix], name, rtype);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    public MainScene() {
        // The child components are created before timeline.a adds them, because the final fields
        // are null until assigned.
        super(104.0D, 130.0D);
        this.model = new ChartPanel();
        this.panel = new BadgeWidget();
        this.toolbar = new Stage3();
        // The text passed to ag().b is obtained through readString's call site from the id and key
        // pair.
        ag().b(readString(4919, 346316644449781L));
        this.timeline.a(this.model, new Object[0]);
        this.timeline.a(this.panel, new Object[0]);
        this.timeline.a(this.toolbar, new Object[0]);
        this.gauge.l(126.0D);
        // The timeline is added before the gauge, and the gauge already starts at 126.0.
        a(new Component[] { this.timeline, this.gauge });
    }

    @Override
    public void x() {
        // The parent update runs first, so j() below reflects this frame. For example, if j() is
        // 200 and timeline.j() is 150, the gauge is set to 50.
        super.x();
        double delta = j() - this.timeline.j();
        this.gauge.l(delta);
    }

    // Target of the mutable call sites: resolves the real handle, installs it and runs it once.
    private static Object dispatch(MethodHandles.Lookup caller, MutableCallSite cs, String n, MethodType type,
            Object[] args) {
        try {
            // The call site's last argument is always the long key, which selects the member to
            // resolve.
            MethodHandle real = findHandle(caller, cs, n, type, ((Long) args[args.length - 1]).longValue());
            // Once the target is replaced, later calls on this site go straight to the resolved
            // handle and skip this method.
            cs.setTarget(MethodHandles.explicitCastArguments(real, type));
            // real already ignores the trailing long, so all args, key included, are spread into
            // it. Any throwable passes through rethrow unwrapped.
            return (Object) real.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static MethodHandle findHandle(MethodHandles.Lookup caller, MutableCallSite cs, String n, MethodType type,
            long linkage) {
        // The first character picks the handle kind: four characters select instance or static
        // getters and setters, 'g' selects a virtual method, 'v' a static one, and any other a
        // special (non-virtual) call with the declaring class as caller.
        char cmd = n.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle real;
            if (cmd == 'Ä' || cmd == 'Ò' || cmd == 'Ú' || cmd == 'ò') {
                f = resolveField(linkage);
                Class fc = f.getDeclaringClass();
                String fn = f.getName();
                Class ft = f.getType();
                if (cmd == 'Ä') {
                    real = caller.findGetter(fc, fn, ft);
                } else if (cmd == 'Ò') {
                    real = caller.findSetter(fc, fn, ft);
                } else if (cmd == 'Ú') {
                    real = caller.findStaticGetter(fc, fn, ft);
                } else {
                    real = caller.findStaticSetter(fc, fn, ft);
                }
            } else {
                m = resolveMethod(linkage);
                Class fc = m.getDeclaringClass();
                String fn = m.getName();
                MethodType ft = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (cmd == 'g') {
                    real = caller.findVirtual(fc, fn, ft);
                } else if (cmd == 'v') {
                    real = caller.findStatic(fc, fn, ft);
                } else {
                    real = caller.findSpecial(fc, fn, ft, fc);
                }
            }
            // A long parameter is appended at the last position and ignored, so the handle matches
            // the call site's type, whose final argument is the key.
            real = MethodHandles.dropArguments(real, type.parameterCount() - 1, long.class);
            return real;
        } catch (Exception ex) {
            // The message names the exception class, the resolved member (or " null " when
            // resolution itself failed) and the exception text.
            throw new RuntimeException(ex.getClass().getName() + " : " + ((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")) + " : " + ex.toString());
        }
    }

    /**
     * Matches on name and on type by identity, so a field of a subtype or a boxed type does not
     * match. Returns the first match in getDeclaredFields order, or null.
     */
    private static Field findField(Class c, String name, Class rtype) {
        Field[] flist = c.getDeclaredFields();
        int fix = 0;
        while (fix < flist.length) {
            if (!flist[fix].getName().equals(name) || flist[fix].getType() != rtype) {
                fix++;
                continue;
            }
            return flist[fix];
        }
        return null;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String n, MethodType type) {
        // Every call site starts with a handle that collects all arguments into an Object[] and
        // binds caller, site, name and type in front of them. collectorType has the same shape as
        // dispatch, and explicitCastArguments adapts that handle to the site's exact type.
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle mh = collectorHandle();
            mh = mh.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, new Object[] { caller, cs, n, type });
            mh = MethodHandles.explicitCastArguments(mh, type);
            cs.setTarget(mh);
            return cs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + n + " : " + type.toString(), ex);
        }
    }

    // Unmasks the entry selected by the upper bits of the key, XOR-ing it with six 7-bit values.
    private static int decodeEntry(long linkage) {
        // The key's upper bits select the slot, and both arrays have 5 entries, so the selected
        // value must be 0 to 4.
        int key = (int) (linkage >>> 46L);
        // A slot that is already decoded, or already holds a resolved object such as int.class, is
        // returned without work, so decoding happens at most once per slot.
        if (names[key] != null)
            return key;
        Object o = cache[key];
        if (!(o instanceof String))
            return key;
        int k1 = 0;
        // Six bits of the key select an offset k1 from this table.
        switch ((int) (linkage >>> 42L & 0x3FL)) {
            case 0:
                k1 = 47;
                break;
            case 1:
                k1 = 37;
                break;
            case 2:
                k1 = 5;
                break;
            case 3:
                k1 = 16;
                break;
            case 4:
                k1 = 4;
                break;
            case 5:
                k1 = 35;
                break;
            case 6:
                k1 = 20;
                break;
            case 7:
                k1 = 3;
                break;
            case 8:
                k1 = 59;
                break;
            case 9:
                k1 = 33;
                break;
            case 10:
                k1 = 24;
                break;
            case 11:
                k1 = 61;
                break;
            case 12:
                k1 = 51;
                break;
            case 13:
                k1 = 23;
                break;
            case 14:
                k1 = 19;
                break;
            case 15:
                k1 = 18;
                break;
            case 16:
                k1 = 0;
                break;
            case 17:
                k1 = 46;
                break;
            case 18:
                k1 = 10;
                break;
            case 19:
                k1 = 36;
                break;
            case 20:
                k1 = 54;
                break;
            case 21:
                k1 = 42;
                break;
            case 22:
                k1 = 12;
                break;
            case 23:
                k1 = 11;
                break;
            case 24:
                k1 = 45;
                break;
            case 25:
                k1 = 53;
                break;
            case 26:
                k1 = 25;
                break;
            case 27:
                k1 = 50;
                break;
            case 28:
                k1 = 1;
                break;
            case 29:
                k1 = 17;
                break;
            case 30:
                k1 = 9;
                break;
            case 31:
                k1 = 39;
                break;
            case 32:
                k1 = 44;
                break;
            case 33:
                k1 = 21;
                break;
            case 34:
                k1 = 32;
                break;
            case 35:
                k1 = 31;
                break;
            case 36:
                k1 = 22;
                break;
            case 37:
                k1 = 48;
                break;
            case 38:
                k1 = 38;
                break;
            case 39:
                k1 = 52;
                break;
            case 40:
                k1 = 34;
                break;
            case 41:
                k1 = 62;
                break;
            case 42:
                k1 = 40;
                break;
            case 43:
                k1 = 13;
                break;
            case 44:
                k1 = 26;
                break;
            case 45:
                k1 = 41;
                break;
            case 46:
                k1 = 63;
                break;
            case 47:
                k1 = 6;
                break;
            case 48:
                k1 = 14;
                break;
            case 49:
                k1 = 58;
                break;
            case 50:
                k1 = 2;
                break;
            case 51:
                k1 = 57;
                break;
            case 52:
                k1 = 27;
                break;
            case 53:
                k1 = 15;
                break;
            case 54:
                k1 = 60;
                break;
            case 55:
                k1 = 55;
                break;
            case 56:
                k1 = 49;
                break;
            case 57:
                k1 = 28;
                break;
            case 58:
                k1 = 7;
                break;
            case 59:
                k1 = 56;
                break;
            case 60:
                k1 = 29;
                break;
            case 61:
                k1 = 30;
                break;
            case 62:
                k1 = 8;
                break;
            default:
                k1 = 43;
                break;
        }
        int[] key1 = new int[6];
        int i = 0;
        while (i < 6) {
            // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6. Subtracting k1 wraps modulo
            // 128: a group of 2 with k1 = 5 gives 2 - 5 + 128 = 125, and a group of 10 with k1 = 3
            // gives 7.
            int k2 = (int) (linkage >>> (5 - i) * 7L & 0x7FL);
            k2 -= k1;
            if (k2 < 0)
                k2 += 128;
            key1[i] = k2;
            i++;
        }
        char[] c = ((String) o).toCharArray();
        for (int j = 0; j < c.length; j++) {
            int k3 = key1[j % key1.length];
            // A zero value stops the XOR, so every character from that position on is kept as it
            // is.
            if (k3 == 0)
                break;
            c[j] = (char) (c[j] ^ k3);
        }
        // Only the decoded text is stored; cache[key] keeps its String until a resolver replaces
        // it.
        names[key] = new String(c);
        return key;
    }

    private static Field resolveField(long linkage) {
        int key = decodeEntry(linkage);
        Object o = cache[key];
        if (!(o instanceof String))
            return (Field) o;
        String n = names[key];
        // The decoded entry has three parts split by '\b': a base-36 key for the owning class, the
        // field name, and a base-36 key for the field type. Each key is resolved through
        // loadClass; for example "1z" parses to 1 × 36 + 35 = 71.
        int ix = n.indexOf('\b');
        long ln = Long.parseLong(n.substring(0, ix), 36);
        Class fc = loadClass(ln);
        ix++;
        int ix2 = n.indexOf('\b', ix);
        String fn = n.substring(ix, ix2);
        ix2++;
        long lt = Long.parseLong(n.substring(ix2), 36);
        Class ft = loadClass(lt);
        Class cx = fc;
        // Each level checks declared fields first, then interface hierarchies, then moves to the
        // superclass. The error is thrown only after java.lang.Object has been searched.
        while (true) {
            Field f = findField(cx, fn, ft);
            if (f != null) {
                cache[key] = f;
                return f;
            }
            Class[] ifaces = cx.getInterfaces();
            if (ifaces != null) {
                for (int ix3 = 0; ix3 < ifaces.length; ix3++) {
                    f = findFieldInHierarchy(ifaces[ix3], fn, ft);
                    if (f == null)
                        continue;
                    cache[key] = f;
                    return f;
                }
            }
            if (cx.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(fc.getName()).append(' ').append(ft.getName()).append(' ')
                        .append(fn);
                throw new RuntimeException(sb.toString());
            }
            cx = cx.getSuperclass();
            // When there is no superclass, the walk continues from the class loaded by a fixed
            // key.
            if (cx == null)
                cx = loadClass(224901188802450L);
        }
    }

    private static Method resolveMethod(long linkage) {
        int key = decodeEntry(linkage);
        Object o = cache[key];
        if (!(o instanceof String))
            return (Method) o;
        String n = names[key];
        int ix = n.indexOf('\b');
        long ln = Long.parseLong(n.substring(0, ix), 36);
        Class c = loadClass(ln);
        ix++;
        int ix2 = n.indexOf('\b', ix);
        String mn = n.substring(ix, ix2);
        // Counts the '\b' separators after the name. For "C\bm\bA\bR\b" it finds two, giving plen
        // 2, so one parameter type A and the return type R. Each type key, the last included, must
        // end with '\b'. With no types, plen is 0 and the array size below is negative.
        int plen = -1;
        int ix4 = ix2;
        do {
            plen++;
            ix4++;
            ix4 = n.indexOf('\b', ix4);
        } while (ix4 > -1);
        Class[] ptypes = new Class[plen - 1];
        Class rtype = null;
        int ix3 = ix2 + 1;
        // The last type in the entry is the return type, the ones before it are the parameters.
        for (int ix5 = 0; ix5 < plen; ix5++) {
            int ix6 = n.indexOf('\b', ix3);
            long lt = Long.parseLong(n.substring(ix3, ix6), 36);
            rtype = loadClass(lt);
            if (ix5 < plen - 1)
                ptypes[ix5] = rtype;
            ix3 = ix6 + 1;
        }
        // Superclasses are searched first using only declared methods; interfaces are tried only
        // after this loop finds nothing.
        Class cm = c;
        while (true) {
            Method m = findMethod(cm, mn, rtype, plen - 1, ptypes);
            if (m != null) {
                cache[key] = m;
                return m;
            }
            if (cm.getName().equals("java.lang.Object"))
                break;
            cm = cm.getSuperclass();
            if (cm == null) {
                loadClass(224901188802450L);
                break;
            }
        }
        // Second pass: the interfaces of c and of each of its superclasses, each searched
        // recursively.
        Class ci = c;
        while (true) {
            Class[] ifaces = ci.getInterfaces();
            if (ifaces != null) {
                for (int ix5 = 0; ix5 < ifaces.length; ix5++) {
                    Method m = findMethodInHierarchy(ifaces[ix5], mn, rtype, plen - 1, ptypes);
                    if (m == null)
                        continue;
                    cache[key] = m;
                    return m;
                }
            }
            if (ci.getName().equals("java.lang.Object"))
                break;
            ci = ci.getSuperclass();
            if (ci == null)
                ci = loadClass(224901188802450L);
        }
        // Builds a readable signature for the error: owner, return type, name and comma-separated
        // parameter types.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(rtype.getName()).append(' ')
                .append(mn).append('(');
        int ix7 = 0;
        while (ix7 < plen - 1) {
            sb.append(ptypes[ix7].getName());
            ix7++;
            if (ix7 < plen - 1)
                sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    private static Class loadClass(long linkage) {
        int key = decodeEntry(linkage);
        Object o = cache[key];
        try {
            if (o instanceof String) {
                // The decoded name goes straight to Class.forName, so it must be in binary-name
                // form. The loaded class replaces the String, so later calls skip both decoding
                // and loading.
                o = Class.forName(names[key]);
                cache[key] = o;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) o;
    }

    /**
     * Name, return type, parameter count and each parameter type must all match by identity, which
     * excludes subtypes and boxing. Returns the first match in getDeclaredFields order.
     */
    private static Method findMethod(Class c, String name, Class rtype, int plen, Class[] ptypes) {
        for (Method m : c.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != rtype)
                continue;
            Class[] mtypes = m.getParameterTypes();
            if (mtypes.length != plen)
                continue;
            int pix = 0;
            while (true) {
                if (pix >= plen)
                    return m;
                if (mtypes[pix] != ptypes[pix])
                    break;
                pix++;
            }
        }
        return null;
    }

    /**
     * The unchecked cast is erased, so any throwable, checked or not, leaves unchanged. The return
     * type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String readString(int id, long key) {
        // Slot 0 caches the call site. After a LinkageError, the stored error is thrown again on
        // every later call instead of retrying.
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the call to be exactly (int, long)String, which is what
            // Linkage.site checked against stringType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class,
                new Class[] { int.class, long.class });
    }

    /**
     * Slot 0 holds the string call site, slot 1 the bootstrap handle and slot 2 the collector
     * handle. Each slot is written at most once.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

    private static MethodType collectorType() {
        return MethodType.methodType(Object.class,
                new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                        Object[].class });
    }

    /**
     * Looks up a static method of this class with collectorType's signature. A
     * ReflectiveOperationException is turned into a LinkageError and stored, so later calls throw
     * it too.
     */
    private static MethodHandle collectorHandle() {
        int cell = 2;
        Linkage linkage = cells.get(cell);

        if (linkage == null) {

            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        MainScene.class, "", collectorType() );

                linkage = Linkage.keep(cell, handle, null);
            }

            catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(cell, null, Linkage.failure(e));
            }

            catch (LinkageError e) {
                linkage = Linkage.keep(cell, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Same lazy scheme as collectorHandle, but in slot 1 with bootstrapType's signature, which
     * matches bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        Linkage linkage = cells.get(cell);

        if (linkage == null) {

            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        MainScene.class, "", bootstrapType() );

                linkage = Linkage.keep(cell, handle, null);
            }

            catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(cell, null, Linkage.failure(e));
            }

            catch (LinkageError e) {
                linkage = Linkage.keep(cell, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Holds either a value or the LinkageError raised while producing it, so a failed lookup is
     * remembered and not repeated.
     */
    private static final class Linkage {
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored. A thread that loses a race gets the
            // winner's Linkage back, so all callers share one value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals args[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site( MethodHandle bootstrap, Object ... args ) {

            try {
                Object made = bootstrap.invokeWithArguments(args);
                if ( !(made instanceof CallSite) ) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) made;
                if ( !site.getTarget().type().equals(args[2]) ) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }

            catch (Error e) {
                throw e;
            }

            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first a Lookup. The result
         * is converted to the class in args[2] through an identity handle, and a failed conversion
         * becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object value = bootstrap.invokeWithArguments(args);
                MethodHandle id = MethodHandles.identity((Class<?>) args[2]);
                return id.invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, and the later checks override the generic IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the original exception, or its own cause when it has one.
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by readString so failures from invokeExact
         * propagate unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * A fixed-height header row made of three Panel children: a header pane holding a spacer and a
 * slider, a centred right pane, and a centred left pane holding a rounded background shape. The
 * labels' texts come from resolveSite0..2, each of which builds a CallSite once, keeps it in a
 * LinkageCell slot, and invokes it with an id and a key. The file also resolves fields, methods
 * and classes by reflection from ciphered entries in a five-slot cache. bootstrapCallSite6 and
 * bootstrap86 let a call site resolve its target on first use and then relink to it.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SettingsPanel3 extends Panel {
    private final ResourceCache host;
    private final Panel rightPane;
    private final LabelWidget2 background3;
    private final StyledLabel arrow;
    private final Panel headerPane;
    private final Panel leftPane;
    SettingsPanel3(final ResourceCache app, MediumBadge badge){
        this(app);
    }
    private SettingsPanel3(final ResourceCache app) {
        super(100.0,17.5);
        // The three label texts come from separate resolveSite calls with consecutive ids and the
        // same key; each call reaches its own cached call site.
        this.background3 = new RoundedShape(resolveSite0(1384, 298074811688370L), 1.0, new Color(0, 0, 0, 0), Defaults.borderColor, 6.0, 6.0);

        this.arrow = new StyledLabel(resolveSite1(1385, 298074811688370L), 0.6, Defaults.labelColor, Defaults.labelAccentColor, 14.0, 8.0);

        // Header, right and left panes are 74, 16 and 8 wide and all 16 high, inside a row of
        // height 17.5.
        this.headerPane = new Panel(74,16);

        this.rightPane = new Panel(16,16);

        this.leftPane = new Panel(8,16);

        this.arrow.setGradient(false);

        this.arrow.setColor(Color.WHITE);

        this.host = app;

        // Drawing is turned off for this row and all three panes, so update supplies the visible
        // header background.
        setDrawEnabled(false);

        this.headerPane.setDrawEnabled(false);

        this.rightPane.setDrawEnabled(false);

        this.leftPane.setDrawEnabled(false);

        this.rightPane.getHierarchy().setCentered(true);

        this.leftPane.getHierarchy().setCentered(true);

        // The left pane is centred, so the background shape added here sits in the middle of its
        // 8-wide area.
        this.leftPane.addChild(this.background3, new Object[0]);

        this.slider = new MediumBadge(this, app.getCached().getValue(), resolveSite2(1386, 298074811688370L), 66.0, 0.8, Defaults.textColor, false);

        this.headerPane.addChildren(new Widget4[] { new FixedBox(6.0, 1.0), this.slider });

        addChildren(new Widget4[] { this.headerPane, this.rightPane, this.leftPane });
    }

    public ResourceCache getHost() {
        return this.host;
    }

    @Override
    public void update() {
        // Fills the row's full width but stops 1.5 short of its height.
        Draw.drawRect(getX(), getY(), getWidth2(), getHeight2() - 1.5, Defaults.headerColor);

        this.slider.setY(getY() + 8.0 - this.slider.measureWidth() / 2.0);
    }

    public Panel getRightPane() {
        return this.rightPane;
    }

    @Override
    public double getHeight() {
        // Matches the height passed to the superclass constructor, whereas Panel.getHeight reports
        // zero.
        return 17.5;
    }

    public StyledLabel getArrow() {
        return this.arrow;
    }

    public LabelWidget2 getBackground2() {
        return this.background3;
    }

    public static String getTag2() {
        return tag2;
    }
    /**
     * Searches the class's own declared fields first, then each interface recursively,
     * depth-first; superclasses are not searched here.
     */
    private static Field findField(Class<?> cls, String name, Class<?> type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        for (Class<?> i : cls.getInterfaces()) {
            f = findField(i, name, type);
            if (f != null) return f;
        }
        return null;
    }
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        for (Field f : cls.getDeclaredFields()) {
            // The type must be the identical Class object; a subtype or a boxed or primitive
            // counterpart does not match.
            if ((f.getName().equals(name)) && (f.getType() == type))
                return f;
        }
        return null;
    }


    /**
     * Each slot starts as a ciphered String and is replaced by the resolved Field, Method or Class
     * on first lookup, so a String in a slot means it has not been resolved yet.
     */
    private static final Object[] cache61 = new Object[5];
    /**
     * Holds each slot's deciphered text, filled once by decodeIndex6; a non-null entry means the
     * slot is already deciphered.
     */
    private static final String[] names = new String[5];
    /**
     * The deciphered entry has the form owner-id, '\b', field name, '\b', type-id, where both ids
     * are base-36 longs that resolveClass turns into classes.
     */
    private static Field resolveField(long id) {
        int n = decodeIndex6(id);
        Object field = cache61[n];
        if (field instanceof String) {
            String s = names[n];
            int i0 = s.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(s.substring(0, i0),36));
            i0++;
            int i1 = s.indexOf('\b', i0);
            String fname = s.substring(i0, i1);
            i1++;
            Class<?> ftype = resolveClass(Long.parseLong(s.substring(i1),36));

            Field f;
            Class<?> c = owner;
            // At each level it checks the class's declared fields, then its interfaces, then moves
            // to the superclass, stopping after java.lang.Object has been checked.
            do {
                f = findDeclaredField(c, fname, ftype);
                if (f != null) {
                    // Caching the Field overwrites the String, so later calls take the else branch
                    // straight away.
                    cache61[n] = f;
                    return f;
                }
                Class<?>[] ints = c.getInterfaces();
                if (ints != null)
                    for (int i = 0; i < ints.length; i++) {
                        f = findField(ints[i], fname, ftype);
                        if (f != null) {
                            cache61[n] = f;
                            return f;
                        }
                    }
                if (c.getName().equals("java.lang.Object")) break;
                if ((c = c.getSuperclass()) == null) {
                    c = resolveClass(243517238561436L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ftype.getName()).append(' ').append(fname);
            // If nothing matches up to Object, the failure is an unchecked RuntimeException naming
            // the owner, type and field.
            throw new RuntimeException(sb.toString());
        } else {
            return (Field)field;
        }
    }

    /**
     * Matches only when the name, the exact return type, the parameter count n and each
     * parameter's exact Class all agree; the inner loop ends with i equal to n only if every
     * parameter matched.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int n, Class<?>[] args) {
        for (Method m : cls.getDeclaredMethods()) {
            if ((m.getName().equals(name)) && (m.getReturnType() == returnType)) {
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length == n) {
                    int i = 0;
                    do {
                        if (i >= n) break;
                        if (pt[i] != args[i]) break;
                        i++;
                    } while (true);
                    if (i == n)
                        return m;
                }
            }
        }
        return null;
    }
    /**
     * Tries the class's own declared methods, then recurses into each interface in declaration
     * order.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?> returnType, int n, Class<?>[] args) {
        Method m = findDeclaredMethod(cls, name, returnType, n, args);
        if (m != null) return m;
        for (Class<?> i : cls.getInterfaces()) {
            m = findMethod(i, name, returnType, n, args);
            if (m != null) return m;
        }
        return null;
    }
    /**
     * The entry is owner-id, '\b', name, then one '\b'-terminated base-36 id per parameter type
     * followed by the return type last.
     */
    private static Method resolveMethod(long id) {
        int n = decodeIndex6(id);
        Object m = cache61[n];
        if (m instanceof String) {
            String s = names[n];
            int i0 = s.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(s.substring(0, i0),36));
            i0++;
            int i1 = s.indexOf('\b', i0);
            String mname = s.substring(i0, i1);
            // the remaining entries are the parameter types followed by the return type
            int count = -1;
            int i = i1;
            // Counts the separators after the name. For an entry shaped o\bm\bp\br\b this gives
            // count 2, meaning one parameter type p and the return type r.
            do {
                count++;
                ++i;
            } while ((i = s.indexOf('\b', i)) > -1);
            Class<?>[] args = new Class<?>[count-1];
            Class<?> returnType = null;
            int i2 = i1+1;
            // Every id is resolved into returnType, but only the first count-1 are also stored as
            // parameter types, so the last one resolved is the return type.
            for (int j=0; j < count; ++j) {
                int i3 = s.indexOf('\b',i2);
                returnType = resolveClass(Long.parseLong(s.substring(i2, i3), 36));
                if (j < (count-1))
                    args[j] = returnType;
                i2 = i3+1;
            }

            Method m2;
            Class<?> _owner = owner;
            // First pass: walks the superclass chain, checking only declared methods, until
            // java.lang.Object.
            do {
                m2 = findDeclaredMethod(_owner, mname, returnType, count-1, args);
                if (m2 != null) {
                    cache61[n] = m2;
                    return m2;
                }
                if (_owner.getName().equals("java.lang.Object")) break;
                if ((_owner = _owner.getSuperclass()) == null) {
                    resolveClass(243517238561436L);
                    break;
                }
            } while (true);
            // Second pass: starts again from the owner and searches the interfaces of each class
            // in the chain, so a superclass method always takes precedence over an interface
            // method.
            _owner = owner;
            do {
                Class<?>[] ints = _owner.getInterfaces();
                if (ints != null)
                    for (i = 0; i < ints.length; i++) {
                        m2 = findMethod(ints[i], mname, returnType, count-1, args);
                        if (m2 != null) {
                            cache61[n] = m2;
                            return m2;
                        }
                    }
                if (_owner.getName().equals("java.lang.Object")) break;
                if ((_owner = _owner.getSuperclass()) == null) {
                    _owner = resolveClass(243517238561436L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            // The message lists the owner, return type, name and the parameter types separated by
            // commas.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(mname).append('(');
            for (i = 0; i < count-1; ++i) {
                sb.append(args[i].getName());
                if (i+1 < count-1)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method)m;
        }
    }
    /**
     * Deciphers the slot if needed, then loads the class by name on first use and caches the Class
     * object; a slot that already holds a Class is returned as is.
     */
    private static Class<?> resolveClass(long id) {
        int n = decodeIndex6(id);
        Object cls = cache61[n];
        try {
            if (cls instanceof String) {
                cache61[n] = cls = Class.forName(names[n]);
                return (Class<?>)cls;
            }
        } catch (Exception e) {
            // Any loading failure, such as ClassNotFoundException, becomes an unchecked
            // RuntimeException carrying only the original's text.
            throw new RuntimeException(e.toString()) ;
        }
        return (Class<?>)cls;
    }

    static {
        // Slot 1 is filled with a Class in advance and its name is already set, so decodeIndex6
        // and resolveClass return that slot without loading anything; the other slots hold Strings
        // and are resolved lazily.
        Object[] a = cache61;
        a[0] =  ""  ;
        a[1] =  int.class ; names[1] =  "java/lang/Integer"  ;
        a[2] =  ""  ;
        a[3] =  ""  ;
        a[4] =  ""  ;
        if (getTag2() == null)
            setTag2("");
    }

    TextLabel8 slider;

    // Takes the cache slot from the top bits of the key and deciphers its entry once.
    private static int decodeIndex6(long k) {
        // Bits 46 and up choose the cache slot, so every key used here must shift down to a value
        // from 0 to 4.
        int xor = (int)(k>>>46);
        // Returns early once a slot is deciphered or already holds a resolved object, so each
        // slot's text is deciphered at most once.
        if (names[xor] != null)
            return xor;
        Object c = cache61[xor];
        if (!(c instanceof String))
            return xor;
        // Bits 42 to 47 select one of 64 base offsets from the switch; values not listed in a case
        // take the default.
        int ik = (int) (k>>>42 & 0x3F);
        int v =    0;
        switch( ik) {
            case  0: v = 16 ; break;
            case  1: v = 56 ; break;
            case  2: v = 24 ; break;
            case  3: v = 60 ; break;
            case  4: v = 28 ; break;
            case  5: v = 42 ; break;
            case  6: v = 17 ; break;
            case  7: v = 38 ; break;
            case  8: v = 50 ; break;
            case  9: v = 15 ; break;
            case 10: v = 10 ; break;
            case 11: v = 47 ; break;
            case 12: v = 27 ; break;
            case 13: v = 1 ; break;
            case 14: v = 46 ; break;
            case 15: v = 43 ; break;
            case 16: v = 61 ; break;
            case 17: v = 29 ; break;
            case 18: v = 30 ; break;
            case 19: v = 19 ; break;
            case 20: v = 52 ; break;
            case 21: v = 53 ; break;
            case 22: v = 57 ; break;
            case 23: v = 7 ; break;
            case 24: v = 44 ; break;
            case 25: v = 4 ; break;
            case 26: v = 45 ; break;
            case 27: v = 39 ; break;
            case 28: v = 33 ; break;
            case 29: v = 49 ; break;
            case 30: v = 18 ; break;
            case 31: v = 32 ; break;
            case 32: v = 6 ; break;
            case 33: v = 2 ; break;
            case 34: v = 5 ; break;
            case 35: v = 14 ; break;
            case 36: v = 37 ; break;
            case 37: v = 62 ; break;
            case 38: v = 0 ; break;
            case 39: v = 13 ; break;
            case 40: v = 35 ; break;
            case 41: v = 63 ; break;
            case 42: v = 59 ; break;
            case 43: v = 40 ; break;
            case 44: v = 12 ; break;
            case 45: v = 22 ; break;
            case 46: v = 34 ; break;
            case 47: v = 58 ; break;
            case 48: v = 55 ; break;
            case 49: v = 36 ; break;
            case 50: v = 25 ; break;
            case 51: v = 23 ; break;
            case 52: v = 11 ; break;
            case 53: v = 8 ; break;
            case 54: v = 9 ; break;
            case 55: v = 51 ; break;
            case 56: v = 26 ; break;
            case 57: v = 21 ; break;
            case 58: v = 3 ; break;
            case 59: v = 48 ; break;
            case 60: v = 20 ; break;
            case 61: v = 54 ; break;
            case 62: v = 41 ; break;
            default:     v = 31 ;
        }
        int e = v;
        int[] b = new int[6];
        for(int i=0; i < 6; i++) {
            // The low 42 bits give six 7-bit groups, highest first; each group minus the base
            // wraps into 0..127. For example, a group of 5 with base 16 gives -11, stored as 117.
            int n = (int)(k>>> 7*(5-i) & 0x7F) - e;
            b[i] = (n < 0 ? 128+n  : n);
        }
        char[] d = ((String) c).toCharArray();
        for(int i=0; i < d.length;i++) {
            // The six values are applied to the ciphered characters in turn with XOR, and a zero
            // value stops the XOR, leaving later characters unchanged.
            int L = b[i % b.length];
            if (L == 0) break;
            d[i] ^= L;
        }
        names[xor] = new String( d);
        return xor;
    }


    public static void setTag2(String paramString) {
        tag2 = paramString;
    }


    private static String tag2;
    /**
     * Creates a mutable site whose first target packs all call arguments into an Object[] and
     * passes them, after the caller, the site, the name and the type, to the handle from
     * resolveHandle1, whose type matches bootstrap86.
     */
    private static CallSite bootstrapCallSite6(java.lang.invoke.MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite mcs = new MutableCallSite(type);
        try {
            MethodHandle mh = MethodHandles.insertArguments(
                    resolveHandle1().
                            asCollector(Object[].class, type.parameterCount()),
                    0,caller,mcs,name,type);

            // The cast adapts the collector's Object-typed signature to the exact type the site
            // was created with, which setTarget requires.
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return  mcs;
        } catch (Exception e) {
            throw new RuntimeException(("" + " : " + name + " : "  + type.toString()), e);
        }
    }

    /**
     * Runs on a site's first call: it resolves the real member from the trailing long argument,
     * relinks the site so later calls go straight to it, and then completes this first call with
     * the same arguments.
     */
    private static Object bootstrap86(java.lang.invoke.MethodHandles.Lookup caller, MutableCallSite inDyn, String desc, MethodType site_mh_type, Object[] args ) {
        try {
            MethodHandle mh = findHandle(caller, inDyn, desc, site_mh_type,
                    ((Long) args[args.length-1]).longValue());
            inDyn.setTarget(MethodHandles.explicitCastArguments(mh, site_mh_type));

            // Spreads the collected array back into separate arguments, since the resolved handle
            // takes them individually.
            MethodHandle invoker = mh.asSpreader(Object[].class, args.length);
            return (Object) invoker.invoke(args);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked exceptions included, instead of
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    private static MethodHandle findHandle(MethodHandles.Lookup lookup, MutableCallSite inDyn, String desc, java.lang.invoke.MethodType type, long handle) {
        Field f = null;
        Method m = null;
        // The first character of desc picks the access kind; four characters denote field access
        // and the rest denote method calls.
        char kind = desc.charAt(0);
        try {
            MethodHandle mh;
            if ((kind == 'z') || (kind == 'J') || (kind == '\u00d6')  || (kind == '\u00fe') ) {
                // field
                f = resolveField(handle);
                Class<?> owner = f.getDeclaringClass();
                String fname = f.getName();
                Class<?> ftype = f.getType();
                if (kind == 'z') { // get
                    mh = lookup.findGetter(owner, fname, ftype);
                }
                else if (kind == 'J') { // set
                    mh = lookup.findSetter(owner, fname, ftype);
                }
                else if (kind == '\u00d6') { // static get
                    mh = lookup.findStaticGetter(owner, fname, ftype);
                }
                else { // static set
                    mh = lookup.findStaticSetter(owner, fname, ftype);
                }
            }
            else {
                // Any method kind other than the virtual and static characters falls through to
                // findSpecial, using the owner as the special caller.
                m = resolveMethod(handle);
                Class<?> owner = m.getDeclaringClass();
                String mname = m.getName();
                MethodType mtype = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                if (kind == '\u00b5') { // virtual
                    mh = lookup.findVirtual(owner, mname, mtype);
                }
                else if (kind == '\u00c2') {
                    // static
                    mh = lookup.findStatic(owner, mname, mtype);
                }
                else { // special
                    mh = lookup.findSpecial(owner, mname, mtype, owner);
                }
            }
            // The site's last parameter is the long id, which the target does not use, so it is
            // dropped to make the handle's type match the site's.
            return MethodHandles.dropArguments(
                    mh,
                    type.parameterCount()-1,
                    long.class);       // handle is last argument
        } catch (Exception e){
            StringBuilder sb  = new StringBuilder();
            // The message names the field or method already resolved when the lookup failed, or
            // null if resolution itself failed.
            sb.append(e.getClass().getName()).append(" : ")
                    .append((f!=null) ? f.toString() : (m != null ? m.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The unchecked cast to T lets any Throwable escape without being declared; the return type
     * only allows callers to write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Stores the result of one linkage step, either a value or the LinkageError it raised, in one
     * of five slots, so later calls return the same object or throw the same error.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int id, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so if two threads race, both get back
            // the first cell stored.
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown again on every use rather than retried.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap factory and accepts only a CallSite whose target type equals the
         * requested type at arguments[2]; Errors pass through and any other failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... arguments) {
            try {
                Object result = factory.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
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
         * Requires a factory of at least two parameters whose first is a Lookup, and passes its
         * result through an identity handle of the type at arguments[2], which forces the cast to
         * that type.
         */
        static Object constant(MethodHandle factory, Object... arguments) {
            try {
                if (factory.type().parameterCount() < 2
                        || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(factory.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks the error
         * class, with later checks overriding the default IncompatibleClassChangeError, and the
         * cause chain keeps the original.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Uses cell slot 0; the site's target must have the (int, long) to String type from
     * bootstrapType1, because invokeExact fails on any other type.
     */
    private static String resolveSite0(int id, long seed) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(resolveHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Uses cell slot 1 and caches either the handle or the lookup failure, converted to a
     * LinkageError.
     */
    private static MethodHandle resolveHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(SettingsPanel3.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The type (Lookup, String, MethodType) to CallSite is the standard shape of a call-site
     * bootstrap method.
     */
    private static MethodType bootstrapType0() {
        Class<?> rtype;
        Class<?>[] ptypes;
        {
            ptypes = new  Class<?>[3];
            Class<?>[] ptlocal = ptypes;
            ptlocal[0] =  java.lang.invoke.MethodHandles.Lookup.class ;
            ptlocal[1] =  java.lang.String.class ;
            ptlocal[2] =  java.lang.invoke.MethodType.class ;
            rtype =  java.lang.invoke.CallSite.class ;

        }
        MethodType mt = java.lang.invoke.MethodType.methodType(rtype,ptypes);
        return mt;
    }

    private static MethodType bootstrapType1() {
        Class<?> rtype;
        Class<?>[] ptypes;
        {
            ptypes = new  Class<?>[2];
            Class<?>[] ptlocal = ptypes;
            ptlocal[0] =  int.class ;
            ptlocal[1] =  long.class ;
            rtype =  java.lang.String.class ;

        }
        MethodType mt = java.lang.invoke.MethodType.methodType(rtype,ptypes);
        return mt;
    }

    /**
     * Same steps as resolveSite0, but with its own cell slot 2, so it links separately.
     */
    private static String resolveSite1(int id, long seed) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(resolveHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Uses cell slot 3; the handle has bootstrapType2's type, so bootstrapCallSite6 can collect
     * arguments into its trailing Object[].
     */
    private static MethodHandle resolveHandle1() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup()
                        .findStatic(SettingsPanel3.class, "", bootstrapType2()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrap86's parameters: the caller, the site to relink, the descriptor, the site
     * type and the packed arguments.
     */
    private static MethodType bootstrapType2() {
        Class<?> rtype;
        Class<?>[] ptypes;
        {
            ptypes = new  Class<?>[5];
            Class<?>[] ptlocal = ptypes;
            ptlocal[0] =  java.lang.invoke.MethodHandles.Lookup.class ;
            ptlocal[1] =  java.lang.invoke.MutableCallSite.class ;
            ptlocal[2] =  java.lang.String.class ;
            ptlocal[3] =  java.lang.invoke.MethodType.class ;
            ptlocal[4] =  java.lang.Object[].class ;
            rtype =  java.lang.Object.class ;

        }
        MethodType mt = java.lang.invoke.MethodType.methodType(rtype,ptypes);
        return mt;
    }

    /**
     * Same steps as resolveSite0 with cell slot 4; the five cell slots are separate from the five
     * cache61 slots.
     */
    private static String resolveSite2(int id, long seed) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(resolveHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

}

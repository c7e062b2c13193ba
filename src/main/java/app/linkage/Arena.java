/*
 * Runs a UI actor that starts paused and holds child widgets plus an optional StatusPanel view;
 * when a view is set, it takes the actor's input events, focus updates and per-tick drawing.
 * Pausing flips a flag that enables or disables every non-clickable child. The constructor and
 * getLabel take their text from four string sites, each linked on first use and kept in a
 * BootstrapLinkage slot. Beside this sits a reflective linker: a packed long key picks a slot in
 * the static tables cache and decodedStrings, is decoded into a Class, Method or Field, and
 * becomes a direct MethodHandle that bootstrapInvoke installs on a MutableCallSite.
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

public class Arena extends Actor implements Labeled {

    /**
     * Assigned by the constructor, so it refers to the most recently constructed Arena.
     */
    public static Arena instance;
    /**
     * Starts true in the constructor; togglePause flips it and updateViews passes it straight to
     * setEnabled on the children.
     */
    private boolean paused;
    /**
     * Set only through setView; while non-null it takes over dispatchEvent, updateFocus and the
     * drawing in tick.
     */
    private StatusPanel view;

    /**
     * Sends the event to the view when one is set, and otherwise to the inherited handling, so the
     * two never both receive it.
     */
    @Override
    public void dispatchEvent(InputEvent e) {
        try {
            if (view != null) {
                view.dispatchEvent(e);
            } else {
                super.dispatchEvent(e);
            }
        } catch (GameException ex) {
            throw propagate(ex);
        }
    }

    /**
     * Matches only methods declared directly on cls, with the exact name, the identical return
     * type and identical parameter classes; inherited methods are not seen here. Returns null when
     * nothing matches.
     */
    private static Method findMethod(Class cls, String name, Class returnType, int numParams, Class[] params) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                if (m.getReturnType() == returnType) {
                    Class[] methodParams = m.getParameterTypes();
                    if (methodParams.length == numParams) {
                        boolean match = true;
                        // params must hold at least numParams entries, or this loop throws
                        // ArrayIndexOutOfBoundsException.
                        for (int i = 0; i < numParams; i++) {
                            if (methodParams[i] != params[i]) {
                                match = false;
                                break;
                            }

                        }
                        if (match) {
                            return m;
                        }
                    }
                }
            }
        }


        return null;
    }

    /**
     * Five slots selected by the top bits of a key. Each begins as a placeholder, int.class in
     * slot 1 and a String elsewhere, and is replaced by the resolved Class, Method or Field once
     * looked up, so lookups after the first skip reflection.
     */
    private static final Object[] cache = new Object[5];

    public StatusPanel getView() {
        return view;
    }

    /**
     * Enables each non-clickable child when paused is true and disables it when false, then lays
     * the children out again.
     */
    private void updateViews() {
        for (Widget w : this.getChildren()) {
            try {
                if (!(w instanceof ClickableWidget)) w.setEnabled(paused);
            } catch (GameException e) {
                throw propagate(e);
            }
        }
        this.layout();
    }

    /**
     * Returns its argument unchanged, so callers can write throw propagate(e) and the compiler
     * sees a throw.
     */
    private static GameException propagate(GameException exType) {
        return exType;
    }

    @Override
    public void step() {
    }

    /**
     * Order matters: the header and children are set up before the static instance is published,
     * so code reading instance sees a fully built actor.
     */
    public Arena() {
        this.setBackground(Palette.background);
        this.setPosX(300.0);
        this.setPosY(100.0);
        this.paused = true;
        this.setEnabled(false);

        this.getHeader().setBounded(false);

        // The stringSite methods link their call site on first use; a linking failure is stored
        // and rethrown on every later call.
        this.getHeader().setText(stringSite0(4358, 282493849543723L));

        this.addChild(new ProgressItem(this, stringSite1(4359, 282493849543723L), stringSite2(4360, 282493849543723L)));

        this.addChildren(new Widget[]{new StatusIndicator(this)});

        instance = this;
    }


    public void setView(StatusPanel view) {
        this.view = view;
    }

    @Override
    public String getLabel() {
        return stringSite3(4361, 282493849543723L);
    }


    /**
     * Runs on a site's first call: resolves the member named by the key, rebinds the site to a
     * direct handle so later calls skip this method, then performs this first call itself. Any
     * failure is rethrown unchecked.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String mnemonic, MethodType type, Object[] args) {
        try {
            // The key travels as the call's last argument; it arrives boxed as a Long because
            // every argument was collected into an Object array.
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle wrapper = resolveHandle(caller, site, mnemonic, type, key);
            // explicitCastArguments fits the resolved handle to the site's exact type so it can
            // become the site's target.
            site.setTarget(MethodHandles.explicitCastArguments(wrapper, type));
            // Spreads the collected arguments back out so this first call still returns the
            // member's result.
            return wrapper.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Decodes the key's slot, then on the first request loads the class named by the decoded text
     * and caches the Class; later calls return the cached Class directly.
     */
    private static Class resolveClass(long key) {
        int idx2 = decodeString(key);
        Object cls = cache[idx2];

        try {
            if (cls instanceof String) {
                cls = Class.forName(decodedStrings[idx2]);
                cache[idx2] = cls;
            }
        } catch (Exception e) {
            // Wraps the failure with only its text, so the original stack trace is not kept.
            throw new RuntimeException(e.toString());
        }

        return (Class) cls;
    }

    /**
     * Decoded text for each slot of cache, filled by decodeString; a non-null entry marks the slot
     * as already decoded.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        initTables();
    }

    /**
     * Slot 1 is preloaded with both a resolved class and a decoded entry, so decodeString returns
     * at once for it and resolveClass returns int.class without loading anything.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the packed entry selected by the key once and keeps the result.
    private static int decodeString(long key) {

        // Bits 46 to 63 choose the slot; the result must be below 5, the length of both tables, or
        // the array reads below throw.
        int idx2 = (int) (key >>> 46);
        if (decodedStrings[idx2] != null) return idx2;

        Object o = cache[idx2];

        // Only a slot still holding its String placeholder is decoded; a slot already holding a
        // resolved object returns its index unchanged.
        if (o instanceof String) {
            int base = 0;
            // Bits 42 to 47 choose an offset from this fixed table; values 0 to 62 are listed and
            // 63 falls to the default.
            switch ((int) ((key >>> 42) & 63) // 6 bits
            ) {
                case 0:
                    base = 4;
                    break;
                case 1:
                    base = 9;
                    break;
                case 2:
                    base = 19;
                    break;
                case 3:
                    base = 6;
                    break;
                case 4:
                    base = 58;
                    break;
                case 5:
                    base = 63;
                    break;
                case 6:
                    base = 18;
                    break;
                case 7:
                    base = 29;
                    break;
                case 8:
                    base = 57;
                    break;
                case 9:
                    base = 8;
                    break;
                case 10:
                    base = 13;
                    break;
                case 11:
                    base = 47;
                    break;
                case 12:
                    base = 32;
                    break;
                case 13:
                    base = 24;
                    break;
                case 14:
                    base = 10;
                    break;
                case 15:
                    base = 15;
                    break;
                case 16:
                    base = 42;
                    break;
                case 17:
                    base = 44;
                    break;
                case 18:
                    base = 59;
                    break;
                case 19:
                    base = 49;
                    break;
                case 20:
                    base = 50;
                    break;
                case 21:
                    base = 62;
                    break;
                case 22:
                    base = 60;
                    break;
                case 23:
                    base = 0;
                    break;
                case 24:
                    base = 53;
                    break;
                case 25:
                    base = 41;
                    break;
                case 26:
                    base = 51;
                    break;
                case 27:
                    base = 38;
                    break;
                case 28:
                    base = 28;
                    break;
                case 29:
                    base = 30;
                    break;
                case 30:
                    base = 16;
                    break;
                case 31:
                    base = 2;
                    break;
                case 32:
                    base = 27;
                    break;
                case 33:
                    base = 43;
                    break;
                case 34:
                    base = 61;
                    break;
                case 35:
                    base = 39;
                    break;
                case 36:
                    base = 14;
                    break;
                case 37:
                    base = 23;
                    break;
                case 38:
                    base = 33;
                    break;
                case 39:
                    base = 21;
                    break;
                case 40:
                    base = 52;
                    break;
                case 41:
                    base = 31;
                    break;
                case 42:
                    base = 1;
                    break;
                case 43:
                    base = 48;
                    break;
                case 44:
                    base = 46;
                    break;
                case 45:
                    base = 7;
                    break;
                case 46:
                    base = 26;
                    break;
                case 47:
                    base = 35;
                    break;
                case 48:
                    base = 37;
                    break;
                case 49:
                    base = 5;
                    break;
                case 50:
                    base = 17;
                    break;
                case 51:
                    base = 45;
                    break;
                case 52:
                    base = 20;
                    break;
                case 53:
                    base = 36;
                    break;
                case 54:
                    base = 12;
                    break;
                case 55:
                    base = 34;
                    break;
                case 56:
                    base = 55;
                    break;
                case 57:
                    base = 3;
                    break;
                case 58:
                    base = 22;
                    break;
                case 59:
                    base = 25;
                    break;
                case 60:
                    base = 11;
                    break;
                case 61:
                    base = 56;
                    break;
                case 62:
                    base = 40;
                    break;
                default:
                    base = 54;
                    break;

            }

            // Reads six 7-bit fields from bits 0 to 41, most significant first: i = 0 takes bits
            // 35 to 41 and i = 5 takes bits 0 to 6. The offset is subtracted modulo 128, so a
            // field of 3 with offset 10 gives 121.
            int[] adj = new int[6];
            int len = 6;
            for (int i = 0; i < len; i++) {
                int v = (int) ((key >>> ((5 - i) * 7)) & 127);  // 7 bits
                v -= base;
                if (v < 0) v += 128;
                adj[i] = v;
            }

            char[] enc = ((String) o).toCharArray();
            // XORs each character with the adjustment at i % 6, reusing the six values cyclically;
            // the first zero adjustment stops decoding and leaves the rest of the text as stored.
            for (int i = 0; i < enc.length; i++) {
                int v = adj[i % adj.length];
                if (v == 0) break;
                enc[i] ^= v;
            }

            decodedStrings[idx2] = new String(enc);

        }

        return idx2;
    }

    /**
     * Checks cls itself first, then walks its interfaces depth-first through their own
     * superinterfaces, returning the first match.
     */
    private static Method findMethodInInterfaces(Class cls, String name, Class returnType, int numParams, Class[] params) {
        Method m = findMethod(cls, name, returnType, numParams, params);
        if (m != null) return m;

        Class[] ccs = cls.getInterfaces();
        if (ccs != null) {
            for (int ix = 0; ix < ccs.length; ix++) {
                m = findMethodInInterfaces(ccs[ix], name, returnType, numParams, params);
                if (m != null) return m;
            }
        }

        return null;
    }


    /**
     * Matches only fields declared directly on cls with the exact name and the identical type;
     * returns null otherwise.
     */
    private static Field findField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                if (f.getType() == type) {
                    return f;
                }
            }
        }

        return null;
    }


    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Removes every StatusPanel child whose board value equals the entity's value by equals; other
     * children are left alone.
     */
    public void removeView(ConfigValue entity) {
        for (Widget ev : getChildren()) {
            try {
                if (ev instanceof StatusPanel) {
                    if (((StatusPanel) ev).getBoard().getValue().equals(entity.getValue())) {
                        removeChild(ev);
                    }
                }
            } catch (GameException e) {
                throw propagate(e);
            }
        }
    }

    /**
     * Runs the inherited tick first; the view, when set, is then scrolled into range, drawn over a
     * translucent backdrop and ticked.
     */
    @Override
    public void tick() {
        super.tick();
        if (view != null) {

            // Measures how far the view's width plus its Y position reaches past this actor's Y
            // position plus its view height; for example, width 50, view Y 180, actor Y 100 and
            // view height 100 give 30, and the scroll offset is lowered by 30.
            double extra = view.getWidth() + view.getPosY() - (this.getPosY() + this.getViewHeight());
            try {
                if (extra > 0) {
                    applyScroll(this.getScrollOffset() - extra);
                }
            } catch (GameException e) {
                throw propagate(e);
            }
            // The backdrop reuses this actor's background color at alpha 100 and is drawn before
            // view.tick, so the view is drawn over it.
            Draw.drawRectFloat(this.getPosX(), this.getPosY(), this.getHeight(), Math.min(this.getWidth(), this.getViewHeight()), ColorUtils.withAlpha(this.getBackground(), 100));
            view.tick();
        }
    }

    @Override
    public void paint() {

    }

    /**
     * Adds a new StatusPanel as a child; the local variable hides the view field, which keeps its
     * value, and setView is what sets it.
     */
    public void addView(ConfigValue entity) {
        StatusPanel view = new StatusPanel(this, entity);
        this.addChildren(new Widget[]{view});
    }

    /**
     * With no view set, focus goes to the inherited handling; with a view set, it is forwarded
     * only while the mouse is over the view and skipped otherwise.
     */
    @Override
    public void updateFocus() {
        try {
            if (this.view == null || this.view.isMouseOver()) {
                if (view != null) {
                    view.updateFocus();
                } else {
                    super.updateFocus();
                }
            }
        } catch (GameException ex) {
            throw propagate(ex);
        }
    }

    /**
     * Flips the pause flag and then calls updateViews so the children's enabled state follows the
     * new value.
     */
    @Override
    public void togglePause() {
        try {
            paused = !paused;
        } catch (GameException e) {
            throw propagate(e);
        }
        updateViews();
    }

    /**
     * Same search order as findMethodInInterfaces, applied to declared fields.
     */
    private static Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field f = findField(cls, name, type);
        if (f != null) return f;
        Class[] ccs = cls.getInterfaces();
        if (ccs != null) {
            for (int ix = 0; ix < ccs.length; ix++) {
                f = findFieldInInterfaces(ccs[ix], name, type);
                if (f != null) return f;
            }
        }

        return null;
    }


    /**
     * On the first request, parses the decoded descriptor, searches for the method and caches it
     * in the slot; later requests return the cached Method.
     */
    private static Method resolveMethod(long key) {
        int idx2 = decodeString(key);
        Object cached = cache[idx2];
        if (cached instanceof String) {
            String mname = decodedStrings[idx2];
            // The descriptor is segments separated by the character with code 8: the owner class
            // key in base 36, the method name, then one key per parameter and finally the return
            // type key, each followed by a separator.
            int p2 = mname.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(mname.substring(0, p2), 36));
            int p1 = p2 + 1;
            p2 = mname.indexOf(8, p1);
            String name = mname.substring(p1, p2);
            int numParams = -1;
            p1 = p2;
            // Counts the separators after the name and subtracts one for the return type: with two
            // parameters, three separators follow the name, the loop leaves numParams at 3 and the
            // decrement makes it 2.
            do {
                numParams++;
                p1++;
            } while ((p1 = mname.indexOf(8, p1)) > -1);

            numParams--;

            Class[] params = new Class[numParams];
            p1 = p2 + 1;
            Class ret = null;

            // Parses numParams + 1 keys; the last one parsed is left in ret as the return type and
            // is not stored in params.
            for (int i = 0; i < numParams + 1; i++) {
                p2 = mname.indexOf(8, p1);
                ret = resolveClass(Long.parseLong(mname.substring(p1, p2), 36));
                if (i < numParams) params[i] = ret;
                p1 = p2 + 1;
            }

            // Look for method in target class.
            Class cls = clazz;
            // First pass: declared methods of the class and each superclass up to
            // java.lang.Object.
            while (true) {
                Method am = findMethod(cls, name, ret, numParams, params);
                if (am != null) {
                    cache[idx2] = am;
                    return am;
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    // When getSuperclass returns null, the class is replaced by the one resolved
                    // from a fixed key and the first pass ends.
                    cls = resolveClass(236363894944039L);
                    break;
                }
            }

            // Second pass: the interface trees of the same class and each of its superclasses,
            // reached only when the first pass found nothing.
            cls = clazz;
            while (true) {
                Class[] ccs = cls.getInterfaces();
                if (ccs != null) {
                    for (int ix = 0; ix < ccs.length; ix++) {
                        Method m = findMethodInInterfaces(ccs[ix], name, ret, numParams, params);
                        if (m != null) {
                            cache[idx2] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(236363894944039L);
                }
            }

            // Nothing matched in either pass; the message lists the owner, return type, name and
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                    .append(clazz.getName())
                    .append(' ')
                    .append(ret.getName())
                    .append(' ')
                    .append(name)
                    .append('(');
            p1 = 0;
            while (p1 < numParams) {
                sb.append(params[p1].getName());
                if (++p1 < numParams) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }


    /**
     * Picks the kind of handle from the mnemonic's first character: four tags make field getters
     * or setters, and every other tag makes a method handle. The result also takes the site's
     * trailing long key and ignores it.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String mnemonic, MethodType type, long key) {
        MethodHandle wrapper;
        char tag = mnemonic.charAt(0);

        Field f = null;
        Method m = null;
        Class<?> clazz = null;
        String name = null;
        Class<?> rtype;
        Class<?>[] ptype;
        try {

            // Tag v gives an instance getter, S an instance setter, 214 a static getter and r a
            // static setter.
            if (tag == 'v' || tag == 'S' || tag == 214 || tag == 'r') {

                f = resolveField(key);
                clazz = f.getDeclaringClass();
                name = f.getName();
                rtype = f.getType();
                if (tag == 'v') {
                    wrapper = caller.findGetter(clazz, name, rtype);
                } else if (tag == 'S') {
                    wrapper = caller.findSetter(clazz, name, rtype);
                } else if (tag == 214) {
                    wrapper = caller.findStaticGetter(clazz, name, rtype);
                } else {  // tag == 'r'
                    wrapper = caller.findStaticSetter(clazz, name, rtype);
                }
            } else { // mtype

                m = resolveMethod(key);
                clazz = m.getDeclaringClass();
                name = m.getName();
                rtype = m.getReturnType();
                ptype = m.getParameterTypes();

                // The method type comes from the resolved Method itself rather than from the call
                // site type, whose arguments are later fitted by the caller.
                MethodType mt = MethodType.methodType(rtype, ptype);
                if (tag == 226) {    // invokevirtual
                    wrapper = caller.findVirtual(clazz, name, mt);
                } else if (tag == 234) {
                    wrapper = caller.findStatic(clazz, name, mt);
                } else {
                    // Any other tag gives a special handle, with the declaring class also passed
                    // as the special caller.
                    wrapper = caller.findSpecial(clazz, name, mt, clazz);
                }
            }
            // Appends an ignored long parameter at the last position of the site type, so the
            // handle accepts the key argument that each call carries.
            wrapper = MethodHandles.dropArguments(wrapper, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Failures are rewrapped as RuntimeException naming the exception class, the resolved
            // member if any, and the error text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(f != null ? f.toString()
                            : m != null ? m.toString()
                            : " null ")
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return wrapper;
    }

    /**
     * Parses a descriptor of owner key, name and type key separated by the character with code 8,
     * then searches and caches the Field in the slot.
     */
    private static Field resolveField(long key) {
        int idx2 = decodeString(key);
        Object cached = cache[idx2];
        if (cached instanceof String) {
            String fname = decodedStrings[idx2];
            int p2 = fname.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(fname.substring(0, p2), 36));
            int p1 = p2 + 1;
            p2 = fname.indexOf(8, p1);
            String name = fname.substring(p1, p2);
            p1 = p2 + 1;
            // The type key runs to the end of the text, so this descriptor needs no trailing
            // separator.
            Class type = resolveClass(Long.parseLong(fname.substring(p1), 36));

            Class cls = clazz;
            // For each class from the owner up to java.lang.Object, checks its declared fields
            // first and then its interface trees.
            while (true) {
                Field f = findField(cls, name, type);
                if (f != null) {
                    cache[idx2] = f;
                    return f;
                }

                Class[] ccs = cls.getInterfaces();
                if (ccs != null) {
                    for (int ix = 0; ix < ccs.length; ix++) {
                        f = findFieldInInterfaces(ccs[ix], name, type);
                        if (f != null) {
                            cache[idx2] = f;
                            return f;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(236363894944039L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ")
                    .append(clazz.getName())
                    .append(' ')
                    .append(type.getName())
                    .append(' ')
                    .append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cached;
    }

    /**
     * Throws the given throwable as is, with the generic parameter hiding checked exceptions from
     * the compiler; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th)
            throws T {
        throw (T) th;
    }

    /**
     * Links slot 0 once, storing either the call site or the LinkageError from linking, then calls
     * the site's target with the ordinal and seed.
     */
    private static String stringSite0(int ordinal, long seed) {
        BootstrapLinkage root = BootstrapLinkage.cells.get(0);
        if (root == null) {
            try {
                root = BootstrapLinkage.keep(0,
                        BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()),
                        null);
            } catch (LinkageError e) {
                root = BootstrapLinkage.keep(0, null, e);
            }
        }

        try {
            CallSite site = (CallSite) root.get();
            // invokeExact needs the target's type to be exactly (int, long) returning String;
            // BootstrapLinkage.site checks it against bootstrapType1 when linking.
            return (String) site.getTarget().invokeExact(ordinal, seed);
        } catch (Throwable e) {
            throw BootstrapLinkage.pass(e);
        }
    }

    /**
     * Looks up a static handle of type bootstrapType0 once and stores it in slot 1; a reflective
     * failure is stored as its LinkageError form and rethrown by get on every call.
     */
    private static MethodHandle bootstrapHandle0() {
        BootstrapLinkage root = BootstrapLinkage.cells.get(1);
        if (root == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(
                        Arena.class, "", bootstrapType0());
                root = BootstrapLinkage.keep(1, target, null);
            } catch (ReflectiveOperationException e) {
                root = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e));
            } catch (LinkageError e) {
                root = BootstrapLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) root.get();
    }

    /**
     * Type of a site bootstrap: lookup, name and requested type in, CallSite out.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * Type every string site is called with: an int ordinal and a long seed, returning String.
     */
    private static MethodType bootstrapType1() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class,
                long.class
        });
    }

    /**
     * Same as stringSite0, but keeps its linkage in slot 2.
     */
    private static String stringSite1(int ordinal, long seed) {
        BootstrapLinkage root = BootstrapLinkage.cells.get(2);
        if (root == null) {
            try {
                root = BootstrapLinkage.keep(2,
                        BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()),
                        null);
            } catch (LinkageError e) {
                root = BootstrapLinkage.keep(2, null, e);
            }
        }

        try {
            CallSite site = (CallSite) root.get();
            return (String) site.getTarget().invokeExact(ordinal, seed);
        } catch (Throwable e) {
            throw BootstrapLinkage.pass(e);
        }
    }

    /**
     * Same as stringSite0, but keeps its linkage in slot 3.
     */
    private static String stringSite2(int ordinal, long seed) {
        BootstrapLinkage root = BootstrapLinkage.cells.get(3);
        if (root == null) {
            try {
                root = BootstrapLinkage.keep(3,
                        BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()),
                        null);
            } catch (LinkageError e) {
                root = BootstrapLinkage.keep(3, null, e);
            }
        }

        try {
            CallSite site = (CallSite) root.get();
            return (String) site.getTarget().invokeExact(ordinal, seed);
        } catch (Throwable e) {
            throw BootstrapLinkage.pass(e);
        }
    }

    /**
     * Same as stringSite0, but keeps its linkage in slot 4.
     */
    private static String stringSite3(int ordinal, long seed) {
        BootstrapLinkage root = BootstrapLinkage.cells.get(4);
        if (root == null) {
            try {
                root = BootstrapLinkage.keep(4,
                        BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()),
                        null);
            } catch (LinkageError e) {
                root = BootstrapLinkage.keep(4, null, e);
            }
        }

        try {
            CallSite site = (CallSite) root.get();
            return (String) site.getTarget().invokeExact(ordinal, seed);
        } catch (Throwable e) {
            throw BootstrapLinkage.pass(e);
        }
    }

    /**
     * Returns a MutableCallSite of the requested type whose first target collects every argument
     * into an Object array and passes it, after the lookup, site, mnemonic and type, to the handle
     * from bootstrapHandle1.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String mnemonic, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector packs all type.parameterCount() arguments into one Object array;
            // insertArguments then binds the four leading values to this site.
            MethodHandle linker = bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
            linker = MethodHandles.insertArguments(linker, 0, caller, site, mnemonic, type);
            site.setTarget(MethodHandles.explicitCastArguments(linker, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + mnemonic + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Same pattern as bootstrapHandle0, with type bootstrapType2 and slot 5.
     */
    private static MethodHandle bootstrapHandle1() {
        BootstrapLinkage root = BootstrapLinkage.cells.get(5);
        if (root == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(
                        Arena.class, "", bootstrapType2());
                root = BootstrapLinkage.keep(5, target, null);
            } catch (ReflectiveOperationException e) {
                root = BootstrapLinkage.keep(5, null, BootstrapLinkage.failure(e));
            } catch (LinkageError e) {
                root = BootstrapLinkage.keep(5, null, e);
            }
        }
        return (MethodHandle) root.get();
    }

    /**
     * Matches bootstrapInvoke's parameter list: lookup, mutable site, mnemonic, type and the
     * collected arguments.
     */
    private static MethodType bootstrapType2() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        });
    }

    /**
     * Holds one linking result, either a value or the LinkageError that stopped linking; each
     * result is stored once per slot.
     */
    private static final class BootstrapLinkage {
        /**
         * Six slots: 0, 2, 3 and 4 hold the string call sites, 1 and 5 hold the bootstrap handles.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<BootstrapLinkage>(6);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a slot, so threads racing to link
         * all get the same value or error back.
         */
        static BootstrapLinkage keep(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new BootstrapLinkage(value, error));
            return cells.get(ordinal);
        }

        /**
         * Rethrows the stored error on each call rather than linking again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with the arguments, then requires a CallSite whose target type equals
         * args[2], the requested type. Other Errors pass through and any other throwable becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap that takes a lookup first and at least two parameters, then casts
         * its result to the class in args[2] through an identity handle.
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
         * Converts a reflective failure into the matching LinkageError; an existing LinkageError
         * cause is returned as is, and the last matching check decides the error type.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

/*
 * Builds a menu panel that stacks a render label, header and footer text fields, a close button
 * and a scrolling list with one entry per key of the store's computed map. The list is filled on
 * the first draw after construction and can be refilled through populate. Its labels come from
 * resolveString and resolveString2, which invoke lazily linked call sites. Key-driven lookups
 * rewrite entries of stringTable and turn entries of objectCache into classes, methods and fields
 * through reflection. Lookup outcomes, failures included, are cached per slot, and the first
 * stored outcome is kept.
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MenuPanel4 extends Widget4 {

    private final StyledLabel closeButton;

    private final TextLabel9 renderer;

    private final TextField headerView;

    private final SettingsStore host;

    private final EmptyView contentPanel;

    private final TextField footerView;

    /**
     * Set true by the constructor so that the first draw fills the list; draw clears it
     * afterwards, so any later refill has to go through populate.
     */
    private boolean ready;

    /**
     * Rebuilds the list from a fresh host.compute() result. It clears contentPanel, then adds one
     * MenuEntry per key in the map's iteration order, each with its own EntryListener. The raw
     * casts throw ClassCastException if a key or value is not a String; an empty map leaves the
     * list empty.
     */
    private void populateItems() {
        Map map = host.compute();
        contentPanel.removeAll();
        for (String key : (Set<String>) map.keySet()) {
            String value = (String) map.get(key);
            MenuEntry entry = new MenuEntry(key, value);
            entry.setListener(new EntryListener(this, entry));
            contentPanel.addChildren(entry);
        }
    }

    public MenuPanel4(SettingsStore configurationManager) {
        this.host = configurationManager;
        this.renderer = new TextLabel9(configurationManager.getRenderStyle());
        this.headerView = new MenuItemWidget(this, configurationManager.getDefaultValue());
        this.footerView = new Badge(this, configurationManager.getStoreName());
        // The close label is resolved once here, so a failure to link or resolve it propagates out
        // of the constructor.
        this.closeButton = new StyledLabel(resolveString(1029, 334226459614767L), Defaults.accent);
        this.closeButton.addListener(new CloseListener(this, configurationManager));
        this.contentPanel = new EntryListView(this);
        // Children are added in this order, and ready is set last so that the first draw populates
        // the list.
        this.addChildren(renderer, headerView, footerView, closeButton, contentPanel);
        this.ready = true;
    }

    @Override
    public void onEvent(Event2 event2) {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public double getPreferredWidth() {
        return 50;
    }

    @Override
    public void onHide() {
    }

    @Override
    public double getPreferredHeight() {
        // Grows by 19 per entry but stops counting at four entries: zero entries give 62, and six
        // entries give 62 + 4 * 19 = 138. Further entries add no height.
        return 62 + Math.min(contentPanel.getChildren().size(), 4) * 19;
    }

    @Override
    public void draw() {
        // Every child is repositioned relative to this panel on each draw, so moving the panel
        // moves the children too.
        try {
            // draw header
            {
                // render inner area
                Draw.drawRect(getPosX() + 2, getPosY() + 2, getWidth() - 4, getHeight() - 4, Defaults.background);

                // render divider
                Draw.drawVerticalLine(getPosX() + getWidth() / 2, getPosY() + 28, 5, 1f, Defaults.accent);

                renderer.setPosX(getPosX() + 2);
                renderer.setPosY(getPosY() + 2);

                headerView.setDrawEnabled(false);
                headerView.setCanvasVisible(false);
                headerView.setPosX(getPosX());
                headerView.setPosY(getPosY() + 13);

                footerView.setDrawEnabled(false);
                footerView.setCanvasVisible(false);
                footerView.setPosX(getPosX());
                footerView.setPosY(getPosY() + 28);

                closeButton.setBackground(Defaults.background);
                closeButton.setHeight(28);
                closeButton.setWidth(12);
                closeButton.setPosX(getPosX() + getWidth() - 33);
                closeButton.setPosY(getPosY() + 46);
            }

            // render items
            {
                contentPanel.setPosX(getPosX() + 3);
                contentPanel.setPosY(getPosY() + 60);
                contentPanel.setHeight(getWidth() - 5);
                contentPanel.setWidth(68);
                contentPanel.setPrefHeight(68);
                contentPanel.setDrawEnabled(false);
                contentPanel.setBackground(new Color(255, 255, 255, 0));
                contentPanel.setFixedSize(true);
                contentPanel.getTextField().setText(resolveString2(1030, 334226459614767L));
                contentPanel.setAutoScroll(true);
                contentPanel.getTextField().setCanvasVisible(false);
                contentPanel.getTextField().setPinned(false);
                contentPanel.layout();
            }
            // Runs only on the first draw after construction, after the list has been positioned
            // and laid out.
            if (ready) {
                populateItems();
                ready = false;
            }

        } catch (GameException ex) {
            // unwrapError returns its argument unchanged, so the original GameException reaches
            // the caller.
            throw unwrapError(ex);
        }
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void updateFocus() {
        super.updateFocus();
    }

    /**
     * These static accessors expose private members to other classes in this package.
     */
    static TextField getHeaderView(MenuPanel4 mainMenuPanel) {
        return mainMenuPanel.headerView;
    }

    static SettingsStore getHost(MenuPanel4 mainMenuPanel) {
        return mainMenuPanel.host;
    }

    static TextField getFooterView(MenuPanel4 mainMenuPanel) {
        return mainMenuPanel.footerView;
    }

    /**
     * Lets other classes in the package rebuild the list from the host's current map.
     */
    static void populate(MenuPanel4 mainMenuPanel) {
        mainMenuPanel.populateItems();
    }

    /**
     * Holds the outcome of a one-time lookup: either a value or the LinkageError the lookup
     * raised. cells has four slots: 0 for the resolveString call site, 1 for
     * bootstrapCallSiteHandle, 2 for bootstrapInvokeHandle and 3 for the resolveString2 call site.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells =
            new AtomicReferenceArray<CallSiteCache>(4);

        final Object value;
        final LinkageError error;
        CallSiteCache(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * Converts a reflective failure into the matching LinkageError subtype, reusing the cause
         * directly if it already is one. Otherwise the cause, or the exception itself when there
         * is no cause, is attached as the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
            }

            final LinkageError le;
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            } else if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            } else if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            } else {
                le = new IncompatibleClassChangeError(e.getMessage());
            }
            le.initCause(cause != null ? cause : e);
            return le;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored
         * outcome wins, and every caller gets that same outcome back.
         */
        static CallSiteCache keep(int which, Object v, LinkageError e) {
            cells.compareAndSet(which, null, new CallSiteCache(v, e));
            return cells.get(which);
        }

        /**
         * A cached failure is rethrown on every call, so a slot that failed once never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The unchecked cast to a type variable lets callers rethrow any Throwable, checked or
         * not, without wrapping it. The method never returns; the RuntimeException return type
         * only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

        /**
         * Calls the linker with the lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through
         * unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle linkerMH, Object... args) {
            try {
                Object r = linkerMH.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs = (CallSite) r;
                if (!cs.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle linkerMH, Object... args) {
            try {
                if (linkerMH.type().parameterCount() < 2 ||
                    linkerMH.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                MethodHandle mh = MethodHandles.identity(type);
                return mh.invoke(linkerMH.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }

    // Decrypts the table entry selected by the key in place and returns its index.
    private static int decodeIndex(long key) {
        // The bits from bit 46 upwards give the table index; for example, a key of 3L << 46
        // selects entry 3.
        int i = (int) (key >>> (42 + 4));
        Object o = stringTable[i];
        // A filled stringTable entry means this index was already rewritten, so the rewrite
        // happens at most once per index.
        if (o != null) {
            return i;
        }
        o = objectCache[i];
        // If the objectCache slot holds anything other than a String, such as an already resolved
        // class or member, the entry is left alone and its stringTable slot stays as it is.
        if (!(o instanceof String)) {
            return i;
        }
        int shift = 0;
        // The six bits starting at bit 42 pick a shift from a fixed table; these bits overlap the
        // two lowest index bits.
        switch ((int) ((key >>> 42) & 0x3F)) {
            case 0:  shift = 15; break;
            case 1:  shift = 6; break;
            case 2:  shift = 55; break;
            case 3:  shift = 45; break;
            case 4:  shift = 40; break;
            case 5:  shift = 56; break;
            case 6:  shift = 39; break;
            case 7:  shift = 3; break;
            case 8:  shift = 23; break;
            case 9:  shift = 43; break;
            case 10: shift = 34; break;
            case 11: shift = 53; break;
            case 12: shift = 32; break;
            case 13: shift = 46; break;
            case 14: shift = 61; break;
            case 15: shift = 41; break;
            case 16: shift = 30; break;
            case 17: shift = 31; break;
            case 18: shift = 54; break;
            case 19: shift = 19; break;
            case 20: shift = 10; break;
            case 21: shift = 27; break;
            case 22: shift = 21; break;
            case 23: shift = 17; break;
            case 24: shift = 20; break;
            case 25: shift = 37; break;
            case 26: shift = 52; break;
            case 27: shift = 44; break;
            case 28: shift = 50; break;
            case 29: shift = 62; break;
            case 30: shift = 47; break;
            case 31: shift = 26; break;
            case 32: shift = 24; break;
            case 33: shift = 0; break;
            case 34: shift = 2; break;
            case 35: shift = 9; break;
            case 36: shift = 38; break;
            case 37: shift = 7; break;
            case 38: shift = 33; break;
            case 39: shift = 28; break;
            case 40: shift = 48; break;
            case 41: shift = 42; break;
            case 42: shift = 22; break;
            case 43: shift = 60; break;
            case 44: shift = 4; break;
            case 45: shift = 13; break;
            case 46: shift = 12; break;
            case 47: shift = 59; break;
            case 48: shift = 58; break;
            case 49: shift = 16; break;
            case 50: shift = 29; break;
            case 51: shift = 11; break;
            case 52: shift = 51; break;
            case 53: shift = 8; break;
            case 54: shift = 63; break;
            case 55: shift = 1; break;
            case 56: shift = 57; break;
            case 57: shift = 35; break;
            case 58: shift = 5; break;
            case 59: shift = 14; break;
            case 60: shift = 36; break;
            case 61: shift = 49; break;
            case 62: shift = 25; break;
            default: shift = 18; break;
        }
        // Splits the low 42 bits into six 7-bit groups, highest group first, and subtracts the
        // shift from each modulo 128. For example, a group of 4 with a shift of 10 gives 4 - 10 +
        // 128 = 122.
        int[] adj = new int[6];
        for (int k = 0; k < adj.length; k++) {
            int m = (int) ((key >>> (7 * (adj.length - 1 - k))) & 0x7F);
            m -= shift;
            if (m < 0) {
                m += 0x80;
            }
            adj[k] = m;
        }
        char[] chars = ((String) o).toCharArray();
        // XORs each char with the groups in turn, cycling every six chars. The first zero group
        // stops the loop and leaves the remaining chars unchanged.
        for (int k = 0; k < chars.length; k++) {
            int m = adj[k % adj.length];
            if (m != 0) {
                chars[k] ^= m;
            } else {
                break;
            }
        }
        // objectCache still holds the original String afterwards, and resolveMethod, resolveField
        // and resolveClass treat that String as the marker for a not-yet-resolved entry.
        stringTable[i] = new String(chars);
        return i;
    }

    /**
     * Works like resolveString but caches its call site in slot 3, so the two methods keep
     * independent link outcomes.
     */
    private static String resolveString2(int x, long y) {
        CallSiteCache cl = CallSiteCache.cells.get(3);
        if (cl == null) {
            try {
                cl = CallSiteCache.keep(3, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cl = CallSiteCache.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Links the call site lazily in slot 0, then invokes its current target with (x, y). A link
     * failure is cached and rethrown on every later call, and any throwable from the target is
     * rethrown unwrapped through pass.
     */
    private static String resolveString(int x, long y) {
        CallSiteCache cl = CallSiteCache.cells.get(0);
        if (cl == null) {
            try {
                cl = CallSiteCache.keep(0, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cl = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Looks up, once, a static method of this class with the callSiteBootstrapType signature and
     * caches it in slot 1. Reflective failures are cached as the matching LinkageError.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteCache cl = CallSiteCache.cells.get(1);
        if (cl == null) {
            try {
                cl = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(MenuPanel4.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cl = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cl = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) cl.get();
    }

    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * The string sites take an int and a long key and return a String; invokeExact in the callers
     * must match this type exactly.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] {
                int.class,
                long.class
        });
    }

    private static GameException unwrapError(GameException e) {
        return e;
    }

    /**
     * Creates a mutable site whose first target collects every call argument into an Object[] and
     * passes it, together with the lookup, the site, the name and the type, to the
     * bootstrapInvokeHandle method. explicitCastArguments adapts that generic handle back to the
     * site's type. Failures are rethrown with the name and type in the message.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite sm = new MutableCallSite(type);
        try {
            sm.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, sm, name, type), type));
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
        }
        return sm;
    }

    // Binds the call site to the resolved member on first use, then invokes it.
    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            // The last argument must be a boxed long key; it picks the member to bind.
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
            // Replacing the target makes later calls go straight to the member, skipping this
            // lookup.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is completed through the resolved handle, with all arguments spread,
            // the key included.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lu, MutableCallSite sm, String descriptor, MethodType type, long index) {
        // The first descriptor char selects the handle kind. 'j', 'G', 'f' and 'Ã' give a field's
        // instance getter, instance setter, static getter and static setter. 'g' gives a virtual
        // method, 'þ' a static one, and any other char a special call with the declaring class as
        // caller.
        char kind = descriptor.charAt(0);
        Field f = null;
        java.lang.reflect.Method m = null;
        try {
            MethodHandle mh = null;
            if (kind == 'j' || kind == 'G' || kind == 'f' || kind == 'Ã') {
                f = resolveField(index);
                Class<?> declaringClass = f.getDeclaringClass();
                String name = f.getName();
                Class<?> fieldType = f.getType();
                if (kind == 'j') {
                    mh = lu.findGetter(declaringClass, name, fieldType);
                } else if (kind == 'G') {
                    mh = lu.findSetter(declaringClass, name, fieldType);
                } else if (kind == 'f') {
                    mh = lu.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    mh = lu.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                m = resolveMethod(index);
                Class<?> declaringClass = m.getDeclaringClass();
                String name = m.getName();
                MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 'g') {
                    mh = lu.findVirtual(declaringClass, name, mtype);
                } else if (kind == 'þ') {
                    mh = lu.findStatic(declaringClass, name, mtype);
                } else {
                    mh = lu.findSpecial(declaringClass, name, mtype, declaringClass);
                }
            }
            // Inserts an ignored long at the last position of the site type, so the handle accepts
            // the trailing key argument.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // A lookup failure becomes a RuntimeException naming the exception class, the member
            // found so far and the error.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static MethodHandle bootstrapInvokeHandle() {
        CallSiteCache cl = CallSiteCache.cells.get(2);
        if (cl == null) {
            try {
                cl = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(MenuPanel4.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cl = CallSiteCache.keep(2, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cl = CallSiteCache.keep(2, null, ex);
            }
        }
        return (MethodHandle) cl.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        });
    }

    /**
     * Parses the entry text as fields separated by char 8: the owner class key in base 36, the
     * method name, then each parameter type key and finally the return type key, each followed by
     * a separator. A resolved method replaces the String in objectCache, so later calls return it
     * directly.
     */
    private static Method resolveMethod(long key) {
        int i = decodeIndex(key);
        Object o = objectCache[i];
        if (!(o instanceof String)) {
            return (Method) o;
        }
        String v = stringTable[i];
        int p = 0;
        int q = v.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(v.substring(p, q), 36));
        p = q + 1;
        q = v.indexOf(8, p);
        String name = v.substring(p, q);
        // Counts the separators after the name, one per type token; for example, two parameters
        // and a return type give numArgs 3 and an args array of length 2.
        int numArgs = -1;
        int qq = q;
        do {
            numArgs ++;
            qq ++;
        } while ((qq = v.indexOf(8, qq)) > -1);
        Class<?>[] args = new Class<?>[numArgs - 1];
        Class<?> rt = null;
        p = q + 1;
        // After this loop rt holds the last token, the return type, because only the first numArgs
        // - 1 tokens go into args.
        for (int z = 0; z < numArgs; z++) {
            q = v.indexOf(8, p);
            rt = resolveClass(Long.parseLong(v.substring(p, q), 36));
            if (z < args.length) {
                args[z] = rt;
            }
            p = q + 1;
        }
        // The first pass walks the superclass chain looking only at declared methods, and stops at
        // java.lang.Object or at a class with no superclass.
        Class<?> searchClass = owner;
        do {
            Method m = findDeclaredMethod(searchClass, name, rt, args.length, args);
            if (m != null) {
                objectCache[i] = m;
                return m;
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                searchClass = resolveClass(217790117606525L);
                break;
            }
        } while (true);
        // The second pass repeats the walk but searches each class's interfaces and their
        // superinterfaces. A null superclass is replaced by the class resolved from a fixed key,
        // and the walk continues until java.lang.Object.
        searchClass = owner;
        do {
            Class<?>[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int z = 0; z < interfaces.length; z++) {
                    Method m = findMethodInHierarchy(interfaces[z], name, rt, args.length, args);
                    if (m != null) {
                        objectCache[i] = m;
                        return m;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                searchClass = resolveClass(217790117606525L);
            }
        } while (true);
        // If neither pass finds a match, a RuntimeException reports the owner, return type, name
        // and parameter types.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(rt.getName()).append(' ').append(name).append('(');
        for (int z = 0; z < args.length; z++) {
            sb.append(args[z].getName());
            if (z + 1 < args.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * The entry holds the owner key, the name and the field type key, with both keys in base 36,
     * separated by char 8 and with no separator after the type. Each class in the superclass chain
     * is checked for a declared field, then through its interfaces, before the search moves up; a
     * match is cached in objectCache.
     */
    private static Field resolveField(long key) {
        int i = decodeIndex(key);
        Object o = objectCache[i];
        if (!(o instanceof String)) {
            return (Field) o;
        }
        String v = stringTable[i];
        int p = 0;
        int q = v.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(v.substring(p, q), 36));
        p = q + 1;
        q = v.indexOf(8, p);
        String name = v.substring(p, q);
        p = q + 1;
        Class<?> type = resolveClass(Long.parseLong(v.substring(p), 36));
        Class<?> searchClass = owner;
        do {
            Field f = findDeclaredField(searchClass, name, type);
            if (f != null) {
                objectCache[i] = f;
                return f;
            }
            Class<?>[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int z = 0; z < interfaces.length; z++) {
                    f = findFieldInHierarchy(interfaces[z], name, type);
                    if (f != null) {
                        objectCache[i] = f;
                        return f;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                searchClass = resolveClass(217790117606525L);
            }
        } while (true);
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Searches depth-first: first the class's own declared fields, then each interface recursively
     * in declaration order. Returns null if nothing matches.
     */
    private static java.lang.reflect.Field findFieldInHierarchy(Class<?> cls, String name, Class<?> type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int z = 0; z < interfaces.length; z++) {
                f = findFieldInHierarchy(interfaces[z], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Searches in the same depth-first order as findFieldInHierarchy, but for methods, using
     * findDeclaredMethod's matching rule.
     */
    private static java.lang.reflect.Method findMethodInHierarchy(Class<?> cls, String name, Class<?> rt, int numArgs, Class<?>[] args) {
        Method m = findDeclaredMethod(cls, name, rt, numArgs, args);
        if (m != null) {
            return m;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int z = 0; z < interfaces.length; z++) {
                m = findMethodInHierarchy(interfaces[z], name, rt, numArgs, args);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached Class once objectCache no longer holds a String. Otherwise it loads the
     * class named by the rewritten stringTable entry with Class.forName and caches it. A loading
     * failure becomes a RuntimeException that carries only the original exception's text.
     */
    private static Class<?> resolveClass(long key) {
        int i = decodeIndex(key);
        Object o = objectCache[i];
        if (!(o instanceof String)) {
            return (Class) o;
        }
        try {
            Class<?> cls = Class.forName(stringTable[i]);
            objectCache[i] = cls;
            return cls;
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * objectCache holds per-index state: a String while the entry is unresolved, then the resolved
     * Class, Method or Field. Both tables have five slots, so a key whose index is 5 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] objectCache = new Object[5];

    /**
     * Holds the rewritten text for each index; decodeIndex fills it on first use.
     */
    private static final String[] stringTable = new String[5];

    /**
     * Entry 1 starts as int.class, so resolveClass returns that class at once without reading
     * stringTable.
     */
    private static void initTables() {
        objectCache[0] = "";
        objectCache[1] = int.class; stringTable[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    static {
        initTables();
    }

    /**
     * A match needs the same name, the identical return type and identical parameter types in
     * order; the first such declared method wins. Inherited methods are not seen here.
     */
    private static java.lang.reflect.Method findDeclaredMethod(Class<?> cls, String name, Class<?> rt, int numArgs, Class<?>[] args) {
        Method[] declared = cls.getDeclaredMethods();
        for (int ii = 0; ii < declared.length; ii++) {

            Method m = declared[ii];
            if (m.getName().equals(name) && m.getReturnType() == rt) {

                Class<?>[] declaredArgs = m.getParameterTypes();
                if (declaredArgs.length == numArgs) {
                    boolean found = true;
                    for (int z = 0; z < numArgs; z++) {
                        if (declaredArgs[z] != args[z]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches the name and the exact field type, and returns the first declared match.
     */
    private static java.lang.reflect.Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        Field[] declared = cls.getDeclaredFields();
        for (int ii = 0; ii < declared.length; ii++) {

            Field f = declared[ii];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * Performs the same unchecked rethrow as CallSiteCache.pass; invokeSite uses it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}

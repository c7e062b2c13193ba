/*
 * Binds a widget to a Module2 host and forwards its state to that host. The constructor wires the
 * header listener, the painters, one child per host event and the handle listeners, and setActive
 * is delegated to the host. reset runs the base reset only when the host's readiness, its disabled
 * flag and a boolean check made through a lazily linked CallSite allow it. That check and the
 * static resolvers share two caches: CallLinkage cells holding handles and the call site, and the
 * parallel resolved/strings arrays that turn long keys into classes, fields and methods on first
 * use. The static initializer must fill both arrays before any key is resolved.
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

public class ClientSession extends Widget2 {
    /**
     * Module this session mirrors; setActive, reset and the static hostOf all route to it.
     */
    private final Module2 host;
    /**
     * Created once in the constructor, bound to the host's executor and this widget's header, and
     * exposed through getChannel and channelOf.
     */
    private final BackgroundTask channel;
    /**
     * Set from the host name at construction; only setName also pushes a new value to the header
     * label.
     */
    private String name;
    /**
     * Read and written only through the static isActive(ClientSession) and setActiveOn; the
     * instance setActive and isActive never touch it.
     */
    private boolean active;

    public ClientSession(final Module2 hostModule) {
        super(hostModule.getName(), null);
        this.host = hostModule;
        this.name = hostModule.getName();
        // render runs before channel is assigned, so any override reached from render sees channel
        // still null.
        render(this.host.isVisible());
        this.channel = new SessionTask2(this, hostModule.getExecutor(), getHeader());
        // The current listener is read before setListener so the NativeLinker2 that replaces it
        // receives the one it supplants.
        EventListener listener = getHeader().getListener();
        getHeader().setListener(new NativeLinker2(this, hostModule, listener));
        // Construction depends on Client.current already being set, because the overlay is fetched
        // from its root.
        ModuleOverlay moduleOverlay = Client.current.getRoot().get(ModuleOverlay.class);
        attach(new ViewPainter(this, hostModule, moduleOverlay));

        // Adds one child per host event, in the order getEvents returns them.
        for (Event5 event : host.getEvents()) {
            addChild(event);
        }
        getLayout().attach(new Dispatcher5(this, hostModule));
        handle.attach(new StatePainter(this, hostModule));
        handle.attach(new ToggleListener3(this, hostModule));
        // Expanded only after every child and listener is attached.
        setExpanded(true);
    }

    public BackgroundTask getChannel() {
        return channel;
    }

    public Module2 getHost() {
        return host;
    }

    /**
     * Forwards to the host only; neither the superclass state read by isActive nor the active
     * field changes here.
     */
    @Override
    public void setActive(boolean active) {
        host.setActive(active);
    }

    @Override
    public boolean isActive() {
        // Reports the superclass state, which reset later copies into the host.
        return super.isActive();
    }

    public void setMuted(boolean muted) {
        // The handle's active flag is set to the muted value, so muted true makes the handle
        // active.
        handle.setActive(muted);
    }

    public void setName(String name) {
        // Field and label are updated together so getName3 and the visible header agree.
        this.name = name;
        getHeader().getLabel().setText(name);
    }

    /**
     * Calls the superclass reset directly; reset below uses this, since calling reset() here would
     * re-enter the override and recurse.
     */
    public void processBase() {
        super.reset();
    }

    /**
     * Each call starts a new DelayedMessageThread and keeps no reference to it, so it cannot be
     * joined or stopped from this class.
     */
    private void startThread(String string, long i) {
        (new DelayedMessageThread(this, string, i)).start();
    }

    @Override
    public void render(boolean selected) {
        super.render(selected);
    }

    /**
     * Static bridges let other classes in the package reach private members and superclass
     * behaviour without an instance method on this class.
     */
    static void startThreadOn(ClientSession session, String string, long i) {
        session.startThread(string, i);
    }

    static BackgroundTask channelOf(ClientSession session) {
        return session.channel;
    }

    static boolean isActive(ClientSession session) {
        return session.active;
    }

    static boolean setActiveOn(ClientSession session, boolean active) {
        return session.active = active;
    }

    /**
     * Returns the superclass readiness through superIsReady, the same value isBaseReady returns.
     */
    static boolean isBaseActive(ClientSession session) {
        return session.superIsReady();
    }

    static boolean isBaseReady(ClientSession session) {
        return session.superIsReady();
    }

    static AnimatedBar baseOf(ClientSession session) {
        return session.superLayout();
    }

    static Module2 hostOf(ClientSession session) {
        return session.host;
    }

    /**
     * Exists because a static method cannot write super.isReady(); the static bridges go through
     * this instance helper.
     */
    private boolean superIsReady() {
        return super.isReady();
    }

    /**
     * Same bridge pattern for the superclass layout, bypassing any getLayout override.
     */
    private AnimatedBar superLayout() {
        return super.getLayout();
    }

    /**
     * Decoded text per slot, null until slotIndex fills it; slot 1 is set directly by initStrings.
     */
    private static final String[] strings;

    /**
     * Per slot, either the raw encoded String or the Class, Field or Method that replaces it once
     * resolved; same length as strings.
     */
    private static final Object[] resolved = new Object[(int) 4];

    /**
     * Cell 0 caches the call site so it is built once through siteBootstrapHandle with type
     * boolean(long). A LinkageError from creation is cached too, so every later call rethrows that
     * same error instead of retrying. invokeExact needs the target type to be exactly
     * boolean(long); createSite checks this, and bootstrapCall's explicit cast keeps it true after
     * retargeting.
     */
    private static boolean checkSite(long flags) {
        int callSiteId = 0;
        CallLinkage cs = CallLinkage.cells.get(callSiteId);
        if (cs == null) {
            try {
                Object call_site = CallLinkage.createSite(siteBootstrapHandle(),
                        MethodHandles.lookup(), "", booleanLongType());
                cs = CallLinkage.keep(callSiteId, call_site, null);
            } catch (LinkageError e) {
                cs = CallLinkage.keep(callSiteId, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cs.get();
            MethodHandle target = site.getTarget();
            return (boolean) target.invokeExact(flags);
        } catch (Throwable t) {
            // rethrowAs passes any throwable, checked or not, out unchanged rather than wrapping
            // it.
            throw CallLinkage.<RuntimeException>rethrowAs(t);
        }
    }

    @Override
    public void reset() {
        try {
            // checkSite is evaluated only when the host is ready; a ready host with a false check
            // skips the reset, while a host that is not ready goes straight on to the disabled
            // test.
            if (host.isReady() && !checkSite(237578304071051L)) {
                return;
            }

            // Disabled is tested both before and after processBase because the base reset may
            // change the host's state.
            if (host.isDisabled()) {
                return;
            }

            processBase();
            if (host.isDisabled()) {
                return;
            }
            // Copies this widget's superclass active state to the host once the base reset has
            // run.
            host.setActive(isActive());
        } catch (GameException e) {
            // passThrough returns the same instance, so the GameException leaves unchanged.
            throw passThrough(e);
        }
    }

    /**
     * The first call through a site lands here via the collector adaptor, with all site arguments
     * packed into args and the long key last. It resolves the member handle, retargets the site so
     * later calls go straight to it, then runs this one call by spreading args back out. For a
     * boolean(long) site args has length 1, so the key is args[0].
     */
    private static Object bootstrapCall
            (MethodHandles.Lookup caller, MutableCallSite callSite, String descriptor, MethodType siteType, Object[] args) {
        try {
            // the last argument carries the encoded member key
            long fence = (Long) args[(int) args.length - 1];
            MethodHandle accessor = resolveHandle(caller, callSite, descriptor, siteType, fence);
            // explicitCastArguments makes the handle's type equal the site type exactly, which
            // MutableCallSite.setTarget requires.
            callSite.setTarget(MethodHandles.explicitCastArguments(accessor, siteType));
            return accessor.asSpreader(Object[].class, (int) args.length).invoke(args);
        } catch (Throwable t) {
            // sneakyThrow rethrows the original throwable without wrapping.
            throw sneakyThrow(t);
        }
    }

    /**
     * Type of the site used by checkSite: one long in, boolean out.
     */
    private static MethodType booleanLongType() {
        Class<?>[] params = {long.class};
        return MethodType.methodType(boolean.class, params);
    }

    private static MethodHandle resolveHandle
            (MethodHandles.Lookup caller, MutableCallSite callSite, String descriptor, MethodType siteType, final long word) {

        // the first character selects getter, setter, static getter, static setter or a method call kind
        char esc = descriptor.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle ret;
            switch (esc) {
                case 'F':
                case 'E':
                case 'À':
                case 'I':
                    Field f = field = resolveField(word);
                    Class clazz = f.getDeclaringClass();
                    String name = f.getName();
                    Class type = f.getType();
                    if (esc == 'F') {
                        ret = caller.findGetter(clazz, name, type);
                    } else if (esc == 'E') {
                        ret = caller.findSetter(clazz, name, type);
                    } else if (esc == 'À') {
                        ret = caller.findStaticGetter(clazz, name, type);
                    } else {
                        ret = caller.findStaticSetter(clazz, name, type);
                    }

                    break;
                default:
                    Method m = method = resolveMethod(word);
                    clazz = m.getDeclaringClass();
                    name = m.getName();
                    MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                    if (esc == 'u') {
                        ret = caller.findVirtual(clazz, name, methodType);
                    } else if (esc == 'Û') {
                        ret = caller.findStatic(clazz, name, methodType);
                    } else {
                        ret = caller.findSpecial(clazz, name, methodType, clazz);
                    }
                    break;
            }


            // Adds an ignored long parameter at the index of the site's last parameter, where the
            // key sits; for a site with one parameter that index is 0.
            return MethodHandles.dropArguments(ret, siteType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, then the field if one was resolved, else the
            // method, else the text null, then the exception itself.
            StringBuilder b = new StringBuilder()
                    .append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ")
                    .append(e.toString());
            throw new RuntimeException(b.toString());
        }
    }

    /**
     * Gets the slot through slotIndex, which decodes the name if needed. While resolved still
     * holds a String, the class is loaded by the decoded name and cached in its place; otherwise
     * the cached Class is returned. Slot 1 already holds boolean.class, so it takes the second
     * path.
     */
    private static Class resolveClass
            (final long encoded) {
        int slot = slotIndex(encoded);
        Object value = resolved[(int) slot];
        Class c;
        try {
            if (value instanceof String) {
                c = Class.forName(strings[(int) slot]);
                resolved[(int) slot] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        c = (Class) value;
        return c;
    }

    /**
     * Builds a MutableCallSite whose first target packs every argument into an Object[] and
     * prebinds caller, site, descriptor and type in front of them, so the first invocation reaches
     * bootstrapCall, which then replaces this target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String descriptor, MethodType siteType) {
        MutableCallSite callSite = new MutableCallSite(siteType);

        try {
            MethodHandle adaptor = MethodHandles.insertArguments(collectorHandle()
                    .asCollector(Object[].class, siteType.parameterCount()), 0, caller, callSite, descriptor, siteType);
            callSite.setTarget(MethodHandles.explicitCastArguments(adaptor, siteType));
            return callSite;
        } catch (Exception e) {
            StringBuilder b = new StringBuilder()
                    .append("").append(" : ")
                    .append(descriptor).append(" : ")
                    .append(siteType.toString());
            throw new RuntimeException(b.toString(), e);
        }
    }

    // Decodes the table entry selected by the key on first use and returns its slot.
    private static int slotIndex(long encoded) {
        // Subtraction binds tighter than the shift, so the key is shifted right by 46; with no
        // mask, the key's top 18 bits must hold the slot number.
        int slot = (int) (encoded >>> 58 - 12);
        // A slot whose text is already decoded is returned unchanged.
        if (null != strings[(int) slot])
            return slot;

        Object value = resolved[(int) slot];
        // A slot that already holds a resolved object needs no decoding.
        if (!(value instanceof String))
            return slot;
        int seed = 63;
        // Shift binds tighter than &, so this is bits 42 to 47 of the key masked to six bits, an
        // index from 0 to 63.
        int index = (int) (encoded >>> 64 - 22 & seed);
        int k;
        // Maps each six-bit index to an offset k used to derive the masks; cases 0 to 62 are
        // explicit and the default takes 63.
        switch (index) {

            case 0:
                k = 39;
                break;
            case 1:
                k = 12;
                break;
            case 2:
                k = 11;
                break;
            case 3:
                k = 15;
                break;
            case 4:
                k = 40;
                break;
            case 5:
                k = 62;
                break;
            case 6:
                k = 5;
                break;
            case 7:
                k = 50;
                break;
            case 8:
                k = 32;
                break;
            case 9:
                k = 17;
                break;
            case 10:
                k = 4;
                break;
            case 11:
                k = 42;
                break;
            case 12:
                k = 33;
                break;
            case 13:
                k = 48;
                break;
            case 14:
                k = 47;
                break;
            case 15:
                k = 16;
                break;
            case 16:
                k = 53;
                break;
            case 17:
                k = 61;
                break;
            case 18:
                k = 14;
                break;
            case 19:
                k = 19;
                break;
            case 20:
                k = 60;
                break;
            case 21:
                k = 6;
                break;
            case 22:
                k = 21;
                break;
            case 23:
                k = 31;
                break;
            case 24:
                k = 20;
                break;
            case 25:
                k = 45;
                break;
            case 26:
                k = 24;
                break;
            case 27:
                k = 23;
                break;
            case 28:
                k = 46;
                break;
            case 29:
                k = 9;
                break;
            case 30:
                k = 51;
                break;
            case 31:
                k = 30;
                break;
            case 32:
                k = 1;
                break;
            case 33:
                k = 54;
                break;
            case 34:
                k = 49;
                break;
            case 35:
                k = 7;
                break;
            case 36:
                k = 0;
                break;
            case 37:
                k = 18;
                break;
            case 38:
                k = 25;
                break;
            case 39:
                k = 55;
                break;
            case 40:
                k = 38;
                break;
            case 41:
                k = 29;
                break;
            case 42:
                k = 41;
                break;
            case 43:
                k = 37;
                break;
            case 44:
                k = 13;
                break;
            case 45:
                k = 56;
                break;
            case 46:
                k = 3;
                break;
            case 47:
                k = 26;
                break;
            case 48:
                k = 44;
                break;
            case 49:
                k = 34;
                break;
            case 50:
                k = 52;
                break;
            case 51:
                k = 22;
                break;
            case 52:
                k = 43;
                break;
            case 53:
                k = 8;
                break;
            case 54:
                k = 27;
                break;
            case 55:
                k = 10;
                break;
            case 56:
                k = 36;
                break;
            case 57:
                k = 63;
                break;
            case 58:
                k = 58;
                break;
            case 59:
                k = 2;
                break;
            case 60:
                k = 57;
                break;
            case 61:
                k = 59;
                break;
            case 62:
                k = 35;
                break;
            default:
                k = 28;
        }
        {
            int insert = k;
            // Six masks come from the six 7-bit groups in the key's low 42 bits, highest group
            // first, each reduced by k modulo 128; for a group of 5 and k of 12, 5 - 12 = -7, plus
            // 128 gives 121.
            int[] xor = new int[6];
            int ix = 0;
            while (ix < 6) {
                int part = (int) (encoded >>> 7 * (5 - ix) & 0x7fL) - insert;
                if (part < 0) {
                    part += 128;
                }
                xor[ix] = part;
                ++ix;
            }
            char[] src = ((String) value).toCharArray();
            k = 0;
            while (k < src.length) {
                // Masks repeat every six characters; a zero mask stops the loop and leaves the
                // remaining characters as they were.
                int mask = xor[k % xor.length];
                if (mask == 0) {
                    break;
                }
                src[k] ^= mask;
                ++k;
            }
            // Only the decoded text is stored; resolved keeps the raw String until a resolver
            // replaces it with an object.
            strings[(int) slot] = new String(src);
        }

        return slot;
    }

    /**
     * Seeds all four slots; slot 1 gets both a resolved class and its text, so slotIndex returns
     * it without decoding. strings must be allocated before this runs.
     */
    private static void initStrings() {
        Object[] result = resolved;
        result[0] = "\t\n_";
        result[1] = boolean.class;
        strings[1] = "java/lang/Boolean";
        result[2] = "";
        result[3] = "";

    }

    /**
     * Cell 2 caches a handle with the shape of invokeType; a reflective failure is turned into a
     * LinkageError by failure and cached, so later calls rethrow it.
     */
    private static MethodHandle collectorHandle() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ClientSession.class, "", invokeType());
                linkage = CallLinkage.keep(2, handle, null);
            } catch (ReflectiveOperationException cause) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(cause));
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(2, null, err);
            }
        }
        Object callLinkage = linkage.get();
        return (MethodHandle) callLinkage;
    }

    /**
     * Shape CallSite(Lookup, String, MethodType), matching bootstrap's parameters.
     */
    private static MethodType bootstrapLookupType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Shape Object(Lookup, MutableCallSite, String, MethodType, Object[]), matching
     * bootstrapCall's parameters.
     */
    private static MethodType invokeType() {
        Class<?>[] params = {
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};

        return MethodType.methodType(Object.class, params);
    }

    // Entry layout: owner key, field name and type key, separated by '\b'; class keys are base 36.
    private static Field resolveField
            (final long encoded) {
        // Resolves the key to a slot and returns the cached Field if the slot already holds one.
        int slot = slotIndex(encoded);
        Object value = resolved[(int) slot];
        if (!(value instanceof String))
            return (Field) value;
        String entry = strings[(int) slot];
        int ownerEnd = entry.indexOf('\b');
        // The first token is parsed as a base-36 long and resolved as a class key, decoding and
        // loading that class if needed.
        Class owner = resolveClass(Long.parseLong(entry.substring(0, ownerEnd), 36));
        int nameEnd = entry.indexOf('\b', ownerEnd + 1);
        String name = entry.substring(ownerEnd + 1, nameEnd);
        Class type = resolveClass(Long.parseLong(entry.substring(nameEnd + 1), 36));
        Class<?> c = owner;
        // Checks the class's own declared fields, then its interfaces depth first, then moves to
        // the superclass, stopping after java.lang.Object has been checked; the first match is
        // cached in the slot.
        while (true) {
            Field f = matchField(c, name, type);
            if (f != null) {
                resolved[(int) slot] = f;
                return f;
            }
            Class<?>[] ifaces = c.getInterfaces();
            if (ifaces != null) {
                int j = 0;
                while (j < ifaces.length) {
                    f = findField(ifaces[j], name, type);
                    if (f != null) {
                        resolved[(int) slot] = f;
                        return f;
                    }
                    ++j;
                }
            }
            if (c.getName().equals("java.lang.Object")) {
                break;
            }
            c = c.getSuperclass();
            if (c == null) {
                // When the superclass is null, the search continues from the class behind this
                // fixed key instead of ending.
                c = resolveClass(155378370970344L);
            }
        }
        // Reached only once the walk has passed Object with no match.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
                .append(name);
        throw new RuntimeException(buf.toString());
    }

    // Entry layout: owner key, method name, then parameter keys and the return type key last,
    // each terminated by '\b'; class keys are base 36.
    private static Method resolveMethod
            (final long encoded) {
        // Resolves the key to a slot and returns the cached Method if the slot already holds one.
        int slot = slotIndex(encoded);
        Object value = resolved[(int) slot];
        if (!(value instanceof String))
            return (Method) value;
        String entry = strings[(int) slot];
        int ownerEnd = entry.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(entry.substring(0, ownerEnd), 36));
        int nameEnd = entry.indexOf('\b', ownerEnd + 1);
        String name = entry.substring(ownerEnd + 1, nameEnd);
        int ntokens = 0;
        // Counts the separators after the name; each token ends with one, so an entry owner, name,
        // A, B, R gives 3 tokens, 2 parameter types [A, B] and return type R.
        for (int pos = entry.indexOf('\b', nameEnd + 1); pos > -1; pos = entry.indexOf('\b', pos + 1)) {
            ++ntokens;
        }
        int ntypes = ntokens - 1;
        Class<?>[] types = new Class<?>[ntypes];
        Class type = null;
        int start = nameEnd + 1;
        for (int j = 0; j < ntokens; j++) {
            int end = entry.indexOf('\b', start);
            // Every token is resolved, but only the first ntypes go into types; after the loop,
            // type holds the last token, the return type.
            type = resolveClass(Long.parseLong(entry.substring(start, end), 36));
            if (j < ntypes) {
                types[j] = type;
            }
            start = end + 1;
        }
        Class<?> c = owner;
        // First pass: declared methods up the superclass chain to Object; a null superclass
        // resolves the fixed key and ends this pass.
        while (true) {
            Method m = matchMethod(c, name, type, ntypes, types);
            if (m != null) {
                resolved[(int) slot] = m;
                return m;
            }
            if (c.getName().equals("java.lang.Object")) {
                break;
            }
            c = c.getSuperclass();
            if (c == null) {
                resolveClass(155378370970344L);
                break;
            }
        }
        c = owner;
        // Second pass: the interfaces of each class in the chain, searched depth first, restarting
        // from the owner.
        while (true) {
            Class<?>[] ifaces = c.getInterfaces();
            if (ifaces != null) {
                int j = 0;
                while (j < ifaces.length) {
                    Method m = findMethod(ifaces[j], name, type, ntypes, types);
                    if (m != null) {
                        resolved[(int) slot] = m;
                        return m;
                    }
                    ++j;
                }
            }
            if (c.getName().equals("java.lang.Object")) {
                break;
            }
            c = c.getSuperclass();
            if (c == null) {
                c = resolveClass(155378370970344L);
            }
        }
        // Lists the return type, the name and the parameter types in order, separated by commas.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
                .append(name).append('(');
        int j = 0;
        while (j < ntypes) {
            buf.append(types[j].getName());
            if (++j < ntypes) {
                buf.append(", ");
            }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    /**
     * Returns its argument so callers can write throw passThrough(e).
     */
    private static GameException passThrough(GameException e) {
        return e;
    }

    /**
     * Checks the class's own fields, then each interface recursively in declaration order; the
     * first match wins.
     */
    private static Field findField(Class<?> clazz, String name, Class<?> type) {
        Field f = matchField(clazz, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            int i = 0;
            while (i < ifaces.length) {
                f = findField(ifaces[i], name, type);
                if (f != null) {
                    return f;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * Matches on equal name and identical type among declared fields of any access; inherited
     * fields are not seen here.
     */
    private static Field matchField(Class<?> clazz, String name, Class<?> type) {
        Field[] fields = clazz.getDeclaredFields();
        int i = 0;
        while (i < fields.length) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
            ++i;
        }
        return null;
    }

    /**
     * The method counterpart of findField: own declared methods first, then interfaces
     * recursively.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?> returnType, int nparams,
                                     Class<?>[] paramTypes) {
        Method m = matchMethod(clazz, name, returnType, nparams, paramTypes);
        if (m != null) {
            return m;
        }
        Class<?>[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            int i = 0;
            while (i < ifaces.length) {
                m = findMethod(ifaces[i], name, returnType, nparams, paramTypes);
                if (m != null) {
                    return m;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * The cast to T is erased at runtime, so the original throwable leaves unchanged while the
     * compiler treats it as unchecked.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Write-once cell holding either a value or a LinkageError. The three cells hold the call site
     * (0), the bootstrap handle (1) and the collector handle (2).
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win; a thread that loses reads back the winner's
         * cell, so racing threads all see one value or one error.
         */
        static CallLinkage keep(int idx, Object value, LinkageError error) {
            CallLinkage linkage = cells.get(idx);
            if (linkage == null) {
                cells.compareAndSet(idx, null, new CallLinkage(value, error));
                linkage = cells.get(idx);
            }
            return linkage;
        }

        Object get() {
            if (error != null) {
                // The cached error is rethrown on every get, so a failed link never retries.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle and requires a CallSite whose target type equals bootArgs[2],
         * the requested type. Errors pass through as they are; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle boot, Object... bootArgs) {
            Object callSite;
            try {
                callSite = boot.invokeWithArguments(bootArgs);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType targetType = ((CallSite) callSite).getTarget().type();
                if (!targetType.equals(bootArgs[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return callSite;
        }

        static Object createConstant(MethodHandle boot, Object... bootArgs) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the requested class casts the bootstrap result to it, failing if the
                // result is not of that class.
                return MethodHandles.identity((Class<?>) bootArgs[2]).invoke(boot.invokeWithArguments(bootArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError; when the exception's cause is
         * already a LinkageError, that cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Starts from IncompatibleClassChangeError; each later check replaces it for access,
            // missing method or missing field.
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the original cause when present, otherwise the reflective
            // exception itself.
            err.initCause((Throwable) (null == cause.getCause() ? cause : cause.getCause()));
            return err;
        }

        /**
         * Same erasure trick as sneakyThrow, used by checkSite.
         */
        static <T extends Throwable> RuntimeException rethrowAs(Throwable t) throws T {
            throw (T) t;
        }
    }

    static String getName3(ClientSession session) {
        // Returns the stored name, set by the constructor and setName.
        return session.name;
    }

    private static MethodHandle siteBootstrapHandle() {
        // Cell 1 caches a handle with the shape of bootstrapLookupType, with the same failure
        // caching as collectorHandle.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ClientSession.class, "", bootstrapLookupType());
                linkage = CallLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException cause) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(cause));
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(1, null, err);
            }
        }
        Object callLinkage = linkage.get();
        return (MethodHandle) callLinkage;
    }

    private static Method matchMethod(Class<?> clazz, String name, Class<?> returnType, int nparams,
                                      Class<?>[] paramTypes) {
        // Requires an equal name, an identical return type and the same parameter count, with each
        // parameter type identical; j reaching nparams means every type matched, and zero
        // parameters match at once.
        Method[] methods = clazz.getDeclaredMethods();
        int i = 0;
        while (i < methods.length) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class<?>[] ptypes = m.getParameterTypes();
                if (ptypes.length == nparams) {
                    int j = 0;
                    while (j < nparams) {
                        if (ptypes[j] != paramTypes[j]) {
                            break;
                        }
                        ++j;
                    }
                    if (j == nparams) {
                        return m;
                    }
                }
            }
            ++i;
        }
        return null;
    }

    static {
        // strings is allocated before initStrings because that method writes strings[1]; resolved
        // is already set by its own initializer, which comes first in textual order.
        strings = new String[(int) 4];
        initStrings();
    }


}

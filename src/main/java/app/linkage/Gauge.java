/*
 * Draws a gauge widget made of a centered label, a second text scaled by the gauge size, and a
 * child label that is moved on every update. Its display texts come from call sites that are built
 * on first use by a static bootstrap method and cached in LinkCell slots. A call-site target is
 * linked lazily. The first invocation runs invokeBootstrap, which decodes a packed long into a
 * Field or Method through the resolvedRefs and refNames tables, wraps it in a method handle and
 * rebinds the site, so later calls skip the lookup. Resolved reflective objects and linkage
 * failures are cached per slot.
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

/**
 * Clickable widget whose drawing is done in update rather than onPaint. It owns one child label,
 * and its geometry scales with size.
 */
public class Gauge extends ClickableWidget {
    /**
     * Scale factor for the drawn text and its horizontal offset. The one-argument constructor sets
     * it to 1.0.
     */
    private float size;
    /**
     * Child label built once per instance. Its text is fetched through the cached string call site
     * at slot 0 while the field initializer runs.
     */
    private LabelWidget needle = new LabelWidget(callString0(730, 348708103453309L));

    @Override
    public void init() {
    }

    /**
     * Delegates with a scale of 1.0, which gives a text scale of 8.
     */
    public Gauge(ReflectiveView hud) {
        this(hud, 1.0f);
    }

    public Gauge(ReflectiveView hud, float size) {
        super(hud);
        this.size = size;
        // The listener is attached before the label is added as a child, so it is already
        // registered once the child is part of the widget tree.
        this.needle.addListener(new SettingsResetTask(this));
        this.addChildren(new Widget[] { needle });
    }

    @Override
    public double getHeight() {
        // Height comes from the region, not from a stored field, so it tracks any change to the
        // region's size.
        return this.getRegion().getHeight();
    }

    @Override
    public void onPaint() {
    }

    @Override
    public void update() {
        // One surface is created per update and used for measuring and drawing the first text.
        final WidgetPainter painter = this.createSurface(0.75);
        final Color textColor = Gauge.palette.accent;

        // The label is centered around the midpoint of the widget's width, measured from posY. For
        // example, posY 100, width 40 and a label 20 wide give y = 100 + 20 - 10 = 110.
        final double y = this.getPosY() + this.getWidth() / 2.0
                - painter.getWidth(this.getRegion().getLabel()) / 2.0;

        // With size 1.0 the text scale is 8. With size 2.0 it is 16.
        float textScale = 1.0f * this.size * 8;

        // The x position adds the scaled offset plus fixed padding. For example, posX 0 and size
        // 1.0 give 0 + 10 + 8 + 5 = 23.
        painter.drawCenteredColoredText(callStringA(731, 348708103453309L),
                this.getPosX() + 10.0 + 1.0f * this.size * 8 + 5.0, y, textColor);

        // Drawn in white at posX + 13, halfway down the width, scaled on both axes by textScale.
        Draw.drawText(callStringB(732, 348708103453309L), this.getPosX() + 5.0 + 8.0,
                this.getPosY() + this.getWidth() / 2.0,
                textScale, textScale, Color.white);

        // The child is repositioned on each update so it follows the gauge when the gauge moves.
        // For example, height 30 puts it at posX + 30 - 20 + 3.5 = posX + 13.5.
        needle.setPosX(this.getPosX() + this.getHeight() - 10.0 * 2 + 3.5);
        needle.setPosY(this.getPosY());
        needle.setWidth(this.getWidth());
    }

    @Override
    public void onClick(final ClickEvent event) {
    }

    @Override
    public void onSizeChanged() {
    }

    /**
     * Bootstrap for a dynamic call site. It returns a MutableCallSite whose first target gathers
     * every call argument into an Object[] and hands it, together with the lookup, the site, the
     * kind string and the type, to the handle from invokeHandle. That handled call then relinks
     * the site.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String kind,
            MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Binding the first four arguments leaves a collector that takes exactly the call
            // site's parameters. Without asCollector, a site with any arity other than one could
            // not match the invoke signature.
            MethodHandle bootstrap = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, type.parameterCount()),
                    0, caller, callSite, kind, type);

            // The collector returns Object and takes its parameters as Object, so the cast adapts
            // it to the site's declared types. setTarget would reject a handle of a different
            // type.
            bootstrap = MethodHandles.explicitCastArguments(bootstrap, type);
            callSite.setTarget(bootstrap);
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), ex);
        }
    }

    /**
     * Runs on the first call through a site. It reads the packed key, which is always the last
     * argument, resolves the real handle and installs it as the new target. It then completes the
     * current call by spreading the collected arguments into that handle.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup caller,
            MutableCallSite callSite, String kind, MethodType type, Object[] arguments) {
        try {
            // The key must be boxed as a Long. Any other last argument throws ClassCastException,
            // which rethrow passes on unchanged.
            final long info = (Long) arguments[arguments.length - 1];
            final MethodHandle link = resolveHandle(caller, callSite, kind, type, info);
            // After this line, later calls go straight to the resolved member and do not pass
            // through this method again.
            callSite.setTarget(MethodHandles.explicitCastArguments(link, type));
            return link.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable ex) {
            // Throwables escape unwrapped even though the method declares no checked exceptions.
            throw rethrow(ex);
        }
    }

    /**
     * The first character of kind selects the access mode. Four codes mean field access and use
     * resolveField. Every other code means a method: one code selects virtual, one selects static,
     * and anything else is treated as a special invocation with the owner as the special caller.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup bootLookup, MutableCallSite callSite,
            final String kind, final MethodType type, final long info) {
        final char code = kind.charAt(0);
        MethodHandle link = null;
        Field field = null;
        Method method = null;
        try {
            if (code == 233 || code == 165 || code == 68 || code == 214) {
                field = resolveField(info);
                final Class<?> owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> valueType = field.getType();

                if (code == 233) { // getter
                    link = bootLookup.findGetter(owner, name, valueType);
                } else if (code == 165) { // setter
                    link = bootLookup.findSetter(owner, name, valueType);
                } else if (code == 68) { // static getter
                    link = bootLookup.findStaticGetter(owner, name, valueType);
                } else { // static setter
                    link = bootLookup.findStaticSetter(owner, name, valueType);
                }
            } else {
                method = resolveMethod(info);
                final Class<?> owner = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType = MethodType.methodType(
                        method.getReturnType(), method.getParameterTypes());

                if (code == 84) { // virtual
                    link = bootLookup.findVirtual(owner, name, methodType);
                } else if (code == 79) { // static
                    link = bootLookup.findStatic(owner, name, methodType);
                } else { // special
                    link = bootLookup.findSpecial(owner, name, methodType, owner);
                }
            }

            // The call site passes the packed long as its last parameter. Dropping it here means
            // the member handle receives only the real arguments while still matching the site's
            // arity.
            return MethodHandles.dropArguments(link, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The message names the member that had already been resolved when the failure
            // happened, or null when resolution itself failed.
            throw new RuntimeException(ex.getClass().getName() + " : " +
                    (field != null ? field.toString() : (method != null ? method.toString() : " null ")) +
                    " : " + ex.toString());
        }
    }

    /**
     * Parallel five-slot tables indexed by the top bits of a packed key. An entry here is either a
     * String, meaning not yet resolved, or a cached Class, Field or Method.
     */
    private static final Object[] resolvedRefs = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeIndex. A non-null entry means the slot has
     * already been decoded.
     */
    private static final String[] refNames = new String[5];

    static {
        // The tables must be seeded before any resolve method runs. Otherwise every slot would be
        // null and the casts on cached entries would return null.
        initTables();
    }

    // Decodes the entry at the slot given by the top bits of info, using a key taken from its lower bits.
    private static int decodeIndex(final long info) {
        // Bits 46 and up give the slot, so any value of 5 or more throws
        // ArrayIndexOutOfBoundsException.
        final int index = (int) (info >>> 46);
        if (Gauge.refNames[index] != null) {
            return index;
        }
        final Object encoded = Gauge.resolvedRefs[index];
        // A slot already holding a reflective object needs no text, so decoding is skipped.
        if (!(encoded instanceof String)) {
            return index;
        }
        // Bits 42 to 47 pick an offset from this fixed 64-entry table. Code 63 falls to the
        // default.
        final int offset = switch ((int) (info >>> 42 & 63L)) {
            case 0 -> 50;
            case 1 -> 23;
            case 2 -> 54;
            case 3 -> 60;
            case 4 -> 6;
            case 5 -> 11;
            case 6 -> 4;
            case 7 -> 61;
            case 8 -> 39;
            case 9 -> 45;
            case 10 -> 10;
            case 11 -> 42;
            case 12 -> 43;
            case 13 -> 5;
            case 14 -> 30;
            case 15 -> 34;
            case 16 -> 3;
            case 17 -> 1;
            case 18 -> 24;
            case 19 -> 8;
            case 20 -> 49;
            case 21 -> 7;
            case 22 -> 9;
            case 23 -> 2;
            case 24 -> 13;
            case 25 -> 29;
            case 26 -> 0;
            case 27 -> 26;
            case 28 -> 33;
            case 29 -> 28;
            case 30 -> 38;
            case 31 -> 56;
            case 32 -> 40;
            case 33 -> 22;
            case 34 -> 18;
            case 35 -> 52;
            case 36 -> 36;
            case 37 -> 41;
            case 38 -> 51;
            case 39 -> 46;
            case 40 -> 58;
            case 41 -> 27;
            case 42 -> 37;
            case 43 -> 19;
            case 44 -> 14;
            case 45 -> 31;
            case 46 -> 48;
            case 47 -> 21;
            case 48 -> 20;
            case 49 -> 62;
            case 50 -> 47;
            case 51 -> 32;
            case 52 -> 59;
            case 53 -> 16;
            case 54 -> 55;
            case 55 -> 44;
            case 56 -> 15;
            case 57 -> 25;
            case 58 -> 53;
            case 59 -> 17;
            case 60 -> 35;
            case 61 -> 63;
            case 62 -> 57;
            default -> 12;
        };

        // The low 42 bits form six 7-bit groups, read from the highest group down. Each group
        // minus the offset, wrapped into 0 to 127, becomes one key value. For example, a group of
        // 5 with offset 10 gives -5 + 128 = 123.
        final int[] delta = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int) (info >>> 7 * (5 - i) & 127L) - offset;
            if (value < 0) {
                value += 128;
            }
            delta[i] = value;
        }
        final char[] chars = ((String) encoded).toCharArray();
        // The key repeats every six characters. The first key value of 0 ends the XOR, which
        // leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            final int value = delta[i % delta.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // Caching the decoded text makes the check above return early on the next call.
        Gauge.refNames[index] = new String(chars);
        return index;
    }

    /**
     * Exact match on name and declared type within one class only. Inherited fields are not
     * considered. Returns null when nothing matches.
     */
    private static Field findDeclaredField(final Class<?> owner,
            final String name, final Class<?> type) {
        for (final Field candidate : owner.getDeclaredFields()) {
            if (candidate.getName().equals(name) && candidate.getType() == type) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Matches name, return type and the first count parameter types by identity. The length check
     * runs first, so parameters is never read past count.
     */
    private static Method findDeclaredMethod(final Class<?> owner,
            final String name, final Class<?> returnType, final int count,
            final Class<?>[] parameters) {
        for (final Method candidate : owner.getDeclaredMethods()) {
            if (candidate.getName().equals(name)
                    && candidate.getReturnType() == returnType) {
                final Class<?>[] candidateParams = candidate.getParameterTypes();
                if (candidateParams.length != count) {
                    continue;
                }
                boolean sameParams = true;
                for (int i = 0; i < count; i++) {
                    if (candidateParams[i] != parameters[i]) {
                        sameParams = false;
                        break;
                    }
                }
                if (sameParams) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search through the owner and then each superinterface in declaration order. The
     * first match wins.
     */
    private static Field findInterfaceField(final Class<?> owner,
            final String name, final Class<?> type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        final Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findInterfaceField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Same order as findInterfaceField, applied to methods with an exact signature.
     */
    private static Method findInterfaceMethod(final Class<?> owner,
            final String name, final Class<?> returnType, final int count,
            final Class<?>[] parameters) {
        Method method = findDeclaredMethod(owner, name, returnType, count,
                parameters);
        if (method != null) {
            return method;
        }
        final Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findInterfaceMethod(interfaces[i], name, returnType,
                        count, parameters);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached Field for the slot, resolving it on first use. The decoded text holds an
     * owner key, a name and a type key, separated by the character with code 8. The two keys are
     * base-36 numbers, and each is resolved again through resolveClass.
     */
    private static Field resolveField(final long info) {
        final int index = decodeIndex(info);
        final Object cached = Gauge.resolvedRefs[index];
        if (cached instanceof String) {
            final String encoded = Gauge.refNames[index];
            final int ownerEnd = encoded.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = encoded.indexOf(8, nameStart);
            final String name = encoded.substring(nameStart, nameEnd);
            final int valueStart = nameEnd + 1;
            final Class<?> valueType = resolveClass(Long.parseLong(encoded.substring(valueStart), 36));
            Class<?> cursor = owner;
            // Walks from the owner up the superclass chain. At each level it checks declared
            // fields first and then that class's interfaces, and it stops after java.lang.Object.
            for (;;) {
                Field candidate = findDeclaredField(cursor, name, valueType);
                if (candidate != null) {
                    Gauge.resolvedRefs[index] = candidate;
                    return candidate;
                }
                Class<?>[] interfaces = cursor.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        candidate = findInterfaceField(interfaces[i], name, valueType);
                        if (candidate != null) {
                            Gauge.resolvedRefs[index] = candidate;
                            return candidate;
                        }
                    }
                }
                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }
                cursor = cursor.getSuperclass();
                // For a class with no superclass, the search continues from a fixed key's class
                // instead of ending.
                if (cursor == null) {
                    cursor = resolveClass(212482150843343L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(owner.getName())
                    .append(' ').append(valueType.getName()).append(' ')
                    .append(name);
            // Reached only when the walk finishes without a match. The slot keeps its String, so
            // the next call searches again.
            throw new RuntimeException(buf.toString());
        }
        return (Field) cached;
    }

    /**
     * Returns the cached Method for the slot, resolving it on first use. After the owner and name,
     * every segment ends with the code-8 separator. All segments but the last are parameter types,
     * and the last is the return type.
     */
    private static Method resolveMethod(final long info) {
        final int index = decodeIndex(info);
        final Object cached = Gauge.resolvedRefs[index];
        if (cached instanceof String) {
            final String encoded = Gauge.refNames[index];
            final int ownerEnd = encoded.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, ownerEnd), 36));
            int cursor = ownerEnd + 1;
            final int nameEnd = encoded.indexOf(8, cursor);
            final String name = encoded.substring(cursor, nameEnd);
            cursor = nameEnd + 1;

            // Counts the segments after the name. For a text of the form owner, name, A, R, each
            // followed by a separator, the loop finds two, so count is 1: A is a parameter and R
            // is the return type.
            int segments = -1;
            int segmentCursor = nameEnd;
            do {
                segments++;
                segmentCursor++;
            } while ((segmentCursor = encoded.indexOf(8, segmentCursor)) > -1);

            final int count = segments - 1;
            final Class<?>[] parameters = new Class[count];
            Class<?> returnType = null;
            for (int i = 0; i < segments; i++) {
                // Each segment is read up to the next separator, so the final segment also needs a
                // trailing separator. Otherwise indexOf returns -1 and substring fails.
                final int segmentEnd = encoded.indexOf(8, cursor);
                final Class<?> valueType = resolveClass(Long.parseLong(encoded.substring(cursor, segmentEnd), 36));
                if (i < count) {
                    parameters[i] = valueType;
                } else {
                    returnType = valueType;
                }
                cursor = segmentEnd + 1;
            }

            // First pass covers declared methods along the superclass chain only. Interfaces are
            // searched in the second pass, so a class method shadows an interface method with the
            // same signature.
            Class<?> searchCursor = owner;
            for (;;) {
                Method candidate = findDeclaredMethod(searchCursor, name,
                        returnType, count, parameters);
                if (candidate != null) {
                    Gauge.resolvedRefs[index] = candidate;
                    return candidate;
                }
                if (searchCursor.getName().equals("java.lang.Object")) {
                    break;
                }
                searchCursor = searchCursor.getSuperclass();
                if (searchCursor == null) {
                    resolveClass(212482150843343L);
                    break;
                }
            }

            // Second pass covers interfaces of each class from the owner up to java.lang.Object.
            Class<?> interfaceCursor = owner;
            for (;;) {
                Class<?>[] interfaces = interfaceCursor.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method candidate = findInterfaceMethod(interfaces[i], name,
                                returnType, count, parameters);
                        if (candidate != null) {
                            Gauge.resolvedRefs[index] = candidate;
                            return candidate;
                        }
                    }
                }
                if (interfaceCursor.getName().equals("java.lang.Object")) {
                    break;
                }
                interfaceCursor = interfaceCursor.getSuperclass();
                if (interfaceCursor == null) {
                    interfaceCursor = resolveClass(212482150843343L);
                }
            }

            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName())
                    .append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            for (int i = 0; i < count; i++) {
                buf.append(parameters[i].getName());
                if (i + 1 < count) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) cached;
    }

    /**
     * Loads the class named by the slot's decoded text and caches the Class object. Slots already
     * holding a Class are returned without decoding text again.
     */
    private static Class<?> resolveClass(final long info) {
        final int index = decodeIndex(info);
        final Object cached = Gauge.resolvedRefs[index];
        try {
            if (cached instanceof String) {
                Class<?> resolved = Class.forName(Gauge.refNames[index]);
                Gauge.resolvedRefs[index] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            // Only the exception's text is kept. The original stack trace is not attached as a
            // cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) cached;
    }

    private static void initTables() {
        // Slots with a String entry are resolved lazily.
        Gauge.resolvedRefs[0] = "";
        // Slot 1 is seeded with a primitive class because Class.forName cannot load int.class. Its
        // filled name also makes decodeIndex return early.
        Gauge.resolvedRefs[1] = int.class;
        Gauge.refNames[1] = "java/lang/Integer";
        Gauge.resolvedRefs[2] = "";
        Gauge.resolvedRefs[3] = "";
        Gauge.resolvedRefs[4] = "";
    }

    /**
     * Throws any Throwable without declaring it, because the generic cast is erased. The return
     * type lets callers write throw rethrow(ex) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Fetches a string through the call site at slot 0. The site is created once, and a
     * LinkageError from creating it is cached, so every later call throws the same error.
     */
    private static String callString0(final int idx, final long encodedInit) {
        LinkCell resolved = LinkCell.cells.get(0);
        if (resolved == null) {
            try {
                resolved = LinkCell.keep(0,
                        LinkCell.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()),
                        null);
            } catch (LinkageError err) {
                resolved = LinkCell.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the call to be exactly (int, long) returning String, which is the
            // type that site checks for.
            return (String) ((CallSite) resolved.get()).getTarget().invokeExact(idx, encodedInit);
        } catch (Throwable ex) {
            throw LinkCell.pass(ex);
        }
    }
    
    /**
     * Holds either a linked value or the LinkageError raised while linking it, so a failed link
     * fails the same way on every use.
     */
    private static final class LinkCell {
        /**
         * Five slots: 0, 3 and 4 hold string call sites, 1 holds the bootstrap handle and 2 holds
         * the invoke handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(5);
        final Object value;
        final LinkageError error;
    
        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first cell stored in a slot win when threads race. Each
         * caller then gets that stored cell back, not its own.
         */
        static LinkCell keep(final int idx, final Object value, final LinkageError error) {
            LinkCell.cells.compareAndSet(idx, null, new LinkCell(value, error));
            return LinkCell.cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with args, which are the lookup, the name and the type. It returns
         * the site only if it is a CallSite whose target type equals args[2]. Errors pass through
         * unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle hook, final Object... args) {
            try {
                final Object site = hook.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Checks that the hook takes a Lookup first and at least two parameters, then runs it.
         * Passing the result through identity of the class in args[2] casts it to that type.
         */
        static Object constant(final MethodHandle hook, final Object... args) {
            try {
                if (hook.type().parameterCount() < 2
                        || hook.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(hook.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. If its cause is already a
         * LinkageError, that cause is returned as is. Otherwise the checks run in order and later
         * matches override earlier ones. IncompatibleClassChangeError is used when none match.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                out = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the exception itself.
            out.initCause(ex.getCause() == null ? ex : ex.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Finds a static method of Gauge with the bootstrap signature and caches it, or the converted
     * failure, in slot 1.
     */
    private static MethodHandle lookupBootstrap() {
        LinkCell resolved = LinkCell.cells.get(1);
        if (resolved == null) {
            try {
                final MethodHandles.Lookup caller = MethodHandles.lookup();
                final MethodType type = bootstrapSignature();
                final MethodHandle link = caller.findStatic(Gauge.class, "",
                        type);
                resolved = LinkCell.keep(1, link, null);
            } catch (ReflectiveOperationException ex) {
                resolved = LinkCell.keep(1, null, LinkCell.failure(ex));
            } catch (LinkageError err) {
                resolved = LinkCell.keep(1, null, err);
            }
        }
        return (MethodHandle) resolved.get();
    }

    /**
     * Signature of a standard invokedynamic bootstrap: it takes a lookup, a name and a type, and
     * returns a CallSite.
     */
    private static MethodType bootstrapSignature() {
        final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class,
                String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type shared by all three string call sites: (int, long) returning String.
     */
    private static MethodType stringSignature() {
        final Class<?>[] parameters = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Finds a static method of Gauge with the invoke signature and caches it in slot 2.
     * invokeBootstrap has that signature, and bootstrapCallSite binds this handle's first four
     * arguments.
     */
    private static MethodHandle invokeHandle() {
        LinkCell resolved = LinkCell.cells.get(2);
        if (resolved == null) {
            try {
                final MethodHandles.Lookup caller = MethodHandles.lookup();
                final MethodType type = invokeSignature();
                final MethodHandle link = caller.findStatic(Gauge.class, "",
                        type);
                resolved = LinkCell.keep(2, link, null);
            } catch (ReflectiveOperationException ex) {
                resolved = LinkCell.keep(2, null, LinkCell.failure(ex));
            } catch (LinkageError err) {
                resolved = LinkCell.keep(2, null, err);
            }
        }
        return (MethodHandle) resolved.get();
    }

    /**
     * Matches invokeBootstrap: lookup, mutable site, kind, type and the collected arguments.
     */
    private static MethodType invokeSignature() {
        final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class,
                MutableCallSite.class, String.class, MethodType.class,
                Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as callString0, but cached in slot 3. It is used for the centered text in
     * update.
     */
    private static String callStringA(final int idx, final long encodedInit) {
        LinkCell resolved = LinkCell.cells.get(3);
        if (resolved == null) {
            try {
                resolved = LinkCell.keep(3,
                        LinkCell.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()),
                        null);
            } catch (LinkageError err) {
                resolved = LinkCell.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) resolved.get()).getTarget().invokeExact(idx, encodedInit);
        } catch (Throwable ex) {
            throw LinkCell.pass(ex);
        }
    }

    /**
     * Same pattern as callString0, but cached in slot 4. It is used for the scaled white text in
     * update.
     */
    private static String callStringB(final int idx, final long encodedInit) {
        LinkCell resolved = LinkCell.cells.get(4);
        if (resolved == null) {
            try {
                resolved = LinkCell.keep(4,
                        LinkCell.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()),
                        null);
            } catch (LinkageError err) {
                resolved = LinkCell.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) resolved.get()).getTarget().invokeExact(idx, encodedInit);
        } catch (Throwable ex) {
            throw LinkCell.pass(ex);
        }
    }

}

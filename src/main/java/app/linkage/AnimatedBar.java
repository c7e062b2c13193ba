/*
 * Draws an animated two-state switch and holds the reflective linkage that the class's texture
 * lookups run through. draw paints a background texture whose colour depends on the active state,
 * then a knob whose offset moves toward an active or inactive target in steps of 20 every 50 ms.
 * The two texture arguments come from decodeFirst and decodeSecond, which build call sites through
 * bootstrapHandle when first needed and keep them in CallSiteLinker cells. A site's first call
 * goes through bootstrapInvoke, which turns a packed long descriptor into a field or method handle
 * via resolveHandle, relinks the site to that handle and invokes it. Descriptors index resolved
 * and decodedStrings: decodeString recovers a slot's text once, and resolveClass, resolveField and
 * resolveMethod replace each String entry with the Class, Field or Method it names.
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

import org.lwjgl.opengl.GL11;

public class AnimatedBar extends Controller {
    // Cache of resolved classes, fields and methods; entries start as encrypted strings
    private static final Object[] resolved = new Object[5];
    /**
     * Text for each slot of resolved, written at most once per index by decodeString; a non-null
     * entry makes decodeString return at once, and the text's layout depends on whether the slot
     * names a class, a field or a method.
     */
    private static final String[] decodedStrings = new String[5];

    /**
     * Knob targets and position are in tenths of a drawing unit, because draw divides knobOffset
     * by 10 before adding it to x; for example, knobOffset 48 places the knob 4.8 to the right of
     * x, before the 0.5 shift.
     */
    private int inactiveOffset;
    private int activeOffset;
    private int knobOffset;

    /**
     * Paces the knob animation: draw moves the knob only after the timer reports 50 ms, and then
     * resets it.
     */
    private final AimTimer timer;

    static {
        // Fills every slot before any lookup, because decodeString and the resolve methods expect
        // each slot to hold either a String or an already resolved object.
        initResolved();
    }

    public AnimatedBar() {
        super("", false);
        timer = new AimTimer();
        // Starting targets. The first ready draw picks its target from these and then overwrites
        // them with 20 and 48 for later frames, so the knob starts at the inactive position 15.
        this.inactiveOffset = 15;
        this.activeOffset = 55;
        this.knobOffset = 15;
        this.setOffset(0.4d);
        this.setWidth(width);
        // Translucent dark grey. The active background is drawn in this colour, and the knob
        // colour is derived from it.
        this.setColor(new Color(55, 55, 55, 70));
    }

    @Override
    public void draw(final boolean flag) {
        // Nothing is drawn and the knob does not move until the controller reports ready.
        if (this.isReady()) {
            // The two capabilities changed here are flipped back at the end of the method, after
            // both textures are drawn.
            GL11.glEnable(3042);
            GL11.glDisable(3553);
            GL11.glBlendFunc(770, 771);
            final double x = this.getX();
            int target;
            if (this.isActive()) {
                target = this.activeOffset;
            } else {
                target = this.inactiveOffset;
            }
            // Move the knob towards its target position every 50 ms
            if (this.timer.hasReached(50L)) {
                // If more than a second has passed since the last reset, for example because draw
                // was not called for that long, the knob jumps straight to its target instead of
                // sliding; the step code below then has nothing left to do.
                if (this.timer.getElapsed() > 1000L) {
                    this.knobOffset = target;
                }
                this.timer.reset();
                // Steps are clamped so the knob never passes its target. For example, going from
                // 20 toward 48 it moves to 40, then to 60, which is clamped to 48, so it settles
                // after two ticks.
                final int step = 20;
                if (this.knobOffset < target) {
                    this.knobOffset += step;
                    if (this.knobOffset > target) {
                        this.knobOffset = target;
                    }
                } else if (this.knobOffset > target) {
                    this.knobOffset -= step;
                    if (this.knobOffset < target) {
                        this.knobOffset = target;
                    }
                }
            }
            Color gray;
            if (this.isActive()) {
                gray = this.getColor();
            } else {
                // An inactive bar uses a darkened gray background whatever colour is configured.
                gray = Color.gray.darker();
            }
            // Background texture, drawn 14 by 15 at a small offset from the bar's position; its
            // name argument comes from decodeFirst.
            TextureDraw.drawTextureSized(gray, (float) (x - 1.0),(float) (this.getY() - 2.1),decodeFirst(1341,326481230418909L), 14.0f, 15.0f, false);
            // These values overwrite the targets only after this frame's target has been chosen,
            // so the constructor values apply to the first ready frame alone.
            this.inactiveOffset = 20;
            this.activeOffset = 48;
            // Knob texture, a 6.65 square placed at x plus knobOffset/10 minus 0.5; for example,
            // the inactive rest of 20 puts it at x + 1.5 and the active rest of 48 at x + 4.3.
            TextureDraw.drawTextureSized(ColorUtils.pickContrast(this.getColor(), 45, 240), (float) (x + this.knobOffset / 10.0f) - 0.5f, (float) (this.getY() + 2.0), decodeSecond(1342,326481230418909L), 6.65f,
                    6.65f, false);
            GL11.glEnable(3553);
            GL11.glDisable(3042);
        }
    }

    private static final double unit = 1.0;

    /**
     * Slot 1 already holds a Class and has its text set, so resolveClass returns it without
     * calling Class.forName; slots that hold a String are resolved on first use.
     */
    private static void initResolved() {
        Object[] entries = resolved;
        entries[0] = "";
        entries[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * Builds a relinkable site whose first target collects all call arguments into an Object[] and
     * passes them to the invoke handle, with the lookup, the site itself, the call name and its
     * type bound in front. explicitCastArguments adapts the generic handle back to the site's
     * exact type. Any failure becomes a RuntimeException naming the call and its type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, string, type), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Runs on a site's first call. The last argument must be the boxed long descriptor that picks
     * the member. The site is then retargeted so later calls go straight to the member, and this
     * call spreads its own arguments into the handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String string, MethodType type,
            Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite, string, type, (Long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // The first character of the call name selects the kind of member handle
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String string,
            MethodType type, long descriptor) {
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'F' && kind != 'a' && kind != '\u00ea' && kind != '\u00ef') {
                method = resolveMethod(descriptor);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The handle type is rebuilt from the resolved method's own signature, not taken
                // from the call site.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'l') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == '\u00d2') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(descriptor);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'F') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 'a') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == '\u00ea') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // Call sites pass the descriptor as their final argument, and dropping a long at that
            // position lets the member handle accept and ignore it. For example, a getter of type
            // (Object) becomes (Object,long) to fit a site of that type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message carries the exception class, the member found so far if any, and the
            // exception text; the original exception is not attached as a cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Signature of a bootstrap method, taking a lookup, a name and a type and returning a
     * CallSite; bootstrapHandle looks up its handle by this type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Matches bootstrapInvoke: the four values bound in bootstrap, followed by the collected call
     * arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Type of the string call sites, taking an int and a long descriptor and returning a String;
     * CallSiteLinker.site checks each built site's target against it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decodeFirst(int index, long encodedValue) {
        // Cell 0 keeps this site. If threads race, the first stored result wins, and a linkage
        // failure is stored too, so later calls rethrow it instead of trying again.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call shape to be exactly (int, long) returning String,
            // which the cast and the argument types here provide.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encodedValue);
        } catch (Throwable e) {
            // pass rethrows the original throwable unchanged, whether checked or not.
            throw CallSiteLinker.pass(e);
        }
    }

    private static String decodeSecond(int index, long encodedValue) {
        // Works like decodeFirst but keeps its own site in cell 2, so the two string lookups never
        // share a target.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encodedValue);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle, or the LinkageError that looking it up produced.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AnimatedBar.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into matching LinkageErrors so that get()
                // can rethrow them.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodHandle invokeHandle() {
        // Cell 3 holds the handle that bootstrap installs as every site's first target.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(AnimatedBar.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(3, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Holds a lazily built value or the LinkageError from building it; get() throws the error
     * whenever one is present.
     */
    private static final class CallSiteLinker {
        /**
         * One slot per lazily built object: 0 and 2 hold the string sites, 1 the bootstrap handle
         * and 3 the invoke handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when two threads race, both get
            // back whichever result was stored first.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // Rejects a bootstrap result whose target type differs from the requested type at
                // args[2].
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first. The
                // result is passed through an identity handle for the class in args[2], which
                // converts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error for access, missing method or missing field, with IncompatibleClassChangeError
            // for anything else.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The new error's cause is the exception's own cause when it has one, and otherwise
            // the exception itself.
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Searches only the class's own declared fields, matching the name and the exact Class object
     * of the type, so inherited fields are not seen.
     */
    private static Field findField(Class c, String name, Class type) {
        for (Field field : c.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first over the class and then each of its superinterfaces recursively; the first match
     * in getInterfaces order wins.
     */
    private static Field findFieldDeep(Class c, String name, Class type) {
        Field field = findField(c, name, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((field = findFieldDeep(interfaces[i], name, type)) != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * A field slot's text is a class descriptor, '\b', the name, '\b' and a type descriptor, with
     * both descriptors written in base 36 and resolved through resolveClass.
     */
    private static Field resolveField(long descriptor) {
        Field field;
        int index = decodeString(descriptor);
        Object cache = resolved[index];
        if (cache instanceof String) {
            String contents = decodedStrings[index];
            int pos = 0;
            int next = contents.indexOf('\b');
            Class c = resolveClass(Long.parseLong(contents.substring(pos, next), 36));
            pos = next + 1;
            next = contents.indexOf('\b', pos);
            String name = contents.substring(pos, next);
            pos = next + 1;
            Class type = resolveClass(Long.parseLong(contents.substring(pos), 36));
            Class current = c;
            // Walks up the superclass chain, checking each class's own fields before its
            // interfaces, and throws after java.lang.Object has been checked without a match.
            while (true) {
                if ((field = findField(current, name, type)) != null) {
                    break;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        if ((field = findFieldDeep(interfaces[i], name, type)) != null) {
                            // A field found through an interface is cached and returned here;
                            // other matches break out of the loop and are cached after it.
                            resolved[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(280363211480769L);
                }
            }
            resolved[index] = field;
        } else {
            // Later calls reuse the cached Field without parsing again.
            field = (Field) cache;
        }
        return field;
    }

    private static Method findMethod(Class c, String name, Class type, int numParams, Class[] params) {
        for (Method method : c.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == type) {
                Class[] methodParams = method.getParameterTypes();
                if (methodParams.length == numParams) {
                    boolean matches = true;
                    for (int i = 0; i < numParams; i++) {
                        if (methodParams[i] != params[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodDeep(Class c, String name, Class type, int numParams, Class[] params) {
        Method method = findMethod(c, name, type, numParams, params);
        if (method != null) {
            return method;
        }

        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((method = findMethodDeep(interfaces[i], name, type, numParams, params)) != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A method slot's text is a class descriptor, '\b', the name, '\b', then one base-36 type
     * descriptor per entry with each followed by '\b'; the last entry is the return type.
     */
    private static Method resolveMethod(long descriptor) {
        Method method;
        int index = decodeString(descriptor);
        Object cache = resolved[index];
        if (cache instanceof String) {
            String contents = decodedStrings[index];
            int pos = 0;
            int next = contents.indexOf('\b');
            Class c = resolveClass(Long.parseLong(contents.substring(pos, next), 36));
            pos = next + 1;
            next = contents.indexOf('\b', pos);
            String name = contents.substring(pos, next);
            // Counts the type entries from the separators after the name; for example,
            // "C\bm\bP\bR\b" gives 2, so params holds P and the return type is R.
            int paramsNum = -1;
            next = pos + name.length();
            while (true) {
                paramsNum++;
                next++;
                next = contents.indexOf('\b', next);
                if (next <= -1) {
                    break;
                }
            }
            // The last type in the descriptor is the return type
            Class[] params = new Class[paramsNum - 1];
            Class type = null;
            pos = pos + name.length() + 1;
            // Every entry is parsed, but only the first paramsNum - 1 go into params, so the value
            // left in type after the loop is the return type.
            for (int i = 0; i < paramsNum; i++) {
                next = contents.indexOf('\b', pos);
                type = resolveClass(Long.parseLong(contents.substring(pos, next), 36));
                if (i < params.length) {
                    params[i] = type;
                }
                pos = next + 1;
            }
            Class pack_c = c;
            // First pass: the class and its superclasses, checking declared methods only, so a
            // method in a superclass is found before any interface method.
            while (true) {
                if ((method = findMethod(pack_c, name, type, params.length, params)) != null) {
                    resolved[index] = method;
                    return method;
                }
                if (pack_c.getName().equals("java.lang.Object")) {
                    break;
                }
                pack_c = pack_c.getSuperclass();
                if (pack_c == null) {
                    resolveClass(280363211480769L);
                    break;
                }
            }
            pack_c = c;
            // Second pass: the interfaces of each class in the superclass chain, each searched
            // depth-first.
            while (true) {
                Class[] interfaces = pack_c.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        if ((method = findMethodDeep(interfaces[i], name, type, params.length, params)) != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (pack_c.getName().equals("java.lang.Object")) {
                    break;
                }
                pack_c = pack_c.getSuperclass();
                if (pack_c == null) {
                    pack_c = resolveClass(280363211480769L);
                }
            }
            // Neither pass matched, so the message lists the class, the return type, the name and
            // the parameter type names.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < params.length; i++) {
                msg.append(params[i].getName());
                if (i + 1 < params.length) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        } else {
            method = (Method) cache;
        }
        return method;
    }

    // Decrypts the cached string at the descriptor's index on first use and returns the index
    private static int decodeString(long descriptor) {
        // The top 18 bits give the slot index; for example, a descriptor of 3L << 46 selects slot
        // 3.
        int index = (int) (descriptor >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        // A slot that already holds a Class, Field or Method needs no text.
        Object cache = resolved[index];
        if (!(cache instanceof String)) {
            return index;
        }
        int shift;
        // Six bits starting at bit 42 pick a shift between 0 and 63 from this table.
        switch ((int) (descriptor >>> 42 & 0x3fL)) {
            case 0: shift = 23; break;
            case 1: shift = 16; break;
            case 2: shift = 39; break;
            case 3: shift = 28; break;
            case 4: shift = 35; break;
            case 5: shift = 49; break;
            case 6: shift = 4; break;
            case 7: shift = 40; break;
            case 8: shift = 20; break;
            case 9: shift = 32; break;
            case 10: shift = 63; break;
            case 11: shift = 13; break;
            case 12: shift = 60; break;
            case 13: shift = 2; break;
            case 14: shift = 54; break;
            case 15: shift = 19; break;
            case 16: shift = 50; break;
            case 17: shift = 29; break;
            case 18: shift = 12; break;
            case 19: shift = 6; break;
            case 20: shift = 43; break;
            case 21: shift = 25; break;
            case 22: shift = 7; break;
            case 23: shift = 53; break;
            case 24: shift = 22; break;
            case 25: shift = 62; break;
            case 26: shift = 57; break;
            case 27: shift = 38; break;
            case 28: shift = 8; break;
            case 29: shift = 37; break;
            case 30: shift = 59; break;
            case 31: shift = 45; break;
            case 32: shift = 31; break;
            case 33: shift = 14; break;
            case 34: shift = 17; break;
            case 35: shift = 15; break;
            case 36: shift = 41; break;
            case 37: shift = 24; break;
            case 38: shift = 0; break;
            case 39: shift = 42; break;
            case 40: shift = 48; break;
            case 41: shift = 26; break;
            case 42: shift = 3; break;
            case 43: shift = 27; break;
            case 44: shift = 44; break;
            case 45: shift = 61; break;
            case 46: shift = 47; break;
            case 47: shift = 11; break;
            case 48: shift = 51; break;
            case 49: shift = 18; break;
            case 50: shift = 58; break;
            case 51: shift = 10; break;
            case 52: shift = 36; break;
            case 53: shift = 30; break;
            case 54: shift = 9; break;
            case 55: shift = 21; break;
            case 56: shift = 1; break;
            case 57: shift = 34; break;
            case 58: shift = 33; break;
            case 59: shift = 55; break;
            case 60: shift = 46; break;
            case 61: shift = 56; break;
            case 62: shift = 5; break;
            default: shift = 52; break;
        }
        // Bits 0 to 41 hold six 7-bit parts, highest first, and each has the shift subtracted
        // modulo 128; for example, a part of 10 with a shift of 23 gives 10 - 23 + 128 = 115.
        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int) (descriptor >>> 7 * (5 - i) & 0x7fL) - shift;
            if (part < 0) {
                part += 128;
            }
            key[i] = part;
        }
        char[] chars = ((String) cache).toCharArray();
        // Characters are XORed with the key parts in rotation, and a zero part ends the loop,
        // leaving the remaining characters as stored.
        for (int i = 0; i < chars.length; i++) {
            int part = key[i % key.length];
            if (part == 0) {
                break;
            }
            chars[i] ^= part;
        }
        // Written once per slot, so later calls return at the first check.
        decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * A class slot's text is a name accepted by Class.forName, and the loaded Class replaces the
     * String so each name is loaded only once. A load failure becomes a RuntimeException that
     * carries only the exception's text.
     */
    private static Class resolveClass(long descriptor) {
        Class klass;
        int index = decodeString(descriptor);
        Object cache = resolved[index];
        try {
            if (cache instanceof String) {
                klass = Class.forName(decodedStrings[index]);
                resolved[index] = klass;
                return klass;
            }
        } catch (Exception x) {
            throw new RuntimeException(x.toString());
        }
        klass = (Class) cache;
        return klass;
    }

}

/*
 * Draws a label's text centered within its bounds: it first splits the text into pieces stacked
 * one below another, then wraps each piece word by word to the label's width. The strings used to
 * detect, split and join the text come from static call sites that are linked lazily. Each
 * stringSite method keeps its linked site in its own CallLinker slot, and a site's first
 * invocation runs invokeBootstrap, which resolves a reflective member from the key and installs a
 * handle to it. Members are described by masked entries in the constants table. decodeIndex
 * unmasks them into strings, and resolveClass, resolveMethod and resolveField parse those and
 * replace each entry with the resolved object.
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

public class WrappedText extends TextLabel9 {
    /**
     * Cache of unmasked table entries, filled by decodeIndex at the same index as the entry in
     * constants; a non-null slot makes decodeIndex return at once.
     */
    private static final String[] strings;
    /**
     * Table of entries that start as masked strings and are replaced in place by the Class, Method
     * or Field resolved from them, so each entry is parsed only once.
     */
    private static final Object[] constants;

    /**
     * Same as the two-argument constructor followed by setColor with the given color.
     */
    public WrappedText(String string, double fontSize, Color color) {
        super(string, fontSize);

        setColor(color);
    }

    static {
        // Both arrays must exist before initTables writes into them; each has five slots, indexed
        // by the value decodeIndex derives from a key.
        constants = new Object[5];
        strings = new String[5];
        WrappedText.initTables();
    }

    private static void initTables() {
        WrappedText.constants[0] = "";
        // Entry 1 is stored already resolved as a Class, so resolveClass returns it directly and
        // never reads the string placed beside it in strings.
        WrappedText.constants[1] = int.class;
        WrappedText.strings[1] = "java/lang/Integer";
        WrappedText.constants[2] = "";
        WrappedText.constants[3] = "";
        WrappedText.constants[4] = "";
    }

    @Override
    public void draw() {
        // When the text contains the string from site 5, it is split on the string from site 6,
        // which split treats as a regular expression. Each piece is drawn below the previous one,
        // and sumY carries the total height drawn so far, taken from each drawText return value.
        if (string.contains(stringSite5(3177, 342615674763087L))) {
            String[] stringList = string.split(stringSite6(3178, 342615674763087L));
            int sumY = 0;
            for (String string : stringList) {
                sumY += drawText(string, sumY);
            }
        } else {
            // Without that string the whole text is drawn as one piece at offset zero.
            drawText(string, 0);
        }
    }

    public WrappedText(String string, double fontSize) {
        super(string, fontSize);

    }

    @Override
    public double getExtent() {
        return super.getBaseExtent();
    }

    // Draws the text centered, wrapping it over several lines when it is wider than the label.
    private int drawText(String string, double sumY) {
        // A renderer is fetched on every call for the current fontSize, so a size change takes
        // effect on the next draw.
        Painter fontRenderer = ClientContext.INSTANCE.getFonts().getRenderer(fontSize, false);

        // Wrapping applies only when the piece contains the site 0 string; the piece is then split
        // on the site 1 string into words.
        if (string.contains(stringSite0(3179, 342615674763087L))) {
            String[] stringList = string.split(stringSite1(3180, 342615674763087L));
            double width = 0;
            String line = "";
            // index counts the lines already flushed, so the return value is height times one more
            // than index.
            double index = 0;
            // The per-line height is the renderer's getWidth of the whole piece. It is used both
            // as the step between lines and for centering each line vertically.
            double height = fontRenderer.getWidth(string);
            for (String word : stringList) {
                // Each word is measured together with the site 2 suffix, and width is the running
                // width of the current line including that word.
                double stringWidth = fontRenderer.getStringWidth(word + stringSite2(3181, 342615674763087L));
                width += stringWidth;
                // Example: with a label width of 100 and words measuring 40 each, the running
                // width goes 40, 80, then 120. That exceeds 100, so the first two words are drawn
                // as one line, width restarts at 40 for the third word, index becomes 1, and the
                // third word begins the next line. If the very first word alone is wider than the
                // label, the still-empty line is drawn before it.
                if (width > width()) {
                    double lineWidth = fontRenderer.getStringWidth(line);
                    // Each line is centered vertically on the label's middle and pushed down by
                    // sumY. Horizontally it is centered on the measured width of the line text,
                    // which includes the trailing suffix of its last word.
                    double yPos = y() + sumY + height() / 2 - height / 2;
                    fontRenderer.drawCenteredColoredText(line, x() + width() / 2 - lineWidth / 2, yPos, color());
                    width = 0;
                    index++;
                    width += stringWidth;
                    line = "";
                    sumY += height;
                }
                // The word is appended after any flush, so the word that overflowed opens the new
                // line rather than ending the old one.
                line += word + stringSite3(3182, 342615674763087L);
            }
            // A zero height is replaced by the measure of the site 4 string. This only affects the
            // last line's position and the returned total, since earlier lines were already placed
            // with the zero value.
            if (height == 0) {
                height = fontRenderer.getWidth(stringSite4(3183, 342615674763087L));
            }
            double stringWidth = fontRenderer.getStringWidth(line);
            double yPos = y() + sumY + height() / 2 - height / 2;
            fontRenderer.drawCenteredColoredText(line, x() + width() / 2 - stringWidth / 2, yPos, color());
            // The height consumed is returned truncated to int, and draw adds it to sumY for the
            // next piece.
            return (int) (height * (index + 1));
        } else {
            // Without the site 0 string the piece is a single line, centered the same way, and it
            // consumes one line height.
            double height = fontRenderer.getWidth(string);
            double stringWidth = fontRenderer.getStringWidth(string);
            double yPos = y() + sumY + height() / 2 - height / 2;

            fontRenderer.drawCenteredColoredText(string, x() + width() / 2 - stringWidth / 2, yPos, color());
            return (int) height;
        }
    }

    /**
     * Returns the string produced by a lazily linked call site held in CallLinker slot 0. On first
     * use the site is built by invoking the bootstrap handle with this class's lookup, a name and
     * the (int, long) String type. A LinkageError is stored instead of a site, so later calls
     * rethrow that same error rather than retry. Racing threads may both link, but keep retains
     * only the first stored result.
     */
    private static String stringSite0(int id, long key) {
        CallLinker linked = CallLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinker.keep(0, CallLinker.site(WrappedText.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedText.stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which CallLinker.site checked
            // against the target type. Anything thrown is rethrown unchanged through pass, without
            // wrapping.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static method of this class with the (Lookup, String, MethodType) CallSite
     * shape, the signature of bootstrap, and caches the handle or the failure in slot 1.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinker linked = CallLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinker.keep(1, MethodHandles.lookup().findStatic(WrappedText.class, "", WrappedText.bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError, so they can be
                // cached and rethrown like the linkage errors caught below.
                linked = CallLinker.keep(1, null, CallLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type every stringSite call site is linked with, matching their (int id, long key)
     * parameters and String result.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as stringSite0, with its own call site in slot 2; each site owns a separate
     * slot, so each links and caches independently.
     */
    private static String stringSite1(int id, long key) {
        CallLinker linked = CallLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinker.keep(2, CallLinker.site(WrappedText.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedText.stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Same as stringSite0, using slot 3.
     */
    private static String stringSite2(int id, long key) {
        CallLinker linked = CallLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinker.keep(3, CallLinker.site(WrappedText.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedText.stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Same as stringSite0, using slot 4.
     */
    private static String stringSite3(int id, long key) {
        CallLinker linked = CallLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinker.keep(4, CallLinker.site(WrappedText.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedText.stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Same as stringSite0, using slot 5.
     */
    private static String stringSite4(int id, long key) {
        CallLinker linked = CallLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinker.keep(5, CallLinker.site(WrappedText.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedText.stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Like bootstrapHandle0, but for the (Lookup, MutableCallSite, String, MethodType, Object[])
     * Object shape of invokeBootstrap, cached in slot 6. bootstrap uses it as the initial target
     * of every call site it creates.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinker linked = CallLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinker.keep(6, MethodHandles.lookup().findStatic(WrappedText.class, "", WrappedText.bootstrapType2()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinker.keep(6, null, CallLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallLinker.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType2() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same as stringSite0, using slot 7.
     */
    private static String stringSite5(int id, long key) {
        CallLinker linked = CallLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinker.keep(7, CallLinker.site(WrappedText.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedText.stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    /**
     * Same as stringSite0, using slot 8.
     */
    private static String stringSite6(int id, long key) {
        CallLinker linked = CallLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinker.keep(8, CallLinker.site(WrappedText.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedText.stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinker.pass(thrown);
        }
    }

    // Decodes the masked table entry selected by the key and caches the result in strings.
    private static int decodeIndex(long key) {
        // The top 18 bits of the key give the table index.
        int index = (int) (key >>> 46);
        // A filled cache slot returns at once, and so does a constants entry that is no longer a
        // String because it was already resolved.
        if (strings[index] != null) {
            return index;
        }

        Object entry = constants[index];
        if (!(entry instanceof String)) {
            return index;
        }

        int shift;
        // Bits 42 to 47 select an offset. The switch covers selectors 0 to 62, so only 63 reaches
        // the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            default:
                shift = 13;
                break;
            case 0:
                shift = 56;
                break;
            case 1:
                shift = 7;
                break;
            case 2:
                shift = 15;
                break;
            case 3:
                shift = 31;
                break;
            case 4:
                shift = 35;
                break;
            case 5:
                shift = 14;
                break;
            case 6:
                shift = 51;
                break;
            case 7:
                shift = 26;
                break;
            case 8:
                shift = 37;
                break;
            case 9:
                shift = 41;
                break;
            case 10:
                shift = 17;
                break;
            case 11:
                shift = 11;
                break;
            case 12:
                shift = 36;
                break;
            case 13:
                shift = 39;
                break;
            case 14:
                shift = 46;
                break;
            case 15:
                shift = 10;
                break;
            case 16:
                shift = 28;
                break;
            case 17:
                shift = 50;
                break;
            case 18:
                shift = 5;
                break;
            case 19:
                shift = 24;
                break;
            case 20:
                shift = 48;
                break;
            case 21:
                shift = 40;
                break;
            case 22:
                shift = 30;
                break;
            case 23:
                shift = 18;
                break;
            case 24:
                shift = 9;
                break;
            case 25:
                shift = 61;
                break;
            case 26:
                shift = 6;
                break;
            case 27:
                shift = 3;
                break;
            case 28:
                shift = 52;
                break;
            case 29:
                shift = 42;
                break;
            case 30:
                shift = 63;
                break;
            case 31:
                shift = 25;
                break;
            case 32:
                shift = 62;
                break;
            case 33:
                shift = 57;
                break;
            case 34:
                shift = 49;
                break;
            case 35:
                shift = 29;
                break;
            case 36:
                shift = 55;
                break;
            case 37:
                shift = 58;
                break;
            case 38:
                shift = 45;
                break;
            case 39:
                shift = 34;
                break;
            case 40:
                shift = 2;
                break;
            case 41:
                shift = 21;
                break;
            case 42:
                shift = 38;
                break;
            case 43:
                shift = 59;
                break;
            case 44:
                shift = 20;
                break;
            case 45:
                shift = 53;
                break;
            case 46:
                shift = 32;
                break;
            case 47:
                shift = 47;
                break;
            case 48:
                shift = 0;
                break;
            case 49:
                shift = 19;
                break;
            case 50:
                shift = 1;
                break;
            case 51:
                shift = 54;
                break;
            case 52:
                shift = 44;
                break;
            case 53:
                shift = 23;
                break;
            case 54:
                shift = 4;
                break;
            case 55:
                shift = 27;
                break;
            case 56:
                shift = 12;
                break;
            case 57:
                shift = 33;
                break;
            case 58:
                shift = 22;
                break;
            case 59:
                shift = 43;
                break;
            case 60:
                shift = 60;
                break;
            case 61:
                shift = 8;
                break;
            case 62:
                shift = 16;
        }

        int offset = shift;
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit groups are taken from the low 42 bits, highest group first, and each has
            // the offset subtracted and is wrapped back into 0 to 127.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }

        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The mask repeats every six characters. A zero mask value stops the loop, leaving
            // that character and all later ones unchanged.
            int value = mask[i % mask.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }

        // The result is cached under the same index, which is where resolveClass, resolveMethod
        // and resolveField read it after calling this method.
        strings[index] = new String(chars);
        return index;
    }

    /**
     * Runs on a call site's first invocation, with the call's arguments collected into args, whose
     * last element must be the long key. It binds the real member handle and installs it, cast to
     * the site type, as the site's target, so later calls bypass this method. It then performs the
     * current call through the same handle, spread over args.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite callSite, String methodName, MethodType type, Object[] args) {
        try {
            MethodHandle target = bindHandle(l, callSite, methodName, type, ((Long) args[(args.length - 1)]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // all exceptions need to be rethrown here
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping. T is inferred as an unchecked type
     * at the call, and the RuntimeException return type lets callers write throw so the compiler
     * sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Holds the outcome of one lazy linking step, either a value or the LinkageError it failed
     * with, in a fixed slot of cells.
     */
    private static final class CallLinker {
        /**
         * Nine slots: seven for the string call sites and two for the bootstrap handles.
         */
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so the first result stored wins. Every caller
         * gets that same instance back, even one whose own result lost the race.
         */
        static CallLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinker(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every access, so a slot that failed to link never
         * retries.
         */
        Object get() {
            if (error != null) throw error;
            else return value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type) and checks that it returned a
         * CallSite whose target has exactly the type in args[2]. Errors pass through, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle source, Object... args) {
            try {
                Object obj = source.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle source, Object... args) {
            try {
                if (source.type().parameterCount() < 2 || source.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(source.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError subclass chosen by exception kind. A
         * LinkageError already present as the cause is returned as is, and an unmatched kind
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) err = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) err = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) err = new NoSuchFieldError(cause.getMessage());
            // The cause attached is the original exception's cause when there is one, otherwise
            // the exception itself.
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        /**
         * The same unchecked rethrow as rethrowUnchecked, used by the stringSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }

    // The first character of the name selects the kind of member handle to create.
    private static MethodHandle bindHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name,
                                           MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            // Four characters select field access: instance getter, instance setter, static getter
            // and static setter, in the order handled below. Every other character resolves a
            // method.
            if (kind != '\u00d4' && kind != 'Y' && kind != '\u00ef' && kind != '\u00d0') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // One character gives a virtual handle and another a static one. Any other method
                // kind gets a special handle with the declaring class as the special caller.
                if (kind == '\u00ff') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == '\u00f4') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00d4') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == 'Y') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00ef') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // The call site passes the key as its last argument, but the member does not take it,
            // so a long parameter is dropped at that position. Example: a site of type (Object,
            // long) Object over a getter of type (Object) String becomes (Object, long) String,
            // which invokeBootstrap then casts to the site type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Creates a MutableCallSite of the requested type. Its initial target is invokeBootstrap, with
     * lookup, the site itself, the name and the type bound in front, and the call's own arguments
     * collected into an Object array. The site's first call therefore runs invokeBootstrap, which
     * replaces this target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The decoded entry holds the owner class, the method name and the parameter and return classes.
    private static Method resolveMethod(long longId) {
        // The entry is parsed only while it is still a string; once resolved, it is replaced by
        // the Method and returned directly at the end.
        int index = decodeIndex(longId);
        Object entry = constants[index];
        if (entry instanceof String) {
            String descriptor = strings[index];
            // Fields are separated by the character with code 8: the owner's class key in base 36,
            // the method name, each parameter type key and lastly the return type key, each key
            // followed by a separator.
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String methodName = descriptor.substring(start, end);
            // count ends as the number of separators after the name, which is the number of type
            // keys. Example: owner, name, A, B, R, each terminated, gives count 3 and
            // parameterCount 2, while owner, name, R gives count 1 and no parameters. The last
            // type key must be terminated too, or indexOf returns -1 and substring fails.
            int count = -1;
            int position = end;
            do {
                count++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount = count - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int cursor = end + 1;
            for (int i = 0; i < count; i++) {
                int next = descriptor.indexOf(8, cursor);
                // Every key is resolved into returnType in turn, so after the loop it holds the
                // last one, the return type; the earlier ones are also kept as parameters.
                returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                cursor = next + 1;
            }

            // First pass: the declared methods of the owner and of each superclass, matched
            // exactly on name, return type and parameter types, stopping after java.lang.Object.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    constants[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A class with no superclass, such as an interface, ends this pass after resolving
                // a fixed class entry.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(252701984216430L);
                    break;
                }
            }

            // Second pass: the interfaces of the owner and of each superclass, searched
            // recursively through findMethod. A null superclass is replaced by a fixed class entry
            // so the walk continues from that class.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            constants[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(252701984216430L);
                }
            }

            // No match in either pass is reported as a RuntimeException listing the owner, return
            // type, name and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    /**
     * Matches the name and the exact field type, checking only fields declared directly on the
     * class, not inherited ones.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    /**
     * Searches the class's own declared fields, then its interfaces depth first; superclasses are
     * left to the caller.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findField(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    // The decoded entry holds the owner class, the field name and the field class.
    private static Field resolveField(long longId) {
        int index = decodeIndex(longId);
        Object entry = constants[index];
        if (entry instanceof String) {
            String descriptor = strings[index];
            // Same layout as in resolveMethod but with a single type key, which runs to the end of
            // the string with no trailing separator.
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String fieldName = descriptor.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));

            // Each level checks its declared fields, then its interfaces through findField, before
            // moving to the superclass; the first match replaces the entry.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    constants[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findField(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            constants[index] = found;
                            return found;
                        }
                    }
                }

                // java.lang.Object is checked like any other class before the search gives up with
                // a RuntimeException naming the owner, type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                // A null superclass is replaced by a fixed class entry so the walk continues from
                // there.
                if (current == null) {
                    current = resolveClass(252701984216430L);
                }
            }
        }
        return (Field) entry;
    }

    private static Class resolveClass(long longId) {
        // The decoded string is passed to Class.forName, and the Class replaces the entry, so
        // later calls return the cached Class. A lookup failure becomes a RuntimeException
        // carrying only the message text.
        int index = decodeIndex(longId);
        Object entry = constants[index];
        Class type;

        try {
            if (entry instanceof String) {
                type = Class.forName(strings[index]);
                constants[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        type = (Class) entry;
        return type;
    }

    /**
     * Returns the first declared method with this name whose return type and every parameter type
     * are the identical Class objects; subtypes do not match.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (types[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Tries the class's declared methods, then each of its interfaces recursively in declaration
     * order, returning the first match.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }
}

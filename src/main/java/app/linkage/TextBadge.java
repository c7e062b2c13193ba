/*
 * Draws a small badge that shows a selection's joined value names as text, or an icon when the
 * label is empty, the pointer hovers or the attached task is active, and widens itself to fit text
 * longer than one character. The tooltip and icon strings come from five static helpers. Each
 * helper links a CallSite once through CallSiteLinkage, caches the outcome in an atomic slot and
 * invokes the site's target with an int and a long key. createCallSite builds a MutableCallSite
 * whose first call resolves a field or method from the slot tables, then repoints the site at it.
 * Resolved classes, fields and methods replace their slot strings, so later lookups reuse them.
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

public class TextBadge extends Task2 {
    /**
     * Created once in the constructor and never reassigned, so it is never null; render reads its
     * active state each frame to choose the icon, the tooltip and the fixed width.
     */
    private final BackgroundTask model;
    private boolean highlighted;
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
    /**
     * Text and icon color used when the source is ready; null means render falls back to
     * ColorUtils.getDefaultColor() on every frame.
     */
    Color fillColor4;
    private Selection source;
    private Color tint = new Color(255,255,255, 100);

    /**
     * Fill alpha for the badge background while the source is ready; a source that is not ready
     * always uses 0x11 instead, whatever this is set to.
     */
    private int alpha = 0x33;


    /**
     * The listener is registered with this badge before the model is built, and the model receives
     * both this badge and the selection.
     */
    public TextBadge(Selection f, Color fillColor4) {
        this.fillColor4 = fillColor4;
        this.source = f;
        addListener(new TextBadgeListener(this));
        model = new NoOpTask(this, f, null);
    }

    public TextBadge(Selection f) {
        this(f, null);
    }

    public BackgroundTask getModel() {
        return model;
    }

    /**
     * Package-level static accessor giving the same object as getModel without needing an instance
     * method call.
     */
    static BackgroundTask modelOf(TextBadge badge) {
        return badge.model;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }


    @Override
    public double getBaseWidth() {
        return 10;
    }
    @Override
    public double getBaseHeight() {
        return 10;
    }

    @Override
    public void update() {

    }

    @Override
    public void reset() {

    }

    public boolean isHighlighted() {
        return highlighted;
    }
    /**
     * Reports whether the model is active, not whether a model exists, since the model is always
     * present after construction.
     */
    public boolean hasModel() {
        return this.model.isActive();
    }
    @Override
    public void refresh() {

    }


    @Override
    public void render() {
        // The label may be null or empty; both cases are treated the same below and lead to the
        // icon branch instead of text.
        String label = source.joinValueNames();
        // Text is measured with the same painter that later draws it, so the width set from
        // textLength matches the drawn string.
        Painter painter = getPainter(0.9);
        double  textHeight = painter.getTextHeight(label);
        double  textLength = painter.getTextWidth(label);

        Color fillColor = fillColor4 == null ? ColorUtils.getDefaultColor() : fillColor4;

        // Highlight wins over readiness: a highlighted badge uses the highlight text color even
        // when the source is not ready.
        Color color = highlighted ? Defaults.highlightTextColor : source.isReady() ? fillColor : Defaults.mutedColor;

        // Integer division gives 4, so icons are drawn at 4 * 1.5 = 6 units square and offset 2
        // units down from the top.
        float cornerRadius = 8 / 2;
        // Uses the width as it stood on entry, before any setWidth call below; for example a width
        // of 30 gives 24 and places the icon at x + 12, while the base width of 10 gives 4 and
        // places it at x + 2.
        float fixLength = getWidth() != 10 ?  (float)getWidth() - 6 : cornerRadius;
        // An active model forces the icon layout at base width, even when a text label is
        // available.
        if ( model.isActive()) {
            setWidth(10);
            setTooltip(callSite0(4652, 313571624197443L));
        } else {
            // A non-empty label keeps whatever width the previous frame set here; only an empty
            // label resets it.
            if (label == null || label.length() < 1) {
                setWidth(10);
            }
            setTooltip(callSite1(4653, 313571624197443L));
        }
        // Hover or an active model draws the icon branch before the label is checked, so text is
        // shown only when neither holds.
        if (isHovered() || model.isActive()) {
            Color bg =new Color(255,255, 255, source.isReady()  ?  alpha : 0x11);

            Draw.drawRect(getX(), getY(), getWidth(), getHeight(),
                    bg
            );
            // Highlighting does not change the icon color in this branch, unlike the empty-label
            // branch below.
            Color txtColor =   source.isReady() ? fillColor :  Defaults.idleIconColor;
            // Chooses between two icon strings by model state; the string is fetched through a
            // linked call site on every frame.
            TextureDraw.drawTextureSized(txtColor,  (float) getX()  + fixLength / 2, (float) getY() + cornerRadius / 2,
                    model.isActive() ? callSite3(4654, 313571624197443L) : callSite4(4655, 313571624197443L),
                    cornerRadius * 1.5f, cornerRadius* 1.5f,
                    false);
        } else if (label == null || label.length() < 1) {
            Color bg =new Color(255,255, 255, source.isReady() ? alpha : 0x11);

            // Highlight replaces the translucent white fill with the highlight fill color.
            Draw.drawRect(getX(), getY(), getWidth(), getHeight(), highlighted ? Defaults.highlightFillColor : bg);
            Color txtColor = highlighted ? Defaults.highlightIconColor : source.isReady() ? fillColor : Defaults.mutedColor;
            TextureDraw.drawTextureSized(txtColor,  (float) getX()  + fixLength / 2, (float) getY() + cornerRadius / 2,
                    callSite2(4656, 313571624197443L), cornerRadius * 1.5f, cornerRadius* 1.5f,
                    false);
        } else {
            // Built before the width branch so both single-character and wider badges share one
            // fill.
            Color fillAlpha = highlighted ? Defaults.highlightFillColor : new Color(255,255, 255, source.isReady() ? alpha : 0x11);

            // One character fits inside the base width; longer labels widen to the measured text
            // plus 5, for example a text width of 40 gives 45.
            if (label.length() == 1) {
                setWidth(10);
                Draw.drawRect(getX(), getY(), getWidth(), getHeight(), fillAlpha);
            } else {
                setWidth(textLength + 5);
                Draw.drawRect(getX(), getY(), getWidth(), getHeight(), fillAlpha);
            }
            // Centers the text vertically: a height of 10 and a text height of 6 put the baseline
            // origin at y + 2.
            double y = getY() + getHeight() / 2 - textHeight / 2;
            double x = getX() + getWidth() / 2;

            painter.drawCenteredString(label, x,
                    y,color);
        }
    }

    /**
     * Slot table for reflective lookups: a String entry is unresolved, and resolveClass,
     * resolveField and resolveMethod replace it with the Class, Field or Method they find.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Per-slot decoded strings filled lazily by slotIndex; a non-null entry means the slot was
     * already decoded and is not decoded again.
     */
    private static final String[] decoded = new String[5];

    static {
        // Runs after the two arrays above are created, since static initializers run in textual
        // order; any lookup before this would see empty slots.
        initTable();
    }

    /**
     * Links cell 0 on first use and reuses it afterwards; the target must have type (int, long)
     * String because invokeExact needs an exact match, and any failure is rethrown unchanged
     * through pass.
     */
    private static String callSite0(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // site checks that the returned CallSite's target type equals bootstrapType1, so
                // the invokeExact below cannot fail on type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached like a success, so every later call rethrows the same
                // error from get instead of retrying the link.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Shared by all five call-site helpers; cell 1 caches the bootstrap handle or the error from
     * finding it.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextBadge.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching LinkageError subtypes so the cell
                // can cache them in one error field.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: a Lookup, a name and a MethodType, returning a CallSite.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] cls = new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, cls);
    }

    /**
     * Signature every call-site target must have: an int and a long in, a String out.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] cls = new Class[] {
            Integer.TYPE,
            Long.TYPE
        };
        return MethodType.methodType(String.class, cls);
    }

    /**
     * Same linking pattern as callSite0 but cached in cell 2.
     */
    private static String callSite1(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Same linking pattern as callSite0 but cached in cell 3.
     */
    private static String callSite2(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Same linking pattern as callSite0 but cached in cell 4.
     */
    private static String callSite3(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Same linking pattern as callSite0 but cached in cell 5; cell 1 is taken by bootstrapHandle0
     * and cell 6 by bootstrapHandle1.
     */
    private static String callSite4(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Slot 1 is preset to the primitive int class, since Class.forName cannot load primitives;
     * setting decoded[1] too makes slotIndex return early for it.
     */
    private static void initTable() {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        decoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per cell index.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven cells: 0 and 2 to 5 for the call-site helpers, 1 and 6 for the bootstrap handles.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;

        CallSiteLinkage(Object value, LinkageError value2) {
            this.value = value;
            this.error = value2;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; a thread that loses the race
         * discards its own result and returns the one already stored, so every caller sees the
         * same outcome.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return (CallSiteLinkage) cells.get(n);
        }

        /**
         * Throws the cached error on every call when linking failed; otherwise returns the linked
         * object.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals args[2]; the WrongMethodTypeException and ClassCastException raised
         * inside the try are caught below and wrapped in BootstrapMethodError, while Errors pass
         * through unchanged.
         */
        static Object site(MethodHandle methodHandle,  Object... args) {
            try {
                Object result = methodHandle.invokeWithArguments(args);
                if (result instanceof CallSite) {
                if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Accepts only a handle taking at least two arguments with a Lookup first; its result is
         * passed through an identity handle of the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle methodHandle,  Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
        } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception becomes
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            Throwable th = ex.getCause();
            if (th instanceof LinkageError) {
                return (LinkageError) th;
        }            IncompatibleClassChangeError er = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
            er = new IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof NoSuchMethodException) {
            er = new NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof NoSuchFieldException) {
            er = new NoSuchFieldError(ex.getMessage());
        }
            // Chains the original cause when there is one, else the reflective exception itself,
            // so the stack trace of the failure is kept.
            Throwable cause = ex.getCause();
            if (cause == null) {
                cause = ex;
            }
            er.initCause(cause);
            return er;
        }

        /**
         * The cast to a type variable is unchecked, so a checked Throwable leaves here without
         * being declared; the RuntimeException return type only lets callers write throw pass(...)
         * to end a method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass, used by invokeBootstrap.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * A String slot is loaded by name from its decoded text and replaced by the Class; an already
     * resolved slot is returned as is.
     */
    private static Class resolveClass(long j) {
        Class cls = null;
        int slotIndex = slotIndex(j);
        Object obj = resolved[slotIndex];
        try {
            if (obj instanceof String) {
                Class cls2 = Class.forName(decoded[slotIndex]);
                resolved[slotIndex] = cls2;
                return cls2;
            }
        } catch (Exception e) {
            // Keeps only the exception text; the original exception is not attached as a cause.
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj;
        return cls;
    }

    /**
     * Decoded text holds the owner class key, the field name and the field type key, separated by
     * backspace characters, with both keys in base 36.
     */
    private static Field resolveField(long j) {
        int slotIndex = slotIndex(j);
        Object obj = resolved[slotIndex];
        if (obj instanceof String) {
            String str = decoded[slotIndex];
            int indexOf = str.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            int i = indexOf + 1;
            int indexOf2 = str.indexOf('\b', i);
            String substring = str.substring(i, indexOf2);
            int i2 = indexOf2 + 1;
            Class cls2 = resolveClass(Long.parseLong(str.substring(i2), 36));
            Class cls3 = cls;
        // Searches the class, then its interfaces recursively, then repeats on each superclass;
        // reaching Object without a match throws.
        while (true) {
            Field findField = findField(cls3, substring, cls2);
            if (findField != null) {
                    resolved[slotIndex] = findField;
                    return findField;
                }
                Class[] interfaces = cls3.getInterfaces();
                if (interfaces != null) {
                    for (int i3 = 0; i3 < interfaces.length; i3++) {
                        Field findFieldInInterfaces = findFieldInInterfaces(interfaces[i3], substring, cls2);
                        if (findFieldInInterfaces != null) {
                            resolved[slotIndex] = findFieldInInterfaces;
                            return findFieldInInterfaces;
                        }
                    }
                }
                if (cls3.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(cls2.getName()).append(' ').append(substring);
                    throw new RuntimeException(stringBuffer.toString());
                }
                Class superclass = cls3.getSuperclass();
                // A class with no superclass, such as an interface, continues the walk from the
                // class held in a fixed slot instead of stopping.
                if (superclass == null) {
                    superclass = resolveClass(218388839938431L);
                }
                cls3 = superclass;
            }
        }
        return (Field) obj;
    }

    // Decodes the slot's string once, keyed by bits of the given value, and caches it.
    private static int slotIndex(long j) {
        int i = (int) (j >>> 46);
        if (decoded[i] != null) {
            return i;
        }
        Object obj = resolved[i];
        // Slots already holding a resolved object need no decoding.
        if (!(obj instanceof String)) {
            return i;
        }
        int i2 = 0;
        int i3 = (int) ((j >>> 42) & 63);
        switch (i3) {
            case 0:
                i2 = 33;
                break;
            case 1:
                i2 = 4;
                break;
            case 2:
                i2 = 51;
                break;
            case 3:
                i2 = 3;
                break;
            case 4:
                i2 = 8;
                break;
            case 5:
                i2 = 46;
                break;
            case 6:
                i2 = 39;
                break;
            case 7:
                i2 = 55;
                break;
            case 8:
                i2 = 7;
                break;
            case 9:
                i2 = 15;
                break;
            case 10:
                i2 = 48;
                break;
            case 11:
                i2 = 0;
                break;
            case 12:
                i2 = 9;
                break;
            case 13:
                i2 = 29;
                break;
            case 14:
                i2 = 62;
                break;
            case 15:
                i2 = 43;
                break;
            case 16:
                i2 = 18;
                break;
            case 17:
                i2 = 53;
                break;
            case 18:
                i2 = 59;
                break;
            case 19:
                i2 = 45;
                break;
            case 20:
                i2 = 47;
                break;
            case 21:
                i2 = 22;
                break;
            case 22:
                i2 = 34;
                break;
            case 23:
                i2 = 5;
                break;
            case 24:
                i2 = 31;
                break;
            case 25:
                i2 = 28;
                break;
            case 26:
                i2 = 49;
                break;
            case 27:
                i2 = 19;
                break;
            case 28:
                i2 = 40;
                break;
            case 29:
                i2 = 14;
                break;
            case 30:
                i2 = 11;
                break;
            case 31:
                i2 = 27;
                break;
            case 32:
                i2 = 42;
                break;
            case 33:
                i2 = 26;
                break;
            case 34:
                i2 = 20;
                break;
            case 35:
                i2 = 21;
                break;
            case 36:
                i2 = 35;
                break;
            case 37:
                i2 = 61;
                break;
            case 38:
                i2 = 38;
                break;
            case 39:
                i2 = 54;
                break;
            case 40:
                i2 = 41;
                break;
            case 41:
                i2 = 12;
                break;
            case 42:
                i2 = 1;
                break;
            case 43:
                i2 = 32;
                break;
            case 44:
                i2 = 6;
                break;
            case 45:
                i2 = 16;
                break;
            case 46:
                i2 = 63;
                break;
            case 47:
                i2 = 36;
                break;
            case 48:
                i2 = 37;
                break;
            case 49:
                i2 = 2;
                break;
            case 50:
                i2 = 17;
                break;
            case 51:
                i2 = 25;
                break;
            case 52:
                i2 = 30;
                break;
            case 53:
                i2 = 52;
                break;
            case 54:
                i2 = 24;
                break;
            case 55:
                i2 = 44;
                break;
            case 56:
                i2 = 50;
                break;
            case 57:
                i2 = 13;
                break;
            case 58:
                i2 = 56;
                break;
            case 59:
                i2 = 58;
                break;
            case 60:
                i2 = 10;
                break;
            case 61:
                i2 = 23;
                break;
            case 62:
                i2 = 60;
                break;
            default:
                i2 = 57;
                break;
        }
        int[] iArr = new int[6];
        for (int i4 = 0; i4 < 6; i4++) {
            int i5 = ((int) ((j >>> (7 * (5 - i4))) & 127)) - i2;
            if (i5 < 0) {
                i5 += 128;
            }
            iArr[i4] = i5;
        }
        char[] charArray = ((String) obj).toCharArray();
        // Each character is XORed with the key value at its position modulo 6; a key value of 0
        // stops the loop, leaving the rest of the characters unchanged.
        for (int i6 = 0; i6 < charArray.length; i6++) {
            int i7 = iArr[i6 % iArr.length];
            if (i7 == 0) {
                break;
            }
            charArray[i6] = (char) (charArray[i6] ^ i7);
        }
        decoded[i] = new String(charArray);
        return i;
    }

    /**
     * Matches on both name and exact field type, so a field with the right name but another type
     * is skipped.
     */
    private static Field findField(Class cls, String str, Class cls2) {
        Field[] declaredFields = cls.getDeclaredFields();
        int length = declaredFields.length;
        for (int i = 0; i < length; i++) {
            Field field = declaredFields[i];
            if (field.getName().equals(str) && field.getType() == cls2) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first over the interface hierarchy, checking each interface's own fields before its
     * super-interfaces.
     */
    private static Field findFieldInInterfaces(Class cls, String str, Class cls2) {
        Field findField = findField(cls, str, cls2);
        if (findField != null) {
            return findField;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field findFieldInInterfaces = findFieldInInterfaces(interfaces[i], str, cls2);
                if (findFieldInInterfaces != null) {
                    return findFieldInInterfaces;
                }
            }
        }
        return null;
    }

    /**
     * Decoded text holds the owner class key and the method name, then type keys each ended by a
     * backspace; the last type is the return type and the ones before it are the parameters.
     */
    private static Method resolveMethod(long j) {
        int slotIndex = slotIndex(j);
        Object obj = resolved[slotIndex];
        if (obj instanceof String) {
            String str = decoded[slotIndex];
            int indexOf = str.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            int i = indexOf + 1;
            int indexOf2 = str.indexOf('\b', i);
            String substring = str.substring(i, indexOf2);
            // Counts the type entries that follow the method name.
            int i2 = -1;
            int i3 = indexOf2;
            do {
                i2++;
                i3++;
            } while ((i3 = str.indexOf('\b', i3)) > -1);
            Class[] clsArr = new Class[i2 - 1];
            Class cls2 = null;
            int i4 = indexOf2 + 1;
            for (int i5 = 0; i5 < i2; i5++) {
                int indexOf4 = str.indexOf('\b', i4);
                // cls2 ends up holding the last entry, the return type, because it is overwritten
                // on every pass.
                cls2 = resolveClass(Long.parseLong(str.substring(i4, indexOf4), 36));
                if (i5 < clsArr.length) {
                    clsArr[i5] = cls2;
                }
                i4 = indexOf4 + 1;
            }
            Class cls3 = cls;
        // Walks only the superclass chain first, checking declared methods of each class.
        while (true) {
            Method findMethod = findMethod(cls3, substring, cls2, clsArr.length, clsArr);
            if (findMethod != null) {
                    resolved[slotIndex] = findMethod;
                    return findMethod;
                }
                if (cls3.getName().equals("java.lang.Object")) {
                    break;
                }
                cls3 = cls3.getSuperclass();
                if (cls3 == null) {
                    resolveClass(218388839938431L);
                    break;
                }
            }
            Class cls4 = cls;
        // Second walk checks the interfaces of each class up the chain, reached only when no class
        // declares the method.
        while (true) {
            Class[] interfaces = cls4.getInterfaces();
            if (interfaces != null) {
                    for (int i6 = 0; i6 < interfaces.length; i6++) {
                        Method findMethodInInterfaces = findMethodInInterfaces(interfaces[i6], substring, cls2, clsArr.length, clsArr);
                        if (findMethodInInterfaces != null) {
                            resolved[slotIndex] = findMethodInInterfaces;
                            return findMethodInInterfaces;
                        }
                    }
                }
                if (cls4.getName().equals("java.lang.Object")) {
                    break;
                }
                cls4 = cls4.getSuperclass();
                if (cls4 == null) {
                    cls4 = resolveClass(218388839938431L);
                }
            }
            // Builds a message listing the owner, return type, name and parameter types before
            // failing.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(cls2.getName()).append(' ').append(substring).append('(');
            int i7 = 0;
            while (i7 < clsArr.length) {
                stringBuffer.append(clsArr[i7].getName());
                if (i7 + 1 < clsArr.length) {
                    stringBuffer.append(", ");
                }
                i7++;
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) obj;
    }

    /**
     * Requires the same name, the exact return type and identical parameter types in order; a
     * method with the same name but another count or type is skipped.
     */
    private static Method findMethod(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        Method[] declaredMethods = cls.getDeclaredMethods();
        int length = declaredMethods.length;
        for (int i2 = 0; i2 < length; i2++) {
            Method method = declaredMethods[i2];
        if (method.getName().equals(str) && method.getReturnType() == cls2) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == i) {
                    int i3 = 0;
                    while (true) {
                        if (i3 >= i) {
                            return method;
                        }
                        if (parameterTypes[i3] != clsArr[i3]) {
                            break;
                        }
                        i3++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the interface itself first, then its super-interfaces depth first.
     */
    private static Method findMethodInInterfaces(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        Method findMethod = findMethod(cls, str, cls2, i, clsArr);
        if (findMethod != null) {
            return findMethod;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i2 = 0; i2 < interfaces.length; i2++) {
                Method findMethodInInterfaces = findMethodInInterfaces(interfaces[i2], str, cls2, i, clsArr);
                if (findMethodInInterfaces != null) {
                    return findMethodInInterfaces;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site: resolves the target from the trailing long key,
     * repoints the call site at it so later calls go straight there, then completes this call with
     * the collected arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] objArr) {
        try {
            MethodHandle handle = resolveHandle(lookup, mutableCallSite, str, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return (Object) handle.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * The initial target gathers the call's arguments into an Object[] and prepends the lookup,
     * the site itself, the name and the type, so the bootstrap sees everything it needs to relink.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, str, methodType}), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message has the name and the method type, with the original exception attached
            // as the cause.
            sb.append("").append(" : ").append(str).append(" : ").append(methodType.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Cell 6 caches the handle for the static method whose type is given by bootstrapType2, or the
     * failure to find it.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(TextBadge.class, "", bootstrapType2()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list that createCallSite's collector produces: lookup, site, name,
     * type and the Object[] of call arguments.
     */
    private static MethodType bootstrapType2() {
        Class<?>[] cls = new Class[] {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, cls);
    }

    /**
     * The first character of the name picks the kind of handle: 'T', 'q', 'P' and 186 give field
     * getter, setter, static getter and static setter, while 214 gives a virtual method, 220 a
     * static method, and any other a special invocation.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long j) {
        char charAt = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle findGetter;
            if (charAt == 'T' || charAt == 'q' || charAt == 'P' || charAt == 186) {
                field = resolveField(j);
                Class<?> declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (charAt == 'T') {
                    findGetter = lookup.findGetter(declaringClass, name, type);
                } else if (charAt == 'q') {
                    findGetter = lookup.findSetter(declaringClass, name, type);
                } else {
                    findGetter = charAt == 'P' ? lookup.findStaticGetter(declaringClass, name, type) : lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(j);
                Class<?> declaringClass2 = method.getDeclaringClass();
                String name2 = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == 214) {
                    findGetter = lookup.findVirtual(declaringClass2, name2, methodType2);
                } else if (charAt == 220) {
                    findGetter = lookup.findStatic(declaringClass2, name2, methodType2);
                } else {
                    findGetter = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // Adds a dummy long parameter at the last position so the handle accepts the key
            // argument that every call passes and ignores it.
            return MethodHandles.dropArguments(findGetter, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    /**
     * Returns its argument unchanged.
     */
    private static GameException passThrough(GameException gameException) { return gameException; }
    }

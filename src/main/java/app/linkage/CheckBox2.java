/*
 * A check-box widget that keeps a label and an on/off flag, draws a frame with the label beside a
 * 12x12 box that shows a tick image when on, and converts both values to and from a Gson
 * JsonObject. Its string literals come from the lookupStringN helpers. Each helper builds one call
 * site through bootstrapHandle on first use, caches it in its own slot of CallSiteLinker.cells,
 * and calls it with an (int, long) pair. A second path, bootstrapSite and bootstrapDispatch,
 * installs a MutableCallSite whose first call turns a long key into a field or method through
 * resolveField or resolveMethod, then rebinds the site to that member. The resolvers share
 * resolvedCache and strings, two five-slot arrays indexed by the top bits of the key; a String
 * entry in resolvedCache means not yet resolved and is replaced by the Class, Method or Field once
 * found.
 */
package app.linkage;

import com.google.gson.JsonObject;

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

public class CheckBox2 extends ShadowBox implements Activatable {

    /**
     * Checked state; starts true, is flipped by reset, is read by draw to decide whether to paint
     * the tick, and is written out by toJson.
     */
    private boolean enabled = true;
    private String label2;
    /**
     * Supplies the frame colour in draw and is also handed to the inner box's BoundListener.
     */
    private final RenderState theme;

    /**
     * Returns the raw label, the same value toString gives; it can be null, which is why draw
     * checks for null before painting text.
     */
    public String getLabel3() {
        return label2;
    }

    /**
     * Adds this widget, then the 12x12 inner box, then an empty text element to the container, so
     * the container receives them in that order.
     */
    public CheckBox2(Container3 container, String label2, RenderState theme) {
        super("", false);
        this.theme = theme;
        this.label2 = label2;
        setRegion(new CellLayout2(2, 10, 1, 1, new Insets(0, 0, 0, 0)));
        setWidth(12);
        // The container's own listener is attached before this widget's StepListener, so it is
        // registered first.
        addListener(container.getListener());
        addListener(new StepListener(this));
        // The inner box gets a looked-up label and its own BoundListener, which is given both this
        // widget and the theme.
        ShadowBox check = new ShadowBox(lookupString10(4720,298629894454358L), true);
        check.setWidth(12);
        check.setHeight(12);
        check.addListener(new BoundListener(this, theme));
        container.add(this);
        container.add(check);
        TextElement text = new TextElement("", IntConstants.ZERO, 1.0);
        text.setSpacing(2);
        container.add(text);
    }

    @Override
    public void setActive(boolean active) {
        // Sets the flag directly, so unlike reset the result does not depend on the previous
        // state.
        this.enabled = active;
    }

    @Override
    public boolean isActive() {
        return this.enabled;
    }

    @Override
    public void reset() {
        // Flips the flag instead of clearing it, so two calls restore the start: true becomes
        // false, then true again.
        this.enabled = !this.enabled;
    }

    @Override
    public String toString() {
        return label2;
    }

    /**
     * Draws the check box.
     */
    @Override
    public void draw(boolean selected) {
        // The superclass draws first, so the frame, label and box below are painted over whatever
        // it drew.
        super.draw(selected);
        TextRenderer2 renderer = StateFacade.getProgramView();
        String s = label2;
        double left = getX();
        double top = getY();
        double right = getX() + getWidth();
        double bottom = getY() + getHeight();
        // Highlighted widgets use a darker shade of the theme colour; otherwise the theme colour
        // is used as is.
        Color color = isHighlighted() ? theme.getColor().darker() : theme.getColor();

        GlDraw.drawRect(left, top, right, bottom, color);
        // Sets the GL current colour to opaque white so later drawing does not pick up whatever
        // colour the rectangle call left set.
        GL11.glColor4d(1, 1, 1, 1);

        if (s != null) {
            // The label starts 15 units right of the left edge, just past the 12-wide box, and is
            // drawn at half scale with colour -1, an int with all bits set.
            renderer.drawStringScaled(s, getX() + 15, getY() + 4, -1, .5);
        }

        // The outer 12x12 square is filled with ARGB 0x50000000, a translucent black; the next
        // quad, inset by 2 on every side, is 8x8 and uses -0x1000000, which is 0xFF000000, opaque
        // black.
        GlDraw.drawQuadDoubleArgb(getX(), getY(), getX() + 12, getY() + 12, 0x50000000);
        GlDraw.drawQuadDoubleArgb(getX() + 2, getY() + 2, getX() + 10, getY() + 10, -0x1000000);
        // Only an active box gets the white outline and the 8x8 texture, both placed at the same
        // 2-unit inset as the inner quad.
        if (isActive()) {
            GlDraw.drawRect(getX() + 2, getY() + 2, getX() + 10, getY() + 10, Color.WHITE);
            TextureDraw.drawTextureSized(Color.BLACK, (float) getX() + 2.0F, (float) getY() + 2.0F,
                    lookupString0(4721,298629894454358L), 8, 8, false);
        }

    }

    /**
     * Convert json to this.
     */
    public void fromJson(JsonObject json) {
        try {
            // Each key is fetched through two separate lookup helpers. The label is replaced only
            // when its key is present, so a missing key leaves the current label unchanged.
            if (json.get(lookupString4(4725,298629894454358L)) != null) {
                label2 = json.get(lookupString5(4726,298629894454358L)).getAsString();
                // A label that starts with the looked-up prefix is split on the looked-up
                // separator, and the piece after the first separator is Base64-decoded. The
                // payload therefore must not contain the separator itself, or later pieces are
                // lost.
                if (label2.startsWith(lookupString6(4727,298629894454358L)))
                    label2 = ConstantDecoder.decodeBase64(label2.split(lookupString7(4728,298629894454358L))[1]);
            }
            if (json.get(lookupString8(4729,298629894454358L)) != null) {
                // The flag is overwritten only when its key is present; otherwise the current
                // value is kept.
                enabled = json.get(lookupString9(4730,298629894454358L)).getAsBoolean();
            }
        } catch (GameException badStuff) {
            // Only GameException passes through passException; any other exception from the Gson
            // accessors leaves the method without passing through this handler.
            throw passException(badStuff);
        }

    }

    /**
     * Returns its argument unchanged so the caller can write it as a throw expression.
     */
    private static GameException passException(GameException e) {
        return e;
    }

    /**
     * Convert this to json.
     */
    public JsonObject toJson() {
        // A fresh object is built on every call, so callers may change the result freely.
        JsonObject dataRoot = new JsonObject();
        // The label is stored as a looked-up prefix followed by its Base64 form, which lets
        // fromJson detect encoded labels by their prefix.
        String text = lookupString1(4722,298629894454358L) + ConstantDecoder.encodeBase64(label2);
        dataRoot.addProperty(lookupString2(4723,298629894454358L), text);
        // The flag is stored as a JSON boolean, matching getAsBoolean in fromJson.
        dataRoot.addProperty(lookupString3(4724,298629894454358L), enabled);

        return dataRoot;
    }

    /**
     * Holds the outcome of one lazy link, either a value or a LinkageError, so a failed link fails
     * the same way on every later use through get.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Turns a reflective failure into a LinkageError. A cause that is already a LinkageError
         * is returned as is. Otherwise the checks run in order and the last match wins, with
         * IncompatibleClassChangeError as the default; for example, a NoSuchFieldException with no
         * cause becomes a NoSuchFieldError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                result = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                result = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                result = new NoSuchFieldError(ex.getMessage());
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * Runs a bootstrap handle and checks that the result is a CallSite whose target type
         * equals the MethodType passed as the third argument. Errors propagate unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle hostClassLookup, Object... bootstraphArgs) {
            try {
                Object result = hostClassLookup.invokeWithArguments(bootstraphArgs);
                if (!((result instanceof CallSite)))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(bootstraphArgs[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires the bootstrap handle to take at least two parameters with a Lookup first, then
         * casts its result to the class given as the third argument through an identity handle.
         */
        static Object constant(MethodHandle hostClassLookup, Object... bootstraphArgs) {
            try {
                if (hostClassLookup.type().parameterCount() < 2
                        || hostClassLookup.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object result = hostClassLookup.invokeWithArguments(bootstraphArgs);
                return MethodHandles.identity((Class<?>) bootstraphArgs[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Throws any Throwable without declaring it. Under erasure the cast to T does nothing at
         * run time, so the original exception escapes unchanged; the RuntimeException return type
         * only lets callers write "throw pass(e)".
         */
        static <
                T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }

        /**
         * compareAndSet installs the new holder only if the slot is still empty, and the slot is
         * then read back. Threads that race therefore all use the first holder stored, and the
         * others are discarded.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a stored link failure instead of returning a value, so callers never see a null
         * handle from a failed link.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Thirteen slots: 0 holds the dispatch handle, 2 holds the bootstrap handle, and 1 plus 3
         * to 12 hold the call sites of the eleven lookupString helpers.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);
    }

    // Creates a call site whose first invocation resolves and binds the real target.
    private static CallSite bootstrapSite(MethodHandles.Lookup caller, String descriptorString, MethodType type) {
        // The first target is the dispatch handle with caller, site, descriptor and type bound in
        // front and every call argument collected into one Object[]. Cast to the site type, it
        // sends the first call to bootstrapDispatch.
        MutableCallSite csite = new MutableCallSite(type);
        try {
            csite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, csite, descriptorString, type),
                    type));
            return csite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptorString)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The last call argument must be the Long key naming the member. The site is rebound before
     * the current call is made, so later calls skip linking even if this first invocation throws;
     * the call is then made by spreading the collected arguments.
     */
    private static Object bootstrapDispatch(MethodHandles.Lookup caller, MutableCallSite csite,
            String descriptorString, MethodType type, Object[] args) {
        try {
            MethodHandle target = linkMember(caller, csite, descriptorString, type,
                    (Long) args[args.length - 1]);
            csite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Same unchecked rethrow as CallSiteLinker.pass, used for failures during first-call linking.
     */
    private static <
            T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The first descriptor character picks the member kind: 'F', 'o', 'i' and 'X' give an instance
     * getter, instance setter, static getter and static setter. 'ë' gives a virtual method, 'ã' a
     * static method, and any other character a special lookup with the owner as caller. A trailing
     * long parameter is then dropped, so the member ignores the key that the site passes last.
     */
    private static MethodHandle linkMember(MethodHandles.Lookup caller, MutableCallSite csite,
            String descriptorString, MethodType type, long encoded) {
        char tag = descriptorString.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle member;
            if (tag == 'F' || tag == 'o' || tag == 'i' || tag == 'X') {
                field = resolveField(encoded);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> valueType = field.getType();

                if (tag == 'F')
                    member = caller.findGetter(owner, name, valueType);
                else if (tag == 'o')
                    member = caller.findSetter(owner, name, valueType);
                else if (tag == 'i')
                    member = caller.findStaticGetter(owner, name, valueType);
                else
                    member = caller.findStaticSetter(owner, name, valueType);
            } else {
                method = resolveMethod(encoded);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (tag == 'ë')
                    member = caller.findVirtual(owner, name, mType);
                else if (tag == 'ã')
                    member = caller.findStatic(owner, name, mType);
                else
                    member = caller.findSpecial(owner, name, mType, owner);
            }
            // The long is inserted at the last position of the site type. For example, a site of
            // type (Object,long)void over a member of type (Object)void drops index 1 and gets
            // back (Object,long)void.
            return MethodHandles.dropArguments(member, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member being linked and the exception
            // text; the exception itself is not attached as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString()
                            : (method != null ? method.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Decodes the entry whose index sits in the top bits of the key and caches the decoded string.
    private static int decodeEntry(long encoded) {
        // The index is the key's bits from 46 upward and must be below MODULO. An entry already
        // decoded, or already replaced by a resolved object, is returned without work.
        int index = (int) (encoded >>> 46);
        if (strings[index] != null)
            return index;
        if (!((resolvedCache[index] instanceof String)))
            return index;
        // Bits 42 to 47 form a 6-bit selector for the base; cases 0 to 62 are listed, so the
        // default arm is taken only for 63.
        int rot = (int) ((encoded >>> 42) & 63);
        int base;
        switch (rot) {
            case 0:
                base = 46;
                break;
            case 1:
                base = 16;
                break;
            case 2:
                base = 55;
                break;
            case 3:
                base = 25;
                break;
            case 4:
                base = 47;
                break;
            case 5:
                base = 52;
                break;
            case 6:
                base = 30;
                break;
            case 7:
                base = 12;
                break;
            case 8:
                base = 36;
                break;
            case 9:
                base = 50;
                break;
            case 10:
                base = 28;
                break;
            case 11:
                base = 5;
                break;
            case 12:
                base = 21;
                break;
            case 13:
                base = 45;
                break;
            case 14:
                base = 29;
                break;
            case 15:
                base = 1;
                break;
            case 16:
                base = 2;
                break;
            case 17:
                base = 19;
                break;
            case 18:
                base = 0;
                break;
            case 19:
                base = 35;
                break;
            case 20:
                base = 40;
                break;
            case 21:
                base = 24;
                break;
            case 22:
                base = 23;
                break;
            case 23:
                base = 22;
                break;
            case 24:
                base = 57;
                break;
            case 25:
                base = 8;
                break;
            case 26:
                base = 14;
                break;
            case 27:
                base = 9;
                break;
            case 28:
                base = 13;
                break;
            case 29:
                base = 18;
                break;
            case 30:
                base = 53;
                break;
            case 31:
                base = 56;
                break;
            case 32:
                base = 44;
                break;
            case 33:
                base = 7;
                break;
            case 34:
                base = 11;
                break;
            case 35:
                base = 49;
                break;
            case 36:
                base = 20;
                break;
            case 37:
                base = 63;
                break;
            case 38:
                base = 41;
                break;
            case 39:
                base = 60;
                break;
            case 40:
                base = 54;
                break;
            case 41:
                base = 38;
                break;
            case 42:
                base = 62;
                break;
            case 43:
                base = 3;
                break;
            case 44:
                base = 6;
                break;
            case 45:
                base = 15;
                break;
            case 46:
                base = 51;
                break;
            case 47:
                base = 17;
                break;
            case 48:
                base = 39;
                break;
            case 49:
                base = 34;
                break;
            case 50:
                base = 43;
                break;
            case 51:
                base = 27;
                break;
            case 52:
                base = 61;
                break;
            case 53:
                base = 10;
                break;
            case 54:
                base = 42;
                break;
            case 55:
                base = 32;
                break;
            case 56:
                base = 37;
                break;
            case 57:
                base = 4;
                break;
            case 58:
                base = 59;
                break;
            case 59:
                base = 31;
                break;
            case 60:
                base = 58;
                break;
            case 61:
                base = 26;
                break;
            case 62:
                base = 48;
                break;
            default:
                base = 33;
                break;
        }

        int[] rotors = new int[EXTRA];
        // Bits 0 to 41 hold six 7-bit fields, read from the highest (shift 35) down to the lowest
        // (shift 0). Each field minus the base, wrapped into 0..127, gives one rotor; for example,
        // a field of 10 with base 46 gives 10 - 46 + 128 = 92.
        for (int i = 0; i < EXTRA; i++) {
            int shift = 7 * (5 - i);
            int chRot = (int) ((encoded >>> shift) & 0x7f);
            int chk = chRot - base;
            if (chk < 0)
                chk += 128;
            rotors[i] = chk;
        }
        char[] chars = ((String) resolvedCache[index]).toCharArray();
        // Characters are XORed with the rotors in a repeating cycle, and a zero rotor stops the
        // loop, leaving the remaining characters as they were.
        for (int i = 0; i < chars.length; i++) {
            int m = rotors[i % rotors.length];
            if (m == 0)
                break;
            chars[i] ^= m;
        }
        // The decoded text goes into strings, while resolvedCache keeps its String until a
        // resolver replaces it with the resolved object.
        strings[index] = new String(chars);
        return index;
    }

    /**
     * EXTRA is the number of rotors per key; MODULO is the size of both per-key caches.
     */
    private static final int EXTRA = 6, MODULO = 5;

    /**
     * Per slot, a String means not yet resolved; after resolution the slot holds the Class, Method
     * or Field found for that key.
     */
    private static final Object[] resolvedCache = new Object[MODULO];
    /**
     * Holds the decoded text for each slot, filled once by decodeEntry.
     */
    private static final String[] strings = new String[MODULO];

    /**
     * Loads the class named by the decoded text with Class.forName and caches it in place of the
     * String; later calls return the cached Class. A load failure becomes a RuntimeException
     * carrying only the original exception's text.
     */
    private static Class resolveClass(long encoded) {
        int index = decodeEntry(encoded);
        Class cls;
        Object value = resolvedCache[index];
        try {
            if ((value instanceof String)) {
                cls = Class.forName(strings[index]);
                resolvedCache[index] = cls;
                return cls;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        cls = (Class) value;
        return cls;
    }

    /**
     * The decoded text is split on char code 8. It starts with the owner's class key in base 36,
     * then the method name, then one base-36 class key for each parameter, then one for the return
     * type, each ending in char 8.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeEntry(encoded);

        Object cached = resolvedCache[index];
        if ((cached instanceof String)) {
            String hint = strings[index];

            int p = hint.indexOf(8);
            Class owner = resolveClass(Long.parseLong(hint.substring(0, p), 36));

            int q = hint.indexOf(8, p + 1);
            String mName = hint.substring(p + 1, q);

            // Counts the separators after the name. With two parameters and a return type there
            // are three, so hash is 3, params gets length 2, and the third key read becomes the
            // return class.
            int hash = -1;
            int s = q;

            do {
                hash++;
                s++;
                s = hint.indexOf(8, s);
            } while (s > -1);

            Class[] params = new Class[hash - 1];
            Class returnClass = null;

            s = q + 1;
            // Each key is read up to its closing separator; every key but the last fills params,
            // and the last stays in returnClass.
            for (int i = 0; i < hash; i++) {
                q = hint.indexOf(8, s);
                returnClass = resolveClass(Long.parseLong(hint.substring(s, q), 36));
                if (i < hash - 1)
                    params[i] = returnClass;
                s = q + 1;
            }

            // First pass: looks for an exact declared match on the owner and each superclass up to
            // Object. When the superclass is null, it resolves a fixed class key and stops this
            // pass.
            Class clazz = owner;
            do {
                Method result = findDeclaredMethod(clazz, mName, returnClass, hash - 1, params);
                if (result != null) {
                    resolvedCache[index] = result;
                    return result;
                }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    resolveClass(223432535905162L);
                    break;
                }
            } while (true);

            // Second pass: walks the same chain again and searches each class's interfaces
            // recursively. When the superclass is null, it continues from the class resolved by
            // the fixed key.
            clazz = owner;
            do {
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null)
                    for (int i = 0; i < interfaces.length; i++) {
                        Method dec = findMethod(interfaces[i], mName, returnClass, hash - 1, params);
                        if (dec != null) {
                            resolvedCache[index] = dec;
                            return dec;
                        }
                    }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                if (((clazz = clazz.getSuperclass()) == null))
                    clazz = resolveClass(223432535905162L);
            } while (true);

            // If neither pass finds a match, the message lists owner, return type, name and
            // parameter type names.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                    .append(owner.getName())
                    .append(' ')
                    .append(returnClass.getName())
                    .append(' ')
                    .append(mName)
                    .append('(');
            for (int i = 0; i < hash - 1; i++) {
                sb.append(params[i].getName());
                if (i + 1 < hash - 1)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method) cached;
    }

    /**
     * Checks the type's own declared methods first, then its interfaces depth-first in declaration
     * order; the first match wins.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int hash, Class[] params) {
        Method result = findDeclaredMethod(clazz, name, returnType, hash, params);
        if (result == null) {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null)
                for (int i = 0; i < interfaces.length; i++) {
                    result = findMethod(interfaces[i], name, returnType, hash, params);
                    if (result != null)
                        return result;
                }
            return null;
        }
        return result;
    }

    /**
     * The hash argument is the parameter count. Types are compared by identity, so a method taking
     * Object does not match a requested String parameter.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int hash, Class[] params) {
        java.lang.reflect.Method[] methods = clazz.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && (m.getReturnType() == returnType)) {
                Class[] p = m.getParameterTypes();
                if (p.length == hash) {
                    int q = 0;
                    while (true) {
                        if (q >= hash)
                            return m;
                        if (p[q] != params[q])
                            break;
                        q++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The decoded text holds the owner's key, the field name and the field type's key, split on
     * char code 8; the type key runs to the end of the text with no closing separator.
     */
    private static Field resolveField(long encoded) {
        int index = decodeEntry(encoded);
        Object fields = resolvedCache[index];
        if ((fields instanceof String)) {
            String hint = strings[index];
            int p = hint.indexOf(8);
            Class owner = resolveClass(Long.parseLong(hint.substring(0, p), 36));
            int q = hint.indexOf(8, p + 1);
            String fName = hint.substring(p + 1, q);
            Class fClass = resolveClass(Long.parseLong(hint.substring(q + 1), 36));
            StringBuffer sb;
            Class clazz = owner;
            // At each level the class's own fields are checked before its interfaces, and only
            // then does the search move to the superclass. Reaching Object without a match throws,
            // naming owner, type and field.
            while (true) {
                Field result = findDeclaredField(clazz, fName, fClass);
                if (result != null) {
                    resolvedCache[index] = result;
                    return result;
                }
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null)
                    for (int i = 0; i < interfaces.length; i++) {
                        Field dec = findField(interfaces[i], fName, fClass);
                        if (dec != null) {
                            resolvedCache[index] = dec;
                            return dec;
                        }
                    }
                if (clazz.getName().equals("java.lang.Object")) {
                    sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fClass.getName()).append(' ')
                            .append(fName);
                    throw new RuntimeException(sb.toString());
                }
                clazz = clazz.getSuperclass();
                if (clazz == null)
                    clazz = resolveClass(223432535905162L);
            }
        }
        return (Field) fields;
    }

    /**
     * Matches by exact name and identical type; it returns the first such field in the order
     * getDeclaredFields reports them.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        java.lang.reflect.Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && (field.getType() == type))
                return field;
        }
        return null;
    }

    /**
     * Searches the type's own fields, then its interfaces depth-first, returning the first match.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field result = findDeclaredField(clazz, name, type);
        if (result == null) {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null)
                for (int i = 0; i < interfaces.length; i++) {
                    result = findField(interfaces[i], name, type);
                    if (result != null)
                        return result;
                }
            return null;
        }
        return result;
    }

    /**
     * Links the dispatch handle once into slot 0; a lookup failure is stored as a LinkageError and
     * rethrown by get on every call.
     */
    private static MethodHandle dispatchHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(0,
                        MethodHandles.lookup().findStatic(CheckBox2.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(0, null,
                        CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        return (MethodHandle) linker.get();
    }
    /**
     * Matches bootstrapDispatch's signature: (Lookup, MutableCallSite, String, MethodType,
     * Object[]) returning Object.
     */
    private static final MethodType dispatchType() {
        Class<?>[] fragment = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class };
        return MethodType.methodType(Object.class, fragment);
    }

    /**
     * Links the bootstrap handle once into slot 2, storing either the handle or the failure, like
     * dispatchHandle.
     */
    private static MethodHandle bootstrapHandle(){
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(2,
                        MethodHandles.lookup().findStatic(CheckBox2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(2, null,
                        CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        return (MethodHandle) linker.get();
    }
    /**
     * Matches bootstrapSite's signature: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType(){
        Class<?>[] fragment = { MethodHandles.Lookup.class,String.class, MethodType.class    };
        return MethodType.methodType(CallSite.class, fragment);
    }
    /**
     * The (int, long) to String type of every string call site; site() requires the bootstrapped
     * target to have exactly this type.
     */
    private static MethodType stringType(){
        Class<?>[] fragment = { int.class, long.class };
        return MethodType.methodType(String.class, fragment);
    }

    /**
     * Uses slot 1; draw uses it to fetch the tick texture's name. A site failure from site()
     * arrives as a BootstrapMethodError, a LinkageError, so it is cached and rethrown on every
     * later call. invokeExact needs the exact (int, long)String shape, which the cast and argument
     * types provide.
     */
    private static String lookupString0(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(1, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }
    /**
     * Same scheme in slot 3; toJson uses it to fetch the label prefix.
     */
    private static String lookupString1(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 4; toJson uses it to fetch the label's key.
     */
    private static String lookupString2(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 5; toJson uses it to fetch the flag's key.
     */
    private static String lookupString3(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 6; fromJson uses it for the label key when testing whether the key is
     * present.
     */
    private static String lookupString4(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(6, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 7; fromJson uses it for the label key when reading the value.
     */
    private static String lookupString5(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(7, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 8; fromJson uses it to fetch the prefix that marks an encoded label.
     */
    private static String lookupString6(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(8, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 9; fromJson uses it to fetch the separator that label values are split
     * on.
     */
    private static String lookupString7(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(9, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 10; fromJson uses it for the flag key when testing whether the key is
     * present.
     */
    private static String lookupString8(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(10, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 11; fromJson uses it for the flag key when reading the value.
     */
    private static String lookupString9(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(11, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Same scheme in slot 12; the constructor uses it to fetch the inner box's label.
     */
    private static String lookupString10(int index, long encoded){
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringType()  ), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(12, null, e );
            }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, encoded );
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    static {
        // Slots 0, 2, 3 and 4 start as String entries, marking them unresolved. Slot 1 starts
        // already resolved to int.class with its text preset, so decodeEntry returns at once for
        // index 1 and resolveClass returns the cached class.
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        strings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

}

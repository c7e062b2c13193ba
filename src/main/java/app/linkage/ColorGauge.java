/*
 * A compact color picker: a row of seven preset swatches, a clickable label that switches between
 * a collapsed 25-high and an expanded 100-high form, a side panel, and three bars (hue from the
 * slider, saturation, vibrance) that are shown and placed only when expanded. The three label
 * texts come from static helpers that each link a call site once, store it in a write-once cell
 * and invoke its target with an int id and a long key. Members are also resolved from packed long
 * keys: the key's top bits pick a slot shared by nameTable and lookupCache, decodeIndex turns the
 * slot's text into a spec, and decodeClass, decodeField and decodeMethod parse that spec and cache
 * the resolved Class, Field or Method back into lookupCache. bootstrap builds a MutableCallSite
 * whose first call goes through invokeLinked, which resolves the member from the trailing key,
 * relinks the site and completes the call.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Children are positioned in drawAll on every draw rather than at construction, so the layout
 * follows the gauge's current position and collapsed flag.
 */
public class ColorGauge extends Widget4 {

    private BlockWidget hueBar;
    private BlockWidget saturationBar;
    private BlockWidget vibranceBar;
    private final SidePanel sidePanel;
    /**
     * The setting whose color tints the icon in drawAll; the constructor hands this same object to
     * the slider, both block bars and the side panel.
     */
    private ColorSetting context;

    /**
     * The label's text starts empty and is replaced on each drawAll according to the collapsed
     * flag.
     */
    private LabelWidget2 toggleLabel = new LabelWidget2("", 0.3);
    private ColorSlider mainSlider;

    // When collapsed, only the main slider row is shown.
    private boolean collapsed = true;

    public ColorGauge(ColorSetting opt) {
        this.context = opt;
        setSetting(opt);
        // The slider's name comes from sliderNameString, which links its call site on first use;
        // the array holds the seven preset swatch colors, one of them the shared Defaults.green.
        this.mainSlider = new ColorSlider(sliderNameString(2889, 303364563972701L), opt, new Color[]{
                new Color(250, 50, 56),
                new Color(242, 99, 33),
                new Color(252, 179, 22),
                Defaults.green,
                new Color(47, 122, 229),
                new Color(126, 84, 217),
                new Color(232, 96, 152)
        });

        // The hue bar is built around mainSlider itself, while the saturation and vibrance bars
        // take a BlockMode and the setting.
        this.hueBar = new BlockWidget(mainSlider);
        this.saturationBar = new BlockWidget(BlockMode.SATURATION, opt);
        this.vibranceBar = new BlockWidget(BlockMode.VIBRANCE, opt);

        this.sidePanel = new SidePanel(opt);

        // The slider takes the gauge's background; the three bars take Defaults.panel, the same
        // color used for the marker under the selected swatch.
        mainSlider.setBackground(getBackground());
        hueBar.setBackground(Defaults.panel);
        saturationBar.setBackground(Defaults.panel);
        vibranceBar.setBackground(Defaults.panel);

        // Null info boxes are set on the slider and two bars; the hue bar is left as constructed.
        mainSlider.setInfoBox((InfoBox) null);
        saturationBar.setInfoBox((InfoBox) null);
        vibranceBar.setInfoBox((InfoBox) null);

        // setCollapsed and isCollapsed below give static, package-level access to the private
        // flag, with the gauge passed as an argument.
        toggleLabel.setClickHandler(new ToggleHandler(this));
        addChildren(toggleLabel, sidePanel, mainSlider, hueBar, saturationBar, vibranceBar);
    }

    @Override
    public double getPreferredHeight() {
        // 25 holds the slider row alone; 100 also covers the three bars, which drawAll places at
        // offsets 25, 50 and 75.
        return collapsed ? 25 : 100;
    }

    @Override
    public double getPreferredWidth() {
        return 110;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Whatever value is passed, the slider is deactivated and its state cleared, so both
        // enabling and disabling reset it.
        super.setEnabled(enabled);
        mainSlider.setActive(false);
        mainSlider.clearState();
    }

    @Override
    public void drawAll() {
        // The box is drawn first, then every child is repositioned from the gauge's current
        // position.
        drawBox();
        mainSlider.setX(getPosX());
        mainSlider.setY(getPosY());

        // Worked layout: the label starts 5 right of the first swatch's width and 2.5 below the
        // top, and is half a swatch tall.
        toggleLabel.setX(getPosX() + mainSlider.getSwatchWidth() + 5);
        toggleLabel.setY(getPosY() + 2.5);
        toggleLabel.setHeight(mainSlider.getSwatchHeight() / 2.0);
        toggleLabel.setText(collapsed ? collapsedLabelString(2890, 303364563972701L) : expandedLabelString(2891, 303364563972701L));

        // The 6x6 icon is tinted with the current color value; its left edge is width minus 11, so
        // with the preferred width of 110 it sits at posX + 99, 5 below the top.
        Draw.drawTextureSized(context.getColorValue(), (float) (getPosX() + getWidth() - 5 - 6), (float) getPosY() + 5, iconString(2892, 303364563972701L), 6, 6, false);
        // The side panel's left edge is width minus 21, 10 left of the icon; with width 110 that
        // is posX + 89.
        sidePanel.setX(getPosX() + getWidth() - 10 - 5 - 6);
        sidePanel.setY(getPosY() + 5);

        if (collapsed) {
            // Visibility is reset on each draw, so toggling the flag takes effect on the next
            // drawAll without other calls.
            hueBar.setVisible(false);
            saturationBar.setVisible(false);
            vibranceBar.setVisible(false);
        } else {
            // Small marker under the selected swatch.
            float triSize = 7;
            // The fan spans 2 * triSize = 14 wide, starting 3.5 left of the slider bounds' x, with
            // its middle point 3 above the base; triY lies swatch height plus 5.5 below the top.
            double rightTriX = mainSlider.getBounds().getX() - triSize / 2F;
            double triY = getPosY() + mainSlider.getSwatchHeight() + 2.5 + 3;
            Shapes.drawFan(rightTriX,      triY, rightTriX + triSize, triY - 3, rightTriX + triSize * 2, triY, Defaults.panel);

            hueBar.setVisible(true);
            // Rows stack at 20 per row plus a 5 gap per row: offsets 25, 50 and 75.
            hueBar.setX(getPosX());
            hueBar.setY(getPosY() + 20 + 5);

            saturationBar.setVisible(true);
            saturationBar.setX(getPosX());
            saturationBar.setY(getPosY() + 40 + 5 * 2);

            vibranceBar.setVisible(true);
            vibranceBar.setX(getPosX());
            vibranceBar.setY(getPosY() + 60 + 5 * 3);
        }
    }

    public void refreshSlider() {
        mainSlider.refresh();
    }

    /**
     * Returns the value it stored so the caller can use the new state in the same expression.
     */
    static boolean setCollapsed(ColorGauge gauge, boolean collapsed) {
        gauge.collapsed = collapsed;
        return collapsed;
    }

    static boolean isCollapsed(ColorGauge gauge) {
        return gauge.collapsed;
    }

    /**
     * Left empty; all painting and layout for the gauge happen in drawAll.
     */
    @Override
    public void drawContents() {
    }

    @Override
    public void onEvent(Event2 e) {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onDispose() {

    }



    /**
     * Decoded spec text per slot; an entry stays null until decodeIndex fills it, and a non-null
     * entry makes decodeIndex return at once.
     */
    private static final String[] nameTable;

    /**
     * Per slot, a String while unresolved and then the resolved Class, Field or Method; the decode
     * methods use instanceof String to tell the two states apart.
     */
    private static final Object[] lookupCache;

    static {
        // Both arrays share one length, so a single index from a key's top bits addresses both.
        nameTable = new String[5];
        lookupCache = new Object[nameTable.length];
        // Must run after both arrays exist, since it writes directly into their slots.
        initTables();
    }

    /**
     * Searches only the class's own declared methods, requiring the same name, the identical
     * return type and identical parameter types in order; returns the first match or null.
     */
    private static Method findDeclaredMethod(Class c, String name, Class rt, int pcnt, Class[] pt) {
        foundMethod:
        for (Method m : c.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != rt)
                continue;
            Class[] pt2 = m.getParameterTypes();
            if (pt2.length != pcnt)
                continue;
            for (int i = 0; i < pcnt; i++) {
                // On the first differing parameter the labelled continue moves straight on to the
                // next candidate method.
                if (pt2[i] != pt[i])
                    continue foundMethod;
            }
            return m;
        }
        return null;
    }

    // Resolves the member for this call site on first use and relinks the site to it.
    static private Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The long key must be the last argument; a missing or non-Long value makes this cast
            // fail, and rethrow passes the exception through unchanged.
            long l = (Long) args[args.length - 1];
            MethodHandle target = resolveHandle(lookup, site, name, type, l);
            // The site is relinked before the call, so later calls through it reach the resolved
            // handle directly and skip this method.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // This first call spreads every argument, key included, into the handle; the resolved
            // handle ignores the key through its dropped trailing slot.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Throws ex unchanged, checked or not, since T is inferred as an unchecked type at the call;
     * the return type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String tag, MethodType type, long key) {

        /*
        Field tags:  U getter, s setter, v static getter, \u00de static setter
        Method tags: \u00f0 virtual, C static, any other special
        */

        char first = tag.charAt(0);

        MethodHandle mh;
        Field f = null;
        Method m = null;
        try {
            if (first != 'U' && first != 's'
                    && first != 'v' && first != '\u00de') {
                // Any tag other than the four field tags is treated as a method; decodeMethod
                // returns a cached Method after its first lookup.
                m = decodeMethod(key);
                Class c = m.getDeclaringClass();
                String name = m.getName();
                Class rt = m.getReturnType();
                Class[] pt = m.getParameterTypes();
                MethodType mt = MethodType.methodType(rt, pt);
                if (first == '\u00f0') {
                    mh = lookup.findVirtual(c, name, mt);
                } else if (first == 'C') {
                    mh = lookup.findStatic(c, name, mt);
                } else {
                    // Any other method tag uses findSpecial with the declaring class as the
                    // special caller, giving a non-virtual call.
                    mh = lookup.findSpecial(c, name, mt, c);
                }
            } else {
                f = decodeField(key);
                Class c = f.getDeclaringClass();
                String name = f.getName();
                Class t = f.getType();
                if (first == 'U') {
                    mh = lookup.findGetter(c, name, t);
                } else if (first == 's') {
                    mh = lookup.findSetter(c, name, t);
                } else if (first == 'v') {
                    mh = lookup.findStaticGetter(c, name, t);
                } else {
                    mh = lookup.findStaticSetter(c, name, t);
                }
            }
            // The site's last parameter is the key, so a long slot is added there for the member
            // to ignore; e.g. a virtual method taking an int becomes (Object,int), then
            // (Object,int,long) to match a site of that type.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The message names the field or method when decoding got that far, otherwise " null
            // ", followed by the underlying exception.
            StringBuilder b = new StringBuilder();
            b.append(ex.getClass().getName()).append(" : ");
            b.append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(b.toString());
        }
    }

    /**
     * Six write-once cells, each holding either a linked value or the LinkageError from linking
     * it; cell 0 is bootstrapHandle0, 2 bootstrapHandle1, and 1, 3, 4 and 5 the string call sites.
     */
    private static final class CallLinkage {
        private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(6);
        private final Object value;
        private final LinkageError error;
        private CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        private static CallLinkage keep(int index, Object value, LinkageError error) {
            // If two threads race, compareAndSet keeps the first result and both callers get that
            // stored entry back.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }
        private Object get() {
            // A stored failure is thrown again on every later use instead of linking again.
            if (this.error != null)
                throw this.error;
            return this.value;
        }
        /**
         * Invokes a bootstrap handle with lookup, name and type, and accepts only a CallSite whose
         * target type equals the requested type in args[2]; Errors pass through, anything else
         * becomes BootstrapMethodError.
         */
        private static Object site(MethodHandle handle, Object... args) {
            try {
                Object attempt = handle.invokeWithArguments(args);
                if (!(attempt instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) attempt).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return attempt;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires at least two parameters with a Lookup first; the handle's result goes through
         * identity for the class in args[2], which converts it to that type or fails.
         */
        private static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflective exception to the matching LinkageError, e.g. NoSuchMethodException to
         * NoSuchMethodError, with IncompatibleClassChangeError as the fallback; a cause that is
         * already a LinkageError is returned as is.
         */
        private static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            // The inner cause is attached when present, otherwise the exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Checks the class's own methods, then each implemented interface depth-first in declared
     * order, recursing into super-interfaces; superclasses are not searched here.
     */
    static private Method findMethod(Class targetClass, String name, Class rt, int pcnt, Class[] pt) {
        Method m = findDeclaredMethod(targetClass, name, rt, pcnt, pt);
        if (m != null)
            return m;
        Class[] interfaces = targetClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethod(interfaces[i], name, rt, pcnt, pt);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    /**
     * Same search shape as findMethod, for fields: own declared fields first, then implemented
     * interfaces depth-first.
     */
    private static Field findField(Class targetClass, String fname, Class ft) {
        Field f = findDeclaredField(targetClass, fname, ft);
        if (f != null)
            return f;
        Class[] interfaces = targetClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findField(interfaces[i], fname, ft);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Matches by name and identical type only; returns the first such declared field or null.
     */
    private static Field findDeclaredField(Class c, String fname, Class ft) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(fname) &&
                    f.getType() == ft)
                return f;
        }
        return null;
    }

    private static void initTables() {
        // Slot 1 starts resolved, with a Class in lookupCache and text already in nameTable; slots
        // 0, 2, 3 and 4 hold String entries that mark them as still to be decoded.
        lookupCache[0] = "";
        lookupCache[1] = int.class;
        nameTable[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    /**
     * Spec layout: class key in base 36, a backspace separator, the field name, another separator,
     * then the type key in base 36.
     */
    private static Field decodeField(long fkey) {
        int nmidx = decodeIndex(fkey);

        Object nm = lookupCache[nmidx];
        if (nm instanceof String) {
            String fspec = nameTable[nmidx];
            int sep1 = fspec.indexOf('\b');
            String cnm = fspec.substring(0, sep1);
            // Keys are parsed in base 36, e.g. "1z" gives 1 * 36 + 35 = 71, and that number is a
            // key for decodeClass.
            long cidx = Long.parseLong(cnm, 36);
            Class targetClass = decodeClass(cidx);

            int sep2 = fspec.indexOf('\b', sep1+1);
            String fnm = fspec.substring(sep1+1, sep2);
            String tnm = fspec.substring(sep2+1);
            long tidx = Long.parseLong(tnm, 36);
            Class ft = decodeClass(tidx);
            Class c = targetClass;

            Field f = null;
            do {
                // At each level the class's own fields are checked before its interfaces, then the
                // walk moves to the superclass.
                f = findDeclaredField(c, fnm, ft);
                if (f != null) {
                    lookupCache[nmidx] = f;
                    return f;
                }

                Class[] interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findField(interfaces[i], fnm, ft);
                        if (f != null) {
                            lookupCache[nmidx] = f;
                            return f;
                        }
                    }
                }

                // Stopping at java.lang.Object ends the walk after the root has been searched.
                if (c.getName().equals("java.lang.Object"))
                    break;

                c = c.getSuperclass();
                // A null superclass, as for an interface, switches the walk to the class decoded
                // from OBJECT_CLASS, which is searched on the next pass.
                if (c == null) {
                    c = decodeClass(OBJECT_CLASS);
                }

            } while (true);

            // Reached only when no level matched; the message gives the target class, the field
            // type and the name.
            StringBuffer b = new StringBuffer();
            b.append("NoSuchFieldException in ").append(targetClass.getName()).append(' ');
            b.append(ft.getName()).append(' ').append(fnm);
            throw new RuntimeException(b.toString());

        }
        // On later calls the cached Field is returned without parsing the spec again.
        return (Field) nm;
    }

    /**
     * Spec layout: class key, separator, method name, separator, then each type key followed by a
     * separator, with parameter types first and the return type last.
     */
    private static Method decodeMethod(long mkey) {
        int nmidx = decodeIndex(mkey);
        Object nm = lookupCache[nmidx];
        if (nm instanceof String) {
            String methodSpec = nameTable[nmidx];
            int sep1 = methodSpec.indexOf('\b');
            String cnm = methodSpec.substring(0, sep1);
            long cidx = Long.parseLong(cnm, 36);

            Class targetClass = decodeClass(cidx);
            int sep2 = methodSpec.indexOf('\b', sep1+1);
            String mnm = methodSpec.substring(sep1+1, sep2);

            // Each type after the name (parameters, then the return type) ends with a separator.
            int typeCount = -1;
            int sep3 = sep2;
            do {
                typeCount += 1;
                sep3 += 1;
            } while ((sep3 = methodSpec.indexOf('\b', sep3)) > -1);

            int pcnt = typeCount - 1;
            Class[] pt = new Class[pcnt];

            Class rt = null;
            int kidx = sep2+1;
            // Each type key is parsed and resolved in turn; the final one becomes rt.
            for (int i = 0; i < typeCount; i++) {
                sep3 = methodSpec.indexOf('\b', kidx);
                String kstr = methodSpec.substring(kidx, sep3);
                long k = Long.parseLong(kstr, 36);
                Class c = decodeClass(k);
                if (i < pt.length)
                    pt[i] = c;
                else
                    rt = c;
                kidx = sep3 + 1;
            }

            // Search the class and its superclasses.
            Method m = null;
            // Superclasses are searched first through their own declared methods only; interfaces
            // get a second pass below.
            Class c = targetClass;
            do {
                m = findDeclaredMethod(c, mnm, rt, pcnt, pt);
                if (m != null) {
                    lookupCache[nmidx] = m;
                    return m;
                }

                if (c.getName().equals("java.lang.Object"))
                    break;

                c = c.getSuperclass();
                // If the chain ends before java.lang.Object, the OBJECT_CLASS key is still
                // decoded, which resolves and caches that slot, but this pass stops.
                if (c == null) {
                    decodeClass(OBJECT_CLASS);
                    break;
                }

            } while (true);

            // Try interfaces.
            c = targetClass;
            do {

                Class[] cces = c.getInterfaces();
                if (cces != null) {
                    for (int i = 0; i < cces.length; i++) {
                        m = findMethod(cces[i],
                                mnm, rt, pcnt, pt);

                        if (m != null) {
                            lookupCache[nmidx] = m;
                            return m;
                        }
                    }
                }

                if (c.getName().equals("java.lang.Object"))
                    break;

                c = c.getSuperclass();
                if (c == null)
                    c = decodeClass(OBJECT_CLASS);

            } while (true);

            // Reached only when both passes fail; the message lists the target class, return type,
            // name and parameter types.
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ');
            b.append(rt.getName()).append(' ').append(mnm).append('(');
            for (int i = 0; i < pcnt; i++) {
                b.append(pt[i].getName());
                if (i+1 < pcnt)
                    b.append(", ");
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        }
        // Later calls return the cached Method without parsing the spec again.
        return (Method) nm;
    }

    // Decodes the table entry selected by the key's top bits in place and returns its index.
    private static int decodeIndex(long mkey) {
        int nmidx = (int) (mkey >>> 46);
        if (nameTable[nmidx] != null) {
            return nmidx;
        }
        Object nm = lookupCache[nmidx];
        if (!(nm instanceof String)) {
            return nmidx;
        }
        // (12 * 3 + 6) is 42, so the six bits from bit 42 select the shift below.
        int xs = (int) (mkey >>> (12 * 3 + 6) & 63);
        int xv = 0;
        // Each selector from 0 to 62 has its own case; 63 falls to the default.
        switch (xs) {
        default:
            xv = 29;
            break;
        case 0:
            xv = 8;
            break;
        case 1:
            xv = 26;
            break;
        case 2:
            xv = 31;
            break;
        case 3:
            xv = 21;
            break;
        case 4:
            xv = 45;
            break;
        case 5:
            xv = 33;
            break;
        case 6:
            xv = 51;
            break;
        case 7:
            xv = 15;
            break;
        case 8:
            xv = 1;
            break;
        case 9:
            xv = 7;
            break;
        case 10:
            xv = 34;
            break;
        case 11:
            xv = 11;
            break;
        case 12:
            xv = 32;
            break;
        case 13:
            xv = 47;
            break;
        case 14:
            xv = 25;
            break;
        case 15:
            xv = 18;
            break;
        case 16:
            xv = 37;
            break;
        case 17:
            xv = 38;
            break;
        case 18:
            xv = 2;
            break;
        case 19:
            xv = 10;
            break;
        case 20:
            xv = 59;
            break;
        case 21:
            xv = 55;
            break;
        case 22:
            xv = 27;
            break;
        case 23:
            xv = 35;
            break;
        case 24:
            xv = 9;
            break;
        case 25:
            xv = 22;
            break;
        case 26:
            xv = 42;
            break;
        case 27:
            xv = 39;
            break;
        case 28:
            xv = 28;
            break;
        case 29:
            xv = 14;
            break;
        case 30:
            xv = 57;
            break;
        case 31:
            xv = 48;
            break;
        case 32:
            xv = 16;
            break;
        case 33:
            xv = 0;
            break;
        case 34:
            xv = 63;
            break;
        case 35:
            xv = 30;
            break;
        case 36:
            xv = 20;
            break;
        case 37:
            xv = 50;
            break;
        case 38:
            xv = 60;
            break;
        case 39:
            xv = 40;
            break;
        case 40:
            xv = 19;
            break;
        case 41:
            xv = 58;
            break;
        case 42:
            xv = 41;
            break;
        case 43:
            xv = 49;
            break;
        case 44:
            xv = 44;
            break;
        case 45:
            xv = 54;
            break;
        case 46:
            xv = 13;
            break;
        case 47:
            xv = 4;
            break;
        case 48:
            xv = 62;
            break;
        case 49:
            xv = 46;
            break;
        case 50:
            xv = 43;
            break;
        case 51:
            xv = 56;
            break;
        case 52:
            xv = 6;
            break;
        case 53:
            xv = 12;
            break;
        case 54:
            xv = 36;
            break;
        case 55:
            xv = 23;
            break;
        case 56:
            xv = 61;
            break;
        case 57:
            xv = 53;
            break;
        case 58:
            xv = 52;
            break;
        case 59:
            xv = 5;
            break;
        case 60:
            xv = 3;
            break;
        case 61:
            xv = 17;
            break;
        case 62:
            xv = 24;
            break;
        }
        int T = xv;
        int[] clue = new int[6];
        for (int i = 0; i < 6; i++) {
            // Group 0 reads bits 35 to 41 and group 5 bits 0 to 6; subtracting T wraps modulo 128,
            // e.g. a group of 5 with a shift of 8 gives -3, which becomes 125.
            int c = (int) (mkey >>> 7 * (5 - i) & 0x7FL) - T;
            if (c < 0) {
                c += 128;
            }
            clue[i] = c;
        }

        char[] cs = ((String) nm).toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // The six values are applied in turn, cycling for longer text, each XORed onto one
            // character.
            int cx = clue[i % clue.length];
            // A zero value stops the pass, leaving that character and all later ones as they were.
            if (cx == 0) {
                break;
            }
            char ch = cs[i];
            ch ^= cx;
            cs[i] = ch;
        }

        // Only nameTable is written; lookupCache keeps its String, so the slot still counts as
        // unresolved for decodeClass, decodeField and decodeMethod.
        nameTable[nmidx] = new String(cs);

        return nmidx;
    }

    // Key of the class used when a superclass chain ends before java.lang.Object.
    private static final long OBJECT_CLASS = 240389498271192L;
    /**
     * Loads the class named by the slot's decoded text with Class.forName and caches it; on
     * failure only the exception's text is kept in a RuntimeException.
     */
    private static Class decodeClass(long ckey) {
        Class c = null;
        int nmidx = decodeIndex(ckey);

        Object nm = lookupCache[nmidx];
        try {
            if (nm instanceof String) {
                String cnm = nameTable[nmidx];
                c = Class.forName(cnm);
                lookupCache[nmidx] = c;
                return c;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) nm;
    }

    /**
     * The usual bootstrap shape: a Lookup, a name and a MethodType in, a CallSite out, matching
     * bootstrap below.
     */
    private static MethodType bootstrapType1() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class});
    }

    /**
     * Looks up the static bootstrap once and stores either the handle or the linkage failure in
     * cell 2 for all later calls.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage precomputed = CallLinkage.cells.get(2);
        if (precomputed != null) return (MethodHandle) precomputed.get();
        try {
            return (MethodHandle) CallLinkage.keep(2, MethodHandles.lookup().findStatic(ColorGauge.class, "", bootstrapType1()), null).get();
        } catch (ReflectiveOperationException failed) {
            return (MethodHandle) CallLinkage.keep(2, null, CallLinkage.failure(failed)).get();
        } catch (LinkageError failed) {
            return (MethodHandle) CallLinkage.keep(2, null, failed).get();
        }
    }

    /**
     * Matches invokeLinked's parameters: the lookup, the site, the name, the site type and the
     * collected argument array.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Same scheme as bootstrapHandle1 but in cell 0, caching either the handle or its failure.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage precomputed = CallLinkage.cells.get(0);
        if (precomputed != null) return (MethodHandle) precomputed.get();
        try {
            return (MethodHandle) CallLinkage.keep(0, MethodHandles.lookup().findStatic(ColorGauge.class, "", bootstrapType0()), null).get();
        } catch (ReflectiveOperationException failed) {
            return (MethodHandle) CallLinkage.keep(0, null, CallLinkage.failure(failed)).get();
        } catch (LinkageError failed) {
            return (MethodHandle) CallLinkage.keep(0, null, failed).get();
        }
    }

    // Creates a call site whose first call resolves the real target through invokeLinked.
    private static CallSite bootstrap(Lookup lookup, String methodName, MethodType type) {
        // A MutableCallSite is used so invokeLinked can later replace this placeholder target with
        // the resolved handle.
        MutableCallSite wrapper = new MutableCallSite(type);
        try {
            MethodHandle rawMH = bootstrapHandle0();
            int parameterCount = type.parameterCount();
            // Worked case: for a site type (int,long)String the collector takes 2 arguments, so a
            // call becomes invokeLinked(lookup, wrapper, name, type, [id, key]).
            MethodHandle collectMH = rawMH.asCollector(Object[].class, parameterCount);
            MethodHandle finalMH = MethodHandles.insertArguments(collectMH, 0, lookup, wrapper, methodName, type);
            // The cast turns the Object-returning chain into the site's exact type, which the site
            // requires of any target.
            finalMH = MethodHandles.explicitCastArguments(finalMH, type);
            wrapper.setTarget(finalMH);
            return wrapper;
        } catch (Exception ex) {
            throw new RuntimeException(
                    ("" + " : " + methodName + " : " + type.toString()), ex
            );
        }
    }

    /**
     * Links cell 5 once through the bootstrap handle; invokeExact then needs exactly
     * (int,long)String, which site() already checked against stringType.
     */
    private static String iconString(int stringIdCode, long kctx) {
        CallLinkage precomputed = CallLinkage.cells.get(5);
        if (precomputed == null) {
            try {
                CallSite cs = (CallSite) CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                precomputed = CallLinkage.keep(5, cs, null);
            } catch (LinkageError failed) {
                // A linking failure is stored in the cell, so every later call throws the same
                // error.
                precomputed = CallLinkage.keep(5, null, failed);
            }
        }

        try {
            MethodHandle mh = ((CallSite) precomputed.get()).getTarget();
            return (String) mh.invokeExact(stringIdCode, kctx);
        } catch (Throwable t) {
            // Any throwable from the target, checked ones included, is passed to the caller
            // unchanged.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as iconString using cell 3, for the text shown while collapsed.
     */
    private static String collapsedLabelString(int stringIdCode, long kctx) {
        CallLinkage precomputed = CallLinkage.cells.get(3);
        if (precomputed == null) {
            try {
                CallSite cs = (CallSite) CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                precomputed = CallLinkage.keep(3, cs, null);
            } catch (LinkageError failed) {
                precomputed = CallLinkage.keep(3, null, failed);
            }
        }

        try {
            MethodHandle mh = ((CallSite) precomputed.get()).getTarget();
            return (String) mh.invokeExact(stringIdCode, kctx);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as iconString using cell 4, for the text shown while expanded.
     */
    private static String expandedLabelString(int stringIdCode, long kctx) {
        CallLinkage precomputed = CallLinkage.cells.get(4);
        if (precomputed == null) {
            try {
                CallSite cs = (CallSite) CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                precomputed = CallLinkage.keep(4, cs, null);
            } catch (LinkageError failed) {
                precomputed = CallLinkage.keep(4, null, failed);
            }
        }

        try {
            MethodHandle mh = ((CallSite) precomputed.get()).getTarget();
            return (String) mh.invokeExact(stringIdCode, kctx);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as iconString using cell 1; called from the constructor, so linking happens
     * when the first gauge is built.
     */
    private static String sliderNameString(int stringIdCode, long kctx) {
        CallLinkage precomputed = CallLinkage.cells.get(1);
        if (precomputed == null) {
            try {
                CallSite cs = (CallSite) CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                precomputed = CallLinkage.keep(1, cs, null);
            } catch (LinkageError failed) {
                precomputed = CallLinkage.keep(1, null, failed);
            }
        }

        try {
            MethodHandle mh = ((CallSite) precomputed.get()).getTarget();
            return (String) mh.invokeExact(stringIdCode, kctx);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * The (int,long)String type that every string helper requests and then calls with invokeExact.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

}

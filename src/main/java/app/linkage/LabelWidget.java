/*
 * Draws a fixed-size toggle label tied to a module, and holds a static resolver that turns packed
 * long keys into classes, fields, methods and method handles. The constructors look the module up
 * by name or class, register a ToggleTask2 listener and sync state. onUpdate and onRelease then
 * keep the highlighted flag and the Tween animator in step with the module's isActive. draw picks
 * colors from hovered and highlighted and slides the indicator by the tween's value. The resolver
 * caches each resolved member in resolveCache by slot, and the Linkage cells keep one-time handle
 * and call-site results for decodeText.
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

public class LabelWidget extends ClickHandler2 {

    private String text;
    private String subtitle;
    /**
     * Scale handed to getPainter when measuring and drawing the label text; the two-argument
     * constructor passes 0.9.
     */
    private double size;
    /**
     * Module whose isActive state drives the highlight. It may stay null when no module matches
     * the text, so refreshState and onRelease retry the lookup by name.
     */
    private Actor2 binding;
    private boolean hovered;
    private boolean highlighted;
    /**
     * Its current value is added to the indicator's x position in draw, so the indicator slides
     * while the tween runs.
     */
    private Tween animator;
    /**
     * Used both as the indicator texture's width and height and as the extent centered vertically
     * for indicatorY.
     */
    private float fontSize;
    private Color background2;
    /**
     * Per-slot cache shared by all resolvers: a slot holds a String until it is resolved, then the
     * Class, Field or Method it resolved to. The slot is chosen by the top bits of a key.
     */
    private static final Object[] resolveCache = new Object[5];
    /**
     * Decoded descriptor text per slot. A non-null entry tells decodeIndex that the slot needs no
     * more decoding.
     */
    private static final String[] nameCache = new String[5];

    static {
        // Must run before any resolver call, because decodeIndex and the resolvers read both cache
        // arrays.
        initCache();
    }

    public LabelWidget(String text, String subtitle) {
        this(text, subtitle, 0.9);
    }

   /**
    * Delegates first, which already does a name lookup and a refresh; the class lookup then
    * replaces the binding and refreshes again so the highlight matches the module found by class.
    */
   public LabelWidget(String text, String subtitle, Class moduleClass) {
        this(text, subtitle);
        binding = ModuleOverlay.getModule(moduleClass);
        refreshState();
    }
   public LabelWidget(String text, String subtitle, double size) {
        // The animator must exist before refreshState at the end, which calls forward or reset on
        // it.
        this.animator = new Tween(0.15, 0.0, 3.0);
        this.fontSize = 4.0f;
        this.background2 = Defaults.panelColor;
        this.text = text;
        this.subtitle = subtitle;
        this.size = size;
        // May be null; refreshState then repeats the name lookup on each update.
        this.binding = ModuleOverlay.findModuleByName(text);
        // The listener gets this widget and the text.
        this.addListener(new ToggleTask2(this, text));
        this.refreshState();
    }

    @Override public double getWidth2() {
        return 110.0;
    }

    @Override public double getHeight2() {
        return 20.0;
    }

    @Override public void onUpdate() {
        refreshState();
    }

    /**
     * Each Y value centers an item of a given extent on getPosY() + getWidth() / 2; for the 6.88
     * icon, iconY is that midpoint minus 3.44.
     */
    @Override public void draw() {
        float iconSize = 6.88f;
        TextRenderer3 renderer = getPainter(size);
        double textWidth = renderer.getWidth(text);
        double textY = getPosY() + getWidth() / 2.0 - textWidth / 2.0;
        double iconY = getPosY() + getWidth() / 2.0 - (double) (iconSize / 2.0f);
        double indicatorY = getPosY() + getWidth() / 2.0 - (double) (fontSize / 2.0f);
        Color fillColor = Defaults.textColor;
        Color labelColor = Defaults.backgroundColor;
        // Hover alone swaps to the hover pair. Highlighted then overrides the fill and uses the
        // accent color, brightened by 30 when also hovered.
        if (hovered) {
            fillColor = Defaults.hoverColor;
            labelColor = Defaults.hoverTextColor;
        }
        if (highlighted) {
            fillColor = Defaults.hoverColor;
            labelColor = Defaults.accentColor();
            if (hovered) labelColor = ColorUtils.brighten(labelColor, 30d);
        }
        GlShapes.drawRectFloat(getPosX(), getPosY(), getHeight(), getWidth(), fillColor);
        // The indicator's x is posX + getHeight() - 10 plus the tween value, so it moves right as
        // the tween advances. Its texture name comes from decodeText.
        TextureDraw.drawTextureSized(background2,
                (float) getPosX() + (float) getHeight() - 5.0f - 5.0f + animator.getValue().floatValue(),
                (float) indicatorY, decodeText(948, 330467940662013L), fontSize, fontSize, false);
        // With a subtitle, the text starts 10 + iconSize past posX to leave room for the subtitle
        // icon drawn at posX + 5; without one, the text starts at posX + 5.
        if (subtitle != null) {
            renderer.drawCenteredColoredText(text, getPosX() + 5.0 * 2.0 + iconSize, textY, labelColor);
            TextureDraw.drawTextureSized(labelColor, (float) getPosX() + 5.0f, (float) iconY, subtitle, iconSize, iconSize, false);
        } else {
            renderer.drawCenteredColoredText(text, getPosX() + 5.0 * 1.0, textY, labelColor);
        }
    }

    @Override public void onEnter() {
        hovered = true;
    }

     /**
      * Hover is cleared only when the widget is not locked. The binding is then looked up again if
      * missing, and bind syncs the animator with the module's current state.
      */
     @Override public void onRelease() {
        if (hovered && !isLocked()) {
            hovered = false;
        }
        if (binding == null) binding = ModuleOverlay.findModuleByName(text);
        if (binding != null) bind(binding);
    }
     /**
      * An active module pushes the tween forward and sets the highlight. An inactive one clears
      * the highlight only if the tween is still running, resetting it. With no binding this call
      * only retries the lookup, so the state catches up on the next call.
      */
     public void refreshState() {
        if (binding != null) {
            if (binding.isActive()) {
                animator.forward();
                highlighted = true;
            } else {
                if (animator.isRunning()) {
                    animator.reset();
                    highlighted = false;
                }
            }
        } else {
            binding = ModuleOverlay.findModuleByName(text);
        }
    }
     /**
      * Unlike refreshState, this starts the tween only when it is not already running, and for an
      * inactive module it reverses rather than resets.
      */
     private void bind(Actor2 module) {
        if (module == null) return;
        if (module.isActive()) {
            if (animator.isRunning()) return;
            animator.start();
            highlighted = true;
        } else {
            if (animator.isRunning()) {
                animator.reverse();
                highlighted = false;
            }
        }
    }

    /**
     * Overrides release with no action.
     */
    @Override public void release() {
    }

    public Tween getAnimator() {
        return animator;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String getText() {
        return text;
    }

    // Static access to widget state for helpers in this package.
    static Tween animatorOf(LabelWidget widget) {
        return widget.animator;
    }

    static boolean highlightedOf(LabelWidget widget) {
        return widget.highlighted;
    }

    /**
     * Returns the value it stored so a caller can use the assignment inside an expression.
     */
    static boolean setHighlighted(LabelWidget widget, boolean value) {
        widget.highlighted = value;
        return value;
    }

    /**
     * Slot 1 is preloaded with int.class and a name, so decodeIndex returns at once for it and
     * resolveClass hands back int.class without Class.forName. Slots 0, 2, 3 and 4 start as String
     * entries, which marks them as unresolved.
     */
    private static void initCache() {
        Object[] cache = resolveCache;
        cache[0] = "";
        cache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * The top 18 bits of the key (key >>> 46) give the slot. Slots already decoded or already
     * holding a resolved member return at once. Otherwise bits 42 to 47 pick a value k from the
     * table below. The low 42 bits are then read as six 7-bit fields, each minus k modulo 128, and
     * the slot's characters are XORed with those six values in a cycle.
     */
    private static final int decodeIndex(long key) {
        int id = (int) (key >>> 46);
        if (nameCache[id] != null) return id;
        if (!(resolveCache[id] instanceof String)) return id;
        int k;
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                k = 45; break;
            case 1:
                k = 19; break;
            case 2:
                k = 8; break;
            case 3:
                k = 28; break;
            case 4:
                k = 15; break;
            case 5:
                k = 23; break;
            case 6:
                k = 33; break;
            case 7:
                k = 9; break;
            case 8:
                k = 57; break;
            case 9:
                k = 34; break;
            case 10:
                k = 3; break;
            case 11:
                k = 53; break;
            case 12:
                k = 30; break;
            case 13:
                k = 40; break;
            case 14:
                k = 18; break;
            case 15:
                k = 29; break;
            case 16:
                k = 11; break;
            case 17:
                k = 13; break;
            case 18:
                k = 54; break;
            case 19:
                k = 12; break;
            case 20:
                k = 48; break;
            case 21:
                k = 56; break;
            case 22:
                k = 39; break;
            case 23:
                k = 24; break;
            case 24:
                k = 61; break;
            case 25:
                k = 14; break;
            case 26:
                k = 5; break;
            case 27:
                k = 49; break;
            case 28:
                k = 59; break;
            case 29:
                k = 17; break;
            case 30:
                k = 51; break;
            case 31:
                k = 4; break;
            case 32:
                k = 32; break;
            case 33:
                k = 58; break;
            case 34:
                k = 21; break;
            case 35:
                k = 37; break;
            case 36:
                k = 52; break;
            case 37:
                k = 10; break;
            case 38:
                k = 44; break;
            case 39:
                k = 42; break;
            case 40:
                k = 20; break;
            case 41:
                k = 62; break;
            case 42:
                k = 41; break;
            case 43:
                k = 60; break;
            case 44:
                k = 36; break;
            case 45:
                k = 22; break;
            case 46:
                k = 16; break;
            case 47:
                k = 26; break;
            case 48:
                k = 47; break;
            case 49:
                k = 2; break;
            case 50:
                k = 46; break;
            case 51:
                k = 1; break;
            case 52:
                k = 31; break;
            case 53:
                k = 25; break;
            case 54:
                k = 38; break;
            case 55:
                k = 7; break;
            case 56:
                k = 0; break;
            case 57:
                k = 43; break;
            case 58:
                k = 50; break;
            case 59:
                k = 6; break;
            case 60:
                k = 27; break;
            case 61:
                k = 35; break;
            case 62:
                k = 55; break;
            default:
                k = 63;
        }
        int dismantle = k;
        int[] parts = new int[6];
        int mask = 0;
        while (mask < 6) {
            // Shifts run 35, 28, 21, 14, 7 and 0 for fields 0 to 5. For example, a field of 5 with
            // k = 19 gives 5 - 19 = -14, which wraps to 114.
            int temp = (int) (key >>> 7 * (6 - 1 - mask) & 127L) - dismantle;
            if (temp < 0) {
                temp += 128;
            }
            parts[mask] = temp;
            mask++;
        }
        int index = 0;
        char[] cs = ((String) resolveCache[id]).toCharArray();
        mask = 0;
        while (mask < cs.length) {
            int part = parts[index % parts.length];
            // A zero value ends the XOR pass, so later characters are kept as stored.
            if (part == 0) break;
            cs[mask] = (char) (cs[mask] ^ part);
            ++index;
            mask++;
        }
        // Storing the result makes later calls for this slot return early at the nameCache check.
        nameCache[id] = new String(cs);
        return id;
    }

    /**
     * Loads the class named by the decoded slot and replaces the slot's String with the Class, so
     * repeat calls skip Class.forName. Any load failure surfaces as a RuntimeException carrying
     * only the exception's text.
     */
    private static Class resolveClass(long key) {
        Class cls = null;
        int id = decodeIndex(key);
        if (resolveCache[id] instanceof String) {
           try {
                cls = Class.forName(nameCache[id]);
            } catch(Exception e) {
                throw new RuntimeException(e.toString());
            }
            resolveCache[id] = cls;
        } else {
            cls = (Class) resolveCache[id];
        }
        return cls;
    }

    /**
     * The decoded descriptor has three parts separated by '\b': the holder's key in base 36, the
     * field name, and the field type's key in base 36. The search checks fields declared on each
     * class, then its interfaces recursively, then moves to the superclass. It throws once it has
     * checked java.lang.Object without a match.
     */
    private static final Field resolveField(long key) {
        Field field = null;
        int id = decodeIndex(key);
        if (resolveCache[id] instanceof String) {
            String desc = nameCache[id];
            int epos = desc.indexOf('\b');
            Class holder = resolveClass(Long.parseLong(desc.substring(0, epos), 36));
            int i = desc.indexOf('\b', ++epos);
            String name = desc.substring(epos, i);
            Class type = resolveClass(Long.parseLong(desc.substring(++i), 36));
            Class cls = holder;
            for(;;) {
                field = findDeclaredField(cls, name, type);
                if (field != null) {
                    resolveCache[id] = field;
                    return field;
                }
                Class ifaces[] = cls.getInterfaces();
                if (ifaces != null) {
                    for(int ii = 0; ii < ifaces.length; ii++) {
                        field = findField(ifaces[ii], name, type);
                        if (field != null) {
                            resolveCache[id] = field;
                            return field;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(holder.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
                cls = cls.getSuperclass();
                // A null superclass, as for an interface, makes the walk continue from the class
                // resolved by this fixed key.
                if (cls == null) cls = resolveClass(269480912044540L);
            }
        } else {
            field = (Field) resolveCache[id];
        }
        return field;
    }

    /**
     * The descriptor is the holder key, the name, then type keys that each end with '\b', the last
     * being the return type. For "H\bn\bA\bB\bR\b", plen counts 3, ptypes gets A and B, and type
     * ends as R. Declared methods are searched up the superclass chain first, then the interfaces
     * of each class in that chain.
     */
    private static final Method resolveMethod(long key) {
        Method method = null;
        int id = decodeIndex(key);
        if (resolveCache[id] instanceof String) {
            String desc = nameCache[id];
            int epos = desc.indexOf('\b');
            Class holder = resolveClass(Long.parseLong(desc.substring(0, epos), 36));
            int i = desc.indexOf('\b', ++epos);
            String name = desc.substring(epos, i);
            int plen = -1;
            int j = i;
            do {
                plen++;
                j++;
            } while ((j = desc.indexOf('\b', j)) > -1);
            Class[] ptypes = new Class[plen - 1];
            Class type = null;
            j = ++i;
            for(int slot = 0; slot < plen; slot++) {
                i = desc.indexOf('\b', j);
                type = resolveClass(Long.parseLong(desc.substring(j, i), 36));
                // Only the first plen - 1 keys are stored as parameters; the key left in type
                // after the loop is the return type.
                if (slot < ptypes.length) ptypes[slot] = type;
                j = ++i;
            }
            Class cls = holder;
            for(;;) {
                method = findDeclaredMethod(cls, name, type, ptypes.length, ptypes);
                if (method != null) {
                    resolveCache[id] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(269480912044540L);
                    break;
                }
            }
            cls = holder;
            for(;;) {
                Class ifaces[] = cls.getInterfaces();
                if (ifaces != null) {
                    for(int ii = 0; ii < ifaces.length; ii++) {
                        method = findMethod(ifaces[ii], name, type, ptypes.length, ptypes);
                        if (method != null) {
                            resolveCache[id] = method;
                            return method;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) cls = resolveClass(269480912044540L);
            }
            // The message lists holder, return type, name and parameter types so a failed lookup
            // can be matched to its descriptor.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(holder.getName()).append(' ').append(type.getName()).append(' ').append(name);
            msg.append('(');
            for(int paramIndex =0; paramIndex < ptypes.length;) {
                msg.append(ptypes[paramIndex].getName());
                if (++paramIndex < ptypes.length) msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        } else {
            method = (Method) resolveCache[id];
        }
        return method;
    }

    /**
     * Matches only fields declared directly on the class, requiring the same name and the
     * identical type object.
     */
    private static final Field findDeclaredField(Class holder, String name, Class type) {
        Class cls = holder;
        Field[] fields = cls.getDeclaredFields();
        for(int i = 0; i < fields.length;) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) return field;
            i++;
        }
        return null;
    }

    /**
     * Searches the class, then its superinterfaces depth first, returning the first match or null.
     */
    private static final Field findField(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) return field;
        Class ifaces[] = cls.getInterfaces();
        if (ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
                field = findField(ifaces[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    /**
     * A method matches on name, identical return type, parameter count and each parameter type in
     * order. The labeled continue skips to the next method at the first differing parameter.
     */
    private static final Method findDeclaredMethod(Class cls, String name, Class type, int plen, Class[] ptypes) {
        Method[] methods = cls.getDeclaredMethods();
        methodLoop:
        for(int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (!method.getName().equals(name) || method.getReturnType() != type) continue;
            Class[] methodTypes = method.getParameterTypes();
            if (methodTypes.length != plen) continue;
            for(int j = 0; j < plen;) {
                if (methodTypes[j] != ptypes[j]) continue methodLoop;
                ++j;
            }
            return method;
        }
        return null;
    }

    /**
     * Searches the class, then its superinterfaces depth first, returning the first match.
     */
    private static final Method findMethod(Class cls, String name, Class type, int plen, Class[] ptypes) {
        Method method = findDeclaredMethod(cls, name, type, plen, ptypes);
        if (method != null) return method;
        Class ifaces[] = cls.getInterfaces();
        if (ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
                method = findMethod(ifaces[i], name, type, plen, ptypes);
                if (method != null) return method;
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site. The last argument is the long key, which picks the
     * member. The site is retargeted to the resolved handle so later calls go straight to it, and
     * this call is completed by spreading args into the handle. Any throwable is passed on
     * unchecked.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType siteType, Object[] args) {
        long key = ((Long) args[args.length - 1]).longValue();
        try {
            MethodHandle inv = resolveHandle(lookup, site, siteName, siteType, key);
            // explicitCastArguments adapts the resolved handle's type to the site's exact type,
            // which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(inv, siteType));
            return inv.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    /**
     * The first character of the site name selects the handle kind. Four characters select field
     * getters and setters, instance or static. 'Þ' selects a virtual method and 'Ó' a static one,
     * and any other character selects findSpecial with the declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType siteType, long key) {
        char k = siteName.charAt(0);
        Field field = null;
        Method m = null;
        try {
            MethodHandle mh;
            if (k == 'ä' || k == 'î' || k == 'E' || k == 'Á') {
                field = resolveField(key);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (k == 'ä') {
                    mh = lookup.findGetter(cls, name, type);
                } else if (k == 'î') {
                    mh = lookup.findSetter(cls, name, type);
                } else if (k == 'E') {
                    mh = lookup.findStaticGetter(cls, name, type);
                } else {
                    mh = lookup.findStaticSetter(cls, name, type);
                }
            } else {
                m = resolveMethod(key);
                Class cls = m.getDeclaringClass();
                String name = m.getName();
                MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (k == 'Þ') {
                    mh = lookup.findVirtual(cls, name, type);
                } else if (k == 'Ó') {
                    mh = lookup.findStatic(cls, name, type);
                } else {
                    mh = lookup.findSpecial(cls, name, type, cls);
                }
            }
            // Adds an ignored trailing long parameter, so the handle accepts the key the call site
            // still passes last.
            return MethodHandles.dropArguments(mh, siteType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ");
            // Names whichever member was resolved before the failure, or " null " if none was.
            msg.append(field != null ? field.toString() : ( m != null ? m.toString() : " null " ));
            msg.append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * The site's first target collects all call arguments into an Object[], prefixed with lookup,
     * site, name and type. It calls the handle from invokeHandle, whose type matches
     * bootstrapInvoke's parameters, and casts to the site's type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String siteName, MethodType siteType) {
        MutableCallSite site = new MutableCallSite(siteType);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(invokeHandle(
                            ).asCollector(Object[].class, (siteType).parameterCount()), 0, lookup, site, siteName, siteType), siteType));
        } catch(Exception e) {
            StringBuilder msg = new StringBuilder();
            msg.append(" : ").append(siteName).append(" : ").append(siteType.toString());
            throw new RuntimeException(msg.toString(), e);
        }
        return site;
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without being declared. The body
     * only throws, and the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Cell 0 holds the call site
     * used by decodeText, cell 1 the bootstrap handle, and cell 2 the invoke handle.
     */
    private static final class Linkage {
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set keeps only the first stored result. Threads racing on the same cell
         * therefore all get the same Linkage, and a failed link keeps rethrowing the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached failure instead of retrying the link.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals arguments[2],
         * the requested type. Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object obj = bootstrap.invokeWithArguments(arguments);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) obj).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. The identity
         * handle on arguments[2] casts the bootstrap's result to the requested class.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the matching
         * error, defaulting to IncompatibleClassChangeError, and the original cause, or the
         * exception itself, is attached.
         */
        static LinkageError toError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) e = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) e = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) e = new NoSuchFieldError(thrown.getMessage());
            e.initCause((thrown.getCause() == null ? thrown : thrown.getCause()));
            return e;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Creates the call site in cell 0 on first use and then reuses it. invokeExact needs the exact
     * (int, long) String shape, hence the cast on the result. A linking failure is cached and
     * rethrown on every call.
     */
    private static String decodeText(int id, long key) {
        Linkage lnk = Linkage.cells.get(0);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(0,
                        Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                lnk = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.sneakyThrow(thrown);
        }
    }

    /**
     * Type of the decodeText call site: two arguments, an int and a long, returning a String.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Looks up the static bootstrap in this class once and caches it in cell 1. A reflective
     * failure is converted by toError and cached instead.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage lnk = Linkage.cells.get(1);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(LabelWidget.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                lnk = Linkage.keep(1, null, Linkage.toError(error));
            } catch (LinkageError error) {
                lnk = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) lnk.get();
    }

    /**
     * Standard call-site bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Looks up the static invoke target once and caches it in cell 2, caching any failure the same
     * way as bootstrapHandle.
     */
    private static MethodHandle invokeHandle() {
        Linkage lnk = Linkage.cells.get(2);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(2, MethodHandles.lookup()
                        .findStatic(LabelWidget.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                lnk = Linkage.keep(2, null, Linkage.toError(error));
            } catch (LinkageError error) {
                lnk = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) lnk.get();
    }

    /**
     * Same parameters as bootstrapInvoke, with all call arguments collected into the trailing
     * Object[].
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

}

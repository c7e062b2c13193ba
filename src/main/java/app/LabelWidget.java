/*
 * Draws a clickable panel showing a title, the number of enabled entries from the registry list, a
 * width-limited summary of their names, and two icons. The title and the summary separators come
 * from string call sites; each is kept in a cell of a shared linkage table and built once through
 * a bootstrap. A separate path binds invokedynamic call sites to fields or methods found by
 * reflection from a long key. decodeIndex turns the key into a slot and a descriptor,
 * resolveClass, resolveField and resolveMethod look up and cache the member, and createHandle
 * wraps it in a handle. The static block must fill the slot tables before any lookup runs.
 */
package app;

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

public class LabelWidget extends Widget {
    /**
     * Fetched once in the constructor and iterated on every render by countActive and fitText.
     */
    EntryList entries;
    /**
     * Created with this widget in the constructor and added to the preference module list there.
     * It is updated at the start of every render.
     */
    private WidgetModule observer;
    /**
     * Set once in the constructor from a string call site. render draws it and measures its height
     * to place both text rows.
     */
    private String label;

    private static void initStrings() {
        // A slot holding a String is unresolved. resolveClass, resolveField and resolveMethod
        // replace it with the resolved object on first use.
        cache[0] = "";

        // 1: java/lang/Integer
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";

        cache[2] = "";

        cache[3] = "";

        cache[4] = "";
    }

    // Resolve field from encoded handle key (table lookup when present, reflection fallback otherwise)
    private static Field resolveField(long code) {
        int k = decodeIndex(code);
        Object c = cache[k];
        // Only a slot that still holds a String needs work. A Field cached by an earlier call is
        // returned by the final cast.
        if (c instanceof String) {
            // Build resolved Field
            String desc = strings[k];
            // The descriptor has three parts split by backspace characters: the owner class key in
            // base 36, the field name, and the type class key in base 36. For example, a part "z"
            // parses to 35 and "10" parses to 36.
            int s1 = desc.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(desc.substring(0, s1), 36));
            s1++;
            int s2 = desc.indexOf('\b', s1);
            String name = desc.substring(s1, s2);
            s2++;
            Class<?> type = resolveClass(Long.parseLong(desc.substring(s2), 36));

            // Walks upward from the owner. At each class it checks declared fields first, then
            // each interface and its super-interfaces through findField. It caches the first field
            // whose name and exact type both match the descriptor.
            Class<?> clz = owner;
            while (true) {
                Field f = findDeclaredField(clz, name, type);
                if (f != null) {
                    cache[k] = f;
                    return f;
                }
                Class<?>[] interfaces = clz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field item = findField(interfaces[i], name, type);
                        if (item != null) {
                            cache[k] = item;
                            return item;
                        }
                    }
                }
                if (clz.getName().equals("java.lang.Object")) {
                    break;
                }
                clz = clz.getSuperclass();
                // getSuperclass returns null for interfaces and primitives. The walk then
                // continues with a class resolved from a fixed key instead of stopping.
                if (clz == null) {
                    clz = resolveClass(247820221639752L);
                }
            }
            // Reached only after java.lang.Object was searched with no match. The message lists
            // owner, type and name.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        }
        return (Field)c;
    }

    // Reflective field lookup helpers
    private static Field findField(Class<?> clz, String name, Class<?> type) {
        // Searches depth-first: the class's own declared fields, then each direct interface
        // recursively. It returns the first hit or null and never visits superclasses.
        Field f = findDeclaredField(clz, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = clz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field item = findField(interfaces[i], name, type);
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }

    // Decode handle key into cache/string index and perform XOR-based key decoding when necessary
    private static int decodeIndex(long code) {
        // The top 18 bits of the key select the slot. If the descriptor is already decoded, or the
        // slot holds a resolved object, the index is returned with no further work.
        int k = (int)(code >>> 46);
        if (strings[k] != null) {
            return k;
        }
        Object c = cache[k];
        if (!(c instanceof String)) {
            return k;
        }
        int key = 0;
        // Bits 42 to 47 choose one of 64 offsets. Values 0 to 62 map through the cases, and 63
        // falls to the default.
        switch ((int)(code >>> 42 & 63L)) {
            case 0:
                key = 34;
                break;
            case 1:
                key = 62;
                break;
            case 2:
                key = 20;
                break;
            case 3:
                key = 53;
                break;
            case 4:
                key = 42;
                break;
            case 5:
                key = 7;
                break;
            case 6:
                key = 60;
                break;
            case 7:
                key = 59;
                break;
            case 8:
                key = 19;
                break;
            case 9:
                key = 14;
                break;
            case 10:
                key = 0;
                break;
            case 11:
                key = 48;
                break;
            case 12:
                key = 21;
                break;
            case 13:
                key = 31;
                break;
            case 14:
                key = 63;
                break;
            case 15:
                key = 32;
                break;
            case 16:
                key = 4;
                break;
            case 17:
                key = 37;
                break;
            case 18:
                key = 61;
                break;
            case 19:
                key = 39;
                break;
            case 20:
                key = 36;
                break;
            case 21:
                key = 40;
                break;
            case 22:
                key = 38;
                break;
            case 23:
                key = 57;
                break;
            case 24:
                key = 9;
                break;
            case 25:
                key = 27;
                break;
            case 26:
                key = 35;
                break;
            case 27:
                key = 46;
                break;
            case 28:
                key = 23;
                break;
            case 29:
                key = 44;
                break;
            case 30:
                key = 58;
                break;
            case 31:
                key = 41;
                break;
            case 32:
                key = 16;
                break;
            case 33:
                key = 22;
                break;
            case 34:
                key = 45;
                break;
            case 35:
                key = 43;
                break;
            case 36:
                key = 5;
                break;
            case 37:
                key = 51;
                break;
            case 38:
                key = 18;
                break;
            case 39:
                key = 12;
                break;
            case 40:
                key = 1;
                break;
            case 41:
                key = 28;
                break;
            case 42:
                key = 24;
                break;
            case 43:
                key = 54;
                break;
            case 44:
                key = 56;
                break;
            case 45:
                key = 11;
                break;
            case 46:
                key = 2;
                break;
            case 47:
                key = 8;
                break;
            case 48:
                key = 33;
                break;
            case 49:
                key = 47;
                break;
            case 50:
                key = 13;
                break;
            case 51:
                key = 52;
                break;
            case 52:
                key = 25;
                break;
            case 53:
                key = 15;
                break;
            case 54:
                key = 49;
                break;
            case 55:
                key = 29;
                break;
            case 56:
                key = 50;
                break;
            case 57:
                key = 55;
                break;
            case 58:
                key = 30;
                break;
            case 59:
                key = 10;
                break;
            case 60:
                key = 26;
                break;
            case 61:
                key = 17;
                break;
            case 62:
                key = 3;
                break;
            default:
                key = 6;
        }
        // Six 7-bit groups are taken from bits 41 down to 0, and each is reduced by the offset
        // modulo 128. For example, a group of 10 with offset 34 gives 10 - 34 + 128 = 104.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int b = (int)(code >>> 7 * (5 - i) & 127L);
            b -= key;
            if (b < 0) {
                b += 128;
            }
            keys[i] = b;
        }
        // Each character is XORed with the derived values in turn, cycling every six characters. A
        // derived value of 0 ends the loop early and leaves the remaining characters unchanged.
        char[] cs = ((String)c).toCharArray();
        for (int j = 0; j < cs.length; j++) {
            int xk = keys[j % keys.length];
            if (xk == 0) {
                break;
            }
            cs[j] ^= xk;
        }
        // Storing the decoded text in strings[k] sends later calls through the early return, so
        // each slot is decoded once.
        strings[k] = new String(cs);
        return k;
    }

    // Bootstrap method for the class's invokedynamic call sites
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        // The site starts with a target that relinks itself. The call's arguments are collected
        // into an Object[] and passed to bootstrapInvoke after the bound caller, site, name and
        // type.
        MutableCallSite site = new MutableCallSite(type);
        MethodHandle mh = null;
        try {
            mh = MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
            // explicitCastArguments adapts the Object-typed handle to the exact call-site type,
            // which setTarget requires.
            mh = MethodHandles.explicitCastArguments(mh, type);
            site.setTarget(mh);
            return site;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // Counts the enabled entries
    private int countActive() {
        // Uses the same enabled test as fitText, so the number drawn matches the set of names the
        // summary can list.
        int count = 0;
        for (ScanRule t : this.entries.getAll()) {
            if (!t.isEnabled()) continue;
            ++count;
        }
        return count;
    }

    // Resolve Class from encoded key (table lookup when present, Class.forName otherwise)
    private static Class<?> resolveClass(long code) {
        // Class.forName runs only the first time for a slot; the Class then replaces the String in
        // cache. Any lookup error becomes a RuntimeException that carries only the cause's text.
        int idx = decodeIndex(code);
        Object c = cache[idx];
        Class<?> out;
        try {
            if (c instanceof String) {
                out = Class.forName(strings[idx]);
                cache[idx] = out;
                return out;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        out = (Class<?>)c;
        return out;
    }

    // Assemble module summary string constrained by available pixel width
    private String fitText(Painter fontRenderer, double maxWidth) {
        // The first enabled name is appended alone. Each later name gets a separator prefix and is
        // kept only while the whole text stays narrower than maxWidth. At the first name that
        // would not fit, a trailing marker string is appended and the loop stops, even if shorter
        // names follow. With no enabled entries, a fallback string is returned.
        StringBuilder sb = new StringBuilder();
        for (ScanRule module : this.entries.getAll()) {
            if (!module.isEnabled()) continue;
            if (sb.toString().length() >= 1) {
                String newEntry = stringSite4(737, 311240720610957L) + module.getName();
                if (fontRenderer.getStringWidth(sb + newEntry) < maxWidth) {
                    sb.append(newEntry);
                    continue;
                }
                sb.append(stringSite5(738, 311240720610957L));
                break;
            }
            sb.append(module.getName());
        }
        if (sb.length() < 1) {
            sb.append(stringSite6(739, 311240720610957L));
        }
        return sb.toString();
    }

    // Returns the widget's label
    public String getLabel() {
        return this.label;
    }

    /**
     * Throws the given throwable unchanged. The unchecked cast to the inferred T lets checked
     * exceptions escape without a throws clause, and the RuntimeException return type lets callers
     * write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    // Returns the exception unchanged
    private static GameException unwrap(GameException exception) {
        return exception;
    }

    // Resolve and cache a Method based on encoded long key
    private static Method resolveMethod(long code) {
        int k = decodeIndex(code);
        Object c = cache[k];
        // Only a slot that still holds a String is resolved. A Method cached by an earlier call is
        // returned by the final cast.
        if (c instanceof String) {
            // Build resolved Method
            String desc = strings[k];
            // The descriptor holds the owner key in base 36, the method name, then type keys in
            // base 36, all split by backspace characters. The counting loop below counts
            // separators from the one after the name.
            int s1 = desc.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(desc.substring(0, s1), 36));
            s1++;
            int s2 = desc.indexOf('\b', s1);
            String name = desc.substring(s1, s2);
            int count = -1;
            int pos = s2;
            do {
                ++count;
                ++pos;
            } while ((pos = desc.indexOf('\b', pos)) > -1);
            Class<?>[] params = new Class[count - 1];
            Class<?> rtype = null;
            s2++;
            // Tokens are resolved in order, and each resolved class overwrites rtype. The last one
            // read therefore becomes the return type, while the first count-1 fill params.
            for (int p = 0; p < count; p++) {
                int s3 = desc.indexOf('\b', s2);
                rtype = resolveClass(Long.parseLong(desc.substring(s2, s3), 36));
                if (p < params.length) {
                    params[p] = rtype;
                }
                s2 = s3 + 1;
            }
            // Resolve method by name and signature
            Class<?> clz = owner;
            // Declared methods are searched up the superclass chain first. Only if none matches
            // are the interfaces of each class in the chain searched through findInheritedMethod.
            do {
                Method m = findDeclaredMethod(clz, name, rtype, params.length, params);
                if (m != null) {
                    cache[k] = m;
                    return m;
                }
                if (clz.getName().equals("java.lang.Object")) break;
                clz = clz.getSuperclass();
                if (clz != null) {
                    continue;
                }
                // On a null superclass this pass switches to a class from a fixed key and stops.
                // The interface pass below instead keeps walking from that class.
                clz = resolveClass(247820221639752L);
                break;
            } while (true);
            clz = owner;
            do {
                Class<?>[] interfaces;
                if ((interfaces = clz.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m = findInheritedMethod(interfaces[i], name, rtype, params.length, params);
                        if (m == null) continue;
                        cache[k] = m;
                        return m;
                    }
                }
                if (clz.getName().equals("java.lang.Object")) break;
                clz = clz.getSuperclass();
                if (clz != null) continue;
                clz = resolveClass(247820221639752L);
            } while (true);
            // Reached only when both passes find nothing. The message lists owner, return type,
            // name and comma-separated parameter type names.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < params.length) {
                buf.append(params[i].getName());
                if (++i < params.length) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method)c;
    }

    // Reflective method lookup helpers
    private static Method findDeclaredMethod(Class<?> clz, String name, Class<?> rtype, int paramCount, Class<?>[] params) {
        // Return and parameter types are matched by Class identity, so a subtype or boxed type
        // does not match. The first match in getDeclaredMethods order wins.
        Method[] methods = clz.getDeclaredMethods();
        Method m = null;
        for (int i = 0; i < methods.length; i++) {
            Method mi = methods[i];
            if (!mi.getName().equals(name) || mi.getReturnType() != rtype) continue;
            Class<?>[] pts = mi.getParameterTypes();
            if (pts.length != paramCount) continue;
            boolean ok = true;
            for (int j = 0; j < paramCount; j++) {
                if (pts[j] != params[j]) {
                    ok = false;
                    break;
                }
            }
            if (!ok) continue;
            m = mi;
            break;
        }
        return m;
    }

    private static Method findInheritedMethod(Class<?> clz, String name, Class<?> rtype, int paramCount, Class<?>[] params) {
        // Uses the same depth-first order as findField: the class's own methods, then each direct
        // interface recursively.
        Method m = LabelWidget.findDeclaredMethod(clz, name, rtype, paramCount, params);
        if (m != null) {
            return m;
        }
        Class<?>[] interfaces = clz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = LabelWidget.findInheritedMethod(interfaces[i], name, rtype, paramCount, params);
                if (m == null) continue;
                break;
            }
        }
        return m;
    }

    // Primary render entry for visual label presentation
    @Override
    public void render() {
        // Layout and the observer are refreshed before anything is measured or drawn.
        this.updateLayout();
        this.observer.update();
        Painter fontRendererExtraNormal = this.createPainter(0.9);
        Painter fontRendererNormal = this.createPainter(0.75);
        Color imageColorAccent = theme.accent;
        Color imageColorMain;
        // Hovered and active panels both use the primary color; all others use secondary.
        if (this.isHovered()) {
            imageColorMain = theme.primary;
        } else if (this.isActive()) {
            imageColorMain = theme.primary;
        } else {
            imageColorMain = theme.secondary;
        }
        Color imageColorExtra = theme.muted;
        // For example, with posY 100, height 30 and text height 8, moduleY is 100 + 15 - 4 - 2.5 =
        // 108.5. The summary row then sits at 116 and the icons at 112.
        float iconY = (float)(this.getPosY() + this.getHeight() / 2.0) - 3.0f;
        double textHeight = fontRendererExtraNormal.getStringHeight(this.label);
        double moduleY = this.getPosY() + this.getHeight() / 2.0 - textHeight / 2.0 - 2.5;
        double finalY = moduleY + 7.5;
        // Background panel
        Draw.drawRect(this.getPosX() + 5.0, this.getPosY() + 2.5, this.getWidth() - 10.0, this.getHeight() - 5.0, this.isActive() ? theme.fallback() : this.getStyle().getBackground());
        // Outline
        Draw.drawRect(this.getPosX() + 5.0 + 0.5, this.getPosY() + 2.5 + 0.5, this.getWidth() - 10.0 - 1.0, this.getHeight() - 5.0 - 1.0, imageColorAccent);
        // Module title and active count
        fontRendererExtraNormal.drawString(this.label, this.getPosX() + 15.0 + 8.0, moduleY, imageColorMain);
        // The x position subtracts the width of a string from stringSite0 rather than that of the
        // count text. The count's left edge therefore stays put whatever its digit count.
        fontRendererExtraNormal.drawString("" + this.countActive(), this.getPosX() + this.getWidth() - 10.0 - fontRendererExtraNormal.getStringWidth(stringSite0(734, 311240720610957L)), moduleY, imageColorMain);
        // Summary + icons
        fontRendererNormal.drawString(this.fitText(fontRendererNormal, this.getWidth() - 35.0), this.getPosX() + 15.0 + 8.0, finalY, imageColorExtra);
        // Both icons share one position and a 6 by 6 size, starting 10.5 right of the panel's left
        // edge. The second, in the highlight color, is painted over the first.
        TextureDraw.drawTextureSized(imageColorMain, (float)this.getPosX() + 10.0f + 0.5f, iconY, stringSite1(735, 311240720610957L), 6.0f, 6.0f, false);
        TextureDraw.drawTextureSized(theme.highlight, (float)this.getPosX() + 10.0f + 0.5f, iconY, stringSite2(736, 311240720610957L), 6.0f, 6.0f, false);
    }

    private static Field findDeclaredField(Class<?> clz, String name, Class<?> type) {
        // A field matches only on name and the exact type Class. The first match in
        // getDeclaredFields order wins.
        Field[] fields = clz.getDeclaredFields();
        Field f = null;
        for (int i = 0; i < fields.length; i++) {
            Field fi = fields[i];
            if (!fi.getName().equals(name) || fi.getType() != type) continue;
            f = fi;
            break;
        }
        return f;
    }

    // Reflective handle creation + call-site binding path
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The long key is always the call's last argument. It stays in args because the handle
            // from createHandle accepts and discards a trailing long.
            long code = ((Long)args[args.length - 1]).longValue();
            MethodHandle mh = createHandle(caller, site, name, type, code);
            // Relinking first sends every later call through this site straight to the resolved
            // handle. This first call is completed by spreading args into it.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable x) {
            // Any throwable, checked or not, propagates unwrapped through rethrow.
            throw rethrow(x);
        }
    }

    // Registers the toggle listener, the label and the widget's module
    public LabelWidget() {
        // The observer is added to the preference module list, so that list keeps a reference to
        // this widget through it.
        this.entries = Registry.INSTANCE.getEntries();
        this.addListener(new ToggleAction(this));
        this.label = stringSite3(733, 311240720610957L);
        this.observer = new WidgetModule(this);
        Preferences.getModules().add(this.observer);
    }

    // Create target method handle for encoded key (field accessor or method)
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long code) {
        // The first character of the call-site name picks the handle kind. Three specific
        // characters and 'b' mean field access: instance getter, instance setter, static getter,
        // and static setter for 'b'. Any other character resolves a method: 'F' is virtual, 'B' is
        // static, and anything else uses findSpecial with the declaring class as caller.
        char descHint = name.charAt(0);
        Field field = null;
        Method ref = null;
        try {
            Class<?> clz;
            String nm;
            Class<?> t;
            MethodHandle mh = null;
            switch (descHint) {
                case 'Ù': 
                case 'Î': 
                case 'Ã': 
                case 'b': {
                    field = resolveField(code);
                    clz = field.getDeclaringClass();
                    nm = field.getName();
                    t = field.getType();
                    switch (descHint) {
                        case 'Ù': {
                            mh = caller.findGetter(clz, nm, t);
                            break;
                        }
                        case 'Î': {
                            mh = caller.findSetter(clz, nm, t);
                            break;
                        }
                        case 'Ã': {
                            mh = caller.findStaticGetter(clz, nm, t);
                            break;
                        }
                        default: {
                            mh = caller.findStaticSetter(clz, nm, t);
                        }
                    }
                    break;
                }
                default: {
                    ref = resolveMethod(code);
                    clz = ref.getDeclaringClass();
                    nm = ref.getName();
                    MethodType mt = MethodType.methodType(ref.getReturnType(), ref.getParameterTypes());
                    switch (descHint) {
                        case 'F': {
                            mh = caller.findVirtual(clz, nm, mt);
                            break;
                        }
                        case 'B': {
                            mh = caller.findStatic(clz, nm, mt);
                            break;
                        }
                        default: {
                            mh = caller.findSpecial(clz, nm, mt, clz);
                        }
                    }
                }
            }
            // The call type carries the key as its last parameter. dropArguments adds an ignored
            // long at that position so the handle matches the site's arity.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
            return mh;
        }
        catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // Names the exception class and the field or method being bound, or " null " if
            // resolution itself threw.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (ref != null ? ref.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // ================= Invokedynamic bootstrap plumbing =================
    private static final String[] strings = new String[5];
    /**
     * Both tables have five slots indexed by decodeIndex. They are declared above the static
     * block, so they exist when initStrings fills them.
     */
    private static final Object[] cache = new Object[5];
    static {
        initStrings();
    }
    /**
     * Gives code holding a widget reference its observer without widening the private field.
     */
    static WidgetModule getObserver(LabelWidget widget) {
        return widget.observer;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. cells keeps one per index,
     * nine in all, and each index is set at most once.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // compareAndSet from null keeps the first stored result when threads race. The winner
            // is read back so every caller shares it.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                // A failed link rethrows the same stored error on every later use instead of
                // retrying.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The result must be a CallSite whose target type equals the requested type in
                // args[2]. Errors pass through, and other throwables become BootstrapMethodError.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first. Its result
                // is cast to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError, with the original cause attached.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    private static MethodType stringType() {
        // Each string site takes an int id and a long seed and returns a String.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodHandle bootstrapHandle0() {
        // Cell 1 caches the bootstrap handle used by invokeString, and cell 5 below caches the
        // handle for bootstrapInvoke. A lookup failure is cached in the same way and rethrown by
        // get.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LabelWidget.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodHandle bootstrapInvokeHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(LabelWidget.class, "", invokeType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(5, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(5, null, ex);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static String invokeString(int cell, int id, long seed) {
        // The cell's CallSite is built once through the bootstrap, and its current target is
        // called with the id and seed on every call. A linking error is cached and rethrown each
        // time, and throwables from the target pass through unwrapped.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(cell, null, ex);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Each wrapper uses its own cell (0, 2, 3, 4, 6, 7 or 8), skipping cells 1 and 5, which hold
     * the bootstrap handles. Each site therefore links once, independently of the others.
     */
    private static String stringSite0(int id, long seed) { return invokeString(0, id, seed); }
    private static String stringSite1(int id, long seed) { return invokeString(2, id, seed); }
    private static String stringSite2(int id, long seed) { return invokeString(3, id, seed); }
    private static String stringSite3(int id, long seed) { return invokeString(4, id, seed); }
    private static String stringSite4(int id, long seed) { return invokeString(6, id, seed); }
    private static String stringSite5(int id, long seed) { return invokeString(7, id, seed); }
    private static String stringSite6(int id, long seed) { return invokeString(8, id, seed); }
}

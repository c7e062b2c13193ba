/*
 * A UI element that, on each paint, updates its Movable and draws a filled and outlined box. On
 * top of the box it draws a title, up to four icons and a line of labels, each switched on or off
 * by the features of the AppContext it was built with. Every string that paint uses comes from a
 * private static helper, which links a call site once, caches it in a Linkage cell and invokes it
 * with an int and a long. Those sites come from bootstrap, whose first target is dispatch.
 * Dispatch uses the bits of the trailing long to pick an entry in objects, resolves a field or
 * method reflectively, rebinds the site to a handle for that member and invokes it. Resolved
 * Class, Field and Method objects overwrite the stored strings, so each entry is resolved once.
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

public class IndicatorBar extends AnimatedElement {
    /**
     * Created in the constructor and registered with the Preferences module list; paint calls its
     * update before reading any geometry.
     */
    private Movable movable;
    /**
     * Source of the feature switches that paint checks; getModel returns it unchanged.
     */
    private AppContext base;

    /**
     * Goes through decode first, so decodedStrings holds the plain class name before Class.forName
     * runs. Any load failure becomes a RuntimeException that carries only the exception's text. A
     * slot that already holds a non-String, such as entry 1 from the static block, is returned by
     * the cast at the end without a lookup.
     */
    private static Class resolveClass(long d)
    {
        int ptr = decode(d);
        Object obj = objects[ptr];
        try {
            if (obj instanceof String)
            {
                Class c = Class.forName(decodedStrings[ptr]);
                // Overwriting the slot turns later calls for this entry into a plain cast.
                objects[ptr] = c;
                return c;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)obj;
    }

    /**
     * The decoded text has three parts split by the character with code 8: a base-36 number for
     * the owner class entry, the field name, and a base-36 number for the field type entry. Each
     * class part is passed back to resolveClass as a descriptor long; for example the part "1z"
     * parses to 1*36+35 = 71. A match needs both the same name and the identical type object.
     */
    private static Field resolveField(long d)
    {
        int ptr = decode(d);
        Object obj = objects[ptr];
        if ((obj instanceof String))
        {
            String desc = decodedStrings[ptr];
            // indexOf(int) searches for the character with code 8, not the digit '8'.
            int i = desc.indexOf(8);
            Class c = resolveClass(Long.parseLong(desc.substring(0, i), 36));
            int h = i + 1;
            // The type part runs from after the second separator to the end of the string, so it
            // has no trailing separator.
            int j = desc.indexOf(8, h);

            String fn = desc.substring(h, j);
            h = j + 1;
            Class fc = resolveClass(Long.parseLong(desc.substring(h), 36));
            Class sc = c;
            // At each level the class's own declared fields are checked before its interfaces,
            // which are searched recursively. The walk then moves to the superclass and ends with
            // an exception once java.lang.Object has been checked.
            while (true)
            {
                Field f = findField(sc, fn, fc);
                if (f != null)
                {
                    objects[ptr] = f;
                    return f;
                }
                Class[] csArray = sc.getInterfaces();
                if (csArray != null)
                    for (i = 0; i < csArray.length; i++)
                    {
                        f = findFieldInHierarchy(csArray[i], fn, fc);
                        if (f != null)
                        {
                            objects[ptr] = f;
                            return f;
                        }
                    }
                if (sc.getName().equals("java.lang.Object"))
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in " + c.getName() + " " + fc.getName() + " " + fn);
                    throw new RuntimeException(sb.toString());
                }
                sc = sc.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types, so the walk goes
                // on from a class resolved from a fixed descriptor.
                if (sc == null)
                    sc = resolveClass(256735228594824L);
            }
        }
        return (Field)obj;
    }

    /**
     * The decoded text is the owner class entry, the method name, then one or more class entries,
     * each followed by a code-8 separator. All entries but the last are parameter types and the
     * last is the return type. Matching needs the same name, the identical return type and
     * identical parameter types in order. Superclass declarations are tried before any interface.
     */
    private static Method resolveMethod(long d)
    {
        int ptr = decode(d);
        Object obj = objects[ptr];
        if ((obj instanceof String))
        {
            String desc = decodedStrings[ptr];

            int i = desc.indexOf(8);
            Class sc = resolveClass(Long.parseLong(desc.substring(0, i), 36));
            int h = i + 1;
            int j = desc.indexOf(8, h);

            String mn = desc.substring(h, j);

            // count the type entries after the name; the last one is the return type
            h = j;
            // Each pass of the loop finds one more separator after the name. For "name|p1|p2|r|"
            // (with | as the separator) k ends at 3, which gives two parameters and one return
            // type. At least the return type entry must be present, or the array size below goes
            // negative.
            int k = -1;
            do {
                k++;
                h++;
            } while ((h = desc.indexOf(8, h)) > -1);

            Class[] mc = new Class[k - 1];
            h = j + 1;
            Class rc = null;
            for (i = 0; i < k; i++)
            {
                // Each entry, including the return type, is cut at the next separator, so the text
                // has to end with one.
                int end = desc.indexOf(8, h);
                rc = resolveClass(Long.parseLong(desc.substring(h, end), 36));
                // Once the loop ends, rc holds the last entry, which is the return type.
                if (i < mc.length)
                    mc[i] = rc;
                h = end + 1;
            }
            Method m;
            Class c = sc;
            while (true)
            {
                m = findMethod(c, mn, rc, mc.length, mc);
                if (m != null)
                {
                    objects[ptr] = m;
                    return m;
                }
                if (c.getName().equals("java.lang.Object"))
                    break;
                if ((c = c.getSuperclass()) == null)
                {
                    resolveClass(256735228594824L);
                    break;
                }
            }
            // The second pass starts again from the owner and searches only interfaces at each
            // level, so a method declared in the class chain always wins over one in an interface.
            c = sc;
            for (;;)
            {
                Class[] csArray = c.getInterfaces();
                if (csArray != null)
                    for (i = 0; i < csArray.length; i++)
                    {
                        m = findMethodInHierarchy(csArray[i], mn, rc, mc.length, mc);
                        if (m != null)
                        {
                            objects[ptr] = m;
                            return m;
                        }
                    }
                if (c.getName().equals("java.lang.Object"))
                    break;
                c = c.getSuperclass();
                if (c == null)
                    c = resolveClass(256735228594824L);
            }

            // The message lists the owner, return type, name and parameter types of the signature
            // that was sought.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in " + sc.getName() + " " + rc.getName() + " " + mn + '(');
            for (i = 0; i < mc.length; i++)
            {
                sb.append(mc[i].getName());
                if (i + 1 < mc.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)obj;
    }

    /**
     * The first character of desc picks the kind of member. Four marker characters mean field
     * getter, setter, static getter or static setter. 'd' means a virtual method, 'c' a static
     * method, and any other character a special (non-virtual) call with the declaring class as the
     * special caller. All lookups use the caller's Lookup, so its access rights apply.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite cs, String desc, MethodType mt, long d)
    {
        char o = desc.charAt(0);
        Field f = null;
        Method m = null;
        try {
            if ((o == 'í') || (o == 'r') || (o == 'z') || (o == 'â')) {
                f = resolveField(d);
                Class c = f.getDeclaringClass();
                String n = f.getName();
                Class vc = f.getType();
                MethodHandle result;
                if (o == 'í')
                    result = caller.findGetter(c, n, vc);
                else if (o == 'r')
                    result = caller.findSetter(c, n, vc);
                else if (o == 'z'){
                    result = caller.findStaticGetter(c, n, vc);
                } else
                    result = caller.findStaticSetter(c, n, vc);
                // Every site passes its descriptor long as the final argument, so an ignored long
                // is added at that position. A static getter for a site of type (long)String
                // becomes (long) returning the field value.
                result = MethodHandles.dropArguments(result, mt.parameterCount() - 1, new Class[] { Long.TYPE });
                return result;
            }
            m = resolveMethod(d);
            Class c = m.getDeclaringClass();
            String n = m.getName();
            MethodType t = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            MethodHandle result;
            if (o == 'd')
                result = caller.findVirtual(c, n, t);
            else if (o == 'c')
                result = caller.findStatic(c, n, t);
            else {
                result = caller.findSpecial(c, n, t, c);
            }
            // The same trailing long is dropped for method handles, which keeps the handle's arity
            // equal to mt.
            result = MethodHandles.dropArguments(result, mt.parameterCount() - 1, new Class[] { Long.TYPE });
            return result;
        } catch (Exception e) {
            // The message names the field or method that had already been resolved, if there was
            // one, before the failure.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Looks only at fields declared directly on c and compares types by identity, so a subtype or
     * boxed type does not match.
     */
    private static Field findField(Class c, String n, Class vc)
    {
        Field[] fields = c.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
            if ((fields[i].getName().equals(n)) && (fields[i].getType() == vc)) {
                return fields[i];
            }
        return null;
    }

    /**
     * Depth-first over superinterfaces; the first match in declaration order wins.
     */
    private static Field findFieldInHierarchy(Class c, String n, Class vc)
    {
        Field f = findField(c, n, vc);
        if (f != null)
            return f;
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                f = findFieldInHierarchy(interfaces[j], n, vc);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method in getDeclaredMethods order whose name, return type and
     * every parameter type match exactly. Inherited methods are left to the callers' walks.
     */
    private static Method findMethod(Class c, String n, Class rc, int pc, Class[] paramTypes)
    {
        Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if ((methods[i].getName().equals(n)) && (methods[i].getReturnType() == rc)) {
                Class[] aClass = methods[i].getParameterTypes();
                if (aClass.length == pc) {
                    // The loop stops at the first differing parameter, so j reaches pc only on a
                    // full match; with pc of 0 any same-named method with that return type
                    // matches.
                    int j = 0;
                    while (j < pc)
                    {
                        if (aClass[j] != paramTypes[j])
                            break;
                        j++;
                    }
                    if (j == pc)
                        return methods[i];
                }
            }
        }
        return null;
    }

    /**
     * The method counterpart of findFieldInHierarchy, searching c first and then its
     * superinterfaces recursively.
     */
    private static Method findMethodInHierarchy(Class c, String n, Class rc, int pc, Class[] paramTypes)
    {
        Method m = findMethod(c, n, rc, pc, paramTypes);
        if (m != null)
            return m;
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                m = findMethodInHierarchy(interfaces[j], n, rc, pc, paramTypes);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    // Links the call site to the resolved member on first use, then invokes it.
    private static Object dispatch(MethodHandles.Lookup caller, MutableCallSite cs, String desc, MethodType mt, Object[] args)
    {
        try {
            // asCollector in bootstrap packed the site's arguments into args, so the descriptor
            // long is the last element, boxed as a Long.
            MethodHandle handle = createHandle(caller, cs, desc, mt, ((Long) args[args.length - 1]).longValue());
            // Later calls through this site skip dispatch and go straight to the cast handle.
            cs.setTarget(MethodHandles.explicitCastArguments(handle, mt));
            // This first call still has to run the member itself, so args is spread back into the
            // handle's parameters.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Checked throwables from the member reach the caller unchanged rather than wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Indexed by the top bits of the descriptor long, so that value must be below 5. Each slot
     * holds encoded text until it is replaced by the resolved Class, Field or Method.
     */
    private static final Object[] objects = new Object[5];
    /**
     * Parallel to objects, this holds each entry's text once decode has run, and serves as the
     * marker that decoding is done.
     */
    private static final String[] decodedStrings = new String[5];

    /**
     * The site's first target is dispatch with the caller, the site itself, desc and mt bound in
     * front. The site's own arguments are collected into an Object[] for dispatch.
     * explicitCastArguments turns dispatch's Object result back into mt's return type, so the site
     * keeps type mt, which Linkage.site checks.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String desc, MethodType mt)
    {
        MutableCallSite result = new MutableCallSite(mt);
        try {
            result.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, mt.parameterCount()), 0, caller, result, desc, mt), mt));
            return result;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + desc + " : " + mt.toString(), e);
        }
    }

    // Decodes the entry's string once, with the key packed into the descriptor.
    private static int decode(long d)
    {
        // Bits 46 and up hold the entry index.
        int ptr = (int)(d >>> 46);
        if (decodedStrings[ptr] != null)
            return ptr;
        Object obj = objects[ptr];
        if (!(obj instanceof String))
            return ptr;
        char k1;
        // Bits 42 to 47 give a value from 0 to 63 that picks the base key character from this
        // fixed table; 63 falls to the default.
        switch ((int)(d >>> 42 & 63L))
        {
            case 0:
                k1 = '*';
                break;
            case 1:
                k1 = '%';
                break;
            case 2:
                k1 = '\034';
                break;
            case 3:
                k1 = '0';
                break;
            case 4:
                k1 = '!';
                break;
            case 5:
                k1 = '&';
                break;
            case 6:
                k1 = '7';
                break;
            case 7:
                k1 = '.';
                break;
            case 8:
                k1 = '\013';
                break;
            case 9:
                k1 = '\007';
                break;
            case 10:
                k1 = ')';
                break;
            case 11:
                k1 = '(';
                break;
            case 12:
                k1 = '8';
                break;
            case 13:
                k1 = '\001';
                break;
            case 14:
                k1 = '\'';
                break;
            case 15:
                k1 = '\016';
                break;
            case 16:
                k1 = '\030';
                break;
            case 17:
                k1 = '\037';
                break;
            case 18:
                k1 = '\021';
                break;
            case 19:
                k1 = '\f';
                break;
            case 20:
                k1 = '\005';
                break;
            case 21:
                k1 = '$';
                break;
            case 22:
                k1 = '<';
                break;
            case 23:
                k1 = '\033';
                break;
            case 24:
                k1 = '4';
                break;
            case 25:
                k1 = '\017';
                break;
            case 26:
                k1 = '/';
                break;
            case 27:
                k1 = ',';
                break;
            case 28:
                k1 = '-';
                break;
            case 29:
                k1 = '6';
                break;
            case 30:
                k1 = '\025';
                break;
            case 31:
                k1 = '\t';
                break;
            case 32:
                k1 = '\004';
                break;
            case 33:
                k1 = '?';
                break;
            case 34:
                k1 = '\027';
                break;
            case 35:
                k1 = '\031';
                break;
            case 36:
                k1 = '\032';
                break;
            case 37:
                k1 = '\023';
                break;
            case 38:
                k1 = '9';
                break;
            case 39:
                k1 = '=';
                break;
            case 40:
                k1 = '\003';
                break;
            case 41:
                k1 = '\026';
                break;
            case 42:
                k1 = '1';
                break;
            case 43:
                k1 = '5';
                break;
            case 44:
                k1 = '\002';
                break;
            case 45:
                k1 = '\024';
                break;
            case 46:
                k1 = '"';
                break;
            case 47:
                k1 = ':';
                break;
            case 48:
                k1 = '>';
                break;
            case 49:
                k1 = '\000';
                break;
            case 50:
                k1 = '\020';
                break;
            case 51:
                k1 = ';';
                break;
            case 52:
                k1 = '+';
                break;
            case 53:
                k1 = '\b';
                break;
            case 54:
                k1 = '\035';
                break;
            case 55:
                k1 = '2';
                break;
            case 56:
                k1 = '\n';
                break;
            case 57:
                k1 = ' ';
                break;
            case 58:
                k1 = '\022';
                break;
            case 59:
                k1 = '3';
                break;
            case 60:
                k1 = '#';
                break;
            case 61:
                k1 = '\036';
                break;
            case 62:
                k1 = '\r';
                break;
            default:
                k1 = '\006';
        }
        // Six 7-bit fields at shifts 35, 28, 21, 14, 7 and 0 each have k1 subtracted and wrap into
        // 0..127. For example, a field of 5 with a k1 of 40 gives 5-40+128 = 93.
        int k2 = (int)(d >>> 35 & 127L) - k1;
        if (k2 < 0)
            k2 += 128;
        int k3 = (int)(d >>> 28 & 127L) - k1;
        if (k3 < 0)
            k3 += 128;
        int k4 = (int)(d >>> 21 & 127L) - k1;
        if (k4 < 0)
            k4 += 128;
        int k5 = (int)(d >>> 14 & 127L) - k1;
        if (k5 < 0)
            k5 += 128;
        int k6 = (int)(d >>> 7 & 127L) - k1;
        if (k6 < 0)
            k6 += 128;
        int k7 = (int)(d & 127L) - k1;
        if (k7 < 0)
            k7 += 128;
        char[] chars = ((String)objects[ptr]).toCharArray();
        int[] ks = { k2, k3, k4, k5, k6, k7 };
        long l = 0L;
        // Each character is XORed with the keys in turn, six apart. Decoding stops at the first
        // position whose key slot, i mod 6, is zero, and characters from there on are left as
        // stored.
        for (int i = 0; i < chars.length; i++)
        {
            if (ks[i % ks.length] == 0)
                break;
            int idx = (int)(l++ % ks.length);
            int c = chars[i];
            c ^= ks[idx];
            chars[i] = ((char)c);
        }
        // Caching the result means later calls return at the early check without decoding again.
        decodedStrings[ptr] = new String(chars);
        return ptr;
    }
    static {
        // Entry 1 already holds a Class, so resolveClass returns it without a lookup. The other
        // four entries start as strings and are decoded on first use.
        objects[0] = "";
        objects[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        objects[2] = "";
        objects[3] = "";
        objects[4] = "";
    }

    @Override
    public void paint() {
        prepare();
        movable.update();

        // The 0.9 painter draws and measures the title; the 0.75 painter draws the label line.
        Painter painter = getPainter(0.9);
        Painter painter2 = getPainter(0.75);

        Color border = Defaults.accent;
        Color key;

        // The key colour, used for the title and icons, is primary when started or active2 and
        // secondary otherwise, while the border stays accent.
        if (isStarted())
            key = Defaults.primary;
        else if (isActive2())
            key = Defaults.primary;
        else
            key = Defaults.secondary;

        float tex_scale = 6f;
        float margin = 2.5f;
        // y centres the title's width on the element's vertical midpoint, then lifts it by margin
        // plus 2. With getY 100, height 20, w 30 and margin 2.5, y is 100+10-15-2.5-2 = 90.5, and
        // y_text below is 99.
        double w = painter.getWidth(measuredTitle(2636, 319104567470106L));
        double y = getY() + (getHeight() / 2.0) - w / 2 - margin - 2;

        double y_text = y + margin * 3 + 1;

        // The fill is inset 5 on each side horizontally and uses the muted colour while active2.
        Draw.drawRect(getX() + 5, getY() + margin, getWidth() - 10, getHeight() - 5, isActive2() ? Defaults.getMuted() : getPalette().getBackground());
        // border around
        Draw.drawRect(getX() + 5 + 0.5, getY() + margin + 0.5, getWidth() - 10 - 1, getHeight() - 5 - 1, border);

        double x_draw = getX() + 10 ;

        x_draw -= 2d;

        painter.drawCenteredColoredText(drawnTitle(2637, 319104567470106L), x_draw, y + 1, key);
        // The advance uses the width of a separately fetched string plus one margin, before the
        // first icon.
        x_draw += margin + painter.getStringWidth(titleForWidth(2638, 319104567470106L));

        // Each enabled icon is drawn at the current x and moves x by margin + tex_scale = 8.5, so
        // disabled icons leave no gaps.
        if (base.getFeatures().getFirstIconFeature().isEnabled()) {
            TextureDraw.drawTextureSized(key, (float) x_draw, (float) y, firstIconPath(2639, 319104567470106L), tex_scale, tex_scale, false);
            x_draw += margin + tex_scale;
        }

        if (base.getFeatures().getSecondIconFeature().isEnabled()) {
            TextureDraw.drawTextureSized(key, (float) x_draw, (float) y, secondIconPath(2640, 319104567470106L), tex_scale, tex_scale, false);
            x_draw += margin + tex_scale;
        }

        if (base.getFeatures().getThirdIconFeature().isEnabled()) {
            TextureDraw.drawTextureSized(key, (float) x_draw, (float) y, thirdIconPath(2641, 319104567470106L), tex_scale, tex_scale, false);
            x_draw += margin + tex_scale;
        }
        if (base.getFeatures().getFourthIconFeature().isEnabled()) {
            // Nothing follows the fourth icon, so x is not advanced.
            TextureDraw.drawTextureSized(key, (float) x_draw, (float) y, fourthIconPath(2642, 319104567470106L), tex_scale, tex_scale, false);
        }

        StringBuilder sb = new StringBuilder();

        if (base.getFeatures().getFirstLabelFeature().isEnabled()) {
            sb.append(firstLabel(2643, 319104567470106L));
        }

        if (base.getFeatures().getSecondLabelFeature().isEnabled()) {
            sb.append(secondLabel(2644, 319104567470106L));
        }

        if (base.getFeatures().getThirdLabelFeature().isEnabled()) {
            sb.append(thirdLabel(2645, 319104567470106L));
        }

        String data;
        // With no label enabled the fallback text is shown; otherwise the joined text loses its
        // final two characters.
        if (sb.length() < 1)
        data = emptyLabel(2646, 319104567470106L) ;
        else
            data = sb.substring(0, sb.length() - 2);

        // The label line starts at the same x as the title, below it at y_text, and is always
        // drawn in the secondary colour.
        painter2.drawCenteredColoredText(labelPrefix(2647, 319104567470106L) + data, getX()+ 10 -2 , y_text, Defaults.secondary);
    }

    public AppContext getModel() {
        return base;
    }

    /**
     * Each new instance adds one more Movable to the shared module list.
     */
    public IndicatorBar(AppContext base) {
        this.base = base;
        setInvoker(new NegatedInvoker(this));
        this.movable = new Movable(this);
        Preferences.getModules().add(this.movable);
    }

    /**
     * The unchecked cast lets a checked Throwable leave without being declared. The declared
     * return type lets callers write throw rethrow(...), but the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 is filled on first use with a site built by bootstrap for type (int,long)String. A
     * LinkageError is kept in the cell, so every later call throws that same error instead of
     * retrying. invokeExact needs the target type to match exactly, which Linkage.site checked
     * when the site was built.
     */
    private static String measuredTitle(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle that every string site uses as its bootstrap. Reflective failures
     * are turned into LinkageErrors by failure and stored in the cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IndicatorBar.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: Lookup, name string and MethodType in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The shared type of every string site; the long comes last, where dispatch and createHandle
     * expect the descriptor.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as measuredTitle on cell 2; paint draws this result as the title.
     */
    private static String drawnTitle(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; paint uses only the width of this result to advance past the title.
     */
    private static String titleForWidth(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; the texture path for the first icon.
     */
    private static String firstIconPath(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; the texture path for the second icon.
     */
    private static String secondIconPath(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; the texture path for the third icon.
     */
    private static String thirdIconPath(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; the texture path for the fourth icon.
     */
    private static String fourthIconPath(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; the first text appended to the label line.
     */
    private static String firstLabel(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; the second text appended to the label line.
     */
    private static String secondLabel(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; the third text appended to the label line.
     */
    private static String thirdLabel(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; used only when no label feature is enabled.
     */
    private static String emptyLabel(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; put in front of the label text on the second line.
     */
    private static String labelPrefix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13 caches the handle that bootstrap binds as each site's first target, with errors
     * stored the same way as in bootstrapHandle.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, MethodHandles.lookup().findStatic(IndicatorBar.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(13, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches dispatch: the bound Lookup, site, descriptor and type, then the collected arguments.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One cell per lazily linked value: 0 and 2 to 12 for string sites, 1 for the bootstrap handle
     * and 13 for the dispatch handle, which gives the array size of 14. Each Linkage holds either
     * a value or the LinkageError raised while building it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race every one of them gets back
         * the first stored result, value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType, and the new site's target must have exactly
         * that type. Errors pass through as they are; any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Its result passes
         * through the identity handle for the class in arguments[2], so a value of another type
         * fails and is reported as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type chooses
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other type. The cause is the original's own cause
         * when there is one, else the original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as rethrow, so callers can write throw Linkage.pass(...) and
         * checked throwables keep their type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

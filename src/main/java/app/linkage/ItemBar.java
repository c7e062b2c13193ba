/*
 * A dropdown widget lists every ItemType constant. Each click toggles it open or closed, and the
 * closing click picks the row under the pointer, stores it as the selection and passes it to
 * ProfileLoader.sortEntries. Drawing shows the selected name or a placeholder text, and while open
 * it draws an outlined list with the hovered row filled. The display texts come from lazily linked
 * call sites. Their bootstrap binds a MutableCallSite to dispatch, which resolves a Field or
 * Method from a numeric key through decodeKey, resolvedCache and decodedStrings, then rebinds the
 * site to that handle.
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

public class ItemBar extends Widget {

    /**
     * Key passed to resolveClass when a superclass walk returns null. decodeKey splits it like any
     * other key.
     */
    private static final long FALLBACK_CLASS_KEY = 249309203687736L;
    /**
     * Holds 64 bases. A 6-bit selector taken from a key picks one, and decodeKey subtracts it from
     * each 7-bit group of that key.
     */
    private static final int[] cipherTable = {16, 1, 39, 63, 13, 2, 19, 53, 36, 59, 61, 18, 32, 0, 30, 5, 14, 60, 33, 7, 52, 62, 41, 50, 20, 27, 24, 28, 4, 11, 25, 17, 8, 57, 22, 48, 3, 42, 44, 34, 37, 10, 26, 35, 38, 40, 31, 47, 15, 54, 21, 23, 6, 9, 12, 49, 46, 58, 45, 56, 29, 43, 51, 55};
    /**
     * Holds one slot per key id. A String in a slot means not yet resolved, and resolving replaces
     * it with the Class, Field or Method, so each id is resolved once.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Holds the decoded text for each id. A non-null entry tells decodeKey the id is already
     * decoded.
     */
    private static final String[] decodedStrings = new String[5];
    static {
        // Runs after both arrays above are created, and must run before any resolve call, because
        // every resolve routine reads these slots.
        initDecodeTables();
    }
    /**
     * A copy of the ItemType constants per widget. Rows are drawn and hit-tested in this order, so
     * row i in draw is row i in onClick.
     */
    private final ItemType[] items = ItemType.values();
    /**
     * Set by activate and cleared by deactivate only when the pointer has left. It switches the
     * label and indicator between the accent and text colours.
     */
    protected boolean highlighted;
    /**
     * Stays null until a row is clicked, and null makes draw show the placeholder text.
     */
    private ItemType selectedItem = null;
    private boolean expanded;

    @Override
    public double getPreferredHeight() {
        return 20.0;
    }

    @Override
    public double getPreferredWidth() {
        return 0.0;
    }

    @Override
    public void activate() {
        highlighted = true;
    }

    @Override
    public void onClick(final ClickEvent mouseFrame) {
        // The toggle comes first. An opening click only takes focus, and only the closing click is
        // hit-tested against the rows.
        expanded = !expanded;
        if (expanded) {
            // While the list is open this widget is the focused one. The closing path below clears
            // it again.
            Preferences.focused = this;
            return;
        }

        final Painter uiFont = createSurface(0.7);
        // The measured value of the sample text serves as the row height for every row, and draw
        // uses the same measure, so the click rows line up with the drawn rows.
        final double fontHeight = uiFont.getWidth(rowSampleString(1987, 310793030671250L));
        // Centres the text vertically on the widget: posY 100, getWidth() 20 and a row height of 8
        // give 100 + 10 - 4 = 106. Row 0's click box then starts at 106 + 5 + 13 - 2.5 = 121.5 and
        // is 13 high.
        final double listStartY = getPosY() + getWidth() / 2.0 - fontHeight / 2.0;

        // The loop does not stop at a match. Each row whose box holds the point updates the
        // selection and re-sorts, so the last matching row wins.
        for (int i = 0; i < items.length; i++) {
            // The click area sits half a padding above the drawn row
            final BoundingBox itemBox = new BoundingBox(getPosX(), listStartY + 5.0 + (fontHeight + 5.0) * (i + 1) - 2.5, getHeight(), fontHeight + 5.0);

            // The event's getKind and getIndex values are passed as the point to test.
            if (itemBox.containsPoint(mouseFrame.getKind(), mouseFrame.getIndex())) {
                selectedItem = items[i];
                ProfileLoader.sortEntries(selectedItem);
            }
        }

        // Focus is dropped after every closing click. The selection is unchanged if no row was
        // hit.
        Preferences.focused = null;
    }

    /**
     * Seeds the cache. Slots 0, 2, 3 and 4 get String placeholders that the resolve routines treat
     * as unresolved. Slot 1 already holds int.class with its text filled in, so decodeKey returns
     * at once and resolveClass returns the class directly.
     */
    private static void initDecodeTables() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    @Override
    public void draw() {
        String selectedLabel;
        if (selectedItem != null) {
            selectedLabel = selectedItem.getName();
        } else {
            // Shown only until a row has been chosen.
            selectedLabel = emptyLabelString(1984, 310793030671250L);
        }
        final String dropdownLabel = selectedLabel;
        final Painter uiFont = createSurface(0.7);
        // As in onClick, this measure is used as the row height rather than as a horizontal size.
        final double textWidth = uiFont.getWidth(dropdownLabel);
        // Same centring formula as listStartY in onClick, so the drawn rows and the click boxes
        // share one origin.
        final double textHeight = getPosY() + getWidth() / 2.0 - textWidth / 2.0;
        // The indicator sits 2.5 in from the left edge at the widget's vertical centre, drawn as 5
        // by 5.
        Draw.drawText(indicatorString(1985, 310793030671250L), getPosX() + 2.5, getPosY() + getWidth() / 2.0, 5.0, 5.0, highlighted ? ItemBar.theme.accent : ItemBar.theme.text);
        uiFont.drawColoredText(dropdownLabel, getPosX() + getHeight() / 2.0, textHeight, highlighted ? ItemBar.theme.accent : ItemBar.theme.text);
        if (expanded) {
            // Top padding plus one padded row per item. A row height of 8 and 3 items give 5 + 13
            // * 3 = 44, and the outline is then drawn 43 high.
            final double listHeight = 5.0 + (textWidth + 5.0) * items.length;
            Draw.drawRect(getPosX(), getPosY() + textWidth + 15.0, getHeight(), listHeight - 1.0, ItemBar.theme.outline);
            Draw.drawText(listMarkerString(1986, 310793030671250L), getPosX() + getHeight() / 2.0, getPosY() + textWidth + 15.0, 4.0, 4.0, ItemBar.theme.outline);
            // Read once per frame and reused for the hover test of every row.
            final Layout mouseFrame = Environment.getCurrentLayout();
            for (int j = 0; j < items.length; j++) {
                final BoundingBox itemBox = new BoundingBox(getPosX(), textHeight + 5.0 + (textWidth + 5.0) * (j + 1), getHeight(), textWidth + 5.0);
                if (itemBox.contains(mouseFrame)) {
                    // The hover fill is drawn before the row text, so the text stays on top.
                    Draw.drawRectFloat(itemBox.getX(), itemBox.getY(), itemBox.getWidth(), itemBox.getHeight(), ItemBar.theme.hover);
                }
                // Centres the item name inside its box: box top plus half the box height minus
                // half the measured text.
                uiFont.drawColoredText(items[j].getName(), getPosX() + getHeight() / 2.0, itemBox.getY() + itemBox.getHeight() / 2.0 - uiFont.getWidth(items[j].getName()) / 2.0, ItemBar.theme.text);
            }
        }
    }

    /**
     * Decodes the key's slot text first. If the slot still holds a String, the text is loaded with
     * Class.forName and the Class replaces the placeholder. Otherwise the cached Class is
     * returned. A load failure is rethrown as a RuntimeException that carries only the original
     * exception's text.
     */
    private static Class resolveClass(long v0) {
        int id = decodeKey(v0);
        Object cached = resolvedCache[id];
        Class owner;
        try {
            if (cached instanceof String) {
                owner = Class.forName(decodedStrings[id]);
                resolvedCache[id] = owner;
                return owner;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        owner = (Class) cached;
        return owner;
    }

    /**
     * Decodes the table entry selected by the upper bits of the key and returns its index.
     */
    private static int decodeKey(long key) {
        // The top 18 bits give the slot id. They must be below 5 to index the tables; a key equal
        // to 1L << 46, for example, yields id 1.
        int id = (int) (key >>> 46);
        // Text is decoded at most once per slot.
        if (decodedStrings[id] != null) {
            return id;
        }
        Object cached = resolvedCache[id];
        // A resolved slot needs no text, so decoding is skipped.
        if (!(cached instanceof String)) {
            return id;
        }
        // Bits 42 to 47 select the base. Bits 46 and 47 are shared with the low bits of the id.
        int sel = (int) ((key >>> 42) & 63L);
        int base = cipherTable[sel];
        int[] bytes = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift = 7 * (5 - i);
            // Takes six 7-bit groups from bit 35 down to bit 0 and subtracts the base, wrapping
            // into 0..127. A group of 3 with base 10 gives -7 + 128 = 121.
            int b = (int) ((key >>> shift) & 127L) - base;
            if (b < 0) {
                b += 128;
            }
            bytes[i] = b;
        }
        char[] chars = ((String) cached).toCharArray();
        // XORs the characters cyclically with the six values. A zero value stops decoding at that
        // character and leaves the rest as they were.
        for (int i = 0; i < chars.length; i++) {
            int mask = bytes[i % bytes.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        decodedStrings[id] = new String(chars);
        return id;
    }

    @Override
    public void reset() {
    }

    /**
     * Returns a MutableCallSite of the requested type whose first target is dispatch. The lookup,
     * the site itself, the name and the type are bound in front, and all call arguments are
     * collected into one Object[]. Exceptions are wrapped with the name and type in the message; a
     * LinkageError from dispatchHandle is not caught here.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The first character of the call name selects the handle kind: 'K', 'q', 'P' and '\u00e7' are
     * field getter, setter, static getter and static setter; '\u00e4' and '\u00e5' are virtual and
     * static methods, anything else a special method.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup callerClass, MutableCallSite callName, String callType, MethodType sig, long v0) {
        // Only the first character of the name decides the kind, so the rest of the name is
        // ignored.
        char kind = callType.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (kind != 'K' && kind != 'q' && kind != 'P' && kind != '\u00e7') {
                method = resolveMethod(v0);
                Class<?> owner = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e4') {
                    mh = callerClass.findVirtual(owner, mname, mt);
                } else if (kind == '\u00e5') {
                    mh = callerClass.findStatic(owner, mname, mt);
                } else {
                    mh = callerClass.findSpecial(owner, mname, mt, owner);
                }
            } else {
                field = resolveField(v0);
                Class<?> owner = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> ft = field.getType();
                if (kind == 'K') {
                    mh = callerClass.findGetter(owner, fname, ft);
                } else if (kind == 'q') {
                    mh = callerClass.findSetter(owner, fname, ft);
                } else if (kind == 'P') {
                    mh = callerClass.findStaticGetter(owner, fname, ft);
                } else {
                    mh = callerClass.findStaticSetter(owner, fname, ft);
                }
            }
            // Adds an ignored trailing long at the site's last position. A site of type (int,long)
            // gets the long dropped at index 1, so the resolved handle accepts the key argument
            // the site still passes.
            return MethodHandles.dropArguments(mh, sig.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class, then the field or method if one was resolved,
            // otherwise " null ".
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site. It reads the key from the last argument, resolves the
     * handle, rebinds the site so later calls go straight to that handle, then spreads this call's
     * arguments into it for the current result.
     */
    private static Object dispatch(MethodHandles.Lookup callerClass, MutableCallSite callName, String callType, MethodType sig, Object[] callIndex) {
        try {
            MethodHandle mh = resolveHandle(callerClass, callName, callType, sig, ((Long) callIndex[callIndex.length - 1]).longValue());
            callName.setTarget(MethodHandles.explicitCastArguments(mh, sig));
            return (Object) mh.asSpreader(Object[].class, callIndex.length).invoke(callIndex);
        } catch (Throwable e) {
            // Rethrows the original throwable unwrapped, checked or not.
            throw sneakyThrow(e);
        }
    }

    /**
     * Erasure turns the cast into a no-op, so the throwable is thrown as is without a
     * checked-exception declaration. The return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Searches depth-first: the type's own declared fields, then each superinterface recursively
     * in getInterfaces order. Returns null when none matches.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String fname, Class<?> ft) {
        Field f = findDeclaredField(owner, fname, ft);
        if (f != null) {
            return f;
        }
        Class<?>[] ints = owner.getInterfaces();
        if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
                f = findFieldInInterfaces(ints[i], fname, ft);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> owner, String fname, Class<?> ft) {
        for (Field f : owner.getDeclaredFields()) {
            // The name must be equal and the type must be the identical Class. A subtype or boxed
            // type does not match.
            if (f.getName().equals(fname) && f.getType() == ft) {
                return f;
            }
        }
        return null;
    }

    /**
     * The decoded text has three '\b'-separated parts: a base-36 key for the owner class, the
     * field name, and a base-36 key for the field type. Long.parseLong("z", 36), for example,
     * gives 35.
     */
    private static Field resolveField(long v0) {
        int id = decodeKey(v0);
        Object cached = resolvedCache[id];
        if (cached instanceof String) {
            String str = decodedStrings[id];
            int idx = str.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(str.substring(0, idx), 36));
            int idx2 = str.indexOf('\b', ++idx);
            String fname = str.substring(idx, idx2);
            Class<?> ft = resolveClass(Long.parseLong(str.substring(++idx2), 36));
            Class<?> w = owner;
            // Tries each class's declared fields, then its interfaces, then moves to the
            // superclass. A null superclass continues with the fallback class, and only a miss on
            // java.lang.Object itself ends the search.
            while (true) {
                Field f = findDeclaredField(w, fname, ft);
                if (f != null) {
                    resolvedCache[id] = f;
                    return f;
                }
                Class<?>[] ints = w.getInterfaces();
                if (ints != null) {
                    for (int i = 0; i < ints.length; i++) {
                        Field found = findFieldInInterfaces(ints[i], fname, ft);
                        if (found != null) {
                            resolvedCache[id] = found;
                            return found;
                        }
                    }
                }
                if (w.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName());
                    sb.append(' ').append(ft.getName()).append(' ').append(fname);
                    throw new RuntimeException(sb.toString());
                }
                w = w.getSuperclass();
                if (w == null) {
                    w = resolveClass(FALLBACK_CLASS_KEY);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * After the owner key and the name come type keys, each ended by '\b'. The last key is the
     * return type and the earlier ones are parameters. A resolved Method replaces the slot's
     * placeholder.
     */
    private static Method resolveMethod(long v0) {
        int id = decodeKey(v0);
        Object cached = resolvedCache[id];
        if (cached instanceof String) {
            String str = decodedStrings[id];
            int idx = str.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(str.substring(0, idx), 36));
            idx++;
            int idx2 = str.indexOf('\b', idx);
            String mname = str.substring(idx, idx2);
            int numtypes = -1;
            int scan = idx2;
            do {
                numtypes++;
                scan++;
            } while ((scan = str.indexOf('\b', scan)) > -1);
            int paramCount;
            Class<?>[] ptypes = new Class<?>[paramCount = numtypes - 1];
            Class<?> result = null;
            int start = idx2 + 1;
            for (int i = 0; i < numtypes; i++) {
                int end = str.indexOf('\b', start);
                // The last key parsed stays in result as the return type.
                result = resolveClass(Long.parseLong(str.substring(start, end), 36));
                if (i < paramCount) {
                    ptypes[i] = result;
                }
                start = end + 1;
            }
            Class<?> w = owner;
            // The first pass looks at declared methods up the superclass chain. It stops at
            // java.lang.Object, or at a null superclass after loading the fallback class.
            while (true) {
                Method m = findDeclaredMethod(w, mname, result, paramCount, ptypes);
                if (m != null) {
                    resolvedCache[id] = m;
                    return m;
                }
                if (w.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((w = w.getSuperclass()) == null) {
                    resolveClass(FALLBACK_CLASS_KEY);
                    break;
                }
            }
            // The second pass searches the interfaces of each class along the chain, continuing
            // through the fallback class when a superclass is null.
            Class<?> current = owner;
            while (true) {
                Class<?>[] ints;
                if ((ints = current.getInterfaces()) != null) {
                    for (int i = 0; i < ints.length; i++) {
                        Method m = findMethodInInterfaces(ints[i], mname, result, paramCount, ptypes);
                        if (m != null) {
                            resolvedCache[id] = m;
                            return m;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(FALLBACK_CLASS_KEY);
                }
            }
            // Lists the owner, return type, name and parameter types of the method that was not
            // found.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName());
            sb.append(' ').append(result.getName()).append(' ').append(mname).append('(');
            for (int i = 0; i < paramCount;) {
                sb.append(ptypes[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    /**
     * Returns the first declared method with an equal name, identical return type and identical
     * parameter classes in order. Both return and parameter types must match exactly.
     */
    private static Method findDeclaredMethod(Class<?> owner, String mname, Class<?> result, int numParams, Class<?>[] ptypes) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(mname) || !(m.getReturnType() == result)) {
                continue;
            }
            Class<?>[] p2 = m.getParameterTypes();
            if (p2.length == numParams) {
                boolean good = true;
                for (int i = 0; good && i < numParams; i++) {
                    if (!(p2[i] == ptypes[i])) {
                        good = false;
                        break;
                    }
                }
                if (good) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the highlight while the pointer is still over the widget and only drops it once the
     * pointer has left.
     */
    @Override
    public void deactivate() {
        if (!highlighted) {
            return;
        } else if (isMouseOver()) {
            return;
        }
        highlighted = false;
    }

    /**
     * Same depth-first order as the field search: the type itself, then each superinterface
     * recursively.
     */
    private static Method findMethodInInterfaces(Class<?> owner, String mname, Class<?> result, int numParams, Class<?>[] ptypes) {
        Method m = findDeclaredMethod(owner, mname, result, numParams, ptypes);
        if (m != null) {
            return m;
        }
        Class<?>[] ints = owner.getInterfaces();
        if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
                m = findMethodInInterfaces(ints[i], mname, result, numParams, ptypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Cell 0 holds the dispatch handle, or the error from looking it up. A stored error is
     * rethrown by get on every later call, so the lookup result is fixed after the first store.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(ItemBar.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors dispatch's parameter list, which the handle lookup must match exactly.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 1 holds this text's call site. invokeExact needs the exact symbolic type
     * (int,long)String, which is why the result is cast to String and the arguments keep their int
     * and long types.
     */
    private static String rowSampleString(int index, long longKey) {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, longKey);
        } catch (Throwable thrown) {
            // Any throwable, including a stored LinkageError, leaves unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ItemBar.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors bootstrap's signature: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Each string site is requested with this type, and Linkage.site checks the built site's
     * target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 3, the same way rowSampleString uses cell 1.
     */
    private static String emptyLabelString(int index, long longKey) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, longKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4, the same way rowSampleString uses cell 1.
     */
    private static String indicatorString(int index, long longKey) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, longKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5, the same way rowSampleString uses cell 1.
     */
    private static String listMarkerString(int index, long longKey) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, longKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds the dispatch handle, cell 2 the bootstrap handle, and cells 1, 3, 4 and 5
         * the four text sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept. Returning whatever the cell holds
            // means racing threads all use the same entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. The built site must be a CallSite whose target
         * has exactly that type. Errors pass through, and other throwables become a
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
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * passed through an identity handle of the class in arguments[2], which casts it to that
         * type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default error, replaced by a more specific one for access, method and field
            // failures.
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
            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

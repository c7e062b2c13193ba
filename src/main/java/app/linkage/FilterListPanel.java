/*
 * A borderless, non-draggable panel that lists profile entries, keeps those whose name contains
 * the filter entity's label or whose id equals it, and loads them in pages of 21 as the scroll bar
 * reaches the bottom. step() raises the cap and rebuilds the list through refreshList. Showing or
 * hiding the panel resets the cap. Its labels come from call sites that a static linking layer
 * builds lazily. That layer turns a long key into a table slot, decodes a descriptor, resolves it
 * to a class, field or method, and caches each result in that slot.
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Paging state is per instance, while the linking tables and Linker cells are static and shared by
 * every panel.
 */
public class FilterListPanel extends BaseScreen {

    /**
     * Serves as both the page size and the first cap, so the cap runs 21, 42, 63 and so on.
     */
    private final int step = 21;
    /**
     * Upper bound on how many matching entries refreshList adds; only step() raises it and only
     * reset() lowers it.
     */
    private int maxItems = step;
    private GameEntity filter;
    /**
     * Becomes true only when refreshList walks every profile without reaching the cap; while it is
     * true, step() stops growing the list because nothing more can be shown.
     */
    private boolean filtered = false;

    /**
     * Decoded descriptor text per slot, filled by decodeIndex on first use; a null entry means the
     * slot has not been decoded yet.
     */
    private static final String[] classNames = new String[5];
    /**
     * Per-slot value: a String placeholder until resolveClass, resolveField or resolveMethod
     * replaces it with the resolved Class, Field or Method.
     */
    private static final Object[] cache = new Object[5];

    static {
        // The tables must hold their placeholders before any static lookup runs, because
        // decodeIndex only decodes slots whose cache entry is a String.
        initTables();
    }

    public FilterListPanel(GameEntity filter) {
        this.filter = filter;
        closable = false;

        getStyle().setBackground(false);
        getStyle().setBorder(false);
        getStyle().setShadow(false);
        getStyle().setHeader(false);
        setDraggable(false);
    }

    @Override
    public void step() {
        // The far end of the scroll window is the scroll value plus its extent.
        double sence = getScrollBar().getValue() + getScrollBar().getExtent();
        double e = getY() + getHeight();
        // Example: value 300 plus extent 200 gives 500, and y 100 plus height 400 gives 500; 501 >
        // 500, so one more page is loaded. The +1 lets an exact match count as reaching the
        // bottom.
        if (sence + 1 > e && !filtered) {
            maxItems += step;
            // refreshList clears and rebuilds every entry, which would move the view; saving and
            // restoring the position keeps the user where they were.
            double scroll = getScrollPosition();
            refreshList();
            setScrollPosition(scroll);
        }
    }

    /**
     * Does not rebuild the list itself; the next refreshList shows only the first page again.
     */
    public void reset() {
        filtered = false;
        maxItems = step;
    }

    @Override
    public void paint() {
    }

    @Override
    public String getLabel() {
        // The label is produced by the call site held in cell 0, invoked with an int tag and a
        // long key.
        return invokeString(4404, 349750235790916L);
    }

    @Override
    public double getWidth() {
        return 234;
    }

    @Override
    public void tick() {
        super.tick();
        // Draws after super.tick, as a 0.5-wide vertical rule 4 units left of the panel, two units
        // taller than the panel.
        Draw.drawRectFloat(getX() - 4, getY(), 0.5, getHeight() + 2, Defaults.separatorColor);
    }

    @Override
    public void applyVisibility(boolean visible, boolean animated) {
        super.applyVisibility(visible, animated);
        // Every visibility change restarts paging, so a reopened panel never keeps an enlarged
        // cap.
        reset();
    }

    public void refreshList() {
        // Counts added entries rather than visited profiles, so profiles rejected by the filter do
        // not use up the cap.
        int currentIndex = 0;

        // Clearing first stops a rebuild from duplicating entries that were already shown.
        clearEntries();
        for (ReflectiveLinker2 settingsProfile : ProfileLoader.getEntries()) {
            // Leaves the list unmarked so that further scrolling can load more entries.
            if (currentIndex >= maxItems) return;

            // An empty label accepts every profile. Otherwise the name must contain the label,
            // compared in lower case with Locale.ROOT so the result does not depend on the default
            // locale. If it does not, the profile is still kept when its id string equals the
            // label ignoring case. Example: label "abc" keeps "My ABC set" and also a profile
            // whose id prints as "ABC".
            if (filter.getLabel().length() > 0 && !settingsProfile.getName().toLowerCase(Locale.ROOT).contains(filter.getLabel().toLowerCase(Locale.ROOT))) {
                if (!filter.getLabel().equalsIgnoreCase(settingsProfile.getId().toString())) continue;
            }
            StatusPanel3 statusPanel = new StatusPanel3(settingsProfile);
            // The extra argument is a string from invokeString2 for entries 2, 5, 8 and so on,
            // because (index + 1) % 3 == 0 holds there; every other entry gets an empty string.
            addEntry(statusPanel, new Object[]{currentIndex > 0 && (currentIndex + 1) % 3 == 0 ? invokeString2(4403, 349750235790916L) : ""});
            currentIndex++;
        }

        // Reached only when the loop ended before the cap, meaning every match is already listed.
        this.filtered = true;
    }

    /**
     * Slot 1 starts already resolved to int.class with its classNames entry set, so decodeIndex
     * and resolveClass return it without any lookup; the other slots start as placeholders.
     */
    private static void initTables() {
        Object[] table = cache;
        table[0] = "";
        table[1] = int.class;
        classNames[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Returns a mutable call site whose first target gathers all call arguments into an Object[].
     * It passes them, together with the lookup, the site, the name and the type, to the collector
     * handle, so the first call relinks the site through invokeBootstrap.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mcs = new MutableCallSite(type);
        try {
            // asCollector packs every site parameter into the trailing Object[] that collectorType
            // declares.
            MethodHandle collector = linkCollector().asCollector(Object[].class, type.parameterCount());
            // Binds the first four collector parameters, leaving only the packed arguments free;
            // explicitCastArguments then adapts the result to the site's exact type.
            MethodHandle target = MethodHandles.insertArguments(collector, 0, lookup, mcs, name, type);
            mcs.setTarget(MethodHandles.explicitCastArguments(target, type));
            return mcs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Runs on a site's first call. The last argument must be a Long key, otherwise the cast throws
     * ClassCastException. It resolves the real handle, installs it so later calls go straight to
     * the member, and then completes this call itself.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType type, Object[] args) {
        try {
            long mapId = (Long) args[args.length - 1];
            MethodHandle handle = createHandle(lookup, mcs, name, type, mapId);
            mcs.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The call already in progress still holds its arguments as an array, so asSpreader
            // spreads them back into positional arguments for the new handle.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Lets a checked throwable leave the method undeclared and unwrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType type, long mapId) {
        // The first character of the call site name selects the kind of member handle.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Any first character outside the four field kinds is treated as a method kind.
            if (kind != 'W' && kind != '\u00e7' && kind != '\u00c7' && kind != '$') {
                method = resolveMethod(mapId);
                Class cl = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType targetMethodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c8') {
                    handle = lookup.findVirtual(cl, methodName, targetMethodType);
                } else if (kind == '\u00e0') {
                    handle = lookup.findStatic(cl, methodName, targetMethodType);
                } else {
                    handle = lookup.findSpecial(cl, methodName, targetMethodType, cl);
                }
            } else {
                field = resolveField(mapId);
                Class cl = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                // The four field kinds map to instance getter, instance setter, static getter and
                // static setter, in the order of the branches.
                if (kind == 'W') {
                    handle = lookup.findGetter(cl, fieldName, fieldType);
                } else if (kind == '\u00e7') {
                    handle = lookup.findSetter(cl, fieldName, fieldType);
                } else if (kind == '\u00c7') {
                    handle = lookup.findStaticGetter(cl, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(cl, fieldName, fieldType);
                }
            }
            // Every call site passes the key as its final long argument, so an ignored long is
            // inserted there. For example, a getter of type (Foo)T becomes (Foo,long)T.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names whichever member had already been resolved when the lookup failed,
            // or " null " if none had.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).
                    append(" : ").
                    append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).
                    append(" : ").
                    append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The first request for a slot loads the class named by its decoded descriptor and caches the
     * Class object, so later requests return it directly; load failures become a RuntimeException
     * carrying the original message.
     */
    private static Class resolveClass(long key) {
        int cacheIndex = decodeIndex(key);
        Object result = cache[cacheIndex];
        if (result instanceof String) {
            try {
                result = Class.forName(classNames[cacheIndex]);
                cache[cacheIndex] = result;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) result;
    }

    /**
     * Built once and stored in Linker cell 2. A reflective or linkage failure is stored too, so
     * every later call rethrows the same error instead of retrying the lookup.
     */
    private static MethodHandle linkCollector() {
        Linker cell = Linker.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(FilterListPanel.class, "", collectorType());
                cell = Linker.keep(2, mh, null);
            } catch (ReflectiveOperationException e) {
                cell = Linker.keep(2, null, Linker.failure(e));
            } catch (LinkageError e) {
                cell = Linker.keep(2, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * A field descriptor has three parts separated by char 8: the owner class key in base 36, the
     * field name, and the field type key in base 36. The resolved Field is cached in the slot.
     */
    private static Field resolveField(long key) {
        int cacheIndex = decodeIndex(key);
        Object result = cache[cacheIndex];
        if (result instanceof String) {
            String classesNames = classNames[cacheIndex];
            // The int argument 8 makes indexOf search for the character with code 8, which is the
            // separator.
            int current = classesNames.indexOf(8);
            // Each key is parsed in base 36 and resolved recursively through its own slot; for
            // example, "1z" parses to 1*36+35 = 71.
            Class cl = resolveClass(Long.parseLong(classesNames.substring(0, current), 36));
            current++;
            int lastPos = current;
            current = classesNames.indexOf(8, current);
            String fieldName = classesNames.substring(lastPos, current);
            current++;
            Class cls = resolveClass(Long.parseLong(classesNames.substring(current), 36));
            Class clazz = cl;

            // Search order per class: its declared fields first, then its interfaces depth-first,
            // then the same for its superclass, stopping after java.lang.Object.
            while (true) {
                Field field = findDeclaredField(clazz, fieldName, cls);
                if (field != null) {
                    cache[cacheIndex] = field;
                    return field;
                }
                Class[] c = clazz.getInterfaces();
                if (c != null) {
                    for (int i = 0; i < c.length; i++) {
                        field = findFieldInHierarchy(c[i], fieldName, cls);
                        if (field != null) {
                            cache[cacheIndex] = field;
                            return field;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").
                            append(cl.getName()).
                            append(' ').
                            append(cls.getName()).
                            append(' ').
                            append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                clazz = clazz.getSuperclass();
                // When getSuperclass returns null, as for an interface, the walk continues from
                // the class resolved from a fixed key.
                if (clazz == null) {
                    clazz = resolveClass(254225846621301L);
                }
            }
        }
        return (Field) result;
    }

    /**
     * A match needs the exact name and the identical field type; supertypes are not searched, and
     * null means no match.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    /**
     * Searches depth-first through superinterfaces and returns the first match found.
     */
    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field f = findDeclaredField(clazz, fieldName, fieldType);
        if (f != null) return f;
        Class[] classes = clazz.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; ++i) {
                f = findFieldInHierarchy(classes[i], fieldName, fieldType);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The standard bootstrap shape of a Lookup, a name and a MethodType, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The string sites must have exactly the type (int,long)String, because invokeString and
     * invokeString2 call them with invokeExact.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Matches invokeBootstrap's parameters, which bootstrap binds and collects.
     */
    private static MethodType collectorType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Built once and kept in Linker cell 1, which both string call sites use as their bootstrap
     * handle.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linker cell = Linker.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(FilterListPanel.class, "", bootstrapType());
                cell = Linker.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                cell = Linker.keep(1, null, Linker.failure(e));
            } catch (LinkageError e) {
                cell = Linker.keep(1, null, e);
            }
        }
        Object o = cell.get();
        return (MethodHandle) o;
    }

    /**
     * Depth-first through interfaces, using the same exact-match rule as findDeclaredMethod.
     */
    private static Method findMethodInHierarchy(java.lang.Class clazz, java.lang.String methodName, java.lang.Class returnType, int paramCount, java.lang.Class[] paramTypes) {
        Method m = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] classes = clazz.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; ++i) {
                m = findMethodInHierarchy(classes[i], methodName, returnType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * A method descriptor is the owner key, the method name, each parameter type key and then the
     * return type key, each followed by char 8 and each key in base 36. For example,
     * "O\bname\bA\bB\bR\b" has three separators after the name, so paramCount reaches 3 and is
     * then reduced to 2 parameters.
     */
    private static Method resolveMethod(long key) {
        int cacheIndex = decodeIndex(key);
        Object result = cache[cacheIndex];
        if (result instanceof String) {
            String classesNames = classNames[cacheIndex];
            int current = classesNames.indexOf(8);
            Class cl = resolveClass(Long.parseLong(classesNames.substring(0, current), 36));
            current++;
            int lastPos = current;
            current = classesNames.indexOf(8, current);
            String methodName = classesNames.substring(lastPos, current);
            lastPos = current;
            int paramCount = -1;
            // Counts the separators that follow the name's separator; this number includes the one
            // after the return type, hence the decrement below.
            do {
                paramCount++;
                ++current;
            } while ((current = classesNames.indexOf(8, current)) > -1);
            Class[] params = new Class[--paramCount];
            current = lastPos + 1;
            Class cls = null;
            // The loop runs one step past the parameters, so cls ends as the return type key
            // resolved on the final step.
            for (int i = 0; i < paramCount + 1; ++i) {
                lastPos = classesNames.indexOf(8, current);
                cls = resolveClass(Long.parseLong(classesNames.substring(current, lastPos), 36));
                if (i < paramCount)
                    params[i] = cls;
                current = lastPos + 1;
            }
            Method m;

            Class clazz = cl;
            // First pass: declared methods along the superclass chain, so a method in a class wins
            // over any match in an interface.
            while (true) {
                m = findDeclaredMethod(clazz, methodName, cls, paramCount, params);
                if (m != null) {
                    cache[cacheIndex] = m;
                    return m;
                }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                // A null superclass makes the fixed-key class resolve and ends the first pass.
                if (clazz == null) {
                    resolveClass(254225846621301L);
                    break;
                }
            }

            // Second pass: for each class in the chain, its interfaces are searched depth-first.
            clazz = cl;
            while (true) {
                Class[] c = clazz.getInterfaces();
                if (c != null) {
                    for (int i = 0; i < c.length; ++i) {
                        m = findMethodInHierarchy(c[i], methodName, cls, paramCount, params);
                        if (m != null) {
                            cache[cacheIndex] = m;
                            return m;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object"))
                    break;

                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(254225846621301L);
                }
            }
            // Reached only when neither pass found a method; the message lists the owner, return
            // type, name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").
                    append(cl.getName()).
                    append(' ').
                    append(cls.getName()).
                    append(' ').
                    append(methodName).
                    append('(');
            for (int i = 0; i < paramCount; ++i) {
                sb.append(params[i].getName());
                if (i + 1 < paramCount)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) result;
    }

    /**
     * Returns the first declared method whose name, return type, parameter count and each
     * parameter type all match, with types compared by identity.
     */
    private static Method findDeclaredMethod(java.lang.Class clazz, java.lang.String methodName, java.lang.Class returnType, int paramCount, java.lang.Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                if (method.getReturnType() == returnType) {
                    Class[] params = method.getParameterTypes();
                    if (params.length == paramCount) {
                        boolean found = true;
                        for (int i = 0; i < paramCount; ++i) {
                            if (params[i] != paramTypes[i]) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    // Decrypts the descriptor stored for the given key on first use and returns its table index.
    private static int decodeIndex(long key) {
        // The top 18 bits give the slot. Decoding happens only when the slot has no descriptor yet
        // and its cache entry is still a String placeholder.
        int cacheIndex = (int) (key >>> 46);
        if (classNames[cacheIndex] == null) {
            Object result = cache[cacheIndex];
            if (result instanceof String) {
                // Bits 42 to 47 select a shift value from the switch; 63 falls to the default
                // branch.
                int version = (int) ((key >>> 42) & 0x3F);
                int mask = 0;
                switch (version) {
                    case 0: {
                        mask = 21;
                        break;
                    }
                    case 1: {
                        mask = 61;
                        break;
                    }
                    case 2: {
                        mask = 5;
                        break;
                    }
                    case 3: {
                        mask = 24;
                        break;
                    }
                    case 4: {
                        mask = 30;
                        break;
                    }
                    case 5: {
                        mask = 11;
                        break;
                    }
                    case 6: {
                        mask = 50;
                        break;
                    }
                    case 7: {
                        mask = 23;
                        break;
                    }
                    case 8: {
                        mask = 12;
                        break;
                    }
                    case 9: {
                        mask = 14;
                        break;
                    }
                    case 10: {
                        mask = 20;
                        break;
                    }
                    case 11: {
                        mask = 17;
                        break;
                    }
                    case 12: {
                        mask = 10;
                        break;
                    }
                    case 13: {
                        mask = 38;
                        break;
                    }
                    case 14: {
                        mask = 4;
                        break;
                    }
                    case 15: {
                        mask = 19;
                        break;
                    }
                    case 16: {
                        mask = 41;
                        break;
                    }
                    case 17: {
                        mask = 58;
                        break;
                    }
                    case 18: {
                        mask = 27;
                        break;
                    }
                    case 19: {
                        mask = 57;
                        break;
                    }
                    case 20: {
                        mask = 54;
                        break;
                    }
                    case 21: {
                        mask = 29;
                        break;
                    }
                    case 22: {
                        mask = 2;
                        break;
                    }
                    case 23: {
                        mask = 42;
                        break;
                    }
                    case 24: {
                        mask = 9;
                        break;
                    }
                    case 25: {
                        mask = 43;
                        break;
                    }
                    case 26: {
                        mask = 31;
                        break;
                    }
                    case 27: {
                        mask = 18;
                        break;
                    }
                    case 28: {
                        mask = 45;
                        break;
                    }
                    case 29: {
                        mask = 56;
                        break;
                    }
                    case 30: {
                        mask = 44;
                        break;
                    }
                    case 31: {
                        mask = 62;
                        break;
                    }
                    case 32: {
                        mask = 32;
                        break;
                    }
                    case 33: {
                        mask = 16;
                        break;
                    }
                    case 34: {
                        mask = 51;
                        break;
                    }
                    case 35: {
                        mask = 6;
                        break;
                    }
                    case 36: {
                        mask = 48;
                        break;
                    }
                    case 37: {
                        mask = 49;
                        break;
                    }
                    case 38: {
                        mask = 60;
                        break;
                    }
                    case 39: {
                        mask = 47;
                        break;
                    }
                    case 40: {
                        mask = 35;
                        break;
                    }
                    case 41: {
                        mask = 0;
                        break;
                    }
                    case 42: {
                        mask = 46;
                        break;
                    }
                    case 43: {
                        mask = 22;
                        break;
                    }
                    case 44: {
                        mask = 3;
                        break;
                    }
                    case 45: {
                        mask = 26;
                        break;
                    }
                    case 46: {
                        mask = 36;
                        break;
                    }
                    case 47: {
                        mask = 53;
                        break;
                    }
                    case 48: {
                        mask = 7;
                        break;
                    }
                    case 49: {
                        mask = 28;
                        break;
                    }
                    case 50: {
                        mask = 15;
                        break;
                    }
                    case 51: {
                        mask = 13;
                        break;
                    }
                    case 52: {
                        mask = 63;
                        break;
                    }
                    case 53: {
                        mask = 25;
                        break;
                    }
                    case 54: {
                        mask = 55;
                        break;
                    }
                    case 55: {
                        mask = 37;
                        break;
                    }
                    case 56: {
                        mask = 33;
                        break;
                    }
                    case 57: {
                        mask = 34;
                        break;
                    }
                    case 58: {
                        mask = 59;
                        break;
                    }
                    case 59: {
                        mask = 40;
                        break;
                    }
                    case 60: {
                        mask = 39;
                        break;
                    }
                    case 61: {
                        mask = 1;
                        break;
                    }
                    case 62: {
                        mask = 52;
                        break;
                    }
                    default: {
                        mask = 8;
                    }
                }
                int[] mas = new int[6];
                for (int i = 0; i < 6; ++i) {
                    // The low 42 bits give six 7-bit groups, highest first. Each group is reduced
                    // by the shift modulo 128; for example, a group of 10 with a shift of 15 gives
                    // -5, then 123.
                    int t1 = (int) ((key >>> (7 * (5 - i))) & 0x7F);
                    t1 -= mask;
                    if (t1 < 0) t1 += 128;
                    mas[i] = t1;
                }
                char[] chars = ((String) result).toCharArray();
                // Characters are XORed with the six values in turn; a zero value stops decoding,
                // leaving the remaining characters unchanged.
                for (int i = 0; i < chars.length; ++i) {
                    int t1 = mas[i % mas.length];
                    if (t1 == 0) break;
                    chars[i] ^= t1;
                }
                // Storing the text means later calls for this slot skip decoding.
                classNames[cacheIndex] = new String(chars);
            }
        }
        return cacheIndex;
    }

    /**
     * Uses cell 3, so it has its own call site, separate from invokeString's cell 0, and each site
     * is relinked on its own first call.
     */
    private static String invokeString2(int tag, long encodedClassInfo) {
        Linker cell = Linker.cells.get(3);
        if (cell == null) {
            try {
                cell = Linker.keep(3, Linker.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = Linker.keep(3, null, e);
            }
        }
        try {
            // The (String) cast and the int and long arguments give invokeExact the exact type
            // (int,long)String that the site was checked to have.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(tag, encodedClassInfo);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, unwrapped and undeclared.
            throw Linker.pass(t);
        }
    }

    private static String invokeString(int tag, long encodedClassInfo) {
        Linker cell = Linker.cells.get(0);
        if (cell == null) {
            try {
                cell = Linker.keep(0, Linker.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = Linker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(tag, encodedClassInfo);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static GameException asFailure(GameException failure) {
        return failure;
    }

    /**
     * T is inferred as RuntimeException at the call, so a checked throwable escapes without being
     * declared. The method never returns normally; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable holder of either a linked value or the LinkageError raised while linking it. The
     * four cells are 0 and 3 for the string call sites, 1 for the bootstrap handle and 2 for the
     * collector.
     */
    private static final class Linker {
        static final AtomicReferenceArray<Linker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linker keep(int cell, Object value, LinkageError error) {
            // Only the first stored Linker for a cell is kept; a thread that loses the race gets
            // the winner back, so every caller sees the same value or error.
            cells.compareAndSet(cell, null, new Linker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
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
         * Requires a bootstrap of at least two parameters with a Lookup first; the result goes
         * through an identity handle of the class in arguments[2], which casts it to that type.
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
         * Returns the cause when it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts, uses IncompatibleClassChangeError for anything else, and sets the cause to
         * the original's cause or to the exception itself.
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
         * Same unchecked rethrow as rethrowUnchecked: the checked throwable escapes undeclared and
         * the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

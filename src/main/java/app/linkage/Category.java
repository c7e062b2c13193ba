package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances are only made by the private constructors inside the static block, so the set of
 * categories is fixed once the class is initialised.
 */
public class Category implements Named {

    /**
     * Holds whatever array setStrings last stored; after class initialisation that is a
     * five-element array of nulls.
     */
    private static String[] strings;
    /**
     * Per-slot entry: an encoded String until resolveClass, resolveField or resolveMethod replaces
     * it with the loaded Class, Field or Method; slot 1 starts out already holding int's Class
     * object.
     */
    private final static Object[] cache = new Object[5];
    /**
     * Decoded text for each slot, written by decodeString; a non-null entry marks the slot as
     * already decoded, so it is never decoded twice.
     */
    private final static String[] classNames = new String[5];
    /**
     * Colour as a packed ARGB int, given per constant in the static block; NONE uses 0.
     */
    private final int argb;
    /**
     * Display order of the categories, set at the end of the static block and emptied and dropped
     * by releaseAll.
     */
    private static List<Category> values;

    /**
     * Both getters return the live static references, so callers see later setStrings and
     * releaseAll changes; getValues returns null once releaseAll has run.
     */
    public static String[] getStrings() { return strings; }
    public static List<Category> getValues() { return values; }
    /**
     * Not final: assigned once in the static block, and releaseAll sets the ones it lists back to
     * null, so readers must allow for null after a release.
     */
    public static Category SAND;

    public static Category CLAY;
    public static Category FOREST;
    public static Category SLATE;
    public static Category AMBER;
    public static Category INDIGO;
    public static Category CORAL;
    public static Category NONE;
    /**
     * Replaces the shared array reference exactly as given, null included; the array is not
     * copied.
     */
    public static void setStrings(String[] val) {
        strings = val;
    }


/**
 * Empties the list before dropping it, so a caller still holding the list from getValues sees it
 * empty. A second call throws NullPointerException because values is already null by then.
 */
public static void releaseAll() {
    values.clear();
    values = null;
    // After this, each constant named here reads null; code that uses them after a release has to
    // handle that.
    SAND = null; CLAY = null; FOREST = null; SLATE = null; AMBER = null; INDIGO = null; NONE = null;
}

    /**
     * Both are set once in the constructor; the label is also what toString and getLabel return.
     */
    private final String label, subtitle;

    /**
     * Used for categories without a subtitle: getSubtitle then returns an empty string rather than
     * null.
     */
    private Category(String label, int color) {
        this(label, "", color);
    }

    /**
     * Stores the values as given with no null checks, so a null label would only show up later
     * through getLabel and toString.
     */
    private Category(String label, String subtitle, int color) {
        this.label = label;
        this.subtitle = subtitle;
        this.argb = color;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Satisfies Named with the same text that toString returns.
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Returns the packed colour as stored; by ARGB layout the alpha channel sits in the top byte.
     */
    public int getArgb() {
        return argb;
    }

    /**
     * Returns the label alone, so string conversion and list rendering show neither subtitle nor
     * colour.
     */
    @Override
    public String toString() {
        return label;
    }

    static {
    // Must run first: it seeds the cache slots that member resolution reads when the string sites
    // below link on their first call.
    initStrings();
        // Each label comes from a different stringSite method with its own id, while the long key
        // is the same for all of them; the int argument becomes argb.
        SAND = new Category(stringSite0(5291, 326663238785115L), -2914273);
        CLAY = new Category(stringSite1(5292, 326663238785115L), stringSite2(5293, 326663238785115L), -2745594);
        // Created with five null entries and handed to setStrings below; nothing writes into it
        // here.
        final String[] initialStrings = new String[5];
        FOREST = new Category(stringSite3(5294, 326663238785115L), -14970556);
        SLATE = new Category(stringSite4(5295, 326663238785115L), stringSite5(5296, 326663238785115L), -7926107);
        AMBER = new Category(stringSite6(5297, 326663238785115L), stringSite7(5298, 326663238785115L), -2419323);
        setStrings(initialStrings);
        INDIGO = new Category(stringSite8(5299, 326663238785115L), -12170992);
        CORAL = new Category(stringSite9(5300, 326663238785115L), -666558);
        NONE = new Category(stringSite10(5301, 326663238785115L), 0);
        // NONE goes first and the others follow in the order added, which differs from the order
        // the constants are built; getValues exposes this order.
        values = new ArrayList<>();
        values.add(NONE);
        values.add(CLAY);
        values.add(AMBER);
        values.add(SLATE);
        values.add(FOREST);
        values.add(INDIGO);
        values.add(CORAL);
        values.add(SAND);
    }

    /**
     * Throws any Throwable unchecked: the cast to T is erased, so checked exceptions pass without
     * a throws clause. The RuntimeException return type only lets callers write throw rethrow(...)
     * so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Links on first use: if Linkage slot 0 is empty, builds a call site by running the bootstrap
     * handle and stores either the site or the LinkageError. Later calls reuse the stored cell, so
     * a failed link is thrown again rather than retried.
     */
    private static String stringSite0(final int id, final long key) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // If bootstrapHandle itself failed, its cached LinkageError is thrown here and
                // caught below, so it is stored in slot 0 as well.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(0, null, caught);
            }
        }
        try {
            // invokeExact needs the call's static type (int, long)String to equal the target's
            // type exactly; Linkage.site already checked that the site's target type equals
            // stringSiteType.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            // Rethrows unchanged, including the LinkageError that cell.get() throws for a failed
            // link.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap method in Category once and caches the handle, or the failure,
     * in Linkage slot 1, shared by every stringSite method.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(Category.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException caught) {
                // Reflection failures are turned into the matching LinkageError so the cell can
                // hold them and get() can rethrow them on each later call.
                cell = Linkage.keep(1, null, Linkage.failure(caught));
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(1, null, caught);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * (Lookup, String, MethodType) to CallSite, the signature of bootstrap and the argument list
     * Linkage.site passes it.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) to String: the id and key each stringSite method passes, and the type every
     * linked site must have.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as stringSite0, but uses Linkage slot 2 so this call site links and caches
     * independently.
     */
    private static String stringSite1(final int id, final long key) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(2, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies CLAY's subtitle.
     */
    private static String stringSite2(final int id, final long key) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(3, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies FOREST's label.
     */
    private static String stringSite3(final int id, final long key) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(4, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5; supplies SLATE's label.
     */
    private static String stringSite4(final int id, final long key) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(5, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6; supplies SLATE's subtitle.
     */
    private static String stringSite5(final int id, final long key) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(6, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7; supplies AMBER's label.
     */
    private static String stringSite6(final int id, final long key) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(7, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8; supplies AMBER's subtitle.
     */
    private static String stringSite7(final int id, final long key) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(8, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies INDIGO's label.
     */
    private static String stringSite8(final int id, final long key) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(9, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10; supplies CORAL's label.
     */
    private static String stringSite9(final int id, final long key) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(10, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11, the last string slot; supplies NONE's label.
     */
    private static String stringSite10(final int id, final long key) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(11, null, caught);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cached in Linkage slot 12; its type from invokeType matches invokeLinked's parameters, and
     * bootstrap binds its first four arguments.
     */
    private static MethodHandle invokeHandle() {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.keep(12, MethodHandles.lookup().findStatic(Category.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException caught) {
                cell = Linkage.keep(12, null, Linkage.failure(caught));
            }
            catch (LinkageError caught) {
                cell = Linkage.keep(12, null, caught);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * The final Object[] parameter receives the call-site arguments, which bootstrap gathers with
     * asCollector.
     */
    private static MethodType invokeType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    // First call through a linked site: resolves the real target, relinks the site and invokes it.
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            // The key is read from the last collected argument, boxed to Long by the collector;
            // for the stringSite calls that is the long passed after the id.
            final MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
            // Relinking sends later calls through this site straight to the resolved handle,
            // skipping resolution; explicitCastArguments adapts it to the site's exact type, which
            // setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has its arguments packed in an array, so they are spread back
            // out; the trailing key is ignored because resolveHandle dropped it from the handle.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Loads the class named by the decoded slot once, then keeps the Class object in cache so
     * later calls skip Class.forName.
     */
    private static Class resolveClass(final long key) {
        final int slot = decodeString(key);
        final Object cached = cache[slot];
        try {
            // A String entry means not yet loaded; any other entry is returned as is, so a slot
            // holding a Field or Method would fail the Class cast.
            if (cached instanceof String) {
                final Class loaded = Class.forName(Category.classNames[slot]);
                cache[slot] = loaded;
                return loaded;
            }
        }
        catch (Exception ex) {
            // Only the exception's text goes into the new message; the original is not attached as
            // the cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class)cached;
    }

    // Entry format: owner key, field name, field type key, separated by '\b'.
    private static Field resolveField(final long key) {
        final int slot = decodeString(key);
        final Object cached = cache[slot];
        // Already resolved: returns the Field stored by an earlier call.
        if (!(cached instanceof String)) {
            return (Field)cached;
        }
        final String spec = Category.classNames[slot];
        final int ownerEnd = spec.indexOf('\b');
        // Owner and type keys are written in base 36, e.g. the text 1z parses to 1×36+35 = 71, and
        // each key resolves through its own cache slot.
        final Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = spec.indexOf('\b', nameStart);
        final String fieldName = spec.substring(nameStart, nameEnd);
        // The type segment runs to the end of the entry, so, unlike method entries, it has no
        // trailing separator.
        final Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
        // Per class it checks its own declared fields, then each implemented interface
        // recursively, then moves to the superclass; a match needs the exact name and an identical
        // type.
        Class current = owner;
        while (true) {
            final Field declaredField = findDeclaredField(current, fieldName, fieldType);
            if (declaredField != null) {
                cache[slot] = declaredField;
                return declaredField;
            }
            final Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field fieldDeep = findFieldDeep(interfaces[i], fieldName, fieldType);
                    if (fieldDeep != null) {
                        cache[slot] = fieldDeep;
                        return fieldDeep;
                    }
                }
            }
            // Object is the last class searched; after it the field is reported missing.
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            // When the chain ends without reaching Object, as for an interface owner, the walk
            // continues from the class resolved from a fixed key.
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(237102319083085L);
            }
        }
        // The message names owner, type and field, but is thrown as a RuntimeException rather than
        // NoSuchFieldException.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }

    // Entry format: owner key, method name, parameter type keys, return type key, separated by '\b'.
    private static Method resolveMethod(final long key) {
        final int slot = decodeString(key);
        final Object cached = cache[slot];
        if (!(cached instanceof String)) {
            return (Method)cached;
        }
        final String spec = Category.classNames[slot];
        final int ownerEnd = spec.indexOf('\b');
        final Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = spec.indexOf('\b', nameStart);
        final String methodName = spec.substring(nameStart, nameEnd);
        // Counts the separators after the name: for owner key, name, then type keys x and y each
        // followed by a separator, the loop runs three times and leaves typeCount at 2.
        int cursor = nameEnd;
        int typeCount = -1;
        do {
            ++typeCount;
            ++cursor;
        } while ((cursor = spec.indexOf('\b', cursor)) > -1);
        // The last type key is the return type, so there is one parameter fewer than typeCount; an
        // entry with no type keys makes this size -1 and throws NegativeArraySizeException.
        final Class[] parameterTypes = new Class[typeCount - 1];
        Class returnType = null;
        int start = nameEnd + 1;
        // Each key is resolved into returnType and all but the last are also kept as parameters,
        // so returnType ends up as the final key's class. Every key needs a following separator,
        // else indexOf gives -1 and substring throws.
        for (int i = 0; i < typeCount; ++i) {
            final int end = spec.indexOf('\b', start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < parameterTypes.length) {
                parameterTypes[i] = returnType;
            }
            start = end + 1;
        }
        // First pass: declared methods of the owner and of each superclass up to Object, matching
        // name, return type and parameter types by identity.
        Class current = owner;
        while (true) {
            final Method declaredMethod = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
            if (declaredMethod != null) {
                cache[slot] = declaredMethod;
                return declaredMethod;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                resolveClass(237102319083085L);
                break;
            }
        }
        // Second pass: methods declared on the interfaces of each class in the chain, searched
        // depth-first through their superinterfaces.
        Class searched = owner;
        while (true) {
            final Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; ++j) {
                    final Method methodDeep = findMethodDeep(interfaces[j], methodName, returnType, parameterTypes.length, parameterTypes);
                    if (methodDeep != null) {
                        cache[slot] = methodDeep;
                        return methodDeep;
                    }
                }
            }
            if (searched.getName().equals("java.lang.Object")) {
                break;
            }
            if ((searched = searched.getSuperclass()) == null) {
                searched = resolveClass(237102319083085L);
            }
        }
        // Builds a signature-style message from owner, return type, name and comma-separated
        // parameter types.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int k = 0; k < parameterTypes.length; ++k) {
            sb.append(parameterTypes[k].getName());
            if (k + 1 < parameterTypes.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    // The first character of the site name selects the kind of handle: field getters/setters or method invocations.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key) {
        final char kind = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            // K, i, d and X select a field: instance getter, instance setter, static getter and
            // static setter in that order.
            if (kind == 'K' || kind == 'i' || kind == 'd' || kind == 'X') {
                field = resolveField(key);
                final Class declaringClass = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class fieldType = field.getType();
                if (kind == 'K') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                }
                else if (kind == 'i') {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                }
                else if (kind == 'd') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }
            else {
                method = resolveMethod(key);
                final Class declaringClass = method.getDeclaringClass();
                final String methodName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // For methods, Q gives a virtual handle, ù a static one, and any other character a
                // special handle with the declaring class as caller.
                if (kind == 'Q') {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                }
                else if (kind == '\u00f9') {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }
            // The site's last parameter is the lookup key; dropping a long at that position lets
            // the handle accept and ignore it, so its arity matches the call-site type.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
        return handle;
    }

    /**
     * Scans this class's own fields only; the type must be identical, so a subtype or a boxed type
     * does not match.
     */
    private static Field findDeclaredField(final Class type, final String name, final Class fieldType) {
        final Field[] declaredFields = type.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks the type's own fields, then its superinterfaces depth-first, returning the first
     * match.
     */
    private static Field findFieldDeep(final Class type, final String name, final Class fieldType) {
        final Field declaredField = findDeclaredField(type, name, fieldType);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldDeep = findFieldDeep(interfaces[i], name, fieldType);
                if (fieldDeep != null) {
                    return fieldDeep;
                }
            }
        }
        return null;
    }

    /**
     * Matches on name, identical return type, equal parameter count and each parameter type
     * identical in order.
     */
    private static Method findDeclaredMethod(final Class type, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method[] declaredMethods = type.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == parameterCount) {
                    // Counts matching leading parameters; reaching parameterCount means all
                    // matched. With zero parameters the loop never runs and the first name and
                    // return-type match is returned.
                    int matched = 0;
                    while (matched < parameterCount) {
                        if (actualTypes[matched] != parameterTypes[matched]) {
                            break;
                        }
                        ++matched;
                    }
                    if (matched >= parameterCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first over an interface and its superinterfaces; the first match wins, so between
     * duplicates the earlier interface in getInterfaces order is used.
     */
    private static Method findMethodDeep(final Class type, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method declaredMethod = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodDeep = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (methodDeep != null) {
                    return methodDeep;
                }
            }
        }
        return null;
    }

    // Decodes the XOR-masked entry selected by the key into classNames and returns its slot.
    private static int decodeString(final long key) {
        // The slot is the top 18 bits of the key and must be below 5, the length of cache and
        // classNames, or the array access throws.
        final int slot = (int)(key >>> 46);
        // Returns early once decoded or when the slot holds a non-String, such as a loaded member
        // or the entry initStrings set up, so each slot is decoded at most once.
        if (Category.classNames[slot] != null || !(cache[slot] instanceof String)) {
            return slot;
        }
        int shift;
        // Bits 42 to 47 select one of 64 offsets from the table below; selector 63 falls to the
        // default branch.
        final int selector = (int)(key >>> 42 & 0x3FL);
        switch (selector) {
            case 0: {
                shift = 15;
                break;
            }
            case 1: {
                shift = 5;
                break;
            }
            case 2: {
                shift = 36;
                break;
            }
            case 3: {
                shift = 60;
                break;
            }
            case 4: {
                shift = 30;
                break;
            }
            case 5: {
                shift = 19;
                break;
            }
            case 6: {
                shift = 27;
                break;
            }
            case 7: {
                shift = 31;
                break;
            }
            case 8: {
                shift = 57;
                break;
            }
            case 9: {
                shift = 1;
                break;
            }
            case 10: {
                shift = 9;
                break;
            }
            case 11: {
                shift = 56;
                break;
            }
            case 12: {
                shift = 17;
                break;
            }
            case 13: {
                shift = 21;
                break;
            }
            case 14: {
                shift = 51;
                break;
            }
            case 15: {
                shift = 8;
                break;
            }
            case 16: {
                shift = 47;
                break;
            }
            case 17: {
                shift = 22;
                break;
            }
            case 18: {
                shift = 41;
                break;
            }
            case 19: {
                shift = 29;
                break;
            }
            case 20: {
                shift = 45;
                break;
            }
            case 21: {
                shift = 63;
                break;
            }
            case 22: {
                shift = 44;
                break;
            }
            case 23: {
                shift = 49;
                break;
            }
            case 24: {
                shift = 38;
                break;
            }
            case 25: {
                shift = 52;
                break;
            }
            case 26: {
                shift = 40;
                break;
            }
            case 27: {
                shift = 58;
                break;
            }
            case 28: {
                shift = 42;
                break;
            }
            case 29: {
                shift = 10;
                break;
            }
            case 30: {
                shift = 26;
                break;
            }
            case 31: {
                shift = 48;
                break;
            }
            case 32: {
                shift = 33;
                break;
            }
            case 33: {
                shift = 25;
                break;
            }
            case 34: {
                shift = 46;
                break;
            }
            case 35: {
                shift = 34;
                break;
            }
            case 36: {
                shift = 23;
                break;
            }
            case 37: {
                shift = 20;
                break;
            }
            case 38: {
                shift = 13;
                break;
            }
            case 39: {
                shift = 18;
                break;
            }
            case 40: {
                shift = 24;
                break;
            }
            case 41: {
                shift = 62;
                break;
            }
            case 42: {
                shift = 2;
                break;
            }
            case 43: {
                shift = 4;
                break;
            }
            case 44: {
                shift = 59;
                break;
            }
            case 45: {
                shift = 28;
                break;
            }
            case 46: {
                shift = 54;
                break;
            }
            case 47: {
                shift = 3;
                break;
            }
            case 48: {
                shift = 7;
                break;
            }
            case 49: {
                shift = 55;
                break;
            }
            case 50: {
                shift = 39;
                break;
            }
            case 51: {
                shift = 12;
                break;
            }
            case 52: {
                shift = 50;
                break;
            }
            case 53: {
                shift = 61;
                break;
            }
            case 54: {
                shift = 35;
                break;
            }
            case 55: {
                shift = 6;
                break;
            }
            case 56: {
                shift = 14;
                break;
            }
            case 57: {
                shift = 32;
                break;
            }
            case 58: {
                shift = 11;
                break;
            }
            case 59: {
                shift = 43;
                break;
            }
            case 60: {
                shift = 37;
                break;
            }
            case 61: {
                shift = 53;
                break;
            }
            case 62: {
                shift = 0;
                break;
            }
            default: {
                shift = 16;
                break;
            }
        }
        final int offset = shift;
        // Six 7-bit masks are cut from the low 42 bits, highest group first: masks[0] comes from
        // bits 35 to 41, masks[5] from bits 0 to 6.
        final int[] masks = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int mask = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            // The offset is subtracted modulo 128, and one +128 is enough because the offset is at
            // most 63. E.g. with offset 5, a group value of 3 gives -2, wrapped to 126.
            masks[i] = ((mask < 0) ? (mask + 128) : mask);
        }
        final char[] charArray = ((String)cache[slot]).toCharArray();
        // The masks repeat every six characters: character j uses masks[j % 6].
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = masks[j % masks.length];
            // A zero mask stops decoding at that point, leaving that character and every later one
            // unchanged.
            if (mask == 0) {
                break;
            }
            charArray[j] ^= (char)mask;
        }
        // The decoded text is kept apart from cache, which holds the encoded String until a
        // resolve method replaces it with the loaded member.
        Category.classNames[slot] = new String(charArray);
        return slot;
    }

    /**
     * Seeds all five slots; slot 1 already holds the int class and has its name filled in, so
     * decodeString and resolveClass return it without decoding.
     */
    private static void initStrings() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Creates a MutableCallSite whose first target is invokeHandle with lookup, site, name and
     * type bound in front and the call's own arguments collected into one Object[].
     * explicitCastArguments fits that handle to the site type, which Linkage.site then checks.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup criteria, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            final MethodHandle handleInvoke = invokeHandle();
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handleInvoke.asCollector(Object[].class, type.parameterCount()), 0, criteria, site, name, type), type));
        }
        catch (Exception cause) {
            // Failures here become a RuntimeException carrying name and type; Linkage.site then
            // wraps it in BootstrapMethodError.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), cause);
        }
        return site;
    }

    /**
     * One immutable cell per lazily linked value: either the linked value or the LinkageError that
     * linking raised.
     */
    private static final class Linkage
    {
        /**
         * Thirteen slots, 0 to 12: one for each stringSite method plus the bootstrap and invoke
         * handles; null means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps the first cell stored, so when threads race, every caller gets
            // back the same winning cell, not necessarily its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call, so a failed link is reported the same way every
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a handle whose first parameter is a Lookup and passes the result through identity
         * for the class at token[2], converting it to that type. Errors pass through; other
         * throwables become BootstrapMethodError.
         */
        static Object constant(final MethodHandle link, final Object... token) {
            try {
                if (link.type().parameterCount() < 2 || link.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)token[2]).invoke(link.invokeWithArguments(token));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflection failure to a LinkageError: an existing LinkageError cause is returned
         * as is; IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their matching Error, anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException caught) {
            if (caught.getCause() instanceof LinkageError) {
                return (LinkageError)caught.getCause();
            }
            LinkageError keep = new IncompatibleClassChangeError(caught.getMessage());
            if (caught instanceof IllegalAccessException) {
                keep = new IllegalAccessError(caught.getMessage());
            }
            if (caught instanceof NoSuchMethodException) {
                keep = new NoSuchMethodError(caught.getMessage());
            }
            if (caught instanceof NoSuchFieldException) {
                keep = new NoSuchFieldError(caught.getMessage());
            }
            // The cause becomes the original exception's cause when present, else the exception
            // itself.
            keep.initCause((caught.getCause() == null) ? caught : caught.getCause());
            return keep;
        }

        /**
         * Same unchecked rethrow as Category.rethrow, used by the stringSite methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the type at token[2]; invokeExact in the stringSite methods depends on that
         * match.
         */
        static Object site(final MethodHandle link, final Object... token) {
            try {
                final Object invoke = link.invokeWithArguments(token);
                if (!(invoke instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invoke).getTarget().type().equals(token[2])) {
                    throw new WrongMethodTypeException();
                }
                return invoke;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
    }
}

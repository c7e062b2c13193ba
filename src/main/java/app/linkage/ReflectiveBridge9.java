/*
 * Toggles a shared notifier as GUI screens open and close, and resolves its display text and
 * reflective members lazily through dynamically linked call sites. invokeSite links a call site
 * once through bootstrap; the site's first target runs invokeLinked, which builds the real member
 * handle with resolveHandle from a packed long key, rebinds the site to it and invokes it. Member
 * descriptions are pooled in the shared cache and names arrays: decodeName produces readable text
 * for a slot once, then resolveClass, resolveMethod and resolveField replace the slot's cache
 * entry with the resolved Class, Method or Field so later lookups skip parsing. Linkage keeps the
 * first stored outcome, value or error, for each of three lazily built objects.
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

/**
 * Option entry whose screen hook switches the notifier; the static members below serve the lazy
 * lookup used for its description.
 */
public class ReflectiveBridge9 extends OptionEntry {
    /**
     * Each slot holds an encoded String until resolved, then the resolved Class, Method or Field;
     * the slot index comes from the top bits of a key, so valid keys must address 0 to 4.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry means the slot needs no decoding, and decodeName
     * returns at once.
     */
    private static final String[] names = new String[5];

    static {
        // Must run before any key is resolved, because decodeName and the resolvers read cache.
        initStrings();
    }

    /**
     * Activates the notifier only when a screen is present and is not of the EXCLUDED type; an
     * empty or excluded screen falls through to deactivate.
     */
    @Override
    public void onScreenEvent(final ScreenEvent event) {
        try {
            if (!event.getGuiScreen().isEmpty()) {
                if (!event.getGuiScreen().is(ScreenType.EXCLUDED)) {
                    Notifier.getInstance().activate();
                    // Returning here keeps the deactivate call below from undoing the activation.
                    return;
                }
            }
        }
        catch (final GameException ex) {
            // passThrough hands back the same exception, so the GameException propagates
            // unchanged.
            throw passThrough(ex);
        }
        try {
            Notifier.getInstance().deactivate();
        }
        catch (final GameException ex2) {
            throw passThrough(ex2);
        }
    }

    /**
     * Returns its argument as is; callers throw the result so the compiler sees the branch end.
     */
    private static GameException passThrough(GameException ex) {
        return ex;
    }

    public ReflectiveBridge9() {
        // Name and category text come from ModuleInfo by numeric id, with the palette choosing the
        // entry's colour group.
        super(ModuleInfo.text(1782), Palette.FOURTH, ModuleInfo.text(1783));
        // The first call links call site cell 0; later descriptions reuse the linked target.
        setDescription(invokeSite(1784, 311084310265650L));
    }

    /**
     * Builds a handle for the member named by memberKey, choosing the lookup kind from the first
     * character of the call-site name, then drops the trailing long so the handle accepts every
     * argument the site receives.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String key, final MethodType methodType, final long memberKey) {
        final char char1 = key.charAt(0);
        MethodHandle m = null;
        Field resolveField = null;
        Method resolveMethod = null;
        try {
            // These four characters select field access (getter, setter, static getter, static
            // setter); any other character selects a method lookup.
            if (char1 == '\u00eb' || char1 == '\u00ea' || char1 == '\u00d8' || char1 == '\u00cd') {
                resolveField = resolveField(memberKey);
                final Class<?> declaringClass = resolveField.getDeclaringClass();
                final String name2 = resolveField.getName();
                final Class<?> type = resolveField.getType();
                if (char1 == '\u00eb') {
                    m = lookup.findGetter(declaringClass, name2, type);
                }
                else if (char1 == '\u00ea') {
                    m = lookup.findSetter(declaringClass, name2, type);
                }
                else if (char1 == '\u00d8') {
                    m = lookup.findStaticGetter(declaringClass, name2, type);
                }
                else {
                    m = lookup.findStaticSetter(declaringClass, name2, type);
                }
            }
            else {
                // Of the method kinds, two characters choose virtual and static lookup; every
                // other character falls through to findSpecial with the declaring class as caller.
                resolveMethod = resolveMethod(memberKey);
                final Class<?> declaringClass2 = resolveMethod.getDeclaringClass();
                final String name3 = resolveMethod.getName();
                final MethodType methodType2 = MethodType.methodType(resolveMethod.getReturnType(), resolveMethod.getParameterTypes());
                if (char1 == '\u00cb') {
                    m = lookup.findVirtual(declaringClass2, name3, methodType2);
                }
                else if (char1 == '\u00ca') {
                    m = lookup.findStatic(declaringClass2, name3, methodType2);
                }
                else {
                    m = lookup.findSpecial(declaringClass2, name3, methodType2, declaringClass2);
                }
            }
            // the trailing long argument carries the member key and is not passed on
            final MethodHandle dropArguments = MethodHandles.dropArguments(m, methodType.parameterCount() - 1, long.class);
            return dropArguments;
        }
        catch (final Exception ex) {
            // The message holds the exception class, the field or method resolved so far (or "
            // null " when neither was reached) and the exception text; only that text is kept, not
            // the exception object.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((resolveField != null) ? resolveField.toString() : ((resolveMethod != null) ? resolveMethod.toString() : " null "))
                    .append(" : ").append(ex.toString()).toString());
        }
    }

    /**
     * Slot 1 is preset with both a name and a resolved class, so decodeName returns early and
     * resolveClass hands back Integer.TYPE without any lookup.
     */
    private static void initStrings() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        // Slots 2 and 3 receive the same string through a chained assignment.
        cache[3] = (cache[2] = "");
        cache[4] = "";
    }

    // Decodes the pooled string whose slot and key bytes are packed into the given key.
    private static int decodeName(final long key) {
        // Bits 46 and up give the slot; keys must keep this below 5 or the array access throws.
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        }
        final Object o = cache[index];
        // A slot already replaced by a Class, Method or Field has nothing left to decode.
        if (!(o instanceof String)) {
            return index;
        }
        int shift = 0;
        // Bits 42 to 47 pick an offset from a fixed table, with 63 reaching the default; bits 46
        // and 47 are shared with the slot index, so the slot partly fixes the choice.
        switch ((int) (key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 4;
                break;
            }
            case 1: {
                shift = 23;
                break;
            }
            case 2: {
                shift = 0;
                break;
            }
            case 3: {
                shift = 38;
                break;
            }
            case 4: {
                shift = 40;
                break;
            }
            case 5: {
                shift = 16;
                break;
            }
            case 6: {
                shift = 63;
                break;
            }
            case 7: {
                shift = 61;
                break;
            }
            case 8: {
                shift = 51;
                break;
            }
            case 9: {
                shift = 14;
                break;
            }
            case 10: {
                shift = 31;
                break;
            }
            case 11: {
                shift = 28;
                break;
            }
            case 12: {
                shift = 52;
                break;
            }
            case 13: {
                shift = 3;
                break;
            }
            case 14: {
                shift = 35;
                break;
            }
            case 15: {
                shift = 34;
                break;
            }
            case 16: {
                shift = 32;
                break;
            }
            case 17: {
                shift = 53;
                break;
            }
            case 18: {
                shift = 15;
                break;
            }
            case 19: {
                shift = 25;
                break;
            }
            case 20: {
                shift = 41;
                break;
            }
            case 21: {
                shift = 47;
                break;
            }
            case 22: {
                shift = 6;
                break;
            }
            case 23: {
                shift = 54;
                break;
            }
            case 24: {
                shift = 48;
                break;
            }
            case 25: {
                shift = 57;
                break;
            }
            case 26: {
                shift = 30;
                break;
            }
            case 27: {
                shift = 21;
                break;
            }
            case 28: {
                shift = 33;
                break;
            }
            case 29: {
                shift = 19;
                break;
            }
            case 30: {
                shift = 1;
                break;
            }
            case 31: {
                shift = 58;
                break;
            }
            case 32: {
                shift = 29;
                break;
            }
            case 33: {
                shift = 62;
                break;
            }
            case 34: {
                shift = 26;
                break;
            }
            case 35: {
                shift = 50;
                break;
            }
            case 36: {
                shift = 13;
                break;
            }
            case 37: {
                shift = 43;
                break;
            }
            case 38: {
                shift = 9;
                break;
            }
            case 39: {
                shift = 18;
                break;
            }
            case 40: {
                shift = 10;
                break;
            }
            case 41: {
                shift = 45;
                break;
            }
            case 42: {
                shift = 22;
                break;
            }
            case 43: {
                shift = 12;
                break;
            }
            case 44: {
                shift = 2;
                break;
            }
            case 45: {
                shift = 17;
                break;
            }
            case 46: {
                shift = 37;
                break;
            }
            case 47: {
                shift = 36;
                break;
            }
            case 48: {
                shift = 24;
                break;
            }
            case 49: {
                shift = 42;
                break;
            }
            case 50: {
                shift = 55;
                break;
            }
            case 51: {
                shift = 59;
                break;
            }
            case 52: {
                shift = 27;
                break;
            }
            case 53: {
                shift = 44;
                break;
            }
            case 54: {
                shift = 49;
                break;
            }
            case 55: {
                shift = 46;
                break;
            }
            case 56: {
                shift = 60;
                break;
            }
            case 57: {
                shift = 11;
                break;
            }
            case 58: {
                shift = 56;
                break;
            }
            case 59: {
                shift = 20;
                break;
            }
            case 60: {
                shift = 8;
                break;
            }
            case 61: {
                shift = 39;
                break;
            }
            case 62: {
                shift = 5;
                break;
            }
            default: {
                shift = 7;
                break;
            }
        }
        final int offset = shift;
        // Six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, each lowered by the offset
        // modulo 128, become the key bytes; for example a group of 3 with offset 4 gives -1,
        // wrapped to 127, and a group of 10 gives 6.
        int pos = 0;
        final int[] array = new int[6];
        for (int i = 5; i >= 0; --i) {
            final int value = (int)(key >>> 7 * i & 0x7FL) - offset;
            array[pos++] = ((value < 0) ? (value + 128) : value);
        }
        final char[] charArray = ((String)o).toCharArray();
        // Key bytes repeat every six characters; a zero key byte stops the loop and leaves the
        // remaining characters as stored.
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = array[j % array.length];
            if (mask == 0) {
                break;
            }
            charArray[j] ^= mask;
        }
        // The decoded text goes into names while cache keeps its String, which tells the resolvers
        // the slot is still unresolved.
        names[index] = new String(charArray);
        return index;
    }

    /**
     * Loads the class whose binary name was decoded for the slot and caches the Class; a slot
     * already resolved to a Class returns directly, and a load failure surfaces as a
     * RuntimeException carrying only its text.
     */
    private static Class resolveClass(long key) {
        final int index = decodeName(key);
        final Object o = cache[index];
        try {
            if (o instanceof String) {
                final Class<?> forName = Class.forName(names[index]);
                cache[index] = forName;
                return forName;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }

    /**
     * Matches the name and the exact field type by identity, so a field of a subtype or supertype
     * is not found; returns the first match or null.
     */
    private static Field findDeclaredField(final Class c, final String anotherString, final Class clazz) {
        final Field[] declaredFields = c.getDeclaredFields();
        for (int length = declaredFields.length, i = 0; i < length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(anotherString) && field.getType() == clazz) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches a type's own fields and then its superinterfaces depth-first, not its superclasses.
     */
    private static Field findFieldRecursive(final Class c, final String s, final Class c2) {
        Field declaredField = findDeclaredField(c, s, c2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                declaredField = findFieldRecursive(interfaces[i], s, c2);
                if (declaredField != null) {
                    return declaredField;
                }
            }
        }
        return null;
    }

    /**
     * A method matches only on name, identical return type, equal parameter count and identical
     * parameter types in order.
     */
    private static Method findDeclaredMethod(final Class c, final String anotherString, final Class clazz, final int length, final Class[] array) {
        final Method[] declaredMethods = c.getDeclaredMethods();
        for (int length2 = declaredMethods.length, i = 0; i < length2; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(anotherString) && method.getReturnType() == clazz) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == length) {
                    int j = 0;
                    // j stops at the first mismatch, so j reaches length only when all types
                    // match, which a zero-parameter method satisfies at once.
                    while (j < length) {
                        if (parameterTypes[j] == array[j]) {
                            ++j;
                        }
                        else {
                            break;
                        }
                    }
                    if (j >= length) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as the field search: own methods first, then each superinterface in
     * order.
     */
    private static Method findMethodRecursive(final Class c, final String s, final Class c2, final int count, final Class[] array) {
        Method declaredMethod = findDeclaredMethod(c, s, c2, count, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                declaredMethod = findMethodRecursive(interfaces[i], s, c2, count, array);
                if (declaredMethod != null) {
                    return declaredMethod;
                }
            }
        }
        return null;
    }

    /**
     * Parses a slot's text into owner, name, parameter and return types, each given as a base-36
     * class key, finds the method and caches it in the slot.
     */
    private static Method resolveMethod(long key) {
        final int index = decodeName(key);
        final Object o = cache[index];
        if (o instanceof String) {
            // owner, name and type keys are separated by '\b'; the last type is the return type
            final String s = names[index];
            final int ownerEnd = s.indexOf(8);
            final Class resolveClass = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = s.indexOf(8, nameStart);
            final String substring = s.substring(nameStart, nameEnd);
            int separator = nameEnd;
            int typeCount = -1;
            // Counts separators after the name, each of which ends one type key; for text shaped
            // owner, name, A, B, R with a separator after every part, the loop exits at the fourth
            // search with typeCount 3, giving paramCount 2.
            do {
                ++typeCount;
                ++separator;
            } while ((separator = s.indexOf(8, separator)) > -1);
            final int paramCount = typeCount - 1;
            Class<?> clazz = null;
            final Class[] array = new Class[paramCount];
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                // Every type key, including the last, needs a trailing separator, since typeEnd is
                // taken from the next one.
                final int typeEnd = s.indexOf(8, typeStart);
                clazz = resolveClass(Long.parseLong(s.substring(typeStart, typeEnd), 36));
                if (i < paramCount) {
                    array[i] = clazz;
                }
                typeStart = typeEnd + 1;
            }
            // First pass walks the class chain upward checking declared methods only, stopping at
            // Object.
            Class<?> superclass = resolveClass;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(superclass, substring, clazz, paramCount, array);
                if (declaredMethod != null) {
                    cache[index] = declaredMethod;
                    return declaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                // An interface owner has no superclass, so the first pass stops here.
                if ((superclass = superclass.getSuperclass()) == null) {
                    resolveClass(252736284930538L);
                    break;
                }
            }
            // Second pass checks the superinterfaces of each class in the chain; where the chain
            // ends without reaching Object it continues from the class resolved under a fixed key.
            Class<?> c = resolveClass;
            while (true) {
                final Class[] interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodRecursive = findMethodRecursive(interfaces[j], substring, clazz, paramCount, array);
                        if (methodRecursive != null) {
                            cache[index] = methodRecursive;
                            return methodRecursive;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((c = c.getSuperclass()) == null) {
                    c = resolveClass(252736284930538L);
                }
            }
            // Reached only when neither pass finds a match; the message lists owner, return type,
            // name and parameter types.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(resolveClass.getName()).append(' ').append(clazz.getName()).append(' ').append(substring).append('(');
            for (int k = 0; k < paramCount; ++k) {
                sb.append(array[k].getName());
                if (k + 1 < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }

    /**
     * Parses owner, name and field type keys from the slot's text, where the type key runs to the
     * end of the text, then finds and caches the field.
     */
    private static Field resolveField(long key) {
        final int index = decodeName(key);
        final Object o = cache[index];
        if (o instanceof String) {
            // owner, name and type keys are separated by '\b'
            final String s = names[index];
            final int ownerEnd = s.indexOf(8);
            final Class resolveClass = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = s.indexOf(8, nameStart);
            final String substring = s.substring(nameStart, nameEnd);
            final int typeStart = nameEnd + 1;
            final Class<?> resolveClass2 = resolveClass(Long.parseLong(s.substring(typeStart), 36));
            Class<?> current = resolveClass;
            // For each class in the chain, own fields are checked before its interfaces, and the
            // superclass only after both.
            while (true) {
                final Field declaredField = findDeclaredField(current, substring, resolveClass2);
                if (declaredField != null) {
                    cache[index] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldRecursive = findFieldRecursive(interfaces[i], substring, resolveClass2);
                        if (fieldRecursive != null) {
                            cache[index] = fieldRecursive;
                            return fieldRecursive;
                        }
                    }
                }
                // Object is checked before the search fails, so its own fields are still
                // candidates.
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // A chain ending without Object continues from the class resolved under a fixed
                // key.
                if (current == null) {
                    current = resolveClass(252736284930538L);
                }
            }
        }
        return (Field)o;
    }

    /**
     * Creates a MutableCallSite whose first target collects every call argument into an Object[]
     * and prepends lookup, site, name and type, so the first invocation runs invokeLinked;
     * explicitCastArguments adapts that generic handle to the site's type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, (Object)mutableCallSite, (Object)s, (Object)methodType), methodType));
        }
        catch (final Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(methodType.toString()).toString(), ex);
        }
        return mutableCallSite;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown without being declared
     * or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches the linked call site; invokeExact needs the exact (int, long) to String type,
     * which matches decodeType.
     */
    private static String invokeSite(int i, long n) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site rejects a bootstrap result that is not a CallSite of the requested type; a
                // LinkageError is stored so later calls rethrow it instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, n);
        } catch (Throwable thrown) {
            // Anything the target throws propagates unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; a reflective failure is stored as the matching
     * LinkageError so later calls fail the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveBridge9.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature a bootstrap method must have: lookup, name and call-site type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Type of the linked call site: an int and a long key in, String out.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Cell 2 caches the handle installed as every new site's first target; failures are stored as
     * in bootstrapHandle.
     */
    private static MethodHandle collectorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveBridge9.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches invokeLinked: the four bound link values plus the collected call arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * Reads the member key from the last collected argument, rebinds the site so later calls go
     * straight to the member, then spreads all collected arguments, key included, into the handle,
     * whose dropArguments discards the key.
     */
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType type, final Object[] carrier) {
        try {
            final MethodHandle resolveHandle = resolveHandle(lookup, mutableCallSite, s, type, ((Long) carrier[carrier.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, type));
            return (Object) resolveHandle.asSpreader(Object[].class, carrier.length).invoke(carrier);
        }
        catch (final Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * One cell per lazily built object; once stored, a cell's value or error is permanent.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps only the first stored Linkage, so threads racing to link all read
         * back the winner's outcome.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }
        
        /**
         * A stored error is rethrown on every access, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target
         * type equals the requested type in argument 2; Errors pass through and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... invokeWithArguments) {
            try {
                final Object invokeWithArguments2 = methodHandle.invokeWithArguments(invokeWithArguments);
                if (!(invokeWithArguments2 instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)invokeWithArguments2).getTarget().type().equals(invokeWithArguments[2])) {
                    return invokeWithArguments2;
                }
                throw new WrongMethodTypeException();
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle with at least two parameters whose first is a Lookup, then passes its
         * result through an identity handle of the type given as the third argument.
         */
        static Object constant(final MethodHandle methodHandle, final Object... invokeWithArguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)invokeWithArguments[2]).invoke(methodHandle.invokeWithArguments(invokeWithArguments));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
         * returned as is; otherwise the most specific matching type wins, defaulting to
         * IncompatibleClassChangeError, with the cause, or else the exception itself, attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // Cell 0 holds the call site, cell 1 the bootstrap handle and cell 2 the first-target
            // handle.
            cells = new AtomicReferenceArray<Linkage>(3);
        }
    }
}

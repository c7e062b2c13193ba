/*
 * Formats a double as its String.valueOf text, cut to a set number of digits after the decimal
 * point, and rounds by parsing that text back. The separator and other strings it compares against
 * come from the linkString methods. Each of these builds a mutable call site once, caches it in a
 * Linkage cell and invokes its (int, long) to String target. The handles behind these sites decode
 * a slot of the static strings array in decodeSlot and then resolve a class, field or method by
 * reflection, caching the result in resolved. initStrings must fill resolved during class
 * initialisation, before any slot is decoded.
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

public class DoubleFormatter {
    /**
     * Decoded text for each slot, filled lazily by decodeSlot; a non-null entry means the slot
     * needs no further decoding.
     */
    private static final String[] strings = new String[5];
    /**
     * Per-slot cache: a String entry marks a slot as not yet resolved, and resolution replaces it
     * with the Class, Field or Method it names.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Number of characters kept after the decimal point by formatDouble.
     */
    private final int decimals;
    
    static {
        // Invoke the Initializer Method
        initStrings();
    }
    
    /**
     * Returns the slot index held in the top 18 bits of arg, decoding that slot's stored text into
     * strings on the first call. Later calls return straight away, because strings[index] is then
     * non-null.
     */
    private static int decodeSlot(final long arg) {
        final int index = (int) (arg >>> 46);
        
        if (DoubleFormatter.strings[index] != null) {
            return index;
        }
        final Object ob = resolved[index];
        // A slot whose cached value is already a Class, Field or Method has nothing to decode.
        if (!(ob instanceof String)) {
            return index;
        }
        final String target = (String) ob;
        final int key = (int) (arg >>> 42 & 0x3fL);
        
        // Offset selected by bits 42-47 of the argument
        int extra;
        
        switch (key) {
            case 0: {
                extra = 1;
                break;
            }
            case 1: {
                extra = 57;
                break;
            }
            case 2: {
                extra = 16;
                break;
            }
            case 3: {
                extra = 9;
                break;
            }
            case 4: {
                extra = 46;
                break;
            }
            case 5: {
                extra = 7;
                break;
            }
            case 6: {
                extra = 34;
                break;
            }
            case 7: {
                extra = 50;
                break;
            }
            case 8: {
                extra = 15;
                break;
            }
            case 9: {
                extra = 37;
                break;
            }
            case 10: {
                extra = 61;
                break;
            }
            case 11: {
                extra = 4;
                break;
            }
            case 12: {
                extra = 19;
                break;
            }
            case 13: {
                extra = 12;
                break;
            }
            case 14: {
                extra = 44;
                break;
            }
            case 15: {
                extra = 45;
                break;
            }
            case 16: {
                extra = 23;
                break;
            }
            case 17: {
                extra = 63;
                break;
            }
            case 18: {
                extra = 30;
                break;
            }
            case 19: {
                extra = 38;
                break;
            }
            case 20: {
                extra = 2;
                break;
            }
            case 21: {
                extra = 31;
                break;
            }
            case 22: {
                extra = 6;
                break;
            }
            case 23: {
                extra = 18;
                break;
            }
            case 24: {
                extra = 36;
                break;
            }
            case 25: {
                extra = 39;
                break;
            }
            case 26: {
                extra = 20;
                break;
            }
            case 27: {
                extra = 10;
                break;
            }
            case 28: {
                extra = 47;
                break;
            }
            case 29: {
                extra = 62;
                break;
            }
            case 30: {
                extra = 49;
                break;
            }
            case 31: {
                extra = 13;
                break;
            }
            case 32: {
                extra = 29;
                break;
            }
            case 33: {
                extra = 41;
                break;
            }
            case 34: {
                extra = 43;
                break;
            }
            case 35: {
                extra = 21;
                break;
            }
            case 36: {
                extra = 11;
                break;
            }
            case 37: {
                extra = 58;
                break;
            }
            case 38: {
                extra = 26;
                break;
            }
            case 39: {
                extra = 40;
                break;
            }
            case 40: {
                extra = 35;
                break;
            }
            case 41: {
                extra = 59;
                break;
            }
            case 42: {
                extra = 22;
                break;
            }
            case 43: {
                extra = 56;
                break;
            }
            case 44: {
                extra = 5;
                break;
            }
            case 45: {
                extra = 60;
                break;
            }
            case 46: {
                extra = 32;
                break;
            }
            case 47: {
                extra = 8;
                break;
            }
            case 48: {
                extra = 33;
                break;
            }
            case 49: {
                extra = 17;
                break;
            }
            case 50: {
                extra = 53;
                break;
            }
            case 51: {
                extra = 42;
                break;
            }
            case 52: {
                extra = 54;
                break;
            }
            case 53: {
                extra = 24;
                break;
            }
            case 54: {
                extra = 3;
                break;
            }
            case 55: {
                extra = 25;
                break;
            }
            case 56: {
                extra = 51;
                break;
            }
            case 57: {
                extra = 0;
                break;
            }
            case 58: {
                extra = 27;
                break;
            }
            case 59: {
                extra = 52;
                break;
            }
            case 60: {
                extra = 48;
                break;
            }
            case 61: {
                extra = 14;
                break;
            }
            case 62: {
                extra = 55;
                break;
            }
            default: {
                extra = 28;
                break;
            }
        }
        
        // Six keys, one for each 7-bit group in bits 0 to 41, each less the offset and wrapped
        // into 0..127. For example, with key 3 the offset is 9, so a group of 5 becomes 5 - 9 =
        // -4, then 124.
        final int[] block = new int[6];
        
        // Six 7-bit keys taken from the low bits of the argument
        for (int k = 0; k < 6; k++) {
            int num = (int) (arg >>> 7 * (5 - k) & 0x7fL) - extra;
            if (num < 0) {
                num += 128;
            }
            block[k] = num;
        }
        
        final char[] chars = target.toCharArray();
        
        // XOR the stored characters with the keys, stopping at a zero key
        for (int i = 0; i < chars.length; i++) {
            // Keys repeat every six characters, so character 7 uses block[0] again.
            final int mask = block[i % block.length];
            if (mask == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        
        // resolved[index] still holds a String here, so the resolve methods know the slot has not
        // yet been turned into a member.
        DoubleFormatter.strings[index] = new String(chars);
        return index;
    }
    
    /**
     * decimals is the number of characters after the first separator in pattern. For a 6-character
     * pattern with the separator at position 1, that is 6 - (1 + 1) = 4. If there is no separator,
     * indexOf gives -1 and decimals is the whole length.
     */
    public DoubleFormatter(final String pattern) {
        this.decimals = pattern.length() - (pattern.indexOf(linkString(6634, 343367298783216L)) + 1);
    }
    
    /**
     * Loads the class named by the decoded slot text with Class.forName and caches it, or returns
     * the cached Class. Slot 1 is preset to int.class, so it never goes through forName. Failures
     * become a RuntimeException that carries only the exception's text.
     */
    private static Class resolveClass(final long arg) {
        final int slot = decodeSlot(arg);
        final Object ob = resolved[slot];
        try {
            if (ob instanceof String) {
                final String name = strings[slot];
                final Class type = Class.forName(name);
                resolved[slot] = type;
                return type;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class) ob;
    }
    
    /**
     * First-call path for a call site. The last collected argument is the long slot key; the
     * handle it resolves replaces the site's target, so later calls skip this method.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final Object[] array) {
        try {
            final long key = (long) array[array.length - 1];
            final MethodHandle handle = resolveHandle(lookup, site, s, type, key);
            // explicitCastArguments adapts the resolved handle's types to the site's declared type
            // before it is installed.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call is also completed by spreading every collected argument, key
            // included, into the new handle; the dropped long parameter takes the key.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // rethrow lets checked throwables leave unchanged, without declaring them.
            throw rethrow(t);
        }
    }
    
    /**
     * Depth-first search of type and then its superinterfaces, recursively, for a declared field
     * with exactly this name and type; returns null when none matches.
     */
    private static Field completeFields(final Class type, final String s, final Class cls) {
        final Field field = findDeclaredField(type, s, cls);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Field result = completeFields(interfaces[i], s, cls);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
    
    public DoubleFormatter(final int decimals) {
        this.decimals = decimals;
    }
    
    /**
     * The first character of target selects the handle kind. 'w', 235, 'R' and 194 give an
     * instance getter, instance setter, static getter and static setter for a resolved field. 241
     * and 245 give a virtual or static method handle, and any other character gives findSpecial
     * with the owner as its special caller.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String target, final MethodType type, final long arg) {
        final char t = target.charAt(0);
        Field field = null;
        Method method = null;
        try {
            java.lang.invoke.MethodHandle handle = null;
            if (t == 'w' || t == 235 || t == 'R' || t == 194) {
                field = resolveField(arg);
                final Class owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class retType = field.getType();
                if (t == 'w') {
                    handle = caller.findGetter(owner, name, retType);
                } else if (t == 235) {
                    handle = caller.findSetter(owner, name, retType);
                } else if (t == 'R') {
                    handle = caller.findStaticGetter(owner, name, retType);
                } else {
                    handle = caller.findStaticSetter(owner, name, retType);
                }
            } else {
                method = resolveMethod(arg);
                final Class owner = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (t == 241) {
                    handle = caller.findVirtual(owner, name, mtype);
                } else if (t == 245) {
                    handle = caller.findStatic(owner, name, mtype);
                } else {
                    handle = caller.findSpecial(owner, name, mtype, owner);
                }
            }
            MethodHandle handle2 = handle;
            // The site's last parameter is the long key, which the member itself does not take, so
            // a long parameter is inserted at that position and ignored.
            return MethodHandles.dropArguments(handle2, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            final StringBuilder builder = new StringBuilder();
            // The message names the exception class, the field or method being bound (or " null "
            // if neither was resolved yet) and the exception text.
            builder.append(exception.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }
    
    /**
     * Slot text has the form owner-key, char 8, field name, char 8, type-key, where each key is a
     * base-36 long fed back into resolveClass. The first match is cached in resolved, so the
     * search runs once per slot.
     */
    private static Field resolveField(final long arg) {
        final int slot = decodeSlot(arg);
        Field field = null;
        final Object obj = resolved[slot];
        if (!(obj instanceof String)) {
            return (Field) obj;
        }
        final String text = strings[slot];
        final int index = text.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(text.substring(0, index), 36));
        final int from = index + 1;
        final int after = text.indexOf(8, from);
        final String name = text.substring(from, after);
        final Class type = resolveClass(Long.parseLong(text.substring(after + 1), 36));
        // Each pass checks the class's declared fields, then its interfaces recursively, then
        // moves to the superclass. When the superclass is null, it moves to the class given by
        // that fixed key instead.
        for (Class intr = owner; (field = findDeclaredField(intr, name, type)) == null; intr = ((intr = intr.getSuperclass()) != null) ? intr : resolveClass(274475085375553L)) {
            final Class[] interfaces = intr.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    if ((field = completeFields(interfaces[i], name, type)) == null) {
                        continue;
                    }
                    resolved[slot] = field;
                    return field;
                }
            }
            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming the owner, type and field.
            if (intr.getName().equals("java.lang.Object")) {
                final StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(buffer.toString());
            }
        }
        resolved[slot] = field;
        return field;
    }
    
    /**
     * Slot text is owner-key, char 8, method name, char 8, then type keys each followed by char 8.
     * The last key is the return type and the earlier ones are the parameter types; the matched
     * Method is cached in resolved.
     */
    private static Method resolveMethod(final long arg) {
        final int slot = decodeSlot(arg);
        Method method = null;
        final Object obj = resolved[slot];
        if (!(obj instanceof String)) {
            return (Method) obj;
        }
        final String text = strings[slot];
        final int index = text.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(text.substring(0, index), 36));
        final int from = index + 1;
        final int after = text.indexOf(8, from);
        final String name = text.substring(from, after);
        int start = after;
        int count = -1;
        // Counts the separators after the name, which is the number of type keys. For
        // "o\bn\bx\by\b", count is 2, giving one parameter x and return type y; every key,
        // including the last, must be followed by char 8.
        do {
            ++count;
            ++start;
        } while ((start = text.indexOf(8, start)) > -1);
        final int paramCount = count - 1;
        final Class[] ptypes = new Class[paramCount];
        Class ret = null;
        start = after + 1;
        // ret ends up holding the last key's class, the return type, because the loop keeps
        // overwriting it.
        for (int i = 0; i < count; i++) {
            final int end = text.indexOf(8, start);
            ret = resolveClass(Long.parseLong(text.substring(start, end), 36));
            if (i < paramCount) {
                ptypes[i] = ret;
            }
            start = end + 1;
        }
        // Search the declared methods along the superclass chain
        Class intr = owner;
        // The first pass looks only at methods declared on the class chain, so an implementation
        // found there wins over interface declarations.
        while (true) {
            method = findDeclaredMethod(intr, name, ret, paramCount, ptypes);
            if (method != null) {
                resolved[slot] = method;
                return method;
            }
            if (intr.getName().equals("java.lang.Object")) {
                break;
            }
            if ((intr = intr.getSuperclass()) == null) {
                resolveClass(274475085375553L);
                break;
            }
        }
        // Then search the interfaces of each class in the chain
        intr = owner;
        // The second pass searches each chain class's interfaces recursively; a null superclass is
        // replaced by the fixed-key class so the walk can still reach java.lang.Object.
        while (true) {
            Class[] interfaces;
            if ((interfaces = intr.getInterfaces()) != null) {
                for (int j = 0; j < interfaces.length; j++) {
                    if ((method = completeMethods(interfaces[j], name, ret, paramCount, ptypes)) != null) {
                        resolved[slot] = method;
                        return method;
                    }
                }
            }
            if (intr.getName().equals("java.lang.Object")) {
                break;
            }
            intr = intr.getSuperclass();
            if (intr == null) {
                intr = resolveClass(274475085375553L);
            }
        }
        final StringBuffer buffer = new StringBuffer();
        // ret and ptypes are fully resolved by now, so the message can list the return type and
        // every parameter type.
        buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
        for (int j = 0; j < paramCount; j++) {
            buffer.append(ptypes[j].getName());
            if (j + 1 < paramCount) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }
    
    public int getDecimals() {
        return decimals;
    }
    
    /**
     * Same as linkString, but with its own call site cached in Linkage cell 3.
     */
    private static String linkString1(final int index, final long key) {
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                l = Linkage.keep(3, null, error);
            }
        }
        try {
            final CallSite site = (CallSite) l.get();
            final MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Same as linkString, with its call site in cell 4.
     */
    private static String linkString2(final int index, final long key) {
        Linkage l = Linkage.cells.get(4);
        if (l == null) {
            try {
                l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                l = Linkage.keep(4, null, error);
            }
        }
        try {
            final CallSite site = (CallSite) l.get();
            final MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Same as linkString, with its call site in cell 5.
     */
    private static String linkString3(final int index, final long key) {
        Linkage l = Linkage.cells.get(5);
        if (l == null) {
            try {
                l = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                l = Linkage.keep(5, null, error);
            }
        }
        try {
            final CallSite site = (CallSite) l.get();
            final MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Same as linkString, with its call site in cell 6.
     */
    private static String linkString4(final int index, final long key) {
        Linkage l = Linkage.cells.get(6);
        if (l == null) {
            try {
                l = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                l = Linkage.keep(6, null, error);
            }
        }
        try {
            final CallSite site = (CallSite) l.get();
            final MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Unboxes and delegates; a null Double throws NullPointerException on unboxing.
     */
    public double roundDouble(final Double n) {
        return roundDouble(n.doubleValue());
    }
    
    /**
     * Only fields declared directly on type are checked, and the field type must be the identical
     * Class object, not a subtype.
     */
    private static Field findDeclaredField(final Class type, final String s, final Class cls) {
        final Field[] fields = type.getDeclaredFields();
        for (final Field field : fields) {
            if (field.getName().equals(s) && field.getType() == cls) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Creates a mutable call site whose first target gathers all of the site's arguments into an
     * Object[]. It then prefixes them with the lookup, the site itself, the name and the type,
     * matching invokeType's parameter list.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            final MethodHandle invoke = invokeHandle().asCollector(Object[].class, type.parameterCount());
            final MethodHandle bound = MethodHandles.insertArguments(invoke, 0, lookup, site, s, type);
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + s + " : " + type.toString(), exception);
        }
    }
    
    public String formatDouble(final double n) {
        // replaceAll treats its first argument as a regular expression, so the strings from
        // linkString1 and linkString2 act as a pattern and a replacement.
        final String string = String.valueOf(n).replaceAll(linkString1(6635, 343367298783216L), linkString2(6636, 343367298783216L));
        try {
            if (string.contains(linkString3(6637, 343367298783216L))) {
                return string;
            }
        }
        catch (GameException anObject) {
            throw passThrough(anObject);
        }
        if (string.contains(linkString4(6638, 343367298783216L))) {
            // Cuts rather than rounds: for "3.14159" with decimals 2, the end index is 1 + 2 + 1 =
            // 4, giving "3.14". Math.min keeps a shorter string such as "3.1" whole.
            return string.substring(0, Math.min(string.indexOf(46) + this.decimals + 1, string.length()));
        }
        return string;
    }
    
    public String formatDouble(final Double n) {
        return this.formatDouble(n.doubleValue());
    }
    
    /**
     * Parses formatDouble's output, so that output has to stay valid text for Double.valueOf, or
     * this throws NumberFormatException.
     */
    public double roundDouble(final double n) {
        return Double.valueOf(this.formatDouble(n));
    }

    /**
     * Returns its argument unchanged so the caller can write throw passThrough(e).
     */
    private static GameException passThrough(GameException anObject) {
        return anObject;
    }
    
    /**
     * Called from the static initialiser, before any slot is decoded. Slots 0, 2, 3 and 4 get
     * String entries, marking them unresolved; slot 1 gets int.class plus a preset name, so
     * decodeSlot and resolveClass return it directly.
     */
    private static void initStrings() {
        final Object[] resolved = DoubleFormatter.resolved;
        resolved[0] = "";
        resolved[1] = int.class;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }
    
    /**
     * Matches on name, the identical return type, parameter count n, and each parameter Class by
     * identity; only methods declared on type itself are checked.
     */
    private static Method findDeclaredMethod(final Class type, final String s, final Class cls, final int n, final Class[] array) {
        final Method[] methods = type.getDeclaredMethods();
        for (final Method method : methods) {
            if (method.getName().equals(s) && method.getReturnType() == cls) {
                final Class[] params = method.getParameterTypes();
                if (params.length == n) {
                    int i = 0;
                    while (true) {
                        if (i >= n) {
                            return method;
                        }
                        if (params[i] != array[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Like completeFields, but for methods: it checks type's own declarations and then its
     * superinterfaces, depth first.
     */
    private static Method completeMethods(final Class type, final String s, final Class cls, final int n, final Class[] array) {
        final Method method = findDeclaredMethod(type, s, cls, n, array);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Method m = completeMethods(interfaces[i], s, cls, n, array);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }
    
    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, leaves without a throws
     * clause. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
    
    /**
     * Gets or builds the call site cached in Linkage cell 0 and invokes its target with index and
     * key. If building the site failed, the LinkageError is cached and thrown on every later call.
     */
    private static String linkString(final int index, final long key) {
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                l = Linkage.keep(0, null, error);
            }
        }
        try {
            final CallSite site = (CallSite) l.get();
            final MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Looks up a static handle of this class with bootstrapType once and caches it, or the
     * LinkageError derived from the failure, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(DoubleFormatter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                l = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                l = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) l.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }
    
    /**
     * Looks up a static handle of this class with invokeType once and caches it, or its failure,
     * in cell 2.
     */
    private static MethodHandle invokeHandle() {
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                l = Linkage.keep(2, MethodHandles.lookup().findStatic(DoubleFormatter.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                l = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                l = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) l.get();
    }
    
    private static MethodType invokeType() {
        // Matches invokeBootstrap's parameter list, with the site's arguments gathered into the
        // trailing Object[].
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    
    /**
     * Caches, for each of seven cells, either a value or the LinkageError from creating it. Cell 0
     * and cells 3 to 6 hold call sites, cell 1 the bootstrap handle and cell 2 the invoke handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final LinkageError error;
        final Object value;
    
        static {
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    
        Linkage(final Object kept, final LinkageError error) {
            super();
            this.value = kept;
            this.error = error;
        }
    
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // Only an empty cell is filled, and the cell is read back afterwards, so threads that
            // race all use whichever entry was stored first.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
    
        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on each access rather than being retried.
                throw this.error;
            }
            return this.value;
        }
    
        /**
         * arguments are the lookup, name and MethodType passed to bootstrap. The result must be a
         * CallSite whose target type equals that MethodType; Errors pass through unchanged and
         * other throwables become BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object created = bootstrap.invokeWithArguments(arguments);
                if (created instanceof CallSite == false) {
                    throw new ClassCastException();
                }
                if (((CallSite) created).getTarget().type().equals(arguments[2])) {
                    return created;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error cause) {
                throw cause;
            }
            catch (Throwable cause2) {
                throw new BootstrapMethodError(cause2);
            }
        }
    
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Accepts only bootstraps with at least two parameters whose first is a Lookup;
                // the result goes through identity for the Class in arguments[2], which checks its
                // type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error cause) {
                throw cause;
            }
            catch (Throwable cause2) {
                throw new BootstrapMethodError(cause2);
            }
        }
    
        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise the checks run in
         * order, so a later match replaces the generic IncompatibleClassChangeError with the
         * matching specific error.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                ret = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the original cause if there is one, otherwise the reflective exception
            // itself.
            ret.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return ret;
        }
    
        /**
         * Same erased-cast throw as rethrow, so checked throwables from invokeExact pass through
         * undeclared.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Sets the world clock every tick from an hour chosen in a numeric setting, and supplies that
 * setting's texts through lazily linked call sites. tick shifts the hour back by 6, wraps it into
 * 0–24 and writes hour × 1000 as world time, and also as day time when FieldCache reports version
 * 35 or more. Each linkedString method builds its call site once, through a handle shaped like
 * bootstrap, and keeps the outcome in a Linkage cell. A site made by bootstrap sends its first
 * call to a dispatch-shaped handle, which resolves a member from the call's trailing long key,
 * rebinds the site and invokes that member.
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

public class DayCycleTask extends ModelBehavior {
    /**
     * Decoded spec text for each slot, filled by decodeIndex; a non-null entry means the slot has
     * already been decoded and is never decoded again.
     */
    private static final String[] decodedNames;
    /**
     * One slot per encoded key: a String while unresolved, replaced by the resolved Class, Field
     * or Method on first lookup, so later lookups return the cached object directly.
     */
    private static final Object[] cache = new Object[5];
    /**
     * The hour of day read by tick, which adds 24 only to hours below 6; the numbers passed here
     * are 0, 12, 24 and 1.
     */
    private NumberSetting clock = NumberSetting.createWithStep(this, linkedString0(3429, 318785060042200L),
            linkedString1(3430, 318785060042200L), linkedString2(3431, 318785060042200L), 0.0, 12.0, 24.0, 1.0);

    static {
        // Runs at class initialization, so both arrays are ready before the first constructor
        // evaluates the clock field's linked strings.
        decodedNames = new String[5];
        initCache();
    }

    public DayCycleTask() {
        super(StringDecrypt.decrypt(3427), BehaviorCategory.WORLD, StringDecrypt.decrypt(3428));
        this.setInfo(linkedString3(3432, 318785060042200L));

        this.addSettings(new Setting[]{this.clock});
    }

    @Override
    public void tick(ScreenRenderEvent event) {
        try {

            // With no world loaded there is nothing to set, so the tick ends before touching the
            // clock.
            if (WrapperFactory.getWorld().isNull()) {
                return;
            }
        } catch (GameException e) {

            throw e;
        }
        // Hour 6 maps to tick 0: 12 becomes 6 and then 6000, 3 becomes −3, wraps to 21 and gives
        // 21000, and 24 gives 18000.
        double hours = this.clock.getVal();
        if ((hours -= 6.0) < 0.0) {
            hours = 24.0 + hours;
        }

        try {

            // Math.round yields a long tick count; the same value goes to both clocks, so they
            // stay equal.
            WrapperFactory.getWorld().setTime(Math.round(hours * 1000.0));

            // Day time is written only when FieldCache.getVersion() is 35 or higher; below that,
            // only setTime is called.
            if (FieldCache.getVersion() >= 35) {

                WrapperFactory.getWorld().setDayTime(Math.round(hours * 1000.0));
            }
        } catch (GameException e) {

            throw e;
        }
    }

    /**
     * The start, stop and reset hooks do nothing; all the work happens in tick.
     */
    @Override
    public void onStart(TickEvent2 event) {
    }

    @Override
    public void onStop(Render3DEvent event) {
    }

    @Override
    public void onReset(ScreenRenderEvent event) {
    }

    // Members behind the linked call sites are resolved lazily from encoded keys.

    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        // Depth-first search: the type's own declared fields come first, then each superinterface
        // in declaration order, recursively; the first field with the exact name and the identical
        // type wins, and null means none of them declares it.
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findFieldInInterfaces(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount,
            Class[] params) {
        // Same depth-first order as findFieldInInterfaces, matching by name, identical return type
        // and identical parameter list.
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, params);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Turns a key into a Class: the slot is decoded, and if it still holds a String, the decoded
     * text is loaded with Class.forName and cached in its place; slot 1 starts as int.class and is
     * returned without loading.
     */
    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object entry = cache[index];
        Class resolved;
        try {
            if (entry instanceof String) {
                resolved = Class.forName(decodedNames[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Loading failures surface as a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) entry;
        return resolved;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long key) {
        // The first character of name chooses the kind of lookup for the member behind key.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // The four listed characters mean a field accessor; any other first character means a
            // method.
            if (kind != '\u00a4' && kind != '\u00d5' && kind != '\u00df' && kind != 'e') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00b5') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 'i') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00a4') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00d5') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00df') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // The call site passes the key as its last argument, so a long parameter is added at
            // that position and ignored, making the handle's arity match the site type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member if one was resolved, and the
            // exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Creates a mutable site whose first target collects all call arguments into an Object[] and
     * hands them, after the bound lookup, site, name and type, to the dispatch handle;
     * explicitCastArguments adapts that Object-based collector to the exact site type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // Failures are reported with the member name and site type, and the cause is attached.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Checks only the fields declared by owner itself and compares the type by identity, so a
     * field with the right name but another type is skipped.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    // Decodes the cache entry selected by the upper bits of the key, XOR-ing it with key-derived values.
    private static int decodeIndex(long key) {
        // The top 18 bits select the slot; a slot already decoded, or one already holding a
        // resolved object, is returned unchanged.
        int index = (int) (key >>> 46);
        if (decodedNames[index] != null) {
            return index;
        }
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42–47 pick a shift from this table; value 63 is handled by the default case.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 59; break;
            case 1: shift = 53; break;
            case 2: shift = 48; break;
            case 3: shift = 56; break;
            case 4: shift = 8; break;
            case 5: shift = 16; break;
            case 6: shift = 6; break;
            case 7: shift = 50; break;
            case 8: shift = 29; break;
            case 9: shift = 24; break;
            case 10: shift = 19; break;
            case 11: shift = 13; break;
            case 12: shift = 15; break;
            case 13: shift = 55; break;
            case 14: shift = 52; break;
            case 15: shift = 32; break;
            case 16: shift = 61; break;
            case 17: shift = 49; break;
            case 18: shift = 47; break;
            case 19: shift = 7; break;
            case 20: shift = 38; break;
            case 21: shift = 58; break;
            case 22: shift = 63; break;
            case 23: shift = 40; break;
            case 24: shift = 34; break;
            case 25: shift = 42; break;
            case 26: shift = 30; break;
            case 27: shift = 36; break;
            case 28: shift = 60; break;
            case 29: shift = 14; break;
            case 30: shift = 62; break;
            case 31: shift = 20; break;
            case 32: shift = 46; break;
            case 33: shift = 44; break;
            case 34: shift = 35; break;
            case 35: shift = 31; break;
            case 36: shift = 37; break;
            case 37: shift = 39; break;
            case 38: shift = 22; break;
            case 39: shift = 45; break;
            case 40: shift = 3; break;
            case 41: shift = 0; break;
            case 42: shift = 51; break;
            case 43: shift = 57; break;
            case 44: shift = 11; break;
            case 45: shift = 18; break;
            case 46: shift = 33; break;
            case 47: shift = 2; break;
            case 48: shift = 54; break;
            case 49: shift = 25; break;
            case 50: shift = 5; break;
            case 51: shift = 21; break;
            case 52: shift = 26; break;
            case 53: shift = 12; break;
            case 54: shift = 27; break;
            case 55: shift = 10; break;
            case 56: shift = 28; break;
            case 57: shift = 1; break;
            case 58: shift = 9; break;
            case 59: shift = 43; break;
            case 60: shift = 4; break;
            case 61: shift = 23; break;
            case 62: shift = 41; break;
            default: shift = 17; break;
        }

        // Six 7-bit groups, taken from bits 35–41 down to bits 0–6, are each reduced by the shift
        // modulo 128: a group of 5 with shift 8 gives −3, then 125.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            keys[i] = value;
        }

        char[] chars = ((String) entry).toCharArray();
        // Characters are XOR-ed with the six values in turn, so the seventh character reuses the
        // first value; a zero value stops decoding and leaves the remaining characters as stored.
        for (int i = 0; i < chars.length; i++) {
            int value = keys[i % keys.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }

        // Storing the result marks the slot decoded, so the XOR runs once per slot even though
        // cache keeps the String until the member is resolved.
        decodedNames[index] = new String(chars);
        return index;
    }

    private static void initCache() {
        // Slots 0, 2, 3 and 4 hold String entries, which mark them as unresolved; slot 1 is preset
        // to int.class and given decoded text, so decodeIndex returns it at once.
        cache[0] = "";
        cache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Entries are separated by the backspace character (8).
    private static Field resolveField(long key) {
        // The decoded spec reads owner key, separator (char 8), field name, separator, type key;
        // both keys are parsed in base 36 and resolved through resolveClass.
        int index = decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = decodedNames[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            // Walks from owner up the superclass chain, trying each level's own fields and then
            // its interfaces, and fails once java.lang.Object has been searched.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    // Caching the Field in the slot replaces the spec, so the next call for this
                    // key skips the search.
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findFieldInInterfaces(interfaces[i], name, type);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A type with no superclass, such as an interface, continues the walk from the
                // class resolved from this fixed key.
                if (current == null) {
                    current = resolveClass(280739455112696L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Runs on a site's first call: it resolves the handle from the trailing Long argument,
     * retargets the site so later calls go straight to the member, then invokes the member once
     * with the collected arguments.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type,
            Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type,
                    ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Anything thrown, checked or not, is rethrown unchanged instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Matches a declared method by name, identical return type, parameter count and each parameter
     * type by identity; inherited methods are not seen here.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount,
            Class[] params) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != params[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            // A method spec reads owner key, name, then each type key followed by a separator
            // (char 8), with the last type being the return type.
            String spec = decodedNames[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            // Counts the separators after the name: for owner·name·A·B·R·, with · as char 8, there
            // are three, giving parameters A and B and return type R.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int paramCount;
            Class[] params = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every type is resolved in order; returnType ends as the last one, and the earlier
            // ones fill params.
            for (int i = 0; i < typeCount; i++) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                start = end + 1;
            }
            // First pass: the declared methods of owner and of each superclass, stopping after
            // java.lang.Object.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(280739455112696L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the same chain, searched depth-first,
            // again ending after java.lang.Object.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, params);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(280739455112696L);
                }
            }
            // The message lists owner, return type, name and parameter types, for example
            // NoSuchMethodException in p.C int f(long, int).
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(params[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    /**
     * The unchecked cast lets callers throw any Throwable without declaring it, because T is
     * inferred as an unchecked type at the call site.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site's build outcome; linkedString1, 2 and 3 do the same with cells 2, 3
     * and 5.
     */
    private static String linkedString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError is stored as the cell's outcome, so every later call rethrows it
                // instead of trying to build the site again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // Linkage.site checked when the site was built.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 keeps a static handle of this class with type (Lookup, String, MethodType)CallSite;
     * reflective failures become the matching LinkageError through Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DayCycleTask.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4 keeps the static handle of type (Lookup, MutableCallSite, String, MethodType,
     * Object[])Object, which bootstrap wraps as each new site's first target.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(DayCycleTask.class, "", dispatchType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String linkedString3(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one memoized outcome per cell, either a value or a LinkageError; cells 0, 2, 3 and 5
     * hold call sites, and cells 1 and 4 hold method handles.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first outcome stored for a cell; a thread that loses the
            // race gets the winner's outcome from cells.get, so all callers share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every get, so a failed link never succeeds later.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
         * the requested type in arguments[2]; Errors pass through, and anything else becomes a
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
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle of the type in arguments[2], which converts the result
         * to that type or fails.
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
            // A LinkageError cause is returned as is; otherwise the exception type picks
            // NoSuchMethodError, NoSuchFieldError or IllegalAccessError, and
            // IncompatibleClassChangeError for any other type.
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
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the linked string methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

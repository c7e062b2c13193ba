/*
 * Gives a widget a child nested inside an inner panel with fixed-size padding boxes, and reports
 * its size from that inner panel plus a margin. The widget's name comes from callSite, which links
 * a call site on first use, keeps it in a shared table of atomic cells and then invokes it with an
 * index and a key. The keys are decoded by decodeIndex into slots of the entries and names tables,
 * and resolveClass, resolveField and resolveMethod turn those slots into reflected members,
 * writing each result back into entries. createHandle maps the first character of a call name to a
 * getter, setter, virtual, static or special handle, and bootstrapCall installs that handle in a
 * mutable call site before making the first call through it.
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

public class Slider extends ScrollPanel2 {

    /**
     * Inner panel that holds the child; its hierarchy's width and height drive computeSize and
     * getSpan.
     */
    private ScrollPanel2 delegate = new Panel(0.0, 0.0);

    /**
     * Margin taken from the constructor's size argument; computeSize adds it twice and getSpan
     * adds it once.
     */
    private double offset;

    public Slider(double size, Widget4 child) {
        offset = size;
        // Every interaction flag on the hierarchy is switched off before any children are added.
        Hierarchy hierarchy = getHierarchy();
        hierarchy.setFocusable(false);
        hierarchy.setClickable(false);
        hierarchy.setDraggable(false);
        hierarchy.setScrollable(false);
        hierarchy.setResizable(false);
        // On the first call, callSite links the shared call site; a linkage failure is kept and
        // thrown again on every later call.
        hierarchy.setName(callSite(4923, 335350818233985L));

        // The delegate gets a padding box built from (size, 0.0) ahead of the child; the outer
        // widget below gets one built from (0.0, size) ahead of the delegate.
        delegate.addChildren(new Widget4[]{new FixedBox(size, 0.0), child});

        addChildren(new Widget4[]{new FixedBox(0.0, size), delegate});
        // Drawing is turned off on both the inner panel and this widget.
        delegate.setDrawEnabled(false);
        setDrawEnabled(false);
    }

    /**
     * Overridden with an empty body, so the inherited behaviour does not run.
     */
    @Override
    public void initContent() {

    }

    /**
     * Ignores every change event because the body is empty.
     */
    @Override
    public void onChange(Event2 e) {

    }

    /**
     * Empty override, so a step does nothing here.
     */
    @Override
    public void step() {

    }

    /**
     * Empty override; together with drawing being disabled, this widget paints nothing itself.
     */
    @Override
    public void paint() {

    }

    /**
     * Only passes the tick on to the superclass.
     */
    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public double computeSize() {
        delegate.setHierarchy(delegate.getHierarchy().getWidth());
        delegate.setHeight(delegate.getHierarchy().getHeight());

        // Width of the delegate plus the margin on both sides; for example a delegate width of 100
        // and an offset of 4 give 108.
        return delegate.getWidth() + offset * 2;
    }

    @Override
    public double getSpan() {
        // Height of the delegate's hierarchy plus a single margin; for example a height of 50 and
        // an offset of 4 give 54.
        return delegate.getHierarchy().getHeight() + offset;
    }

    /**
     * Each of the five slots holds either a still-encoded String or the value resolved from it (a
     * Class, Field or Method), which replaces the String once looked up; slot 1 starts as
     * int.class.
     */
    private static final Object[] entries = new Object[5];
    /**
     * Decoded text for each slot, filled in lazily by decodeIndex; slot 1 is filled at class
     * initialisation, so that slot is never decoded.
     */
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    /**
     * Must run in the static initialiser, before any key is decoded, because every lookup indexes
     * both tables.
     */
    private static void initTables() {
        final Object[] cache = entries;
        cache[3] = "";
        names[1] = "java/lang/Integer";
        cache[0] = "";
        cache[1] = int.class;
        cache[4] = "";
        cache[2] = "";
    }

    // Unmasks the name stored at the index carried in the key and returns that index
    private static int decodeIndex(long encoded) {
        // The top 18 bits of the key select the slot; a value above 4 throws
        // ArrayIndexOutOfBoundsException on the next line.
        int index = (int) (encoded >>> 46);
        // A slot that is already decoded returns at once, so the text for each slot is computed at
        // most once.
        if (names[index] != null) {
            return index;
        }
        Object cached = entries[index];
        // Entries that are already resolved objects, such as int.class, have no text to decode.
        if (!(cached instanceof String)) {
            return index;
        }
        // Bits 42 to 47 pick one of 64 offsets from the switch below; state 63 falls to the
        // default case.
        int state = (int) ((encoded >>> 42) & 63);
        int offset;
        switch (state) {
            case 0 : offset = 7; break;
            case 1 : offset = 37; break;
            case 2 : offset = 42; break;
            case 3 : offset = 6; break;
            case 4 : offset = 39; break;
            case 5 : offset = 23; break;
            case 6 : offset = 8; break;
            case 7 : offset = 46; break;
            case 8 : offset = 27; break;
            case 9 : offset = 31; break;
            case 10 : offset = 12; break;
            case 11 : offset = 47; break;
            case 12 : offset = 13; break;
            case 13 : offset = 59; break;
            case 14 : offset = 0; break;
            case 15 : offset = 10; break;
            case 16 : offset = 55; break;
            case 17 : offset = 36; break;
            case 18 : offset = 3; break;
            case 19 : offset = 56; break;
            case 20 : offset = 49; break;
            case 21 : offset = 40; break;
            case 22 : offset = 51; break;
            case 23 : offset = 48; break;
            case 24 : offset = 1; break;
            case 25 : offset = 2; break;
            case 26 : offset = 16; break;
            case 27 : offset = 9; break;
            case 28 : offset = 38; break;
            case 29 : offset = 62; break;
            case 30 : offset = 50; break;
            case 31 : offset = 54; break;
            case 32 : offset = 32; break;
            case 33 : offset = 19; break;
            case 34 : offset = 24; break;
            case 35 : offset = 28; break;
            case 36 : offset = 18; break;
            case 37 : offset = 11; break;
            case 38 : offset = 53; break;
            case 39 : offset = 58; break;
            case 40 : offset = 43; break;
            case 41 : offset = 26; break;
            case 42 : offset = 15; break;
            case 43 : offset = 5; break;
            case 44 : offset = 41; break;
            case 45 : offset = 17; break;
            case 46 : offset = 29; break;
            case 47 : offset = 4; break;
            case 48 : offset = 61; break;
            case 49 : offset = 34; break;
            case 50 : offset = 60; break;
            case 51 : offset = 35; break;
            case 52 : offset = 33; break;
            case 53 : offset = 45; break;
            case 54 : offset = 14; break;
            case 55 : offset = 63; break;
            case 56 : offset = 20; break;
            case 57 : offset = 25; break;
            case 58 : offset = 21; break;
            case 59 : offset = 57; break;
            case 60 : offset = 22; break;
            case 61 : offset = 52; break;
            case 62 : offset = 44; break;
            default : offset = 30; break;
        }
        // Splits the low 42 bits into six 7-bit fields, highest first (i = 0 reads bits 35 to 41
        // and i = 5 reads bits 0 to 6), and subtracts the offset modulo 128; for example a field
        // of 10 with offset 37 gives -27, which becomes 101.
        int[] shifts = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift = ((int) ((encoded >>> ((5 - i) * 7)) & 127)) - offset;
            if (shift < 0) {
                shift += 128;
            }
            shifts[i] = shift;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Cycles through the six values, so character 6 uses the same value as character 0.
            int shift = shifts[i % shifts.length];
            // A zero value ends the loop, leaving the remaining characters unchanged.
            if (shift == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ shift);
        }
        // Stored in names, so a later call with the same slot returns at the check above.
        names[index] = new String(chars);
        return index;
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup caller, String name, MethodType type) {
        // The site starts with the collector handle as its target, with caller, site, name and
        // type bound in front and the call's own arguments gathered into an Object[]; the first
        // invocation therefore lands in bootstrapCall, which retargets the site.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type
                    .parameterCount()), 0, caller, callSite, name, type);
            // explicitCastArguments makes the target's type equal the site type, which setTarget
            // requires.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return callSite;
        } catch (Exception e) {
            // Any failure while building the target is wrapped together with the name and type of
            // the call site.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // Lazily linked call targets, kept once per cell together with any linkage failure
    static final class CallLinkage {
        /**
         * Three cells: 0 holds the call site used by callSite, 1 the bootstrap handle and 2 the
         * collector handle; a null cell means it is not yet linked.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
        final Object value;
        /**
         * When error is non-null, value is ignored and get throws this error.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; every racing caller then reads back
            // the same stored cell, so all callers see one value or one error.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The same LinkageError instance is thrown on each call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap result must be a CallSite whose target type equals arguments[2],
                // the MethodType given at the call.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap handle with at least two parameters whose first one is a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts the bootstrap result to
                // that type, failing if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments
                        (arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise the error kind follows the
            // exception type, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the underlying cause when there is one, else the exception itself.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Generic erasure lets this throw any throwable, checked or not, without declaring it;
            // the RuntimeException return type lets callers write throw pass(t).
            throw (T) throwable;
        }
    }

    private static String callSite(int index, long value) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // siteType is passed as arguments[2], so site checks the linked target against the
                // (int, long) to String shape used below.
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long) returning String, which the cast
            // and argument types here supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable t) {
            // The throwable is rethrown unchanged instead of being wrapped.
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Any ReflectiveOperationException is turned into a LinkageError by failure, so
                // the cell only ever stores a LinkageError.
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Slider.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapSite's signature: (Lookup, String, MethodType) returning CallSite.
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class });
    }

    private static MethodType siteType() {
        // Shape of the call made by callSite: an int index and a long key, returning String.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static MethodHandle collectorHandle() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                // Linked and cached in cell 2 the same way the bootstrap handle is kept in cell 1.
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(Slider.class, "", collectorType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType collectorType() {
        // Matches bootstrapCall's parameters: the values bound by bootstrapSite, followed by the
        // collected Object[] arguments.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class,
                MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static Object bootstrapCall(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
            MethodType type, Object[] arguments) {
        try {
            // The last collected argument must be the Long key; for example arguments [target,
            // key] pass key to createHandle.
            MethodHandle target = createHandle(caller, callSite, name, type, ((Long) arguments[arguments.length - 1])
                    .longValue());
            // Retargeting the site means later calls go straight to the resolved member and skip
            // this method.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // This first call is completed by spreading the collected arguments into the new
            // target, whose trailing long parameter is ignored.
            return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable t) {
            // Rethrown unchanged through generic erasure.
            throw rethrow(t);
        }
    }

    // The first character of the name selects field access or the kind of method call
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
            MethodType type, long value) {
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle result;
        try {
            if (op == 'J' || op == 'l' || op == 'S' || op == '\u00A4') {
                field = resolveField(value);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (op == 'J') {
                    result = caller.findGetter(owner, fieldName, fieldType);
                } else if (op == 'l') {
                    result = caller.findSetter(owner, fieldName, fieldType);
                } else if (op == 'S') {
                    result = caller.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    result = caller.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(value);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == '\u00F9') {
                    result = caller.findVirtual(owner, methodName, methodType);
                } else if (op == 'b') {
                    result = caller.findStatic(owner, methodName, methodType);
                } else {
                    // findSpecial uses the owner as the special caller, so the lookup needs
                    // private access to that owner.
                    result = caller.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // Adds an ignored long as the last parameter so that the handle accepts the trailing
            // key; for example a getter (Owner)T becomes (Owner, long)T.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            // The message names the exception class, the member that was found (or " null "), and
            // the exception's text.
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString()
                    : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static Class<?> resolveClass(long encoded) {
        // On first use the slot's decoded name is loaded with Class.forName and replaces the
        // String entry, so later calls return the cached Class.
        int index = decodeIndex(encoded);
        Object cached = entries[index];
        try {
            if (cached instanceof String) {
                Class<?> loaded = Class.forName(names[index]);
                entries[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Entries that are already resolved, such as int.class in slot 1, are returned directly.
        return (Class<?>) cached;
    }

    private static Field resolveField(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = entries[index];
        if (cached instanceof String) {
            // The decoded spec holds the owner key, the field name and the type key, separated by
            // character code 8; both keys are base-36 longs resolved through resolveClass.
            String spec = names[index];
            int slash1 = spec.indexOf(8);
            String ownerName = spec.substring(0, slash1);
            Class<?> owner = resolveClass(Long.parseLong(ownerName, 36));
            int slash2 = spec.indexOf(8, slash1 + 1);
            String fieldName = spec.substring(slash1 + 1, slash2);
            String typeName = spec.substring(slash2 + 1);
            Class<?> fieldType = resolveClass(Long.parseLong(typeName, 36));
            Field field = null;
            Class<?> current = owner;
            // Checks fields declared in the current class, then each of its interfaces
            // depth-first, then moves to the superclass; the first match is cached in entries.
            while (true) {
                field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    entries[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            entries[index] = field;
                            return field;
                        }
                    }
                }
                // The search gives up with a RuntimeException once java.lang.Object has been
                // checked.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(
                            fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // A class with no superclass continues with the class resolved from this fixed
                    // key.
                    current = resolveClass(238300781318200L);
                }
            }
        }
        return (Field) cached;
    }

    private static Method resolveMethod(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = entries[index];
        if (cached instanceof String) {
            // The spec holds the owner key, the method name, and then type keys, each type key
            // followed by a separator of character code 8.
            String spec = names[index];
            int slash1 = spec.indexOf(8);
            String ownerName = spec.substring(0, slash1);
            Class<?> owner = resolveClass(Long.parseLong(ownerName, 36));
            int slash2 = spec.indexOf(8, slash1 + 1);
            String methodName = spec.substring(slash1 + 1, slash2);
            // Counts the type entries after the name: the parameter types followed by the return type
            int parts = -1;
            // Counts the separators after the name; for example "A\bm\bP\bR\b" gives parts = 2 and
            // so one parameter.
            int scan = slash2;
            do {
                parts++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            // The last type entry is the return type, and the ones before it are the parameters in
            // order.
            int parameterCount = parts - 1;
            Class<?>[] parameterTypes = new Class<?>[parameterCount];
            Class<?> returnType = null;
            int partIndex = 0;
            int nameStart = slash2 + 1;
            while (partIndex < parts) {
                // Each type key must end with a separator; without one, indexOf returns -1 and
                // substring throws.
                int divider = spec.indexOf(8, nameStart);
                String lookupName = spec.substring(nameStart, divider);
                Class<?> resolved = resolveClass(Long.parseLong(lookupName, 36));
                if (partIndex < parameterCount) {
                    parameterTypes[partIndex] = resolved;
                } else {
                    returnType = resolved;
                }
                nameStart = divider + 1;
                partIndex++;
            }
            Method method = null;
            Class<?> current = owner;
            // First walks the owner and its superclasses up to java.lang.Object, checking only the
            // methods each one declares.
            while (true) {
                method = findMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(238300781318200L);
                    break;
                }
            }
            // Then searches the interfaces of the owner and of each of its superclasses,
            // depth-first, and caches the first match.
            Class<?> interfaceOwner = owner;
            while (true) {
                Class<?>[] interfaces = interfaceOwner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount,
                                parameterTypes);
                        if (method != null) {
                            entries[index] = method;
                            return method;
                        }
                    }
                }
                if (interfaceOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                if (interfaceOwner.getSuperclass() == null) {
                    interfaceOwner = resolveClass(238300781318200L);
                } else {
                    interfaceOwner = interfaceOwner.getSuperclass();
                }
            }
            StringBuffer message = new StringBuffer();
            // The failure message lists the owner, the return type, the name and the parameter
            // types separated by commas.
            message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(
                    returnType.getName()).append(' ').append(methodName).append('(');
            partIndex = 0;
            while (partIndex < parameterCount) {
                message.append(parameterTypes[partIndex].getName());
                partIndex++;
                if (partIndex < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    private static Field findDeclaredField(Class<?> fieldOwner, String fieldName, Class<?> fieldType) {
        // Matches only fields declared by this exact class, by name and by identical type; the
        // callers walk the hierarchy themselves.
        Field[] fields = fieldOwner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (!field.getName().equals(fieldName)) {
                continue;
            }
            if (field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> fieldOwner, String fieldName, Class<?> fieldType) {
        // Checks this interface first, then its superinterfaces depth-first, returning the first
        // match.
        Field field = findDeclaredField(fieldOwner, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = fieldOwner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> methodOwner, String methodName, Class<?> returnType,
            int parameterCount, Class<?>[] parameterTypes) {
        // Returns the first declared method, in array order, whose name, return type, parameter
        // count and each parameter type match exactly by identity.
        Method[] methods = methodOwner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class<?>[] candidateTypes = method.getParameterTypes();
            if (candidateTypes.length != parameterCount) {
                continue;
            }
            int index = 0;
            while (index < parameterCount) {
                if (candidateTypes[index] != parameterTypes[index]) {
                    break;
                }
                index++;
            }
            // An index short of parameterCount means a parameter did not match, so the search
            // moves on to the next method.
            if (index < parameterCount) {
            } else {
                return method;
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> methodOwner, String methodName, Class<?> returnType,
            int parameterCount, Class<?>[] parameterTypes) {
        // Checks this interface's own methods first, then recurses into each superinterface in
        // order.
        Method method = findMethod(methodOwner, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = methodOwner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount,
                        parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }
}

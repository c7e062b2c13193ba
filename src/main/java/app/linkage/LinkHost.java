/*
 * Keeps a modules panel whose children are one ModuleEntry per plugin module, plus a static
 * linkage layer that finds fields and methods by reflection from packed long keys. runAll rebuilds
 * the children and findPlugin searches them, both through the static `current` set by the
 * constructor, so an instance must exist before either is called. The tracker labels come from two
 * string call sites that are linked once and cached in CallSiteLinkage cells. bootstrapCallSite
 * makes mutable call sites whose first call goes to a dispatcher handle; invokeBootstrap, which
 * has the dispatcher's signature, resolves the member, relinks the site to it and runs the call.
 * The slots and names arrays are filled by the static initializer and replaced lazily, entry by
 * entry, as keys are resolved.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkHost extends ItemPanel
{
    /**
     * The most recently constructed instance; runAll, findPlugin and getInstance all act on it and
     * fail with a NullPointerException if no instance was created yet.
     */
    private static LinkHost current;
    /**
     * Per index, holds either an encoded String or the Class, Method or Field it was resolved to;
     * the resolve methods replace the String so later calls skip the search.
     */
    private static final Object[] slots;
    /**
     * Decoded text per slot index, filled by decodeSlot; a non-null entry marks the slot as
     * already decoded, which is why index 1 is preset in initSlots.
     */
    private static final String[] names;

    public LinkHost() {
        super(Category.modules);
        // Overwrites the shared reference, so a second instance redirects every static method to
        // itself.
        LinkHost.current = this;
    }

    @Override
    public void step() {
    }
    
    @Override
    public void buildItems() {
        // Both labels use the same key but different ids and separate call sites, each linked and
        // cached in its own cell on first use.
        tracker = new ItemRenderer(this, firstStringSite(428, 323678336906077L), secondStringSite(429, 323678336906077L));
        registerTracker(tracker);
    }
    
    /**
     * Rebuilds the panel from scratch; an exception stops the loop, keeps the entries already
     * added and goes to Client.handleError instead of propagating.
     */
    public static void runAll() {
        current.clearChildren();
        try {
            // Iterates over a copy, so changes to the manager's list during the loop do not
            // disturb this iteration.
            for (final PluginModule module : new CopyOnWriteArrayList<PluginModule>(Client.instance.getModuleManager().getModules())) {
                final ModuleEntry panel = new ModuleEntry(current, module);
                current.addChild(panel, new Object[0]);
                panel.populateItems();
            }
        }
        catch (Exception e) {
            Client.handleError(e);
        }
    }
    
    /**
     * Linear scan over the current children, returning the first ModuleEntry whose module equals
     * the argument, or null when none does.
     */
    public static ModuleEntry findPlugin(final PluginModule module) {
        for (final PanelWidget widget : current.getChildren()) {
            // The type test runs before the cast so children of other types are skipped without a
            // ClassCastException.
            final boolean isEntry = widget instanceof ModuleEntry;
            try {
                if (isEntry && ((ModuleEntry)widget).getModule().equals(module)) {
                    return (ModuleEntry)widget;
                }
                continue;
            }
            catch (GameException e) {
                // The GameException is rethrown unchanged, since passThrough returns its argument.
                throw passThrough(e);
            }
        }
        return null;
    }
    
    public static LinkHost getInstance() {
        return current;
    }
    
    @Override
    public void paint() {
    }
    
    /**
     * Looks up the static dispatcher once and caches the result in cell 0; if the lookup fails the
     * error is cached instead, so every later call rethrows the same LinkageError without
     * retrying.
     */
    private static MethodHandle dispatcherHandle() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached != null) {
            return (MethodHandle)cached.get();
        }
        CallSiteLinkage linkage = null;
        try {
            linkage = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(LinkHost.class, "", dispatcherType()), null);
        }
        catch (ReflectiveOperationException e) {
            // The checked reflection failure is turned into a matching LinkageError so it can be
            // cached and thrown unchecked.
            linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
        }
        catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(0, null, e);
        }
        // Uses the cell's content rather than the local result, so when threads race every caller
        // sees the first stored outcome.
        return (MethodHandle)linkage.get();
    }
    
    /**
     * Lookup, call site, name, site type and the collected call arguments, returning Object, the
     * same shape as invokeBootstrap.
     */
    private static MethodType dispatcherType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }
    
    /**
     * On first use asks the string bootstrap for a CallSite and caches it in cell 1, then calls
     * its target with (id, key); anything the target throws, checked or not, leaves unchanged
     * through pass.
     */
    private static String firstStringSite(final int id, final long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // site checks that the bootstrap returned a CallSite whose target type equals
                // stringSiteType, otherwise it throws.
                linkage = CallSiteLinkage.keep(1, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; the String cast and primitive
            // arguments match the type site already verified.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable x) {
            throw CallSiteLinkage.pass(x);
        }
    }
    
    /**
     * Same once-only caching as dispatcherHandle, in cell 2, shared by both string sites.
     */
    private static MethodHandle stringBootstrapHandle() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached != null) {
            return (MethodHandle)cached.get();
        }
        CallSiteLinkage linkage = null;
        try {
            linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(LinkHost.class, "", stringBootstrapType()), null);
        }
        catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
        }
        catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(2, null, e);
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType stringBootstrapType() {
        // The usual bootstrap shape: lookup, name and type in, CallSite out.
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }
    
    /**
     * Same as firstStringSite but cached in cell 3, so the two sites are linked and stored
     * separately.
     */
    private static String secondStringSite(final int id, final long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable x) {
            throw CallSiteLinkage.pass(x);
        }
    }
    
    /**
     * The generic cast is erased at run time, so any throwable, checked ones included, is thrown
     * as is; the return type lets callers write `throw rethrowUnchecked(t)`.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T {
        throw (T)throwable;
    }
    
    private static GameException passThrough(final GameException e) {
        return e;
    }
    
    /**
     * Fills all five slots; slot 1 is given a Class and a name up front, so it never goes through
     * decoding or Class.forName.
     */
    private static void initSlots() {
        LinkHost.slots[0] = "";
        LinkHost.slots[1] = int.class;
        LinkHost.names[1] = "java/lang/Integer";
        LinkHost.slots[2] = "";
        LinkHost.slots[3] = "";
        LinkHost.slots[4] = "";
    }
    
    // Maps a packed key to its slot and deciphers the slot's name the first time it is used.
    private static int decodeSlot(final long key) {
        // The top 18 bits give the slot index; with five slots any value above 4 throws
        // ArrayIndexOutOfBoundsException.
        final int index = (int)(key >>> 46);
        if (LinkHost.names[index] != null) {
            return index;
        }
        final Object slot = LinkHost.slots[index];
        // Slots already holding a resolved object are returned without decoding, and their names
        // entry stays as it is.
        if (!(slot instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 pick a shift from a fixed table; for example, a selector of 2 gives 58,
        // and 63 falls to the default.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 41;
                break;
            }
            case 1: {
                shift = 15;
                break;
            }
            case 2: {
                shift = 58;
                break;
            }
            case 3: {
                shift = 24;
                break;
            }
            case 4: {
                shift = 46;
                break;
            }
            case 5: {
                shift = 26;
                break;
            }
            case 6: {
                shift = 51;
                break;
            }
            case 7: {
                shift = 21;
                break;
            }
            case 8: {
                shift = 33;
                break;
            }
            case 9: {
                shift = 62;
                break;
            }
            case 10: {
                shift = 11;
                break;
            }
            case 11: {
                shift = 29;
                break;
            }
            case 12: {
                shift = 0;
                break;
            }
            case 13: {
                shift = 40;
                break;
            }
            case 14: {
                shift = 31;
                break;
            }
            case 15: {
                shift = 60;
                break;
            }
            case 16: {
                shift = 38;
                break;
            }
            case 17: {
                shift = 22;
                break;
            }
            case 18: {
                shift = 50;
                break;
            }
            case 19: {
                shift = 35;
                break;
            }
            case 20: {
                shift = 39;
                break;
            }
            case 21: {
                shift = 28;
                break;
            }
            case 22: {
                shift = 17;
                break;
            }
            case 23: {
                shift = 6;
                break;
            }
            case 24: {
                shift = 16;
                break;
            }
            case 25: {
                shift = 12;
                break;
            }
            case 26: {
                shift = 44;
                break;
            }
            case 27: {
                shift = 52;
                break;
            }
            case 28: {
                shift = 37;
                break;
            }
            case 29: {
                shift = 34;
                break;
            }
            case 30: {
                shift = 59;
                break;
            }
            case 31: {
                shift = 4;
                break;
            }
            case 32: {
                shift = 23;
                break;
            }
            case 33: {
                shift = 3;
                break;
            }
            case 34: {
                shift = 10;
                break;
            }
            case 35: {
                shift = 1;
                break;
            }
            case 36: {
                shift = 2;
                break;
            }
            case 37: {
                shift = 49;
                break;
            }
            case 38: {
                shift = 19;
                break;
            }
            case 39: {
                shift = 5;
                break;
            }
            case 40: {
                shift = 27;
                break;
            }
            case 41: {
                shift = 32;
                break;
            }
            case 42: {
                shift = 7;
                break;
            }
            case 43: {
                shift = 45;
                break;
            }
            case 44: {
                shift = 47;
                break;
            }
            case 45: {
                shift = 20;
                break;
            }
            case 46: {
                shift = 13;
                break;
            }
            case 47: {
                shift = 43;
                break;
            }
            case 48: {
                shift = 53;
                break;
            }
            case 49: {
                shift = 36;
                break;
            }
            case 50: {
                shift = 55;
                break;
            }
            case 51: {
                shift = 61;
                break;
            }
            case 52: {
                shift = 63;
                break;
            }
            case 53: {
                shift = 57;
                break;
            }
            case 54: {
                shift = 8;
                break;
            }
            case 55: {
                shift = 18;
                break;
            }
            case 56: {
                shift = 9;
                break;
            }
            case 57: {
                shift = 14;
                break;
            }
            case 58: {
                shift = 25;
                break;
            }
            case 59: {
                shift = 42;
                break;
            }
            case 60: {
                shift = 48;
                break;
            }
            case 61: {
                shift = 54;
                break;
            }
            case 62: {
                shift = 56;
                break;
            }
            default: {
                shift = 30;
                break;
            }
        }
        // The low 42 bits split into six 7-bit groups, highest first; each minus the shift,
        // wrapped into 0..127, becomes a mask byte. Example: a group of 10 with shift 15 gives -5,
        // wrapped to 123.
        final int[] decodeBytes = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int n = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            decodeBytes[i] = ((n < 0) ? (n + 128) : n);
        }
        final char[] data = ((String)slot).toCharArray();
        for (int i = 0; i < data.length; ++i) {
            final int mask = decodeBytes[i % decodeBytes.length];
            // A zero mask byte ends decoding there, leaving the remaining characters unchanged.
            if (mask == 0) {
                break;
            }
            // Masks repeat every six characters: character i uses mask i % 6.
            data[i] ^= mask;
        }
        // Storing the text marks the slot decoded; the encoded string stays in slots until a
        // resolve method replaces it.
        LinkHost.names[index] = new String(data);
        return index;
    }
    
    /**
     * On first use loads the class named by the slot's decoded text and stores it in the slot; a
     * load failure becomes a RuntimeException carrying only the failure's text, without its cause.
     */
    private static Class resolveClass(final long key) {
        final int index = decodeSlot(key);
        final Object slot = LinkHost.slots[index];
        Class resolved;
        try {
            if (slot instanceof String) {
                resolved = Class.forName(LinkHost.names[index]);
                LinkHost.slots[index] = resolved;
                return resolved;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Here the slot is expected to hold a Class already, as slot 1 does from initSlots.
        resolved = (Class)slot;
        return resolved;
    }
    
    /**
     * Matches only members declared on owner itself, with the same name, the identical return type
     * and identical parameter types in order; returns the first hit in reflection order, or null.
     */
    private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method[] methods = owner.getDeclaredMethods();
        outer:
        for (int count = methods.length, i = 0; i < count; ++i) {
            final Method method = methods[i];
            if (method.getName().equals(name)) {
                if (method.getReturnType() == returnType) {
                    final Class[] declaredTypes = method.getParameterTypes();
                    if (declaredTypes.length == parameterCount) {
                        for (int j = 0; j < parameterCount; ++j) {
                            if (declaredTypes[j] != parameterTypes[j]) {
                                // One differing parameter type moves on to the next method through
                                // the labeled continue.
                                continue outer;
                            }
                        }
                        return method;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Checks owner's own methods first, then its superinterfaces depth-first, returning the first
     * match.
     */
    private static Method findMethodInInterfaces(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }
    
    /**
     * The decoded descriptor is separated by char 8: owner key, method name, then type keys each
     * followed by a separator, the last being the return type. Three type keys, for example, give
     * two parameters and a return type.
     */
    private static Method resolveMethod(final long key) {
        final int index = decodeSlot(key);
        final Object slot = slots[index];
        if (slot instanceof String) {
            final String descriptor = names[index];
            final int ownerEnd = descriptor.indexOf(8);
            // Keys inside the descriptor are base-36 longs that go back through resolveClass and
            // the same slot table.
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the separators after the name, one per type key; the count starts at -1
            // because the first pass only steps past the name's separator.
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final int parameterCount = typeCount - 1;
            final Class[] parameterTypes = new Class[parameterCount];
            // the last type in the descriptor is the return type
            Class returnType = null;
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                final int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            // First pass walks the superclass chain looking for a declared method and stops at
            // java.lang.Object.
            Class searched = owner;
            while (true) {
                final Method method = findDeclaredMethod(searched, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    slots[index] = method;
                    return method;
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface owner, ends this walk.
                if ((searched = searched.getSuperclass()) == null) {
                    resolveClass(241828771695208L);
                    break;
                }
            }
            // Second pass searches the interfaces of owner and of each superclass depth-first; a
            // null superclass is replaced by the class of a fixed key so the walk goes on from
            // there.
            searched = owner;
            while (true) {
                final Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            slots[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(241828771695208L);
                }
            }
            // No match in either pass: the message names the owner, return type, method name and
            // parameter types.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(name);
            sb.append('(');
            int i = 0;
            while (i < parameterCount) {
                sb.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // The slot was resolved earlier and already holds the Method.
        return (Method)slot;
    }
    
    /**
     * A match needs the same name and the identical declared type, among fields declared on owner
     * only.
     */
    private static Field findDeclaredField(final Class owner, final String name, final Class type) {
        final Field[] fields = owner.getDeclaredFields();
        for (int count = fields.length, i = 0; i < count; ++i) {
            final Field field = fields[i];
            if (field.getName().equals(name)) {
                if (field.getType() == type) {
                    return field;
                }
            }
        }
        return null;
    }
    
    private static Field findFieldInInterfaces(final Class owner, final String name, final Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findFieldInInterfaces(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
    
    /**
     * Descriptor is owner key, name, then a type key running to the end of the string with no
     * trailing separator. At each level the search checks declared fields, then interfaces
     * depth-first, then moves to the superclass.
     */
    private static Field resolveField(final long key) {
        final int index = decodeSlot(key);
        final Object slot = slots[index];
        if (slot instanceof String) {
            final String descriptor = names[index];
            final int ownerEnd = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            final Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class searched = owner;
            while (true) {
                final Field field = findDeclaredField(searched, name, fieldType);
                if (field != null) {
                    slots[index] = field;
                    return field;
                }
                final Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (fieldInInterfaces != null) {
                            slots[index] = fieldInInterfaces;
                            return fieldInInterfaces;
                        }
                    }
                }
                // The check comes after java.lang.Object's own fields and interfaces were
                // searched, so reaching it means no match anywhere on the path.
                if (searched.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(owner.getName());
                    sb.append(' ');
                    sb.append(fieldType.getName());
                    sb.append(' ');
                    sb.append(name);
                    throw new RuntimeException(sb.toString());
                }
                searched = searched.getSuperclass();
                // A null superclass, as for an interface owner, is replaced by the class of a
                // fixed key so the walk continues.
                if (searched == null) {
                    searched = resolveClass(241828771695208L);
                }
            }
        }
        return (Field)slot;
    }
    
    /**
     * The last argument must be the Long key; the resolved member replaces the site's target so
     * later calls skip this method, and this first call is then run directly.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            final MethodHandle methodHandle = createMethodHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
            // explicitCastArguments adapts the handle to the site's exact type, allowing casts and
            // unboxing that asType would reject.
            site.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            // The handle still has the trailing long parameter, so args, key included, spreads
            // exactly onto its parameters.
            return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            // Any failure propagates as the original throwable.
            throw rethrowUnchecked(t);
        }
    }
    
    /**
     * The new site first targets the dispatcher with lookup, site, name and type bound in front,
     * so its first call reaches the dispatcher with everything it needs to relink the same site.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // asCollector gathers every call argument, key included, into the trailing Object[];
            // after the four leading values are bound, explicitCastArguments fits the rest to the
            // site type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatcherHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, mutableCallSite, name, type }), type));
        }
        catch (Exception e) {
            // The message carries the name and type, with the original exception as cause.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return mutableCallSite;
    }
    
    /**
     * The first character of name picks the operation: four characters select instance getter,
     * instance setter, static getter or static setter on a field; otherwise a method is bound as
     * virtual, static, or by findSpecial with its declaring class as caller.
     */
    private static MethodHandle createMethodHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final MethodType type, final long key) {
        MethodHandle methodHandle = null;
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle target;
            if (kind == '\u00dc' || kind == '\u00d8' || kind == '\u00ed' || kind == '\u00c4') {
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class<?> fieldType = field.getType();
                if (kind == '\u00dc') {
                    target = lookup.findGetter(declaringClass, fieldName, fieldType);
                }
                else if (kind == '\u00d8') {
                    target = lookup.findSetter(declaringClass, fieldName, fieldType);
                }
                else if (kind == '\u00ed') {
                    target = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                }
                else {
                    target = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }
            else {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String methodName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c2') {
                    target = lookup.findVirtual(declaringClass, methodName, methodType);
                }
                else if (kind == '\u00db') {
                    target = lookup.findStatic(declaringClass, methodName, methodType);
                }
                else {
                    target = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }
            // Inserts an ignored long at the last position so the handle accepts the trailing key
            // callers pass; a getter of type (Owner)Value becomes (Owner, long)Value.
            methodHandle = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName());
            sb.append(" : ");
            sb.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
        return methodHandle;
    }
    
    static {
        // Five entries each; decodeSlot indices must stay below 5, and initSlots can only run
        // after both arrays exist.
        slots = new Object[5];
        names = new String[5];
        initSlots();
    }
    
    /**
     * A write-once cache entry holding either a value or a LinkageError. Its four cells are 0 for
     * the dispatcher handle, 1 and 3 for the string call sites, and 2 for the string bootstrap.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        }
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty cell; the return is whatever the cell holds, so
         * when threads race all get the first result and later ones are dropped.
         */
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        
        /**
         * A cached error is rethrown on every call, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Reuses a LinkageError cause directly; otherwise maps access, missing-method and
         * missing-field exceptions to their Error types, others to IncompatibleClassChangeError,
         * with the cause or the exception itself as cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }
        
        /**
         * args[2] must be the expected MethodType; Errors pass through, while any other throwable,
         * including the ClassCastException and WrongMethodTypeException raised here, becomes a
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            Object made;
            try {
                made = methodHandle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite)made;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return made;
        }
        
        /**
         * Needs a bootstrap taking a Lookup first and at least two parameters; the result goes
         * through an identity handle for the class in args[2], so a result of another type fails.
         */
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            Object invoke;
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                invoke = MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return invoke;
        }
        
        /**
         * Same unchecked rethrow as rethrowUnchecked, for use inside this class.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}

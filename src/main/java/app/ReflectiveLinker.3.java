/*
 * A text field that, on layout, splits its visible text into two parts, dispatches them as a
 * ConfigResult, initializes a module and clears itself; most of the class is a runtime member
 * linker. Members are named by long keys: decodeIndex picks a slot in the shared cache and names
 * tables and decodes that slot's name on first use, then resolveClass, resolveField and
 * resolveMethod parse the descriptor and replace the cache entry with the reflective object.
 * createCallSite and bootstrapInvoke build MutableCallSites that resolve a member on first call,
 * relink to a direct handle and invoke it. LinkCell holds the bootstrap handles and any linkage
 * error in a three-slot atomic array so the first stored result is reused.
 */
package app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveLinker extends TextField {
    /**
     * Passed with ordinal 1503 to linkedSite to obtain the pattern that layout splits on.
     */
    private final static long SEPARATOR_KEY = 311996795833344L;
    /**
     * Per-slot state shared by all resolvers: a String means the slot is unresolved, otherwise it
     * holds the Class, Field or Method already resolved for that slot.
     */
    private static final Object[] cache;
    /**
     * Decoded descriptors, indexed like cache; a non-null entry tells decodeIndex the slot needs
     * no further decoding.
     */
    private static final String[] names;

    public ReflectiveLinker(final String id) {
        super(id);
        setDrawEnabled(false);
        backgroundColor = Palette.DEFAULT;
    }

    @Override
    public double getLimit() {
        return 110D;
    }

    @Override
    public double getFreeWidth() {
        // Derived from the height rather than the width, so a height of 50 gives 15.
        return getHeight() - 35;
    }

    @Override
    public double getBaseRate() {
        return 20D;
    }

    @Override
    public void layout() {
        // With no visible text the field is reset to empty and nothing is dispatched or
        // initialized.
        if (!hasVisibleText()) {
            setText("");
            return;
        }
        // split treats the linked string as a regular expression; text containing no match yields
        // a single part.
        final String[] parts = getText().split(linkedSite(1503, SEPARATOR_KEY));
        // With a single part both ConfigResult arguments are the same text, so input "abc" with no
        // separator dispatches ("abc", "abc"); any parts beyond the second are dropped.
        AppContext.INSTANCE.getDispatcher().dispatch(new ConfigResult(parts[0], (parts.length > 1) ? parts[1] : parts[0]));
        Preferences.getModule(DynamicLinker.class).initialize();
        setText("");
    }

    static {
        // The tables must be filled here before any resolver runs, since every resolver indexes
        // both arrays directly.
        cache = new Object[5];
        names = new String[5];
        initTables();
    }

    private static void initTables() {
        cache[0] = "";
        // Slot 1 is pre-resolved to the primitive int: because names[1] is non-null decodeIndex
        // returns at once, and resolveClass sees a Class rather than a String and returns
        // int.class without calling Class.forName.
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Loads the class for a key lazily: an unresolved String slot is replaced by the Class loaded
     * from the decoded name, so later calls return the cached Class directly.
     */
    private static Class resolveClass(final long key) {
        Class result = null;
        final int index = decodeIndex(key);
        final Object cached = cache[index];
        try {
            if (cached instanceof String) {
                Class loaded = null;
                loaded = Class.forName(names[index]);
                cache[index] = loaded;
                return loaded;
            }
        }
        catch (Exception error) {
            // Any load failure is rethrown unchecked, carrying only the original exception's text.
            throw new RuntimeException(error.toString());
        }
        // Reached for slots already holding a Class; a slot holding a Field or Method would fail
        // this cast.
        result = (Class) cached;
        return result;
    }

    /**
     * Descriptors for fields have three parts separated by the character with code 8: the owner's
     * class key in base 36, the field name, and the field type's class key in base 36.
     */
    private static Field resolveField(final long key) {
        final int index = decodeIndex(key);
        final Object cached = cache[index];
        if (cached instanceof String) {
            final String descriptor = names[index];
            int start = descriptor.indexOf(8);
            // Class keys are parsed as base-36 text and resolved recursively, so the text "z"
            // becomes key 35.
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            ++start;
            final int nameEnd = descriptor.indexOf(8, start);
            final String fieldName = descriptor.substring(start, nameEnd);
            final Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            // Each level checks its own declared fields first, then each directly implemented
            // interface with its superinterfaces, before moving to the superclass; the walk stops
            // after java.lang.Object.
            Class current = owner;
            while (true) {
                final Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field inherited = findField(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, continues the walk from the class
                // named by a fixed key instead of ending it.
                if (current == null) {
                    current = resolveClass(243007598940416L);
                }
            }
            // The failure message lists the owner, the field type and the field name.
            final StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(message.toString());
        }
        return (Field) cached;
    }

    /**
     * Matches by name and by exact type identity, so a field whose type is a subtype or supertype
     * of the wanted one is not found.
     */
    private static Field findDeclaredField(final Class owner, final String fieldName, final Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first over the interface hierarchy: the interface's own fields, then each
     * superinterface in declaration order.
     */
    private static Field findField(final Class owner, final String fName, final Class fType) {
        Field field = findDeclaredField(owner, fName, fType);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findField(interfaces[i], fName, fType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Method descriptors hold the owner key, the method name, then one base-36 class key per
     * parameter followed by the return type key, each part ended by the character with code 8.
     */
    private static Method resolveMethod(final long key) {
        final int index = decodeIndex(key);
        final Object cached = cache[index];
        if (cached instanceof String) {
            final String descriptor = names[index];
            int start = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            ++start;
            final int nameEnd = descriptor.indexOf(8, start);
            final String methodName = descriptor.substring(start, nameEnd);
            int position = nameEnd;
            // Counts separators after the name; since every type key, including the last, ends
            // with one, owner, name, a, b, c each followed by a separator gives typeCount 3: two
            // parameters and a return type.
            int typeCount = -1;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final Class[] parameterTypes = new Class[typeCount - 1];
            // the last type in the descriptor is the return type
            Class returnType = null;
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                final int typeEnd = descriptor.indexOf(8, typeStart);
                // Overwritten on every pass, so after the loop returnType holds the last key's
                // class while the earlier keys have also been copied into parameterTypes.
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            final int parameterCount = typeCount - 1;
            // First pass: methods declared on the owner and each of its superclasses.
            Class current = owner;
            while (true) {
                final Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(243007598940416L);
                    break;
                }
            }
            // Second pass, reached only when no class in the chain declares a match: the
            // interfaces of each class in the chain, searched recursively.
            current = owner;
            while (true) {
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method inherited = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(243007598940416L);
                }
            }
            final StringBuffer message = new StringBuffer();
            // The message lists owner, return type, name and the parameter types comma-separated
            // in order.
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                message.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    /**
     * Depth-first like findField: the interface's own methods first, then each superinterface.
     */
    private static Method findMethodInInterfaces(final Class owner, final String methodName, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method method = findDeclaredMethod(owner, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method inherited = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Requires an exact match of name, return type and every parameter type by identity; overloads
     * differing in any of these are skipped.
     */
    private static Method findDeclaredMethod(final Class owner, final String methodName, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            final Class[] declared = method.getParameterTypes();
            if (declared.length != parameterCount) {
                continue;
            }
            int i = 0;
            while (i < parameterCount) {
                if (declared[i] != parameterTypes[i]) {
                    break;
                }
                ++i;
            }
            // i reaches parameterCount only when no parameter mismatched, which also covers
            // methods with no parameters.
            if (i == parameterCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the table slot encoded in the key, decrypting the slot's name on first use.
     */
    private static int decodeIndex(final long key) {
        // The slot index is taken from bit 46 upward of the key.
        final int index = (int) (key >>> 46);
        // A decoded name already exists for this slot, so the key's remaining bits are not needed
        // again.
        if (names[index] != null) {
            return index;
        }
        final Object cached = cache[index];
        if (cached instanceof String) {
            final char[] chars = ((String) cached).toCharArray();
            // The six bits starting at bit 42 pick a shift from the table below; selector 63, the
            // only value not listed, falls to the default of 6.
            final long selector = key >>> 42 & 0x3FL;
            int shift = 0;
            int mask = 0;
            switch ((int) selector) {
                case 0: {
                    shift = 15;
                    break;
                }
                case 1: {
                    shift = 53;
                    break;
                }
                case 2: {
                    shift = 39;
                    break;
                }
                case 3: {
                    shift = 50;
                    break;
                }
                case 4: {
                    shift = 26;
                    break;
                }
                case 5: {
                    shift = 47;
                    break;
                }
                case 6: {
                    shift = 12;
                    break;
                }
                case 7: {
                    shift = 2;
                    break;
                }
                case 8: {
                    shift = 44;
                    break;
                }
                case 9: {
                    shift = 49;
                    break;
                }
                case 10: {
                    shift = 27;
                    break;
                }
                case 11: {
                    shift = 38;
                    break;
                }
                case 12: {
                    shift = 45;
                    break;
                }
                case 13: {
                    shift = 7;
                    break;
                }
                case 14: {
                    shift = 16;
                    break;
                }
                case 15: {
                    shift = 58;
                    break;
                }
                case 16: {
                    shift = 13;
                    break;
                }
                case 17: {
                    shift = 43;
                    break;
                }
                case 18: {
                    shift = 62;
                    break;
                }
                case 19: {
                    shift = 56;
                    break;
                }
                case 20: {
                    shift = 31;
                    break;
                }
                case 21: {
                    shift = 41;
                    break;
                }
                case 22: {
                    shift = 3;
                    break;
                }
                case 23: {
                    shift = 0;
                    break;
                }
                case 24: {
                    shift = 32;
                    break;
                }
                case 25: {
                    shift = 51;
                    break;
                }
                case 26: {
                    shift = 19;
                    break;
                }
                case 27: {
                    shift = 55;
                    break;
                }
                case 28: {
                    shift = 23;
                    break;
                }
                case 29: {
                    shift = 35;
                    break;
                }
                case 30: {
                    shift = 54;
                    break;
                }
                case 31: {
                    shift = 25;
                    break;
                }
                case 32: {
                    shift = 29;
                    break;
                }
                case 33: {
                    shift = 11;
                    break;
                }
                case 34: {
                    shift = 42;
                    break;
                }
                case 35: {
                    shift = 52;
                    break;
                }
                case 36: {
                    shift = 21;
                    break;
                }
                case 37: {
                    shift = 1;
                    break;
                }
                case 38: {
                    shift = 5;
                    break;
                }
                case 39: {
                    shift = 22;
                    break;
                }
                case 40: {
                    shift = 63;
                    break;
                }
                case 41: {
                    shift = 60;
                    break;
                }
                case 42: {
                    shift = 61;
                    break;
                }
                case 43: {
                    shift = 17;
                    break;
                }
                case 44: {
                    shift = 57;
                    break;
                }
                case 45: {
                    shift = 28;
                    break;
                }
                case 46: {
                    shift = 20;
                    break;
                }
                case 47: {
                    shift = 4;
                    break;
                }
                case 48: {
                    shift = 40;
                    break;
                }
                case 49: {
                    shift = 9;
                    break;
                }
                case 50: {
                    shift = 18;
                    break;
                }
                case 51: {
                    shift = 8;
                    break;
                }
                case 52: {
                    shift = 36;
                    break;
                }
                case 53: {
                    shift = 34;
                    break;
                }
                case 54: {
                    shift = 46;
                    break;
                }
                case 55: {
                    shift = 30;
                    break;
                }
                case 56: {
                    shift = 37;
                    break;
                }
                case 57: {
                    shift = 33;
                    break;
                }
                case 58: {
                    shift = 48;
                    break;
                }
                case 59: {
                    shift = 14;
                    break;
                }
                case 60: {
                    shift = 59;
                    break;
                }
                case 61: {
                    shift = 24;
                    break;
                }
                case 62: {
                    shift = 10;
                    break;
                }
                default: {
                    shift = 6;
                    break;
                }
            }
            final int[] masks = new int[6];
            for (int i = 0; i < 6; ++i) {
                // Builds six masks from six 7-bit fields of the key, highest first (bits 35 to 41
                // down to bits 0 to 6), each reduced by the shift and wrapped into 0 to 127; a
                // field of 5 with shift 15 gives -10, stored as 118.
                final int value = (int) (key >>> 7 * (5 - i) & 0x7FL) - shift;
                masks[i] = ((value < 0) ? (value + 128) : value);
            }
            for (int i = 0; i < chars.length; ++i) {
                // Masks repeat every six characters; a zero mask stops the loop and leaves the
                // remaining characters unchanged.
                mask = masks[i % masks.length];
                if (mask == 0) {
                    break;
                }
                final char[] array = chars;
                final int n = i;
                array[n] ^= (char) mask;
            }
            // The decoded text goes to names while cache keeps its String, so resolvers still see
            // the slot as unresolved and parse the descriptor from names.
            names[index] = new String(chars);
        }
        return index;
    }

    private static CallSite
    createCallSite(final MethodHandles.Lookup caller, final String invokedName, final MethodType invokedType) {
        // The call site starts with a bootstrap target and is relinked by bootstrapInvoke on its
        // first call.
        final MutableCallSite site = new MutableCallSite(invokedType);
        try {
            // Binds caller, site, name and type ahead of the call's own arguments, which
            // asCollector gathers into one Object[]; explicitCastArguments then adapts the
            // Object-returning handle to the site's declared type.
            final Object boot = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, invokedType.parameterCount()), 0, caller, site, invokedName, invokedType);
            site.setTarget(MethodHandles.explicitCastArguments(((MethodHandle) boot), invokedType));
            return site;
        } catch (final Exception e) {
            throw new RuntimeException("" + " : " + invokedName + " : " + invokedType.toString(), e);
        }
    }

    /**
     * Resolves the member for the key passed as last argument, relinks the call site to it and invokes it.
     */
    private static Object
    bootstrapInvoke(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            // The last argument must be the boxed long key naming the member; every call routed
            // through such a site has to end with it.
            final MethodHandle target = resolveHandle(caller, site, name, type, (Long) args[args.length - 1]);
            // After relinking, later calls through the site go straight to the member handle,
            // which discards the trailing key.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The first call is still completed here by spreading the collected arguments, key
            // included, back into the resolved handle.
            return (Object) (target.asSpreader(Object[].class, args.length).invoke(args));
        } catch (final Throwable error) {
            // Rethrows the member's own exception as it is rather than wrapping it.
            throw rethrowUnchecked(error);
        }
    }

    private static MethodHandle
    resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite cs, String name, final MethodType type, final long callCookie) {
        // the first character of the name selects the kind of member handle
        final char ordinal = name.charAt(0);
        MethodHandle target = null;
        Field f = null;
        Method m = null;
        try {
            Class containingClass;
            String refName;
            MethodType refType;
            if (ordinal == 220 || ordinal == 87 || ordinal == 235 || ordinal == 234) { // U+00DC, W, U+00EB, U+00EA: fields
                f = resolveField(callCookie);
                containingClass = f.getDeclaringClass();
                refName = f.getName();
                final Class type_ = f.getType();
                // Of the field kinds, U+00DC reads and W writes an instance field, U+00EB reads
                // and U+00EA writes a static field.
                if (ordinal == 220) {
                    target = caller.findGetter(containingClass, refName, type_);
                } else if (ordinal == 87) {
                    target = caller.findSetter(containingClass, refName, type_);
                } else if (ordinal == 235) {
                    target = caller.findStaticGetter(containingClass, refName, type_);
                } else {
                    target = caller.findStaticSetter(containingClass, refName, type_);
                }
            } else {
                m = resolveMethod(callCookie);
                containingClass = m.getDeclaringClass();
                refName = m.getName();
                refType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (ordinal == 107) { // k: virtual
                    target = caller.findVirtual(containingClass, refName, refType);
                } else if (ordinal == 238) { // U+00EE: static
                    target = caller.findStatic(containingClass, refName, refType);
                } else {
                    // Every other ordinal produces a special, non-virtual invocation with the
                    // declaring class as the special caller.
                    target = caller.findSpecial(containingClass, refName, refType, containingClass);
                }
            }
            // Inserting a long parameter at the last position lets the handle accept the site's
            // trailing key and ignore it, so a getter of type (Owner)T becomes (Owner,long)T.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (final Exception error) {
            final StringBuilder sb = new StringBuilder();
            // The message names the exception class and the resolved field or method, or " null "
            // when resolution itself failed.
            sb.append(error.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(error.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Matches the signature of bootstrapInvoke: four bound values plus the collected argument
     * array, returning Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] bsmArgTypes = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, bsmArgTypes);
    }

    /**
     * Rethrows a {@link Throwable} without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables escape without
        // a throws clause; the cast is unchecked and cannot fail at runtime.
        throw (T) t;
    }

    /**
     * The lookup result, or the LinkageError that replaced its failure, is stored in cell 0, so
     * later calls return the same handle or rethrow the same error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException thrown) {
                cell = LinkCell.keep(0, null, LinkCell.failure(thrown));
            } catch (final LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static String linkedSite(final int ordinal, final long value) {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                // Cell 1 holds a call site built by running the handle in cell 2 with this class's
                // lookup, an empty name and the (int,long)String type.
                cell = LinkCell.keep(1, LinkCell.site(linkedSiteHandle(), MethodHandles.lookup(), "", siteValueType()), null);
            } catch (final LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        try {
            final CallSite site = (CallSite) cell.get();
            // invokeExact requires the static types here, (int,long)String, to match the target
            // type exactly, which LinkCell.site has already verified.
            return (String) site.getTarget().invokeExact(ordinal, value);
        } catch (final Throwable thrown) {
            // Whatever the target throws is passed on unchanged.
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle linkedSiteHandle() {
        // Cell 2 caches the bootstrap handle for linkedSite's call site, or the error from looking
        // it up.
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", linkedSiteType()), null);
            } catch (final ReflectiveOperationException thrown) {
                cell = LinkCell.keep(2, null, LinkCell.failure(thrown));
            } catch (final LinkageError error) {
                cell = LinkCell.keep(2, null, error);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType linkedSiteType() {
        final Class<?>[] bsmArgTypes = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        // The usual invokedynamic bootstrap shape: lookup, name and type in, CallSite out.
        return MethodType.methodType(CallSite.class, bsmArgTypes);
    }

    private static MethodType siteValueType() {
        final Class<?>[] types = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * An immutable pair of a linked value and the error its linking raised, at most one of which
     * is used.
     */
    private static final class LinkCell {
        /**
         * Slot 0 holds the bootstrap handle, slot 1 linkedSite's call site and slot 2 that site's
         * bootstrap handle.
         */
        final static AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first cell stored; a racing thread's cell is discarded
            // and both callers read back the winner.
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The same error instance is rethrown on every call once linking has failed.
                throw error;
            }
            return value;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown)
                throws T {
            throw (T) thrown;
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError; a cause that is
         * already a LinkageError is returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then narrows by kind:
            // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
            // NoSuchMethodError and NoSuchFieldException NoSuchFieldError.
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
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Runs a bootstrap with lookup, name and type; Errors propagate unchanged and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a site whose target has any other
                // type is rejected.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a constant bootstrap, requiring at least two parameters with a Lookup first, and
         * passes its result through an identity handle on the Class in arguments[2] so it is
         * converted to that type or rejected.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
    }
}

/*
 * Handles an action on an options screen: it reads the owner's input text and, unless the text is
 * empty or already known to the client registry, clears the field and stores a MessageError or a
 * ConfigValue built from that text, marking the screen dirty. The rest of the class finds members
 * and strings lazily through method handles. linkSite builds a MutableCallSite whose first call
 * reaches dispatch, which decodes a long key, finds the Field or Method by reflection, builds a
 * matching handle and relinks the site to it. Decoded descriptor text and reflection results share
 * the static strings and cache arrays, indexed by the top bits of each key. LinkCell memoises the
 * bootstrap and dispatch handles and the string call site, keeping either a value or the linkage
 * error to rethrow.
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

class CallSiteLinker24 implements ActionHandler {
    /**
     * Decoded descriptor text per slot, null until decodeIndex decodes that slot's cache entry.
     */
    private static final String[] strings;
    /**
     * Per slot, holds the encoded String until a resolve method replaces it with the Class, Method
     * or Field it names; every resolver tests instanceof String to tell an unresolved slot.
     */
    private static final Object[] cache;

    static {
        cache = new Object[5];
        strings = new String[5];
        // Runs only after both arrays exist, because it writes into each of them.
        initialize();
    }

    /**
     * Depth-first search through the superinterfaces of type, returning the first field that
     * findDeclaredField matches, or null when no interface in the tree declares one.
     */
    private static Field findInterfaceField(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Field found = findInterfaceField(interfaces[i], name, fieldType);
                    if (found != null) {
                        return found;
                    }
                }

            }
            return null;
        }
    }

    /**
     * Returns its argument unchanged, so callers can write throw keepException(e) and the same
     * GameException propagates.
     */
    private static GameException keepException(GameException exception) {
        return exception;
    }

    final OptionsScreen owner;

    /**
     * Looks only at fields declared directly on type; the name must be equal and the type
     * identical (==), so a field of a subtype or supertype does not match, and the first match in
     * declaration order wins.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        Field[] candidates = fields;
        int length = fields.length;

        for (int i = 0; i < length; ++i) {
            Field field = candidates[i];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    /**
     * Target of every site built by linkSite until its first call: the last argument is the long
     * key the call site passes, and it selects the member. The resolved handle, cast to the site
     * type, becomes the new target so later calls skip this method. Any throwable is rethrown as
     * is through ex, with no wrapping.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Spreading all arguments, key included, works because resolveHandle appended an
            // ignored long parameter to the handle.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw ex(thrown);
        }
    }

    /**
     * A method matches on equal name, identical return type, equal parameter count and each
     * parameter type identical; the labelled continue moves to the next candidate on the first
     * differing parameter.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = type.getDeclaredMethods();
        Method[] candidates = methods;
        int length = methods.length;

        candidates:
        for (int i = 0; i < length; ++i) {
            Method method = candidates[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length != parameterCount) {
                    continue;
                }

                for (int j = 0; j < parameterCount; ++j) {
                    if (types[j] != parameterTypes[j]) {
                        continue candidates;
                    }
                }

                return method;
            }
        }

        return null;
    }

    CallSiteLinker24(OptionsScreen owner) {
        this.owner = owner;
    }

    /**
     * The decoded spec is fields separated by char 8: a base-36 class key, the method name, then
     * each type key followed by a separator. For a spec shaped like C\bname\bP\bR\b the loop below
     * counts two separators after the name, so count is 2, P becomes the single parameter type and
     * R the return type.
     */
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        } else {
            String spec = strings[index];
            int separator = spec.indexOf(8);
            // Resolving the declaring class may decode and load another slot of the same tables.
            Class declaringClass = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            String name = spec.substring(separator + 1, separator = spec.indexOf(8, separator + 1));
            int count = -1;
            int position = separator;

            // Counts the separators that follow the name, one per listed type; with no type listed
            // count stays 0 and the array size below is negative.
            do {
                ++count;
                ++position;
            } while ((position = spec.indexOf(8, position)) > -1);

            Class[] parameterTypes = new Class[count - 1];
            Class returnType = null;
            position = separator + 1;

            // the last listed type is the return type, the ones before it the parameters
            for (int i = 0; i < count; ++i) {
                int next = spec.indexOf(8, position);
                returnType = resolveClass(Long.parseLong(spec.substring(position, next), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }

                position = next + 1;
            }

            // First pass: the declared methods of the class and then of each superclass, stopping
            // after Object.
            Class current = declaringClass;

            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // getSuperclass gives null for an interface or primitive start class; a fixed key
                // is resolved and this pass ends.
                if (current == null) {
                    resolveClass(230551654097825L);
                    break;
                }
            }

            // Second pass: the interfaces of each class in the same chain, each searched
            // recursively through its own superinterfaces.
            current = declaringClass;

            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // With no superclass, the walk goes on from the class resolved from the fixed key.
                if (current == null) {
                    current = resolveClass(230551654097825L);
                }
            }

            // Reached only when both passes fail; the message lists declaring class, return type,
            // name and comma-separated parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for (int i = 0; i < parameterTypes.length; ++i) {
                message.append(parameterTypes[i].getName());
                if (i + 1 < parameterTypes.length) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
    }

    // the first character of the site name selects field access or the kind of method call
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            // Field kinds: 'S' instance getter, 'µ' instance setter, 'J' static getter, 'h' static
            // setter. Any other first character means a method: 'ñ' virtual, 'ÿ' static, and
            // anything else a special (non-virtual) call.
            if (kind != 'S' && kind != '\u00b5' && kind != 'J' && kind != 'h') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00f1') {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == '\u00ff') {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    // The special caller is the declaring class itself, so the lookup must have
                    // private access to that class.
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'S') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00b5') {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'J') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }

            // Adds a trailing long parameter the handle ignores, so it accepts the same arguments
            // as the site, key included, and can stand in as its target.
            MethodHandle result = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
            return result;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            // Names the field if one was resolved, else the method, else the word null, followed
            // by the original exception text.
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // decodes the table index from the key and decrypts the table entry on first use
    private static int decodeIndex(long key) {
        // The top 18 bits of the key give the slot; for example a key of 3L << 46 selects slot 3.
        int index = (int) (key >>> 46);
        // A slot whose text is already decoded, or whose cache entry is no longer a String, needs
        // no work.
        if (strings[index] != null) {
            return index;
        } else {
            Object entry = cache[index];
            if (!(entry instanceof String)) {
                return index;
            } else {
                int shift;
                // Bits 42 to 47 pick a base offset from a fixed table of 64 values; 63 falls to
                // the default.
                switch ((int) (key >>> 42 & 63)) {
                    case 0:
                        shift = 5;
                        break;
                    case 1:
                        shift = 62;
                        break;
                    case 2:
                        shift = 3;
                        break;
                    case 3:
                        shift = 7;
                        break;
                    case 4:
                        shift = 1;
                        break;
                    case 5:
                        shift = 14;
                        break;
                    case 6:
                        shift = 63;
                        break;
                    case 7:
                        shift = 53;
                        break;
                    case 8:
                        shift = 32;
                        break;
                    case 9:
                        shift = 54;
                        break;
                    case 10:
                        shift = 26;
                        break;
                    case 11:
                        shift = 13;
                        break;
                    case 12:
                        shift = 49;
                        break;
                    case 13:
                        shift = 39;
                        break;
                    case 14:
                        shift = 36;
                        break;
                    case 15:
                        shift = 31;
                        break;
                    case 16:
                        shift = 6;
                        break;
                    case 17:
                        shift = 35;
                        break;
                    case 18:
                        shift = 28;
                        break;
                    case 19:
                        shift = 42;
                        break;
                    case 20:
                        shift = 33;
                        break;
                    case 21:
                        shift = 48;
                        break;
                    case 22:
                        shift = 40;
                        break;
                    case 23:
                        shift = 46;
                        break;
                    case 24:
                        shift = 59;
                        break;
                    case 25:
                        shift = 16;
                        break;
                    case 26:
                        shift = 30;
                        break;
                    case 27:
                        shift = 4;
                        break;
                    case 28:
                        shift = 34;
                        break;
                    case 29:
                        shift = 9;
                        break;
                    case 30:
                        shift = 25;
                        break;
                    case 31:
                        shift = 20;
                        break;
                    case 32:
                        shift = 38;
                        break;
                    case 33:
                        shift = 27;
                        break;
                    case 34:
                        shift = 18;
                        break;
                    case 35:
                        shift = 11;
                        break;
                    case 36:
                        shift = 57;
                        break;
                    case 37:
                        shift = 44;
                        break;
                    case 38:
                        shift = 58;
                        break;
                    case 39:
                        shift = 10;
                        break;
                    case 40:
                        shift = 8;
                        break;
                    case 41:
                        shift = 22;
                        break;
                    case 42:
                        shift = 51;
                        break;
                    case 43:
                        shift = 19;
                        break;
                    case 44:
                        shift = 23;
                        break;
                    case 45:
                        shift = 0;
                        break;
                    case 46:
                        shift = 15;
                        break;
                    case 47:
                        shift = 41;
                        break;
                    case 48:
                        shift = 60;
                        break;
                    case 49:
                        shift = 56;
                        break;
                    case 50:
                        shift = 55;
                        break;
                    case 51:
                        shift = 21;
                        break;
                    case 52:
                        shift = 50;
                        break;
                    case 53:
                        shift = 61;
                        break;
                    case 54:
                        shift = 37;
                        break;
                    case 55:
                        shift = 29;
                        break;
                    case 56:
                        shift = 45;
                        break;
                    case 57:
                        shift = 47;
                        break;
                    case 58:
                        shift = 17;
                        break;
                    case 59:
                        shift = 52;
                        break;
                    case 60:
                        shift = 43;
                        break;
                    case 61:
                        shift = 24;
                        break;
                    case 62:
                        shift = 12;
                        break;
                    default:
                        shift = 2;
                }

                int base = shift;
                int[] keys = new int[6];

                // Splits the low 42 bits into six 7-bit parts, highest first (i = 0 reads bits 35
                // to 41), and subtracts the base modulo 128; a part of 3 with base 5 gives -2,
                // corrected to 126.
                for (int i = 0; i < 6; ++i) {
                    int part = (int) (key >>> 7 * (5 - i) & 127);
                    int value = part - base;
                    if (value < 0) {
                        value += 128;
                    }

                    keys[i] = value;
                }

                char[] chars = ((String) entry).toCharArray();

                // XORs each char with the six keys in turn, cycling; a zero key stops the loop and
                // leaves the remaining chars as they were.
                for (int i = 0; i < chars.length; ++i) {
                    int mask = keys[i % keys.length];
                    if (mask == 0) {
                        break;
                    }

                    chars[i] ^= (char) mask;
                }

                // Only strings is filled here; cache keeps the encoded String so the resolvers
                // still see the slot as unresolved.
                strings[index] = new String(chars);
                return index;
            }
        }
    }

    @Override
    public void process(int x, int y, int button) {
        // The click position and button do not affect the outcome; only the input text does.
        String text = OptionsScreen.getInputPanel(owner).getField().getText();

        try {
            // Empty text, or text for which the registry lookup gives a non-null result, leaves
            // the field and entry untouched.
            if (text.isEmpty() || Client.instance.getRegistry().lookup(text) != null) {
                return;
            }

            try {
                // The field is cleared before deciding which kind of entry to store.
                OptionsScreen.getInputPanel(owner).getField().setText("");
                // A case-insensitive match against a constant fetched through constantString
                // stores a MessageError; any other text falls through to a ConfigValue.
                if (text.equalsIgnoreCase(constantString(5311, 296834284195058L))) {
                    OptionsScreen.setEntry(owner, new MessageError(text));
                    OptionsScreen.setDirty(owner, true);
                    return;
                }
            } catch (GameException e) {
                throw keepException(e);
            }

            OptionsScreen.setEntry(owner, new ConfigValue(text));
            OptionsScreen.setDirty(owner, true);
        } catch (GameException e) {
            throw keepException(e);
        }
    }

    /**
     * Slot 1 is filled with both a class and its text, so decodeIndex and resolveClass return it
     * without decoding or loading.
     */
    private static void initialize() {
        Object[] entries = cache;
        entries[0] = "";
        entries[1] = int.class;
        strings[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * On first use loads the class named by the decoded text with Class.forName and caches the
     * Class; later calls return the cached object. A load failure is rethrown as a
     * RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = cache[index];

        try {
            if (cached instanceof String) {
                Class type = Class.forName(strings[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) cached;
    }

    /**
     * The spec is a base-36 class key, the field name and a base-36 type key separated by char 8,
     * the type key running to the end of the text. Each class from the declaring one upward is
     * checked, first for its own fields and then for its interfaces recursively.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        } else {
            String spec = strings[index];
            int separator = spec.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            int nameStart = separator + 1;
            separator = spec.indexOf(8, separator + 1);
            String name = spec.substring(nameStart, separator);
            int typeStart = separator + 1;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(typeStart), 36));
            Class current = declaringClass;

            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findInterfaceField(interfaces[i], name, fieldType);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }

                // Reaching Object with no match ends the search with an exception naming class,
                // type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    // With no superclass, the search goes on from the class resolved from the
                    // fixed key.
                    current = resolveClass(230551654097825L);
                }
            }
        }
    }

    /**
     * Bootstrap for a dynamic call site: its first target collects every call argument into an
     * Object[], prepends lookup, site, name and type, and calls dispatch, which then relinks the
     * site.
     */
    private static CallSite linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = dispatchHandle();
            // The collector spans all site parameters, including the trailing long key dispatch
            // reads.
            MethodHandle collector = handle.asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            // Adapts dispatch's Object result and boxed arguments to the exact site type.
            MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            // Adds the site name and type to the message and keeps the failure as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static Method findInterfaceMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    private static <T extends Throwable> RuntimeException ex(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links on first use a call site of type (int, long) to String through bootstrapHandle and
     * keeps it in LinkCell slot 0; a LinkageError is stored instead and rethrown on every later
     * call. invokeExact needs the exact (int, long) String shape, so the String cast is required.
     */
    private static String constantString(int id, long key) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.resolveSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws without wrapping.
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Memoised in slot 1: a static method of this class of bootstrapType; reflective failures are
     * stored as the LinkageError that failure maps them to.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(CallSiteLinker24.class, "", bootstrapType());
                cell = LinkCell.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of the string site: an int id and a long key in, a String out.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Memoised in slot 2 like bootstrapHandle, with the parameter list dispatch is called with.
     */
    private static MethodHandle dispatchHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(CallSiteLinker24.class, "", dispatchType());
                cell = LinkCell.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(2, null, LinkCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkCell.keep(2, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType dispatchType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a value or the LinkageError met while producing it; cells has three slots: 0
     * the string site, 1 the bootstrap handle, 2 the dispatch handle.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored when threads race, and the re-read returns
            // that cell, so every caller uses one result.
            cells.compareAndSet(idx, null, new LinkCell(value, error));
            return cells.get(idx);
        }

        /**
         * A stored failure is thrown again on every get rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2]. An Error passes through unchanged; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object resolveSite(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first; its result is
         * passed through an identity handle for the class in args[2], so invoke converts it to
         * that type or fails.
         */
        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as is; otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException NoSuchMethodError, NoSuchFieldException
         * NoSuchFieldError, and anything else IncompatibleClassChangeError, with the original
         * cause, or the exception itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * The unchecked cast is erased, so the given throwable is thrown as is even when checked;
         * the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}

/*
 * Config node whose value is the PanelState list of the owner's selected item, and whose JSON form
 * is the owner's JSON plus one path property. The static part turns long tokens into Class, Field
 * and Method objects. It reads descriptors from two parallel five-slot tables and caches each
 * result in place of a String placeholder. bootstrap and invokeBootstrap link a MutableCallSite
 * lazily: the first call resolves the member named by the trailing long token, builds a
 * MethodHandle and installs it, so later calls go straight to it. Linkage caches one handle, call
 * site or error per index for the decode path used by toJson.
 */
package app.linkage;

import com.google.gson.JsonObject;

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

public class ReflectiveEntry extends ConfigNode<List<PanelState>, TabStrip> {
    /**
     * Set only through setOwner. compute tolerates null, but toJson and loadFromJson dereference
     * it, so setOwner must run before either.
     */
    private TreeGroup owner;
    private final TabStrip meta;

    public void setOwner(TreeGroup owner) {
        this.owner = owner;
    }

    @Override
    public JsonObject toJson() {
        // The owner's JSON object gets one extra property, whose key comes from invokeDecode and
        // whose value is getPath().
        JsonObject obj = owner.toJson();
        obj.addProperty(invokeDecode(1908, 311486103996807L), getPath());
        return obj;
    }

    /**
     * Searches clazz's declared fields, then its interfaces recursively, depth first; superclasses
     * are not walked here. Returns null when nothing matches.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int l = 0; l < interfaces.length; l++) {
                Field inheritedField = findFieldInHierarchy(interfaces[l], name, type);
                if (inheritedField != null) {
                    return inheritedField;
                }
            }
        }
        return null;
    }

    /**
     * A match needs an equal name and the very same type Class (==), so a field of a subtype or a
     * boxed type does not match.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (int k = 0; k < fields.length; k++) {
            if (fields[k].getName().equals(name) && fields[k].getType() == type) {
                return fields[k];
            }
        }
        return null;
    }

    /**
     * resolvedCache holds a String while the slot is unresolved and the Field once found, so each
     * slot is parsed once.
     */
    private static Field resolveField(long token) {
        int slot = decodeSlot(token);
        Object value = resolvedCache[slot];
        if (value instanceof String) {
            // Descriptor: owner class token, field name and field type token, separated by '\b'
            String desc = decodedNames[slot];
            int delimiter0 = desc.indexOf(8);
            long classId = Long.parseLong(desc.substring(0, delimiter0), 36);
            Class clazz = resolveClass(classId);
            int delimiter1 = delimiter0 + 1;
            int delimiter2 = desc.indexOf(8, delimiter1);
            String fieldName = desc.substring(delimiter1, delimiter2);
            delimiter2++;
            long fieldTypeId = Long.parseLong(desc.substring(delimiter2), 36);
            Class fieldType = resolveClass(fieldTypeId);
            Class cls = clazz;
            Field field;
            // Walks the class and then each superclass, checking declared fields and then
            // interfaces at every level. It caches the first hit, and reaching java.lang.Object
            // without one throws a RuntimeException naming the class, type and field.
            while (true) {
                field = findDeclaredField(cls, fieldName, fieldType);
                if (field != null) {
                    resolvedCache[slot] = field;
                    return field;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int l = 0; l < interfaces.length; l++) {
                        field = findFieldInHierarchy(interfaces[l], fieldName, fieldType);
                        if (field != null) {
                            resolvedCache[slot] = field;
                            return field;
                        }
                    }
                }
                String clsName = cls.getName();
                if (clsName.equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buf.toString());
                }
                cls = cls.getSuperclass();
                // A null superclass, as for an interface, makes the walk continue from the class
                // resolved from this fixed token.
                if (cls == null) {
                    cls = resolveClass(230616969255789L);
                }
            }
        }
        return (Field) value;
    }

    /**
     * Slot 1 starts as int.class with its name already filled in, so resolveClass returns it
     * directly. The other slots hold String placeholders until resolved.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    @Override
    public boolean loadFromJson(JsonObject json) {
        // Reading is left to the owner, and the result is true whatever the JSON holds.
        owner.fromJson(json);
        return true;
    }

    /**
     * Method counterpart of resolveField. Once a slot has been parsed, the cached Method is
     * returned.
     */
    private static Method resolveMethod(long token) {
        int slot = decodeSlot(token);
        Object obj = resolvedCache[slot];
        if (obj instanceof String) {
            // Descriptor: owner class token, method name, parameter type tokens and return type token, separated by '\b'
            String desc = decodedNames[slot];
            int delimiter0 = desc.indexOf(8);
            long ownerId = Long.parseLong(desc.substring(0, delimiter0), 36);
            Class owner = resolveClass(ownerId);
            int delimiter1 = delimiter0 + 1;
            int delimiter2 = desc.indexOf(8, delimiter1);
            String name = desc.substring(delimiter1, delimiter2);
            int paramCount = -1;
            int delimiter3 = delimiter2;
            do {
                paramCount++;
                delimiter3 = desc.indexOf(8, ++delimiter3);
            } while (delimiter3 > -1);
            int paramCount1 = paramCount - 1;
            Class[] paramTypes = new Class[paramCount1];
            Class retType = null;
            delimiter3 = delimiter2 + 1;
            for (int l = 0; l < paramCount; l++) {
                int delimiter4 = desc.indexOf(8, delimiter3);
                long typeId = Long.parseLong(desc.substring(delimiter3, delimiter4), 36);
                retType = resolveClass(typeId);
                if (l < paramCount1) {
                    paramTypes[l] = retType;
                }
                delimiter3 = delimiter4 + 1;
            }
            // First pass: declared methods only, up the superclass chain. Interfaces are searched
            // only after this pass finds nothing.
            Class cls = owner;
            while (true) {
                Method method = findDeclaredMethod(cls, name, retType, paramCount1, paramTypes);
                if (method != null) {
                    resolvedCache[slot] = method;
                    return method;
                }
                String clsName = cls.getName();
                if (clsName.equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(230616969255789L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, each searched recursively.
            cls = owner;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int l = 0; l < interfaces.length; l++) {
                        Method method = findMethodInHierarchy(interfaces[l], name, retType, paramCount1, paramTypes);
                        if (method != null) {
                            resolvedCache[slot] = method;
                            return method;
                        }
                    }
                }
                String clsName = cls.getName();
                if (clsName.equals("java.lang.Object")) {
                    break;
                } else {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        cls = resolveClass(230616969255789L);
                    }
                }
            }
            // No match anywhere ends in a RuntimeException whose message gives the owner, return
            // type, name and parameter list.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
            int l = 0;
            while (l < paramCount1) {
                buf.append(paramTypes[l].getName());
                if (++l < paramCount1) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) obj;
    }

    @Override
    public void loadValue(String key) {
    }

    /**
     * Declared methods first, then interfaces depth first; null when none matches.
     */
    private static Method findMethodInHierarchy(Class clazz, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, retType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method inheritedMethod = findMethodInHierarchy(interfaces[k], name, retType, paramCount, paramTypes);
                if (inheritedMethod != null) {
                    return inheritedMethod;
                }
            }
        }
        return null;
    }

    /**
     * On a placeholder, loads the class by its decoded name and caches it. Any failure becomes a
     * RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass(long l) {
        int slot = decodeSlot(l);
        Object obj = resolvedCache[slot];
        try {
            if (obj instanceof String) {
                Class result = Class.forName(decodedNames[slot]);
                resolvedCache[slot] = result;
                return result;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) obj;
    }

    @Override
    public List<PanelState> compute() {
        try {
            // An empty list is returned both for a missing owner and for an owner with nothing
            // selected.
            if (owner != null && owner.getSelected() != null) {
                return owner.getSelected().getPanelStates();
            }
            return new ArrayList<>();
        } catch (GameException ex) {
            throw wrapError(ex);
        }
    }

    private static GameException wrapError(GameException gameExceptionX) {
        return gameExceptionX;
    }

    @Override
    public void setItems(List<PanelState> list) {
    }

    public ReflectiveEntry(Object host, String columnId, TabStrip tabStrip) {
        super(host, columnId, tabStrip);
        this.meta = tabStrip;
    }

    /**
     * The initial target gathers every call argument into an Object[] and calls invokeBootstrap
     * with lookup, callSite, name and type in front of it. explicitCastArguments then adapts that
     * handle to the call site's own type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = invokeBootstrapHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, callSite, name, type});
            handle = MethodHandles.explicitCastArguments(handle, type);
            callSite.setTarget(handle);
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * The last argument must be the Long token. The new handle replaces the site's target before
     * this first call runs through a spreader, so later calls skip this method.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            handle = MethodHandles.explicitCastArguments(handle, type);
            callSite.setTarget(handle);
            handle = handle.asSpreader(Object[].class, args.length);
            return handle.invoke(args);
        } catch (Throwable tx) {
            // rethrow passes on the original Throwable, checked or not, without wrapping it.
            throw rethrow(tx);
        }
    }

    public static ReflectiveEntry create(Object host, String type) {
        return new ReflectiveEntry(host, type, new TabStrip());
    }

    /**
     * Both tables are indexed by token bits 46 and up, so a token naming slot 5 or higher fails
     * with an array index error.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] decodedNames = new String[5];

    static {
        initTables();
    }

    // Decrypts the descriptor string of the slot selected by the token's upper bits
    private static int decodeSlot(long encoded) {
        int slot = (int)(encoded >>> 46);
        // A slot that is already decoded, or whose cache entry is no longer a String, is returned
        // as it is.
        if (decodedNames[slot] != null) return slot;

        // if not resolved yet, it's a placeholder (e.g. "")
        Object val = resolvedCache[slot];
        if (!(val instanceof String)) return slot;

        int m = (int)((encoded >>> 42) & 63L); // 6-bit selector

        // Maps the selector to the base that is subtracted from every chunk; selector 63 takes the
        // default.
        int base = switch(m){
            case 0 -> 22;
            case 1 -> 59;
            case 2 -> 10;
            case 3 -> 57;
            case 4 -> 40;
            case 5 -> 63;
            case 6 -> 41;
            case 7 -> 36;
            case 8 -> 52;
            case 9 -> 19;
            case 10 -> 24;
            case 11 -> 47;
            case 12 -> 56;
            case 13 -> 3;
            case 14 -> 15;
            case 15 -> 23;
            case 16 -> 7;
            case 17 -> 28;
            case 18 -> 11;
            case 19 -> 53;
            case 20 -> 46;
            case 21 -> 17;
            case 22 -> 49;
            case 23 -> 26;
            case 24 -> 54;
            case 25 -> 31;
            case 26 -> 44;
            case 27 -> 55;
            case 28 -> 25;
            case 29 -> 51;
            case 30 -> 20;
            case 31 -> 35;
            case 32 -> 0;
            case 33 -> 37;
            case 34 -> 27;
            case 35 -> 45;
            case 36 -> 8;
            case 37 -> 12;
            case 38 -> 18;
            case 39 -> 39;
            case 40 -> 4;
            case 41 -> 6;
            case 42 -> 62;
            case 43 -> 30;
            case 44 -> 21;
            case 45 -> 34;
            case 46 -> 32;
            case 47 -> 5;
            case 48 -> 2;
            case 49 -> 50;
            case 50 -> 58;
            case 51 -> 14;
            case 52 -> 48;
            case 53 -> 38;
            case 54 -> 9;
            case 55 -> 43;
            case 56 -> 1;
            case 57 -> 13;
            case 58 -> 61;
            case 59 -> 60;
            case 60 -> 29;
            case 61 -> 33;
            case 62 -> 16;
            default -> 42;
        };

        // The lower 42 bits give six keys, highest chunk first (shifts 35 down to 0). For example,
        // a chunk of 3 with a base of 7 gives -4, which becomes 124.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int)((encoded >>> (7*(5 - i))) & 127L); // split into 7-bit chunks
            int result = part - base;
            if (result < 0) result += 128; // wrap into 0..127
            keys[i] = result;
        }

        char[] chars = ((String)val).toCharArray();
        // Keys are applied in a cycle of six. A zero key stops the loop, so the rest of the
        // characters stay as stored.
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] ^= k;
        }

        // Storing the result makes every later call return at the first check.
        decodedNames[slot] = new String(chars);
        return slot;
    }


    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long token) {
        // The first character of the call name selects the kind of handle
        char op = name.charAt(0);
        boolean isField = (op == 'f' || op == 'w' || op == 'I' || op == 'o');
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (isField) {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (op == 'f') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (op == 'w') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (op == 'I') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == '\u00d4') {
                    handle = lookup.findVirtual(owner, methodName, mt);
                } else if (op == 'T') {
                    handle = lookup.findStatic(owner, methodName, mt);
                } else {
                    handle = lookup.findSpecial(owner, methodName, mt, owner);
                }
            }
            // The call site's last parameter is the long token, so it is dropped to make the
            // handle's parameters match the site's.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The failure message gives the exception class, the member resolved so far (or " null
            // ") and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Matches the name, the identical return type, the parameter count and each parameter Class in
     * order. The first declared method that fits is returned.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int m = 0; m < methods.length; m++) {
            if (methods[m].getName().equals(name) && methods[m].getReturnType() == retType) {
                Class[] params = methods[m].getParameterTypes();
                if (params.length != paramCount) continue;
                boolean match = true;
                for (int p = 0; p < paramCount; p++) {
                    if (params[p] != paramTypes[p]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return methods[m];
                }
            }
        }
        return null;
    }

    /**
     * The unchecked generic cast lets a checked Throwable escape undeclared. It never returns, and
     * the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable tx) throws T {
        throw (T)tx;
    }

    private static String invokeDecode(int ordinal, long key) {
        // Cell 0 holds the call site linked once through decodeBootstrap with an empty name and
        // type (int, long) -> String. A failure is cached and rethrown by every later get.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(decodeBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which the String cast and
            // the primitive arguments supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ordinal, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle decodeBootstrap() {
        // Cell 1 caches the static bootstrap handle with bootstrapType's shape. Lookup failures
        // are stored as LinkageErrors through failure.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle invokeBootstrapHandle() {
        // Same scheme as decodeBootstrap, in cell 2, for the handle that bootstrap prepends its
        // arguments to.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveEntry.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One immutable slot per index holds either a value or an error. keep's compareAndSet lets
     * only the first writer win, and it returns what is stored, so racing threads all use the same
     * result.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            // A cached error is thrown again on every access, not only the first.
            if (error != null) throw error;
            return value;
        }
        /**
         * The bootstrap must return a CallSite whose target type equals args[2], the requested
         * MethodType. Errors pass through unchanged, and anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) { throw error; } catch (Throwable badBootstap) { throw new BootstrapMethodError(badBootstap); }
        }
        /**
         * Requires at least two parameters with a Lookup first. The result is passed through
         * identity for the Class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle linkage, Object... args) {
            try {
                if (linkage.type().parameterCount() < 2 || linkage.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(linkage.invokeWithArguments(args));
            } catch (Error error) { throw error; } catch (Throwable badBootstap) { throw new BootstrapMethodError(badBootstap); }
        }
        /**
         * Reuses a LinkageError cause when there is one. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
         * else maps to IncompatibleClassChangeError. The new error's cause is the original cause,
         * or the exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException linkageException) {
            if (linkageException.getCause() instanceof LinkageError) return (LinkageError) linkageException.getCause();
            LinkageError gotYou = new IncompatibleClassChangeError(linkageException.getMessage());
            if (linkageException instanceof IllegalAccessException) gotYou = new IllegalAccessError(linkageException.getMessage());
            if (linkageException instanceof NoSuchMethodException) gotYou = new NoSuchMethodError(linkageException.getMessage());
            if (linkageException instanceof NoSuchFieldException) gotYou = new NoSuchFieldError(linkageException.getMessage());
            gotYou.initCause(linkageException.getCause() == null ? linkageException : linkageException.getCause());
            return gotYou;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; }
    }
}

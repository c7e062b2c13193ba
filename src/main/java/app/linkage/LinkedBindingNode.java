/*
 * Defines a settings module that wraps several HUD overlay settings, labels itself with text
 * produced at run time, and copies its loaded state to another module; the rest of the class is a
 * self-contained linkage runtime. Strings come from helpers that lazily build a call site through
 * a bootstrap handle and call it with an int id and a long key. Member access goes through
 * createCallSite, whose mutable call site first routes a call to a collector that binds the real
 * method or field from the long key passed as the last argument and then retargets the site. Keys
 * become table slots through decodeNameIndex, which fills symbolNames from the placeholders in
 * resolvedCache; resolveClass, resolveMethod and resolveField then replace those placeholders with
 * Class, Method and Field objects. Lazily built handles and call sites live in the Linkage cells,
 * so the first one stored is reused.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Module class that overrides its parent's lifecycle, label and JSON hooks, alongside the static
 * linkage helpers below.
 */
public class LinkedBindingNode extends ReflectLinker5 {
    /**
     * Entry text per table slot; a slot stays null until decodeNameIndex fills it, except slot 1,
     * which initTables presets.
     */
    private final static String[] symbolNames;
    /**
     * Per-slot cache that starts as a String placeholder and is replaced by the resolved Class,
     * Method or Field; the instanceof String checks throughout use the placeholder type to tell
     * unresolved slots from resolved ones.
     */
    private static final Object[] resolvedCache;
    /**
     * ownerConfig, sourceConfig and settingsStore are assigned in the constructor from the
     * overlay's duration, distance and enabled settings.
     */
    private PriceMarker ownerConfig;
    private PriceMarker sourceConfig;
    private WrappedTextBox settingsStore;
    /**
     * Set by the field initializer, which runs before the constructor body, so loaderConfig
     * already exists when the constructor applies defaults to it.
     */
    private PriceMarker loaderConfig = new PriceMarker(HudOverlay.getInstance().scaleSetting);

    // Resolves the method described by an encoded table entry and caches it.
    private static Method resolveMethod(long key) {
        // The index lookup also decrypts the entry text on first use, so symbolNames[index] is
        // readable below.
        int index = decodeNameIndex(key);
        Object cached = resolvedCache[index];
        // A String here means the slot is still a placeholder; once resolved the Method is cached
        // and later calls skip straight to the final return.
        if (cached instanceof String) {
            String entry = symbolNames[index];
            // Entries are split on character code 8: first the owner's class key in base 36, then
            // the member name, then one base-36 class key per type, each ended by the delimiter.
            int start = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int end = entry.indexOf(8, start);
            String name = entry.substring(start, end);
            // Counts the delimiters after the name, which equals the number of type keys; for an
            // entry of owner A, name run, then keys B and C each followed by the delimiter, the
            // loop finds two and count becomes 2.
            int count = -1;
            int cursor = end;
            do {
                count++;
                cursor++;
            } while ((cursor = entry.indexOf(8, cursor)) > -1);
            int parameterCount;
            // The last type key is the return type, so one fewer than count are parameters; in the
            // example parameterCount is 1.
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            Class returnType = null;
            int position = end + 1;
            // Every parsed class passes through returnType, so after the loop it holds the last
            // key's class, while the first parameterCount classes were also stored as parameters;
            // the example gives parameter B and return C.
            for (int i = 0; i < count; i++) {
                int next = entry.indexOf(8, position);
                returnType = resolveClass(Long.parseLong(entry.substring(position, next), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                position = next + 1;
            }
            // First search: declared methods of the owner and each superclass in turn, matching
            // name, return type and parameter types exactly.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                // Stops after checking java.lang.Object so the walk cannot run past the root.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface or primitive owner, ends this walk after
                // resolving the fixed key.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(224258033691145L);
                    break;
                }
            }
            // Second search: for the owner and each superclass, every directly implemented
            // interface and, recursively, its superinterfaces.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // Here a null superclass does not end the walk; the search continues in the class
                // resolved from the fixed key and ends only once a class named java.lang.Object is
                // reached.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(224258033691145L);
                }
            }
            // Neither search matched, so the failure is reported as an unchecked exception naming
            // owner, return type, name and parameter types, e.g. "NoSuchMethodException in A C
            // run(B)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }

        // Reached only when the slot no longer holds a placeholder, which resolveMethod replaces
        // only with a Method; a Class or Field in this slot would fail the cast.
        return (Method) cached;
    }

    // Decrypts the table entry selected by the key once and returns its index.
    private static int decodeNameIndex(long key) {
        // The top 18 bits of the key give the table slot, which must be below the five-slot length
        // of the tables.
        int index = (int) (key >>> 46);
        // Already decrypted text, or a slot that was resolved without text, needs no further work,
        // so repeated calls are cheap.
        if (symbolNames[index] != null) {
            return index;
        } else {
            Object cached = resolvedCache[index];
            if (!(cached instanceof String)) {
                return index;
            } else {
                int shift;
                // Six bits starting at bit 42 pick one of 64 offsets from the table below; value
                // 63 falls to the default branch.
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        shift = 24;
                        break;
                    case 1:
                        shift = 27;
                        break;
                    case 2:
                        shift = 52;
                        break;
                    case 3:
                        shift = 42;
                        break;
                    case 4:
                        shift = 10;
                        break;
                    case 5:
                        shift = 5;
                        break;
                    case 6:
                        shift = 12;
                        break;
                    case 7:
                        shift = 3;
                        break;
                    case 8:
                        shift = 60;
                        break;
                    case 9:
                        shift = 21;
                        break;
                    case 10:
                        shift = 46;
                        break;
                    case 11:
                        shift = 13;
                        break;
                    case 12:
                        shift = 45;
                        break;
                    case 13:
                        shift = 40;
                        break;
                    case 14:
                        shift = 48;
                        break;
                    case 15:
                        shift = 19;
                        break;
                    case 16:
                        shift = 16;
                        break;
                    case 17:
                        shift = 51;
                        break;
                    case 18:
                        shift = 50;
                        break;
                    case 19:
                        shift = 25;
                        break;
                    case 20:
                        shift = 44;
                        break;
                    case 21:
                        shift = 56;
                        break;
                    case 22:
                        shift = 43;
                        break;
                    case 23:
                        shift = 59;
                        break;
                    case 24:
                        shift = 49;
                        break;
                    case 25:
                        shift = 35;
                        break;
                    case 26:
                        shift = 1;
                        break;
                    case 27:
                        shift = 20;
                        break;
                    case 28:
                        shift = 7;
                        break;
                    case 29:
                        shift = 4;
                        break;
                    case 30:
                        shift = 14;
                        break;
                    case 31:
                        shift = 2;
                        break;
                    case 32:
                        shift = 39;
                        break;
                    case 33:
                        shift = 9;
                        break;
                    case 34:
                        shift = 37;
                        break;
                    case 35:
                        shift = 41;
                        break;
                    case 36:
                        shift = 23;
                        break;
                    case 37:
                        shift = 58;
                        break;
                    case 38:
                        shift = 30;
                        break;
                    case 39:
                        shift = 36;
                        break;
                    case 40:
                        shift = 47;
                        break;
                    case 41:
                        shift = 31;
                        break;
                    case 42:
                        shift = 62;
                        break;
                    case 43:
                        shift = 54;
                        break;
                    case 44:
                        shift = 26;
                        break;
                    case 45:
                        shift = 61;
                        break;
                    case 46:
                        shift = 34;
                        break;
                    case 47:
                        shift = 18;
                        break;
                    case 48:
                        shift = 8;
                        break;
                    case 49:
                        shift = 0;
                        break;
                    case 50:
                        shift = 53;
                        break;
                    case 51:
                        shift = 22;
                        break;
                    case 52:
                        shift = 57;
                        break;
                    case 53:
                        shift = 33;
                        break;
                    case 54:
                        shift = 32;
                        break;
                    case 55:
                        shift = 11;
                        break;
                    case 56:
                        shift = 17;
                        break;
                    case 57:
                        shift = 38;
                        break;
                    case 58:
                        shift = 55;
                        break;
                    case 59:
                        shift = 63;
                        break;
                    case 60:
                        shift = 15;
                        break;
                    case 61:
                        shift = 6;
                        break;
                    case 62:
                        shift = 28;
                        break;
                    default:
                        shift = 29;
                }

                // The low 42 bits hold six 7-bit groups, read from the highest group down; each
                // minus the offset, wrapped into 0..127, becomes one mask value, e.g. a group of 5
                // with offset 24 gives 5 - 24 + 128 = 109.
                int offset = shift;
                int[] mask = new int[6];

                for (int i = 0; i < 6; ++i) {
                    int value = (int) (key >>> 7 * (5 - i) & 127L) - offset;
                    if (value < 0) {
                        value += 128;
                    }

                    mask[i] = value;
                }

                char[] chars = ((String) cached).toCharArray();

                // Characters are XORed with the mask values in turn, repeating every six
                // characters; a zero mask value stops the loop, leaving that character and all
                // later ones unchanged.
                for (int i = 0; i < chars.length; ++i) {
                    int value = mask[i % mask.length];
                    if (value == 0) {
                        break;
                    }

                    chars[i] ^= value;
                }

                // The decrypted text goes into symbolNames while resolvedCache keeps the
                // placeholder, so the resolve methods still see an unresolved slot.
                symbolNames[index] = new String(chars);
                return index;
            }
        }
    }

    /**
     * Searches only the given class's own declared methods, of any access, returning the first in
     * reflection order whose name, return type and parameter list match by identity; inherited
     * methods are reached by the callers' walks.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = type.getDeclaredMethods();
        int length = methods.length;

        for (int i = 0; i < length; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    // Any parameter mismatch breaks out of the labeled block, skipping the return
                    // and moving on to the next candidate.
                    compare: {
                        for (int j = 0; j < parameterCount; ++j) {
                            if (declaredTypes[j] != parameterTypes[j]) {
                                break compare;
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
     * Fills the placeholders that mark slots as unresolved; slot 1 is stored already resolved to
     * the primitive int class with its name set, so neither decryption nor Class.forName runs for
     * it.
     */
    private static void initTables() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        symbolNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // The first character of the name selects the kind of member handle to create.
    private static MethodHandle bindMember(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // Codes 225 and 212 give an instance getter and setter, 242 and 164 a static getter and
        // setter, 78 a virtual method, 246 a static method, and any other code a special
        // invocation.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        MethodHandle handle;
        try {
            if (kind != 225 && kind != 212 && kind != 242 && kind != 164) {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 78) {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 246) {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    // findSpecial uses the declaring class as the special caller, so the lookup
                    // needs private access to it or the lookup throws and the catch below reports
                    // it.
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 225) {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == 212) {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 242) {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }

            // The call site passes the long key as its last argument; dropping a long at that
            // position makes the handle accept and ignore it, so its type lines up with the site
            // type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            StringBuilder message = builder.append(e.getClass().getName()).append(" : ");
            String member;
            if (field != null) {
                member = field.toString();
            } else if (method != null) {
                member = method.toString();
            } else {
                member = " null ";
            }

            message.append(member).append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Both lifecycle hooks are empty overrides, so enabling or disabling this module runs nothing
     * of its own.
     */
    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /**
     * Depth-first search of an interface and its superinterfaces, checking each one's declared
     * methods before descending into its parents.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = type.getInterfaces();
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
    }

    /**
     * Each setting wrapper is created, then given defaults, then all are registered together, with
     * the value provider last, before the overlay is added.
     */
    public LinkedBindingNode() {
        this.ownerConfig = new PriceMarker(HudOverlay.getInstance().durationSetting);
        this.sourceConfig = new PriceMarker(HudOverlay.getInstance().distanceSetting);
        this.settingsStore = new WrappedTextBox(HudOverlay.getInstance().enabledSetting);
        // The badge gets its two strings from separate lookups, each selected by its own id and a
        // shared long key.
        this.setBadge(new TextBadge2(this, decodeString(5626, 287052675785583L), decodeString2(5627, 287052675785583L)));
        this.loaderConfig.applyDefaults(Defaults.SETTING);
        this.ownerConfig.applyDefaults(Defaults.SETTING);
        this.sourceConfig.applyDefaults(Defaults.SETTING);
        this.settingsStore.applyDefaults(Defaults.SETTING);
        // Registers the four setting wrappers and a new value provider in one call, in this order.
        this.addTasks(this.loaderConfig, this.ownerConfig, this.sourceConfig, this.settingsStore, new ValueProvider2(this, Defaults.PROVIDER));
        this.addOverlay(new HudOverlay2(this), new Object[0]);
    }

    /**
     * Matches a declared field of the given class by name and exact type identity; inherited
     * fields are left to the callers' walks.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        int length = fields.length;

        for (int i = 0; i < length; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    @Override
    public String getLabel() {
        // The label is looked up again on every call, through the call site cached in cell 3.
        return decodeString3(5628, 287052675785583L);
    }

    // Links the call site to the resolved member, then performs the first call.
    private static Object invokeBound(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        // The last argument is the boxed long key the site passes through; unboxing fails if that
        // argument is not a Long.
        try {
            MethodHandle handle = bindMember(lookup, site, name, type, (Long) arguments[arguments.length - 1]);
            // Retargeting first means later calls through this site go straight to the bound
            // member instead of back through this method.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has its arguments as an array, so the handle spreads them back
            // into positional form; the array length equals the site's parameter count, long key
            // included.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked ones included, leave this method unchanged
            // without being declared.
            throw rethrow(thrown);
        }
    }

    @Override
    public void loadJson(JsonObject jsonObject) {
        // The parent load runs first so getState already reflects the loaded JSON when it is
        // copied onto the ProgressRing module's middle element.
        super.loadJson(jsonObject);
        ModuleOverlay.getModule(ProgressRing.class).getMiddle().setState(this.getState());
    }

    /**
     * Builds a mutable call site whose starting target collects the call's arguments into an
     * Object[] and passes them, after the lookup, site, name and type, to the static method found
     * by findCollectorHandle.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = findCollectorHandle();
            // asCollector gathers all site arguments, long key included, into one array, and
            // insertArguments binds the four leading values so the handle takes only the site's
            // own parameters.
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
            // explicitCastArguments adapts the Object-typed handle to the exact site type,
            // including primitive and return conversions, so setTarget accepts it.
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            // Setup failures are wrapped with the name and type added for context.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Class.forName runs once per slot on the decrypted name; the Class then replaces the
     * placeholder, and later calls return it straight from the cache.
     */
    private static Class resolveClass(long key) {
        int index = decodeNameIndex(key);
        Object cached = resolvedCache[index];

        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(symbolNames[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Loading failures surface as an unchecked exception carrying only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }

        resolved = (Class) cached;
        return resolved;
    }

    /**
     * Same recursion as findMethodInInterfaces, but for fields matched by name and exact type.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInInterfaces(interfaces[i], name, fieldType);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    // Resolves the field described by an encoded table entry and caches it.
    private static Field resolveField(long key) {
        // Field entries hold the owner's class key, the name and the field type's class key, split
        // on character code 8, with the type key running to the end of the text.
        int index = decodeNameIndex(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String entry = symbolNames[index];
            int start = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            ++start;
            int end = entry.indexOf(8, start);
            String name = entry.substring(start, end);
            ++end;
            Class fieldType = resolveClass(Long.parseLong(entry.substring(end), 36));

            // At each level the class's declared fields are checked first, then its interfaces
            // recursively, before moving to the superclass.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field found = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (found != null) {
                            resolvedCache[index] = found;
                            return found;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a message such as
                // "NoSuchFieldException in A T count".
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                // A null superclass continues the walk in the class resolved from the fixed key
                // instead of stopping.
                if (current == null) {
                    current = resolveClass(224258033691145L);
                }
            }
        }

        return (Field) cached;
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown as is; the
     * RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Both tables are allocated before initTables fills them, inside the static initializer,
        // before any outside call can reach the static methods here.
        resolvedCache = new Object[5];
        symbolNames = new String[5];
        initTables();
    }

    /**
     * Cell 0 caches the call site; the first caller builds it by calling the bootstrap handle with
     * a fresh lookup, a name and the (int, long) to String type, and later callers reuse it; a
     * LinkageError during that is stored too, so later calls throw the same error.
     */
    private static String decodeString(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(findBootstrapHandle(), MethodHandles.lookup(), "", decodeMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call to match the target type exactly, int and long in and
            // String out, which the cast supplies.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target throws, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds a static method of this class with type (Lookup, String, MethodType) returning
     * CallSite; reflective failures are stored as the matching LinkageError and thrown on every
     * get.
     */
    private static MethodHandle findBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LinkedBindingNode.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        // The parameter order matches the arguments Linkage.site receives, so the MethodType sits
        // at index 2 for its type check.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeMethodType() {
        // Signature shared by the string lookup sites: an int id and a long key in, a String out.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same lazy linkage as decodeString but in cell 2, so it gets its own call site.
     */
    private static String decodeString2(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(findBootstrapHandle(), MethodHandles.lookup(), "", decodeMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern again in cell 3, the site getLabel goes through.
     */
    private static String decodeString3(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(findBootstrapHandle(), MethodHandles.lookup(), "", decodeMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4 caches the handle createCallSite installs as a new site's first target, found as a
     * static method of this class with the type from spreadMethodType.
     */
    private static MethodHandle findCollectorHandle() {
        Linkage linked = Linkage.cells.get(4);

        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(LinkedBindingNode.class, "", spreadMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType spreadMethodType() {
        // This parameter list must stay aligned with the four values createCallSite inserts plus
        // the collected argument array.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds each lazily linked value or the linkage error it failed with.
    private static final class Linkage {

        /**
         * Five cells, one per lazily built value: 0, 2 and 3 for string call sites, 1 for the
         * bootstrap handle and 4 for the collector handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        /**
         * Either a value or an error is stored; get gives the error priority.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first finished attempt be stored; a thread
            // that lost the race gets the winner's Linkage from the following get, so all callers
            // share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each call, so a failed linkage is not retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type at arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, calls it,
         * then passes the result through an identity handle for the class at arguments[2], which
         * casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError result;
            if (thrown.getCause() instanceof LinkageError) {
                result = (LinkageError) thrown.getCause();
                return result;
            } else {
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

                // The chained cause is the reflective exception itself when it has no cause, or
                // its own cause otherwise.
                Throwable cause;
                if (thrown.getCause() == null) {
                    cause = thrown;
                } else {
                    cause = thrown.getCause();
                }

                error.initCause(cause);
                result = error;
                return result;
            }
        }

        /**
         * Same unchecked throw as rethrow, so the string and handle lookups can pass checked
         * throwables on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

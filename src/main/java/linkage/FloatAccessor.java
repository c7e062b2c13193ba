/*
 * Reads and writes float values through three Invoker adapters, and resolves reflective classes,
 * fields and methods from encoded long keys for binding into mutable call sites. A key selects a
 * slot in the parallel cachedTargets and cachedNames arrays: decodeCacheIndex deciphers that
 * slot's String once into cachedNames, then resolveClass, resolveField or resolveMethod parse that
 * text, search the type hierarchy and overwrite cachedTargets with the resolved Class, Field or
 * Method. bootstrap gives a MutableCallSite a collecting target, and invokeBootstrap, via
 * resolveHandle, replaces it with a direct handle. The constructor picks which adapters exist from
 * GameVersion.getLevel(), getting their names through siteName helpers whose call sites are
 * memoized in LinkageCell.
 */
package linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FloatAccessor extends DynamicLinker5 {
    /**
     * A String in a slot means the slot is not resolved yet; resolution replaces it with a Class,
     * Field or Method, and any non-String value is returned as already resolved.
     */
    private static final Object[] cachedTargets = new Object[5];
    /**
     * Deciphered text per slot, parallel to cachedTargets; a non-null entry tells decodeCacheIndex
     * the slot has already been deciphered.
     */
    private static final String[] cachedNames = new String[5];
    private final Invoker adapter;
    /**
     * Assigned only when the constructor sees a level below 23, so setValue and setLegacyValue
     * need an instance built under that branch, or they throw NullPointerException.
     */
    private Invoker legacyAdapter;
    /**
     * Assigned in every constructor run, whatever the level.
     */
    private final Invoker fallbackAdapter;

    static {
        // Must run before any key is resolved, because decodeCacheIndex and the resolvers read
        // both cache arrays.
        initCaches();
    }

    // An entry holds the owner class key, the member name, then the parameter and return type keys, separated by '\b'.
    private static Method resolveMethod(long key) {
        // After this call, cachedNames[slot] holds the deciphered entry text that the parsing
        // below depends on.
        int slot = decodeCacheIndex(key);
        Object val = cachedTargets[slot];
        // Only an unresolved slot is parsed; a Method stored by an earlier call skips straight to
        // the cast at the end.
        if (val instanceof String) {
            String[] name1 = cachedNames;
            String stuff = name1[slot];
            // The owner key is the base-36 text before the first '\b' (char 8), and resolveClass
            // resolves it through the same caches.
            int div = (int) stuff.indexOf(8);
            Class this1 = resolveClass(Long.parseLong((String) stuff.substring(0, div), (int) 36));
            int div1 = div + 1;
            int div2 = (int) stuff.indexOf(8, div1);
            String method = stuff.substring(div1, div2);
            // Counts the '\b' separators after the member name; every type key ends with one, so
            // for "owner\bname\bA\bB\bR\b" the loop exits with cont = 3 and pts_count = 2.
            int cont = (int) -1;
            int div3 = div2;
            do {
                cont++;
                div3++;
                div3 = stuff.indexOf(8, div3);
            } while (div3 > -1);
            // The last type key is the return type, so it is left out of the parameter array.
            int pts_count = cont - 1;
            Class[] parameterTypes = new Class[pts_count];
            Class return_this = null;
            int div4 = div2 + 1;
            int i = (int) 0;
            // Each key runs from div4 to the next separator; after the loop, return_this holds the
            // last key's class, the return type, and only the first pts_count keys fill
            // parameterTypes.
            while (i < cont) {
                int div5 = stuff.indexOf(8, div4);
                return_this = resolveClass(Long.parseLong(stuff.substring(div4, div5), 36));
                if (i < pts_count) {
                    parameterTypes[i] = return_this;
                }
                div4 = div5 + 1;
                i++;
            }
            Class this2 = this1;
            // First pass: declared methods of the owner and then each superclass, matched on name,
            // return type and exact parameter classes.
            while (true) {
                Method found = findDeclaredMethod(this2, method, return_this, pts_count, parameterTypes);
                if (found != null) {
                    cachedTargets[slot] = found;
                    return found;
                }
                // Comparing by name ends the walk at Object before getSuperclass would return
                // null.
                if (this2.getName().equals("java.lang.Object"))
                    break;
                this2 = this2.getSuperclass();
                // getSuperclass returns null for an interface owner; the class from the fixed key
                // is assigned and the first pass ends.
                if (this2 == null) {
                    this2 = resolveClass(245924574689626L);
                    break;
                }
            }
            // Second pass: starting again at the owner, interfaces of each class in the chain are
            // searched, recursively by findMethod.
            Class this3 = this1;
            while (true) {
                Class[] interfaces;
                if ((interfaces = this3.getInterfaces()) != null) {
                    for (int i1 = (int) 0; i1 < interfaces.length; i1++) {
                        Method inherited = findMethod(interfaces[i1], method, return_this, pts_count, parameterTypes);
                        if (inherited != null) {
                            cachedTargets[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                if (this3.getName().equals("java.lang.Object"))
                    break;
                this3 = this3.getSuperclass();
                // For an interface owner the walk continues from the class given by the fixed key,
                // so the loop still reaches Object.
                if (this3 == null)
                        this3 = resolveClass(245924574689626L);
            }
            // No match in either pass: the message lists owner, return type, name and parameter
            // types, e.g. "NoSuchMethodException in a.B int m(int, long)".
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(this1.getName()).append(' ').append(return_this.getName()).append(' ').append(method).append('(');
            int index = (int) 0;
            while (index < pts_count) {
                message.append(parameterTypes[index].getName());
                if (++index < pts_count) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        // The cast assumes the key names a method slot; a slot holding a Class or Field throws
        // ClassCastException here.
        return (Method) val;
    }

    /**
     * Scans only methods declared on cl, in the order getDeclaredMethods returns them, and returns
     * the first one whose name, return type and every parameter class match by identity, or null
     * if none does.
     */
    private static Method findDeclaredMethod(Class cl, String name, Class ret, int pcount, Class[] ptypes) {
        Method[] ms = cl.getDeclaredMethods();
        int limit = (int) ms.length;
        int i = (int) 0;
        while (i < limit) {
            Method m = ms[i];
            if (m.getName().equals(name) && m.getReturnType() == ret) {
                Class[] ptypes2 = m.getParameterTypes();
                if (ptypes2.length == pcount) {
                    int i2 = 0;
                    while (true) {
                        if (i2 >= pcount) {
                            return m;
                        }
                        if (ptypes2[i2] != ptypes[i2]) {
                            break;
                        }
                        i2++;
                    }
                }
            }
            i++;
        }
        return null;
    }

    /**
     * Writes n through the legacy adapter, so object must have been built with a level below 23.
     */
    static void setValue(FloatAccessor object, Object methodHandles$Lookup, float n) {
        object.setLegacyValue(methodHandles$Lookup, n);
    }

    /**
     * The initial target collects all call arguments into an Object[] and prefixes the lookup,
     * this site, the name and the type, matching the (Lookup, MutableCallSite, String, MethodType,
     * Object[])Object handle from bootstrapHandle0; explicitCastArguments restores the site's own
     * type so the first call can go through it.
     */
    private static CallSite bootstrap(MethodHandles.Lookup methodHandles$Lookup, String method, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount()), 0, methodHandles$Lookup, mutableCallSite, method, methodType), methodType));
            return mutableCallSite;
        } catch (Exception exception) {
            // Any failure while building the target is reported with the site name and type, the
            // original exception kept as cause.
            throw new RuntimeException("" + " : " + method + " : " + methodType.toString(), exception);
        }
    }

    /**
     * Reads the float through the adapter that every constructor assigns.
     */
    static float getValue(FloatAccessor object, Object a) {
        return object.getAdapterValue(a);
    }

    /**
     * Returns the first field declared on cl with the exact name and type class, or null;
     * inherited fields are not seen here.
     */
    private static Field findDeclaredField(Class cl, String name, Class type) {
        Field[] fs = cl.getDeclaredFields();
        int limit = (int) fs.length;
        int i = (int) 0;
        while (i < limit) {
            Field f = fs[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
            i++;
        }
        return null;
    }

    /**
     * Slots 0, 2, 3 and 4 start as Strings and are therefore unresolved; slot 1 is already
     * resolved to int.class and has preset text, so decodeCacheIndex returns it at once.
     */
    private static void initCaches() {
        Object[] arrobject = cachedTargets;
        arrobject[0] = "";
        arrobject[1] = int.class;
        cachedNames[1] = "java/lang/Integer";
        arrobject[2] = "";
        arrobject[3] = "";
        arrobject[4] = "";
    }

    /**
     * Reads through fallbackAdapter, which every constructor assigns.
     */
    private float getFallbackValue(Object $this) {
        return this.fallbackAdapter.getFloat($this);
    }

    // Takes the slot from the key's top bits and deciphers that slot's stored entry once.
    private static int decodeCacheIndex(long encoded) {
        // The top 18 bits give the slot; it must be 0 to 4 for these arrays, or the next read
        // throws ArrayIndexOutOfBoundsException.
        int index = (int) (encoded >>> 46);
        if (cachedNames[index] != null) {
            return index;
        }
        Object storedValue = cachedTargets[index];
        // A resolved slot needs no text, so nothing is deciphered and cachedNames stays null for
        // it.
        if (!(storedValue instanceof String)) {
            return index;
        }
        // Bits 42 to 47 form a 6-bit selector that the fixed switch maps to an offset; selectors 0
        // to 62 have their own case and 63 takes the default.
        int it = (int) ((encoded >>> 42) & 63L);
        switch (it) {
            case 0:
                it = (int) 30;
                break;
            case 1:
                it = (int) 21;
                break;
            case 2:
                it = (int) 5;
                break;
            case 3:
                it = (int) 7;
                break;
            case 4:
                it = (int) 2;
                break;
            case 5:
                it = (int) 25;
                break;
            case 6:
                it = (int) 28;
                break;
            case 7:
                it = (int) 59;
                break;
            case 8:
                it = (int) 9;
                break;
            case 9:
                it = (int) 6;
                break;
            case 10:
                it = (int) 17;
                break;
            case 11:
                it = (int) 11;
                break;
            case 12:
                it = (int) 51;
                break;
            case 13:
                it = (int) 22;
                break;
            case 14:
                it = (int) 58;
                break;
            case 15:
                it = (int) 0;
                break;
            case 16:
                it = (int) 8;
                break;
            case 17:
                it = (int) 57;
                break;
            case 18:
                it = (int) 47;
                break;
            case 19:
                it = (int) 44;
                break;
            case 20:
                it = (int) 13;
                break;
            case 21:
                it = (int) 43;
                break;
            case 22:
                it = (int) 36;
                break;
            case 23:
                it = (int) 38;
                break;
            case 24:
                it = (int) 35;
                break;
            case 25:
                it = (int) 15;
                break;
            case 26:
                it = (int) 37;
                break;
            case 27:
                it = (int) 40;
                break;
            case 28:
                it = (int) 62;
                break;
            case 29:
                it = (int) 54;
                break;
            case 30:
                it = (int) 24;
                break;
            case 31:
                it = (int) 14;
                break;
            case 32:
                it = (int) 60;
                break;
            case 33:
                it = (int) 49;
                break;
            case 34:
                it = (int) 16;
                break;
            case 35:
                it = (int) 63;
                break;
            case 36:
                it = (int) 48;
                break;
            case 37:
                it = (int) 10;
                break;
            case 38:
                it = (int) 3;
                break;
            case 39:
                it = (int) 53;
                break;
            case 40:
                it = (int) 26;
                break;
            case 41:
                it = (int) 56;
                break;
            case 42:
                it = (int) 55;
                break;
            case 43:
                it = (int) 46;
                break;
            case 44:
                it = (int) 23;
                break;
            case 45:
                it = (int) 19;
                break;
            case 46:
                it = (int) 29;
                break;
            case 47:
                it = (int) 12;
                break;
            case 48:
                it = (int) 34;
                break;
            case 49:
                it = (int) 41;
                break;
            case 50:
                it = (int) 18;
                break;
            case 51:
                it = (int) 52;
                break;
            case 52:
                it = (int) 42;
                break;
            case 53:
                it = (int) 61;
                break;
            case 54:
                it = (int) 32;
                break;
            case 55:
                it = (int) 1;
                break;
            case 56:
                it = (int) 50;
                break;
            case 57:
                it = (int) 27;
                break;
            case 58:
                it = (int) 4;
                break;
            case 59:
                it = (int) 20;
                break;
            case 60:
                it = (int) 45;
                break;
            case 61:
                it = (int) 33;
                break;
            case 62:
                it = (int) 39;
                break;
            default:
                it = (int) 31;
                break;
        }
        int n = it;
        // Six 7-bit groups from bits 0 to 41 of the key, taken from the highest group (shift 35)
        // down to the lowest (shift 0).
        int[] array = new int[6];
        int n2 = 0;
        while (true) {
            if (n2 >= 6) {
                break;
            }
            int keyByte = (int) ((int) (encoded >>> (7 * (5 - n2))) & 0x7F);
            // Subtracts the offset modulo 128, e.g. a group of 3 with offset 5 gives -2 and then
            // 126, so every key value stays within 0 to 127.
            keyByte -= n;
            if (keyByte < 0) {
                keyByte += 128;
            }
            array[n2] = keyByte;
            n2++;
        }
        // Each char is XORed with the keys cyclically (index i % 6); the first zero key stops the
        // loop, leaving that char and all later ones as stored.
        char[] cipher = ((String) storedValue).toCharArray();
        for (int i = (int) 0; i < cipher.length; i++) {
            int k = array[i % array.length];
            if (k == 0) {
                break;
            }
            cipher[i] ^= k;
        }
        // Storing the text makes later calls for this slot return at the first check.
        cachedNames[index] = new String(cipher);
        return index;
    }

    /**
     * objects holds the site's collected arguments, and its last element must be the Long key,
     * matching the trailing long parameter of the call site type.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType methodType, Object[] objects) {
        try {
            MethodHandle methodHandle = resolveHandle(lookup, callSite, methodName, methodType, ((Long)objects[objects.length - 1]).longValue());
            // Retargeting means later calls go straight to the resolved handle instead of coming
            // back here.
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // This first call still needs a result, so the new handle runs once on the collected
            // arguments; the dropped long parameter makes its arity equal to objects.length.
            return methodHandle.asSpreader(Object[].class, objects.length).invoke(objects);
        } catch (Throwable throwable) {
            // Any Throwable, checked ones included, propagates unwrapped through rethrow.
            throw rethrow(throwable);
        }
    }

    /**
     * Reads the float through the adapter assigned by every constructor branch.
     */
    private float getAdapterValue(Object $this) {
        return this.adapter.getFloat($this);
    }

    // The first character of the call site name selects the kind of field or method handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup methodHandles$Lookup, MutableCallSite mutableCallSite, String invokeOp, MethodType methodType, long encoded) {
        char char1 = invokeOp.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle methodHandle;
            // 'R' gives an instance getter, 'z' an instance setter, 'd' a static getter and 'x' a
            // static setter; any other first character resolves a method.
            if (char1 == 'R' || char1 == 'z' || char1 == 'd' || char1 == 'x') {
                field = resolveField(encoded);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                methodHandle = char1 == 'R' ? methodHandles$Lookup.findGetter(declaringClass, name, type) : (char1 == 'z' ? methodHandles$Lookup.findSetter(declaringClass, name, type) : (char1 == 'd' ? methodHandles$Lookup.findStaticGetter(declaringClass, name, type) : methodHandles$Lookup.findStaticSetter(declaringClass, name, type)));
            } else {
                method = resolveMethod(encoded);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                methodHandle = char1 == '\u00de' ? methodHandles$Lookup.findVirtual(declaringClass, methodName, type) : (char1 == '\u00e9' ? methodHandles$Lookup.findStatic(declaringClass, methodName, type) : methodHandles$Lookup.findSpecial(declaringClass, methodName, type, declaringClass));
            }
            // Adds an ignored long at the last position, so the handle accepts the site's trailing
            // key argument; this holds when the member handle takes one parameter fewer than
            // methodType.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            // Names whichever member was resolved before the failure, or " null " if resolution
            // itself failed, followed by the exception text; the exception object is not attached
            // as cause.
            sb.append(exception.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Searches fields declared on cl and then, depth-first, on its interfaces; superclasses are
     * left to resolveField's own walk.
     */
    private static Field findField(Class cl, String name, Class type) {
        Field field;
        if ((field = findDeclaredField(cl, name, type)) != null) {
            return field;
        }
        Class<?>[] interfaces;
        if ((interfaces = cl.getInterfaces()) != null) {
            for (int i = (int) 0; i < interfaces.length; i++) {
                Field inherited;
                if ((inherited = findField(interfaces[i], name, type)) != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * legacyAdapter is null unless the constructor took the level-below-23 branch.
     */
    private void setLegacyValue(Object $this, float value) {
        this.legacyAdapter.setFloat($this, value);
    }

    /**
     * Same search shape as findField: declared methods of cl, then each interface recursively,
     * returning the first match or null.
     */
    private static Method findMethod(Class cl, String name, Class ret, int pcount, Class[] ptypes) {
        Method declared;
        if ((declared = findDeclaredMethod(cl, name, ret, pcount, ptypes)) != null) {
            return declared;
        }
        Class[] interfaces;
        if ((interfaces = cl.getInterfaces()) != null) {
            for (int i = (int) 0; i < interfaces.length; i++) {
                Method inherited;
                if ((inherited = findMethod(interfaces[i], name, ret, pcount, ptypes)) != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Class resolveClass(long encoded) {
        int slot = decodeCacheIndex(encoded);
        Object value = cachedTargets[slot];
        try {
            Class name;
            if (value instanceof String) {
                // Class.forName loads the deciphered name with this class's loader and initializes
                // it; the Class then replaces the String so the load happens once per slot.
                name = Class.forName(cachedNames[slot]);
                cachedTargets[slot] = name;
                return name;
            }
        } catch (Exception e) {
            // Load failures surface as a RuntimeException carrying only the exception's text.
            throw new RuntimeException(e.toString());
        }
        // Reached for an already resolved slot, such as slot 1 with int.class; a slot holding a
        // Field or Method would throw ClassCastException.
        return (Class)value;
    }

    /**
     * Static entry that reads through the fallback adapter.
     */
    static float readFallbackValue(FloatAccessor object, Object v) {
        return object.getFallbackValue(v);
    }

    /**
     * Field entries hold owner key, field name and type key; unlike method entries, the type key
     * runs to the end of the text with no trailing separator.
     */
    private static Field resolveField(long key) {
        int index = decodeCacheIndex(key);
        Object cached = cachedTargets[index];
        if (cached instanceof String) {
            String[] arr = cachedNames;
            String info = arr[index];
            int p1 = (int) info.indexOf(8);
            Class owner = resolveClass(Long.parseLong((String) info.substring(0, p1), (int) 36));
            p1++;
            int p2 = (int) info.indexOf(8, p1);
            String methodName = info.substring(p1, p2);
            p1 = p2 + 1;
            Class cls = resolveClass(Long.parseLong((String) info.substring(p1), 36));
            Class search0 = owner;
            // At each class in the superclass chain, declared fields are checked first, then that
            // class's interfaces through findField; the first hit is cached in the slot.
            while (true) {
                Field field;
                if ((field = findDeclaredField(search0, methodName, cls)) != null) {
                    cachedTargets[index] = field;
                    return field;
                }
                Class[] ifaces;
                if ((ifaces = search0.getInterfaces()) != null) {
                    for (int i = (int) 0; i < ifaces.length; i++) {
                        Field iface;
                        if ((iface = findField(ifaces[i], methodName, cls)) != null) {
                            cachedTargets[index] = iface;
                            return iface;
                        }
                    }
                }
                if (search0.getName().equals("java.lang.Object")) {
                    break;
                }
                search0 = search0.getSuperclass();
                // An interface owner has no superclass, so the walk continues from the class given
                // by the fixed key.
                if (search0 == null)
                    search0 = resolveClass(245924574689626L);
            }
            StringBuffer sb = new StringBuffer();
            // The message lists owner, field type and field name.
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(cls.getName()).append(' ').append(methodName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cached;
    }


    /**
     * With level 23 or above only adapter is created, through siteName0; below it legacyAdapter
     * and adapter come from siteName1 and siteName2 with true as second argument; fallbackAdapter
     * is created in both cases, each from its own id and the same long key.
     */
    public FloatAccessor() {
        super(LinkConfig.DEFAULT_MODE);
        if (GameVersion.getLevel() >= 23) {
            this.adapter = newMethodRef(siteName0(2430, 300125421670054L), false, float.class);
        } else {
            this.legacyAdapter = newMethodRef(siteName1(2431, 300125421670054L), true, float.class);
            this.adapter = newMethodRef(siteName2(2432, 300125421670054L), true, float.class);
        }
        this.fallbackAdapter = newMethodRef(siteName3(2433, 300125421670054L), true, float.class);
    }

    /**
     * The unchecked cast to T lets any Throwable leave without a throws clause; it never returns
     * normally, and the return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Gets the call site from cell 1, creating it on first use through bootstrapHandle1 with an
     * (int, long)String type; a LinkageError during linking is stored in the cell, so every later
     * call rethrows that same error.
     */
    private static String siteName0(int id, long cipherKey) {
        LinkageCell lCell0;
        if ((lCell0=LinkageCell.cells.get(1 )) == null) {
            try {
                lCell0=LinkageCell.keep(1 , LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), (String) "", stringSiteType()), null);
            }
            catch(LinkageError lE0) {
                LinkageError lE1=lE0;
                lCell0=LinkageCell.keep(1 , null, lE1);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which the int and long
            // arguments and the String cast provide.
            return (String)((CallSite)lCell0.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch(Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Memoizes in cell 2 a static method handle of this class with type (Lookup, String,
     * MethodType)CallSite; reflective failures are turned into LinkageErrors by failure and
     * memoized, so the lookup is attempted only once.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell lCell0;
        if ((lCell0=LinkageCell.cells.get(2 )) == null) {
            try {
                lCell0=LinkageCell.keep(2 , MethodHandles.lookup().findStatic(FloatAccessor.class, (String) "", bootstrapType1()), null);
            }
            catch(ReflectiveOperationException rOE0) {
                ReflectiveOperationException rOE1=rOE0;
                lCell0=LinkageCell.keep(2 , null, LinkageCell.failure(rOE1));
            }
            catch(LinkageError lE2) {
                LinkageError lE3=lE2;
                lCell0=LinkageCell.keep(2 , null, lE3);
            }
        }
        return (MethodHandle)lCell0.get();
    }

    /**
     * Builds the (Lookup, String, MethodType)CallSite type that the site bootstrap must have.
     */
    private static MethodType bootstrapType1() {
        Class cipherKey;
        cipherKey=CallSite.class;
        Class lCell0=MethodHandles.Lookup.class;
        MethodType methodType2;
        Class<?>[] arrCls6=new Class[3];
        arrCls6[0]=lCell0;
        arrCls6[1]=String.class;
        arrCls6[2]=MethodType.class;
        methodType2=MethodType.methodType(cipherKey, arrCls6);
        return methodType2;
    }

    /**
     * Builds the (int, long)String type shared by all four siteName call sites.
     */
    private static MethodType stringSiteType() {
        MethodType methodType;
        Class methodName;
        methodName=int.class;
        Class<?>[] arrCls0=new Class[2];
        arrCls0[0]=methodName;
        arrCls0[1]=long.class;
        methodType=MethodType.methodType(String.class, arrCls0);
        return methodType;
    }

    /**
     * Same pattern as siteName0, using cell 3.
     */
    private static String siteName1(int id, long cipherKey) {
        LinkageCell lCell0;
        if ((lCell0=LinkageCell.cells.get(3 )) == null) {
            try {
                lCell0=LinkageCell.keep(3 , LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), (String) "", stringSiteType()), null);
            }
            catch(LinkageError lE0) {
                LinkageError lE1=lE0;
                lCell0=LinkageCell.keep(3 , null, lE1);
            }
        }
        try {
            return (String)((CallSite)lCell0.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch(Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same pattern as siteName0, using cell 4.
     */
    private static String siteName2(int id, long cipherKey) {
        LinkageCell lCell0;
        if ((lCell0=LinkageCell.cells.get(4 )) == null) {
            try {
                lCell0=LinkageCell.keep(4 , LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), (String) "", stringSiteType()), null);
            }
            catch(LinkageError lE0) {
                LinkageError lE1=lE0;
                lCell0=LinkageCell.keep(4 , null, lE1);
            }
        }
        try {
            return (String)((CallSite)lCell0.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch(Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same pattern as siteName0, using cell 5.
     */
    private static String siteName3(int id, long cipherKey) {
        LinkageCell lCell0;
        if ((lCell0=LinkageCell.cells.get(5 )) == null) {
            try {
                lCell0=LinkageCell.keep(5 , LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), (String) "", stringSiteType()), null);
            }
            catch(LinkageError lE0) {
                LinkageError lE1=lE0;
                lCell0=LinkageCell.keep(5 , null, lE1);
            }
        }
        try {
            return (String)((CallSite)lCell0.get()).getTarget().invokeExact(id, cipherKey);
        }
        catch(Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Memoizes in cell 0 the static handle used by bootstrap, with type (Lookup, MutableCallSite,
     * String, MethodType, Object[])Object; failures are memoized the same way as in
     * bootstrapHandle1.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell lCell0;
        if ((lCell0=LinkageCell.cells.get(0 )) == null) {
            try {
                lCell0=LinkageCell.keep(0 , MethodHandles.lookup().findStatic(FloatAccessor.class, (String) "", bootstrapType0()), null);
            }
            catch(ReflectiveOperationException rOE0) {
                ReflectiveOperationException rOE1=rOE0;
                lCell0=LinkageCell.keep(0 , null, LinkageCell.failure(rOE1));
            }
            catch(LinkageError lE2) {
                LinkageError lE3=lE2;
                lCell0=LinkageCell.keep(0 , null, lE3);
            }
        }
        return (MethodHandle)lCell0.get();
    }

    private static MethodType bootstrapType0() {
        Class cipherKey;
        MethodType methodType5;
        cipherKey=Object[].class;
        Class methodName;
        methodName=String.class;
        Class id;
        id=MethodType.class;
        Class<?>[] arrCls5=new Class[5];
        arrCls5[0]=MethodHandles.Lookup.class;
        arrCls5[1]=MutableCallSite.class;
        arrCls5[2]=methodName;
        arrCls5[3]=id;
        arrCls5[4]=cipherKey;
        methodType5=MethodType.methodType(Object.class, arrCls5);
        return methodType5;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one cell per index in a
     * shared six-slot array: 0 and 2 for bootstrap handles, 1 and 3 to 5 for the siteName call
     * sites.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;
        static {
            cells = new AtomicReferenceArray<LinkageCell>(6 );
        }

        LinkageCell(Object value, LinkageError error) {
            super();
            this.value=value;
            this.error=error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            LinkageCell testCell;
            testCell=new LinkageCell(value, error);
            // compareAndSet only succeeds on an empty slot, so when threads race the first stored
            // cell wins and every caller gets that cell back, never its own losing copy.
            LinkageCell.cells.compareAndSet(cell, null, testCell);
            LinkageCell current;
            current=LinkageCell.cells.get(cell);
            return current;
        }

        Object get() {
            // A stored failure is rethrown on each access instead of relinking.
            if(this.error != null) {
                LinkageError lError=this.error;
                throw lError;
            }
            Object value=this.value;
            return value;
        }

        /**
         * args[2] is the requested MethodType, and the returned CallSite must have exactly that
         * target type; Errors pass through unchanged and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object lCell;
            try {
                lCell=bootstrap.invokeWithArguments(args);
                if(!(lCell instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)lCell).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return lCell;
            }
            catch(Error lE) {
                throw lE;
            }
            catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then converts
         * the result to the Class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object invokeWithArguments;
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                invokeWithArguments=bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(invokeWithArguments);
            }
            catch(Error lE) {
                throw lE;
            }
            catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise; a cause
         * that is already a LinkageError is returned as is, and the new error gets the original's
         * cause, or the exception itself, as cause.
         */
        static LinkageError failure(ReflectiveOperationException rOE) {
            LinkageError value;
            Throwable rOECause;
            if(rOE.getCause() instanceof LinkageError) {
                return (LinkageError)rOE.getCause();
            }
            value=new IncompatibleClassChangeError(rOE.getMessage());
            if(rOE instanceof IllegalAccessException) {
                value=new IllegalAccessError(rOE.getMessage());
            }
            if(rOE instanceof NoSuchMethodException) {
                value=new NoSuchMethodError(rOE.getMessage());
            }
            if(rOE instanceof NoSuchFieldException) {
                value=new NoSuchFieldError(rOE.getMessage());
            }
            if(rOE.getCause() != null) {
                rOECause=rOE.getCause();
            } else {
                rOECause=rOE;
            }
            value.initCause(rOECause);
            LinkageError lError=value;
            return lError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used when invoking a linked call site
         * fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}

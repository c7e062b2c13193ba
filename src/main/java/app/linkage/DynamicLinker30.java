/*
 * Links fields and methods at run time through method handles, and builds type descriptor strings.
 * bootstrap gives each dynamic call site a MutableCallSite that first routes into dispatchCall;
 * that reads a long key from the last argument, resolves a Field or Method from it and retargets
 * the site, so later calls through that site go straight to the member. Keys pick a slot in the
 * shared cache and decodedStrings arrays: decodeIndex fills the string slot once, and
 * resolveClass, resolveMethod and resolveField then swap the cache entry for the loaded Class,
 * Method or Field. The static initializer runs initTables first and fills primitiveDescriptors
 * from call sites that are linked lazily and kept in CallSiteLinkage cells. The remaining public
 * helpers inspect or log the current thread's stack.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import app.linkage.Cell;
import app.linkage.GameException;
import app.linkage.MethodInvoker;
import app.linkage.ModuleInfo;
import app.linkage.AppContext2;

/**
 * All members are static and the class keeps no per-instance state; every table below is shared by
 * all callers.
 */
public class DynamicLinker30 {

    /**
     * Each slot holds either a String not yet resolved or the Class, Method or Field it resolved
     * to. Keys select a slot through their top bits (encoded >>> 46), so only keys whose index is
     * below 8 can be looked up here.
     */
    private static final Object[] cache = new Object[8];

    /**
     * Runs parallel to cache; a non-null entry means decodeIndex will return at once for that
     * slot.
     */
    private static final String[] decodedStrings = new String[8];
    /**
     * Maps each primitive type, void, and each one-dimensional primitive array type to its
     * descriptor string; typeDescriptor checks it before falling back to a call site.
     */
    private static final Map<Class, String> primitiveDescriptors;

        /**
         * Sets the starting contents of both slot tables; it must run before any key is resolved,
         * because decodeIndex and the resolve methods read these slots.
         */
        private static void initTables() {
            cache[0] = "";
            cache[1] = "";
            cache[2] = "";
            cache[3] = int.class;
            // With this string present decodeIndex returns early for slot 3, and because cache[3]
            // already holds int.class, resolveClass returns that Class without calling
            // Class.forName.
            decodedStrings[3] = "java/lang/Integer";
            cache[4] = "";
            cache[5] = "";
            cache[6] = "";
            cache[7] = "";
        }

    /**
     * Holder for an array of Cell objects that is set and read only through the accessors below.
     */
    private static Cell[] bootstrapArgs;

    static {
        // Runs before the map is built so both slot tables are filled when class initialization
        // ends.
        initTables();
        primitiveDescriptors = new HashMap<>();
        // Each value comes from a separate lazily linked call site invoked with a tag and a shared
        // seed; the tags for this map run from 5928 to 5944, one per entry.
        primitiveDescriptors.put(boolean.class, decodeString0(5928, 500343984334358L));
        primitiveDescriptors.put(byte.class, decodeString1(5929, 500343984334358L));
        primitiveDescriptors.put(char.class, decodeString2(5930, 500343984334358L));
        primitiveDescriptors.put(short.class, decodeString3(5931, 500343984334358L));
        primitiveDescriptors.put(int.class, decodeString4(5932, 500343984334358L));
        primitiveDescriptors.put(long.class, decodeString5(5933, 500343984334358L));
        primitiveDescriptors.put(float.class, decodeString6(5934, 500343984334358L));
        primitiveDescriptors.put(double.class, decodeString7(5935, 500343984334358L));
        primitiveDescriptors.put(void.class, decodeString8(5936, 500343984334358L));
        primitiveDescriptors.put(boolean[].class, decodeString9(5937, 500343984334358L));
        primitiveDescriptors.put(byte[].class, decodeString10(5938, 500343984334358L));
        primitiveDescriptors.put(char[].class, decodeString11(5939, 500343984334358L));
        // Resets the Cell holder to null in the middle of class initialization; the entries after
        // it are unaffected.
        setBootstrapArgs((Cell[]) null);
        primitiveDescriptors.put(short[].class, decodeString12(5940, 500343984334358L));
        primitiveDescriptors.put(int[].class, decodeString13(5941, 500343984334358L));
        primitiveDescriptors.put(long[].class, decodeString14(5942, 500343984334358L));
        primitiveDescriptors.put(float[].class, decodeString15(5943, 500343984334358L));
        primitiveDescriptors.put(double[].class, decodeString16(5944, 500343984334358L));
    }

        /**
         * Hands the current thread, the invoker's id and the expected depth to ModuleInfo.gtcf and
         * returns its answer unchanged.
         */
        public static boolean checkFrame(MethodInvoker invoker, int expectedDepth) {
            return ModuleInfo.gtcf(Thread.currentThread(), invoker.getId(), expectedDepth);
        }

        /**
         * Replaces the shared array wholesale; no copy is taken, so later changes to the passed
         * array are visible through getBootstrapArgs.
         */
        public static void setBootstrapArgs(Cell[] args) {
            bootstrapArgs = args;
        }

        /**
         * Returns the same array reference that was last stored, null right after class
         * initialization.
         */
        public static Cell[] getBootstrapArgs() {
            return bootstrapArgs;
        }

        /**
         * Returns the fault itself, so each "throw wrapFault(fault)" rethrows the same
         * GameException with its stack trace intact.
         */
        private static GameException wrapFault(GameException fault) {
            return fault;
        }

        // Decodes the cached string at the index held in the top bits of the key, once.
        private static int decodeIndex(long encoded) {
            // The unsigned shift keeps bits 46 to 63 as the slot number; for example a key equal
            // to 3L << 46 selects slot 3, while a key with a high bit set gives an index far past
            // the tables and throws.
            int index = (int) (encoded >>> 46);
            // A filled entry means this slot was already processed, so each slot's string is
            // transformed at most once.
            if (decodedStrings[index] != null) {
                return index;
            }
            Object cached = cache[index];
            // A slot already holding a resolved Class, Method or Field needs no string work, so
            // the index is returned as is.
            if (!(cached instanceof String)) {
                return index;
            }
            // The six bits at positions 42 to 47 choose a base; positions 46 and 47 are shared
            // with the slot number. Each 6-bit value maps to a distinct base in 0..63, with
            // default covering 63.
            int base = switch ((int) ((encoded >>> 42) & 63)) {
                case 0 -> 25;
                case 1 -> 32;
                case 2 -> 49;
                case 3 -> 22;
                case 4 -> 9;
                case 5 -> 58;
                case 6 -> 12;
                case 7 -> 39;
                case 8 -> 14;
                case 9 -> 51;
                case 10 -> 27;
                case 11 -> 42;
                case 12 -> 7;
                case 13 -> 53;
                case 14 -> 45;
                case 15 -> 47;
                case 16 -> 10;
                case 17 -> 20;
                case 18 -> 48;
                case 19 -> 31;
                case 20 -> 16;
                case 21 -> 36;
                case 22 -> 3;
                case 23 -> 23;
                case 24 -> 63;
                case 25 -> 34;
                case 26 -> 57;
                case 27 -> 0;
                case 28 -> 2;
                case 29 -> 5;
                case 30 -> 56;
                case 31 -> 35;
                case 32 -> 43;
                case 33 -> 28;
                case 34 -> 50;
                case 35 -> 19;
                case 36 -> 17;
                case 37 -> 38;
                case 38 -> 41;
                case 39 -> 11;
                case 40 -> 46;
                case 41 -> 18;
                case 42 -> 33;
                case 43 -> 60;
                case 44 -> 54;
                case 45 -> 61;
                case 46 -> 44;
                case 47 -> 62;
                case 48 -> 59;
                case 49 -> 37;
                case 50 -> 26;
                case 51 -> 24;
                case 52 -> 4;
                case 53 -> 55;
                case 54 -> 15;
                case 55 -> 6;
                case 56 -> 8;
                case 57 -> 30;
                case 58 -> 21;
                case 59 -> 1;
                case 60 -> 29;
                case 61 -> 52;
                case 62 -> 13;
                default -> 40;
            };
            // Splits the low 42 bits into six 7-bit groups, most significant first: i = 0 reads
            // bits 35 to 41 and i = 5 reads bits 0 to 6. Each offset is the group minus the base,
            // wrapped into 0..127; for instance a group of 10 with a base of 22 gives -12, then
            // 116.
            int[] offsets = new int[6];
            for (int i = 0; i < 6; i++) {
                int sevenBits = (int) ((encoded >>> (7 * (5 - i))) & 0x7F);
                int offset = sevenBits - base;
                if (offset < 0) offset += 128;
                offsets[i] = offset;
            }
            char[] chars = ((String) cached).toCharArray();
            // Each char is XORed with the offsets in turn, cycling every six chars. The first zero
            // offset ends the loop and leaves the rest untouched; if offsets[2] is 0, only chars 0
            // and 1 change.
            for (int i = 0; i < chars.length; i++) {
                int offset = offsets[i % offsets.length];
                if (offset == 0) {
                    break;
                }
                chars[i] ^= offset;
            }
            // Only decodedStrings gets the result; cache keeps the raw string until a resolve
            // method replaces it with the loaded object.
            decodedStrings[index] = new String(chars);
            return index;
        }

    /**
     * Joins a string from one call site with a string derived from componentType through another,
     * then passes the result to loadClass17, whose call site yields the Class returned.
     */
    public static Class arrayClassOf(Class componentType) {
            String descriptor = decodeString18(5927, 500343984334358L) + decodeTypeString19(componentType, 369299113831337L);
            return loadClass17(descriptor, 478483473441935L);
        }

    /**
     * Appends an opening string, then each parameter's typeDescriptor in the given order, then a
     * separating string and finally the return type's descriptor. With no parameter types only the
     * two fixed strings and the return descriptor remain.
     */
    public static String buildDescriptor(Class returnType, Class... paramTypes) {
            StringBuilder sb = new StringBuilder();
            sb.append(decodeString20(5925, 500343984334358L));
            for (Class pt : paramTypes) {
                sb.append(typeDescriptor(pt));
            }
            sb.append(decodeString21(5926, 500343984334358L));
            sb.append(typeDescriptor(returnType));
            return sb.toString();
        }

    /**
     * Builds the site with type mType and a first target that funnels every call into the dispatch
     * handle. The lookup, the site, indyDesc and mType are bound in front, and the call's own
     * arguments are collected into one Object[].
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String indyDesc, MethodType mType) {
            MutableCallSite csite = new MutableCallSite(mType);
            try {
                // asCollector packs all mType.parameterCount() call arguments into the array,
                // insertArguments binds the four leading values, and explicitCastArguments
                // converts the Object result and arguments back to mType's exact types.
                csite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                        .asCollector(Object[].class, mType.parameterCount()), 0, caller, csite, indyDesc, mType), mType));
                return csite;
            } catch (Exception e) {
                // Any failure while building the target is reported with indyDesc and mType in the
                // message and the original exception as cause.
                throw new RuntimeException("" + "" + indyDesc + "" + mType.toString(), e);
            }
        }

    // The last argument is the encoded key of the member to link.
    private static Object dispatchCall(MethodHandles.Lookup caller, MutableCallSite csite, String indyDesc, MethodType mType, Object[] encodedArgs) {
            try {
                // The key must arrive as a boxed Long in the last position; anything else fails
                // the cast and is passed on by rethrow.
                long encoded = ((Long) encodedArgs[encodedArgs.length - 1]).longValue();
                MethodHandle handle = resolveHandle(caller, csite, indyDesc, mType, encoded);
                // The site is retargeted before the member is first called, so later calls through
                // this site skip dispatchCall and resolution entirely and still pass the key,
                // which the new target ignores.
                csite.setTarget(MethodHandles.explicitCastArguments(handle, mType));
                // asSpreader unpacks every collected argument, the key included, onto the resolved
                // handle, whose trailing long parameter drops the key.
                Object result = handle.asSpreader(Object[].class, encodedArgs.length).invoke(encodedArgs);
                return result;
            } catch (Throwable t) {
                // The original throwable is thrown again unwrapped, whether checked or not.
                throw rethrow(t);
            }
        }

        private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite csite, String indyDesc, MethodType mType, long encoded) {
            // The first char of indyDesc picks the operation: the char values 224, 'y', 238 and
            // 214 select instance get, instance set, static get and static set, 'z' selects a
            // virtual call, 163 a static call, and any other char a special call.
            char kind = indyDesc.charAt(0);
            boolean isField = kind == 224 || kind == 'y' || kind == 238 || kind == 214;
            java.lang.reflect.Field field = null;
            java.lang.reflect.Method method = null;
            try {
                if (isField) {
                    // The field is resolved and cached by key before the lookup, so a failing
                    // lookup still leaves the Field in its cache slot.
                    field = resolveField(encoded);
                    Class<?> fieldCls = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class<?> fieldType = field.getType();
                    MethodHandle targetHandle;
                    if (kind == 224) {
                        targetHandle = caller.findGetter(fieldCls, fieldName, fieldType);
                    } else if (kind == 'y') {
                        targetHandle = caller.findSetter(fieldCls, fieldName, fieldType);
                    } else if (kind == 238) {
                        targetHandle = caller.findStaticGetter(fieldCls, fieldName, fieldType);
                    } else {
                        targetHandle = caller.findStaticSetter(fieldCls, fieldName, fieldType);
                    }
                    // Adds an ignored long at the last position of the call site's type, so the
                    // key argument the site always passes is accepted and discarded.
                    return MethodHandles.dropArguments(targetHandle, mType.parameterCount() - 1, long.class);
                } else {
                    // Resolution happens first so that the message below can name the method if
                    // the handle lookup fails.
                    method = resolveMethod(encoded);
                    Class<?> methodCls = method.getDeclaringClass();
                    String methodName = method.getName();
                    // Building the type from the reflected signature makes the lookup hit exactly
                    // the overload that resolveMethod matched.
                    MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    MethodHandle targetHandle;
                    if (kind == 'z') {
                        targetHandle = caller.findVirtual(methodCls, methodName, mt);
                    } else if (kind == 163) {
                        targetHandle = caller.findStatic(methodCls, methodName, mt);
                    } else {
                        // findSpecial uses the declaring class as the special caller, so the
                        // lookup must be allowed that access or the resulting exception is caught
                        // below.
                        targetHandle = caller.findSpecial(methodCls, methodName, mt, methodCls);
                    }
                    return MethodHandles.dropArguments(targetHandle, mType.parameterCount() - 1, long.class);
                }
            } catch (Exception e) {
                // Every lookup failure becomes a RuntimeException carrying the exception's class
                // name, the member text (" null " when resolution itself failed) and the exception
                // text; the original exception survives only as text.
                throw new RuntimeException("" + e.getClass().getName() + "" + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + "" + e.toString());
            }
        }

    /**
     * The first call per slot loads the class named by the transformed string and stores the Class
     * in cache; later calls return that stored Class directly.
     */
    private static Class resolveClass(long encoded) {
            int idx = decodeIndex(encoded);
            Object val = cache[idx];
            try {
                if (val instanceof String) {
                    // Class.forName uses this class's defining loader and initializes the loaded
                    // class.
                    Class clazz = Class.forName(decodedStrings[idx]);
                    cache[idx] = clazz;
                    return clazz;
                }
            } catch (Exception e) {
                // A load failure is rethrown with only its text; a slot already holding a Method
                // or Field fails the cast below instead.
                throw new RuntimeException(e.toString());
            }

            return (Class) val;
        }

    /**
     * The first call per slot parses the slot's string, finds a method whose name, return type and
     * parameter types all match exactly, and caches the Method; later calls return the cached
     * Method.
     */
    private static Method resolveMethod(long encoded) {
            int idx = decodeIndex(encoded);
            Object val = cache[idx];
            if (val instanceof String) {
                // Owner, name, then the parameter types and the return type, each ending with '\b'.
                String blob = decodedStrings[idx];
                int first = blob.indexOf('\b');
                // The owner's key is written in base 36 and resolved through the same slot tables,
                // so the owner's slot may be loaded as a side effect.
                Class ownerCls = resolveClass(Long.parseLong(blob.substring(0, first), 36));
                int sec = blob.indexOf('\b', first + 1);
                String methodName = blob.substring(first + 1, sec);
                // Counts the '\b' separators after the name. Starting at -1 and counting once more
                // when indexOf returns -1 (acc becomes 0) gives the exact total: for the tail
                // "k1\bk2\b" the count ends at 2, one parameter and one return type.
                int count = -1;
                int acc = sec + 1;
                do {
                    acc = blob.indexOf('\b', acc) + 1;
                    count++;
                } while (acc > 0);
                // The last listed type is the return type, so parameters are one fewer than the
                // count; a tail with no types at all would make this length -1 and throw.
                Class[] paramTypes = new Class[count - 1];
                Class returnType = null;
                int pos = sec + 1;
                // Every listed key is resolved in order; each value is stored as a parameter until
                // the array is full, and the last one stays in returnType.
                for (int k = 0; k < count; k++) {
                    int nextPos = blob.indexOf('\b', pos);
                    returnType = resolveClass(Long.parseLong(blob.substring(pos, nextPos), 36));
                    if (k < paramTypes.length) {
                        paramTypes[k] = returnType;
                    }
                    pos = nextPos + 1;
                }
                // First pass: methods declared on the owner, then on each superclass up to the
                // class named java.lang.Object. Matching is by identity of types, so a subtype or
                // boxed type never matches.
                Class curr = ownerCls;
                while (true) {
                    Method found = findDeclaredMethod(curr, methodName, returnType, paramTypes.length, paramTypes);
                    if (found != null) {
                        cache[idx] = found;
                        return found;
                    }
                    if (curr.getName().equals("java.lang.Object")) {
                        break;
                    }
                    curr = curr.getSuperclass();
                    // A null superclass (an interface or primitive owner) switches to the class of
                    // a fixed key and ends this pass.
                    if (curr == null) {
                        curr = resolveClass(345617233759693L);
                        break;
                    }
                }
                // Second pass: the interfaces of the owner and of each superclass, each searched
                // with its own superinterfaces, in declaration order; the first match wins.
                curr = ownerCls;
                while (true) {
                    Class[] ifaces = curr.getInterfaces();
                    if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; i++) {
                            Method found = findMethodInHierarchy(ifaces[i], methodName, returnType, paramTypes.length, paramTypes);
                            if (found != null) {
                                cache[idx] = found;
                                return found;
                            }
                        }
                    }
                    if (curr.getName().equals("java.lang.Object")) {
                        break;
                    }
                    curr = curr.getSuperclass();
                    if (curr == null) {
                        // Here the walk continues from the fixed-key class; it stops only when it
                        // reaches a class named java.lang.Object.
                        curr = resolveClass(345617233759693L);
                    }
                }
                // Reaching this point means neither pass matched; the message lists owner, return
                // type, name and parameter type names.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(ownerCls.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
                for (int k = 0; k < paramTypes.length; k++) {
                    sb.append(paramTypes[k].getName());
                    if (k + 1 < paramTypes.length) {
                        sb.append("");
                    }
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            } else {
                // A cached Method is returned directly; a slot holding a Class or Field fails this
                // cast.
                return (Method) val;
            }
        }

    /**
     * Same slot caching as resolveMethod, but the string holds the owner key, the field name and
     * the field type key, with no separator after the type key.
     */
    private static Field resolveField(long encoded) {
            int idx = decodeIndex(encoded);
            Object val = cache[idx];
            if (val instanceof String) {
                String blob = decodedStrings[idx];
                int first = blob.indexOf('\b');
                Class ownerCls = resolveClass(Long.parseLong(blob.substring(0, first), 36));
                int second = first + 1;
                int third = blob.indexOf('\b', second);
                String fieldName = blob.substring(second, third);
                int fourthPos = third + 1;
                // Everything after the second separator is read as the type key, so the string
                // must end right after it.
                Class fieldType = resolveClass(Long.parseLong(blob.substring(fourthPos), 36));
                Class curr = ownerCls;
                // For each class from the owner upward: its declared fields, then its interfaces
                // and their superinterfaces, then its superclass. Name and type must both match
                // exactly.
                while (true) {
                    java.lang.reflect.Field f = findDeclaredField(curr, fieldName, fieldType);
                    if (f != null) {
                        cache[idx] = f;
                        return f;
                    }
                    Class[] ifaces = curr.getInterfaces();
                    if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; i++) {
                            f = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                            if (f != null) {
                                cache[idx] = f;
                                return f;
                            }
                        }
                    }
                    if (curr.getName().equals("java.lang.Object")) {
                        break;
                    }
                    curr = curr.getSuperclass();
                    // For an interface owner the walk moves on to the fixed-key class and
                    // continues until a class named java.lang.Object is reached.
                    if (curr == null) {
                        curr = resolveClass(345617233759693L);
                    }
                }
                // The whole chain was searched without a match; the message names owner, field
                // type and field name.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(ownerCls.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            } else {
                return (Field) val;
            }
        }

    /**
     * Writes an empty line, one line per frame of the current thread's stack, and another empty
     * line through AppContext2.e.
     */
    public static void dumpStackTrace() {
            AppContext2.e("");
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (StackTraceElement elem : elements) {
                AppContext2.e(elem.toString());
            }
            AppContext2.e("");
        }

    /**
     * Primitives, void and the listed primitive arrays come from the map; every other class,
     * object arrays included, goes through the fallback call site with the class and a fixed seed.
     */
    public static String typeDescriptor(Class cls) {
            try {
                if (primitiveDescriptors.containsKey(cls)) {
                    return primitiveDescriptors.get(cls);
                }
            } catch (GameException fault) {
                throw wrapFault(fault);
            }
            return decodeTypeString22(cls, 369299113831337L);
        }

    /**
     * Returns true when some frame on the current stack belongs to clsName and, unless methodName
     * is null, runs a method of that name; a null clsName returns false at once.
     */
    public static boolean isCalledFrom(String clsName, String methodName) {
            try {
                if (clsName == null) return false;
            } catch (GameException fault) {
                throw wrapFault(fault);
            }
            for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
                String ec = elem.getClassName();
                String em = elem.getMethodName();
                try {
                    // Names are compared exactly, so overloaded methods of the same name all count
                    // as a match.
                    if (ec.equals(clsName)) {
                        if (methodName == null || em.equals(methodName)) {
                            return true;
                        }
                    }
                } catch (GameException fault) {
                    throw wrapFault(fault);
                }
            }
            return false;
        }

    /**
     * Returns the method name at position frameIndex in the current stack array, position 0 being
     * the first element returned. An index that is negative or beyond the stack returns an empty
     * string; for example 2 gives the third element's method name.
     */
    public static String callerNameAt(int frameIndex) {
            int idx = 0;
            for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
                try {
                    if (idx == frameIndex) {
                        return elem.getMethodName();
                    }
                } catch (GameException fault) {
                    throw wrapFault(fault);
                }
                idx++;
            }
            return "";
        }

    /**
     * Looks only at fields declared by cls itself; the type must be the identical Class, not a
     * subtype. Returns null when none match.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
            Field[] fields = cls.getDeclaredFields();
            for (Field f : fields) {
                if (f.getName().equals(name) && f.getType() == type) {
                    return f;
                }
            }
            return null;
        }

    /**
     * Checks cls, then each of its interfaces in declared order, recursing depth-first; the first
     * match found is returned, null if none.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
            Field f = findDeclaredField(cls, name, type);
            if (f != null) return f;
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    f = findFieldInHierarchy(ifaces[i], name, type);
                    if (f != null) return f;
                }
            }
            return null;
        }

    /**
     * Looks only at methods declared by cls. pCount must equal pTypes.length, since it bounds both
     * the length check and the loop. Return type and each parameter must be the identical Class,
     * which also tells apart methods that differ only in return type.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int pCount, Class[] pTypes) {
            Method[] methods = cls.getDeclaredMethods();
            for (Method m : methods) {
                if (!m.getName().equals(name)) continue;
                if (m.getReturnType() != retType) continue;
                Class[] mParams = m.getParameterTypes();
                if (mParams.length != pCount) continue;
                boolean match = true;
                for (int j = 0; j < pCount; j++) {
                    if (mParams[j] != pTypes[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) return m;
            }
            return null;
        }

    /**
     * Same depth-first order as findFieldInHierarchy: cls first, then each superinterface and its
     * own superinterfaces.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class retType, int pCount, Class[] pTypes) {
            Method m = findDeclaredMethod(cls, name, retType, pCount, pTypes);
            if (m != null) return m;
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    m = findMethodInHierarchy(ifaces[i], name, retType, pCount, pTypes);
                    if (m != null) return m;
                }
            }
            return null;
        }

        /**
         * The unchecked cast lets any Throwable leave without a throws clause for checked types;
         * the RuntimeException return type only lets callers write "throw rethrow(t)", and the
         * method never returns normally.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * On first use links cell 0 by calling the bootstrap handle with a lookup, an empty name
         * and the (int, long) to String type; a LinkageError is stored in the cell and thrown
         * again on every later call. Then calls the site's target with tag and seed; it supplies
         * the boolean entry.
         */
        private static String decodeString0(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(0, null, error);
                }
            }
            try {
                // invokeExact needs the call's static types to be (int, long)String exactly; the
                // String cast and primitive arguments give that, and createSite has already
                // checked the target type.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 1 holds the static handle that every lazy site above is linked through. A failed
         * lookup is turned into a LinkageError and cached, so each later call fails the same way.
         */
        private static MethodHandle bootstrapHandle() {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker30.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(error));
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Lookup, name and type, returning CallSite: the shape a call-site bootstrap takes.
         */
        private static MethodType bootstrapType() {
            Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        /**
         * The type of all the tag and seed call sites: an int and a long in, a String out.
         */
        private static MethodType decodeType() {
            Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
            return MethodType.methodType(String.class, parameters);
        }

        /**
         * Cell 2, same pattern as decodeString0; supplies the byte entry.
         */
        private static String decodeString1(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(2, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 3, same pattern; supplies the char entry.
         */
        private static String decodeString2(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(3, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 4, same pattern; supplies the short entry.
         */
        private static String decodeString3(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(4, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 5, same pattern; supplies the int entry.
         */
        private static String decodeString4(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(5, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(5, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 6, same pattern; supplies the long entry.
         */
        private static String decodeString5(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(6, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(6, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 7, same pattern; supplies the float entry.
         */
        private static String decodeString6(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(7, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(7, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 8, same pattern; supplies the double entry.
         */
        private static String decodeString7(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(8, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(8, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 9, same pattern; supplies the void entry.
         */
        private static String decodeString8(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(9, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(9, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 10, same pattern; supplies the boolean[] entry.
         */
        private static String decodeString9(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(10, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(10, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 11, same pattern; supplies the byte[] entry.
         */
        private static String decodeString10(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(11, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(11, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 12, same pattern; supplies the char[] entry.
         */
        private static String decodeString11(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(12, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(12, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 13, same pattern; supplies the short[] entry, the first put after the holder is
         * reset.
         */
        private static String decodeString12(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(13, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(13, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 14, same pattern; supplies the int[] entry.
         */
        private static String decodeString13(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(14, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(14, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 15, same pattern; supplies the long[] entry.
         */
        private static String decodeString14(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(15, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(15, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 16, same pattern; supplies the float[] entry.
         */
        private static String decodeString15(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(16, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(16, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 17, same pattern; supplies the double[] entry, the last one in the map.
         */
        private static String decodeString16(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(17, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(17, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 18 holds the static handle bootstrap wraps; its type matches dispatchCall's
         * signature, and failures are cached like those of bootstrapHandle.
         */
        private static MethodHandle dispatchHandle() {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(18, MethodHandles.lookup().findStatic(DynamicLinker30.class, "", dispatchType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = CallSiteLinkage.keep(18, null, CallSiteLinkage.toLinkageError(error));
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(18, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Lookup, call site, name, site type and the collected argument array, returning Object.
         */
        private static MethodType dispatchType() {
            Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Cell 19, linked with a (String, long) to Class type; arrayClassOf is its only caller.
         */
        private static Class loadClass17(String descriptor, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(19, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", loadClassType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(19, null, error);
                }
            }
            try {
                return (Class) ((CallSite) linked.get()).getTarget().invokeExact(descriptor, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * The type of the class-loading site: a String and a long in, a Class out.
         */
        private static MethodType loadClassType() {
            Class[] parameters = new Class[]{String.class, Long.TYPE};
            return MethodType.methodType(Class.class, parameters);
        }

        /**
         * Cell 20, tag and seed pattern; supplies the leading string of arrayClassOf.
         */
        private static String decodeString18(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(20, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(20, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 21, linked with a (Class, long) to String type; arrayClassOf passes the component
         * type here.
         */
        private static String decodeTypeString19(Class cls, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(21, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", typeStringType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(21, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(cls, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * The type shared by the two class-to-string sites, cells 21 and 24.
         */
        private static MethodType typeStringType() {
            Class[] parameters = new Class[]{Class.class, Long.TYPE};
            return MethodType.methodType(String.class, parameters);
        }

        /**
         * Cell 22; supplies the string buildDescriptor writes before the parameters.
         */
        private static String decodeString20(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(22, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(22, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 23; supplies the string buildDescriptor writes between parameters and return type.
         */
        private static String decodeString21(int tag, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(23, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(23, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

        /**
         * Cell 24, class-to-string type; typeDescriptor uses it for any class missing from the
         * map.
         */
        private static String decodeTypeString22(Class cls, long seed) {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(24, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", typeStringType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(24, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(cls, seed);
            } catch (Throwable thrown) {
                throw CallSiteLinkage.passThrow(thrown);
            }
        }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on use.
    private static final class CallSiteLinkage {
        /**
         * Twenty-five cells, indexes 0 to 24, each used by exactly one of the methods above; a
         * null cell means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(25);
        /**
         * The linked CallSite or MethodHandle; meaningful only when error is null.
         */
        final Object value;
        /**
         * A stored linkage failure; when set, get throws it on every use instead of trying to link
         * again.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Installs the entry only if the cell is still empty and then returns whatever the cell
         * holds, so threads that race all use the first stored entry, even when that entry is an
         * error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error if there is one, otherwise returns the value for the caller to
         * cast.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]; Errors pass through unchanged and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters, then passes
         * its result through an identity handle for the class in args[2], which converts the value
         * to that type.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // The generic invoke adapts the bootstrap's result to the class in args[2]; a
                    // value of another type fails here and is wrapped as a BootstrapMethodError
                    // below.
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as it is. Otherwise the error type follows the exception:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError and anything else
         * IncompatibleClassChangeError, with the cause (or the exception itself) attached.
         */
        static LinkageError toLinkageError(ReflectiveOperationException throwable) {
            LinkageError result;
            if (throwable.getCause() instanceof LinkageError) {
                result = (LinkageError)throwable.getCause();
            } else {
                result = new IncompatibleClassChangeError(throwable.getMessage());
                if (throwable instanceof IllegalAccessException) {
                    result = new IllegalAccessError(throwable.getMessage());
                }

                if (throwable instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(throwable.getMessage());
                }

                if (throwable instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(throwable.getMessage());
                }

                ((LinkageError)result).initCause((Throwable)(throwable.getCause() == null ? throwable : throwable.getCause()));
            }

            return (LinkageError)result;
        }

        /**
         * Same unchecked-throw idiom as rethrow, used by every call-site method to pass on
         * whatever the target throws.
         */
        static <T extends Throwable> RuntimeException passThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

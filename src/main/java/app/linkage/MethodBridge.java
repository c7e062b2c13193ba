/*
 * Builds version-dependent handles to members of game classes and resolves those members lazily
 * through call sites linked at first use. The constructor gets each member name from a stringSite
 * method, then creates six double getters, a six-double constructor handle and whichever transform
 * and test handles the running game version supports. The public and static call methods forward
 * to those handles. Each stringSite method links its CallSite once through Linkage, whose cells
 * keep either the linked value or the LinkageError that linking raised. Member call sites made by
 * bootstrapSite start at bootstrapCall, which reads the trailing long key, resolves the field or
 * method it selects through decodeIndex, resolveClass and the reflective searches, and then
 * rebinds the site to a direct handle.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MethodBridge extends LinkBase {

    public final Invoker thirdValue;
    /**
     * Assigned only when GameVersion.current() is below 23, so it is null on newer versions and
     * transformLegacy would throw NullPointerException there.
     */
    private MethodInvoker legacyTripleTransform;
    private final MethodInvoker constructorHandle;
    /**
     * Assigned only when the game version is exactly 13; on every other version it stays null and
     * copy cannot be used.
     */
    private MethodInvoker copyTransform;
    private final Invoker fourthValue;
    /**
     * Set only on version 35 and later, together with sideResolver, modernTripleTransform,
     * scalarTransform, pointTest and pointTransform.
     */
    private MethodInvoker optionalPair;
    private final MethodInvoker tripleTransform;
    private MethodInvoker sideResolver;
    private MethodInvoker pointTransform;
    private MethodInvoker scalarTransform;
    public final Invoker secondValue;
    /**
     * Set only below version 35, together with boxTest, so computeResult and testBox work only on
     * those versions.
     */
    private MethodInvoker resultPair;
    /**
     * Decoded text for each of the five shared slots, filled lazily by decodeIndex; a null entry
     * means the slot has not been decoded yet.
     */
    private static final String[] decodedNames;
    /**
     * Five shared slots that start as encoded Strings (slot 1 starts as int.class) and are
     * replaced in place by the resolved Class, Field or Method, so later lookups skip decoding and
     * reflection.
     */
    private static final Object[] references = new Object[5];
    private final Invoker fifthValue;
    /**
     * Field initializers run after the super call and before the constructor body, so this getter
     * exists before secondValue through sixthValue are built.
     */
    public final Invoker firstValue = newMethodRef(stringSite0(443, 282667544266180L), true, double.class);
    private MethodInvoker versionThirteenTransform;
    private MethodInvoker modernTripleTransform;
    private MethodInvoker pointTest;
    private MethodInvoker boxTest;
    private final Invoker sixthValue;

    static {
        // The array must exist before initReferences runs, because initReferences writes
        // decodedNames[1].
        decodedNames = new String[5];
        initReferences();
    }

    public MethodBridge() {
        // Passes LinkConfig.boxType to LinkBase before any handle is created.
        super(LinkConfig.boxType);
        // Each getter takes a name from its own stringSite call, with the same key passed as the
        // second argument and an index that rises by one per site.
        secondValue = newMethodRef(stringSite1(444, 282667544266180L), true, double.class);
        thirdValue = newMethodRef(stringSite2(445, 282667544266180L), true, double.class);
        fourthValue = newMethodRef(stringSite3(446, 282667544266180L), true, double.class);
        fifthValue = newMethodRef(stringSite4(447, 282667544266180L), true, double.class);
        sixthValue = newMethodRef(stringSite5(448, 282667544266180L), true, double.class);
        // Which handles exist depends on the running game version
        if (GameVersion.current() >= 23) {
            // The flag here is false, while the pre-23 branch passes true for the same box type
            // and three double parameters.
            tripleTransform = newVarargsFieldRef(stringSite6(449, 282667544266180L), false, LinkConfig.boxType,
                    double.class, double.class, double.class);
        } else {
            tripleTransform = newVarargsFieldRef(stringSite7(450, 282667544266180L), true, LinkConfig.boxType,
                    double.class, double.class, double.class);
            legacyTripleTransform = newVarargsFieldRef(stringSite8(451, 282667544266180L), true, LinkConfig.boxType,
                    double.class, double.class, double.class);
        }

        try {
            // The two branches are exclusive: version 35 and later gets the Optional, side, scalar
            // and point handles, and earlier versions get resultPair and boxTest instead.
            if (GameVersion.current() >= 35) {
                optionalPair = newVarargsFieldRef(stringSite9(452, 282667544266180L), false, Optional.class,
                        LinkConfig.pointType, LinkConfig.pointType);
                // Unlike the others, this handle uses newFieldRef and takes seven values: box,
                // point, double array, side and three doubles, returning a side.
                sideResolver = newFieldRef(stringSite10(453, 282667544266180L), true, LinkConfig.sideType,
                        LinkConfig.boxType, LinkConfig.pointType, double[].class, LinkConfig.sideType, double.class,
                        double.class, double.class);
                // These four handles take Flags.available as their flag, not a literal, so the
                // same construction can depend on a runtime setting.
                modernTripleTransform = newVarargsFieldRef(stringSite11(454, 282667544266180L), Flags.available,
                        LinkConfig.boxType, double.class, double.class, double.class);
                scalarTransform = newVarargsFieldRef(stringSite12(455, 282667544266180L), Flags.available,
                        LinkConfig.boxType, double.class);
                pointTest = newVarargsFieldRef(stringSite13(456, 282667544266180L), Flags.available, boolean.class,
                        LinkConfig.pointType);
                pointTransform = newVarargsFieldRef(stringSite14(457, 282667544266180L), Flags.available,
                        LinkConfig.boxType, LinkConfig.pointType);
            } else {
                resultPair = newVarargsFieldRef(stringSite15(458, 282667544266180L), true, LinkConfig.resultType,
                        LinkConfig.pointType, LinkConfig.pointType);
                boxTest = newVarargsFieldRef(stringSite16(459, 282667544266180L), true, boolean.class,
                        LinkConfig.boxType);
            }
        } catch (GameException ex) {
            // unwrapFailure returns the exception unchanged, so a GameException from any handle in
            // this block leaves the constructor as it arrived.
            throw unwrapFailure(ex);
        }

        try {
            // The copy and version-13 handles exist only for version 13; copyTransform is declared
            // with no parameters, hence the empty Class array.
            if (GameVersion.current() == 13) {
                copyTransform = newVarargsFieldRef(stringSite17(460, 282667544266180L), true, LinkConfig.boxType,
                        new Class[0]);
                versionThirteenTransform = newVarargsFieldRef(stringSite18(461, 282667544266180L), true,
                        LinkConfig.boxType, double.class, double.class, double.class);
            }
        } catch (GameException ex) {
            throw unwrapFailure(ex);
        }
        // Built last and unconditionally, with a void return and six double parameters; create
        // relies on this exact count.
        constructorHandle = newVarargsFieldRef(stringSite19(462, 282667544266180L), false, void.class, double.class,
                double.class, double.class, double.class, double.class, double.class);
    }

    /**
     * Each of the six getters passes the object straight to its Invoker and returns the primitive
     * double without boxing.
     */
    public double getFirstValue(Object o) {
        return firstValue.invokeDouble(o);
    }

    public double getSecondValue(Object o) {
        return secondValue.invokeDouble(o);
    }

    public double getThirdValue(Object o) {
        return thirdValue.invokeDouble(o);
    }

    public double getFourthValue(Object o) {
        return fourthValue.invokeDouble(o);
    }

    public double getFifthValue(Object o) {
        return fifthValue.invokeDouble(o);
    }

    public double getSixthValue(Object o) {
        return sixthValue.invokeDouble(o);
    }

    public Object create(double d, double d1, double d2, double d3, double d4, double d5) {
        // Boxes the six doubles into an Object array in the same order as the six double
        // parameters of constructorHandle and returns what invokeArray yields.
        return constructorHandle.invokeArray(new Object[]{Double.valueOf(d), Double.valueOf(d1), Double.valueOf(d2),
                Double.valueOf(d3), Double.valueOf(d4), Double.valueOf(d5)});
    }

    public Object transform(Object o, double d, double d1, double d2) {
        // Available on every version, because tripleTransform is assigned in both version branches
        // of the constructor.
        return tripleTransform.invoke(o, d, d1, d2);
    }

    public Object computeResult(Object o, Object o1, Object o2) {
        // Works only below version 35, where resultPair is assigned; on newer versions the field
        // is null.
        return resultPair.invoke(o, o1, o2);
    }

    private boolean testBox(Object o, Object o1) {
        return boxTest.invokeBoolean(o, o1);
    }

    private Object transformByPoint(Object o, Object o1) {
        return pointTransform.invoke(o, o1);
    }

    private Object resolveSide(Object o, Object o1, double[] d, Object o2, double d1, double d2, double d3) {
        // Passes null in the first position ahead of all seven values, whereas the other wrappers
        // pass their first argument there.
        return sideResolver.invoke(null, o, o1, d, o2, d1, d2, d3);
    }

    private boolean testPoint(Object o, Object o1) {
        return pointTest.invokeBoolean(o, o1);
    }

    private Object transformModern(Object o, double d, double d1, double d2) {
        return modernTripleTransform.invoke(o, d, d1, d2);
    }

    private Object transformLegacy(Object o, double d, double d1, double d2) {
        return legacyTripleTransform.invoke(o, d, d1, d2);
    }

    private Object copy(Object o) {
        return copyTransform.invoke(o);
    }

    private Object transformScalar(Object o, double d) {
        return scalarTransform.invoke(o, d);
    }

    private Object optionalOf(Object o, Object o1, Object o2) {
        return optionalPair.invoke(o, o1, o2);
    }

    private Object transformVersionThirteen(Object o, double d, double d1, double d2) {
        return versionThirteenTransform.invoke(o, d, d1, d2);
    }

    /**
     * These static forwarders take the bridge explicitly, so other classes in the package can
     * reach the private wrappers; a null bridge throws NullPointerException.
     */
    static boolean callTestPoint(MethodBridge bridge, Object o, Object o1) {
        return bridge.testPoint(o, o1);
    }

    static Object callResolveSide(MethodBridge bridge, Object o, Object o1, double[] d, Object o2, double d1,
            double d2, double d3) {
        return bridge.resolveSide(o, o1, d, o2, d1, d2, d3);
    }

    static Object callCopy(MethodBridge bridge, Object o) {
        return bridge.copy(o);
    }

    static Object callTransformByPoint(MethodBridge bridge, Object o, Object o1) {
        return bridge.transformByPoint(o, o1);
    }

    static Object callOptionalOf(MethodBridge bridge, Object o, Object o1, Object o2) {
        return bridge.optionalOf(o, o1, o2);
    }

    static Object callTransformScalar(MethodBridge bridge, Object o, double d) {
        return bridge.transformScalar(o, d);
    }

    static Object callTransformModern(MethodBridge bridge, Object o, double d, double d1, double d2) {
        return bridge.transformModern(o, d, d1, d2);
    }

    static Object callTransformLegacy(MethodBridge bridge, Object o, double d, double d1, double d2) {
        return bridge.transformLegacy(o, d, d1, d2);
    }

    static boolean callTestBox(MethodBridge bridge, Object o, Object o1) {
        return bridge.testBox(o, o1);
    }

    static Object callTransformVersionThirteen(MethodBridge bridge, Object o, double d, double d1, double d2) {
        return bridge.transformVersionThirteen(o, d, d1, d2);
    }

    private static void initReferences() {
        // Works on the shared array in place; only slot 1 also gets a decodedNames entry, so
        // decodeIndex returns early for it and resolveClass hands back int.class without any class
        // loading.
        Object[] references = MethodBridge.references;
        references[0] = "";
        references[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        references[2] = "";
        references[3] = "";
        references[4] = "";
    }

    private static GameException unwrapFailure(GameException failure) {
        // Returns its argument unchanged, so callers throw the original GameException.
        return failure;
    }

    // Decodes the string slot selected by the key in place and returns its index
    private static int decodeIndex(long key) {
        // The slot index is everything from bit 46 up; for example, a key of 3 shifted left by 46
        // selects slot 3. The index must be below 5, the length of both shared arrays.
        int n = (int) (key >>> 46);
        // A slot that has already been decoded is returned at once, so each String is decoded at
        // most once.
        if (decodedNames[n] != null) {
            return n;
        }
        Object ref = references[n];
        // A slot that already holds a resolved Class, Field or Method is returned without
        // decoding; callers then read the cached object.
        if (!(ref instanceof String)) {
            return n;
        }
        int shift;
        // Bits 42 to 47 pick one of 64 shift values; because the slot starts at bit 46, the two
        // lowest slot bits also take part in this choice.
        switch ((int) (key >>> 42 & 63)) {
            case 0: shift = 28; break;
            case 1: shift = 63; break;
            case 2: shift = 53; break;
            case 3: shift = 17; break;
            case 4: shift = 27; break;
            case 5: shift = 15; break;
            case 6: shift = 47; break;
            case 7: shift = 18; break;
            case 8: shift = 58; break;
            case 9: shift = 45; break;
            case 10: shift = 35; break;
            case 11: shift = 44; break;
            case 12: shift = 14; break;
            case 13: shift = 60; break;
            case 14: shift = 20; break;
            case 15: shift = 30; break;
            case 16: shift = 8; break;
            case 17: shift = 48; break;
            case 18: shift = 22; break;
            case 19: shift = 39; break;
            case 20: shift = 23; break;
            case 21: shift = 37; break;
            case 22: shift = 10; break;
            case 23: shift = 9; break;
            case 24: shift = 13; break;
            case 25: shift = 6; break;
            case 26: shift = 42; break;
            case 27: shift = 5; break;
            case 28: shift = 32; break;
            case 29: shift = 56; break;
            case 30: shift = 49; break;
            case 31: shift = 25; break;
            case 32: shift = 31; break;
            case 33: shift = 59; break;
            case 34: shift = 62; break;
            case 35: shift = 46; break;
            case 36: shift = 55; break;
            case 37: shift = 11; break;
            case 38: shift = 51; break;
            case 39: shift = 7; break;
            case 40: shift = 3; break;
            case 41: shift = 57; break;
            case 42: shift = 1; break;
            case 43: shift = 34; break;
            case 44: shift = 33; break;
            case 45: shift = 0; break;
            case 46: shift = 40; break;
            case 47: shift = 19; break;
            case 48: shift = 29; break;
            case 49: shift = 24; break;
            case 50: shift = 50; break;
            case 51: shift = 36; break;
            case 52: shift = 16; break;
            case 53: shift = 38; break;
            case 54: shift = 4; break;
            case 55: shift = 26; break;
            case 56: shift = 52; break;
            case 57: shift = 41; break;
            case 58: shift = 54; break;
            case 59: shift = 2; break;
            case 60: shift = 61; break;
            case 61: shift = 43; break;
            case 62: shift = 12; break;
            default: shift = 21; break;
        }
        int[] mask = new int[6];
        // Builds six mask values from the six 7-bit groups in the low 42 bits, taken from the
        // highest group (bits 35 to 41) down to the lowest (bits 0 to 6).
        for (int i = 0; i < 6; i++) {
            int m = (int) (key >>> 7 * (5 - i) & 127) - shift;
            // Wraps the difference into 0 to 127; for example, a group of 10 with a shift of 28
            // gives -18, which becomes 110.
            if (m < 0) {
                m += 128;
            }
            mask[i] = m;
        }
        char[] c = ((String) ref).toCharArray();
        // The six masks repeat cyclically over the characters, so character 7 uses mask 0 again.
        for (int i = 0; i < c.length; i++) {
            int m = mask[i % mask.length];
            // A mask of zero ends decoding at that position and leaves the remaining characters as
            // they are; for example, a group equal to the shift gives zero.
            if (m == 0) {
                break;
            }
            c[i] ^= m;
        }
        // Stores the result in decodedNames and leaves references untouched, so resolveClass,
        // resolveField and resolveMethod still see the String and know the slot is unresolved.
        decodedNames[n] = new String(c);
        return n;
    }

    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, Object[] arguments) {
        try {
            // The call site's last argument is always the long key that selects the member; the
            // handle from resolveHandle drops that argument again.
            long base = ((Long) arguments[arguments.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, site, name, type, base);
            // Rebinding the site means that later calls go straight to the resolved member and
            // this bootstrap path runs only once per site.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Spreads the collected arguments, the trailing key included, across the handle's
            // parameters, so the first call returns the real result too.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable failure) {
            // Throws any Throwable unchecked and unwrapped, so checked exceptions from the target
            // reach the caller as they are.
            throw rethrow(failure);
        }
    }

    /**
     * Searches a class's own declared fields and then its interfaces depth-first, but not its
     * superclasses; resolveField walks the superclass chain itself.
     */
    private static Field findFieldDeep(Class owner, String name, Class type) {
        Field result = findDeclaredField(owner, name, type);
        if (result != null) {
            return result;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findFieldDeep(interfaces[i], name, type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long base) {
        // Decoding happens before the cache check, so a slot already replaced by a Field skips
        // straight to the cast at the end.
        int slot = decodeIndex(base);
        Object cached = references[slot];
        if (cached instanceof String) {
            String refMeta = decodedNames[slot];
            // The decoded text has the form owner key, separator, field name, separator, field
            // type key, where the separator is the character with code 8 and both keys are base-36
            // numbers.
            int split = refMeta.indexOf(8);
            // A key parses to a long that selects another slot through resolveClass; for example,
            // the text 1a parses to 46.
            Class owner = resolveClass(Long.parseLong(refMeta.substring(0, split), 36));
            int cursor = split + 1;
            int parameterStart = refMeta.indexOf(8, cursor);
            String name = refMeta.substring(cursor, parameterStart);
            cursor = parameterStart + 1;
            // The type key runs to the end of the text, so a field entry has no trailing
            // separator, unlike a method entry.
            Class type = resolveClass(Long.parseLong(refMeta.substring(cursor), 36));
            Class current = owner;
            // Checks each class's declared fields, then its interfaces, then moves to the
            // superclass, and stops after checking java.lang.Object.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    // Caching the Field over the String makes later calls for this slot return it
                    // directly.
                    references[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldDeep(interfaces[i], name, type);
                        if (field != null) {
                            references[slot] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    // When a class has no superclass, the walk continues from a class resolved
                    // from a fixed key instead of ending.
                    current = resolveClass(238437817609008L);
                }
            }
            // Reached only after java.lang.Object has been checked without a match; the message
            // lists the owner, type and name.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ");
            message.append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
        }
        return (Field) cached;
    }

    /**
     * The method counterpart of findFieldDeep: declared methods first, then each interface
     * depth-first, with no walk up the superclass chain.
     */
    private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        Method result = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (result != null) {
            return result;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long base) {
        int slot = decodeIndex(base);
        Object cached = references[slot];
        if (cached instanceof String) {
            // The decoded text has the form owner key, separator, method name, separator, then one
            // base-36 type key per entry, each followed by a separator; the last entry is the
            // return type.
            String refMeta = decodedNames[slot];
            int split = refMeta.indexOf(8);
            Class owner = resolveClass(Long.parseLong(refMeta.substring(0, split), 36));
            int cursor = split + 1;
            int parameterStart = refMeta.indexOf(8, cursor);
            String name = refMeta.substring(cursor, parameterStart);
            cursor = parameterStart + 1;
            int parameterEnd;
            int parameterCount = -1;
            parameterEnd = parameterStart;
            // Counts the separators after the name; for a text of owner, name, A, B and R, each
            // entry followed by a separator, it finds three, so parameterCount becomes 3.
            while (true) {
                parameterCount++;
                parameterEnd++;
                parameterEnd = refMeta.indexOf(8, parameterEnd);
                if (parameterEnd <= -1) {
                    break;
                }
            }
            // The last listed type is the return type, the ones before it are parameters
            Class type = null;
            // One fewer than the entry count, because the last entry is the return type; in the
            // example, A and B fill a two-element array.
            Class[] parameterTypes = new Class[parameterCount - 1];
            // Each pass reads the key between the previous separator and the next one, so every
            // entry, the last included, must end with a separator or substring gets a negative end
            // index.
            for (int i = 0; i < parameterCount; i++) {
                cursor = refMeta.indexOf(8, cursor);
                type = resolveClass(Long.parseLong(refMeta.substring(parameterStart + 1, cursor), 36));
                if (i < parameterCount - 1) {
                    parameterTypes[i] = type;
                }
                parameterStart = cursor;
                cursor++;
            }
            Class current = owner;
            // First pass: declared methods along the superclass chain, matching name, return type
            // and exact parameter types.
            while (true) {
                Method method = findDeclaredMethod(current, name, type, parameterCount - 1, parameterTypes);
                if (method != null) {
                    references[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // A null superclass, such as for an interface owner, ends this pass after
                // resolving the fixed fallback class, whose result is not used here.
                if (current == null) {
                    resolveClass(238437817609008L);
                    break;
                }
            }
            // Second pass from the owner again: interfaces of each class in the chain, each
            // searched deeply, before a method counts as not found.
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodDeep(interfaces[i], name, type, parameterCount - 1, parameterTypes);
                        if (method != null) {
                            references[slot] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(238437817609008L);
                }
            }
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ");
            message.append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
            // Drops the return type from the count, so the message lists only the parameter types
            // between the parentheses.
            parameterCount--;
            for (int i = 0; i < parameterCount;) {
                message.append(parameterTypes[i].getName());
                i++;
                if (i < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }

    /**
     * Matches the exact name and the identical Class object for the type, among the fields
     * declared directly on the class only.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                if (fields[i].getType() == type) {
                    return fields[i];
                }
            }
        }
        return null;
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts at a target that collects all call arguments into an Object array and
        // passes them, after the lookup, the site itself, the name and the type, to the invoke
        // bootstrap handle.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // explicitCastArguments adapts the collector's Object-based signature to the site's
            // exact type so the site will accept it as its target.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception failure) {
            // Errors are not Exceptions, so only Exceptions get wrapped here with the site name
            // and type; Errors pass through unchanged.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), failure);
        }
    }

    // The first character of the site name selects the kind of member handle
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long base) {
        Member ref = null;
        MethodHandle handle = null;
        try {
            // The codes 229, 162, 98 and 198 select an instance getter, an instance setter, a
            // static getter and a static setter; 69 selects a virtual method, 71 a static method,
            // and any other code a special call.
            switch (name.charAt(0)) {
            case 229:
                ref = resolveField(base);
                handle = lookup.findGetter(ref.getDeclaringClass(), ref.getName(), ((Field) ref).getType());
                break;
            case 162:
                ref = resolveField(base);
                handle = lookup.findSetter(ref.getDeclaringClass(), ref.getName(), ((Field) ref).getType());
                break;
            case 98:
                ref = resolveField(base);
                handle = lookup.findStaticGetter(ref.getDeclaringClass(), ref.getName(), ((Field) ref).getType());
                break;
            case 198:
                ref = resolveField(base);
                handle = lookup.findStaticSetter(ref.getDeclaringClass(), ref.getName(), ((Field) ref).getType());
                break;
            case 69:
                ref = resolveMethod(base);
                handle = lookup.findVirtual(ref.getDeclaringClass(), ref.getName(),
                    MethodType.methodType(((Method) ref).getReturnType(), ((Method) ref).getParameterTypes()));
                break;
            case 71:
                ref = resolveMethod(base);
                handle = lookup.findStatic(ref.getDeclaringClass(), ref.getName(),
                    MethodType.methodType(((Method) ref).getReturnType(), ((Method) ref).getParameterTypes()));
                break;
            default:
                ref = resolveMethod(base);
                // Uses the member's declaring class as the special caller, which requires that the
                // lookup have private access to that class.
                handle = lookup.findSpecial(ref.getDeclaringClass(), ref.getName(),
                    MethodType.methodType(((Method) ref).getReturnType(), ((Method) ref).getParameterTypes()),
                    ref.getDeclaringClass());
                break;
            }
            // Appends an ignored long parameter at the last position, so the handle accepts the
            // key that every call site passes last.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1,
                long.class);
            return handle;
        } catch (Exception failure) {
            // Wraps any lookup or resolution failure in a RuntimeException whose message names the
            // failure class, the member, if one was resolved, and the message.
            StringBuilder message = new StringBuilder();
            message.append(failure.getClass().getName()).append(" : ")
                .append(ref != null ? ref.toString() : " null ")
                .append(" : ").append(failure.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Class resolveClass(long begin) {
        // Slots already holding a Class, such as slot 1 with int.class, skip both decoding and
        // class loading.
        int n = decodeIndex(begin);
        Object cached = references[n];
        Class returnValue;
        try {
            if (cached instanceof String) {
                // Class.forName loads and initializes the class with this class's loader; the
                // Class then replaces the String so this happens once per slot.
                returnValue = Class.forName(decodedNames[n]);
                references[n] = returnValue;
                return returnValue;
            }
        } catch (Exception ex) {
            // Only the exception text is kept, not the exception as cause; Errors from class
            // initialization are not caught here.
            throw new RuntimeException(ex.toString());
        }
        returnValue = (Class) cached;
        return returnValue;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        // Returns the first declared method in reflection order whose name, return type and
        // parameter types all match by identity; inherited methods are found only through the
        // callers' walks.
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                if (methods[i].getReturnType() == returnType) {
                    Class[] declared = methods[i].getParameterTypes();
                    if (declared.length == parameterCount) {
                        int j = 0;
                        while (true) {
                            // Reaching the end of the parameter list without a mismatch means
                            // every type matched.
                            if (j >= parameterCount) {
                                return methods[i];
                            }
                            if (declared[j] != parameterTypes[j]) {
                                break;
                            }
                            j++;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String stringSite0(int index, long mask) {
        // Cell 0 belongs to this site; stringSite1 through stringSite19 use cells 2 to 20, and
        // cells 1 and 21 hold the two bootstrap handles.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through the bootstrap handle with the lookup, name and String(int, long)
                // type; a LinkageError is kept in the cell so later calls rethrow the same error
                // instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        } try {
            // invokeExact needs the exact type (int, long) returning String, which Linkage.site
            // has already checked against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds a static method of this class with the (Lookup, String, MethodType)
                // returning CallSite signature; a failed lookup is turned into a LinkageError and
                // kept.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    MethodBridge.class, "",
                    bootstrapHandleType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null,
                    Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        } return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapHandleType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int index, long mask) {
        // Same lazy link-once pattern as stringSite0, in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite2(int index, long mask) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite3(int index, long mask) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite4(int index, long mask) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(5, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite5(int index, long mask) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(6, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite6(int index, long mask) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(7, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite7(int index, long mask) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(8, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite8(int index, long mask) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(9, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite9(int index, long mask) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(10, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite10(int index, long mask) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(11, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite11(int index, long mask) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(12, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite12(int index, long mask) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(13, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite13(int index, long mask) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(14, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite14(int index, long mask) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(15, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite15(int index, long mask) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(16, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite16(int index, long mask) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(17, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite17(int index, long mask) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(18, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite18(int index, long mask) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(19, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    private static String stringSite19(int index, long mask) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(20, null, failure);
            }
        } try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    /**
     * Cell 21 holds the handle that bootstrapSite puts behind each new site; its type must match
     * invokeBootstrapType, which is the signature of bootstrapCall.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, MethodHandles.lookup().findStatic(
                    MethodBridge.class, "",
                    invokeBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(21, null,
                    Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(21, null, failure);
            }
        } return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds the result of one linking attempt, either a value or the LinkageError it raised, so
     * success and failure are both kept.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Twenty-two cells, one per lazily linked site or handle in this class, indexed 0 to 21.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(22);

        static Linkage keep(int index, Object value,
            LinkageError error) {
            Linkage linked = new Linkage(value, error);
            // Only the first stored result wins; a thread that loses the race reads back the
            // winner's result, so every caller sees the same site or error.
            cells.compareAndSet(index, null, linked);
            return cells.get(index);
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the stringSite caller; a site whose
                // target has another type is rejected before it can be used with invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error failure) { throw failure; }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) { throw failure; }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        Object get() {
            // Rethrows the stored error on every call, so a site that failed to link fails the
            // same way each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as it is; otherwise the error type follows the
            // exception type, with later checks taking precedence and IncompatibleClassChangeError
            // as the default.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // Sets the cause to the exception's own cause when there is one, otherwise to the
            // exception itself.
            error.initCause(failure.getCause() == null ?
                failure : failure.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(
            Throwable failure) throws T {
            // Same unchecked throw as rethrow, used by the stringSite methods to pass failures
            // from invokeExact without wrapping.
            throw (T) failure;
        }
    }
}

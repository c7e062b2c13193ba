/*
 * Reads and writes int, float and boolean values on target objects through MemberAccessor
 * instances that the constructor builds, and resolves classes, methods and fields from packed long
 * keys for dynamically linked call sites. Static package-level helpers such as readWidthOf forward
 * to private instance methods, and each of those calls getInt, getFloat or setBoolean on one
 * accessor. The resolution layer uses decodeString to turn a key into a slot of cache12 and
 * decodedStrings. It then walks superclasses and interfaces to find a Class, Method or Field, and
 * stores the result in that slot. bootstrapCallSite installs a MutableCallSite whose first call
 * resolves a member handle, relinks the site to it and invokes it. CallSiteLinkage holds handles
 * and call sites in fifteen write-once atomic cells, each holding either a value or a
 * LinkageError.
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

public class ReflectiveLinker4 extends DynamicLinker5 {

    /**
     * Decoded text per pool slot, filled lazily by decodeString and indexed the same way as
     * cache12; a non-null entry means the slot needs no more decoding.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Pool slots start as String specs (or, for slot 1, a Class). resolveClass43, resolveMethod47
     * and resolveField47 replace each String with the Class, Method or Field it resolves to, so
     * later lookups skip parsing.
     */
    private static final Object[] cache12 = new Object[5];
    /**
     * The final accessors are all assigned in the constructor through newMethodRef, each with the
     * name returned by its decodeStringN helper and the primitive type it is read or written as.
     */
    private final MemberAccessor widthAccessor;
    private final MemberAccessor indexAccessor;
    private final MemberAccessor countAccessor;
    private final MemberAccessor radiusAccessor;
    private final MemberAccessor scaleAccessor;
    private final MemberAccessor originXAccessor;
    private final MemberAccessor marginAccessor;
    private final MemberAccessor visibleFlag;
    private final MemberAccessor originYAccessor;
    /**
     * These four are assigned only when VersionInfo.getCode() is below 35; otherwise they stay
     * null, so their read and write helpers rely on that version check having passed.
     */
    private MemberAccessor enabledFlag;
    private MemberAccessor heightAccessor;
    private MemberAccessor paddingAccessor;
    private MemberAccessor spacingAccessor;
    /**
     * Becomes true during class initialization; setBootstrapDone is its only writer.
     */
    private static boolean bootstrapDone;

    static {
        initStrings();
        if (!isBootstrapped()) {
            setBootstrapDone(true);
        }
    }

    /**
     * Returns the negation of isBootstrapped, which is false after class initialization unless
     * setBootstrapDone(false) is called later.
     */
    public static boolean isPending() {
        boolean bootstrapped = isBootstrapped();
        try {
            if (!bootstrapped) {
                return true;
            }
            return false;
        } catch (LinkerException e) {
            throw passThrough(e);
        }
    }

    /**
     * Hands back its argument unchanged so a caller can write throw passThrough(e).
     */
    private static LinkerException passThrough(LinkerException e) {
        return e;
    }

    /**
     * Static forwarder that lets code without access to the private method read the int through
     * indexAccessor.
     */
    static int readIndexOf(ReflectiveLinker4 linker, Object target) {
        return linker.readIndex(target);
    }

    private int readIndex(Object target) {
        return this.indexAccessor.getInt(target);
    }

    /**
     * Seeds the five pool slots. Slot 1 holds a Class and already has decoded text, so
     * decodeString returns early for it and resolveClass43 returns Integer.TYPE by cast. The other
     * four slots hold String entries that are decoded on first use.
     */
    private static void initStrings() {
        cache12[0] = "";
        cache12[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        cache12[2] = "";
        cache12[3] = "";
        cache12[4] = "";
    }

    // The pool index sits in the key's top bits; the string is decoded once and kept in decodedStrings.
    private static int decodeString(long key) {
        // The slot is taken from bits 46 and up, so it must be below 5, the pool size; a key equal
        // to 3L << 46 selects slot 3.
        int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        Object encoded = cache12[index];
        // Slots already replaced by a Class, Method or Field, and slot 1, have nothing to decode,
        // so the index is returned as is.
        if (!(encoded instanceof String)) {
            return index;
        }
        int shift;
        // Six bits starting at bit 42 select a shift from this table; the selector value 63 falls
        // to the default branch.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 26; break;
            case 1: shift = 2; break;
            case 2: shift = 34; break;
            case 3: shift = 61; break;
            case 4: shift = 29; break;
            case 5: shift = 59; break;
            case 6: shift = 27; break;
            case 7: shift = 6; break;
            case 8: shift = 40; break;
            case 9: shift = 0; break;
            case 10: shift = 11; break;
            case 11: shift = 4; break;
            case 12: shift = 31; break;
            case 13: shift = 16; break;
            case 14: shift = 32; break;
            case 15: shift = 63; break;
            case 16: shift = 38; break;
            case 17: shift = 35; break;
            case 18: shift = 49; break;
            case 19: shift = 10; break;
            case 20: shift = 23; break;
            case 21: shift = 24; break;
            case 22: shift = 55; break;
            case 23: shift = 12; break;
            case 24: shift = 25; break;
            case 25: shift = 18; break;
            case 26: shift = 17; break;
            case 27: shift = 44; break;
            case 28: shift = 5; break;
            case 29: shift = 58; break;
            case 30: shift = 7; break;
            case 31: shift = 33; break;
            case 32: shift = 60; break;
            case 33: shift = 37; break;
            case 34: shift = 41; break;
            case 35: shift = 36; break;
            case 36: shift = 21; break;
            case 37: shift = 9; break;
            case 38: shift = 1; break;
            case 39: shift = 28; break;
            case 40: shift = 43; break;
            case 41: shift = 22; break;
            case 42: shift = 57; break;
            case 43: shift = 19; break;
            case 44: shift = 8; break;
            case 45: shift = 62; break;
            case 46: shift = 48; break;
            case 47: shift = 20; break;
            case 48: shift = 45; break;
            case 49: shift = 3; break;
            case 50: shift = 54; break;
            case 51: shift = 13; break;
            case 52: shift = 39; break;
            case 53: shift = 51; break;
            case 54: shift = 46; break;
            case 55: shift = 30; break;
            case 56: shift = 56; break;
            case 57: shift = 47; break;
            case 58: shift = 52; break;
            case 59: shift = 50; break;
            case 60: shift = 15; break;
            case 61: shift = 53; break;
            case 62: shift = 14; break;
            default: shift = 42; break;
        }
        // Builds six mask values from six 7-bit fields of the key, taken highest first (bits 35 to
        // 41 for i = 0, bits 0 to 6 for i = 5). Each field has the shift subtracted modulo 128;
        // for example, a field of 10 with shift 26 gives -16 + 128 = 112.
        int[] mask = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        char[] chars = ((String) encoded).toCharArray();
        // XORs the characters with the mask values in turn, cycling every six characters; a zero
        // mask value ends the loop and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; ++i) {
            int part = mask[i % mask.length];
            if (part == 0) {
                break;
            }
            chars[i] ^= part;
        }
        // Stores the decoded text so that later calls with any key for this slot return at the
        // first check.
        decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * paddingAccessor is null unless the constructor saw a version code below 35.
     */
    private float readPadding(Object target) {
        return this.paddingAccessor.getFloat(target);
    }

    private float readHeight(Object target) {
        return this.heightAccessor.getFloat(target);
    }

    static float readOriginYOf(ReflectiveLinker4 linker, Object target) {
        return linker.readOriginY(target);
    }

    private float readWidth(Object target) {
        return this.widthAccessor.getFloat(target);
    }

    static float readRadiusOf(ReflectiveLinker4 linker, Object target) {
        return linker.readRadius(target);
    }

    /**
     * Searches depth first: the owner's own declared methods, then each superinterface in
     * declaration order, recursively. The first match is returned and null means none was found;
     * superclasses are not consulted.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method methodResult = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (methodResult != null) {
            return methodResult;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    methodResult = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (methodResult != null) {
                        return methodResult;
                    }
                }
            }

            return null;
        }
    }

    static float readWidthOf(ReflectiveLinker4 linker, Object target) {
        return linker.readWidth(target);
    }

    /**
     * Passes Settings3.defaultOptions to the superclass, then builds each accessor from the text
     * its decodeStringN helper returns. Every helper gets the same long key and consecutive ids
     * from 6555 to 6567.
     */
    public ReflectiveLinker4() {
        super(Settings3.defaultOptions);
        this.indexAccessor = this.newMethodRef(decodeString0(6555, 286963615837808L), true, Integer.TYPE);
        this.countAccessor = this.newMethodRef(decodeString1(6556, 286963615837808L), true, Integer.TYPE);
        this.widthAccessor = this.newMethodRef(decodeString2(6557, 286963615837808L), true, Float.TYPE);
        this.radiusAccessor = this.newMethodRef(decodeString3(6558, 286963615837808L), true, Float.TYPE);
        this.originXAccessor = this.newMethodRef(decodeString4(6559, 286963615837808L), true, Float.TYPE);
        this.originYAccessor = this.newMethodRef(decodeString5(6560, 286963615837808L), true, Float.TYPE);
        this.marginAccessor = this.newMethodRef(decodeString6(6561, 286963615837808L), true, Float.TYPE);
        this.scaleAccessor = this.newMethodRef(decodeString7(6562, 286963615837808L), true, Float.TYPE);
        this.visibleFlag = this.newMethodRef(decodeString8(6563, 286963615837808L), true, Boolean.TYPE);
        // The last four accessors exist only for version codes below 35; for higher codes the
        // fields stay null.
        if (VersionInfo.getCode() < 35) {
            this.paddingAccessor = this.newMethodRef(decodeString9(6564, 286963615837808L), true, Float.TYPE);
            this.spacingAccessor = this.newMethodRef(decodeString10(6565, 286963615837808L), true, Float.TYPE);
            this.heightAccessor = this.newMethodRef(decodeString11(6566, 286963615837808L), true, Float.TYPE);
            this.enabledFlag = this.newMethodRef(decodeString12(6567, 286963615837808L), true, Boolean.TYPE);
        }

    }

    /**
     * Creates a MutableCallSite of the requested type whose first target is the handle from
     * invokeHandle. That handle receives the lookup, the site, the name and the type, followed by
     * all call arguments packed into an Object[].
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // asCollector gathers every call argument into one Object[], which matches the last
            // parameter of invokerType.
            MethodHandle invoker = invokeHandle().asCollector(Object[].class, type.parameterCount());
            // Binds the first four parameters, so the remaining handle takes only the collected
            // arguments.
            invoker = MethodHandles.insertArguments(invoker, 0, new Object[]{lookup, site, name, type});
            // explicitCastArguments adapts the Object-typed return and parameters to the site's
            // exact type, which setTarget requires.
            MethodHandle adapted = MethodHandles.explicitCastArguments(invoker, type);
            site.setTarget(adapted);
            return site;
        } catch (Exception e) {
            // Any failure to build the target is rethrown with the site name and type in the
            // message, keeping the original as cause.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // The spec lists owner and name, then the parameter types and finally the return type, each ended by '\b'.
    private static Method resolveMethod47(long key) {
        // decodeString fills decodedStrings for this slot before the spec is read.
        int index = decodeString(key);
        Object cached = cache12[index];
        if (cached instanceof String) {
            String spec = decodedStrings[index];
            int pos = spec.indexOf(8);
            // The owner class is given as a base-36 key and resolved through resolveClass43 like
            // every type in the spec.
            long marker = Long.parseLong(spec.substring(0, pos), 36);
            Class owner = resolveClass43(marker);
            pos = pos + 1;
            int nameEnd = spec.indexOf(8, pos);
            String methodName = spec.substring(pos, nameEnd);
            // Counts the '\b' terminators after the name. For a tail of A\bB\bR\b the loop runs
            // four times and leaves typeCount at 3, so paramCount is 2 and R becomes the return
            // type. The last type therefore needs its own terminator.
            int typeCount = -1;
            int scan = nameEnd;

            do {
                ++typeCount;
                ++scan;
            } while ((scan = spec.indexOf(8, scan)) > -1);

            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            pos = nameEnd + 1;

            int nextPos;
            // Resolves each type key in order; the first paramCount go into paramTypes, and the
            // last one remains in returnType after the loop.
            for (int i = 0; i < typeCount; pos = nextPos + 1) {
                nextPos = spec.indexOf(8, pos);
                returnType = resolveClass43(Long.parseLong(spec.substring(pos, nextPos), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                ++i;
            }

            // First pass: checks methods declared on each class from the owner up to
            // java.lang.Object, matching return and parameter types exactly.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    // Replaces the spec in the pool with the Method, so later calls for this key
                    // return it at the else branch without parsing.
                    cache12[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass43(261665116864254L);
                    break;
                }
            }

            // Second pass: for each class in the same chain, searches its interfaces recursively.
            // A null superclass is replaced by the class resolved from a fixed key, and the walk
            // stops only after a class named java.lang.Object is handled.
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int idx = 0; idx < interfaces.length; ++idx) {
                        Method method = findMethodInInterfaces(interfaces[idx], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache12[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass43(261665116864254L);
                }
            }

            // Reaching this point means neither pass found a match. The message has the form
            // "NoSuchMethodException in Owner ret name(p1, p2)", but it is thrown as a
            // RuntimeException.
            StringBuffer errBuf = new StringBuffer();
            errBuf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for (int i = 0; i < paramCount; ++i) {
                errBuf.append(paramTypes[i].getName());
                if (i + 1 < paramCount) {
                    errBuf.append(", ");
                }
            }

            errBuf.append(')');
            throw new RuntimeException(errBuf.toString());
        } else {
            return (Method)cached;
        }
    }

    public static void setBootstrapDone(boolean done) {
        bootstrapDone = done;
    }

    private void writeVisible(Object target, boolean value) {
        this.visibleFlag.setBoolean(target, value);
    }

    /**
     * Same depth-first search as findMethodInInterfaces, applied to fields: the class's own
     * declared fields first, then superinterfaces recursively, with an exact type match.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        Field fieldResult = findDeclaredField40(owner, name, type);
        if (fieldResult != null) {
            return fieldResult;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    fieldResult = findFieldInInterfaces(interfaces[i], name, type);
                    if (fieldResult != null) {
                        return fieldResult;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Static forwarder for writeVisible, which sets the boolean through visibleFlag.
     */
    static void writeVisibleOf(ReflectiveLinker4 linker, Object target, boolean value) {
        linker.writeVisible(target, value);
    }

    /**
     * Decoded text goes to Class.forName, and the Class replaces the spec in the pool. A lookup
     * failure becomes a RuntimeException that carries only the original's toString. A slot already
     * resolved is returned by cast, so the key must refer to a class slot.
     */
    private static Class resolveClass43(long key) {
        int index = decodeString(key);
        Object cached = cache12[index];

        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(decodedStrings[index]);
                cache12[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class)cached;
    }

    private float readScale(Object target) {
        return this.scaleAccessor.getFloat(target);
    }

    /**
     * enabledFlag is null unless the constructor saw a version code below 35.
     */
    private void writeEnabled(Object target, boolean value) {
        this.enabledFlag.setBoolean(target, value);
    }

    private float readRadius(Object target) {
        return this.radiusAccessor.getFloat(target);
    }

    static float readPaddingOf(ReflectiveLinker4 linker, Object target) {
        return linker.readPadding(target);
    }

    private float readMargin(Object target) {
        return this.marginAccessor.getFloat(target);
    }

    static float readMarginOf(ReflectiveLinker4 linker, Object target) {
        return linker.readMargin(target);
    }

    static float readHeightOf(ReflectiveLinker4 linker, Object target) {
        return linker.readHeight(target);
    }

    private float readSpacing(Object target) {
        return this.spacingAccessor.getFloat(target);
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle30(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // Characters 209 and 207 give an instance field getter and setter, 90 and 216 give a
        // static getter and setter. For methods, 233 gives a virtual handle, 226 a static handle,
        // and any other character gives findSpecial with the owner as caller.
        char refType = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle unreflected;
            if (refType != 209 && refType != 207 && refType != 90 && refType != 216) {
                method = resolveMethod47(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (refType == 233) {
                    unreflected = lookup.findVirtual(owner, memberName, methodType);
                } else if (refType == 226) {
                    unreflected = lookup.findStatic(owner, memberName, methodType);
                } else {
                    unreflected = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField47(key);
                Class fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (refType == 209) {
                    unreflected = lookup.findGetter(fieldClass, fieldName, fieldType);
                } else if (refType == 207) {
                    unreflected = lookup.findSetter(fieldClass, fieldName, fieldType);
                } else if (refType == 90) {
                    unreflected = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                } else {
                    unreflected = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            }

            // The call site passes the key as a trailing long, so that position is dropped from
            // the handle. For example, a getter of type (Object)int becomes (Object,long)int for a
            // site of that type.
            return MethodHandles.dropArguments(unreflected, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            // The message lists the exception class, then the resolved field or method (or " null
            // " if resolution itself failed), then the exception text.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ");
            msg.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            msg.append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    // Links the call site to the resolved member on first use; the key travels as the last argument.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last argument is the boxed key that the call site appends, and it selects the
            // member to resolve.
            MethodHandle handle = resolveHandle30(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Later calls through the site go straight to the member handle, cast to the site's
            // type, and skip resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call invokes the handle directly with the spread arguments, and the Object
            // result is cast back by the adapter that bootstrapCallSite built.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow lets the original throwable, checked or not, propagate without wrapping.
            throw rethrow(thrown);
        }
    }

    /**
     * Looks only at fields declared directly on owner and returns the first whose name is equal
     * and whose type is the identical Class; returns null otherwise.
     */
    private static Field findDeclaredField40(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }

        return null;
    }

    private float readOriginX(Object target) {
        return this.originXAccessor.getFloat(target);
    }

    private float readOriginY(Object target) {
        return this.originYAccessor.getFloat(target);
    }

    static float readOriginXOf(ReflectiveLinker4 linker, Object target) {
        return linker.readOriginX(target);
    }

    public static boolean isBootstrapped() {
        return bootstrapDone;
    }

    static float readScaleOf(ReflectiveLinker4 linker, Object target) {
        return linker.readScale(target);
    }

    static void writeEnabledOf(ReflectiveLinker4 linker, Object target, boolean value) {
        linker.writeEnabled(target, value);
    }

    private int readCount(Object target) {
        return this.countAccessor.getInt(target);
    }

    static int readCountOf(ReflectiveLinker4 linker, Object target) {
        return linker.readCount(target);
    }

    static float readSpacingOf(ReflectiveLinker4 linker, Object target) {
        return linker.readSpacing(target);
    }

    // The spec lists owner, field name and field type, separated by '\b'.
    private static Field resolveField47(long key) {
        // Unlike the method spec, the field type key runs to the end of the string and has no
        // terminator.
        int index = decodeString(key);
        Object cached = cache12[index];
        if (cached instanceof String) {
            String spec = decodedStrings[index];
            int pos = spec.indexOf(8);
            Class owner = resolveClass43(Long.parseLong(spec.substring(0, pos), 36));
            pos = pos + 1;
            int nameEnd = spec.indexOf(8, pos);
            String fieldName = spec.substring(pos, nameEnd);
            Class type = resolveClass43(Long.parseLong(spec.substring(nameEnd + 1), 36));
            Class current = owner;

            // Each step checks the current class's declared fields, then its interfaces
            // recursively, then moves to the superclass. The search fails once java.lang.Object
            // has been checked.
            while (true) {
                Field field = findDeclaredField40(current, fieldName, type);
                if (field != null) {
                    // The pool keeps the Field in place of the spec, so later calls return at the
                    // else branch.
                    cache12[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Field fieldResult = findFieldInInterfaces(interfaces[i], fieldName, type);
                        if (fieldResult != null) {
                            cache12[index] = fieldResult;
                            return fieldResult;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer errBuf = new StringBuffer();
                    errBuf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(errBuf.toString());
                }

                current = current.getSuperclass();
                // A null superclass is replaced by the class resolved from a fixed key, and the
                // walk continues from there.
                if (current == null) {
                    current = resolveClass43(261665116864254L);
                }
            }
        } else {
            return (Field)cached;
        }
    }

    /**
     * Returns the first declared method whose name, return type, parameter count and each
     * parameter Class are all identical. Because the return type must match too, overloads that
     * differ only in return type are told apart. Searching stops at owner's own methods.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] parameterTypes = methods[i].getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean matches = true;

                    for (int j = 0; j < paramCount; ++j) {
                        if (parameterTypes[j] != paramTypes[j]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        return methods[i];
                    }
                }
            }
        }

        return null;
    }

    /**
     * The cast to T is erased, so the throw needs no checked-exception declaration; the
     * RuntimeException return type only lets callers write throw rethrow(t), and the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the call site built through CallSiteLinkage.site with bootstrapHandle, this
     * class's lookup, an empty name and decoderType. A LinkageError raised while linking is stored
     * instead, so every later call rethrows it from get().
     */
    private static String decodeString0(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match (int,long)String exactly, which the
            // String cast and the int and long arguments supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the static handle of type bootstrapType shared by all decode helpers. A
     * ReflectiveOperationException is turned into a LinkageError by failure and kept, so every
     * later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list of bootstrapCallSite: a Lookup, a name and the requested
     * MethodType, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Matches the (int id, long key) parameters and String result of the decodeStringN helpers;
     * CallSiteLinkage.site checks that the site's target has exactly this type.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * decodeString1 through decodeString12 use cells 2 through 13 one to one. Each helper
     * therefore links its own call site once, although all of them share bootstrapHandle and
     * decoderType.
     */
    private static String decodeString1(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString2(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString3(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString4(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString5(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString6(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString7(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString8(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString9(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString10(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString11(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13 is the last decode cell; cell 14 belongs to invokeHandle, which makes fifteen cells
     * in all.
     */
    private static String decodeString12(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14 holds the static handle of type invokerType used as the first target of every site
     * from bootstrapCallSite; failures are kept the same way as in bootstrapHandle.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, MethodHandles.lookup().findStatic(ReflectiveLinker4.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(14, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The leading Lookup, MutableCallSite, String and MethodType are bound by insertArguments in
     * bootstrapCallSite, and the Object[] receives the collected call arguments.
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * A write-once memo cell that holds either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first value stored for a cell; a caller that loses a race gets
         * the winner's entry from the re-read, so all callers see one result.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access, so a failed link stays failed instead of
         * being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> type = (Class)arguments[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Calls the bootstrap with the lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type, otherwise ClassCastException or
         * WrongMethodTypeException is raised. Errors pass through unchanged and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused directly. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError and anything else to IncompatibleClassChangeError. The new error's
         * cause is the original's cause, or the original when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        /**
         * Same erased-cast throw as rethrow, used by the decode helpers to pass failures from
         * invokeExact through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Provides a two-argument boolean test whose underlying members are found through runtime-linked
 * method handles instead of direct calls. Member references travel as encoded long values:
 * decodeName maps each to an index into the parallel resolved and names tables and unmasks that
 * slot's text once. resolveClass, resolveMethod and resolveField then parse the text into
 * reflective objects and cache them in resolved. bootstrapSite installs a MutableCallSite whose
 * first call goes through the invoker handle; linkCall has that handle's shape, and it builds the
 * member handle with linkMember and rebinds the site so later calls skip linking. CallSiteCell
 * keeps the bootstrap handle, the invoker handle and the site behind resolveSite, and the first
 * stored outcome wins.
 */
package linkage;

import static java.lang.invoke.MethodHandles.dropArguments;
import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.insertArguments;
import static java.lang.invoke.MethodType.methodType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BiPredicateLink extends InvokerHost {

    /**
     * Built once per instance, after the super constructor call. Its text argument comes from
     * resolveSite, so creating the first instance also sets up CallSiteCell slots 0 and 1. matches
     * relies on this handle for every comparison.
     */
    private final MethodInvoker equalityHandle =
        bind(resolveSite(1749, 292968989939237L), true, boolean.class, LinkTargets.PAIR_TEST);

    /**
     * Each slot holds either a String placeholder or the resolved Class, Method or Field. A String
     * means the entry is still pending, and the first successful lookup overwrites it in place.
     * Lookups that fail leave the String, so they are tried again on the next call.
     */
    private static final Object[] resolved = new Object[5];

    /**
     * Parallel to resolved. A slot stays null until decodeName writes the unmasked text, and
     * decodeName treats a non-null entry as done. Slot 1 is filled in advance, so index 1 is never
     * unmasked.
     */
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    /**
     * Must run before any lookup, which is why the static initializer calls it. Slot 1 already
     * holds its Class, so resolveClass returns int.class for that index without calling
     * Class.forName.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Checks the fields declared directly on cls, then recurses depth-first into its interfaces in
     * declaration order, and returns the first field whose name and exact type both match, or
     * null. It does not walk superclasses; resolveField does that.
     */
    private static Field findField(Class<?> cls, String flatName, Class<?> flatResult) {
        Field fld = matchDeclaredField(cls, flatName, flatResult);
        if (fld != null) {
            return fld;
        }
        // getInterfaces gives an empty array when there are no interfaces, and the loop then does
        // nothing.
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Field fld1 = findField(interfaces[k], flatName, flatResult);
                if (fld1 != null) {
                    return fld1;
                }
            }
        }
        return null;
    }

    /**
     * All of the comparison work happens in the handle built at construction. matchesVia is the
     * static route to this method.
     */
    private boolean matches(Object a, Object b) {
        return equalityHandle.invokeBoolean(a, b);
    }

    /**
     * Has the (Lookup, String, MethodType) shape described by bootstrapType. The initial target
     * packs all call arguments into an Object[] and passes them to the invoker handle, together
     * with the lookup, this site, the name and the type. For a site typed (Object, long)boolean,
     * parameterCount is 2, so the collector builds an array of length 2 and the invoker receives
     * five arguments.
     */
    private static CallSite bootstrapSite(Lookup lookup, String method, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle target = invokerHandle().asCollector(Object[].class, methodType.parameterCount()),
                         mh0 = insertArguments(target, 0, lookup, callSite, method, methodType);
            // The collector works on Object, so explicitCastArguments converts it to the site's
            // exact type, for example unboxing the result to boolean. Without this conversion
            // setTarget would reject the handle.
            callSite.setTarget(explicitCastArguments(mh0, methodType));
            return callSite;
        } catch (Exception e) {
            // Any failure while building the site is wrapped together with the site name and type.
            throw new RuntimeException("" + " : " + method + " : " + methodType.toString(), e);
        }
    }

    /**
     * The names entry holds these fields, each ended by char 8: the owner's base-36 class code,
     * the method name, one code per parameter type, and the return-type code. For "o␈n␈p1␈p2␈r␈"
     * the counting loop finds three codes after the name, so m is 3, paramCount1 is 2, params is
     * [p1, p2] and tmp ends as r. Every code goes through resolveClass, so the owner and all types
     * are resolved and cached as well.
     */
    private static Method resolveMethod(long encodedValue) {
        int index = decodeName(encodedValue);
        Object cached = resolved[index];
        if (cached instanceof String) {
            String definition1 = names[index];
            int j0 = definition1.indexOf(8);
            Class<?> owner1 = resolveClass(Long.parseLong(definition1.substring(0, j0), 36));
            j0 += 1;
            int j2 = definition1.indexOf(8, j0);
            String methodName1 = definition1.substring(j0, j2);
            // the remaining entries are the parameter types followed by the return type
            int m = -1;
            int scan = j2;
            // Counts the char-8 separators after the name. Each separator ends one type code, so m
            // is the number of parameter types plus one return type.
            do {
                m++;
                scan += 1;
            } while ((scan = definition1.indexOf(8, scan)) > -1);
            int paramCount1 = m - 1;
            Class<?>[] params = new Class<?>[paramCount1];
            int start = j2 + 1;
            Class<?> tmp = null;
            // All m codes are read, but only the first paramCount1 go into params. After the loop
            // tmp holds the last code, which is the return type.
            for (int k = 0; k < m; k++) {
                int j1 = definition1.indexOf(8, start);
                tmp = resolveClass(Long.parseLong(definition1.substring(start, j1), 36));
                if (k < paramCount1) {
                    params[k] = tmp;
                }
                start = j1 + 1;
            }
            // First pass: checks only declared methods on the owner and each superclass, and stops
            // after java.lang.Object. A match on a class therefore takes priority over any match
            // on an interface.
            Class<?> clsCursor = owner1;
            Method resolvedMethod;
            do {
                resolvedMethod = matchDeclaredMethod(clsCursor, methodName1, tmp, paramCount1, params);
                if (resolvedMethod != null) {
                    resolved[index] = resolvedMethod;
                    return resolvedMethod;
                }
                if (clsCursor.getName().equals("java.lang.Object")) break;
                clsCursor = clsCursor.getSuperclass();
            } while (clsCursor != null);
            if (clsCursor == null) {
                clsCursor = resolveClass(234864957696047L);
            }
            // Second pass: starts again from the owner and searches each level's interfaces
            // recursively with findMethodInHierarchy. The loop ends only by returning a match or
            // by the break on java.lang.Object.
            clsCursor = owner1;
            do {
                Class<?>[] interfaces = clsCursor.getInterfaces();
                if (interfaces != null) {
                    for (int ifaceIndex = 0; ifaceIndex < interfaces.length; ifaceIndex++) {
                        resolvedMethod = findMethodInHierarchy(interfaces[ifaceIndex], methodName1, tmp, paramCount1, params);
                        if (resolvedMethod != null) {
                            resolved[index] = resolvedMethod;
                            return resolvedMethod;
                        }
                    }
                }
                if (clsCursor.getName().equals("java.lang.Object")) break;
                if ((clsCursor = clsCursor.getSuperclass()) == null) {
                    clsCursor = resolveClass(234864957696047L);
                }
            } while (true);
            // Reached only when neither pass found a match. The message lists the owner, return
            // type, name and parameter types. The slot stays a String, so a later call repeats the
            // full search.
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append("NoSuchMethodException in ");
            msgBuf.append(owner1.getName());
            msgBuf.append(' ');
            msgBuf.append(tmp.getName());
            msgBuf.append(' ');
            msgBuf.append(methodName1);
            msgBuf.append('(');
            for (int p = 0; p < paramCount1; ) {
                msgBuf.append(params[p].getName());
                p += 1;
                if (p < paramCount1) {
                    msgBuf.append(", ");
                }
            }
            msgBuf.append(')');
            throw new RuntimeException(msgBuf.toString());
        }
        // The slot was resolved on an earlier call, so no parsing or search happens.
        return (Method) cached;
    }

    /**
     * Compares the return type and each parameter type by identity, so there is no widening or
     * boxing: int and Integer do not match. The first declared method that passes all checks is
     * returned. With paramCount 0, the inner loop returns on its first check.
     */
    private static Method matchDeclaredMethod(Class<?> declClass, String mName, Class<?> returnType, int paramCount, Class<?>[] pTypes) {
        Method[] methods = declClass.getDeclaredMethods();
        for (int j = 0; j < methods.length; j++) {
            Method attempted = methods[j];
            if (attempted.getName().equals(mName) && attempted.getReturnType() == returnType) {
                Class<?>[] paramTypes = attempted.getParameterTypes();
                if (paramTypes.length == paramCount) {
                    int h = 0;
                    do {
                        if (h >= paramCount) {
                            return attempted;
                        }
                        Class<?> argType = paramTypes[h];
                        Class<?> expectedType = pTypes[h];
                        if (argType != expectedType) {
                            break;
                        }
                        h++;
                    } while (1 == 1);
                }
            }
        }
        return null;
    }

    /**
     * Scans getDeclaredFields in order and returns the first field with an equal name and an
     * identical type, or null if there is none.
     */
    private static Field matchDeclaredField(Class<?> declClass, String fieldName, Class<?> fieldType) {
        Field[] fields = declClass.getDeclaredFields();
        Field candidate;
        int k = 0;
        while (k < fields.length) {
            candidate = fields[k];
            if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) {
                return candidate;
            }
            k += 1;
        }
        return null;
    }

    /**
     * The names entry holds the owner code, then the field name, then the type code. The owner and
     * the name each end with char 8, and the type code runs to the end of the text. At each class
     * level the class's own fields are checked first, then its interfaces, then the search moves
     * to the superclass. A field on an interface of a subclass therefore wins over a same-named
     * field on a superclass.
     */
    private static Field resolveField(long encodedValue) {
        int index = decodeName(encodedValue);
        Object cached = resolved[index];
        if (cached instanceof String) {
            String definition2 = names[index];
            int j0 = definition2.indexOf(8);
            Class<?> owner2 = resolveClass(Long.parseLong(definition2.substring(0, j0), 36));
            j0 += 1;
            int j2 = definition2.indexOf(8, j0);
            String fieldName1 = definition2.substring(j0, j2);
            j2 += 1;
            Class<?> fieldType1 = resolveClass(Long.parseLong(definition2.substring(j2), 36));
            Class<?> clsCursor1 = owner2;
            Field resolvedField1;
            do {
                resolvedField1 = matchDeclaredField(clsCursor1, fieldName1, fieldType1);
                if (resolvedField1 != null) {
                    resolved[index] = resolvedField1;
                    return resolvedField1;
                }
                Class<?>[] interfaces = clsCursor1.getInterfaces();
                if (interfaces != null) {
                    for (int ifaceIndex = 0; ifaceIndex < interfaces.length; ifaceIndex++) {
                        resolvedField1 = findField(interfaces[ifaceIndex], fieldName1, fieldType1);
                        if (resolvedField1 != null) {
                            resolved[index] = resolvedField1;
                            return resolvedField1;
                        }
                    }
                }
                if (clsCursor1.getName().equals("java.lang.Object")) break;
                if ((clsCursor1 = clsCursor1.getSuperclass()) == null) {
                    clsCursor1 = resolveClass(234864957696047L);
                }
            } while (true);
            // Reached only after the break on java.lang.Object. The slot stays unresolved, so the
            // next call searches again.
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append("NoSuchFieldException in ");
            msgBuf.append(owner2.getName());
            msgBuf.append(' ');
            msgBuf.append(fieldType1.getName());
            msgBuf.append(' ');
            msgBuf.append(fieldName1);
            throw new RuntimeException(msgBuf.toString());
        }
        return (Field) cached;
    }

    // Decodes the table entry selected by the encoded value in place, using a key
    // derived from the same value, and returns the table index.
    private static int decodeName(long encoded) {
        // Only the top 18 bits form the index; for example, an encoded value of 3L << 46 selects
        // slot 3.
        int parsedIndex = (int) ((encoded >>> 46));
        // Unmasking happens at most once per slot. It is also skipped for preset entries.
        if (names[parsedIndex] != null) {
            return parsedIndex;
        }
        // If the slot already holds a resolved object, no text is needed and nothing is unmasked.
        Object cached = resolved[parsedIndex];
        if (!(cached instanceof String)) {
            return parsedIndex;
        }
        int offset = 0;
        // Bits 42 to 47 give a selector from 0 to 63, which the switch maps to a key offset.
        // Selector 63 has no case of its own and takes the default.
        switch ((int) ((encoded >>> 42 & 0x3fL))) {
            default:
                offset = 10;
                break;
            case 0:
                offset = 32;
                break;
            case 1:
                offset = 55;
                break;
            case 2:
                offset = 13;
                break;
            case 3:
                offset = 7;
                break;
            case 4:
                offset = 39;
                break;
            case 5:
                offset = 25;
                break;
            case 6:
                offset = 24;
                break;
            case 7:
                offset = 3;
                break;
            case 8:
                offset = 51;
                break;
            case 9:
                offset = 48;
                break;
            case 10:
                offset = 49;
                break;
            case 11:
                offset = 23;
                break;
            case 12:
                offset = 46;
                break;
            case 13:
                offset = 27;
                break;
            case 14:
                offset = 37;
                break;
            case 15:
                offset = 26;
                break;
            case 16:
                offset = 17;
                break;
            case 17:
                offset = 56;
                break;
            case 18:
                offset = 5;
                break;
            case 19:
                offset = 38;
                break;
            case 20:
                offset = 52;
                break;
            case 21:
                offset = 47;
                break;
            case 22:
                offset = 36;
                break;
            case 23:
                offset = 28;
                break;
            case 24:
                offset = 19;
                break;
            case 25:
                offset = 58;
                break;
            case 26:
                offset = 21;
                break;
            case 27:
                offset = 35;
                break;
            case 28:
                offset = 54;
                break;
            case 29:
                offset = 12;
                break;
            case 30:
                offset = 30;
                break;
            case 31:
                offset = 8;
                break;
            case 32:
                offset = 44;
                break;
            case 33:
                offset = 6;
                break;
            case 34:
                offset = 50;
                break;
            case 35:
                offset = 29;
                break;
            case 36:
                offset = 40;
                break;
            case 37:
                offset = 4;
                break;
            case 38:
                offset = 45;
                break;
            case 39:
                offset = 20;
                break;
            case 40:
                offset = 41;
                break;
            case 41:
                offset = 42;
                break;
            case 42:
                offset = 0;
                break;
            case 43:
                offset = 2;
                break;
            case 44:
                offset = 60;
                break;
            case 45:
                offset = 43;
                break;
            case 46:
                offset = 31;
                break;
            case 47:
                offset = 22;
                break;
            case 48:
                offset = 18;
                break;
            case 49:
                offset = 61;
                break;
            case 50:
                offset = 14;
                break;
            case 51:
                offset = 34;
                break;
            case 52:
                offset = 62;
                break;
            case 53:
                offset = 15;
                break;
            case 54:
                offset = 11;
                break;
            case 55:
                offset = 1;
                break;
            case 56:
                offset = 33;
                break;
            case 57:
                offset = 59;
                break;
            case 58:
                offset = 57;
                break;
            case 59:
                offset = 16;
                break;
            case 60:
                offset = 63;
                break;
            case 61:
                offset = 53;
                break;
            case 62:
                offset = 9;
                break;
        }
        int key = offset;
        int[] keyBytes = new int[6];
        // Splits the low 42 bits into six 7-bit groups, with g = 0 taken from bits 35–41 and g = 5
        // from bits 0–6. Each group has the offset subtracted modulo 128; for example, a group of
        // 5 with offset 10 gives -5, which becomes 123.
        for (int g = 0; g < 6; g++) {
            int b = (int) (encoded >>> 7 * (5 - g) & 127L) - key;
            if (b < 0) {
                b += 128;
            }
            keyBytes[g] = b;
        }
        char[] chars = ((String) cached).toCharArray();
        // The six key values repeat across the text, so in an eight-character string positions 6
        // and 7 use keys 0 and 1 again. A zero key value stops the loop and leaves the remaining
        // characters as they are.
        for (int r = 0; r < chars.length; r++) {
            int masking = keyBytes[r % keyBytes.length];
            if (masking == 0) {
                break;
            }
            chars[r] = (char) (masking ^ chars[r]);
        }
        // Only names receives the result. The String in resolved is left alone, so the resolve
        // methods still see the slot as pending.
        names[parsedIndex] = new String(chars);
        return parsedIndex;
    }

    /**
     * The equalityHandle initializer runs right after this super call returns.
     */
    public BiPredicateLink() {
        super(LinkTargets.PAIR_TEST);
    }

    // The first character of the site name selects the kind of member handle to build.
    private static MethodHandle linkMember(Lookup lookup, MutableCallSite callSite, String method, MethodType methodType, long encodedValue) {
        // Field tags choose the accessor: 170 for a getter, 236 for a setter, 255 for a static
        // getter and 82 for a static setter. Any other tag resolves a method: 119 uses
        // findVirtual, 193 uses findStatic, and all remaining tags use findSpecial.
        int tag = method.charAt(0);
        Field resolvedField = null;
        Method resolvedMethod = null;
        try {
            switch (tag) {
                case 170:
                case 236:
                case 255:
                case 82: {
                    resolvedField = resolveField(encodedValue);
                    Class<?> resolvedClass = resolvedField.getDeclaringClass();
                    String fieldName = resolvedField.getName();
                    Class fType = resolvedField.getType();
                    MethodHandle resolvedHandle;
                    switch (tag) {
                        case 170:
                            resolvedHandle = lookup.findGetter(resolvedClass, fieldName, fType);
                            break;
                        case 236:
                            resolvedHandle = lookup.findSetter(resolvedClass, fieldName, fType);
                            break;
                        case 255:
                            resolvedHandle = lookup.findStaticGetter(resolvedClass, fieldName, fType);
                            break;
                        default:
                            resolvedHandle = lookup.findStaticSetter(resolvedClass, fieldName, fType);
                            break;
                    }
                    // The call site passes the encoded long as its last argument, so an ignored
                    // long parameter is added at the end to give the handle the same arity as
                    // methodType.
                    return dropArguments(resolvedHandle, methodType.parameterCount() - 1, long.class);
                }
                default: {
                    resolvedMethod = resolveMethod(encodedValue);
                    Class<?> resolvedClass = resolvedMethod.getDeclaringClass();
                    String methName = resolvedMethod.getName();
                    MethodType pType = methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
                    MethodHandle resolvedHandle;
                    switch (tag) {
                        case 119:
                            resolvedHandle = lookup.findVirtual(resolvedClass, methName, pType);
                            break;
                        case 193:
                            resolvedHandle = lookup.findStatic(resolvedClass, methName, pType);
                            break;
                        default:
                            // resolvedClass is also the special caller, so this succeeds only when
                            // the lookup is allowed special access from that class.
                            resolvedHandle = lookup.findSpecial(resolvedClass, methName, pType, resolvedClass);
                            break;
                    }
                    return dropArguments(resolvedHandle, methodType.parameterCount() - 1, long.class);
                }
            }
        } catch (Exception e) {
            // Names whichever member was resolved before the failure, or " null " if none was. The
            // original exception is not attached; only its text is carried over.
            StringBuilder ctxBuf = new StringBuilder();
            String errorLabel = ctxBuf.append(e.getClass().getName()).append(" : ").append(resolvedField != null ? resolvedField.toString() : resolvedMethod != null ? resolvedMethod.toString() : " null ").append(" : ").append(e.toString()).toString();
            throw new RuntimeException(errorLabel);
        }
    }

    /**
     * Searches depth-first: first the methods declared on current, then each interface and its
     * super-interfaces in declaration order. Superclasses are not visited.
     */
    private static Method findMethodInHierarchy(Class<?> current, String mName, Class<?> returnType, int paramCount, Class<?>[] pTypes) {
        Method found = matchDeclaredMethod(current, mName, returnType, paramCount, pTypes);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                found = findMethodInHierarchy(interfaces[k], mName, returnType, paramCount, pTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Class.forName(String) loads the class and initializes it. A failure becomes a
     * RuntimeException with only the message text and is not cached, so the next call tries again.
     */
    private static Class<?> resolveClass(long encodedValue) {
        Class<?> result = null;
        int index = decodeName(encodedValue);
        Object cached = resolved[index];
        try {
            if (cached instanceof String) {
                result = Class.forName(names[index]);
                resolved[index] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * The last argument is the encoded value, boxed as a Long and unboxed by the cast. The site is
     * retargeted before the call, so later calls go straight to the member handle. This first call
     * is finished by spreading the collected array back into separate arguments.
     */
    private static Object linkCall(Lookup lookup, MutableCallSite callSite, String method, MethodType methodType, Object[] args) {
        try {
            MethodHandle mh1 = linkMember(lookup, callSite, method, methodType, (long) args[args.length - 1]);
            callSite.setTarget(explicitCastArguments(mh1, methodType));
            return mh1.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Static entry point for code that holds an instance but calls through a static method.
     */
    static boolean matchesVia(BiPredicateLink runtime, Object a, Object b) {
        return runtime.matches(a, b);
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged. The return
     * type lets a caller write throw rethrow(t) so the compiler treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds three lazily filled slots: 0 for the site used by resolveSite, 1 for the bootstrap
     * handle and 2 for the invoker handle. A stored error is thrown again from get on every later
     * use, so a failed setup is never retried.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(3);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so when threads race, the first stored cell wins.
         * Every caller then uses the cell that was actually stored, not the one it built.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, and uses args[2] as the result
         * type. identity of that type checks the bootstrap's result against it. Errors pass
         * through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Applies the same checks a JVM call-site bootstrap gets: the result must be a CallSite,
         * and its target type must equal the requested MethodType in args[2]. Any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError already present as the cause is returned unchanged. Otherwise the
         * exception is mapped to the matching error, with IncompatibleClassChangeError as the
         * fallback, and the cause is set to the underlying cause or, if there is none, to e
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * On first use, slot 0 is filled by running the bootstrap handle with this class's lookup and
     * the (int, long)String site type. invokeExact then needs the argument and result types to
     * match that type exactly: an int, a long and a String cast. Any mismatch throws
     * WrongMethodTypeException.
     */
    private static String resolveSite(int siteId, long mixedKey) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact(siteId, mixedKey);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Fills slot 1 by looking up a static method of this class with the bootstrapType shape, which
     * is the same shape as bootstrapSite. A lookup failure is converted by CallSiteCell.failure
     * and cached as an error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                    1,
                    MethodHandles.lookup().findStatic(BiPredicateLink.class, "", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType)CallSite shape, which is also the bootstrapSite signature.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The exact type resolveSite invokes with: an int site id and a long key, returning a String.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Fills slot 2 the same way as bootstrapHandle does for slot 1, with the invokerType shape.
     * bootstrapSite uses this handle as the first target of every call site.
     */
    private static MethodHandle invokerHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                    2,
                    MethodHandles.lookup().findStatic(BiPredicateLink.class, "", invokerType()),
                    null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(2, null, CallSiteCell.failure(e));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Has the same shape as linkCall: lookup, site, name, type and the collected arguments,
     * returning Object.
     */
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        });
    }
}

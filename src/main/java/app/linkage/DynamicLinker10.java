/*
 * Resolves fields and methods named by encoded long tokens into method handles and binds them into
 * mutable call sites on first use, then uses one lazily linked call site in the constructor to
 * build the invoker that dispatch forwards to. A token's top bits pick a table index; decodeIndex
 * turns that index's entry into text once, and resolveClass60, resolveMethod64 and resolveField64
 * parse the text and replace the cache17 string with the resolved Class, Method or Field.
 * bootstrap17 makes a site whose first call goes through bootstrapHandle0's handle, and
 * invokeBootstrap10 builds the real handle with createHandle, installs it and makes that first
 * call. LinkCell keeps the outcome of each one-time link in the shared cells array, and the static
 * initializer fills the tables before any resolution runs.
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
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * All resolution tables are static and shared by every instance; only the target invoker belongs
 * to an instance.
 */
public class DynamicLinker10 extends DynamicLinker5 {

    /**
     * Slot 0 holds bootstrapHandle0's result, slot 1 callSite0's site, slot 2 bootstrapHandle1's
     * handle and slot 3 callSite1's site; each slot is filled through compareAndSet, so it is
     * written at most once.
     */
    private static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(4);

    /**
     * Holds either a linked value or the LinkageError that linking raised, so a failed link fails
     * the same way on every later use instead of retrying.
     */
    private static final class LinkCell {
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds while the slot is still null; if another thread stored
         * first, this new cell is dropped and reading the slot back returns the winner's cell, so
         * all callers share one outcome.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. Errors pass through as they are;
         * anything else, including the ClassCastException and WrongMethodTypeException thrown
         * here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new java.lang.ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or whose first parameter isn't a
         * Lookup; the identity handle on the class in arguments[2] forces the bootstrap's result
         * to convert to that class, and a failed conversion is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error: a LinkageError cause is
         * returned as is, otherwise access, missing-method and missing-field exceptions get their
         * Error counterparts and any other becomes IncompatibleClassChangeError, with the
         * underlying cause (or the exception itself) attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets the throwable escape unwrapped; the declared return type only
         * lets callers write throw pass(x), and it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * A String in a slot means the entry is not resolved yet; otherwise the slot holds the
     * resolved Class, Method or Field. names10 holds each index's decoded text once decodeIndex or
     * initTables has set it.
     */
    private static final Object[] cache17 = new Object[5];
    private static final String[] names10 = new String[5];

    /**
     * Built once in the constructor; dispatch calls through it, so it must be set before dispatch
     * runs.
     */
    private MethodInvoker target;

    /**
     * Depth-first search: the owner's declared methods first, then each superinterface in
     * getInterfaces order, returning the first exact match on name, return type and parameter
     * types.
     */
    private static Method findMethod15(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null)
            return method;
        // look in the superinterfaces
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod15(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    /**
     * For an unresolved slot, loads the class named in names10 with Class.forName and caches the
     * Class; a load failure becomes a RuntimeException that carries only the original exception's
     * text, not the exception itself.
     */
    private static Class resolveClass60(long token) {
        Class c = null;
        int index = decodeIndex(token);
        Object cached = cache17[index];
        try {
            if (cached instanceof String) {
                c = Class.forName(names10[index]);
                cache17[index] = c;
                return c;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) cached;
    }

    /**
     * Runs on the first call of a site made by bootstrap17; args holds that call's arguments, and
     * its last element must be the long token that picks the member.
     */
    private static Object invokeBootstrap10(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String name, java.lang.invoke.MethodType type, java.lang.Object[] args) {
        try {
            MethodHandle nativeRef = createHandle(lookup, site, name, type, ((Long) args[(args.length-1)]).longValue());
            // sync target type to invoke dynamic callsite
            site.setTarget(MethodHandles.explicitCastArguments(nativeRef, type));
            // The handle already takes the trailing long (see createHandle), so its parameter
            // count must equal args.length for the spread to line up.
            final java.lang.invoke.MethodHandle nativeRefSpreader = nativeRef.asSpreader(java.lang.Object[].class, args.length);
            return (Object) nativeRefSpreader.invoke(args);
        } catch (java.lang.Throwable se) {
            // Rethrows any throwable as is, checked ones included, without wrapping.
            throw rethrowUnchecked(se);
        }
    }

    /**
     * Same search order as findMethod15, applied to fields: declared fields first, then
     * superinterfaces recursively.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField54(owner, name, type);
        if (field != null)
            return field;
        // look in the superinterfaces
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, type);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * The site's first target is bootstrapHandle0's handle with all site parameters collected into
     * one Object[] and lookup, site, name and type bound ahead of it, so the first call delivers
     * the call's arguments plus the site itself.
     */
    private static CallSite bootstrap17(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
        final java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(type);
        try {
            final java.lang.invoke.MethodHandle initializer = java.lang.invoke.MethodHandles.insertArguments(bootstrapHandle0().asCollector(java.lang.Object[].class, type.parameterCount()), 0, lookup, cs, name, type);
            cs.setTarget(MethodHandles.explicitCastArguments(initializer, type));
        } catch (Exception ex) {
            // Any failure building the first target is reported with the site name and type in the
            // message and the original exception as cause.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return cs;
    }

    /**
     * Entry text is split on char 8: a base-36 class token, the method name, then one base-36
     * token per parameter type and a final return-type token, each ending in a separator; for an
     * entry shaped C,run,P,R (all ending in separators), nParams is 1 with types[0] from P and
     * returnType from R.
     */
    private static Method resolveMethod64(long token) {
        int index = decodeIndex(token);
        Object cached = cache17[index];
        if (cached instanceof String) {
            // Entry not resolved yet: decode it and look the method up.
            String classAndMethod = names10[index];
            int cptr = classAndMethod.indexOf((char) 8);
            int last = cptr;
            Class fnclass = resolveClass60(Long.parseLong(classAndMethod.substring(0, cptr), 36));
            last++;
            cptr = classAndMethod.indexOf((char) 8, last);
            // get the name and type of the method
            final String name = classAndMethod.substring(last, cptr);
            int numTypesAndParams = 0;
            // Counts the separators after the name's separator, one per type token; the return
            // type is the last of them, hence nParams is one less.
            while (++cptr > -1 && (cptr = classAndMethod.indexOf((char) 8, cptr)) > -1) {
                numTypesAndParams++;
            }
            int nParams = numTypesAndParams - 1;
            Class[] types = new Class[nParams];
            Class returnType = null;
            // Moves last just past the separator that ends the name, to the first type token.
            last = last + name.length() + 1;
            for (int i = 0; i < numTypesAndParams; i++) {
                cptr = classAndMethod.indexOf((char) 8, last);
                // returnType takes every token in turn, so after the loop it holds the last one,
                // while the earlier tokens fill types.
                returnType = resolveClass60(Long.parseLong(classAndMethod.substring(last, cptr), 36));
                if (i < nParams) {
                    types[i] = returnType;
                }
                last = cptr + 1;
            }
            // look in the class hierarchy
            // first lookup the declared methods
            Class fnc = fnclass;
            // Walks superclasses matching only declared methods; the walk ends at
            // java.lang.Object, or where getSuperclass returns null (as for an interface), after
            // resolving the class entry of a fixed token and ignoring the result.
            do {
                Method method = findDeclaredMethod(fnc, name, returnType, nParams, types);
                if (method != null) {
                    cache17[index] = method;
                    return method;
                }
                if (fnc.getName().equals("java.lang.Object")) {
                    break;
                }
                fnc = fnc.getSuperclass();
                if (fnc == null) {
                    // no superclass: resolve the fallback class entry and stop
                    resolveClass60(245329869692960L);
                    break;
                }
            } while (true);
            // now lookup superinterfaces
            Class fnc2 = fnclass;
            // Second pass, from the same start class: searches each class's superinterfaces
            // recursively; a null superclass is replaced by the class from the fixed token, and
            // the pass ends on a match or on a class named java.lang.Object.
            do {
                // look in the superinterfaces
                Class[] interfaces;
                Method method;
                if ((interfaces = fnc2.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethod15(interfaces[i], name, returnType, nParams, types);
                        if (method != null) {
                            cache17[index] = method;
                            return method;
                        }
                    }
                }
                if (fnc2.getName().equals("java.lang.Object")) {
                    break;
                }
                fnc2 = fnc2.getSuperclass();
                if (fnc2 == null) {
                    fnc2 = resolveClass60(245329869692960L);
                }
            } while (true);
            // not found
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").
                    append(fnclass.getName()).
                    append(' ').
                    append(returnType.getName()).
                    append(' ').
                    append(name).
                    append('(');
            // The index is bumped inside the loop so that ", " goes only between parameter names,
            // not after the last.
            for (int i = 0; i < nParams;) {
                sb.append(types[i].getName());
                if (++i < nParams) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    private static MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String name, java.lang.invoke.MethodType siteType, long token) {
        MethodHandle mh;
        // get and find function
        char type = name.charAt(0);
        Field f = null;
        Method func = null;
        try {
            if (type == 's' || type == '\u00dd' || type == 'o' || type == 'c') {
                f = resolveField64(token);
                Class fc = f.getDeclaringClass();
                String fn = f.getName();
                Class ftype = f.getType();
                if (type == 's')
                    mh = lookup.findGetter(fc, fn, ftype);
                else if (type == '\u00dd')
                    mh = lookup.findSetter(fc, fn, ftype);
                else if (type == 'o')
                    mh = lookup.findStaticGetter(fc, fn, ftype);
                else
                    mh = lookup.findStaticSetter(fc, fn, ftype);
            } else {
                func = resolveMethod64(token);
                Class fc = func.getDeclaringClass();
                final String fn = func.getName();
                // Built from the reflected method's own types, so the lookup finds exactly the
                // overload resolveMethod64 chose.
                MethodType mt = MethodType.methodType(func.getReturnType(), func.getParameterTypes());
                if (type == 'H')
                    mh = lookup.findVirtual(fc, fn, mt);
                else if (type == '\u00d2')
                    mh = lookup.findStatic(fc, fn, mt);
                else
                    mh = lookup.findSpecial(fc, fn, mt, fc);
            }
            // ignore the trailing long token argument
            mh = MethodHandles.dropArguments(mh, siteType.parameterCount() - 1, long.class);
            return mh;
        } catch (Exception exx) {
            StringBuilder sb1 = new StringBuilder();
            sb1.append(exx.getClass().getName()).
                    append(" : ").
                    append(f != null ? f.toString() : func != null ? func.toString() : " null ").
                    append(" : ").
                    append(exx.toString());
            throw new RuntimeException(sb1.toString());
        }
    }

    /**
     * Entry text is a base-36 class token, separator, field name, separator, then a base-36 type
     * token running to the end of the string with no trailing separator.
     */
    private static Field resolveField64(long token) {
        int index = decodeIndex(token);
        Object cached = cache17[index];
        if (cached instanceof String) {
            // Entry not resolved yet: decode it and look the field up.
            String classAndField = names10[index];
            int cptr = classAndField.indexOf((char) 8);
            int last = cptr;
            Class fclass = resolveClass60(Long.parseLong(classAndField.substring(0, cptr), 36));
            last++;
            cptr = classAndField.indexOf((char) 8, last);
            final String name = classAndField.substring(last, cptr);
            last = cptr + 1;
            Class type = resolveClass60(Long.parseLong(classAndField.substring(last), 36));
            // Traverse the class hierarchy looking for the field
            Class c = fclass;
            // At each class: declared fields, then superinterfaces recursively, then the
            // superclass; a null superclass is replaced by the class from the fixed token, and the
            // walk ends at java.lang.Object.
            do {
                Field field = findDeclaredField54(c, name, type);
                if (field != null) {
                    cache17[index] = field;
                    return field;
                }
                // look in the superinterfaces
                Class[] interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], name, type);
                        if (field != null) {
                            cache17[index] = field;
                            return field;
                        }
                    }
                }
                // go to the superclass
                if (c.getName().equals("java.lang.Object") == true)
                    break;
                c = c.getSuperclass();
                if (c == null) {
                    // no superclass: continue with the fallback class entry
                    c = resolveClass60(245329869692960L);
                }
            } while (true);
            // field not found
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").
                    append(fclass.getName()).
                    append(' ').
                    append(type.getName()).
                    append(' ').
                    append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cached;
    }

    /**
     * Index 1 starts out resolved to int.class, so resolveClass60 returns it without a load; the
     * other slots start as strings and are treated as unresolved.
     */
    private static void initTables() {
        cache17[0] = "";
        cache17[1] = int.class;
        names10[1] = "java/lang/Integer";
        cache17[2] = "";
        cache17[3] = "";
        cache17[4] = "";
    }

    /**
     * Returns its argument, so throw passThrough(e) rethrows the same exception object.
     */
    private static GameException passThrough(GameException exception) {
        return exception;
    }

    /**
     * The top 18 bits of the token (value >>> 46) are the table index. Decoding happens at most
     * once per index: it is skipped when names10 already has text or when the slot is already
     * resolved.
     */
    private static int decodeIndex(long value) {
        int index = (int) (value >>> 46);
        if (names10[index] != null) {
            return index;
        }
        Object cached = cache17[index];
        if (!(cached instanceof String)) {
            return index;
        }
        // Bits 42 to 47 choose a shift k from this 64-entry table; the mask keeps kx within 0 to
        // 63, so every value has its own case.
        int kx = (int) (value >>> 42 & 63L);
        int k1;
        switch(kx) {
            case 0:
                k1 = 59;
                break;
            case 1:
                k1 = 25;
                break;
            case 2:
                k1 = 39;
                break;
            case 3:
                k1 = 10;
                break;
            case 4:
                k1 = 4;
                break;
            case 5:
                k1 = 35;
                break;
            case 6:
                k1 = 19;
                break;
            case 7:
                k1 = 13;
                break;
            case 8:
                k1 = 17;
                break;
            case 9:
                k1 = 62;
                break;
            case 10:
                k1 = 42;
                break;
            case 11:
                k1 = 26;
                break;
            case 12:
                k1 = 40;
                break;
            case 13:
                k1 = 16;
                break;
            case 14:
                k1 = 33;
                break;
            case 15:
                k1 = 44;
                break;
            case 16:
                k1 = 56;
                break;
            case 17:
                k1 = 20;
                break;
            case 18:
                k1 = 24;
                break;
            case 19:
                k1 = 37;
                break;
            case 20:
                k1 = 31;
                break;
            case 21:
                k1 = 34;
                break;
            case 22:
                k1 = 7;
                break;
            case 23:
                k1 = 53;
                break;
            case 24:
                k1 = 11;
                break;
            case 25:
                k1 = 22;
                break;
            case 26:
                k1 = 63;
                break;
            case 27:
                k1 = 1;
                break;
            case 28:
                k1 = 27;
                break;
            case 29:
                k1 = 52;
                break;
            case 30:
                k1 = 50;
                break;
            case 31:
                k1 = 47;
                break;
            case 32:
                k1 = 0;
                break;
            case 33:
                k1 = 23;
                break;
            case 34:
                k1 = 5;
                break;
            case 35:
                k1 = 18;
                break;
            case 36:
                k1 = 54;
                break;
            case 37:
                k1 = 21;
                break;
            case 38:
                k1 = 29;
                break;
            case 39:
                k1 = 36;
                break;
            case 40:
                k1 = 45;
                break;
            case 41:
                k1 = 12;
                break;
            case 42:
                k1 = 15;
                break;
            case 43:
                k1 = 58;
                break;
            case 44:
                k1 = 38;
                break;
            case 45:
                k1 = 49;
                break;
            case 46:
                k1 = 51;
                break;
            case 47:
                k1 = 6;
                break;
            case 48:
                k1 = 48;
                break;
            case 49:
                k1 = 8;
                break;
            case 50:
                k1 = 60;
                break;
            case 51:
                k1 = 9;
                break;
            case 52:
                k1 = 57;
                break;
            case 53:
                k1 = 32;
                break;
            case 54:
                k1 = 30;
                break;
            case 55:
                k1 = 46;
                break;
            case 56:
                k1 = 61;
                break;
            case 57:
                k1 = 43;
                break;
            case 58:
                k1 = 28;
                break;
            case 59:
                k1 = 3;
                break;
            case 60:
                k1 = 14;
                break;
            case 61:
                k1 = 2;
                break;
            case 62:
                k1 = 55;
                break;
            case 63:
                k1 = 41;
                break;
            default:
                k1 = 41;
        }
        final int k = k1;
        final int klen = 6;
        int[] keys = new int[klen];
        for (int i = 0; i < klen; i++) {
            // Key i comes from the 7-bit group starting at bit (5 - i) * 7, so keys[0] uses bits
            // 35 to 41 and keys[5] bits 0 to 6.
            int ks = (int) (value >>> ((klen - 1) - i) * 7 & 127L);
            // Subtracts k and wraps into 0 to 127: with ks 5 and k 9 the key is 5 - 9 + 128 = 124.
            keys[i] = (ks - k < 0) ? ks - k + 128 : ks - k;
        }
        char[] name = ((String) cached).toCharArray();
        // Chars are XORed with the six keys in turn, cycling every six chars.
        for (int i = 0; i < name.length; i++) {
            int key = keys[i % keys.length];
            // A zero key ends decoding, leaving the remaining chars as stored.
            if (key != 0) {
                name[i] = (char) ((int) name[i] ^ key);
            } else {
                break;
            }
        }
        names10[index] = new String(name);
        return index;
    }

    /**
     * Static entry point that forwards to the given linker's own invoker.
     */
    static void dispatchOn(DynamicLinker10 linker, int first, int second, IntBuffer buffer) {
        linker.dispatch(first, second, buffer);
    }

    /**
     * Passes null as the first argument of invokeVoid, followed by the three call arguments.
     */
    private void dispatch(int first, int second, IntBuffer buffer) {
        target.invokeVoid(null, first, second, buffer);
    }

    /**
     * Types are compared by identity, so a subclass, boxed type or widened primitive never counts
     * as a match; only methods declared directly on c are examined.
     */
    private static Method findDeclaredMethod(Class c, String name, Class returnType, int nParams, Class[] types) {
        Method[] methods = c.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name)) {
                if (method.getReturnType() == returnType) {
                    Class[] mparams = method.getParameterTypes();
                    if (mparams.length == nParams) {
                        int i;
                        for (i = 0; i < nParams; i++) {
                            if (mparams[i] != types[i]) {
                                break;
                            }
                        }
                        if (i >= nParams) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Exact type identity is required, as for methods, and only fields declared directly on c are
     * examined.
     */
    private static Field findDeclaredField54(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) == true) {
                if (field.getType() == type) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The version check only decides which of the two call sites (and index) produces the String
     * handed to newFieldRef; both pass the same token, and the listed types void(int, int,
     * IntBuffer) match the arguments dispatch forwards.
     */
    public DynamicLinker10() {
        super(LinkConfig.DEFAULT);
        if (GameVersion.getVersion() >= 35) {
            target = newFieldRef(callSite0(6624, 330541414882940L), false, void.class, int.class, int.class, IntBuffer.class);
        } else {
            target = newFieldRef(callSite1(6625, 330541414882940L), false, void.class, int.class, int.class, IntBuffer.class);
        }
    }

    static {
        // initTables must run first so later lookups find filled tables; mode is still 0 here, so
        // pollMode returns 39 and mode becomes 11, and because mode's later declaration has no
        // initializer it is not reset afterwards.
        initTables();
        if (pollMode() != 0) {
            setMode(11);
        }
    }

    private static int mode;

    public static void setMode(int i) {
        mode = i;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Returns 39 when mode is 0 and 0 otherwise, without changing mode.
     */
    public static int pollMode() {
        int current = getMode();
        try {
            if (current == 0)
                return 39;
            return 0;
        } catch (GameException e) {
            throw passThrough(e);
        }
    }

    private static <T extends Throwable> java.lang.RuntimeException rethrowUnchecked(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks the bootstrap method up once and stores it in slot 0; a lookup failure is stored as a
     * LinkageError and rethrown on this and every later call.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkCell linked = cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, MethodHandles.lookup().findStatic(DynamicLinker10.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(0, null, LinkCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the shape bootstrap17 builds: lookup, site, name and type bound first, followed by
     * the collected Object[] of call arguments.
     */
    private static java.lang.invoke.MethodType bootstrapType0() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Links slot 1 once by running bootstrapHandle1's method with a lookup, the name and the
     * (int,long)String type, with site checking the returned target's type; later calls reuse that
     * site.
     */
    private static java.lang.String callSite0(int index, long token) {
        LinkCell linked = cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the static types here, (int,long) returning String, to equal the
            // target type exactly, which site checked against stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        }
        catch (Throwable thrown) {
            // Exceptions from the target reach the caller unwrapped.
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Same one-time pattern as bootstrapHandle0, stored in slot 2 and looked up with the
     * three-parameter bootstrap type.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkCell linked = cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker10.class, "", bootstrapType1()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(2, null, LinkCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType1() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as callSite0 but linked in slot 3, so it gets its own call site and target independent
     * of callSite0's.
     */
    private static java.lang.String callSite1(int index, long token) {
        LinkCell linked = cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        }
        catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

}

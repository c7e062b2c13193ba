/*
 * Links member access at run time through bootstrap-style call sites. Each site built by
 * createCallSite starts with a generic target. On its first call, that target reads the trailing
 * long token, resolves a field or method reflectively, and rewires the MutableCallSite to a direct
 * handle. Tokens index two parallel five-entry tables, stringCache and resolvedCache. decodeIndex
 * turns an entry's stored string into a descriptor, and resolveClass, resolveMethod and
 * resolveField parse it, then replace the table entry with the resolved Class, Method or Field.
 * LinkCell keeps lazily created handles and call sites in fixed slots, and the constructor uses
 * three readString call sites to build the Invoker fields read by the indexOf methods.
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

public class MethodLinker5 extends LinkBase {
    // ---- linkage preamble ----
    private static final class LinkCell {
        /**
         * Slots 0, 3 and 4 hold the readString call sites; slots 1 and 2 hold the two bootstrap
         * handles.
         */
        static final AtomicReferenceArray<LinkCell> cells =
                new AtomicReferenceArray<>(5);
        static LinkCell keep(int slot, Object value, LinkageError error) {
            LinkCell c = new LinkCell(value, error);
            // compareAndSet installs c only if the slot is still empty, so when threads race, the
            // first stored cell wins and every caller gets that same cell back; a stored error is
            // kept like a value and is never retried.
            cells.compareAndSet(slot, null, c);
            return cells.get(slot);
        }
        /**
         * args follows bootstrap order (lookup, name, type); the result must be a CallSite whose
         * target type equals args[2] exactly, else a ClassCastException or
         * WrongMethodTypeException is raised and wrapped in BootstrapMethodError, while Errors
         * pass through unchanged.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object r = bsm.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Rejects a bootstrap method with fewer than two parameters or a first parameter other
         * than Lookup; args[2] is the requested Class, and invoking identity(t) converts the
         * bootstrap result to it, so a value of the wrong type fails and is wrapped.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> t = (Class<?>) args[2];
                return MethodHandles.identity(t).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * A LinkageError cause is returned as is; otherwise the later checks override the
         * IncompatibleClassChangeError default, so NoSuchFieldException becomes NoSuchFieldError,
         * and the cause is set to the original cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException r) {
            if (r.getCause() instanceof LinkageError) return (LinkageError) r.getCause();
            LinkageError e = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException) e = new IllegalAccessError(r.getMessage());
            if (r instanceof NoSuchMethodException) e = new NoSuchMethodError(r.getMessage());
            if (r instanceof NoSuchFieldException) e = new NoSuchFieldError(r.getMessage());
            e.initCause(r.getCause() != null ? r.getCause() : r);
            return e;
        }
        final Object value;
        final LinkageError error;
        LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Throws the same stored error on every call, so all callers of a failed slot see one
         * identical failure.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Throws any Throwable undeclared; T is inferred as RuntimeException where used, so
         * checked exceptions pass through unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T) x; }
    }
    // ---- end preamble ----


    private final Invoker primaryIndex;
    /**
     * Descriptor strings produced by decodeIndex, indexed by the token's upper bits; an entry
     * stays null until it is first decoded, except entry 1, which initTables fills.
     */
    private static final String[] stringCache = new String[5];
    /**
     * A String entry means unresolved; once resolved, the entry is replaced by the Class, Method
     * or Field, and the resolvers then return it directly.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        // Runs after both arrays are assigned, since static initializers execute in textual order.
        initTables();
    }

    /**
     * Reads an int from src through primaryIndex, which the constructor builds.
     */
    public int indexOfSecondary(Object src) {
        return this.primaryIndex.getInt(src);
    }
    private static CallSite createCallSite(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        // The initial target collects every call argument into an Object[] and prepends caller,
        // mcs, invokedName and invokedType, matching bootstrapType2, so the first call reaches a
        // handler that holds mcs and can relink it.
        MutableCallSite mcs = new MutableCallSite(invokedType);
        try {
            Object[] leadingArgs = new Object[] {caller, mcs, invokedName, invokedType};
            MethodHandle createInvoker = MethodHandles.insertArguments(bootstrapHandle1()
                    .asCollector(Object[].class, invokedType.parameterCount()), 0, leadingArgs);
            // explicitCastArguments adapts the collector's Object parameters and result to the
            // exact invokedType the site requires.
            MethodHandle target = MethodHandles.explicitCastArguments(createInvoker, invokedType);
            mcs.setTarget(target);
            return mcs;
        } catch (Exception ex) {
            // Any failure while building the handle is rethrown with the site's name and type in
            // the message.
            throw new RuntimeException(" : " + invokedName + " : " + invokedType.toString(), ex);
        }
    }


    /**
     * First-call handler. The last argument must be a boxed long token. The handle from bindHandle
     * is installed in mcs so later calls go straight to the member. The current call is then
     * completed by spreading args into it; its parameter count equals invokedType's, which matches
     * args.length.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite mcs, String invokedName, MethodType invokedType, Object[] args) {
        try {
            long indyToken = (long) args[args.length - 1];
            MethodHandle target = bindHandle(caller, mcs, invokedName, invokedType, indyToken);
            mcs.setTarget(MethodHandles.explicitCastArguments(target, invokedType));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, propagates without wrapping.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Searches only owner's declared fields, requiring the exact name and an identical type;
     * returns null if none match.
     */
    private static Field findField(Class<?> owner, String name, Class<?> fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }



    /**
     * stringCache[1] is already set and resolvedCache[1] is int.class, so decodeIndex skips entry
     * 1 and resolveClass returns int.class directly; the other entries hold strings and stay
     * unresolved until first use.
     */
    private final static void initTables() {
        resolvedCache[0] = "";
            resolvedCache[1] = int.class;
                stringCache[1] = "java/lang/Integer";
            resolvedCache[2] = "";
            resolvedCache[3] = "";
            resolvedCache[4] = "";
    }
    // Decodes the entry's cached string on first use and returns its table index.
    private final static int decodeIndex(long token) {
        // The entry index comes from bits 46 and up and must be 0 to 4 to fit the five-entry
        // tables.
        int index = (int) (token >>> 46);
        // Decoding happens once per entry; later calls find stringCache set and only return the
        // index.
        if (stringCache[index] == null) {
            Object value = resolvedCache[index];
            if (value instanceof String) {
                // Six bits starting at bit 42 select the offset k0 from the fixed table below;
                // values above 62 fall to the default.
                int op = (int) ((token  >>> (35 + 7)) & 63);
                int k0;
                switch (op) {
                    case 0 : k0 = 61; break;
                    case 1 : k0 = 36; break;
                    case 2 : k0 = 13; break;
                    case 3 : k0 = 33; break;
                    case 4 : k0 = 23; break;
                    case 5 : k0 = 40; break;
                    case 6 : k0 = 37; break;
                    case 7 : k0 = 59; break;
                    case 8 : k0 = 51; break;
                    case 9 : k0 = 46; break;
                    case 10 : k0 = 20; break;
                    case 11 : k0 = 44; break;
                    case 12 : k0 = 15; break;
                    case 13 : k0 = 26; break;
                    case 14 : k0 = 7; break;
                    case 15 : k0 = 19; break;
                    case 16 : k0 = 3; break;
                    case 17 : k0 = 10; break;
                    case 18 : k0 = 35; break;
                    case 19 : k0 = 60; break;
                    case 20 : k0 = 25; break;
                    case 21 : k0 = 39; break;
                    case 22 : k0 = 47; break;
                    case 23 : k0 = 22; break;
                    case 24 : k0 = 12; break;
                    case 25 : k0 = 62; break;
                    case 26 : k0 = 24; break;
                    case 27 : k0 = 9; break;
                    case 28 : k0 = 34; break;
                    case 29 : k0 = 38; break;
                    case 30 : k0 = 48; break;
                    case 31 : k0 = 17; break;
                    case 32 : k0 = 56; break;
                    case 33 : k0 = 27; break;
                    case 34 : k0 = 0; break;
                    case 35 : k0 = 41; break;
                    case 36 : k0 = 57; break;
                    case 37 : k0 = 54; break;
                    case 38 : k0 = 14; break;
                    case 39 : k0 = 1; break;
                    case 40 : k0 = 52; break;
                    case 41 : k0 = 43; break;
                    case 42 : k0 = 55; break;
                    case 43 : k0 = 53; break;
                    case 44 : k0 = 2; break;
                    case 45 : k0 = 21; break;
                    case 46 : k0 = 58; break;
                    case 47 : k0 = 63; break;
                    case 48 : k0 = 45; break;
                    case 49 : k0 = 6; break;
                    case 50 : k0 = 32; break;
                    case 51 : k0 = 5; break;
                    case 52 : k0 = 42; break;
                    case 53 : k0 = 28; break;
                    case 54 : k0 = 30; break;
                    case 55 : k0 = 8; break;
                    case 56 : k0 = 49; break;
                    case 57 : k0 = 50; break;
                    case 58 : k0 = 16; break;
                    case 59 : k0 = 31; break;
                    case 60 : k0 = 11; break;
                    case 61 : k0 = 4; break;
                    case 62 : k0 = 29; break;
                    default : k0 = 18;
                }
                // Six key values come from consecutive 7-bit fields, from bit 35 down to bit 0,
                // each reduced by k0 modulo 128: a field of 5 with k0 of 10 gives 5 - 10 = -5,
                // then -5 + 128 = 123.
                int k[] = new int[] {0, 0, 0, 0, 0, 0};
                for (int ki = 0; ki < k.length; ki++) {
                    int ov = (int) ((token >>> (35 - ki * 7)) & 0x7f);
                    ov -= k0;
                    if (ov < 0) ov += 1 << 7;
                    k[ki] = ov;
                }
                // Each char is XORed with the key values in turn, cycling every six chars; the
                // first zero key value ends the loop, leaving the remaining chars as stored.
                char[] c = ((String)value).toCharArray();
                for (int ci = 0; ci < c.length; ci++) {
                    int o = k[ci % k.length];
                    if (o == 0) break;
                    c[ci] ^= o;
                }
                // The decoded text goes to stringCache, while resolvedCache keeps the original
                // String, which marks the entry as still unresolved.
                stringCache[index] = new String(c);
            }
        }
        return index;
    }
    private static MethodHandle bindHandle(MethodHandles.Lookup caller, MutableCallSite mcs, String invokedName, MethodType invokedType, long indyToken) {
        char op = invokedName.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle = null;
        try {
            if (op == '\u00e4' || op == '\u00ef' || op == '\u0066' || op == '\u00cb') {
                field = resolveField(indyToken);
            Class<?> fieldClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();
            if (op == '\u00e4') {
                handle = caller.findGetter(fieldClass, fieldName, fieldType);
            } else if (op == '\u00ef') {
                handle = caller.findSetter(fieldClass, fieldName, fieldType);
            } else if (op == '\u0066') {
                handle = caller.findStaticGetter(fieldClass, fieldName, fieldType);
            } else {
                handle = caller.findStaticSetter(fieldClass, fieldName, fieldType);
            }
        } else {
            method = resolveMethod(indyToken);
            Class<?> ownerClass = method.getDeclaringClass();
            String methodName = method.getName();
            // The handle type is rebuilt from the reflected method, so the lookup targets exactly
            // the resolved overload.
            MethodType methodType = MethodType.methodType(method.getReturnType(), (Class<?>[]) method.getParameterTypes());
            if (op == 'u') {
                handle = caller.findVirtual(ownerClass, methodName, methodType);
            } else if (op == 'j') {
                handle = caller.findStatic(ownerClass, methodName, methodType);
            } else {
                // Passing ownerClass as the special caller binds the declared method itself,
                // without virtual dispatch.
                handle = caller.findSpecial(ownerClass, methodName, methodType, ownerClass);
            }
        }
        // Call sites carry the token as their last argument, so a long parameter is added at index
        // paramCount - 1 and ignored; for example, a site typed (Object, int, long) then fits a
        // getter-style handle taking (Object, int).
        return MethodHandles.dropArguments(handle, invokedType.parameterCount() - 1, long.class);
    } catch (Exception ex) {
            // The message holds the exception class, the field or method if resolution got that
            // far (otherwise " null "), and the exception text; the exception itself is not
            // attached as a cause.
            StringBuilder errText = new StringBuilder();
            errText.append(ex.getClass().getName());
            errText.append(" : ");
            errText.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            errText.append(" : ");
            errText.append(ex.toString());
            throw new RuntimeException(errText.toString());
        }
    }

    /**
     * An unresolved entry is loaded with Class.forName on its decoded name, and the Class replaces
     * the string so later calls skip loading; a resolved entry is returned by cast.
     */
    private static Class<?> resolveClass(long indyToken) {
        Class<?> result = null;
        int index = decodeIndex(indyToken);
        Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                result = Class.forName(stringCache[index]);
                resolvedCache[index] = result;
                return result;
            }
        } catch (Exception ex) {
            // Only the text of a load failure survives; its type and stack are dropped.
            throw new RuntimeException(ex.toString());
        }
        result = (Class<?>) cached;
        return result;
    }

    /**
     * Exact match on declared methods only: same name, identical return type, same parameter count
     * and identical parameter types in order; no subtype or boxing conversions are considered.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    for (int p = 0; p < paramCount; p++) {
                        if (params[p] != paramTypes[p]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first: start's own declared methods first, then each superinterface recursively in
     * declaration order; the first match wins.
     */
    private static Method findMethodInHierarchy(Class<?> start, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method found = findMethod(start, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }
        Class<?>[] ifaces = start.getInterfaces();
        if (ifaces != null) {
            for (int i1 = 0; i1 < ifaces.length; i1++) {
                found = findMethodInHierarchy(ifaces[i1], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Descriptor layout, with char 8 as separator: owner token, separator, name, separator, then
     * each type token followed by a separator, the last type being the return type. For example,
     * owner, 8, name, 8, A, 8, B, 8, R, 8 gives parts 3, paramCount 2 and return type R.
     */
    private static Method resolveMethod(long indyToken) {
        int index = decodeIndex(indyToken);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) return (Method) cached;
        Method resolved = null;
        String token = stringCache[index];
        int pos = token.indexOf(8);
        // Class tokens are base-36 numbers that are themselves tokens, so they pass through
        // decodeIndex and the same tables again.
        Class<?> owner = resolveClass(Long.parseLong(token.substring(0, pos), 36));
        int parts = -1;
        int argsEnd = pos + 1;
        argsEnd = token.indexOf(8, argsEnd);
        String methodName = token.substring(pos + 1, argsEnd);
        int pos2 = argsEnd;
        // counts the type entries after the name; the last one is the return type
        do {
            ++parts;  ++pos2;
        } while ((pos2 = token.indexOf(8, pos2)) > -1);
        int paramCount = parts - 1;
        Class<?>[] paramTypes = new Class<?>[paramCount];
        Class<?> returnType = null;
        int pos3 = argsEnd + 1;
        for (int p = 0; p < parts; ++p) {
            int pos4 = token.indexOf(8, pos3);
            // Each parsed class is stored as a parameter until the last one, which remains in
            // returnType.
            returnType = resolveClass(Long.parseLong(token.substring(pos3, pos4), 36)); 
            if (p < paramCount) { paramTypes[p] = returnType; }
            pos3 = pos4 + 1;
        }
        // Pass one walks the owner and its superclasses up to Object, checking declared methods
        // only.
        Class<?> scan = owner;
        for (;;) {
            resolved = findMethod(scan, methodName, returnType, paramCount, paramTypes);
            if (resolved != null) {
                resolvedCache[index] = resolved;
                return resolved;
            }
            if (scan.getName().equals("java.lang.Object")) break;
            scan = scan.getSuperclass();
            // A null superclass, as for an interface owner, makes pass one resolve the fixed token
            // and stop, discarding the result.
            if (scan == null) { resolveClass(219900350364374L); break; }
        }
        // Pass two revisits the same class chain and searches every superinterface tree at each
        // level depth-first.
        scan = owner;
        for (;;) {
            Class<?>[] ifaces = scan.getInterfaces();
            if (ifaces != null) {
                for (int i1 = 0; i1 < ifaces.length; i1++) {
                    resolved = findMethodInHierarchy(ifaces[i1], methodName, returnType, paramCount, paramTypes);
                    if (resolved != null) {
                        resolvedCache[index] = resolved;
                        return resolved;
                    }
                }
            }
            if (scan.getName().equals("java.lang.Object")) break;
            scan = scan.getSuperclass();
            // Here, unlike pass one, the walk continues from the class the fixed token resolves
            // to.
            if (scan == null) { scan = resolveClass(219900350364374L); }
        }
        // With no match found anywhere, the message lists owner, return type, name and parameter
        // types.
        StringBuffer em = new StringBuffer();
        em.append("NoSuchMethodException in ");
        em.append(owner.getName());
        em.append(' ');
        em.append(returnType.getName());
        em.append(' ');
        em.append(methodName);
        em.append('(');
        for (int p = 0; p < paramCount; ++p) { 
            em.append(paramTypes[p].getName());
            if (p + 1 < paramCount) { em.append(", "); } 
        }
        em.append(')');
        throw new RuntimeException(em.toString());
    }

    /**
     * Same depth-first interface search as findMethodInHierarchy, applied to fields.
     */
    private static Field findFieldInHierarchy(Class<?> start, String name, Class<?> fieldType) {
        Field found = findField(start, name, fieldType);
        if (found != null) {
            return found;
        }
        Class<?>[] ifaces = start.getInterfaces();
        if (ifaces != null) {
            for (int i2 = 0; i2 < ifaces.length; i2++) {
                found = findFieldInHierarchy(ifaces[i2], name, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Descriptor: owner token, char 8, field name, char 8, then the type token running to the end
     * of the string, with no trailing separator, unlike method descriptors.
     */
    private static Field resolveField(long indyToken) {
        int index = decodeIndex(indyToken);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String token = stringCache[index];
        int pos = token.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(token.substring(0, pos), 36));
        int nameEnd = pos + 1;
        nameEnd = token.indexOf(8, nameEnd);
        String fieldName = token.substring(pos + 1, nameEnd);
        Class<?> fieldType = resolveClass(Long.parseLong(token.substring(nameEnd + 1), 36));
        // Unlike resolveMethod, each level checks its own fields and then its interfaces before
        // moving to the superclass.
        Class<?> scan = owner;
        for (;;) {
            Field resolved = findField(scan, fieldName, fieldType);
            if (resolved != null) {
                resolvedCache[index] = resolved;
                return resolved;
            }
            Class<?>[] ifaces = scan.getInterfaces();
            if (ifaces != null) {
                for (int i2 = 0; i2 < ifaces.length; i2++) {
                    resolved = findFieldInHierarchy(ifaces[i2], fieldName, fieldType);
                    if (resolved != null) {
                        resolvedCache[index] = resolved;
                        return resolved;
                    }
                }
            }
            if (scan.getName().equals("java.lang.Object")) {
                break;
            }
            scan = scan.getSuperclass();
            // As in resolveMethod's second pass, a null superclass continues the walk from the
            // class the fixed token resolves to.
            if (scan == null) { scan = resolveClass(219900350364374L); }
        }
        StringBuffer em = new StringBuffer();
        em.append("NoSuchFieldException in ");
        em.append(owner.getName());
        em.append(' ');
        em.append(fieldType.getName());
        em.append(' ');
        em.append(fieldName);
        throw new RuntimeException(em.toString());
    }

    public MethodLinker5() {
        super(LinkKinds.DEFAULT);
        // Each Invoker is built from a string returned by a readString call site with the shared
        // key; the first call of each readString links that site.
        primaryIndex = newMethodRef(readString0(5181, 295716412203038L), true, int.class);
        secondaryIndex = newMethodRef(readString1(5182, 295716412203038L), true, int.class);
        tertiaryIndex = newMethodRef(readString2(5183, 295716412203038L), true, int.class);
    }


    private final Invoker tertiaryIndex;
    private final Invoker secondaryIndex;

    public int indexOfSecondaryAlt(Object src) {
        // Reads an int from src through secondaryIndex.
        return this.secondaryIndex.getInt(src);
    }

    // ---- call-site engine ----
    private static MethodHandle bootstrapHandle1() {
        // Slot 2 lazily looks up a static method of this class with an empty name and the
        // bootstrapType2 shape; a lookup failure is stored as a LinkageError and thrown again on
        // each later call.
        LinkCell lc = LinkCell.cells.get(2);
        if (lc == null) {
            try {
                MethodHandles.Lookup lk = MethodHandles.lookup();
                lc = LinkCell.keep(2,
                        lk.findStatic(MethodLinker5.class, "", bootstrapType2()), null);
            } catch (ReflectiveOperationException err) {
                lc = LinkCell.keep(2, null, LinkCell.failure(err));
            } catch (LinkageError err) {
                lc = LinkCell.keep(2, null, err);
            }
        }
        return (MethodHandle) lc.get();
    }
    /**
     * Standard bootstrap shape (Lookup, String, MethodType) returning CallSite, which
     * bootstrapHandle0 looks up.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }
    /**
     * Same parameters as invokeLinked: createCallSite binds the first four and collects the call
     * arguments into the Object[].
     */
    private static MethodType bootstrapType2() {
        Class<?>[] p = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, p);
    }
    /**
     * Type of the readString call sites; invokeExact in each readString must see exactly (int,
     * long) returning String.
     */
    private static MethodType readStringType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }
    private static MethodHandle bootstrapHandle0() {
        // Same as bootstrapHandle1, but in slot 1 with the bootstrapType0 shape; all three
        // readString methods share this handle.
        LinkCell lc = LinkCell.cells.get(1);
        if (lc == null) {
            try {
                MethodHandles.Lookup lk = MethodHandles.lookup();
                lc = LinkCell.keep(1,
                        lk.findStatic(MethodLinker5.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException err) {
                lc = LinkCell.keep(1, null, LinkCell.failure(err));
            } catch (LinkageError err) {
                lc = LinkCell.keep(1, null, err);
            }
        }
        return (MethodHandle) lc.get();
    }
    private static String readString0(int pc, long key) {
        // The slot 0 call site is linked once, and pc and key go unchanged to its target; the
        // (String) cast and the int and long arguments make invokeExact's type match
        // readStringType, otherwise it throws WrongMethodTypeException.
        LinkCell lc = LinkCell.cells.get(0);
        if (lc == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "",
                    readStringType());
            lc = LinkCell.keep(0, site, null);
            } catch (LinkageError err) {
                // A link failure is stored, so every later call throws the same error instead of
                // relinking.
                lc = LinkCell.keep(0, null, err);
            }
        }
        try {
            Object site = lc.get();
            return (String) ((CallSite) site).getTarget().invokeExact(pc, key);
        } catch (Throwable thrown) {
            // Exceptions from the target propagate as thrown, checked ones included.
            throw LinkCell.pass(thrown);
        }
    }
    private static String readString1(int pc, long key) {
        // Same as readString0, with its own call site in slot 3.
        LinkCell lc = LinkCell.cells.get(3);
        if (lc == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "",
                    readStringType());
            lc = LinkCell.keep(3, site, null);
            } catch (LinkageError err) {
                lc = LinkCell.keep(3, null, err);
            }
        }
        try {
            Object site = lc.get();
            return (String) ((CallSite) site).getTarget().invokeExact(pc, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }
    private static String readString2(int pc, long key) {
        // Same as readString0, with its own call site in slot 4.
        LinkCell lc = LinkCell.cells.get(4);
        if (lc == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "",
                    readStringType());
            lc = LinkCell.keep(4, site, null);
            } catch (LinkageError err) {
                lc = LinkCell.keep(4, null, err);
            }
        }
        try {
            Object site = lc.get();
            return (String) ((CallSite) site).getTarget().invokeExact(pc, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }
    // ---- end engine ----

    public int indexOfTertiary(Object src) {
        // Reads an int from src through tertiaryIndex.
        return this.tertiaryIndex.getInt(src);
    }
}

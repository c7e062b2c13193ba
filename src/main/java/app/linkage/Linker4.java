/*
 * Resolves fields and methods at run time from encoded symbol tables and binds them to mutable
 * call sites, so that the first call through a site links it to a direct method handle. Tokens
 * carry a table index and a key. decodeIndex turns an encoded entry into a readable symbol once,
 * loadClass, resolveField and resolveMethod turn symbols into reflective objects, and each writes
 * its result back into the same cache slot. makeCallSite installs a target that calls linkInvoke
 * on first use, and linkInvoke swaps in the resolved handle. The nested holder class stores lazily
 * built handles and call sites, or the error that building them raised.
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

/**
 * Linker subclass whose instance work is forwarded to a member accessor built in the constructor,
 * while its static members hold the symbol tables and linking logic.
 */
public class Linker4 extends DynamicLinker5 {
    /**
     * Accessor created once per instance and used by apply for every read.
     */
    private final MemberAccessor delegate;
    /**
     * Per-slot cache: a String means the slot is unresolved, and after resolution the slot holds
     * the Class, Field or Method found for it.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded symbol text per slot; a null entry means decodeIndex has not yet produced the text
     * for that slot.
     */
    private static final String[] symbols = new String[5];

    static {
        // Must run before any token is decoded, because decodeIndex and the resolvers read both
        // arrays without null checks on the arrays' contents beyond symbols.
        initTables();
    }

    public Linker4() {
        super(Settings3.BASE_KIND);
        // The first argument is computed by decodeText, which lazily links the call site kept in
        // slot 0 of Linkage.cells and invokes it with the two numbers given here.
        this.delegate = newMethodRef(decodeText(3199, 340275591165915L), false, Settings3.ACCESSOR_KIND);
    }

    public Object apply(Object arg) {
        // Reads through the accessor built in the constructor, so the result depends only on that
        // accessor and the argument.
        return this.delegate.getObject(arg);
    }

    private static void initTables() {
        // Slots start as String placeholders so that loadClass and the resolvers treat them as
        // unresolved; slot 1 has its symbol preset, so decodeIndex skips decoding for it.
        cache[0] = "";
        cache[1] = int.class;
        symbols[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Class loadClass(long token) {
        // decodeIndex fills symbols[index] if needed before it is read below.
        int index = decodeIndex(token);
        Object entry = cache[index];

        try {
            // A String entry means the class is not loaded yet; after forName succeeds the Class
            // replaces it, so later calls skip the lookup and reach the cast at the end.
            if (entry instanceof String) {
                Class loaded = Class.forName(symbols[index]);
                cache[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            // Any failure from forName becomes an unchecked exception that carries only the
            // original exception's text, not the exception as a cause.
            throw new RuntimeException(e.toString());
        }

        // Reached when the slot already holds a Class; a slot holding a Field or Method here would
        // fail the cast.
        return (Class) entry;
    }

    // The first character of the descriptor selects a field accessor or a method lookup kind
    private static MethodHandle findHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long token) {
        // The descriptor must be non-empty, or charAt throws before the try block is entered.
        char kind = descriptor.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle handle;
            // Any character outside the four field codes is treated as a method request, so
            // unknown codes fall through to the findSpecial branch.
            if (kind != 242 && kind != 200 && kind != 99 && kind != 162) {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The lookup type is rebuilt from the reflected method, so the handle matches the
                // declared signature exactly rather than the call site's type.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 80) {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == 112) {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    // findSpecial uses the owner as the special caller, which requires the lookup
                    // to have private access to that owner.
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                // Field codes 242 and 200 select instance getter and setter, 99 and 162 their
                // static forms.
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 242) {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 200) {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 99) {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            // The call site's type ends with an extra long token argument that the member itself
            // does not take, so the handle is widened to ignore it; for a site type
            // (Object,long)Object the count is 2 and the long is dropped at index 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class and whichever member was resolved, field
            // first, then method, and otherwise the text null.
            StringBuilder message;
            (message = new StringBuilder()).append(e.getClass().getName()).append(" : ").append(
                    field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(
                    e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Symbols for fields have three parts separated by character code 8: a base-36 class token for
     * the owner, the field name, and a base-36 class token for the field type; for example the
     * token text zz parses to 1295.
     */
    private static Field resolveField(long token) {
        int index = decodeIndex(token);
        Object entry = cache[index];
        if (entry instanceof String) {
            String symbol = symbols[index];
            int separator = symbol.indexOf(8);
            Class owner = loadClass(Long.parseLong(symbol.substring(0, separator), 36));
            int start = separator + 1;
            separator = symbol.indexOf(8, start);
            String name = symbol.substring(start, separator);
            start = separator + 1;
            Class fieldType = loadClass(Long.parseLong(symbol.substring(start), 36));
            Class current = owner;

            // Search order for each class is its declared fields, then its interfaces depth first,
            // then its superclass, stopping with an error once Object has been checked.
            while (true) {
                Field found;
                if ((found = findDeclaredField(current, name, fieldType)) != null) {
                    // Caching the Field in the slot means the next call with the same token
                    // returns at the final cast without searching.
                    cache[index] = found;
                    return found;
                }

                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((found = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message;
                    (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // When the chain has no superclass, as for an interface, the search continues from
                // the class named by this fixed token.
                if (current == null) {
                    current = loadClass(216159048198775L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Method symbols hold the owner token, the name, then one or more type tokens each followed by
     * character code 8; the last type is the return type and the rest are parameters.
     */
    private static Method resolveMethod(long token) {
        int index = decodeIndex(token);
        Object entry = cache[index];
        if (entry instanceof String) {
            String symbol = symbols[index];
            int separator = symbol.indexOf(8);
            Class owner = loadClass(Long.parseLong(symbol.substring(0, separator), 36));
            int start = separator + 1;
            separator = symbol.indexOf(8, start);
            String name = symbol.substring(start, separator);
            int count = -1;
            int position = separator;

            // Counts the separators after the name; for a tail A, B, R each followed by the
            // separator, count is 3 and paramCount is 2.
            do {
                ++count;
            } while ((position = symbol.indexOf(8, position + 1)) > -1);

            int paramCount = count - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            start = separator + 1;

            // The last encoded type is the return type, the ones before it are parameter types
            for (int i = 0; i < count; ++i) {
                int end = symbol.indexOf(8, start);
                // Every token is loaded into returnType, so when the loop ends it holds the last
                // one, while the earlier ones are also copied into paramTypes.
                returnType = loadClass(Long.parseLong(symbol.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                start = end + 1;
            }

            // The first pass walks the superclass chain checking declared methods only, so a class
            // method always wins over an interface method with the same signature.
            Class current = owner;

            while (true) {
                Method found;
                if ((found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes)) != null) {
                    cache[index] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    loadClass(216159048198775L);
                    break;
                }
            }

            // The second pass restarts at the owner and checks the interfaces of every class in
            // the chain, each searched depth first.
            current = owner;

            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method found;
                        if ((found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(216159048198775L);
                }
            }

            // Reached only after both passes find nothing; the message lists the return type, name
            // and parameter types in order.
            StringBuffer message;
            (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for (int i = 0; i < paramCount; ++i) {
                message.append(paramTypes[i].getName());
                if (i + 1 < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) entry;
    }

    /**
     * Builds a call site whose first target packs all arguments into an Object array and calls
     * linkInvoke with the lookup, this site, the descriptor and the type bound in front.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle bootstrap = callBootstrap();
            // explicitCastArguments adapts the collector's Object-typed signature back to the
            // site's exact type, which the site requires before accepting the target.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrap.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
            return site;
        } catch (Exception e) {
            StringBuilder message;
            (message = new StringBuilder()).append("").append(" : ").append(descriptor).append(" : ").append(type.toString());
            throw new RuntimeException(message.toString(), e);
        }
    }

    // Decodes the table entry selected by the token once, using a key derived from the token
    private static int decodeIndex(long token) {
        // The top 18 bits of the token pick the slot; bits 42 to 47 choose an offset from the
        // table below, and the low 42 bits give six 7-bit key values.
        int index = (int) (token >>> 46);
        // Decoding happens only while the slot's symbol is null, so each slot is decoded at most
        // once and later calls return the index straight away.
        if (symbols[index] == null) {
            Object entry = cache[index];
            if (entry instanceof String) {
                int offset;
                switch ((int) (token >>> 42 & 63L)) {
                    case 0:
                        offset = 17;
                        break;
                    case 1:
                        offset = 50;
                        break;
                    case 2:
                        offset = 19;
                        break;
                    case 3:
                        offset = 61;
                        break;
                    case 4:
                        offset = 33;
                        break;
                    case 5:
                        offset = 55;
                        break;
                    case 6:
                        offset = 36;
                        break;
                    case 7:
                        offset = 30;
                        break;
                    case 8:
                        offset = 44;
                        break;
                    case 9:
                        offset = 15;
                        break;
                    case 10:
                        offset = 7;
                        break;
                    case 11:
                        offset = 63;
                        break;
                    case 12:
                        offset = 5;
                        break;
                    case 13:
                        offset = 13;
                        break;
                    case 14:
                        offset = 49;
                        break;
                    case 15:
                        offset = 38;
                        break;
                    case 16:
                        offset = 52;
                        break;
                    case 17:
                        offset = 2;
                        break;
                    case 18:
                        offset = 28;
                        break;
                    case 19:
                        offset = 32;
                        break;
                    case 20:
                        offset = 56;
                        break;
                    case 21:
                        offset = 45;
                        break;
                    case 22:
                        offset = 42;
                        break;
                    case 23:
                        offset = 46;
                        break;
                    case 24:
                        offset = 62;
                        break;
                    case 25:
                        offset = 57;
                        break;
                    case 26:
                        offset = 10;
                        break;
                    case 27:
                        offset = 29;
                        break;
                    case 28:
                        offset = 51;
                        break;
                    case 29:
                        offset = 48;
                        break;
                    case 30:
                        offset = 27;
                        break;
                    case 31:
                        offset = 4;
                        break;
                    case 32:
                        offset = 54;
                        break;
                    case 33:
                        offset = 41;
                        break;
                    case 34:
                        offset = 14;
                        break;
                    case 35:
                        offset = 26;
                        break;
                    case 36:
                        offset = 12;
                        break;
                    case 37:
                        offset = 3;
                        break;
                    case 38:
                        offset = 58;
                        break;
                    case 39:
                        offset = 21;
                        break;
                    case 40:
                        offset = 18;
                        break;
                    case 41:
                        offset = 0;
                        break;
                    case 42:
                        offset = 22;
                        break;
                    case 43:
                        offset = 40;
                        break;
                    case 44:
                        offset = 43;
                        break;
                    case 45:
                        offset = 37;
                        break;
                    case 46:
                        offset = 59;
                        break;
                    case 47:
                        offset = 20;
                        break;
                    case 48:
                        offset = 34;
                        break;
                    case 49:
                        offset = 24;
                        break;
                    case 50:
                        offset = 60;
                        break;
                    case 51:
                        offset = 1;
                        break;
                    case 52:
                        offset = 31;
                        break;
                    case 53:
                        offset = 11;
                        break;
                    case 54:
                        offset = 6;
                        break;
                    case 55:
                        offset = 8;
                        break;
                    case 56:
                        offset = 23;
                        break;
                    case 57:
                        offset = 25;
                        break;
                    case 58:
                        offset = 35;
                        break;
                    case 59:
                        offset = 9;
                        break;
                    case 60:
                        offset = 47;
                        break;
                    case 61:
                        offset = 53;
                        break;
                    case 62:
                        offset = 16;
                        break;
                    default:
                        offset = 39;
                }

                // Each key value is a 7-bit field minus the offset, wrapped into 0 to 127; a field
                // of 10 with offset 17 gives 10 - 17 + 128 = 121.
                int[] key = new int[6];
                for (int i = 0; i < key.length; ++i) {
                    int shift = 7 * (5 - i);
                    int value = (int) (token >>> shift & 127L) - offset;
                    if (value < 0) {
                        value += 128;
                    }

                    key[i] = value;
                }

                char[] chars = ((String) entry).toCharArray();

                // Characters are XORed with the six key values in turn, so character 7 uses
                // key[1].
                for (int i = 0; i < chars.length; ++i) {
                    int mask = key[i % key.length];
                    // A zero key value ends decoding, leaving that character and all later ones
                    // unchanged.
                    if (mask == 0) {
                        break;
                    }

                    chars[i] = (char) (chars[i] ^ mask);
                }

                // Storing the text marks the slot as decoded, while cache still holds the String,
                // so the resolvers still see the slot as unresolved.
                symbols[index] = new String(chars);
            }
        }
        return index;
    }

    /**
     * Depth-first search of a type's own fields, then each of its interfaces in declaration order,
     * returning the first match or null.
     */
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
        Field found;
        if ((found = findDeclaredField(type, name, fieldType)) != null) {
            return found;
        }

        Class[] interfaces;
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((found = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Called by the placeholder target on the first invocation of a site; the last argument must
     * be a boxed Long carrying the token.
     */
    private static Object linkInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            MethodHandle handle = findHandle(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
            // Relinking first means later calls through the site go straight to the resolved
            // handle instead of coming back here.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call is completed by spreading the collected array into the new handle,
            // so the first call returns the same result later calls will.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Throwables are rethrown unchanged, including checked ones, so callers see the
            // original exception type.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Matches on name and exact field type identity, so a field of a subtype or supertype does not
     * match.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    /**
     * Requires exact identity of return type and every parameter type; the inner loop returns as
     * soon as all paramCount types match.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            Class[] parameters;
            if (method.getName().equals(name) && method.getReturnType() == returnType && (parameters = method.getParameterTypes()).length == paramCount) {
                int i = 0;

                while (true) {
                    if (i >= paramCount) {
                        return method;
                    }

                    if (parameters[i] != paramTypes[i]) {
                        break;
                    }

                    ++i;
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first order as the field search: declared methods first, then each interface
     * recursively.
     */
    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method found;
        if ((found = findDeclaredMethod(type, name, returnType, paramCount, paramTypes)) != null) {
            return found;
        }

        Class[] interfaces;
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * The unchecked cast to the type variable is erased, so any Throwable, including a checked
     * one, is thrown without being declared; the return type lets callers write throw in front of
     * the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Slot 0 of Linkage.cells holds either the linked call site or the LinkageError from linking
     * it, so a failed link is thrown again on each call rather than retried.
     */
    private static String decodeText(int id, long key) {
        var L = Linkage.cells.get(0);
        if (L == null)
            try {
                L = Linkage.store(
                        0,
                        Linkage.makeSite(
                                decodeBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                decodeType()),
                        null);
            } catch (LinkageError boom) {
                L = Linkage.store(0, null, boom);
            }
        try {
            // invokeExact needs the call to match (int,long)String exactly, which makeSite checked
            // against decodeType when the site was built.
            return (String) ((CallSite) L.get()).getTarget().invokeExact(id, key);
        } catch (Throwable x) {
            throw Linkage.rethrowUnchecked(x);
        }
    }

    /**
     * Looks up the static bootstrap handle once and caches it in slot 1; reflective failures are
     * turned into LinkageErrors so they can be stored and rethrown by get.
     */
    private static MethodHandle decodeBootstrap() {
        var L = Linkage.cells.get(1);
        if (L == null)
            try {
                L = Linkage.store(1, MethodHandles.lookup().findStatic(Linker4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException boom) {
                L = Linkage.store(1, null, Linkage.toLinkageError(boom));
            } catch (LinkageError boom) {
                L = Linkage.store(1, null, boom);
            }
        return (MethodHandle) L.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[]{
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class
                });
    }

    private static MethodType decodeType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[]{
                        int.class,
                        long.class
                });
    }

    /**
     * Same caching pattern as decodeBootstrap, using slot 2 and the signature from invokeType.
     */
    private static MethodHandle callBootstrap() {
        var L = Linkage.cells.get(2);
        if (L == null)
            try {
                L = Linkage.store(2, MethodHandles.lookup().findStatic(Linker4.class, "", invokeType()), null);
            } catch (ReflectiveOperationException boom) {
                L = Linkage.store(2, null, Linkage.toLinkageError(boom));
            } catch (LinkageError boom) {
                L = Linkage.store(2, null, boom);
            }
        return (MethodHandle) L.get();
    }

    /**
     * Signature matching linkInvoke, whose handle makeCallSite turns into a collector.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{
                        MethodHandles.Lookup.class,
                        MutableCallSite.class,
                        String.class,
                        MethodType.class,
                        Object[].class
                });
    }

    /**
     * Immutable holder for a lazily computed value or the error raised while computing it.
     */
    private static final class Linkage {
        /**
         * Three slots, indexed 0 for the decoding call site, 1 for its bootstrap handle and 2 for
         * the linking handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static Linkage store(int i, Object v, LinkageError e) {
            // compareAndSet keeps only the first stored holder, so when threads race each one
            // returns whichever holder won.
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        /**
         * Rethrows a stored error on every call, so callers never receive a value from a failed
         * slot.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args[2] must be the expected MethodType; the site is rejected unless its target type is
         * equal to it.
         */
        static Object makeSite(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error boom) {
                throw boom;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first; the result goes
         * through an identity handle of the class in args[2], which casts it to that class.
         */
        static Object makeConstant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error boom) {
                throw boom;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError already present as the cause is reused; otherwise the reflective
         * exception type picks the matching Error, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            var k = (LinkageError) new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                k = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                k = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                k = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when present, or the reflective
            // exception itself.
            k.initCause(e.getCause() == null ? (Throwable) e : e.getCause());
            return k;
        }

        /**
         * Same erased-cast rethrow as the outer helper, used by decodeText to pass call-site
         * failures through unchanged.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
            throw (T) e;
        }
    }
}

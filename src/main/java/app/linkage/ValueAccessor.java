/*
 * Reads a float and an int value from a receiver through two MemberAccessor objects built in the
 * constructor, and carries a linker that resolves class, field and method references at run time
 * from packed long keys. decodeEntry turns a key's table slot into readable text once, and
 * resolveClass, resolveField and resolveMethod parse that text and search the class hierarchy by
 * reflection, caching each result over the raw String in lookupCache. bootstrapSite and
 * bootstrapInvoke set up a MutableCallSite whose first call resolves a handle through
 * resolveHandle and then retargets the site to it. LinkageCell slots hold each bootstrap handle
 * and call site, or the error raised while linking it, so each is linked once and then reused.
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

public class ValueAccessor extends LinkBase {
    /**
     * Built once in the constructor from the member string returned by one of the first pair of
     * lookup sites; readFloat delegates every call to it.
     */
    private final MemberAccessor floatAccessor;
    /**
     * Built the same way as floatAccessor, from the second pair of lookup sites, and used by
     * readInt.
     */
    private final MemberAccessor intAccessor;
    public float readFloat(Object receiver) {
        return floatAccessor.getFloat(receiver);
    }

    public int readInt(Object receiver) {
        return intAccessor.getInt(receiver);
    }


    /**
     * Config.enabled chooses which of two lookup sites supplies each member string; both sites get
     * the same packed key with different first arguments, and each site method links its own call
     * site on first use.
     */
    public ValueAccessor() {
        super(Settings3.defaults);
        try {
            String floatSite = Config.enabled
                ? lookupSite0(522, 304302617787110L)
                : lookupSite1(523, 304302617787110L);
            floatAccessor = newMethodRef(floatSite, true, float.class);
            String intSite = Config.enabled
                ? lookupSite2(524, 304302617787110L)
                : lookupSite3(525, 304302617787110L);
            intAccessor = newMethodRef(intSite, true, int.class);
        } catch (GameException exception) {
            // passThrough returns the same exception, so the GameException leaves the constructor
            // unchanged; the throw is needed because otherwise the final fields would not be
            // definitely assigned on this path.
            throw passThrough(exception);
        }
    }
    /**
     * Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same shape as
     * bootstrapInvoke; "".getClass() yields String.class.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] array = {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            "".getClass(),
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, array);
    }

    private static MethodHandle bootstrapHandle0() {
        // Slot 0 caches this handle or the error from finding it, and the first stored outcome is
        // what every later caller gets.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) try {
                // Looks up a static method of this class with bootstrapType0's type; keep stores
                // it only if the slot is still empty, so racing threads end up sharing one cell.
                linked = LinkageCell.keep(
                0,
                MethodHandles.lookup().findStatic(ValueAccessor.class, "", ValueAccessor.bootstrapType0()),
                    null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError and stored, so get
                // rethrows that same error on later calls instead of retrying the lookup.
                linked = LinkageCell.keep(0, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        // get throws the stored error if linking failed, otherwise returns the handle.
        return (MethodHandle)linked.get();
    }

    /**
     * Runs on the first call through a site built by bootstrapSite: args holds that call's
     * arguments, and its last element is the packed member key.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType methodType, Object[] args) {
        try {
            MethodHandle handle = null;
            // The key comes from the trailing long argument; resolveHandle returns a handle that
            // accepts and ignores that trailing long.
            handle = resolveHandle(lookup, callSite, info, methodType, ((Long)args[args.length - 1]).longValue());
            // Retargets the site so later calls go straight to the resolved member;
            // explicitCastArguments adapts the handle to the site's declared type with explicit
            // casts.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The current call is still completed here by spreading args over the handle, since
            // the new target only serves later calls.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave this method without wrapping.
            throw rethrow(thrown);
        }
    }


    /**
     * The decoded entry holds a base-36 class id, separator char 8, the method name, a separator,
     * then each parameter type id and finally the return type id, every id followed by a
     * separator.
     */
    private static Method resolveMethod(long info) {
        int cacheIndex = decodeEntry(info);
        Object cacheValue = lookupCache[cacheIndex];
        // A String in the cache means the entry is not yet resolved; once the Method replaces it,
        // later calls skip straight to the cast at the end.
        if (cacheValue instanceof String) {
            String decoded = decodedStrings[cacheIndex];
            int startPos = 0;
            int sepPos = decoded.indexOf((char)8);
            long classId = Long.parseLong(decoded.substring(startPos, sepPos), 36);
            Class<?> targetClass = resolveClass(classId);
            startPos = sepPos + 1;
            sepPos = decoded.indexOf((char)8, startPos);
            String methodName = decoded.substring(startPos, sepPos);
            // Counts the separators after the name, which equals the number of type ids: with one
            // parameter id and one return id the loop ends with sepCount 2, giving one parameter
            // slot.
            int sepCount = -1;
            startPos = sepPos;
            do {
                sepCount++;
            } while ((startPos = decoded.indexOf((char)8, ++startPos)) > -1);
            Class<?>[] paramTypes = new Class[sepCount - 1];
            int paramCount = paramTypes.length;
            Class<?> retType = null;
            startPos = sepPos + 1;
            // the last class in the list is the return type, the ones before it are the parameters
            for (int i = 0; i < sepCount; i++) {
                sepPos = decoded.indexOf((char)8, startPos);
                classId = Long.parseLong(decoded.substring(startPos, sepPos), 36);
                // retType is overwritten on each pass, so after the loop it holds the last id's
                // class, while earlier ones are also copied into paramTypes.
                retType = resolveClass(classId);
                if (i < paramCount) paramTypes[i] = retType;
                startPos = sepPos + 1;
            }
            // First pass walks the class and its superclasses, matching declared methods by name,
            // exact return type and exact parameter types.
            Class<?> current = targetClass;
            do {
                Method result = findDeclaredMethod(current, methodName, retType, paramCount, paramTypes);
                if (result != null) {
                    lookupCache[cacheIndex] = result;
                    return result;
                }
                // Stops at Object by name so the walk ends once the root class has been checked.
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(214602338031522L);
                    break;
                }
            } while (true);
            // Second pass checks the interfaces of each class in the chain, each searched
            // depth-first through its superinterfaces by findMethodInHierarchy.
            current = targetClass;
            do {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                    Method result = findMethodInHierarchy(interfaces[i], methodName, retType, paramCount, paramTypes);
                    if (result != null) {
                        lookupCache[cacheIndex] = result;
                        return result;
                    }
            }}
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) current = resolveClass(214602338031522L);
            } while (true);
            // No match in either pass: the message lists the class, return type, name and
            // parameter types.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            int pi = 0;
            while (pi < paramCount) {
                msg.append(paramTypes[pi].getName());
                if (++pi < paramCount) msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method)cacheValue;
    }

    /**
     * Creates a MutableCallSite of the requested type whose initial target is the bootstrapHandle0
     * method with lookup, the site itself, info and the type bound in front.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String info, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle boot = bootstrapHandle0();
            // asCollector gathers all of the site's parameters into one trailing Object[], so
            // bootstrapInvoke receives them as args.
            MethodHandle target = boot.asCollector(Object[].class, methodType.parameterCount());
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(target, 0, lookup, callSite, info, methodType), methodType));
            return callSite;
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException whose message carries the site name
            // and type, with the original as cause.
            throw new RuntimeException("" + " : " + info + " : " + methodType.toString(), e);
        }
    }


    // Decodes the table entry selected by the packed key once and returns its index.
    private static int decodeEntry(long value) {
        Object marker = null;
        // Bits 46 and up give the table slot, so a key of 3L << 46 selects slot 3; a slot already
        // decoded, or one holding a resolved object rather than a String, returns at once.
        int cacheIndex = (int)(value >>> 46);
        if (decodedStrings[cacheIndex] != null) return cacheIndex;
        marker = lookupCache[cacheIndex];
        if (!(marker instanceof String)) return cacheIndex;
        int shift;
        // Six bits starting at bit 42 select a shift from the switch; values 0 to 62 each have
        // their own case and 63 falls to the default.
        int type = (int)(value >>> 42 & 0x3f);
        switch (type) {
            case 0:
            shift = 54; break;
            case 1:
            shift = 30; break;
            case 2:
            shift = 6; break;
            case 3:
            shift = 49; break;
            case 4:
            shift = 34; break;
            case 5:
            shift = 18; break;
            case 6:
            shift = 53; break;
            case 7:
            shift = 63; break;
            case 8:
            shift = 20; break;
            case 9:
            shift = 21; break;
            case 10:
            shift = 33; break;
            case 11:
            shift = 58; break;
            case 12:
            shift = 55; break;
            case 13:
            shift = 41; break;
            case 14:
            shift = 40; break;
            case 15:
            shift = 14; break;
            case 16:
            shift = 37; break;
            case 17:
            shift = 27; break;
            case 18:
            shift = 35; break;
            case 19:
            shift = 16; break;
            case 20:
            shift = 48; break;
            case 21:
            shift = 0; break;
            case 22:
            shift = 22; break;
            case 23:
            shift = 23; break;
            case 24:
            shift = 26; break;
            case 25:
            shift = 52; break;
            case 26:
            shift = 45; break;
            case 27:
            shift = 7; break;
            case 28:
            shift = 59; break;
            case 29:
            shift = 15; break;
            case 30:
            shift = 8; break;
            case 31:
            shift = 12; break;
            case 32:
            shift = 47; break;
            case 33:
            shift = 60; break;
            case 34:
            shift = 10; break;
            case 35:
            shift = 43; break;
            case 36:
            shift = 44; break;
            case 37:
            shift = 32; break;
            case 38:
            shift = 36; break;
            case 39:
            shift = 5; break;
            case 40:
            shift = 57; break;
            case 41:
            shift = 61; break;
            case 42:
            shift = 19; break;
            case 43:
            shift = 51; break;
            case 44:
            shift = 29; break;
            case 45:
            shift = 11; break;
            case 46:
            shift = 4; break;
            case 47:
            shift = 13; break;
            case 48:
            shift = 39; break;
            case 49:
            shift = 62; break;
            case 50:
            shift = 42; break;
            case 51:
            shift = 17; break;
            case 52:
            shift = 3; break;
            case 53:
            shift = 50; break;
            case 54:
            shift = 1; break;
            case 55:
            shift = 25; break;
            case 56:
            shift = 24; break;
            case 57:
            shift = 9; break;
            case 58:
            shift = 28; break;
            case 59:
            shift = 56; break;
            case 60:
            shift = 31; break;
            case 61:
            shift = 46; break;
            case 62:
            shift = 2; break;
            default:
            shift = 38; break;
        }
        int baseShift = shift;
        // Six offsets come from the key's low 42 bits, 7 bits each, highest chunk first, each
        // reduced by the shift modulo 128: with shift 6 a chunk of 10 gives 4 and a chunk of 3
        // gives 125.
        int[] offsets = new int[6];
        for (int i = 0; i < offsets.length; i++) {
            int byteSlot = 5 - i;
            int chunkValue = (int)(value >>> (7 * byteSlot) & 0x7fL) - baseShift;
            if (chunkValue < 0) chunkValue += 128;
            offsets[i] = chunkValue;
        }
        char[] buffer = ((String)marker).toCharArray();
        // Each char is XORed with the offsets in turn, repeating every six chars; a zero offset
        // ends the loop and leaves the rest of the text as it was.
        for (int j = 0; j < buffer.length; j++) {
            int off = offsets[j % offsets.length];
            if (off == 0) break;
            buffer[j] = (char)(buffer[j] ^ off);
        }
        // Stored in decodedStrings so the early return above skips this work next time;
        // lookupCache keeps its String until a resolver replaces it.
        decodedStrings[cacheIndex] = new String(buffer);
        return cacheIndex;
    }

    /**
     * Returns its argument unchanged; the caller throws the result.
     */
    private static GameException passThrough(GameException exception) {
        return exception;
    }

    /**
     * The cast to the type parameter is erased, so any Throwable, checked ones included, is thrown
     * as is; the declared return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Builds (Lookup, String, MethodType)CallSite, the same shape as bootstrapSite.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] array = {
            MethodHandles.Lookup.class,
            "".getClass(),
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, array);
    }

    private static MethodHandle bootstrapHandle1() {
        // Slot 2 caches this handle or its linking error, and all four lookupSite methods share
        // it.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) try {
                linked = LinkageCell.keep(
                2,
                MethodHandles.lookup().findStatic(ValueAccessor.class, "", ValueAccessor.bootstrapType1()),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        return (MethodHandle)linked.get();
    }


    /**
     * (int, long)String, the exact type the lookupSite methods rely on for invokeExact.
     */
    private static MethodType linkSiteType() {
        Class<?>[] array = {
            int.class,
            long.class
        };
        return MethodType.methodType("".getClass(), array);
    }

    /**
     * Loads the class named by the decoded entry with Class.forName and caches the Class over the
     * String; a failure becomes a RuntimeException carrying only the cause's toString text.
     */
    private static Class<?> resolveClass(long info) {
        int cacheIndex = decodeEntry(info);
        Object cacheValue = lookupCache[cacheIndex];
        try {
            if (cacheValue instanceof String) {
                Class<?> result = Class.forName(decodedStrings[cacheIndex]);
                lookupCache[cacheIndex] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Entries already resolved or preloaded, such as slot 1 set by initTables, are returned
        // directly.
        return (Class<?>)cacheValue;
    }

    /**
     * Holds the outcome of linking one slot; the callers set either value or error, never both.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;
        /**
         * Six slots: 0 and 2 hold the two bootstrap handles, 1, 3, 4 and 5 the call sites of
         * lookupSite0 to lookupSite3.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored; a later caller's cell is dropped and the
            // existing one returned, so all threads see the same outcome.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }



        Object get() {
            // A failed link rethrows the same error object on every access.
            if (error != null) throw error;
            return value;
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            } if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            } if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and checks that the result is a
         * CallSite whose target type equals arguments[2], the requested type; Errors pass through
         * and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Same erased-cast throw as rethrow, used by the lookupSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    /**
     * Links slot 1 once by running the bootstrapSite-shaped handle with type (int, long)String,
     * then calls the site's current target with both arguments.
     */
    private static String lookupSite0(int arg0, long info) {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) try {
                linked = LinkageCell.keep(
                1,
                LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", ValueAccessor.linkSiteType()),
                    null);
            } catch (LinkageError error) {
                // A link failure is stored, so every later call rethrows it without linking again.
                linked = LinkageCell.keep(1, null, error);
            }
        try {
            // invokeExact needs the exact (int, long)String shape, hence the String cast and the
            // unboxed int and long arguments.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, info);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Checks the fields declared on clazz, then recurses into its interfaces depth-first;
     * superclasses are left to the caller.
     */
    private static Field findField(Class<?> clazz, String name, Class<?> type) {
        Field f = findDeclaredField(clazz, name, type);
        if (f != null) return f;
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findField(interfaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Same as lookupSite0 but with its own slot 3, so it has a separate call site.
     */
    private static String lookupSite1(int arg0, long info) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) try {
                linked = LinkageCell.keep(
                3,
                LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", ValueAccessor.linkSiteType()),
                    null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, info);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Both arrays are indexed by the slot from decodeEntry: lookupCache holds the raw String until
     * it is resolved to a Class, Field or Method, and decodedStrings holds the decoded text.
     */
    private static final String[] decodedStrings = new String[5];
    private static final Object[] lookupCache = new Object[5];

    /**
     * The decoded entry holds a base-36 class id, separator char 8, the field name, a separator,
     * then the field type id running to the end of the text.
     */
    private static Field resolveField(long info) {
        int cacheIndex = decodeEntry(info);
        Object cacheValue = lookupCache[cacheIndex];
        if (cacheValue instanceof String) {
            String decoded = decodedStrings[cacheIndex];
            int startPos = 0;
            int sepPos = decoded.indexOf((char)8);
            long classId = Long.parseLong(decoded.substring(startPos, sepPos), 36);
            Class<?> targetClass = resolveClass(classId);
            startPos = ++sepPos;
            sepPos = decoded.indexOf((char)8, startPos);
            String fieldName = decoded.substring(startPos, sepPos);
            startPos = ++sepPos;
            classId = Long.parseLong(decoded.substring(sepPos), 36);
            Class<?> fieldType = resolveClass(classId);
            Class<?> current = targetClass;
            // For each class up the superclass chain its declared fields are checked first and
            // then its interfaces via findField, so a field reached through a subclass's interface
            // is found before one in a superclass.
            do {
                Field result = findDeclaredField(current, fieldName, fieldType);
                if (result != null) {
                    lookupCache[cacheIndex] = result;
                    return result;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field hierarchyResult = findField(interfaces[i], fieldName, fieldType);
                        if (hierarchyResult != null) {
                            lookupCache[cacheIndex] = hierarchyResult;
                            return hierarchyResult;
            }}}
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) current = resolveClass(214602338031522L);
            } while (true);
            // Nothing found up to Object: the message names the class, field type and field name.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ").append(targetClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(msg.toString());
        }
        return (Field)cacheValue;
    }

    /**
     * Same as lookupSite0 but with its own slot 4.
     */
    private static String lookupSite2(int arg0, long info) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) try {
                linked = LinkageCell.keep(
                4,
                LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", ValueAccessor.linkSiteType()),
                    null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, info);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    // The first character of the site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType methodType, long packed) {
        Field foundField = null;
        Method foundMethod = null;
        char kind = info.charAt(0);
        MethodHandle handle = null;
        try {
            // 'y' and 'ñ' give an instance getter and setter, 'o' and 'e' a static getter and
            // setter, each for the field from resolveField.
            if (kind == 'y' || kind == 'ñ' || kind == 'o' || kind == 'e') {
                foundField = resolveField(packed);
                Class<?> declaringClass = foundField.getDeclaringClass();
                String fieldName = foundField.getName();
                Class<?> type = foundField.getType();
                if (kind == 'y') {
                    handle = lookup.findGetter(declaringClass, fieldName, type);
                } else if (kind == 'ñ') {
                    handle = lookup.findSetter(declaringClass, fieldName, type);
                } else if (kind == 'o') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, type);
                }
            } else {
                // Any other kind resolves a method: 'Á' is a virtual call, 'ô' a static call, and
                // anything else uses findSpecial with the declaring class as the special caller.
                foundMethod = resolveMethod(packed);
                Class<?> declaringClass = foundMethod.getDeclaringClass();
                String methodName = foundMethod.getName();
                MethodType type = MethodType.methodType(foundMethod.getReturnType(), foundMethod.getParameterTypes());
                if (kind == 'Á') handle = lookup.findVirtual(declaringClass, methodName, type);
                else if (kind == 'ô') handle = lookup.findStatic(declaringClass, methodName, type);
                else handle = lookup.findSpecial(declaringClass, methodName, type, declaringClass);
            }
            // Adds an ignored long as the last parameter, matching the packed key every call site
            // carries last; for a site of type (Object, long)int, a getter (Object)int becomes
            // (Object, long)int.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Failures become a RuntimeException naming the exception class, the resolved member
            // if there is one, and the exception text.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ")
                .append(foundField != null ? foundField.toString() : (foundMethod != null ? foundMethod.toString() : " null ")).append(" : ")
                .append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * Called from the static block; String entries mark slots still to be decoded and resolved,
     * while slot 1 gets int.class and its text up front, so decodeEntry and resolveClass both
     * return early for it.
     */
    private static void initTables() {
        lookupCache[0] = "";
        lookupCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    /**
     * Depth-first search of an interface and its superinterfaces, using the same exact-type match
     * as findDeclaredMethod.
     */
    private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?> ret, int argCount, Class<?>[] params) {
        Method m = findDeclaredMethod(clazz, name, ret, argCount, params);
        if (m != null) return m;
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], name, ret, argCount, params);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Matches by name, identical return type and identical parameter types in order; because types
     * are compared by identity, no subtype or boxing conversion counts as a match.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> ret, int argCount, Class<?>[] params) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
            Class<?>[] paramTypes = m.getParameterTypes();
            if (paramTypes.length != argCount) continue;
            boolean match = true;
            for (int j = 0; j < argCount; j++) {
                if (paramTypes[j] != params[j]) {
                    match = false;
                    break;
                }
            }
            if (match) return m;
        }
        return null;
    }

    /**
     * Same as lookupSite0 but with its own slot 5.
     */
    private static String lookupSite3(int arg0, long info) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) try {
                linked = LinkageCell.keep(
                5,
                LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", ValueAccessor.linkSiteType()),
                    null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, info);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    static {
        // Runs after the table arrays above have been created, since static initializers execute
        // in textual order.
        initTables();
    }

    /**
     * Needs an exact name and an identical type, and checks only fields declared directly on
     * clazz.
     */
    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }
}

/*
 * Routes a five-argument call through a lazily linked mutable call site whose target is found by
 * reflection from entries in two static tables. Each instance builds its MethodInvoker from the
 * String returned by createCallSite, and dispatch packs its five arguments into an array for that
 * invoker. createCallSite fetches, once per class, a call site made by bootstrap; the site's first
 * invocation runs bootstrapInvoke, which reads a long key from the last argument, resolves a field
 * or method handle through resolveHandle, installs it as the new target and calls it. decodeIndex
 * fills strings entries from cache entries, and resolveField, resolveMethod and resolveClass then
 * replace cache entries with the reflected objects they find. LinkageCell memoizes up to three
 * linkage results in an atomic array, so a failed link rethrows the same error on later calls.
 */
package app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteBridge extends DynamicLinker {

    /**
     * Each slot holds either an encoded String that has not been resolved yet, or the Class, Field
     * or Method it was resolved to. The slot is chosen by the top bits of a key, key >>> 46.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Holds the decoded text for each cache slot. An entry stays null until decodeIndex fills it;
     * slot 1 is preset by initTables.
     */
    private static final String[] strings = new String[5];
    /**
     * Built once per instance. The String from createCallSite is passed, with false, void.class
     * and the ClassRefs types, to the inherited newVarargsFieldRef.
     */
    private MethodInvoker site =
        newVarargsFieldRef(
            createCallSite(833, 297709294726723L), false, void.class, ClassRefs.leadingArgType,
            ClassRefs.leadingArgType, ClassRefs.middleArgType, ClassRefs.penultimateArgType,
            ClassRefs.trailingArgType);

    static {
        // Runs during class initialization, so the tables are filled before any instance
        // initializer reaches createCallSite and the resolvers.
        initTables();
    }

    public CallSiteBridge() {
        // The linker superclass is built for ClassRefs.targetClass.
        super(ClassRefs.targetClass);
    }

    /**
     * Static entry point that forwards to the private instance dispatch; a null bridge fails with
     * NullPointerException.
     */
    static Object dispatchWith(CallSiteBridge bridge, Object first, Object second, Object third, Object fourth, Object fifth) {
        return bridge.dispatch(first, second, third, fourth, fifth);
    }

    private Object dispatch(Object first, Object second, Object third, Object fourth, Object fifth) {
        // The five arguments go into a fresh array in their given order, and the invoker's result
        // is returned unchanged.
        return this.site.invoke(new Object[] {first, second, third, fourth, fifth});
    }

    private static String createCallSite(int index, long key) {
        // Cell 0 memoizes the call site, so bootstrapping runs at most once unless two threads
        // race before a cell is stored.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // keep uses compareAndSet, so when threads race the first stored cell wins and
                // every caller uses that one.
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                // The LinkageError is remembered, so later calls rethrow the same error instead of
                // trying to link again.
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String, and the int index, long key and
            // String cast match siteType; any other shape fails with WrongMethodTypeException.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            // pass rethrows the throwable as it is, including checked exceptions, without wrapping
            // it.
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 memoizes the bootstrap handle that LinkageCell.site invokes.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBridge.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError, which is
                // then cached like any other link failure.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // This is the (Lookup, String, MethodType)CallSite shape of bootstrap, which site invokes
        // with exactly these three arguments.
        return MethodType.methodType(
            CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        // Must agree with the invokeExact call in createCallSite, which passes an int and a long
        // and casts the result to String.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static MethodHandle invokeHandle() {
        // Cell 2 memoizes the handle that bootstrap binds as the first target of each new call
        // site.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CallSiteBridge.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType invokeType() {
        // Matches bootstrapInvoke: the four values bound by bootstrap, followed by the array of
        // call arguments.
        return MethodType.methodType(
            Object.class,
            new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[]
                .class});
    }

    // Links a mutable call site whose first call resolves the real target
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // asCollector gathers every call argument into an Object[]; insertArguments then binds
            // lookup, callSite, name and type in front of it, and explicitCastArguments adapts the
            // generic signature back to type. For the type (int,long)String, a call (833, k)
            // becomes bootstrapInvoke(lookup, site, name, type, {Integer 833, Long k}).
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        }
        catch (Exception e) {
            // The wrapped message carries the call-site name and type, with the original exception
            // kept as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                .append(type.toString()).toString(), e);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
        MethodHandle handle;
        try {
            // The key is always the last call argument and must be a boxed Long; any other last
            // argument fails with ClassCastException.
            handle = resolveHandle(lookup, callSite, name, type, ((Long)arguments[arguments.length-1]).longValue());
            // After relinking, later calls go straight to the resolved handle and skip this
            // method.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has its arguments as an array. asSpreader spreads all of them,
            // including the key, which the resolved handle accepts and discards.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable thrown) {
            // rethrowUnchecked throws the original throwable itself, so callers see the target's
            // own exception.
            throw rethrowUnchecked(thrown);
        }
    }

    // The first character of the name selects the kind of member handle to look up
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
        // The name needs at least one character; an empty name makes charAt throw
        // StringIndexOutOfBoundsException, which the catch below does not cover.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            // Field kinds: 233 gives an instance getter, 97 an instance setter, 86 a static getter
            // and 248 a static setter. Every other kind resolves a method.
            if (kind == 233 || kind == 97 || kind == 86 || kind == 248) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 233) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 97) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 86) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // For methods, 224 binds virtually and 214 binds statically. Any other kind uses
                // findSpecial with owner as the special caller, which skips overriding.
                if (kind == 224) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 214) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            }

            // An ignored long parameter is inserted at the last position so the handle fits the
            // call-site type, whose last parameter is the key. For example, a getter (Owner)T used
            // at a two-parameter site becomes (Owner,long)T.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            StringBuilder message = new StringBuilder();
            // The message names the exception class and the field or method found so far, or "
            // null " if the key was never resolved.
            String prefix = e.getClass().getName() + " : " + (field != null ? field
                .toString() : (method != null ? method.toString() : " null "));
            message.append(prefix).append(" : ").append(e.toString());
            String text = message.toString();
            throw new RuntimeException(text);
        }
    }

    // Descriptor parts are separated by the character 8
    private static Field resolveField(long key) {
        // decodeIndex makes sure strings[index] holds the decoded descriptor before it is parsed.
        int index = decodeIndex(key);
        Object cached = cache[index];
        // A String here means the slot is still unresolved; otherwise the slot already holds the
        // Field from an earlier call.
        if (cached instanceof String) {
            String descriptor = strings[index];
            int separator = descriptor.indexOf(8);
            // The descriptor is owner key, name and type key, with both keys written in base 36.
            // For "1z", separator, "x", separator, "2a", the owner key is 71 and the type key is
            // 82.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            String name = descriptor.substring(separator + 1, separator = descriptor.indexOf(8, separator + 1));
            Class type = resolveClass(Long.parseLong(descriptor.substring(separator + 1), 36));
            Class current = owner;

            // Each pass checks the current class's own fields, then its interfaces depth first,
            // and then moves to the superclass.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findInheritedField(interfaces[i], name, type);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }

                // Object is the last class searched; a miss there ends the search with an error
                // that names the owner, type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                          .append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // A null superclass, as for an interface, continues the search in the class
                // resolved from a fixed key.
                if (current == null) {
                    current = resolveClass(269820217205454L);
                }
            }
        }

        // The cached Field is returned without any further lookup.
        return (Field)cached;
    }

    private static Method resolveMethod(long key) {
        // resolveMethod follows resolveField but also parses a list of types and searches classes
        // and interfaces in two separate passes.
        int index = decodeIndex(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String descriptor = strings[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);

            // Counts the types after the name: the parameter types followed by the return type
            int typeCount = -1;
            // For owner, separator, name, separator, P, separator, R, separator, the loop counts
            // two separators after the name, so typeCount is 2. Each type, including the last one,
            // must end with a separator.
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);

            // With no type after the name, parameterCount is -1 and the array allocation throws
            // NegativeArraySizeException.
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            // The last type read is the return type
            Class returnType = null;

            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = descriptor.indexOf(8, start);
                // Every type passes through returnType, so after the loop it holds the final one.
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    // Only the first parameterCount types become parameters, in their descriptor
                    // order.
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }

            // First pass: declared methods only, walking the superclass chain up to Object.
            Class current = owner;

            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                // A class with no superclass ends this pass.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(269820217205454L);
                    break;
                }
            }

            // Second pass: interfaces searched recursively for each class from owner upward,
            // switching to the fixed-key class when the superclass is null.
            Class searched = owner;

            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(269820217205454L);
                }
            }

            StringBuffer message = new StringBuffer();
            // The message reads like a signature, for example "NoSuchMethodException in Owner R
            // name(P1, P2)".
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                  .append(' ').append(name).append('(');
            int i = 0;

            while (i < parameterCount) {
                message.append(parameterTypes[i].getName());
                // The comma goes only between parameter names, never after the last one.
                if (++i < parameterCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            String text = message.toString();
            throw new RuntimeException(text);
        }

        // The cached Method is returned without any further lookup.
        return (Method)cached;
    }

    private static Class resolveClass(long key) {
        // Slot 1 shows the shortcut: its strings entry is preset, so decodeIndex returns 1 at
        // once, and because cache[1] holds int.class and not a String, that class is returned
        // without Class.forName.
        int index = decodeIndex(key);
        Object cached = cache[index];

        try {
            if (cached instanceof String) {
                // Class.forName loads and initializes the named class, and the result replaces the
                // encoded String so the next call returns it directly.
                Class type = Class.forName(strings[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the exception's text is kept in the new RuntimeException.
            throw new RuntimeException(e.toString());
        }

        return (Class)cached;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        // A match needs an equal name, the identical return type and identical parameter classes
        // in order. The first match in getDeclaredMethods order wins, and the JDK does not specify
        // that order.
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;

        int length;
        for (int i = 0; i < count; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType && (length = method
                .getParameterTypes().length) == parameterCount) {
                for (int j = 0; j < length; ++j) {
                    if (method.getParameterTypes()[j] != parameterTypes[j]) {
                        method = null;
                        break;
                    }
                }

                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        // Searches owner first, then its superinterfaces depth first, and returns the first match
        // found.
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    private static Field findInheritedField(Class owner, String name, Class type) {
        // Works like findInheritedMethod, but for fields.
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findInheritedField(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field field;
            // The type is compared with ==, so a field declared with a subtype or supertype does
            // not match.
            if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    // Decodes the table string at the index held in the key, XOR-ing it with a mask derived from the key
    private static int decodeIndex(long key) {
        // The upper 18 bits hold the slot index. For a key built as (3L << 46) | (5L << 42) | low
        // bits, the index is 3 and the selector below is 5.
        int index = (int)(key >>> 46);
        // A filled strings entry means the slot was decoded before, so the work is not repeated.
        if (strings[index] != null) {
            return index;
        } else {
            Object cached = cache[index];
            // A Class, Field or Method in cache needs no decoding.
            if (!(cached instanceof String)) {
                return index;
            } else {
                // Bits 42 to 47 give a selector from 0 to 63. Each selector maps to a different
                // offset from 0 to 63, and the default case covers selector 63.
                int selector = (int)(key >>> 42 & 63L);
                int offset;
                switch (selector) {
                    case 0:
                        offset = 35;
                        break;
                    case 1:
                        offset = 55;
                        break;
                    case 2:
                        offset = 8;
                        break;
                    case 3:
                        offset = 0;
                        break;
                    case 4:
                        offset = 44;
                        break;
                    case 5:
                        offset = 47;
                        break;
                    case 6:
                        offset = 50;
                        break;
                    case 7:
                        offset = 36;
                        break;
                    case 8:
                        offset = 10;
                        break;
                    case 9:
                        offset = 31;
                        break;
                    case 10:
                        offset = 22;
                        break;
                    case 11:
                        offset = 19;
                        break;
                    case 12:
                        offset = 53;
                        break;
                    case 13:
                        offset = 57;
                        break;
                    case 14:
                        offset = 15;
                        break;
                    case 15:
                        offset = 26;
                        break;
                    case 16:
                        offset = 6;
                        break;
                    case 17:
                        offset = 54;
                        break;
                    case 18:
                        offset = 56;
                        break;
                    case 19:
                        offset = 30;
                        break;
                    case 20:
                        offset = 46;
                        break;
                    case 21:
                        offset = 16;
                        break;
                    case 22:
                        offset = 21;
                        break;
                    case 23:
                        offset = 52;
                        break;
                    case 24:
                        offset = 9;
                        break;
                    case 25:
                        offset = 40;
                        break;
                    case 26:
                        offset = 41;
                        break;
                    case 27:
                        offset = 37;
                        break;
                    case 28:
                        offset = 63;
                        break;
                    case 29:
                        offset = 27;
                        break;
                    case 30:
                        offset = 42;
                        break;
                    case 31:
                        offset = 29;
                        break;
                    case 32:
                        offset = 62;
                        break;
                    case 33:
                        offset = 49;
                        break;
                    case 34:
                        offset = 48;
                        break;
                    case 35:
                        offset = 14;
                        break;
                    case 36:
                        offset = 39;
                        break;
                    case 37:
                        offset = 2;
                        break;
                    case 38:
                        offset = 33;
                        break;
                    case 39:
                        offset = 61;
                        break;
                    case 40:
                        offset = 18;
                        break;
                    case 41:
                        offset = 13;
                        break;
                    case 42:
                        offset = 4;
                        break;
                    case 43:
                        offset = 24;
                        break;
                    case 44:
                        offset = 11;
                        break;
                    case 45:
                        offset = 32;
                        break;
                    case 46:
                        offset = 58;
                        break;
                    case 47:
                        offset = 51;
                        break;
                    case 48:
                        offset = 5;
                        break;
                    case 49:
                        offset = 17;
                        break;
                    case 50:
                        offset = 25;
                        break;
                    case 51:
                        offset = 59;
                        break;
                    case 52:
                        offset = 38;
                        break;
                    case 53:
                        offset = 20;
                        break;
                    case 54:
                        offset = 23;
                        break;
                    case 55:
                        offset = 43;
                        break;
                    case 56:
                        offset = 7;
                        break;
                    case 57:
                        offset = 28;
                        break;
                    case 58:
                        offset = 12;
                        break;
                    case 59:
                        offset = 1;
                        break;
                    case 60:
                        offset = 45;
                        break;
                    case 61:
                        offset = 34;
                        break;
                    case 62:
                        offset = 60;
                        break;
                    default:
                        offset = 3;
                }

                int[] mask = new int[6];

                int value;
                for (int i = 0; i < 6; ++i) {
                    // The six 7-bit groups are read from bits 35 to 41 down to bits 0 to 6. Each
                    // has the offset subtracted, modulo 128; for example, bits 10 with offset 35
                    // give -25 + 128 = 103.
                    int bits = (int)(key >>> 7 * (5 - i) & 127L);
                    if ((value = bits - offset) < 0) {
                        value += 128;
                    }

                    mask[i] = value;
                }

                char[] chars = ((String)cached).toCharArray();

                // The mask repeats every six characters. The loop stops at the first position
                // whose mask value is 0, leaving that character and every later one unchanged.
                for (int position = 0; position < chars.length && (value = mask[position % mask.length]) != 0; ++position) {
                    chars[position] = (char)(chars[position] ^ value);
                }

                // The cache entry keeps its encoded String until a resolver replaces it with the
                // object it names.
                strings[index] = new String(chars);
                return index;
            }
        }
    }

    /**
     * Because T is inferred as an unchecked type, a checked throwable leaves without being
     * declared. The declared RuntimeException return type only lets callers write throw before the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static void initTables() {
        cache[0] = "";
        // Slot 1 starts resolved, with both its class and its text present.
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * An immutable holder for one linkage outcome: a value, or the error to rethrow on every get.
     */
    private static final class LinkageCell {

        /**
         * There are three slots: 0 for the call site, 1 for the bootstrap handle and 2 for the
         * first-call handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // The cell is stored only if the slot is still empty, and the stored cell is read
            // back, so a losing thread returns the winner's result.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return (LinkageCell)cells.get(cell);
        }

        Object get() {
            // A stored error takes precedence, and the same error object is thrown on each call.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The result must be a CallSite whose target type equals arguments[2], the
                // requested MethodType. Errors pass through unchanged, and anything else thrown is
                // wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap needs at least two parameters with a Lookup first. The identity
                // handle for the Class in arguments[2] converts the result to that type, and a
                // failed conversion is wrapped in BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
            // any other exception becomes IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

                // The cause is the original's own cause when there is one, and otherwise the
                // original exception.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked rethrow trick, used by createCallSite so a target's exception
            // escapes as it is.
            throw (T)thrown;
        }
    }
}

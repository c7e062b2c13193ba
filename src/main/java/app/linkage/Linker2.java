/*
 * Carries a kind, an index, an owner and an enabled flag, and formats the first three in toString
 * using a format string obtained through a lazily linked call site. The static part turns a long
 * key into a slot of the names and resolved tables. decodeSlot decodes that slot's stored text
 * once, and resolveClass, resolveField and resolveMethod parse the decoded text into reflective
 * members, which they cache back into resolved. resolveHandle wraps such a member in a
 * MethodHandle chosen by the call name's first letter, and bootstrapInvoke installs that handle as
 * a call site's target. Linkage keeps each bootstrap outcome, either the result or the
 * LinkageError, in three atomic cells.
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

public class Linker2 {
    /**
     * Decoded text for each slot, filled in by decodeSlot. A non-null entry means the slot never
     * needs decoding again.
     */
    private static final String[] names = new String[5];
    private static String[] bootstrapArgs = null;

    /**
     * For each slot, holds either the still-encoded String or, once resolved, the Class, Field or
     * Method it names. Both tables have five entries, so every key's slot must be below 5.
     */
    private static final Object[] resolved = new Object[5];

    static {
        initNames();

        if (getBootstrapArgs() != null) {
            setBootstrapArgs(new String[2]);
        }
    }

    private int kind;
    private int index;
    private MouseButton owner;
    /**
     * Starts as false and changes only through setEnabled.
     */
    private boolean enabled;

    public static void setBootstrapArgs(String[] args) {
        bootstrapArgs = args;
    }

    /**
     * Slot 1 already holds a Class, so resolveClass returns it directly and decodeSlot returns at
     * once because names[1] is set. The other slots start as Strings and are decoded on their
     * first use.
     */
    private static void initNames() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    public static String[] getBootstrapArgs() {
        return bootstrapArgs;
    }

    public Linker2(int kind, int index, MouseButton owner) {
        this.kind = kind;
        this.index = index;
        this.owner = owner;
    }

    public int getKind() {
        return this.kind;
    }

    public int getIndex() {
        return this.index;
    }

    public MouseButton getOwner() {
        return this.owner;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    @Override
    public String toString() {
        // The format string comes from formatLinked and is then filled with kind, index and owner
        // in that order, so it must hold three matching placeholders.
        return String.format(formatLinked(960, 301531399471872L), this.getKind(), this.getIndex(), this.getOwner());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Links cell 0 on the first call only. Later calls reuse the cached call site, or rethrow the
     * cached error, without running the bootstrap again.
     */
    private static String formatLinked(int slot, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(Linker2.bootstrapHandle0(), MethodHandles.lookup(), "", Linker2.bootstrapType1()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later toString throws the same
                // LinkageError rather than retrying.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the target's type to be exactly (int, long)String, which is the
            // type passed to the bootstrap as bootstrapType1. The String cast and the int and long
            // arguments make the call match that type.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Runs on the first call through a site made by createCallSite. The method resolves the real
     * member, sets it as the site's target so later calls go to it directly, and then performs
     * this first call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The call's last argument must be the boxed long key. Any other type there fails the
            // cast, and rethrow passes that failure on.
            long key = ((Long)args[args.length - 1]).longValue();
            MethodHandle handle = Linker2.resolveHandle(lookup, site, name, type, key);
            // explicitCastArguments adapts the member handle to the site's exact type, which
            // setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader spreads the collected argument array back into separate arguments. This
            // handle still ignores the trailing key because resolveHandle dropped it.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw Linker2.rethrow(thrown);
        }
    }

    /**
     * Matches only members declared on the given class itself, private ones included. The name
     * must be equal, and the return type and every parameter type must be the identical Class, so
     * a subtype or supertype never matches. The first match in getDeclaredMethods order is
     * returned, or null if none matches.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;

        for(int i = 0; i < count; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name)) {
                Class type = method.getReturnType();
                if (type == returnType) {
                    Class[] types = method.getParameterTypes();
                    if (types.length == paramCount) {
                        int j = 0;

                        // j advances while parameter types keep matching. Reaching paramCount
                        // means all matched, and any mismatch breaks out to try the next method.
                        while(true) {
                            if (j < paramCount) {
                                if (types[j] == params[j]) {
                                    ++j;
                                    continue;
                                }
                            } else {
                                return method;
                            }
                            break;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches the class's own declared methods first, then each superinterface depth-first in
     * declaration order. Superclasses are not searched here, so resolveMethod walks them itself.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method method = Linker2.findMethod(owner, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    method = Linker2.findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns the first declared field with this exact name and identical type, or null. Inherited
     * fields are never examined here.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name)) {
                Class fieldType = field.getType();
                if (fieldType == type) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Works like findMethodInHierarchy, checking the class's own fields and then each
     * superinterface recursively, but not superclasses.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = Linker2.findField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = Linker2.findFieldInHierarchy(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    // Decodes the slot named by the key and decrypts its name once into the names table.
    private static int decodeSlot(long key) {
        // The top 18 bits of the key pick the slot. For example, a key of 3L << 46 selects slot 3.
        int slot = (int)(key >>> 46);
        if (names[slot] != null) {
            return slot;
        } else {
            Object entry = resolved[slot];
            // A non-String entry has already been resolved into a Class, Field or Method, so there
            // is nothing to decode.
            if (!(entry instanceof String)) {
                return slot;
            } else {
                byte shift;
                // Bits 42 to 47 of the key form a selector from 0 to 63, which this table maps to
                // an offset. For example, selector 0 gives 38, and 63 falls to the default of 22.
                switch((int)(key >>> 42 & 63L)) {
                    case 0:
                        shift = 38;
                        break;
                    case 1:
                        shift = 32;
                        break;
                    case 2:
                        shift = 33;
                        break;
                    case 3:
                        shift = 30;
                        break;
                    case 4:
                        shift = 35;
                        break;
                    case 5:
                        shift = 3;
                        break;
                    case 6:
                        shift = 48;
                        break;
                    case 7:
                        shift = 46;
                        break;
                    case 8:
                        shift = 9;
                        break;
                    case 9:
                        shift = 39;
                        break;
                    case 10:
                        shift = 4;
                        break;
                    case 11:
                        shift = 21;
                        break;
                    case 12:
                        shift = 31;
                        break;
                    case 13:
                        shift = 17;
                        break;
                    case 14:
                        shift = 12;
                        break;
                    case 15:
                        shift = 56;
                        break;
                    case 16:
                        shift = 8;
                        break;
                    case 17:
                        shift = 14;
                        break;
                    case 18:
                        shift = 47;
                        break;
                    case 19:
                        shift = 55;
                        break;
                    case 20:
                        shift = 10;
                        break;
                    case 21:
                        shift = 42;
                        break;
                    case 22:
                        shift = 5;
                        break;
                    case 23:
                        shift = 51;
                        break;
                    case 24:
                        shift = 54;
                        break;
                    case 25:
                        shift = 59;
                        break;
                    case 26:
                        shift = 13;
                        break;
                    case 27:
                        shift = 49;
                        break;
                    case 28:
                        shift = 43;
                        break;
                    case 29:
                        shift = 52;
                        break;
                    case 30:
                        shift = 61;
                        break;
                    case 31:
                        shift = 18;
                        break;
                    case 32:
                        shift = 0;
                        break;
                    case 33:
                        shift = 36;
                        break;
                    case 34:
                        shift = 27;
                        break;
                    case 35:
                        shift = 28;
                        break;
                    case 36:
                        shift = 58;
                        break;
                    case 37:
                        shift = 34;
                        break;
                    case 38:
                        shift = 15;
                        break;
                    case 39:
                        shift = 45;
                        break;
                    case 40:
                        shift = 16;
                        break;
                    case 41:
                        shift = 23;
                        break;
                    case 42:
                        shift = 1;
                        break;
                    case 43:
                        shift = 62;
                        break;
                    case 44:
                        shift = 24;
                        break;
                    case 45:
                        shift = 20;
                        break;
                    case 46:
                        shift = 6;
                        break;
                    case 47:
                        shift = 11;
                        break;
                    case 48:
                        shift = 44;
                        break;
                    case 49:
                        shift = 53;
                        break;
                    case 50:
                        shift = 60;
                        break;
                    case 51:
                        shift = 25;
                        break;
                    case 52:
                        shift = 37;
                        break;
                    case 53:
                        shift = 29;
                        break;
                    case 54:
                        shift = 26;
                        break;
                    case 55:
                        shift = 57;
                        break;
                    case 56:
                        shift = 2;
                        break;
                    case 57:
                        shift = 41;
                        break;
                    case 58:
                        shift = 40;
                        break;
                    case 59:
                        shift = 50;
                        break;
                    case 60:
                        shift = 63;
                        break;
                    case 61:
                        shift = 19;
                        break;
                    case 62:
                        shift = 7;
                        break;
                    default:
                        shift = 22;
                }

                int offset = shift;
                int[] mask = new int[6];

                // Builds six mask values from the key's low 42 bits, taken 7 bits at a time, with
                // bits 35 to 41 first and bits 0 to 6 last. Each value is reduced by the offset
                // modulo 128. For example, with offset 38, a field of 40 gives 2 and a field of 10
                // gives 10 - 38 + 128 = 100.
                for(int i = 0; i < 6; ++i) {
                    int bits = (int)(key >>> 7 * (5 - i) & 127L);
                    int part = bits - offset;
                    if (part < 0) {
                        part += 128;
                    }

                    mask[i] = part;
                }

                char[] chars = ((String)entry).toCharArray();

                // Each character is XORed with the mask values in turn, cycling every six
                // characters. A mask value of 0 stops the loop, so the remaining characters are
                // left as stored.
                for(int i = 0; i < chars.length; ++i) {
                    int part = mask[i % mask.length];
                    if (part == 0) {
                        break;
                    }

                    chars[i] ^= part;
                }

                // Only names is written here; resolved still holds the encoded String, and this is
                // how the resolve methods know the slot still needs parsing.
                names[slot] = new String(chars);
                return slot;
            }
        }
    }

    /**
     * Returns the cached Class when there is one. Otherwise it loads the class by its decoded name
     * and stores it, so each slot is loaded at most once.
     */
    private static Class resolveClass(long key) {
        int slot = decodeSlot(key);
        Object entry = resolved[slot];
        Class type;

        try {
            if (entry instanceof String) {
                type = Class.forName(names[slot]);
                resolved[slot] = type;
                return type;
            }
        } catch (Exception e) {
            // A loading failure is turned into an unchecked exception that carries only the
            // original exception's text.
            throw new RuntimeException(e.toString());
        }

        type = (Class)entry;
        return type;
    }

    /**
     * The decoded text has the form ownerKey, a backspace, the field name, a backspace, then
     * typeKey. Both keys are base-36 longs that are resolved through resolveClass, which may
     * decode further slots along the way.
     */
    private static Field resolveField(long key) {
        int slot = Linker2.decodeSlot(key);
        Object entry = resolved[slot];
        if (entry instanceof String) {
            String spec = names[slot];
            int start = spec.indexOf('\b');
            Class owner = Linker2.resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf('\b', start);
            String name = spec.substring(start, end);
            end++;
            Class type = Linker2.resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;

            // Each step checks the current class's declared fields, then the interfaces of that
            // class and their superinterfaces, then moves to the superclass. The first match is
            // cached in resolved.
            while(true) {
                Field field = Linker2.findField(current, name, type);
                if (field != null) {
                    resolved[slot] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = Linker2.findFieldInHierarchy(interfaces[i], name, type);
                        if (field != null) {
                            resolved[slot] = field;
                            return field;
                        }
                    }
                }

                // Once java.lang.Object has been searched without a match, the search gives up
                // with a message naming the owner, the type and the field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types. The search then
                // continues from the class resolved from a fixed key, so it can still reach its
                // stopping point.
                if (current == null) {
                    current = Linker2.resolveClass(279603904339917L);
                }
            }
        } else {
            return (Field)entry;
        }
    }

    /**
     * The decoded text is ownerKey, a backspace, the name, a backspace, then one or more base-36
     * type keys, each followed by a backspace. All of the type keys except the last are the
     * parameter types.
     */
    private static Method resolveMethod(long key) {
        int slot = Linker2.decodeSlot(key);
        Object entry = resolved[slot];
        if (entry instanceof String) {
            String spec = names[slot];
            int start = spec.indexOf('\b');
            Class owner = Linker2.resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf('\b', start);
            String name = spec.substring(start, nameEnd);

            // Counts the type entries after the name; the last one is the return type.
            int count = -1;
            int pos = nameEnd;
            do {
                count++;
                pos++;
            } while ((pos = spec.indexOf('\b', pos)) > -1);

            // For example, in "O\bm\bA\bB\bR\b" three backspaces follow the name, so count is 3.
            // That gives two parameters, A and B, with R as the return type. At least one type
            // entry is required, or paramCount becomes -1 and the array allocation throws.
            int paramCount = count - 1;
            Class[] params = new Class[paramCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            // Every entry passes through returnType, so after the loop it holds the last one,
            // while the earlier entries have also been copied into params.
            for(int i = 0; i < count; ++i) {
                int typeEnd = spec.indexOf('\b', typeStart);
                returnType = Linker2.resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }

            Class current = owner;

            while(true) {
                // The first pass walks the superclass chain, checking only declared methods. The
                // interfaces are searched in the second pass.
                Method method = Linker2.findMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    resolved[slot] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    Linker2.resolveClass(279603904339917L);
                    break;
                }
            }

            Class searched = owner;

            // The second pass visits the same chain again and searches each class's interfaces
            // depth-first. A null superclass continues from the class resolved from the fixed key.
            while(true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = Linker2.findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
                        if (method != null) {
                            resolved[slot] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = Linker2.resolveClass(279603904339917L);
                }
            }

            // Getting here means neither pass found a match. The message lists the owner, the
            // return type, the name and the comma-separated parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for(int i = 0; i < paramCount; ++i) {
                message.append(params[i].getName());
                if (i + 1 < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)entry;
        }
    }

    /**
     * Field operations use 'g' for an instance getter, 'a' for an instance setter, 'w' for a
     * static getter and 'D' for a static setter. For method operations, the character 'ê' gives a
     * virtual handle, 'S' gives a static handle, and any other letter gives a special handle with
     * the owner as the caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, long key) {
        // The first letter of the call name selects which kind of member handle is built.
        char op = callName.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle handle;
            if (op != 'g' && op != 'a' && op != 'w' && op != 'D') {
                method = Linker2.resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'ê') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (op == 'S') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    // findSpecial is given the declaring class as its special caller, so the
                    // lookup must have private access to that class.
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = Linker2.resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (op == 'g') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (op == 'a') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (op == 'w') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // The call site's type ends with the long key, which the member does not take.
            // Dropping that last argument lets the member handle accept the site's full argument
            // list.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Creates a MutableCallSite whose first target packs the site's arguments into an Object[] and
     * calls the bootstrapHandle1 handle with the lookup, the site, the name and the type already
     * bound. That handle is expected to relink the site.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // asCollector takes as many arguments as the site's type has parameters, so each
            // call-site argument, including the trailing key, ends up in the array.
            MethodHandle collector = Linker2.bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
            MethodHandle target = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            // The collector works in Object, so the arguments are cast back to the site's declared
            // type, which setTarget requires.
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(" : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Because T is inferred as unchecked, any throwable, checked ones included, is thrown without
     * being declared. The method never returns normally, and its return type only lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Looks up, once, a static method of this class with type (Lookup, String,
     * MethodType)CallSite, under the name passed to findStatic. The handle, or the LinkageError
     * the lookup produced, is kept in cell 1.
     */
    private static MethodHandle bootstrapHandle0() {
        Linker2.Linkage linked = (Linker2.Linkage)Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = Linker2.bootstrapType0();
                MethodHandle handle = lookup.findStatic(Linker2.class, "", type);
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into the matching LinkageError, so get
                // can later throw it without a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        Object value = linked.get();
        return (MethodHandle)value;
    }

    /**
     * The bootstrap type taken by cell 1's handle: lookup, name and call type in, a CallSite out.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The call type of the format site used by formatLinked: an int and a long in, a String out.
     */
    private static MethodType bootstrapType1() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Works like bootstrapHandle0, but for cell 2 and with bootstrapType2, which matches
     * bootstrapInvoke's parameters and return type.
     */
    private static MethodHandle bootstrapHandle1() {
        Linker2.Linkage linked = (Linker2.Linkage)Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = Linker2.bootstrapType2();
                MethodHandle handle = lookup.findStatic(Linker2.class, "", type);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        Object value = linked.get();
        return (MethodHandle)value;
    }

    private static MethodType bootstrapType2() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Holds one link outcome, either a value or the error that prevented it. Exactly one of the
     * two is expected to be set.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Cell 0 holds the format call site, and cells 1 and 2 hold the two bootstrap handles. An
         * empty cell means the link has not been tried yet.
         */
        static final AtomicReferenceArray<Linker2.Linkage> cells = new AtomicReferenceArray(3);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the outcome only into an empty cell. Reading the cell back makes
         * every racing caller use the first outcome stored, even when its own attempt differed.
         */
        static Linker2.Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linker2.Linkage(value, error));
            return (Linker2.Linkage)cells.get(cell);
        }

        /**
         * A failed link is rethrown on every access instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] must be the MethodType the site was requested for. A result that is not a
         * CallSite, or that has a different target type, raises an exception inside the try block.
         * Non-Error throwables, including those, are wrapped in BootstrapMethodError, while Errors
         * pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap that takes a Lookup first and has at least two parameters. Its
         * result is passed through an identity handle of the class in arguments[2], so a result of
         * the wrong type fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as it is. Otherwise the error defaults to
         * IncompatibleClassChangeError and is narrowed to IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError according to the exception's type.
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

                // The new error's cause is the exception's own cause when there is one, otherwise
                // the exception itself.
                Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
                error.initCause(cause);
            }

            return error;
        }

        /**
         * Works the same way as rethrow and lets formatLinked rethrow anything from invokeExact
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}

/*
 * Draws a draggable panel label made of the client title plus a string fetched at run time, and
 * reports a fixed 20 by 50 size and a label string. Both strings come through lookupString and
 * lookupString2, each of which builds a CallSite once by calling bootstrap through a cached method
 * handle, keeps it in a LinkageCell slot and invokes its target with an int id and a long key. The
 * site's first call reaches a handle whose type matches invokeLinked, which resolves a field or
 * method from the static tables through decodeName, resolveField or resolveMethod and
 * resolveClass, installs a direct handle on the site and calls it. The tables resolved and names
 * are shared static state that initTables fills and later steps overwrite in place as entries are
 * decoded and resolved.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LabelWidget4 extends DraggablePanel2 {
    // Encoded member descriptors, replaced by the resolved Class, Field or Method once looked up.
    private static final Object[] resolved = new Object[5];
    // Decoded descriptors for the entries of the table above.
    private static final String[] names = new String[5];

    static {
        // Must run before any lookup, since decodeName and resolveClass read both tables; the
        // static initializer guarantees that before any instance method or string lookup runs.
        initTables();
    }

    /**
     * Links lazily through cell 0: the first call builds the site, and a LinkageError raised while
     * linking is stored so that every later call rethrows the same error instead of retrying.
     */
    private static String lookupString(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // keep only stores if the slot is still empty, so when two threads race, both end
                // up using whichever cell was stored first.
                linked = LinkageCell.keep(0,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to be exactly (int, long) String; the
            // casts produce it, and LinkageCell.site has already checked that the target has that
            // type.
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact((int) id, (long) key);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Call type shared by both string sites; its trailing long is the key that invokeLinked reads.
     */
    private static java.lang.invoke.MethodType stringType() {
        return MethodType.methodType(java.lang.String.class, int.class, long.class);
    }

    /**
     * Cached in cell 1; a ReflectiveOperationException is turned into the matching LinkageError by
     * failure and stored, so later calls throw it again from get.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(app.linkage.LabelWidget4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same shape as bootstrap: lookup, name and call type in, CallSite out.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
    }

    /**
     * Same as lookupString but cached in cell 2, so this site links and keeps its resolved target
     * independently of the first one.
     */
    private static java.lang.String lookupString2(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact((int) id, (long) key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cached in cell 3; resolves a static method of this class with invokeType, the same shape as
     * invokeLinked.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle2() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        MethodHandles.lookup().findStatic(app.linkage.LabelWidget4.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType invokeType() {
        // The trailing Object[] receives the call's actual arguments, gathered by asCollector in
        // bootstrap.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class,
                java.lang.Object[].class);
    }

    private static void initTables() {
        // A slot holding a String is still unresolved; resolveClass, resolveField and
        // resolveMethod replace it with the resolved object.
        resolved[0] = "";
        // Slot 1 is already a Class, so resolveClass returns int.class for it directly without
        // loading anything.
        resolved[1] = int.class;
        // With names[1] already set, decodeName returns index 1 at once and never alters this
        // entry.
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    private static Class resolveClass(long key) {
        // decodeName makes sure names[index] holds the decoded class name before it is read below.
        int index = decodeName(key);
        Object cached = resolved[index];
        Object result = null;
        try {
            if (cached instanceof String) {
                String name = names[index];
                // Loads the class once and caches it in the slot, so later calls for the same key
                // skip Class.forName.
                result = Class.forName(name);
                resolved[index] = result;
                return (Class) result;
            }
            result = cached;
        } catch (Exception e) {
            // Only the exception text survives; the original exception is not attached as a cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) result;
    }

    /**
     * Looks only at fields declared by owner itself, matching the name and the exact Class of the
     * type by identity, so a field of a subtype or supertype does not match; returns null when
     * none fits.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Depth-first over owner and its superinterfaces; the first match found is returned.
     */
    private static Field searchInterfaceField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null)
            return field;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = searchInterfaceField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    // Entry layout: owner class key, name and field type key, separated by '\b'.
    private static Field resolveField(long key) {
        int index = decodeName(key);
        Object cached = resolved[index];
        Object result = null;
        if (cached instanceof String) {
            String entry = names[index];
            int q;
            int sep;
            // Character 8 is the '\b' separator; for an entry such as "10\bcount\bz", the owner
            // key is "10", parsed in base 36 as 36, the field name is "count" and the type key is
            // "z", which is 35.
            q = entry.indexOf(8);
            String name = "";
            Field field = null;
            Class owner = null;
            Class fieldType = null;
            owner = resolveClass(Long.parseLong(entry.substring(0, q), 36));
            sep = entry.indexOf(8, q + 1);
            name = entry.substring(q + 1, sep);
            fieldType = resolveClass(Long.parseLong(entry.substring(sep + 1), 36));
            Class current = owner;
            // Each round checks the current class's declared fields, then its interfaces, then
            // moves to the superclass; the loop ends after java.lang.Object has been checked.
            while (true) {
                field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    // Caching the Field replaces the String in the slot, so the next call skips
                    // parsing and goes straight to the cached value.
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = searchInterfaceField(interfaces[i], name, fieldType);
                        if (field != null) {
                            resolved[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // getSuperclass gives null for an interface or primitive, so the walk continues
                // with the class resolveClass returns for a fixed key.
                if (current == null) {
                    current = resolveClass(217437338366507L);
                }
            }
            // Reached only when the walk ends without a match; the message names the owner, the
            // field type and the field name.
            StringBuffer err = new StringBuffer();
            err.append("NoSuchFieldException in ")
                    .append(owner.getName())
                    .append(' ')
                    .append(fieldType.getName())
                    .append(' ')
                    .append(name);
            throw new RuntimeException(err.toString());
        }
        result = cached;
        return (Field) result;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] params) {
        // Matches by name, exact return type and parameter types compared by identity, only among
        // methods owner itself declares.
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] types = methods[i].getParameterTypes();
                if (types.length == count) {
                    for (int k = 0; k < count; k++) {
                        if (types[k] != params[k]) {
                            // Setting types to null marks a parameter mismatch so the check below
                            // skips this method.
                            types = null;
                            break;
                        }
                    }
                    if (types != null)
                        return methods[i];
                }
            }
        }
        return null;
    }

    private static Method searchInterfaceMethod(Class owner, String name, Class returnType, int count,
            Class[] params) {
        Method method = findDeclaredMethod(owner, name, returnType, count, params);
        if (method != null)
            return method;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = searchInterfaceMethod(interfaces[i], name, returnType, count, params);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    // Entry layout: owner class key, name, parameter type keys and return type key, separated by '\b'.
    private static Method resolveMethod(long key) {
        int index = decodeName(key);
        Object cached = resolved[index];
        Method result = null;
        if (cached instanceof String) {
            String entry = names[index];
            int q;
            int sep;
            int next;
            // The owner key runs up to the first separator and is parsed in base 36, as in
            // resolveField.
            q = entry.indexOf(8);
            String name = "";
            String typeKey = "";
            Method method = null;
            Class returnType = null;
            Class[] paramTypes = null;
            Class owner;
            owner = resolveClass(Long.parseLong(entry.substring(0, q), 36));
            sep = entry.indexOf(8, q + 1);
            name = entry.substring(q + 1, sep);
            q = sep;
            int count = -1;
            // count ends as the number of separators after the one that ends the name, so every
            // type key, the last included, must be followed by '\b'; "o\bm\bp\br\b" gives count 2,
            // one parameter type p and return type r.
            while (true) {
                count += 1;
                q++;
                q = entry.indexOf(8, q);
                if (q <= -1)
                    break;
            }
            // All keys but the last are parameter types; with count 1 the array is empty and the
            // method takes no arguments.
            paramTypes = new Class[count - 1];
            q = sep;
            for (int i = 0; i < count; i++) {
                next = entry.indexOf(8, q + 1);
                typeKey = entry.substring(q + 1, next);
                // After the loop, returnType holds the class of the last key, the return type;
                // earlier values are overwritten as they are stored as parameters.
                returnType = resolveClass(Long.parseLong(typeKey, 36));
                if (i < paramTypes.length)
                    paramTypes[i] = returnType;
                q = next;
            }
            Class current = owner;
            // First pass: only declared methods along the superclass chain, so a method from a
            // class always wins over one found through an interface.
            while (true) {
                method = findDeclaredMethod(current, name, returnType, paramTypes.length,
                        paramTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // An interface owner has no superclass, so this pass ends and the interface pass
                // below takes over.
                if (current == null) {
                    resolveClass(217437338366507L);
                    break;
                }
            }
            Class searched = owner;
            // Second pass: superinterfaces of the owner and of each superclass, searched depth
            // first.
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = searchInterfaceMethod(interfaces[i], name, returnType,
                                paramTypes.length, paramTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                searched = searched.getSuperclass();
                if (searched == null) {
                    // As in resolveField, a null superclass is replaced by the class loaded for a
                    // fixed key.
                    searched = resolveClass(217437338366507L);
                }
            }
            // The message lists owner, return type, name and the comma-separated parameter types.
            StringBuffer err = new StringBuffer();
            err.append("NoSuchMethodException in ")
                    .append(owner.getName())
                    .append(' ')
                    .append(returnType.getName())
                    .append(' ')
                    .append(name)
                    .append('(');
            for (int k = 0; k < paramTypes.length; k++) {
                err.append(paramTypes[k].getName());
                if (k + 1 < paramTypes.length) {
                    err.append(", ");
                }
            }
            err.append(')');
            throw new RuntimeException(err.toString());
        }
        result = (Method) cached;
        return result;
    }

    // The first character of kind selects the handle: field getters/setters or virtual/static/special calls.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
            MethodType type, long key) {
        char tag = kind.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            // These four tags select field access; every other tag resolves a method instead.
            if (tag == 'Z' || tag == '\u00ec' ||
                    tag == '\u00fc' || tag == '\u00c7') {
                field = resolveField(key);
                Class ownerClass = field.getDeclaringClass();
                String name = field.getName();
                Class varType = field.getType();
                // The four field tags give, in order, an instance getter, an instance setter, a
                // static getter and a static setter.
                if (tag == 'Z') {
                    handle = lookup.findGetter(ownerClass, name, varType);
                } else if (tag == '\u00ec') {
                    handle = lookup.findSetter(ownerClass, name, varType);
                } else if (tag == '\u00fc') {
                    handle = lookup.findStaticGetter(ownerClass, name, varType);
                } else {
                    handle = lookup.findStaticSetter(ownerClass, name, varType);
                }
            } else {
                method = resolveMethod(key);
                Class ownerClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // One tag gives a virtual call and one a static call; any other character falls
                // through to findSpecial, which needs the lookup to have private access to
                // ownerClass.
                if (tag == 'c') {
                    handle = lookup.findVirtual(ownerClass, name, mt);
                } else if (tag == '\u00a5') {
                    handle = lookup.findStatic(ownerClass, name, mt);
                } else {
                    handle = lookup.findSpecial(ownerClass, name, mt, ownerClass);
                }
            }
            // Adds an ignored trailing long so the handle accepts the key every call passes; a
            // static (int) String method used by an (int, long) String site becomes (int, long)
            // String.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message joins the exception class, the member resolved so far, or " null " when
            // none was, and the exception text; the original exception is not kept as a cause.
            StringBuilder err = new StringBuilder();
            err.append(e.getClass().getName())
                    .append(" : ")
                    .append((field != null ? field.toString() :
                            (method != null ? method.toString() : " null ")))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(err.toString());
        }
    }

    // Creates a call site that links itself on first invocation through invokeLinked.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
        // The site starts with no target; the one set below receives the first call and then
        // relinks the site.
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = bootstrapHandle2();
            Object[] args;
            // Binds lookup, site, name and call type as the four leading arguments of the linking
            // handle.
            args = new Object[4];
            args[0] = lookup;
            args[1] = site;
            args[2] = name;
            args[3] = type;
            // asCollector packs the call's parameterCount arguments into the Object[]; for (int,
            // long) String that is an Object[2] holding the boxed int and the boxed key.
            target = MethodHandles.insertArguments(target.asCollector(Object[].class,
                    type.parameterCount()), 0, args);
            // explicitCastArguments fits the Object-returning handle to the exact call type, here
            // casting the result to String.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception ex) {
            StringBuilder err = new StringBuilder();
            err.append("")
                    .append(" : ")
                    .append(name)
                    .append(" : ")
                    .append(type.toString());
            // Unlike the other error paths, this one keeps the original exception as the cause.
            throw new RuntimeException(err.toString(), ex);
        }
        return site;
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
            MethodType type, Object[] args) {
        try {
            // The key is always the last argument, boxed to Long by the collector, so every site
            // using this path must have a trailing long parameter.
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = createHandle(lookup, site, kind, type, key);
            // Later calls on this site go straight to the resolved handle and no longer pass
            // through this method.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // Calls the new handle for the current call too; invoke converts the boxed arguments
            // back to the handle's parameter types, and the key is dropped by the argument added
            // in createHandle.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable x) {
            // Passes any Throwable on unchanged through the generic rethrow.
            throw rethrow(x);
        }
    }

    // Decodes the name table entry selected by the upper bits of key in place and returns its index.
    private static int decodeName(long key) {
        // The top 18 bits select the slot and must fall in 0 to 4, the length of both tables, or
        // the lookup fails with an index exception.
        int index = (int) (key >>> 46);
        // An entry already decoded, or a slot that already holds a resolved object, is returned
        // without further work, so each entry is decoded at most once.
        if (names[index] != null)
            return index;
        Object cached = resolved[index];
        if (!(cached instanceof String))
            return index;
        int offset = 58;
        // Bits 42 to 47 pick a subtracted offset from this table; the value 63 has no case and
        // takes the default.
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                offset = 13;
                break;
            case 1:
                offset = 49;
                break;
            case 2:
                offset = 16;
                break;
            case 3:
                offset = 19;
                break;
            case 4:
                offset = 20;
                break;
            case 5:
                offset = 37;
                break;
            case 6:
                offset = 7;
                break;
            case 7:
                offset = 35;
                break;
            case 8:
                offset = 52;
                break;
            case 9:
                offset = 27;
                break;
            case 10:
                offset = 54;
                break;
            case 11:
                offset = 30;
                break;
            case 12:
                offset = 14;
                break;
            case 13:
                offset = 24;
                break;
            case 14:
                offset = 39;
                break;
            case 15:
                offset = 12;
                break;
            case 16:
                offset = 48;
                break;
            case 17:
                offset = 17;
                break;
            case 18:
                offset = 18;
                break;
            case 19:
                offset = 23;
                break;
            case 20:
                offset = 5;
                break;
            case 21:
                offset = 59;
                break;
            case 22:
                offset = 36;
                break;
            case 23:
                offset = 15;
                break;
            case 24:
                offset = 25;
                break;
            case 25:
                offset = 63;
                break;
            case 26:
                offset = 40;
                break;
            case 27:
                offset = 33;
                break;
            case 28:
                offset = 6;
                break;
            case 29:
                offset = 41;
                break;
            case 30:
                offset = 47;
                break;
            case 31:
                offset = 28;
                break;
            case 32:
                offset = 38;
                break;
            case 33:
                offset = 0;
                break;
            case 34:
                offset = 1;
                break;
            case 35:
                offset = 26;
                break;
            case 36:
                offset = 43;
                break;
            case 37:
                offset = 45;
                break;
            case 38:
                offset = 53;
                break;
            case 39:
                offset = 60;
                break;
            case 40:
                offset = 4;
                break;
            case 41:
                offset = 11;
                break;
            case 42:
                offset = 2;
                break;
            case 43:
                offset = 32;
                break;
            case 44:
                offset = 50;
                break;
            case 45:
                offset = 34;
                break;
            case 46:
                offset = 44;
                break;
            case 47:
                offset = 61;
                break;
            case 48:
                offset = 10;
                break;
            case 49:
                offset = 9;
                break;
            case 50:
                offset = 57;
                break;
            case 51:
                offset = 56;
                break;
            case 52:
                offset = 8;
                break;
            case 53:
                offset = 42;
                break;
            case 54:
                offset = 29;
                break;
            case 55:
                offset = 62;
                break;
            case 56:
                offset = 22;
                break;
            case 57:
                offset = 55;
                break;
            case 58:
                offset = 51;
                break;
            case 59:
                offset = 21;
                break;
            case 60:
                offset = 3;
                break;
            case 61:
                offset = 31;
                break;
            case 62:
                offset = 46;
                break;
            default:
                offset = 58;
        }
        int[] mask = new int[6];
        // Builds six 7-bit values from bits 35 to 41 down to bits 0 to 6, each reduced by the
        // offset modulo 128; a group of 10 with offset 13 gives -3, then 125.
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 127L);
            value -= offset;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The mask repeats every six characters, so character 7 uses the same value as
            // character 1.
            int maskValue = mask[i % mask.length];
            // A zero mask value ends the loop, leaving the rest of the characters as stored.
            if (maskValue == 0)
                break;
            chars[i] ^= maskValue;
        }
        // Storing the result in names is what makes the early return at the top apply on later
        // calls.
        names[index] = new String(chars);
        return index;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Returns its argument unchanged so the catch block can write throw passThrough(b).
     */
    private static final GameException passThrough(final GameException e) {
        return e;
    }

    @Override
    public void renderContent() {
        // A new painter is created on every render call.
        final Painter painter = Client.engine
        .getWindow().createPainter(1.4D, false);
        final String hackKitName = ClientInfo.getTitle() + lookupString(
        1353, 334869175400513L);
        // Centers the text by taking half a panel dimension and subtracting half the measured text
        // size; with getPosX 100, getHeight 50 and a string width of 30, textX is 100 + 25 - 15 =
        // 110, truncated to int before being stored as a float.
        final float textX = (int)(getPosX() + (double)this.getHeight()
        / 2.0D - (double)painter.getStringWidth(hackKitName) / 2.0D);
        final float textY = (int)(getPosY() + (double)this.getWidth()
        / 2.0D - (double)painter.getWidth(hackKitName) / 2.0D);
        try {
            // A shown panel draws plain centered text; otherwise the text gets a shadow whose base
            // color has alpha 128 and black RGB, passed through dimColor.
            if (this.isShown()) {
                painter.drawCenteredColoredText(hackKitName, textX, textY,
                getHighlightColor());
            } else {
                painter.drawTextWithShadow(hackKitName, textX, textY,
                getHighlightColor(), dimColor(new Color(-2147483648, true)));
            }
        } catch (GameException b) {
            // GameException is passed on as the same object.
            throw passThrough(b);
        }
    }

    @Override
    public String getLabel9() {
        // Uses its own call site in cell 2, separate from the one renderContent uses.
        return lookupString2(1354, 334869175400513L);
    }

    @Override
    public double getWidth() {
        // Fixed size reported to the superclass and used in the centering arithmetic in
        // renderContent.
        return 20.0D;
    }

    @Override
    public double getHeight() {
        return 50.0D;
    }

    public LabelWidget4() {
        // Passes the LabelKind class to the superclass constructor.
        super(LabelKind.class);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so a failed link
     * keeps failing the same way.
     */
    private static final class LinkageCell {

        /**
         * Four slots: 0 and 2 hold the call sites, 1 and 3 the method handles they are built from.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so the first result stored stays for
            // good and all callers read that one back.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Throws the same stored error object on every call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Invokes the bootstrap with lookup, name and call type; arguments[2] is the
                // requested call type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The built site must match the requested type exactly, or the call through
                // invokeExact would fail later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters, the first of type Lookup, before calling the
                // bootstrap.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle of the class in
                // arguments[2], which casts it to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already present as the cause is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Starts from IncompatibleClassChangeError; each later check replaces it when the
            // exception matches a more specific reflective kind.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

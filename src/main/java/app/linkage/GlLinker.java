/*
 * Wraps GL11 display-list and texture calls in synchronized static methods, allocates direct
 * native-order buffers, and links call sites to reflected members on first use. bootstrap gives
 * each MutableCallSite a first target that packs its arguments into an array and calls
 * invokeLinked. invokeLinked reads the trailing long key, has createHandle resolve a method or
 * field through resolveMethod or resolveField, then retargets the site so later calls go straight
 * to the member. Descriptors live in the parallel arrays names and resolved: cellIndex decodes a
 * cell's text into names once, and each resolver swaps the String in resolved for the Class,
 * Method or Field it finds. stringSite0 to stringSite3, bootstrapHandle and invokeHandle each link
 * once into CallSiteCell.cells and keep either the value or the LinkageError.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class GlLinker {

    /**
     * Decoded descriptor text per cell, written once by cellIndex; a null entry means the cell has
     * not been decoded yet.
     */
    private static final String[] names = new String[5];
    /**
     * Per-cell state: a String means unresolved, anything else is the cached Class, Method or
     * Field. Both arrays hold five cells, so a key's bits from 46 up must be 0 to 4, or indexing
     * fails.
     */
    private static final Object[] resolved = new Object[5];

    static {
        // Must run before any lookup, because the String entries it places in resolved are what
        // mark cells as unresolved.
        initNames();
    }

    // The first character of the name selects the handle kind: field getters/setters
    // (instance or static) or virtual, static and special method calls.
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long lookupKey) {
        char operation = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (operation != 'R' && operation != '\u00c7' && operation != '\u00d8' && operation != '\u00fc') {
                method = resolveMethod(lookupKey);
                Class ownerClass = method.getDeclaringClass();
                String methodName = method.getName();
                // Rebuilding the type from the reflected method makes the lookup pick the exact
                // overload that resolveMethod matched.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (operation == 'v') {
                    handle = caller.findVirtual(ownerClass, methodName, methodType);
                } else if (operation == '\u00e3') {
                    handle = caller.findStatic(ownerClass, methodName, methodType);
                } else {
                    handle = caller.findSpecial(ownerClass, methodName, methodType, ownerClass);
                }
            } else {
                field = resolveField(lookupKey);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (operation == 'R') {
                    handle = caller.findGetter(owner, fieldName, fieldType);
                } else if (operation == '\u00c7') {
                    handle = caller.findSetter(owner, fieldName, fieldType);
                } else if (operation == '\u00d8') {
                    handle = caller.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(owner, fieldName, fieldType);
                }
            }
            // The site's last parameter is the lookup key, which the member does not take, so a
            // long parameter is inserted there and ignored. Example: a virtual method on C taking
            // an int gives (C,int)R; the site type (C,int,long) has three parameters, so a long is
            // dropped in at index 2, giving (C,int,long)R.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message holds the exception class, whichever member was resolved before the
            // failure, and the exception text; the original exception is not kept as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Scans only the methods declared on clazz itself, matching name, return class and each
     * parameter class by identity; the first match wins and null means none matched.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {

        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] parameterTypes = m.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean matches = true;
                    for (int j = 0; j < paramCount; j++) {
                        if (parameterTypes[j] != paramTypes[j]) {
                            matches = false;
                            break;
                        }
                    }
                    if (!matches) {
                        continue;
                    }
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * A method descriptor is separated by char 8: a base-36 owner class key, the name, then type
     * keys each ending in a separator, the last being the return type. Every key goes back through
     * resolveClass and cellIndex, and the result is cached in resolved.
     */
    private static Method resolveMethod(long lookupKey) {
        int resolverIndex = cellIndex(lookupKey);
        Object resolver = resolved[resolverIndex];
        if (resolver instanceof String) {
            String methodDesc = names[resolverIndex];
            int idx = methodDesc.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(methodDesc.substring(0, idx), 36));
            idx++;
            int nameEnd = methodDesc.indexOf(8, idx);
            String methodName = methodDesc.substring(idx, nameEnd);
            // Counts the type entries after the name by hopping from separator to separator.
            // Example: after the name, "X\bY\bR\b" makes the loop run four times, leaving
            // paramCount at 3.
            int paramCount = -1;
            int countIdx = nameEnd;
            do {
                paramCount++;
                countIdx++;
            } while ((countIdx = methodDesc.indexOf(8, countIdx)) > -1);

            // The last type in the descriptor is the return type, the ones before it are parameters.
            Class returnType = null;
            // With three entries this holds two parameters; a descriptor needs at least one type
            // entry, or the array size turns negative.
            Class[] paramTypes = new Class[paramCount - 1];
            int pos = nameEnd + 1;
            for (int i = 0; i < paramCount; i++) {
                int end = methodDesc.indexOf(8, pos);
                // Each entry is resolved into returnType in turn, so after the loop it holds the
                // last one while earlier ones are also copied into paramTypes.
                returnType = resolveClass(Long.parseLong(methodDesc.substring(pos, end), 36));
                if (i < paramCount - 1) {
                    paramTypes[i] = returnType;
                }
                pos = end + 1;
            }

            // First pass: declared methods of the owner, then of each superclass, stopping after
            // java.lang.Object.
            Class cls = clazz;
            while (true) {
                Method found = findDeclaredMethod(cls, methodName, returnType, paramTypes.length, paramTypes);
                if (found != null) {
                    resolved[resolverIndex] = found;
                    return found;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                // A null superclass, as for an interface owner, switches to the class resolved
                // from a fixed key and ends this pass.
                if (cls == null) {
                    cls = resolveClass(212250481170986L);
                    break;
                }
            }

            // Second pass: the interfaces of each class in the chain, each searched depth first
            // through its own superinterfaces, so methods declared only on interfaces are found.
            cls = clazz;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                        if (found != null) {
                            resolved[resolverIndex] = found;
                            return found;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                // Here the walk carries on from the fixed-key class and ends only at a class named
                // java.lang.Object.
                if (cls == null) {
                    cls = resolveClass(212250481170986L);
                }
            }

            // Nothing matched in either pass; the cell stays a String, so a later call with the
            // same key searches again.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramTypes.length; i++) {
                msg.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        // Cached result; a key whose cell holds a Field or Class fails this cast.
        return (Method) resolver;
    }

    /**
     * glGenLists returns 0 when no range could be allocated; then the GL error code is read and
     * put in the exception text beside the requested range. The text pieces come from the string
     * sites, each linked on its first call. All synchronized statics here share the class monitor,
     * so these GL calls do not interleave across threads.
     */
    public static synchronized int genLists(int range) {
        int i = GL11.glGenLists(range);
        if (i == 0) {
            int err = GL11.glGetError();
            String suffix = stringSite0(2959, 323005125141325L);
            throw new IllegalStateException(stringSite1(2960, 323005125141325L) + range + stringSite2(2961, 323005125141325L) + err + stringSite3(2962, 323005125141325L) + suffix);
        } else {
            return i;
        }
    }

    /**
     * Runs only until the site is retargeted. The final argument, boxed by asCollector, must be
     * the Long lookup key.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            long lookupKey = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = createHandle(caller, site, name, type, lookupKey);
            // After this, calls on the site go straight to the member and skip resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call is still completed here by spreading the collected arguments into
            // the new handle.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // Lets checked exceptions from the member leave unwrapped.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Returns the exception as is, so genTextures can rethrow it with a throw statement.
     */
    private static IllegalStateException passThroughState(IllegalStateException e) {
        return e;
    }

    /**
     * Frees l2 consecutive lists starting at list l1.
     */
    public static synchronized void deleteLists(int l1, int l2) {
        GL11.glDeleteLists(l1, l2);
    }

    // Decodes the stored name of a cell once, using a key derived from the lookup key.
    private static int cellIndex(long lookupKey) {
        // Bits 46 and up choose the cell.
        int cell = (int) (lookupKey >>> 46);
        if (names[cell] != null) {
            return cell;
        }
        Object encoded = resolved[cell];
        // A cell already holding a resolved value, such as int.class in cell 1, is not decoded.
        if (!(encoded instanceof String)) {
            return cell;
        }
        byte offset;
        // Bits 42 to 47 give a value from 0 to 63 that picks an offset from this table, with 63
        // taking the default. Example: the value 2 selects 5.
        switch ((int) (lookupKey >>> 42 & 63L)) {
            case 0:
                offset = 46;
                break;
            case 1:
                offset = 45;
                break;
            case 2:
                offset = 5;
                break;
            case 3:
                offset = 60;
                break;
            case 4:
                offset = 22;
                break;
            case 5:
                offset = 13;
                break;
            case 6:
                offset = 40;
                break;
            case 7:
                offset = 61;
                break;
            case 8:
                offset = 26;
                break;
            case 9:
                offset = 9;
                break;
            case 10:
                offset = 58;
                break;
            case 11:
                offset = 3;
                break;
            case 12:
                offset = 34;
                break;
            case 13:
                offset = 62;
                break;
            case 14:
                offset = 7;
                break;
            case 15:
                offset = 15;
                break;
            case 16:
                offset = 56;
                break;
            case 17:
                offset = 53;
                break;
            case 18:
                offset = 28;
                break;
            case 19:
                offset = 43;
                break;
            case 20:
                offset = 57;
                break;
            case 21:
                offset = 55;
                break;
            case 22:
                offset = 63;
                break;
            case 23:
                offset = 24;
                break;
            case 24:
                offset = 51;
                break;
            case 25:
                offset = 19;
                break;
            case 26:
                offset = 31;
                break;
            case 27:
                offset = 38;
                break;
            case 28:
                offset = 33;
                break;
            case 29:
                offset = 29;
                break;
            case 30:
                offset = 41;
                break;
            case 31:
                offset = 48;
                break;
            case 32:
                offset = 49;
                break;
            case 33:
                offset = 21;
                break;
            case 34:
                offset = 27;
                break;
            case 35:
                offset = 17;
                break;
            case 36:
                offset = 47;
                break;
            case 37:
                offset = 30;
                break;
            case 38:
                offset = 35;
                break;
            case 39:
                offset = 0;
                break;
            case 40:
                offset = 50;
                break;
            case 41:
                offset = 14;
                break;
            case 42:
                offset = 54;
                break;
            case 43:
                offset = 23;
                break;
            case 44:
                offset = 12;
                break;
            case 45:
                offset = 32;
                break;
            case 46:
                offset = 2;
                break;
            case 47:
                offset = 10;
                break;
            case 48:
                offset = 4;
                break;
            case 49:
                offset = 36;
                break;
            case 50:
                offset = 25;
                break;
            case 51:
                offset = 11;
                break;
            case 52:
                offset = 8;
                break;
            case 53:
                offset = 39;
                break;
            case 54:
                offset = 18;
                break;
            case 55:
                offset = 44;
                break;
            case 56:
                offset = 37;
                break;
            case 57:
                offset = 59;
                break;
            case 58:
                offset = 1;
                break;
            case 59:
                offset = 20;
                break;
            case 60:
                offset = 42;
                break;
            case 61:
                offset = 52;
                break;
            case 62:
                offset = 6;
                break;
            default:
                offset = 16;
        }

        // The low 42 bits become six 7-bit key bytes, most significant first; each has the offset
        // subtracted and is brought back into 0 to 127 by adding 128 when negative. Example: a
        // group of 3 with offset 5 gives -2, then 126.
        byte[] bytes = new byte[6];
        for (byte i1 = 0; i1 < bytes.length; i1++) {
            byte keyByte = (byte) ((int) (lookupKey >>> (7 * (5 - i1)) & 127L) - offset);
            if (keyByte < 0) {
                keyByte = (byte) (keyByte + 128);
            }
            bytes[i1] = keyByte;
        }
        char[] chars = ((String) encoded).toCharArray();
        for (int i2 = 0; i2 < chars.length; i2++) {
            // Characters are XORed with the key bytes in a repeating cycle of six; a zero key byte
            // stops decoding and leaves the rest of the text unchanged.
            byte mask = bytes[i2 % bytes.length];
            if (mask == 0) {
                break;
            }
            chars[i2] = (char) (chars[i2] ^ mask);
        }
        // resolved keeps its String, so the resolvers still treat the cell as unresolved and read
        // this decoded text.
        names[cell] = new String(chars);
        return cell;
    }

    /**
     * Checks fields declared on clazz, then searches its superinterfaces depth first, so constants
     * declared on interfaces are found.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        Field found = findDeclaredField(clazz, name, type);
        if (found != null) {
            return found;
        } else {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field f = findFieldInHierarchy(interfaces[i], name, type);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Deletes one list; deleteLists takes the same class monitor, which this thread already holds.
     */
    public static synchronized void deleteList(int list) {
        deleteLists(list, 1);
    }

    /**
     * A field descriptor is the owner class key, the name and the type key, separated by char 8;
     * unlike method descriptors, the type key runs to the end of the text with no closing
     * separator.
     */
    private static Field resolveField(long lookupKey) {
        int index = cellIndex(lookupKey);
        Object prev = resolved[index];
        if (prev instanceof String) {
            String fieldDesc = names[index];
            int idx = fieldDesc.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(fieldDesc.substring(0, idx), 36));
            idx++;
            int nameEnd = fieldDesc.indexOf(8, idx);
            String fieldName = fieldDesc.substring(idx, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(fieldDesc.substring(nameEnd), 36));
            Class cls = clazz;
            // At each class in the chain, declared fields are checked first, then that class's
            // interfaces; reaching java.lang.Object without a match throws.
            while (true) {
                Field found = findDeclaredField(cls, fieldName, fieldType);
                if (found != null) {
                    resolved[index] = found;
                    return found;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field f = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (f != null) {
                            resolved[index] = f;
                            return f;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(msg.toString());
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    // A null superclass switches the walk to the class resolved from a fixed key.
                    cls = resolveClass(212250481170986L);
                }
            }
        }
        return (Field) prev;
    }

    /**
     * Loads the decoded name with Class.forName and caches the Class; cell 1 is preset with
     * int.class, so that key returns without loading anything. A load failure keeps only its text
     * in the RuntimeException.
     */
    private static Class resolveClass(long l) {
        Object newVal = null;
        int index = cellIndex(l);
        Object prev = resolved[index];
        try {
            if (prev instanceof String) {
                newVal = Class.forName(names[index]);
                resolved[index] = newVal;
                return (Class) newVal;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) prev;
    }

    /**
     * Checks clazz's own declared methods, then recurses depth first into its superinterfaces; the
     * first match found wins.
     */
    private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method declared = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (declared != null) {
            return declared;
        }

        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static IntBuffer allocIntBuffer(int size) {
        // Four bytes per int: 16 ints take 64 bytes. A size of 2^29 or more overflows the shift to
        // a negative capacity, which allocateDirect rejects.
        return allocBuffer(size << 2).asIntBuffer();
    }

    /**
     * The first target is invokeLinked's handle: asCollector packs all site arguments into an
     * Object[] of the site's arity, insertArguments binds caller, site, name and type in front,
     * and explicitCastArguments fits the result to the site type. Failures keep the cause, with
     * name and type in the message.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = invokeHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, caller, site, name, type);
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static void initNames() {
        // The String entries mark cells 0, 2, 3 and 4 as unresolved until cellIndex and the
        // resolvers fill them.
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    public static synchronized ByteBuffer allocBuffer(int size) {
        // Direct storage in native byte order, so the int and float views write values in the
        // layout native code reads.
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public static FloatBuffer allocFloatBuffer(int size) {
        // Sized like allocIntBuffer, four bytes per float.
        return allocBuffer(size << 2).asFloatBuffer();
    }

    public static synchronized void genTextures(IntBuffer buffer) {
        // GL fills the buffer from position to limit with new texture names; absolute get records
        // each one without moving the position.
        GL11.glGenTextures(buffer);
        try {
            for (int i = buffer.position(); i < buffer.limit(); i++) {
                textureIds.add(Integer.valueOf(buffer.get(i)));
            }
        } catch (IllegalStateException e) {
            throw passThroughState(e);
        }
    }

    /**
     * Exact match on name and field class, over fields declared on clazz only; null if none.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * T is inferred as RuntimeException at call sites, so the cast is unchecked and the original
     * throwable is thrown as is; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * On first use this links cell 0 by calling the bootstrap handle with this class's lookup and
     * an (int,long)String type; the CallSite or LinkageError is kept, so a failed link fails the
     * same way on every later call. invokeExact needs the arguments exactly int and long and the
     * result cast to String.
     */
    private static String stringSite0(int i, long j) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle used to build string sites; a failed lookup is turned by failure
     * into the matching LinkageError and stored instead.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(GlLinker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of every string site: an int and a long in, a String out.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as stringSite0, linked into cell 2.
     */
    private static String stringSite1(int i, long j) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same as stringSite0, linked into cell 3.
     */
    private static String stringSite2(int i, long j) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same as stringSite0, linked into cell 4.
     */
    private static String stringSite3(int i, long j) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 5 holds the handle that bootstrap installs as each site's first target; its type
     * matches invokeLinked's parameters.
     */
    private static MethodHandle invokeHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, MethodHandles.lookup().findStatic(GlLinker.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(5, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Grows by one entry per generated texture name; nothing here removes entries.
     */
    private static final List textureIds = new ArrayList();

    // Lazily linked value or linkage error, stored once per cell.
    private static final class CallSiteCell {
        /**
         * Six slots: 0, 2, 3 and 4 for the string sites, 1 for the bootstrap handle, 5 for the
         * invoke handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored, so racing threads all get back the same
         * winner, value or error.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks that it returned a CallSite
         * whose target type equals arguments[2], the requested type. Errors pass through and
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap taking at least two parameters with a Lookup first; its result goes
         * through an identity handle of the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: an existing LinkageError cause
         * is returned as is, otherwise NoSuchMethodError, NoSuchFieldError, IllegalAccessError or,
         * by default, IncompatibleClassChangeError. The cause is set to the original's cause, or
         * to the original when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

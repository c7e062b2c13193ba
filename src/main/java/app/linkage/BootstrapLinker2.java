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

public class BootstrapLinker2 extends DynamicLinker5 {
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] stringTable = new String[5];
    private MethodInvoker delegate = newVarargsFieldRef(
            stringSite(4989, 284239330275148L), true, Object.class, int.class);

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
    private static String stringSite(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try { cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }
            catch (LinkageError e) { cell = LinkageCell.keep(0, null, e); }
        }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j); }
        catch (Throwable t) { throw LinkageCell.passThrough(t); }
    }
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try { cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapLinker2.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException e) { cell = LinkageCell.keep(1, null, LinkageCell.failure(e)); }
            catch (LinkageError e) { cell = LinkageCell.keep(1, null, e); }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }
    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try { cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(BootstrapLinker2.class, "", invokeHandleType()), null); }
            catch (ReflectiveOperationException e) { cell = LinkageCell.keep(2, null, LinkageCell.failure(e)); }
            catch (LinkageError e) { cell = LinkageCell.keep(2, null, e); }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType invokeHandleType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    static {
        initTables();
    }

    public BootstrapLinker2() {
        super(LinkConfig.DEFAULT);
    }

    public Object invokeDelegate(Object ref, int selector) {
        return delegate.invokeAny(ref, selector);
    }

    private static void initTables() {
        Object[] tmp = resolvedCache;
        tmp[0] = "";
        tmp[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        tmp[2] = "";
        tmp[3] = "";
        tmp[4] = "";
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = invokeHandle().asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = createHandle(caller, site, name, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Decodes the table entry selected by the key's top bits, using the lower bits as XOR key parts.
    private static int decodeIndex(long key) {
        int idx = (int) (key >>> 46);
        if (stringTable[idx] != null) return idx;
        Object entry = resolvedCache[idx];
        if (!(entry instanceof String)) return idx;
        int seed = (int) (key >>> 42 & 63);
        int shift;
        switch (seed) {
            case 0: shift = 29; break;
            case 1: shift = 46; break;
            case 2: shift = 35; break;
            case 3: shift = 55; break;
            case 4: shift = 15; break;
            case 5: shift = 48; break;
            case 6: shift = 42; break;
            case 7: shift = 59; break;
            case 8: shift = 53; break;
            case 9: shift = 14; break;
            case 10: shift = 22; break;
            case 11: shift = 19; break;
            case 12: shift = 8; break;
            case 13: shift = 39; break;
            case 14: shift = 20; break;
            case 15: shift = 31; break;
            case 16: shift = 4; break;
            case 17: shift = 11; break;
            case 18: shift = 9; break;
            case 19: shift = 38; break;
            case 20: shift = 32; break;
            case 21: shift = 7; break;
            case 22: shift = 62; break;
            case 23: shift = 0; break;
            case 24: shift = 3; break;
            case 25: shift = 30; break;
            case 26: shift = 2; break;
            case 27: shift = 54; break;
            case 28: shift = 60; break;
            case 29: shift = 6; break;
            case 30: shift = 16; break;
            case 31: shift = 21; break;
            case 32: shift = 58; break;
            case 33: shift = 5; break;
            case 34: shift = 47; break;
            case 35: shift = 33; break;
            case 36: shift = 61; break;
            case 37: shift = 28; break;
            case 38: shift = 34; break;
            case 39: shift = 18; break;
            case 40: shift = 24; break;
            case 41: shift = 13; break;
            case 42: shift = 40; break;
            case 43: shift = 63; break;
            case 44: shift = 12; break;
            case 45: shift = 44; break;
            case 46: shift = 49; break;
            case 47: shift = 1; break;
            case 48: shift = 23; break;
            case 49: shift = 51; break;
            case 50: shift = 36; break;
            case 51: shift = 56; break;
            case 52: shift = 26; break;
            case 53: shift = 27; break;
            case 54: shift = 10; break;
            case 55: shift = 50; break;
            case 56: shift = 52; break;
            case 57: shift = 17; break;
            case 58: shift = 43; break;
            case 59: shift = 41; break;
            case 60: shift = 25; break;
            case 61: shift = 45; break;
            case 62: shift = 37; break;
            default: shift = 57;
        }
        int[] lengths = new int[6];
        for (int l = 0; l < lengths.length; l++) {
            int len = (int) (key >>> 7 * (5 - l) & 127) - shift;
            if (len < 0) len += 128;
            lengths[l] = len;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int len = lengths[i % lengths.length];
            if (len == 0) break;
            chars[i] = (char) (chars[i] ^ len);
        }
        stringTable[idx] = new String(chars);
        return idx;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) return field;
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Field iface = findFieldInHierarchy(ifaces[i], name, type);
                if (iface != null) return iface;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) return field;
        }
        return null;
    }

    private static Class resolveClass(long key) {
        int idx = decodeIndex(key);
        Object entry = resolvedCache[idx];
        try {
            if (entry instanceof String) {
                Class cls = Class.forName(stringTable[idx]);
                resolvedCache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) return method;
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Method iface = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypes);
                if (iface != null) return iface;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType
                    && method.getParameterTypes().length == paramCount) {
                Class[] actual = method.getParameterTypes();
                boolean same = true;
                for (int i = 0; i < paramCount; i++) {
                    if (actual[i] != paramTypes[i]) { same = false; break; }
                }
                if (same) return method;
            }
        }
        return null;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            Class owner;
            String memberName;
            Class returnType;
            MethodHandle target;
            if (op == 'u' || op == '\u00c7' || op == 'k' || op == 'l') {
                field = resolveField(key);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                returnType = field.getType();
                if (op == 'u') target = caller.findGetter(owner, memberName, returnType);
                else if (op == 'k') target = caller.findSetter(owner, memberName, returnType);
                else if (op == '\u00c7') target = caller.findStaticGetter(owner, memberName, returnType);
                else target = caller.findStaticSetter(owner, memberName, returnType);
            } else {
                method = resolveMethod(key);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'j') target = caller.findVirtual(owner, memberName, methodType);
                else if (op == '\u00e0') target = caller.findStatic(owner, memberName, methodType);
                else target = caller.findSpecial(owner, memberName, methodType, owner);
            }
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + " : "
                    + (field != null ? field.toString() : method != null ? method.toString() : " null ")
                    + " : " + e.toString());
        }
    }

    private static Field resolveField(long key) {
        int idx = decodeIndex(key);
        Object entry = resolvedCache[idx];
        if (!(entry instanceof String)) return (Field) entry;
        String enc = stringTable[idx];
        int pos = enc.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(enc.substring(0, pos), 36));
        int next = pos + 1;
        pos = enc.indexOf('\b', next);
        String name = enc.substring(next, pos);
        next = pos + 1;
        Class type = resolveClass(Long.parseLong(enc.substring(next), 36));
        Class current = owner;
        do {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
                resolvedCache[idx] = field;
                return field;
            }
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Field iface = findFieldInHierarchy(ifaces[i], name, type);
                    if (iface != null) {
                        resolvedCache[idx] = iface;
                        return iface;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer err = new StringBuffer();
                err.append("NoSuchFieldException in ").append(owner.getName())
                   .append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(err.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(216677252989785L);
            }
        } while (true);
    }

    private static Method resolveMethod(long key) {
        int idx = decodeIndex(key);
        Object entry = resolvedCache[idx];
        if (!(entry instanceof String)) return (Method) entry;
        String enc = stringTable[idx];
        int pos = enc.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(enc.substring(0, pos), 36));
        int next = pos + 1;
        pos = enc.indexOf('\b', next);
        String name = enc.substring(next, pos);
        int count = -1;
        int scan = pos;
        do {
            count++;
            scan++;
        } while ((scan = enc.indexOf('\b', scan)) > -1);
        Class[] paramTypes = new Class[count - 1];
        Class returnType = null;
        next = pos + 1;
        // The last encoded type is the return type; the ones before it are the parameters.
        for (int i = 0; i < count; i++) {
            pos = enc.indexOf('\b', next);
            returnType = resolveClass(Long.parseLong(enc.substring(next, pos), 36));
            if (i < count - 1) paramTypes[i] = returnType;
            next = pos + 1;
        }
        Class current = owner;
        do {
            Method method = findDeclaredMethod(current, name, returnType, count - 1, paramTypes);
            if (method != null) {
                resolvedCache[idx] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(216677252989785L);
                break;
            }
        } while (true);
        current = owner;
        do {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method iface = findMethodInHierarchy(ifaces[i], name, returnType, count - 1, paramTypes);
                    if (iface != null) {
                        resolvedCache[idx] = iface;
                        return iface;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(216677252989785L);
            }
        } while (true);
        StringBuffer err = new StringBuffer();
        err.append("NoSuchMethodException in ").append(owner.getName())
           .append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < count - 1; i++) {
            err.append(paramTypes[i].getName());
            if (i + 1 < count - 1) err.append(", ");
        }
        err.append(')');
        throw new RuntimeException(err.toString());
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}

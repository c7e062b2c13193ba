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

/** Notification that starts at INFO level and is updated through {@link #raise(int)}. */
public class HealthProbe extends Toast {

    public void raise(int level) {
        active = false;
        if (level == 1) {
            restart(5000);
            logMessage(decryptString0(2693, 336333471197835L));
        } else {
            restart(15000);
            logMessage(decryptString1(2694, 336333471197835L) + level + decryptString2(2695, 336333471197835L));
            super.setLevel(NotificationType.WARNING);
        }
    }

    /** Reports 100 until {@link #raise(int)} has been called. */
    @Override
    public double getRemaining() {
        if (active) return 100;
        return super.getRemaining();
    }

    public HealthProbe() {
        super(NotificationType.INFO, Strings.text(2691),
              new Chart(Strings.text(2692)),
              0, 0, 10_000);
    }

    private boolean active = true;

    private void logMessage(String msg) {
        ((Chart) super.getView()).setTitle(msg);
        restart(-getScale());
    }
    private static final String[] decoded = new String[5];
    private static final Object[] cache = new Object[5];

    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        decoded[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static int decodeName(long sel) {
        int idx = (int)(sel >>> 46);
        if (decoded[idx] != null) return idx;
        Object t = cache[idx];
        if (!(t instanceof String)) return idx;
        int buckets = (int)((sel >>> 42) & 63);
        int key;
        switch (buckets) {
            case 0: key = 16; break;
            case 1: key = 54; break;
            case 2: key = 14; break;
            case 3: key = 59; break;
            case 4: key = 45; break;
            case 5: key = 6; break;
            case 6: key = 36; break;
            case 7: key = 61; break;
            case 8: key = 2; break;
            case 9: key = 41; break;
            case 10: key = 12; break;
            case 11: key = 53; break;
            case 12: key = 0; break;
            case 13: key = 52; break;
            case 14: key = 13; break;
            case 15: key = 43; break;
            case 16: key = 7; break;
            case 17: key = 49; break;
            case 18: key = 29; break;
            case 19: key = 28; break;
            case 20: key = 3; break;
            case 21: key = 46; break;
            case 22: key = 5; break;
            case 23: key = 23; break;
            case 24: key = 9; break;
            case 25: key = 18; break;
            case 26: key = 50; break;
            case 27: key = 58; break;
            case 28: key = 38; break;
            case 29: key = 30; break;
            case 30: key = 8; break;
            case 31: key = 51; break;
            case 32: key = 32; break;
            case 33: key = 21; break;
            case 34: key = 26; break;
            case 35: key = 10; break;
            case 36: key = 60; break;
            case 37: key = 11; break;
            case 38: key = 62; break;
            case 39: key = 63; break;
            case 40: key = 40; break;
            case 41: key = 1; break;
            case 42: key = 19; break;
            case 43: key = 25; break;
            case 44: key = 44; break;
            case 45: key = 35; break;
            case 46: key = 42; break;
            case 47: key = 27; break;
            case 48: key = 17; break;
            case 49: key = 55; break;
            case 50: key = 20; break;
            case 51: key = 34; break;
            case 52: key = 15; break;
            case 53: key = 48; break;
            case 54: key = 39; break;
            case 55: key = 4; break;
            case 56: key = 47; break;
            case 57: key = 31; break;
            case 58: key = 22; break;
            case 59: key = 37; break;
            case 60: key = 57; break;
            case 61: key = 33; break;
            case 62: key = 56; break;
            default: key = 24; break;
        }
        int count = 6;
        int[] pools = new int[count];
        for (int i = 0; i < count; i++) {
            int v = (int)((sel >>> (7 * (5 - i))) & 127) - key;
            if (v < 0) v += 128;
            pools[i] = v;
        }
        char[] ch = ((String) t).toCharArray();
        for (int i = 0; i < ch.length; i++) {
            int m = pools[i % pools.length];
            if (m == 0) break;
            ch[i] ^= m;
        }
        decoded[idx] = new String(ch);
        return idx;
    }

    private static Class resolveClass(long sel) {
        int idx = decodeName(sel);
        Object t = cache[idx];
        Class c;
        try {
            if (t instanceof String) {
                c = Class.forName(decoded[idx]);
                cache[idx] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)t;
    }

    private static Field findFieldRecursive(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) return field;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldRecursive(interfaces[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    private static Field resolveField(long sel) {
        int idx = decodeName(sel);
        Object t = cache[idx];
        Field f;
        if (t instanceof String) {
            String desc = decoded[idx];
            int p0 = desc.indexOf('\u0008', 0);
            Class c = resolveClass(Long.parseLong(desc.substring(0, p0), 36));
            int p1 = desc.indexOf('\u0008', p0+1);
            String name = desc.substring(p0+1, p1);
            Class type = resolveClass(Long.parseLong(desc.substring(p1+1), 36));
            Class parent = c;
            do {
                f = findDeclaredField(parent, name, type);
                if (f != null) break;
                Class[] interfaces = parent.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findFieldRecursive(interfaces[i], name, type);
                        if (f != null) break;
                    }
                    if (f != null) break;
                }
                if (parent.getName().equals("java.lang.Object")) {
                    throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(c.getName()).append(' ').append(type.getName()).append(' ').append(name).toString());
                }
                parent = parent.getSuperclass();
                if (parent == null) parent = resolveClass(216735038037598L);
            } while (true);
            cache[idx] = f;
        } else {
            f = (Field)t;
        }
        return f;
    }

    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int n, Class[] parameterTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        Method m = null;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] params = methods[i].getParameterTypes();
                if (params.length == n) {
                    int j = 0;
                    while (j < n && params[j] == parameterTypes[j]) j++;
                    if (j == n) { m = methods[i]; break; }
                }
            }
        }
        return m;
    }

    private static Method findMethodRecursive(Class clazz, String name, Class returnType, int n, Class[] parameterTypes) {
        Method m = findDeclaredMethod(clazz, name, returnType, n, parameterTypes);
        if (m != null) return m;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodRecursive(interfaces[i], name, returnType, n, parameterTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    private static Method resolveMethod(long sel) {
        int idx = decodeName(sel);
        Object t = cache[idx];
        Method m;
        if (t instanceof String) {
            String desc = decoded[idx];
            int p0 = desc.indexOf('\u0008', 0);
            Class c = resolveClass(Long.parseLong(desc.substring(0, p0), 36));
            int p1 = desc.indexOf('\u0008', p0+1);
            String name = desc.substring(p0+1, p1);
            // count the type entries after the name; the last one is the return type
            int nops = -1;
            int scan = p1;
            do {
                nops++;
                scan++;
            } while ((scan = desc.indexOf('\u0008', scan)) > -1);
            Class[] parameterTypes = new Class[nops-1];
            Class returnType = null;
            p0 = p1 + 1;
            for (int j = 0; j < nops; j++) {
                p1 = desc.indexOf('\u0008', p0);
                returnType = resolveClass(Long.parseLong(desc.substring(p0, p1), 36));
                if (j < nops-1) parameterTypes[j] = returnType;
                p0 = p1+1;
            }
            /* search the class and its superclasses */
            Class parent = c;
            while (true) {
                m = findDeclaredMethod(parent, name, returnType, nops-1, parameterTypes);
                if (m != null) {
                    cache[idx] = m;
                    return m;
                }
                if (parent.getName().equals("java.lang.Object")) break;
                parent = parent.getSuperclass();
                if (parent == null) {
                    resolveClass(216735038037598L);
                    break;
                }
            }
            /* then the interfaces of the class and its superclasses */
            parent = c;
            while (true) {
                Class[] interfaces = parent.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        m = findMethodRecursive(interfaces[i], name, returnType, nops-1, parameterTypes);
                        if (m != null) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                }
                if (parent.getName().equals("java.lang.Object")) break;
                parent = parent.getSuperclass();
                if (parent == null) parent = resolveClass(216735038037598L);
            }
            StringBuffer message = new StringBuffer().append("NoSuchMethodException in ").append(c.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int j = 0;
            while (j < nops-1) {
                message.append(parameterTypes[j].getName());
                if (++j < nops-1) message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        m = (Method)t;
        return m;
    }

    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = linkHandle().asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, callSite, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            long sel = ((Long)args[args.length-1]).longValue();
            MethodHandle target = resolveHandle(lookup, callSite, name, type, sel);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            target = target.asSpreader(Object[].class, args.length);
            return target.invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long sel) {
        int opt = (int)name.charAt(0);
        Field f = null;
        Method m = null;
        Object handle = null;
        MethodType sig;
        try {
            if (opt == 'y' || opt == 233 || opt == 'o' || opt == 'l') {
                f = resolveField(sel);
                Class owner = f.getDeclaringClass();
                name = f.getName();
                Class type0 = f.getType();
                if (opt == 'y') handle = lookup.findGetter(owner, name, type0);
                else if (opt == 233) handle = lookup.findSetter(owner, name, type0);
                else if (opt == 'o') handle = lookup.findStaticGetter(owner, name, type0);
                else handle = lookup.findStaticSetter(owner, name, type0);
            } else {
                m = resolveMethod(sel);
                Class owner = m.getDeclaringClass();
                name = m.getName();
                Class returnType = m.getReturnType();
                Class[] pt = m.getParameterTypes();
                sig = MethodType.methodType(returnType, pt);
                if (opt == 'W') handle = lookup.findVirtual(owner, name, sig);
                else if (opt == 'P') handle = lookup.findStatic(owner, name, sig);
                else handle = lookup.findSpecial(owner, name, sig, owner);
            }
            /* callsite ignored */
            handle = MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount()-1, long.class);
            return (MethodHandle)handle;
        } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + " : " + (f != null ? f.toString() : m != null ? m.toString() : " null ") + " : "  + e.toString());
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    private static String decryptString0(int k, long key) {
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallLinkage.install(0, CallLinkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallLinkage.install(0, null, linkageError);
            }
        }
        try {
            java.lang.invoke.CallSite install = (java.lang.invoke.CallSite)cached.result();
            return (String) install.getTarget().invokeExact(k, key);
        } catch (Throwable throwable) {
            throw CallLinkage.spill(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallLinkage.install(1, MethodHandles.lookup().findStatic(HealthProbe.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException checked) {
                cached = CallLinkage.install(1, null, CallLinkage.wreck(checked));
            } catch (LinkageError linkageError) {
                cached = CallLinkage.install(1, null, linkageError);
            }
        }
        return (MethodHandle) cached.result();
    }

    private static MethodType bootstrapType() {
        java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static MethodType stringType() {
        java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[]{int.class, long.class};
        return MethodType.methodType(java.lang.String.class, parameterTypes);
    }

    private static String decryptString1(int k, long key) {
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallLinkage.install(2, CallLinkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallLinkage.install(2, null, linkageError);
            }
        }
        try {
            java.lang.invoke.CallSite install = (java.lang.invoke.CallSite)cached.result();
            return (String) install.getTarget().invokeExact(k, key);
        } catch (Throwable throwable) {
            throw CallLinkage.spill(throwable);
        }
    }

    private static String decryptString2(int k, long key) {
        CallLinkage cached = CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallLinkage.install(3, CallLinkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallLinkage.install(3, null, linkageError);
            }
        }
        try {
            java.lang.invoke.CallSite install = (java.lang.invoke.CallSite)cached.result();
            return (String) install.getTarget().invokeExact(k, key);
        } catch (Throwable throwable) {
            throw CallLinkage.spill(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        CallLinkage cached = CallLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallLinkage.install(4, MethodHandles.lookup().findStatic(HealthProbe.class, "", linkType()), null);
            } catch (ReflectiveOperationException checked) {
                cached = CallLinkage.install(4, null, CallLinkage.wreck(checked));
            } catch (LinkageError linkageError) {
                cached = CallLinkage.install(4, null, linkageError);
            }
        }
        return (MethodHandle) cached.result();
    }

    private static MethodType linkType() {
        java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
        return MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    /** Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on use. */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage install(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object result() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bind(MethodHandle bootstrap, Object... arguments) {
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

        static LinkageError wreck(ReflectiveOperationException thrown) {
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

        static <T extends Throwable> RuntimeException spill(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        initTables();
    }

}

package linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SiteLinker extends DynamicLinker {

    private static int[] table;
    private final MethodInvoker handle;
    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];
    static {
        initNames();
        if (getTable() == null) {
            setTable(new int[1]);
        }
    }

    public static int[] getTable() {
        return table;
    }

    {
        handle = newVarargsFieldRef(decodeString(961, 308807483103911L),
                															false, boolean.class, new Class[] {});
    }

    private boolean matches(Object value) {
        return handle.invokeBoolean(value);
    }

    // Builds a handle to the field or method named by the entry; the first char of op selects the access kind.
    private static MethodHandle resolveHandle(
            final MethodHandles.Lookup caller,
            final MutableCallSite site,
            final String op,
            final MethodType siteType,
            final long entry) {
        final char mode = op.charAt(0);
        Method method = null;
        Field field = null;

        try {
            final MethodHandle handle;
            if ((mode == (char) 231) || (mode == (char) 122)
                    || (mode == (char) 77) || (mode == (char) 242)) {
                field = resolveField(entry);
                final Class<?> hostType = field.getDeclaringClass();
                final String memberName = field.getName();
                final Class<?> fieldType = field.getType();
                if (mode == (char) 231) {
                    handle = caller.findGetter(hostType, memberName, fieldType);
                } else if (mode == (char) 122) {
                    handle = caller.findSetter(hostType, memberName, fieldType);
                } else if (mode == (char) 77) {
                    handle = caller.findStaticGetter(hostType, memberName, fieldType);
                } else {
                    handle = caller.findStaticSetter(hostType, memberName, fieldType);
                }
            } else {
                method = resolveMethod(entry);
                final Class<?> hostType = method.getDeclaringClass();
                final String memberName = method.getName();
                final MethodType methodType = MethodType.methodType(
                        method.getReturnType(), method.getParameterTypes());
                if (mode == (char) 244) {
                    handle = caller.findVirtual(hostType, memberName, methodType);
                } else if (mode == (char) 253) {
                    handle = caller.findStatic(hostType, memberName, methodType);
                } else {
                    handle = caller.findSpecial(hostType, memberName, methodType, hostType);
                }
            }
            return MethodHandles.dropArguments(handle,
                    siteType.parameterCount() - 1, long.class);
        } catch (final Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append((field != null) ? field.toString()
                            : ((method != null) ? method.toString() : " null ")).append(" : ")
                    .append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Field resolveField(final long entry) {
        int idx = decodeEntry(entry);
        Object cached = cache[idx];
        if (cached instanceof String) {
            final String descriptor = names[idx];
            int start = 0;
            int end = descriptor.indexOf('\u0008');
            final Class<?> hostType = loadClass(Long.parseLong(descriptor.substring(start, end), 36));

            start = end + 1;
            end = descriptor.indexOf('\u0008', start);
            final String memberName = descriptor.substring(start, end);
            start = end + 1;
            final Class<?> fieldType = loadClass(Long.parseLong(descriptor.substring(start), 36));

            Class<?> walker = hostType;
            for (;;) {
                final Field found = findDeclaredField(walker, memberName, fieldType);
                if (found != null) {
                    cache[idx] = found;
                    return found;
                }
                final Class<?>[] interfaces = walker.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Field inherited = findFieldInHierarchy(interfaces[j],
                                memberName, fieldType);
                        if (inherited != null) {
                            cache[idx] = inherited;
                            return inherited;
                        }
                    }
                }
                if (walker.getName().equals("java.lang.Object")) {
                    break;
                }
                walker = walker.getSuperclass();
                if (walker == null) {
                    walker = loadClass(268696709548301L);
                }
            }
            final StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ").append(hostType.getName()).append(' ')
                    .append(fieldType.getName()).append(' ').append(memberName);
            throw new RuntimeException(msg.toString());
        }
        return (Field) cached;
    }

    private static Method findMethodInHierarchy(final Class<?> type,
            final String name, final Class<?> retType, final int nparams,
            final Class<?>[] paramTypes) {
        final Method found = findDeclaredMethod(type, name, retType, nparams, paramTypes);
        if (found != null) {
            return found;
        }
        final Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method inherited = findMethodInHierarchy(interfaces[i],
                        name, retType, nparams, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // XOR-decodes the cached string at the entry's index with a key derived from the entry bits.
    private static int decodeEntry(final long entry) {
        final int idx = (int) (entry >>> 46);
        if (names[idx] != null) {
            return idx;
        }
        final Object cached = cache[idx];
        if (!(cached instanceof String)) {
            return idx;
        }
        final String encrypted = (String) cached;
        final int base;
        switch ((int) ((entry >>> 42) & (long) 63)) {
        case 0:
            base = 15;
            break;
        case 1:
            base = 36;
            break;
        case 2:
            base = 58;
            break;
        case 3:
            base = 12;
            break;
        case 4:
            base = 23;
            break;
        case 5:
            base = 39;
            break;
        case 6:
            base = 57;
            break;
        case 7:
            base = 20;
            break;
        case 8:
            base = 41;
            break;
        case 9:
            base = 62;
            break;
        case 10:
            base = 43;
            break;
        case 11:
            base = 40;
            break;
        case 12:
            base = 18;
            break;
        case 13:
            base = 38;
            break;
        case 14:
            base = 26;
            break;
        case 15:
            base = 22;
            break;
        case 16:
            base = 37;
            break;
        case 17:
            base = 1;
            break;
        case 18:
            base = 13;
            break;
        case 19:
            base = 31;
            break;
        case 20:
            base = 14;
            break;
        case 21:
            base = 55;
            break;
        case 22:
            base = 3;
            break;
        case 23:
            base = 17;
            break;
        case 24:
            base = 19;
            break;
        case 25:
            base = 11;
            break;
        case 26:
            base = 30;
            break;
        case 27:
            base = 34;
            break;
        case 28:
            base = 51;
            break;
        case 29:
            base = 42;
            break;
        case 30:
            base = 27;
            break;
        case 31:
            base = 6;
            break;
        case 32:
            base = 32;
            break;
        case 33:
            base = 48;
            break;
        case 34:
            base = 47;
            break;
        case 35:
            base = 44;
            break;
        case 36:
            base = 46;
            break;
        case 37:
            base = 60;
            break;
        case 38:
            base = 5;
            break;
        case 39:
            base = 10;
            break;
        case 40:
            base = 35;
            break;
        case 41:
            base = 4;
            break;
        case 42:
            base = 2;
            break;
        case 43:
            base = 45;
            break;
        case 44:
            base = 56;
            break;
        case 45:
            base = 33;
            break;
        case 46:
            base = 28;
            break;
        case 47:
            base = 49;
            break;
        case 48:
            base = 9;
            break;
        case 49:
            base = 24;
            break;
        case 50:
            base = 50;
            break;
        case 51:
            base = 61;
            break;
        case 52:
            base = 59;
            break;
        case 53:
            base = 54;
            break;
        case 54:
            base = 53;
            break;
        case 55:
            base = 29;
            break;
        case 56:
            base = 52;
            break;
        case 57:
            base = 7;
            break;
        case 58:
            base = 63;
            break;
        case 59:
            base = 21;
            break;
        case 60:
            base = 8;
            break;
        case 61:
            base = 16;
            break;
        case 62:
            base = 0;
            break;
        default:
            base = 25;
            break;
        }
        int keyIdx = 0;
        final int[] key = new int[6];
        int shift = 35;
        while (keyIdx < key.length) {
            int k = (int) ((entry >>> shift) & (long) 127) - base;
            if (k < 0) {
                k += 128;
            }
            key[keyIdx] = k;
            shift -= 7;
            ++keyIdx;
        }
        final char[] data = encrypted.toCharArray();
        keyIdx = 0;
        while (keyIdx < data.length) {
            final int k = key[keyIdx % key.length];
            if (k == 0) {
                break;
            }
            data[keyIdx] = (char) (data[keyIdx] ^ k);
            ++keyIdx;
        }
        names[idx] = new String(data);
        return idx;
    }

    private static Field findFieldInHierarchy(final Class<?> type,
            final String name, final Class<?> fieldType) {
        final Field own = findDeclaredField(type, name, fieldType);
        if (own != null) {
            return own;
        }
        final Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field inherited = findFieldInHierarchy(interfaces[i],
                        name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    static boolean matchesVia(final SiteLinker linker, final Object value) {
        return linker.matches(value);
    }

    private static CallSite bootstrap(
            final MethodHandles.Lookup caller,
            final String op,
            final MethodType siteType) {
        final MutableCallSite site = new MutableCallSite(siteType);
        try {
            final MethodHandle target = MethodHandles.insertArguments(
                      collectorHandle().asCollector(Object[].class,
                              siteType.parameterCount()), 0, caller, site, op,
                      siteType);
            site.setTarget(
                      MethodHandles.explicitCastArguments(target, siteType));
            return site;
        } catch (final Exception cause) {
            throw new RuntimeException(
                      new StringBuilder().append(
                              "").append(" : ")
                              .append(op).append(" : ")
                              .append(siteType.toString()).toString(),
                      cause);
        }
    }

    private static Field findDeclaredField(final Class<?> type,
            final String name, final Class<?> fieldType) {
        final Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            final Field field = fields[i];
            if (field.getName().equals(name) && (field.getType() == fieldType)) {
                return field;
            }
        }
        return null;
    }

    private static Class<?> loadClass(final long entry) {
        final int idx = decodeEntry(entry);
        final Object cached = cache[idx];
        try {
            if (cached instanceof String) {
                final String className = names[idx];
                final Class<?> loaded = Class.forName(className);
                cache[idx] = loaded;
                return loaded;
            }
        } catch (final Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) cached;
    }

    private static Object linkCallSite(
            final MethodHandles.Lookup caller,
            final MutableCallSite site,
            final String op,
            final MethodType siteType,
            final Object[] payload) {
        try {
            final long entry = ((Long) payload[payload.length - 1]).longValue();
            final MethodHandle handle = resolveHandle(caller, site, op,
                    siteType, entry);
            site.setTarget(MethodHandles.explicitCastArguments(handle, siteType));
            return handle.asSpreader(Object[].class, payload.length).invoke(payload);
        } catch (final Throwable t) {
            throw rethrowChecked(t);
        }
    }

    public SiteLinker() {
        super(LinkConfig.DEFAULT);
    }

    private static void initNames() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Method findDeclaredMethod(final Class<?> type, final String name,
            final Class<?> retType, final int nparams,
            final Class<?>[] paramTypes) {
        final Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            final Method method = methods[i];
            if (!method.getName().equals(name) || (method.getReturnType() != retType)) {
                continue;
            }
            final Class<?>[] types = method.getParameterTypes();
            if (types.length != nparams) {
                continue;
            }
            boolean found = true;
            for (int j = 0; j < nparams; ++j) {
                if (types[j] != paramTypes[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return method;
            }
        }
        return null;
    }

    private static Method resolveMethod(final long entry) {
        int idx = decodeEntry(entry);
        Object cached = cache[idx];
        if (cached instanceof String) {
            final String descriptor = names[idx];
            int start = 0;
            int end = descriptor.indexOf('\u0008');
            final Class<?> hostType = loadClass(Long.parseLong(descriptor.substring(start, end), 36));

            start = end + 1;
            end = descriptor.indexOf('\u0008', start);
            final String memberName = descriptor.substring(start, end);

            int slots = -1;
            int scan = end;
            do {
                ++slots;
                ++scan;
            } while ((scan = descriptor.indexOf('\u0008', scan)) > -1);

            // The last type slot is the return type, the rest are parameter types.
            final int nparams = slots - 1;
            final Class<?>[] paramTypes = new Class<?>[nparams];
            Class<?> retType = null;
            start = end + 1;
            for (int t = 0; t < slots; ++t) {
                end = descriptor.indexOf('\u0008', start);
                final Class<?> resolved = loadClass(Long.parseLong(descriptor.
                        substring(start, end), 36));
                if (t < nparams) {
                    paramTypes[t] = resolved;
                } else {
                    retType = resolved;
                }
                start = end + 1;
            }
            Class<?> walker = hostType;
            for (;;) {
                final Method method = findDeclaredMethod(walker, memberName,
                        retType, nparams, paramTypes);
                if (method != null) {
                    cache[idx] = method;
                    return method;
                }
                if (walker.getName().equals("java.lang.Object")) {
                    break;
                }
                walker = walker.getSuperclass();
                if (walker == null) {
                    loadClass(268696709548301L);
                    break;
                }
            }
            walker = hostType;
            for (;;) {
                final Class<?>[] interfaces = walker.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method inherited = findMethodInHierarchy(interfaces[j],
                                memberName, retType, nparams, paramTypes);
                        if (inherited != null) {
                            cache[idx] = inherited;
                            return inherited;
                        }
                    }
                }
                if (walker.getName().equals("java.lang.Object")) {
                    break;
                }
                walker = walker.getSuperclass();
                if (walker == null) {
                    walker = loadClass(268696709548301L);
                }
            }
            final StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(hostType.getName())
                    .append(' ').append(retType.getName()).append(' ')
                    .append(memberName).append('(');
            for (int k = 0; k < nparams; ++k) {
                msg.append(paramTypes[k].getName());
                if (k + 1 < nparams) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) cached;
    }

    public static void setTable(final int[] values) {
        table = values;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowChecked(final Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeString(final int index, final long seed) {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (final LinkageError failure) {
                linked = LinkCell.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable failure) {
            throw LinkCell.pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(
                          SiteLinker.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException failure) {
                linked = LinkCell.keep(1, null, LinkCell.failure(failure));
            } catch (final LinkageError failure) {
                linked = LinkCell.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] args = new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType decodeType() {
        final Class<?>[] args = new Class<?>[] {
                int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    private static MethodHandle collectorHandle() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(
                          SiteLinker.class, "", linkType()), null);
            } catch (final ReflectiveOperationException failure) {
                linked = LinkCell.keep(2, null, LinkCell.failure(failure));
            } catch (final LinkageError failure) {
                linked = LinkCell.keep(2, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkType() {
        final Class<?>[] args = new Class<?>[] {
                MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, args);
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
        final Object value;
        final LinkageError error;

        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bsm, final Object... arguments) {
            try {
                final Object candidate = bsm.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) candidate).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(final MethodHandle bsm, final Object... arguments) {
            try {
                if (bsm.type().parameterCount() < 2
                          || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                          .invoke(bsm.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }
    }

}

package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HookBootstrap extends BaseModule {

    private static final String[] STRINGS = new String[5];
    private static final Object[] LINKS = new Object[5];

    public HookBootstrap() {
        super(LinkConfig.DEFAULT_CONFIG);
    }

    @Override
    public void registerHooks() {
        if (GameVersion.getVersionNumber() < 23) {
            bindListener(Client.INSTANCE.getSession().hooks.contextTrigger, ContextTrigger.class,
                    linkString0(535, 306882502258859L), linkString1(536, 306882502258859L));
        }

        var invoker = Client.INSTANCE.getSession().hooks.invoker;

        bindListener(invoker, ScreenEvent.class, linkString2(537, 306882502258859L));
        bindUpdateListener(invoker, ScreenUpdateEvent.class, linkString3(538, 306882502258859L));

        bindListener(Client.INSTANCE.getSession().hooks.updateHook, StateEvent.class, "");
    }

    private static void initStrings() {
        LINKS[0] = "";
        LINKS[1] = int.class;
        STRINGS[1] = "java/lang/Integer";
        LINKS[2] = "";
        LINKS[3] = "";
        LINKS[4] = "";
    }

    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] declared = clazz.getDeclaredFields();
        Field[] candidates = declared;
        int count = declared.length;

        int i;
        Field field;
        for(i = 0; i < count; ++i) {
            field = candidates[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                Class[] candidates = interfaces;
                int count = interfaces.length;

                for(int i = 0; i < count; ++i) {
                    Class candidate = candidates[i];
                    field = findFieldInHierarchy(candidate, name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] declared = clazz.getDeclaredMethods();
        Method[] candidates = declared;
        int count = declared.length;

        int i;
        Method method;
        for(i = 0; i < count; ++i) {
            method = candidates[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameters = method.getParameterTypes();
                if (parameters.length == paramCount) {
                    boolean matches = true;

                    for(int p = 0; p < paramCount; ++p) {
                        if (parameters[p] != paramTypes[p]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                Class[] candidates = interfaces;
                int count = interfaces.length;

                for(int i = 0; i < count; ++i) {
                    Class candidate = candidates[i];
                    method = findMethodInHierarchy(candidate, name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    private static Class resolveClass(long key) {
        Object unused = null;
        int index = decodeString(key);
        Object cached = LINKS[index];

        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(STRINGS[index]);
                LINKS[index] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        return (Class)cached;
    }

    // The decoded entry holds the owner, name, parameter types and return type, separated by '\b'.
    private static Method resolveMethod(long key) {
        int index = decodeString(key);
        if (LINKS[index] instanceof String) {
            String spec = STRINGS[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = spec.indexOf(8, nameStart);
            String methodName = spec.substring(nameStart, nameEnd);
            int paramCount = -1;
            int position = nameEnd;

            do {
                ++paramCount;
                ++position;
            } while((position = spec.indexOf(8, position)) > -1);

            --paramCount;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            separator = nameEnd + 1;

            for(int i = 0; i < paramCount + 1; ++i) {
                nameEnd = spec.indexOf(8, separator);
                returnType = resolveClass(Long.parseLong(spec.substring(separator, nameEnd), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                separator = nameEnd + 1;
            }

            Class current;
            for(current = owner; current != null; current = current.getSuperclass()) {
                Method found = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (found != null) {
                    LINKS[index] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if (current.getSuperclass() == null) {
                    current = resolveClass(273272838486788L);
                    break;
                }
            }

            current = owner;

            while(true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method found = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (found != null) {
                            LINKS[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if (current.getSuperclass() == null) {
                    current = resolveClass(273272838486788L);
                } else {
                    current = current.getSuperclass();
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for(int i = 0; i < paramCount; ++i) {
                message.append(paramTypes[i].getName());
                if (i + 1 < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)LINKS[index];
        }
    }

    // The decoded entry holds the owner, name and field type, separated by '\b'.
    private static Field resolveField(long key) {
        int index = decodeString(key);
        if (LINKS[index] instanceof String) {
            String spec = STRINGS[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = spec.indexOf(8, nameStart);
            String fieldName = spec.substring(nameStart, nameEnd);
            nameStart = nameEnd + 1;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(nameStart), 36));

            Class current = owner;
            while(true) {
                Field found = findDeclaredField(current, fieldName, fieldType);
                if (found != null) {
                    LINKS[index] = found;
                    return found;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            LINKS[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(273272838486788L);
                }
            }
        } else {
            return (Field)LINKS[index];
        }
    }

    // The top bits of the key select the entry; the lower bits give the XOR key used to decode it once.
    private static int decodeString(long key) {
        int index = (int)(key >>> 46);
        if (STRINGS[index] != null) {
            return index;
        } else if (!(LINKS[index] instanceof String)) {
            return index;
        } else {
            byte offset;
            switch ((int)(key >>> 42 & 63L)) {
                case 0:
                    offset = 55;
                    break;
                case 1:
                    offset = 45;
                    break;
                case 2:
                    offset = 28;
                    break;
                case 3:
                    offset = 22;
                    break;
                case 4:
                    offset = 49;
                    break;
                case 5:
                    offset = 56;
                    break;
                case 6:
                    offset = 16;
                    break;
                case 7:
                    offset = 29;
                    break;
                case 8:
                    offset = 59;
                    break;
                case 9:
                    offset = 42;
                    break;
                case 10:
                    offset = 30;
                    break;
                case 11:
                    offset = 60;
                    break;
                case 12:
                    offset = 57;
                    break;
                case 13:
                    offset = 63;
                    break;
                case 14:
                    offset = 7;
                    break;
                case 15:
                    offset = 52;
                    break;
                case 16:
                    offset = 40;
                    break;
                case 17:
                    offset = 5;
                    break;
                case 18:
                    offset = 19;
                    break;
                case 19:
                    offset = 39;
                    break;
                case 20:
                    offset = 26;
                    break;
                case 21:
                    offset = 1;
                    break;
                case 22:
                    offset = 23;
                    break;
                case 23:
                    offset = 35;
                    break;
                case 24:
                    offset = 54;
                    break;
                case 25:
                    offset = 3;
                    break;
                case 26:
                    offset = 46;
                    break;
                case 27:
                    offset = 58;
                    break;
                case 28:
                    offset = 12;
                    break;
                case 29:
                    offset = 47;
                    break;
                case 30:
                    offset = 34;
                    break;
                case 31:
                    offset = 31;
                    break;
                case 32:
                    offset = 0;
                    break;
                case 33:
                    offset = 6;
                    break;
                case 34:
                    offset = 25;
                    break;
                case 35:
                    offset = 21;
                    break;
                case 36:
                    offset = 8;
                    break;
                case 37:
                    offset = 53;
                    break;
                case 38:
                    offset = 17;
                    break;
                case 39:
                    offset = 37;
                    break;
                case 40:
                    offset = 18;
                    break;
                case 41:
                    offset = 14;
                    break;
                case 42:
                    offset = 38;
                    break;
                case 43:
                    offset = 50;
                    break;
                case 44:
                    offset = 33;
                    break;
                case 45:
                    offset = 36;
                    break;
                case 46:
                    offset = 61;
                    break;
                case 47:
                    offset = 43;
                    break;
                case 48:
                    offset = 9;
                    break;
                case 49:
                    offset = 48;
                    break;
                case 50:
                    offset = 32;
                    break;
                case 51:
                    offset = 2;
                    break;
                case 52:
                    offset = 10;
                    break;
                case 53:
                    offset = 24;
                    break;
                case 54:
                    offset = 44;
                    break;
                case 55:
                    offset = 27;
                    break;
                case 56:
                    offset = 20;
                    break;
                case 57:
                    offset = 4;
                    break;
                case 58:
                    offset = 51;
                    break;
                case 59:
                    offset = 11;
                    break;
                case 60:
                    offset = 13;
                    break;
                case 61:
                    offset = 41;
                    break;
                case 62:
                    offset = 62;
                    break;
                default:
                    offset = 15;
            }

            int shift = offset;
            int[] mask = new int[6];

            int i;
            for(i = 0; i < 6; ++i) {
                mask[i] = (int)(key >>> 7 * (6 - 1 - i) & 127L) - shift;
                if (mask[i] < 0) {
                    mask[i] += 128;
                }
            }

            char[] chars = ((String)LINKS[index]).toCharArray();

            for(i = 0; i < chars.length; ++i) {
                int value = mask[i % mask.length];
                if (value == 0) {
                    break;
                }

                chars[i] ^= value;
            }

            STRINGS[index] = new String(chars);
            return index;
        }
    }

    private static CallSite bootstrap(Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            var handle = collectorHandle().asCollector(Object[].class, type.parameterCount());
            var prepared = MethodHandles.insertArguments(handle, 0, caller, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(prepared, type));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    // The last argument of every call is the key of the member to link; the site is relinked to it directly.
    private static Object bootstrapCall(Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            var handle = resolveHandle(caller, site, name, type, (long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // The first character of the descriptor selects field getter/setter (instance or static) or virtual, static or special method.
    private static MethodHandle resolveHandle(Lookup caller, MutableCallSite site, String descriptor, MethodType type, long encoded) {
        char kind = descriptor.charAt(0);
        Field f = null;
        Method m = null;

        try {
            MethodHandle mh;
            Class owner;
            String memberName;
            if (kind == 'Q' || kind == 228 || kind == 250 || kind == 233) {
                f = HookBootstrap.resolveField(encoded);
                owner = f.getDeclaringClass();
                memberName = f.getName();
                Class fieldType = f.getType();
                if (kind == 'Q') {
                    mh = caller.findGetter(owner, memberName, fieldType);
                } else if (kind == 228) {
                    mh = caller.findSetter(owner, memberName, fieldType);
                } else if (kind == 250) {
                    mh = caller.findStaticGetter(owner, memberName, fieldType);
                } else {
                    mh = caller.findStaticSetter(owner, memberName, fieldType);
                }
            } else {
                m = HookBootstrap.resolveMethod(encoded);
                owner = m.getDeclaringClass();
                memberName = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 165) {
                    mh = caller.findVirtual(owner, memberName, methodType);
                } else if (kind == 82) {
                    mh = caller.findStatic(owner, memberName, methodType);
                } else {
                    mh = caller.findSpecial(owner, memberName, methodType, owner);
                }
            }

            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            msg.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    static {
        initStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkString0(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(HookBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkString2(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkString3(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle collectorHandle() {
        CallSiteCell result = CallSiteCell.cells.get(5);
        if (result == null) {
            try {
                result = CallSiteCell.keep(5, MethodHandles.lookup().findStatic(HookBootstrap.class, "", collectorType()), null);
            } catch (ReflectiveOperationException error) {
                result = CallSiteCell.keep(5, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                result = CallSiteCell.keep(5, null, error);
            }
        }

        return (MethodHandle)result.get();
    }

    private static MethodType collectorType() {
        Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }

            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

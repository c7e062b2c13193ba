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

public class MotionEntity extends Module2 {
    private float speed;
    private final NumberSetting numberSetting;
    private long x;
    private static final Object[] valueCache = new Object[5];
    private static final String[] classNames = new String[5];
    private final RangeSetting rangeSetting = RangeSetting.create(this, stringSite0(4996, 306521777862033L), stringSite1(4997, 306521777862033L), "", 0.0d, 1.0d, 3.0d, 10.0d);

    static {
        initTables();
    }

    private static void initTables() {
        Object[] cache = valueCache;
        cache[0] = "";
        cache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public MotionEntity() {
        super(ModuleInfo.getName(4995), -256, Category.MOVEMENT);
        this.numberSetting = NumberSetting.createBasic(this, stringSite2(4998, 306521777862033L), stringSite3(4999, 306521777862033L), "", 0.0d, 1.0d, 5.0d);
        addSettings(new Setting[]{this.rangeSetting, this.numberSetting});
    }

    @Override
    public void onUpdate(RenderEvent renderEvent) {}

    private static MethodHandle bootstrapHandle0() {
        Cell cell = Cell.cells.get(1);
        if (cell == null) {
            try {
                cell = Cell.keep(1, MethodHandles.lookup().findStatic(MotionEntity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = Cell.keep(1, null, Cell.failure(e));
            } catch (LinkageError e2) {
                cell = Cell.keep(1, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String dispatchId, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle boot = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, dispatchId, type);
            site.setTarget(MethodHandles.explicitCastArguments(boot, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + dispatchId + " : " + type.toString(), e);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String dispatchId, MethodType type, Object[] data) {
        try {
            MethodHandle core = resolveHandle(caller, site, dispatchId, type, ((Long) data[data.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(core, type));
            return core.asSpreader(Object[].class, data.length).invoke(data);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static MethodHandle invokeHandle() {
        Cell cell = Cell.cells.get(5);
        if (cell == null) {
            try {
                cell = Cell.keep(5, MethodHandles.lookup().findStatic(MotionEntity.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                cell = Cell.keep(5, null, Cell.failure(e));
            } catch (LinkageError e2) {
                cell = Cell.keep(5, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String dispatchId, MethodType type, long key) {
        // the first character of the call-site name selects the kind of member access
        char kind = dispatchId.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'x' && kind != 'Y' && kind != '\u00ec' && kind != 'y') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e1') {
                    handle = caller.findVirtual(owner, name, methodType);
                } else if (kind == 'H') {
                    handle = caller.findStatic(owner, name, methodType);
                } else {
                    handle = caller.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'x') {
                    handle = caller.findGetter(owner, name, fieldType);
                } else if (kind == 'Y') {
                    handle = caller.findSetter(owner, name, fieldType);
                } else if (kind == '\u00ec') {
                    handle = caller.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = caller.findStaticSetter(owner, name, fieldType);
                }
            }
            // the trailing long key is not passed on to the target
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Class resolveClass(long key) {
        int index = decode(key);
        Object result = valueCache[index];
        Class cls;
        try {
            if (result instanceof String) {
                cls = Class.forName(classNames[index]);
                valueCache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) result;
        return cls;
    }

    private static Field resolveField(long key) {
        int index = decode(key);
        Object result = valueCache[index];
        if (result instanceof String) {
            String info = classNames[index];
            int start = info.indexOf(8);
            Class cls = resolveClass(Long.parseLong(info.substring(0, start), 36));
            start++;
            int end = info.indexOf(8, start);
            String name = info.substring(start, end);
            end++;
            Class retCls = resolveClass(Long.parseLong(info.substring(end), 36));
            Class search = cls;
            while (true) {
                Field field = findDeclaredField(search, name, retCls);
                if (field != null) {
                    valueCache[index] = field;
                    return field;
                }
                Class[] ifaces = search.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field fieldInHierarchy = findFieldInHierarchy(ifaces[i], name, retCls);
                        if (fieldInHierarchy != null) {
                            valueCache[index] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(retCls.getName()).append(' ').append(name);
                    throw new RuntimeException(buf.toString());
                }
                search = search.getSuperclass();
                if (search == null) {
                    search = resolveClass(270593807774932L);
                }
            }
        }
        return (Field) result;
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Field inherited = findFieldInHierarchy(ifaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        int index = decode(key);
        Object result = valueCache[index];
        if (result instanceof String) {
            String info = classNames[index];
            int start = info.indexOf(8);
            Class cls = resolveClass(Long.parseLong(info.substring(0, start), 36));
            start++;
            int end = info.indexOf(8, start);
            String name = info.substring(start, end);
            // count the type entries after the name; the last one is the return type
            int p = -1;
            int next = end;
            do {
                p++;
                next++;
            } while ((next = info.indexOf(8, next)) > -1);
            int paramLen = p - 1;
            Class[] param = new Class[paramLen];
            Class ret = null;
            int pos = end + 1;
            for (int i = 0; i < p; i++) {
                int sep = info.indexOf(8, pos);
                ret = resolveClass(Long.parseLong(info.substring(pos, sep), 36));
                if (i < paramLen) {
                    param[i] = ret;
                }
                pos = sep + 1;
            }
            Class search = cls;
            while (true) {
                Method method = findDeclaredMethod(search, name, ret, paramLen, param);
                if (method != null) {
                    valueCache[index] = method;
                    return method;
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((search = search.getSuperclass()) == null) {
                    resolveClass(270593807774932L);
                    break;
                }
            }
            Class search2 = cls;
            while (true) {
                Class[] ifaces = search2.getInterfaces();
                if (ifaces != null) {
                    for (int i2 = 0; i2 < ifaces.length; i2++) {
                        Method methodInHierarchy = findMethodInHierarchy(ifaces[i2], name, ret, paramLen, param);
                        if (methodInHierarchy != null) {
                            valueCache[index] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (search2.getName().equals("java.lang.Object")) {
                    break;
                }
                search2 = search2.getSuperclass();
                if (search2 == null) {
                    search2 = resolveClass(270593807774932L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            for (int i3 = 0; i3 < paramLen; i3++) {
                buf.append(param[i3].getName());
                if (i3 + 1 < paramLen) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) result;
    }

    private static Method findMethodInHierarchy(Class cls, String name, Class ret, int paramLen, Class[] param) {
        Method method = findDeclaredMethod(cls, name, ret, paramLen, param);
        if (method != null) {
            return method;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Method inherited = findMethodInHierarchy(ifaces[i], name, ret, paramLen, param);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class cls, String name, Class ret, int paramLen, Class[] param) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == ret) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramLen) {
                    int i = 0;
                    while (true) {
                        if (i >= paramLen) {
                            return method;
                        }
                        if (parameterTypes[i] != param[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    // Returns the table slot for the key, decoding the slot's stored text on first use.
    private static int decode(long key) {
        int index = (int) (key >>> 46);
        if (classNames[index] != null) {
            return index;
        }
        Object stored = valueCache[index];
        if (!(stored instanceof String)) {
            return index;
        }
        int shift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 61;
                break;
            case 1:
                shift = 13;
                break;
            case 2:
                shift = 57;
                break;
            case 3:
                shift = 42;
                break;
            case 4:
                shift = 56;
                break;
            case 5:
                shift = 22;
                break;
            case 6:
                shift = 39;
                break;
            case 7:
                shift = 16;
                break;
            case 8:
                shift = 9;
                break;
            case 9:
                shift = 3;
                break;
            case 10:
                shift = 10;
                break;
            case 11:
                shift = 25;
                break;
            case 12:
                shift = 17;
                break;
            case 13:
                shift = 0;
                break;
            case 14:
                shift = 26;
                break;
            case 15:
                shift = 48;
                break;
            case 16:
                shift = 37;
                break;
            case 17:
                shift = 62;
                break;
            case 18:
                shift = 21;
                break;
            case 19:
                shift = 1;
                break;
            case 20:
                shift = 28;
                break;
            case 21:
                shift = 50;
                break;
            case 22:
                shift = 45;
                break;
            case 23:
                shift = 27;
                break;
            case 24:
                shift = 32;
                break;
            case 25:
                shift = 23;
                break;
            case 26:
                shift = 58;
                break;
            case 27:
                shift = 51;
                break;
            case 28:
                shift = 47;
                break;
            case 29:
                shift = 12;
                break;
            case 30:
                shift = 18;
                break;
            case 31:
                shift = 14;
                break;
            case 32:
                shift = 4;
                break;
            case 33:
                shift = 30;
                break;
            case 34:
                shift = 54;
                break;
            case 35:
                shift = 52;
                break;
            case 36:
                shift = 46;
                break;
            case 37:
                shift = 63;
                break;
            case 38:
                shift = 15;
                break;
            case 39:
                shift = 7;
                break;
            case 40:
                shift = 38;
                break;
            case 41:
                shift = 33;
                break;
            case 42:
                shift = 35;
                break;
            case 43:
                shift = 6;
                break;
            case 44:
                shift = 11;
                break;
            case 45:
                shift = 24;
                break;
            case 46:
                shift = 60;
                break;
            case 47:
                shift = 44;
                break;
            case 48:
                shift = 41;
                break;
            case 49:
                shift = 40;
                break;
            case 50:
                shift = 53;
                break;
            case 51:
                shift = 20;
                break;
            case 52:
                shift = 34;
                break;
            case 53:
                shift = 2;
                break;
            case 54:
                shift = 59;
                break;
            case 55:
                shift = 49;
                break;
            case 56:
                shift = 29;
                break;
            case 57:
                shift = 36;
                break;
            case 58:
                shift = 19;
                break;
            case 59:
                shift = 55;
                break;
            case 60:
                shift = 8;
                break;
            case 61:
                shift = 31;
                break;
            case 62:
                shift = 5;
                break;
            default:
                shift = 43;
                break;
        }
        int offset = shift;
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        char[] chars = ((String) stored).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int part = mask[i % mask.length];
            if (part == 0) {
                break;
            }
            chars[i] ^= part;
        }
        classNames[index] = new String(chars);
        return index;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String stringSite0(int id, long key) {
        Cell cell = Cell.cells.get(0);
        if (cell == null) {
            try {
                cell = Cell.keep(0, Cell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = Cell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw Cell.pass(th);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String stringSite1(int id, long key) {
        Cell cell = Cell.cells.get(2);
        if (cell == null) {
            try {
                cell = Cell.keep(2, Cell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = Cell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw Cell.pass(th);
        }
    }

    private static String stringSite2(int id, long key) {
        Cell cell = Cell.cells.get(3);
        if (cell == null) {
            try {
                cell = Cell.keep(3, Cell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = Cell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw Cell.pass(th);
        }
    }

    private static String stringSite3(int id, long key) {
        Cell cell = Cell.cells.get(4);
        if (cell == null) {
            try {
                cell = Cell.keep(4, Cell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = Cell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw Cell.pass(th);
        }
    }

    private static final class Cell {
        static final AtomicReferenceArray<Cell> cells = new AtomicReferenceArray<>(6);
        final LinkageError error;
        final Object value;

        Cell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Cell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Cell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object invokeWithArguments = bootstrap.invokeWithArguments(arguments);
                if (invokeWithArguments instanceof CallSite) {
                    if (((CallSite) invokeWithArguments).getTarget().type().equals(arguments[2])) {
                        return invokeWithArguments;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError ex;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError ex2 = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                ex = new IllegalAccessError(thrown.getMessage());
            } else {
                ex = ex2;
            }
            if (thrown instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(thrown.getMessage());
            }
            ex.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return ex;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}

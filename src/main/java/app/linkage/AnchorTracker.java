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

public class AnchorTracker<T extends ClickHandler> extends Actor {
    private T target;

    private ModelBehavior host;

    private double lastX;

    private double lastY;

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AnchorTracker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class}); }

    private static MethodType stringType() { return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class}); }

    private static String decodeLabelText(int i, long a) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeStyleText(int i, long a) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSlotText(int i, long a) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, a);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle invokerHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(AnchorTracker.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType callSiteType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}); }

    private static boolean disabled = false;

    private static final Object[] resolvedCache = new Object[5];

    private static final String[] nameCache = new String[5];

    private String label = decodeLabelText(3184, 296284533663410L);

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isNotDisabled() {
        return !isDisabled();
    }

    public static void setDisabled(boolean d) {
        disabled = d;
    }

    public void setHost(ModelBehavior h) {
        host = h;
        setLabel(host.getDisplayName());
    }

    public ModelBehavior getHost() {
        return host;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void updatePosition() {
        if (target.getX() != lastX || target.getY() != lastY) {
            double y = target.getY();
            ScrollPanel2 sp = target.getScrollPanel();
            if (sp.isScrollable() == true) {
                y = Math.max(Math.min(y, sp.getY() + sp.getViewHeight() - target.getHeight()), sp.getY() + sp.getHeader().getHeight());
            }
            // Place on the left of the target when the right side would leave the display.
            if (target.getX() + target.getWidth() + getWidth() > Game.getInstance().getDisplayWidth()) {
                setPosition(target.getX() - getWidth() + 13, y);
            } else {
                setPosition(target.getX() + target.getWidth() - 13, y);
            }
            lastX = target.getX();
            lastY = target.getY();
        }
    }

    @Override
    public void paint() {
    }

    @Override
    public void step() {
        LabelWidget labelWidget = (LabelWidget) getFirstChild();
        if (!labelWidget.getText().equalsIgnoreCase(getLabel())) {
            labelWidget.setText(getLabel());
        }
        layoutChildren();
    }

    @Override
    public double getHeight() {
        double h = 0;
        for (Widget2 e : getChildren()) {
            if (!e.isVisible()) {
                continue;
            }
            h += e.getHeight();
        }
        return h;
    }

    public AnchorTracker(T target) {
        applyDefaults(defaultValue.TOOLTIP);
        getAppearance().setBordered(false);
        getAppearance().setStyleName(decodeStyleText(3185, 296284533663410L));
        this.target = target;
        setInteractive(false);
        setAlwaysOnTop(true);
        setEnabled(false);
        setVisible(false);
        LabelWidget labelWidget = new SlotDescriptor(this, this, decodeSlotText(3186, 296284533663410L), label, 0.7);
        labelWidget.getLayout().getListeners().clear();
        labelWidget.getLayout().addListener(new LabelListener(this));
        addChild(labelWidget);
    }

    public T getTarget() {
        return target;
    }

    static {
        initTables();
        if (AnchorTracker.isNotDisabled()) {
            AnchorTracker.setDisabled(true);
        }
    }

    // Unmasks the cached entry selected by the key with a six-part XOR mask and caches the result.
    private static final int decodeName(long k) {
        int idx = (int)(k >>> 46);
        if (nameCache[idx] != null) {
            return idx;
        }
        Object t = resolvedCache[idx];
        if (!(t instanceof String)) {
            return idx;
        }
        final int shift;
        switch ((int)((k >>> 42) & 0x3fL)) {
            case 0 : shift = 59; break;
            case 1 : shift = 36; break;
            case 2 : shift = 55; break;
            case 3 : shift = 8; break;
            case 4 : shift = 18; break;
            case 5 : shift = 22; break;
            case 6 : shift = 34; break;
            case 7 : shift = 11; break;
            case 8 : shift = 42; break;
            case 9 : shift = 29; break;
            case 10 : shift = 5; break;
            case 11 : shift = 1; break;
            case 12 : shift = 17; break;
            case 13 : shift = 28; break;
            case 14 : shift = 53; break;
            case 15 : shift = 50; break;
            case 16 : shift = 35; break;
            case 17 : shift = 57; break;
            case 18 : shift = 38; break;
            case 19 : shift = 0; break;
            case 20 : shift = 43; break;
            case 21 : shift = 56; break;
            case 22 : shift = 7; break;
            case 23 : shift = 33; break;
            case 24 : shift = 4; break;
            case 25 : shift = 2; break;
            case 26 : shift = 19; break;
            case 27 : shift = 45; break;
            case 28 : shift = 26; break;
            case 29 : shift = 21; break;
            case 30 : shift = 54; break;
            case 31 : shift = 30; break;
            case 32 : shift = 32; break;
            case 33 : shift = 16; break;
            case 34 : shift = 31; break;
            case 35 : shift = 63; break;
            case 36 : shift = 6; break;
            case 37 : shift = 14; break;
            case 38 : shift = 61; break;
            case 39 : shift = 40; break;
            case 40 : shift = 23; break;
            case 41 : shift = 25; break;
            case 42 : shift = 41; break;
            case 43 : shift = 60; break;
            case 44 : shift = 48; break;
            case 45 : shift = 52; break;
            case 46 : shift = 3; break;
            case 47 : shift = 24; break;
            case 48 : shift = 44; break;
            case 49 : shift = 10; break;
            case 50 : shift = 37; break;
            case 51 : shift = 46; break;
            case 52 : shift = 27; break;
            case 53 : shift = 12; break;
            case 54 : shift = 9; break;
            case 55 : shift = 49; break;
            case 56 : shift = 39; break;
            case 57 : shift = 58; break;
            case 58 : shift = 51; break;
            case 59 : shift = 62; break;
            case 60 : shift = 47; break;
            case 61 : shift = 20; break;
            case 62 : shift = 13; break;
            default : shift = 15; break;
        }
        int[] mask = new int[6];
        for (int j = 0; j < 6; j++) {
            mask[j] = (int)((k >>> (7L * (5 - j))) & 0x7fL) - shift;
            mask[j] = mask[j] < 0 ? mask[j] + 128 : mask[j];
        }
        char[] buff = ((String)t).toCharArray();
        for (int j = 0; j < buff.length; j++) {
            int m = mask[j % mask.length];
            if (m == 0) {
                break;
            }
            buff[j] ^= m;
        }
        nameCache[idx] = new String(buff);
        return idx;
    }

    private static final Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static final Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int parms, Class[] parmTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] p = methods[i].getParameterTypes();
                if (p.length != parms) {
                    continue;
                }
                boolean match = true;
                for (int j = 0; j < parms; j++) {
                    if (p[j] != parmTypes[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return methods[i];
                }
            }
        }
        return null;
    }

    private static final Field findInheritedField(Class<?> clazz, String name, Class<?> type) {
        Field f = findDeclaredField(clazz, name, type);
        if (f != null) {
            return f;
        }
        for (Class iface : clazz.getInterfaces()) {
            f = findInheritedField(iface, name, type);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static final Method findInheritedMethod(Class<?> clazz, String name, Class<?> returnType, int parms, Class[] parmTypes) {
        Method m = findDeclaredMethod(clazz, name, returnType, parms, parmTypes);
        if (m != null) {
            return m;
        }
        for (Class iface : clazz.getInterfaces()) {
            m = findInheritedMethod(iface, name, returnType, parms, parmTypes);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static final Class<?> resolveClass(long k) {
        int idx = decodeName(k);
        Object t = resolvedCache[idx];
        if (t instanceof String) {
            try {
                Class<?> clazz = Class.forName(nameCache[idx]);
                resolvedCache[idx] = clazz;
                t = clazz;
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return (Class<?>)t;
    }

    // Entries hold the owner key, the member name and the type keys, separated by '\b'.
    private static final Field resolveField(long k) {
        int idx = decodeName(k);
        Object t = resolvedCache[idx];
        if (t instanceof String) {
            String s = nameCache[idx];
            int end = s.indexOf('\u0008');
            Class<?> clazz = resolveClass(Long.parseLong(s.substring(0, end), 0x24));
            int start = end + 1;
            end = s.indexOf('\u0008', start);
            String name = s.substring(start, end);
            Class<?> type = resolveClass(Long.parseLong(s.substring(end + 1), 0x24));
            Class<?> cc = clazz;
            do {
                Field f = findDeclaredField(cc, name, type);
                if (f != null) {
                    resolvedCache[idx] = f;
                    return f;
                }
                Class[] ifaces = cc.getInterfaces();
                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        f = findInheritedField(ifaces[j], name, type);
                        if (f != null) {
                            resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                cc = cc.getSuperclass();
                if (cc == null) {
                    cc = resolveClass(255511466510156L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field)t;
    }

    private static final Method resolveMethod(long k) {
        int idx = decodeName(k);
        Object t = resolvedCache[idx];
        if (t instanceof String) {
            String s = nameCache[idx];
            int end = s.indexOf('\u0008');
            Class<?> clazz = resolveClass(Long.parseLong(s.substring(0, end), 0x24));
            int start = end + 1;
            end = s.indexOf('\u0008', start);
            String name = s.substring(start, end);
            int len = -1;
            int i = end;
            do {
                len++;
                i++;
            } while ((i = s.indexOf('\u0008', i)) > -1);
            Class<?>[] types = new Class[len - 1];
            Class<?> ret = null;
            start = end + 1;
            // The last type key is the return type, the ones before it the parameter types.
            for (i = 0; i < len; i++) {
                end = s.indexOf('\u0008', start);
                ret = resolveClass(Long.parseLong(s.substring(start, end), 36));
                if (i < types.length) {
                    types[i] = ret;
                }
                start = end + 1;
            }
            Class<?> cc = clazz;
            do {
                Method m = findDeclaredMethod(cc, name, ret, types.length, types);
                if (m != null) {
                    resolvedCache[idx] = m;
                    return m;
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                cc = cc.getSuperclass();
                if (cc == null) {
                    cc = resolveClass(255511466510156L);
                    break;
                }
            } while (true);
            cc = clazz;
            do {
                Class<?>[] ifaces = cc.getInterfaces();
                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        Method m = findInheritedMethod(ifaces[j], name, ret, types.length, types);
                        if (m != null) {
                            resolvedCache[idx] = m;
                            return m;
                        }
                    }
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                cc = cc.getSuperclass();
                if (cc == null) {
                    cc = resolveClass(255511466510156L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            for (i = 0; i < types.length; i++) {
                sb.append(types[i].getName());
                if (i + 1 < types.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)t;
    }

    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private static Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite callSite, String name, MethodType type, Object[] parms) {
        try {
            MethodHandle handle = createHandle(l, callSite, name, type, ((Long)parms[parms.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            handle = handle.asSpreader(Object[].class, parms.length);
            return handle.invoke(parms);
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle createHandle(MethodHandles.Lookup l, MutableCallSite callSite, String name, MethodType type, long constantId) {
        char kind = name.charAt(0);
        MethodHandle handle = null;
        Field f = null;
        Method m = null;
        try {
            if (kind == 234 || kind == 252 || kind == 67 || kind == 164) {
                f = resolveField(constantId);
                Class<?> owner = f.getDeclaringClass();
                String fieldName = f.getName();
                Class<?> fieldType = f.getType();
                if (kind == 234) {
                    handle = l.findGetter(owner, fieldName, fieldType);
                } else if (kind == 252) {
                    handle = l.findSetter(owner, fieldName, fieldType);
                } else if (kind == 67) {
                    handle = l.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = l.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                m = resolveMethod(constantId);
                Class<?> owner = m.getDeclaringClass();
                String methodName = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 102) {
                    handle = l.findVirtual(owner, methodName, methodType);
                } else if (kind == 226) {
                    handle = l.findStatic(owner, methodName, methodType);
                } else {
                    handle = l.findSpecial(owner, methodName, methodType, owner);
                }
            }
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException rethrow(Throwable x) throws X {
        throw (X) x;
    }

    private static CallSite newCallSite(MethodHandles.Lookup l, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, l, cs, name, type), type));
            return cs;
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), ex);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);

        final Object value;

        final LinkageError error;

        static final Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static final Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static final Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object out = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(out);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                out = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(failure.getMessage());
            }
            out.initCause(failure.getCause() == null ? failure : failure.getCause());
            return out;
        }

        @SuppressWarnings("unchecked")
        static <X extends Throwable> RuntimeException pass(Throwable fault) throws X {
            throw (X)fault;
        }
    }
}

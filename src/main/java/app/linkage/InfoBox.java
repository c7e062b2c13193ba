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

public class InfoBox extends TextLabel {

    private boolean dirty = false;
    private static final String[] symbolNames = new String[5];
    private static final Object[] resolvedCache = new Object[5];

    private Widget owner;
    private SubLabel subLabel;

    // Looks the method up on the class itself, then on its interfaces.
    private static Method findMethodInHierarchy(Class c, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(c, name, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    public InfoBox(Widget owner, String text, double textSize, Color textColor, boolean gradient) {
        super(text, textSize, textColor, gradient);
        this.owner = owner;
    }

    public InfoBox(Widget owner, String text) {
        super(text, 0.75);
        this.owner = owner;
    }

    private static GameException passThrough(GameException ex) {
        return ex;
    }

    public InfoBox(Widget parent, String label, double textSize, Color textColor, boolean gradient, String subText, double subTextSize, Color subTextColor, boolean subGradient) {
        super(label, textSize, textColor, gradient);
        this.owner = parent;
        this.subLabel = new SubLabel(this, subText, subTextSize, subTextColor, subGradient);
    }

    public Widget getOwner() { return owner; }

    private static Field findDeclaredField(Class c, String n, Class t) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(n) && f.getType() == t)
                return f;
        }
        return null;
    }

    private static Method findDeclaredMethod(Class c, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] pt = m.getParameterTypes();
                if (pt.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (pt[i] != paramTypes[i]) { match = false; break; }
                    }
                    if (match) return m;
                }
            }
        }
        return null;
    }

    // Resolves the field described by the symbol entry of the key and caches it.
    private static Field resolveField(long key) {
        int index = decodeSlot(key);
        Object entry = resolvedCache[index];
        if (!(entry instanceof String)) return (Field) entry;

        String sym = symbolNames[index];
        int semi1 = sym.indexOf('\u0008');
        Class<?> owner = resolveClass(Long.parseLong(sym.substring(0, semi1), 36));
        int semi2 = sym.indexOf('\u0008', semi1 + 1);
        String name = sym.substring(semi1 + 1, semi2);
        Class<?> fieldType = resolveClass(Long.parseLong(sym.substring(semi2 + 1), 36));

        Class c = owner;
        while (true) {
            Field f = InfoBox.findDeclaredField(c, name, fieldType);
            if (f != null) {
                resolvedCache[index] = f;
                return f;
            }
            Class[] ifaces = c.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    f = InfoBox.findFieldInHierarchy(ifaces[i], name, fieldType);
                    if (f != null) {
                        resolvedCache[index] = f;
                        return f;
                    }
                }
            }
            if (c.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
            c = c.getSuperclass();
            if (c == null) c = resolveClass(259105014756882L);
        }
    }

    private static Field findFieldInHierarchy(Class c, String n, Class t) {
        Field f = findDeclaredField(c, n, t);
        if (f != null) return f;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInHierarchy(ifaces[i], n, t);
                if (f != null) return f;
            }
        }
        return null;
    }

    // The first character of the operation name selects the kind of handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String op, MethodType callType, long key) {
        char type = op.charAt(0);
        MethodHandle handle = null;
        Method m = null;
        Field f = null;
        try {
            if (type != '\u00fd' && type != '\u00c8' && type != '\u00a2' && type != 'n') {
                m = resolveMethod(key);
                Class c = m.getDeclaringClass();
                String name = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (type == '\u00f4')
                    handle = lookup.findVirtual(c, name, mt);
                else if (type == 'c')
                    handle = lookup.findStatic(c, name, mt);
                else
                    handle = lookup.findSpecial(c, name, mt, c);
            } else {
                f = resolveField(key);
                Class fc = f.getDeclaringClass();
                String fn = f.getName();
                Class ft = f.getType();
                if (type == '\u00fd')
                    handle = lookup.findGetter(fc, fn, ft);
                else if (type == '\u00c8')
                    handle = lookup.findSetter(fc, fn, ft);
                else if (type == '\u00a2')
                    handle = lookup.findStaticGetter(fc, fn, ft);
                else
                    handle = lookup.findStaticSetter(fc, fn, ft);
            }
            return MethodHandles.dropArguments(handle, callType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            String subject = f != null ? f.toString() : (m != null ? m.toString() : " null ");
            sb.append(ex.getClass().getName()).append(" : ").append(subject).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    private static void initTables() {
        Object[] names = resolvedCache;
        names[0] = "";

        names[1] = int.class;
        int index = 1;
        symbolNames[index] = "java/lang/Integer";

        names[2] = "";

        names[3] = "";

        names[4] = "";

    }
    static { initTables(); }

    private static Class resolveClass(long id) {
        int idx = decodeSlot(id);
        Object entry = resolvedCache[idx];
        try {
            if (entry instanceof String) {
                Class resolved = Class.forName(symbolNames[idx]);
                resolvedCache[idx] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    public boolean isDirty() { return dirty; }

    // Links the call site to the resolved handle, then performs the first call.
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String op, MethodType mt, Object[] argv) {
        try {
            long pv = ((Long) argv[argv.length - 1]).longValue();
            MethodHandle mh = resolveHandle(lookup, callSite, op, mt, pv);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return (Object) mh.asSpreader(Object[].class, argv.length).invoke(argv);
        } catch (Throwable t) { throw rethrowChecked(t); }
    }

    @Override
    public void draw() {
        try {
        if (!dirty) {
            owner.reset();
            return;
        }
        } catch (GameException ge) { throw passThrough(ge); }
        TextRenderer r = getRenderer(this.size);
        double y = getPosY() + 2.0;
        double w = 0;
        double h = 0.0;

        if (subLabel != null) {
            h = subLabel.getHeight() + 3.0;
            w = subLabel.getWidth();
        }

        String text = Client.INSTANCE.getLanguageManager().getLanguage().translate(this.text);
        String[] lines = text.split(decodeText(4433, 286433015282904L));
        for (String line : lines) {
            double lw = r.getStringWidth(line);
            if (lw > w) w = lw;
            h += r.getStringHeight(line) + 1.0;
        }

        Draw.drawRoundedShadow(getPosX() + 8.0, getPosY(), w + 6.0, h + 2.5, Palette.PANEL, true, 2f, 1.0f, 6f, Palette.PANEL_SHADOW);
        Draw.drawRoundedBorder(getPosX() + 8.0, getPosY(), w + 6.0, h + 2.5, new Color(35, 35, 35), 2f, 0.75f, 1f);

        if (subLabel != null) {
            subLabel.draw(getPosX() + 11.0, y);
            y += subLabel.getHeight() + 2.0;
        }

        for (String line : lines) {
            r.drawCenteredText(line, getPosX() + 11.0, y, Palette.TEXT);
            y += (r.getStringHeight(line) + 1.0);
        }

        dirty = false;
    }

    // Decodes the symbol entry selected by the key in place and returns its slot.
    private static int decodeSlot(long key) {
        int idx = (int)(key >>> 46);
        if (symbolNames[idx] != null) return idx;
        Object entry = resolvedCache[idx];
        if (!(entry instanceof String)) return idx;
        int exact = (int)(key >>> 42 & 63L);
        int[] bytes = new int[6];
        int base = 0;
        switch (exact) {
            case 0: base = 34; break;
            case 1: base = 41; break;
            case 2: base = 63; break;
            case 3: base = 4; break;
            case 4: base = 0; break;
            case 5: base = 14; break;
            case 6: base = 60; break;
            case 7: base = 21; break;
            case 8: base = 44; break;
            case 9: base = 56; break;
            case 10: base = 31; break;
            case 11: base = 30; break;
            case 12: base = 15; break;
            case 13: base = 59; break;
            case 14: base = 20; break;
            case 15: base = 3; break;
            case 16: base = 2; break;
            case 17: base = 36; break;
            case 18: base = 6; break;
            case 19: base = 57; break;
            case 20: base = 29; break;
            case 21: base = 23; break;
            case 22: base = 61; break;
            case 23: base = 51; break;
            case 24: base = 32; break;
            case 25: base = 5; break;
            case 26: base = 47; break;
            case 27: base = 26; break;
            case 28: base = 53; break;
            case 29: base = 39; break;
            case 30: base = 11; break;
            case 31: base = 58; break;
            case 32: base = 28; break;
            case 33: base = 24; break;
            case 34: base = 42; break;
            case 35: base = 55; break;
            case 36: base = 48; break;
            case 37: base = 54; break;
            case 38: base = 45; break;
            case 39: base = 19; break;
            case 40: base = 43; break;
            case 41: base = 25; break;
            case 42: base = 7; break;
            case 43: base = 40; break;
            case 44: base = 46; break;
            case 45: base = 22; break;
            case 46: base = 12; break;
            case 47: base = 49; break;
            case 48: base = 33; break;
            case 49: base = 13; break;
            case 50: base = 50; break;
            case 51: base = 38; break;
            case 52: base = 1; break;
            case 53: base = 37; break;
            case 54: base = 10; break;
            case 55: base = 18; break;
            case 56: base = 8; break;
            case 57: base = 35; break;
            case 58: base = 17; break;
            case 59: base = 62; break;
            case 60: base = 52; break;
            case 61: base = 27; break;
            case 62: base = 16; break;
            default: base = 9;
        }
        for (int i = 0; i < 6; i++) {
            int b = (int)(key >>> 7 * (5 - i) & 127L) - base;
            if (b < 0) b += 128;
            bytes[i] = b;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = bytes[i % bytes.length];
            if (k == 0) break;
            chars[i] ^= (char) k;
        }
        symbolNames[idx] = new String(chars);
        return idx;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        MutableCallSite callSite = new MutableCallSite(mt);
        try {
            MethodHandle linkImpl = linkHandleBootstrap();
            MethodHandle bootstrap = linkImpl.asCollector(Object[].class, mt.parameterCount());
            MethodHandle oneArgBootstrap = MethodHandles.insertArguments(bootstrap, 0, lookup, callSite, name, mt);
            oneArgBootstrap = MethodHandles.explicitCastArguments(oneArgBootstrap, mt);
            callSite.setTarget(oneArgBootstrap);
        } catch (Exception e) {

            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(name);
            sb.append(" : ");
            sb.append(mt.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return callSite;
    }

    // Resolves the method described by the symbol entry of the key and caches it.
    // The entry holds owner, name, the parameter types and the return type, each ending in a \u0008 separator.
    private static Method resolveMethod(long key) {
        int index = decodeSlot(key);
        Object entry = resolvedCache[index];
        if (!(entry instanceof String))
            return (Method) entry;
        String descriptor = symbolNames[index];
        int semi1 = descriptor.indexOf('\u0008');
        Class owner = resolveClass(Long.parseLong(descriptor.substring(0, semi1), 36));
        int semi2 = descriptor.indexOf('\u0008', semi1 + 1);
        String methodName = descriptor.substring(semi1 + 1, semi2);
        int pipeCount = -1;
        int scan = semi2;
        do {
            pipeCount++;
            scan++;
        } while ((scan = descriptor.indexOf('\u0008', scan)) > -1);
        Class[] paramTypes = new Class[pipeCount - 1];
        Class returnType = null;
        int pos = semi2 + 1;
        for (int i = 0; i < pipeCount; i++) {
            int nextSemi = descriptor.indexOf('\u0008', pos);
            returnType = resolveClass(Long.parseLong(descriptor.substring(pos, nextSemi), 36));
            if (i < paramTypes.length) paramTypes[i] = returnType;
            pos = nextSemi + 1;
        }
        Class current = owner;
        while (true) {
            Method found = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) { current = resolveClass(259105014756882L); break; }
        }
        current = owner;
        while (true) {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method m = findMethodInHierarchy(ifaces[i], methodName, returnType, paramTypes.length, paramTypes);
                    if (m != null) { resolvedCache[index] = m; return m; }
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) current = resolveClass(259105014756882L);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            sb.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowChecked(Throwable t) throws T { throw (T) t; }

    private static String decodeText(int table, long id) {
        LinkageCell cell = LinkageCell.cells.get(0);
        Object site;
        if (cell != null) {
            site = cell.get();
        } else {
            try {
                Object bootstrap = decodeTextHandle();
                Object made = LinkageCell.site((MethodHandle) bootstrap, MethodHandles.lookup(), "", decodeTextType());
                cell = LinkageCell.keep(0, made, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
            site = cell.get();
        }
        try {
            return (String) ((CallSite) site).getTarget().invokeExact(table, id);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle decodeTextHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell != null) {
            return (MethodHandle) cell.get();
        }
        try {
            Object made = MethodHandles.lookup().findStatic(InfoBox.class, "", decodeTextHandleType());
            cell = LinkageCell.keep(1, made, null);
        } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
        } catch (LinkageError error) {
            cell = LinkageCell.keep(1, null, error);
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType decodeTextHandleType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, (Class<?>[]) parameterTypes);
    }

    private static MethodType decodeTextType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, (Class<?>[]) parameterTypes);
    }

    private static MethodHandle linkHandleBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell != null) {
            return (MethodHandle) cell.get();
        }
        try {
            Object made = MethodHandles.lookup().findStatic(InfoBox.class, "", linkHandleBootstrapType());
            cell = LinkageCell.keep(2, made, null);
        } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
        } catch (LinkageError error) {
            cell = LinkageCell.keep(2, null, error);
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkHandleBootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, (Class<?>[]) parameterTypes);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new LinkageCell(value, error));
            return cells.get(site);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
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
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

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

public class LabeledToggle
extends ShadowBox
implements Activatable {
    private final ElementPanel panel;
    private final ScanRule state;
    private final Color color;
    private final String title;
    private static final String[] stringCache;
    private static final Object[] objectCache = new Object[5];

    static {
        stringCache = new String[5];
        LabeledToggle.initStrings();
    }

    @Override
    public void reset() {
        this.state.setEnabled(!this.state.isEnabled());
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void setActive(boolean active) {
    }

    public LabeledToggle(ElementPanel elementPanel, ScanRule scanRule) {
        super("", true);
        this.panel = elementPanel;
        this.title = scanRule.getTitle();
        this.color = scanRule.getColor();
        this.state = scanRule;
        this.setAccentColor(this.color);
        this.setConstraints(new Constraints(2.0, 10.0, 1, 1, new Margins(0, 0, 0, 0)));
        this.setHeight(12.0);
        this.setParent(elementPanel.getFrame());
        this.addListener(new ListenerAdapter(this));
        ShadowBox shadowBox = new ShadowBox(LabeledToggle.decodeLabelText(2173, 304603002024179L), true);
        shadowBox.setHeight(12.0);
        shadowBox.setWidth(12.0);
        shadowBox.addListener(new ToggleListener(this, this, scanRule));
        elementPanel.add(this);
        elementPanel.add(shadowBox);
        TextElement textElement = new TextElement("", IntConstants.ZERO, 1.0);
        textElement.setHeight(2.0);
        elementPanel.add(textElement);
    }

    @Override
    public void draw(boolean highlight) {
        super.draw(highlight);
        TextRenderer textRenderer = Client.INSTANCE.getRenderContext().getTextRenderer();
        textRenderer.drawString(this.title, this.getX() + 12.0, this.getY() + 2.5, ColorUtils.pickByLuminance(this.color, 0, 240, true));
        GlDraw.drawRect(this.getX() + 2.0, this.getY() + 2.0, this.getX() + 10.0, this.getY() + 10.0, -16777216);
        if (this.state.isEnabled()) {
            Color color = ColorUtils.pickContrast(this.color, 20, 240);
            GlDraw.drawRect(this.getX() + 2.0, this.getY() + 2.0, this.getX() + 10.0, this.getY() + 10.0, ColorUtils.pickByLuminance(color, 20, 240, true));
            TextureDraw.drawTextureSized(color, (float)this.getX() + 2.0f, (float)this.getY() + 2.0f, LabeledToggle.decodeTextureName(2174, 304603002024179L), 8.0f, 8.0f, false);
        }
    }

    public ElementPanel getPanel() {
        return this.panel;
    }

    public ScanRule getState() {
        return this.state;
    }

    private static GameException passThrough(GameException ex) {
        return ex;
    }

    private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = LabeledToggle.findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = LabeledToggle.findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class clazz, String name, Class fieldType) {
        Field field = LabeledToggle.findDeclaredField(clazz, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = LabeledToggle.findFieldInInterfaces(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Resolves a field from a descriptor of the form "owner\bname\btype" (class ids in base 36).
    private static Field findFieldRef(long key) {
        int index = LabeledToggle.decodeString(key);
        Object cached = objectCache[index];
        if (cached instanceof String) {
            String descriptor = stringCache[index];
            int start = descriptor.indexOf(8);
            Class owner = LabeledToggle.loadClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            Class fieldType = LabeledToggle.loadClass(Long.parseLong(descriptor.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = LabeledToggle.findDeclaredField(current, name, fieldType);
                if (field != null) {
                    objectCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = LabeledToggle.findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            objectCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = LabeledToggle.loadClass(279253705250101L);
                }
            }
        }
        return (Field)cached;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
        try {
            MethodHandle methodHandle = LabeledToggle.resolveHandle(lookup, mutableCallSite, name, methodType, (Long)arguments[arguments.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return (Object)methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            throw LabeledToggle.rethrowUnchecked(throwable);
        }
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key) {
        MethodHandle methodHandle;
        char kind = name.charAt(0);
        Object unused = null;
        Field field = null;
        Method method = null;
        try {
            if (kind == '\u00d2' || kind == 'L' || kind == '\u00ba' || kind == 'G') {
                field = LabeledToggle.findFieldRef(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00d2') {
                    methodHandle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 'L') {
                    methodHandle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == '\u00ba') {
                    methodHandle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = LabeledToggle.findMethodRef(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'u') {
                    methodHandle = lookup.findVirtual(owner, methodName, targetType);
                } else if (kind == '\u00e0') {
                    methodHandle = lookup.findStatic(owner, methodName, targetType);
                } else {
                    methodHandle = lookup.findSpecial(owner, methodName, targetType, owner);
                }
            }
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    private static CallSite linkCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(LabeledToggle.dispatchHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), exception);
        }
    }

    private static void initStrings() {
        Object[] objects = objectCache;
        objects[0] = "";
        objects[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        objects[2] = "";
        objects[3] = "";
        objects[4] = "";
    }

    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] candidateTypes = method.getParameterTypes();
                if (candidateTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (candidateTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    // Resolves a method from a descriptor of the form "owner\bname\bparam...\breturn\b" (class ids in base 36).
    private static Method findMethodRef(long key) {
        int index = LabeledToggle.decodeString(key);
        Object cached = objectCache[index];
        if (cached instanceof String) {
            String descriptor = stringCache[index];
            int start = descriptor.indexOf(8);
            Class owner = LabeledToggle.loadClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            int typeCount = -1;
            int cursor = end;
            do {
                typeCount++;
                cursor++;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int position = end + 1;
            for (int i = 0; i < typeCount; i++) {
                int next = descriptor.indexOf(8, position);
                returnType = LabeledToggle.loadClass(Long.parseLong(descriptor.substring(position, next), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                position = next + 1;
            }
            Class current = owner;
            while (true) {
                Method method = LabeledToggle.findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    objectCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    LabeledToggle.loadClass(279253705250101L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = LabeledToggle.findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            objectCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = LabeledToggle.loadClass(279253705250101L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                stringBuffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)cached;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static Class loadClass(long key) {
        Object unused = null;
        int index = LabeledToggle.decodeString(key);
        Object cached = objectCache[index];
        Class clazz;
        try {
            if (cached instanceof String) {
                clazz = Class.forName(stringCache[index]);
                objectCache[index] = clazz;
                return clazz;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class)cached;
        return clazz;
    }

    // Decodes the cached string whose slot is packed into the key and returns that slot.
    private static int decodeString(long key) {
        int index = (int)(key >>> 46);
        if (stringCache[index] != null) {
            return index;
        }
        Object cached = objectCache[index];
        if (cached instanceof String) {
            int unused = 0;
            int shift = switch ((int)(key >>> 42 & 0x3FL)) {
                case 0 -> 41;
                case 1 -> 9;
                case 2 -> 19;
                case 3 -> 46;
                case 4 -> 45;
                case 5 -> 38;
                case 6 -> 35;
                case 7 -> 63;
                case 8 -> 48;
                case 9 -> 32;
                case 10 -> 21;
                case 11 -> 24;
                case 12 -> 5;
                case 13 -> 0;
                case 14 -> 26;
                case 15 -> 55;
                case 16 -> 10;
                case 17 -> 11;
                case 18 -> 50;
                case 19 -> 20;
                case 20 -> 54;
                case 21 -> 23;
                case 22 -> 52;
                case 23 -> 25;
                case 24 -> 42;
                case 25 -> 13;
                case 26 -> 43;
                case 27 -> 1;
                case 28 -> 62;
                case 29 -> 31;
                case 30 -> 44;
                case 31 -> 15;
                case 32 -> 37;
                case 33 -> 18;
                case 34 -> 27;
                case 35 -> 6;
                case 36 -> 34;
                case 37 -> 29;
                case 38 -> 57;
                case 39 -> 40;
                case 40 -> 17;
                case 41 -> 60;
                case 42 -> 61;
                case 43 -> 53;
                case 44 -> 47;
                case 45 -> 58;
                case 46 -> 36;
                case 47 -> 2;
                case 48 -> 30;
                case 49 -> 56;
                case 50 -> 33;
                case 51 -> 16;
                case 52 -> 51;
                case 53 -> 12;
                case 54 -> 7;
                case 55 -> 39;
                case 56 -> 28;
                case 57 -> 49;
                case 58 -> 22;
                case 59 -> 59;
                case 60 -> 4;
                case 61 -> 14;
                case 62 -> 3;
                default -> 8;
            };
            int[] keys = new int[6];
            for (int i = 0; i < 6; i++) {
                int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
                if (part < 0) {
                    part += 128;
                }
                keys[i] = part;
            }
            char[] chars = ((String)cached).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int part = keys[i % keys.length];
                if (part == 0) {
                    break;
                }
                chars[i] ^= part;
            }
            stringCache[index] = new String(chars);
        }
        return index;
    }

    private static String decodeLabelText(int id, long key) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(LabeledToggle.bootstrapHandle(), MethodHandles.lookup(), "", LabeledToggle.literalType()), null);
            }
            catch (LinkageError error) {
                linked = BootstrapLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(LabeledToggle.class, "", LabeledToggle.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = BootstrapLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static String decodeTextureName(int id, long key) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(LabeledToggle.bootstrapHandle(), MethodHandles.lookup(), "", LabeledToggle.literalType()), null);
            }
            catch (LinkageError error) {
                linked = BootstrapLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    private static MethodHandle dispatchHandle() {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(3, MethodHandles.lookup().findStatic(LabeledToggle.class, "", LabeledToggle.helperType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = BootstrapLinkage.keep(3, null, BootstrapLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = BootstrapLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType literalType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType helperType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static final class BootstrapLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray(4);

        BootstrapLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static BootstrapLinkage keep(int cell, Object object, LinkageError linkageError) {
            BootstrapLinkage.cells.compareAndSet(cell, null, new BootstrapLinkage(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}

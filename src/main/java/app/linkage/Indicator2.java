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

public class Indicator2 extends ClickableWidget {
    private LabelWidget2 leftLabel = new LabelWidget2(decodeString0(4355, 294171341788471L), 0.9);
    private LabelWidget2 rightLabel = new ShapeElement(decodeString1(4356, 294171341788471L));
    private RoundedShape label20 = new RoundedShape(decodeString2(4357, 294171341788471L));
    private TextInputBox sideBar = new TextInputBox(this);
    private LinkedTask host = null;

    // $$ fields $$
    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];

    // $$ initialization $$
    static {
        initTables();
    }

    public Indicator2(LinkedTask ta) {
        super(ta);
        this.host = ta;
        this.leftLabel.setOnClick(new DeferredStaticSetter(this));
        this.label20.setOnClick(new ResetAction(this, ta));
        this.rightLabel.setOnClick(new IconAction(this));
        this.addChildren(leftLabel, label20, sideBar, rightLabel);
    }

    @Override
    public void onInit(){

    }

    @Override
    public void onDispose(){

    }

    @Override
    public void refresh(){
        if(Preferences.hasVisibleModule()){
            super.setEnabled(false);
        }else{
            super.setEnabled(true);
        }
        this.getRegion().update();
    }

    @Override
    public void setWidth(double h) {
        super.setWidth(h);
    }

    @Override
    public void layout() {
        host.centerView();
        if (Preferences.Platform.settings.isEnabled()) {
            rightLabel.setEnabled(true);
            rightLabel.setPosX(super.getPosX() + 3.0D);
            rightLabel.setPosY(super.getPosY() + 1.0D);
            rightLabel.setHeight(18.0D);
            rightLabel.setWidth(super.getWidth());
            rightLabel.setAutoWidth(true);
            rightLabel.setDrawEnabled(true);
            rightLabel.setBackground(Color.RED);
            if (rightLabel.isMouseOver()) {
                rightLabel.setFillColor2(theme.getAccentColor().brighter());
            } else {
                rightLabel.setFillColor2(theme.getAccentColor());
            }
        } else {
            rightLabel.setEnabled(false);
        }

        if (sideBar.getText().length() > 0) {
            leftLabel.setEnabled(false);
            label20.setEnabled(true);
            label20.setPosX(sideBar.getPosX() + sideBar.getHeight() - 20.0D);
            label20.setPosY(super.getPosY() + 1.0D);
            label20.setHeight(15.0D);
            label20.setWidth(super.getWidth());
        } else {
            label20.setEnabled(false);
            leftLabel.setEnabled(true);
            LabelWidget2 ld = leftLabel;
            double len;
            if (rightLabel.isActive()) {
                len = super.getPosX() + 5.0D + sideBar.getHeight();
            } else {
                len = super.getPosX() - 5.0D + sideBar.getHeight();
            }

            ld.setPosX(len);
            leftLabel.setPosY(super.getPosY());
            leftLabel.setHeight(15.0D);
            leftLabel.setWidth(super.getWidth());
        }

        sideBar.setAutoWidth(true);
        double posX = super.getPosX() + 6.0D;
        if (rightLabel.isActive()) {
            posX = rightLabel.getPosX() + rightLabel.getHeight() + 4.0D;
            Draw.drawVerticalLine(rightLabel.getPosX() + rightLabel.getHeight() + 1.0D, super.getPosY() + 6.0D, 6.0D, 0.75F, new Color(100, 100, 100, 255));
        }

        sideBar.setPosX(posX);
        sideBar.setPosY(super.getPosY());
        sideBar.setHeight(rightLabel.isActive() ? super.getHeight() - 25.0D : super.getHeight() - 15.0D);
        sideBar.setWidth(super.getWidth());
    }

    public void dismiss() {
        this.host.setModule((Module2)null);
        LinkedTask task = Preferences.getModule(LinkedTask.class);
        task.setQuery(sideBar.getText());
    }

    @Override
    public double getHeight16() {
        return 16.0D;
    }

    @Override
    public void onEvent(Event2 event) {

    }
    public LabelWidget2 getRightLabel() {
        return this.rightLabel;
    }

    private static int decodeIndex(long v4) {
        int index = (int)(v4 >>> 46);
        if(names[index] != null){
            return index;
        }
        Object cached = cache[index];
        if(!(cached instanceof String)){
            return index;
        }
        int idx0 = (int)((v4 >>> 42) & 0x3fL);
        int base = 0;
        switch (idx0){
            case 1:
                base = 21;
                break;
            case 2:
                base = 61;
                break;
            case 3:
                base = 3;
                break;
            case 4:
                base = 36;
                break;
            case 5:
                base = 32;
                break;
            case 6:
                base = 59;
                break;
            case 7:
                base = 55;
                break;
            case 8:
                base = 9;
                break;
            case 9:
                base = 43;
                break;
            case 10:
                base = 25;
                break;
            case 11:
                base = 14;
                break;
            case 12:
                base = 24;
                break;
            case 13:
                base = 22;
                break;
            case 14:
                base = 38;
                break;
            case 15:
                base = 58;
                break;
            case 16:
                base = 48;
                break;
            case 17:
                base = 33;
                break;
            case 18:
                base = 7;
                break;
            case 19:
                base = 18;
                break;
            case 20:
                base = 20;
                break;
            case 21:
                base = 60;
                break;
            case 22:
                base = 15;
                break;
            case 23:
                base = 4;
                break;
            case 24:
                base = 45;
                break;
            case 25:
                base = 6;
                break;
            case 26:
                base = 28;
                break;
            case 27:
                base = 12;
                break;
            case 28:
                base = 30;
                break;
            case 29:
                base = 26;
                break;
            case 30:
                base = 1;
                break;
            case 31:
                base = 44;
                break;
            case 32:
                base = 27;
                break;
            case 33:
                base = 53;
                break;
            case 34:
                base = 46;
                break;
            case 35:
                base = 16;
                break;
            case 36:
                base = 11;
                break;
            case 37:
                base = 63;
                break;
            case 38:
                base = 50;
                break;
            case 39:
                base = 62;
                break;
            case 40:
                base = 2;
                break;
            case 41:
                base = 40;
                break;
            case 42:
                base = 31;
                break;
            case 43:
                base = 8;
                break;
            case 44:
                base = 19;
                break;
            case 45:
                base = 10;
                break;
            case 46:
                base = 56;
                break;
            case 47:
                base = 29;
                break;
            case 48:
                base = 41;
                break;
            case 49:
                base = 13;
                break;
            case 50:
                base = 34;
                break;
            case 51:
                base = 17;
                break;
            case 52:
                base = 54;
                break;
            case 53:
                base = 35;
                break;
            case 54:
                base = 5;
                break;
            case 55:
                base = 37;
                break;
            case 56:
                base = 39;
                break;
            case 57:
                base = 23;
                break;
            case 58:
                base = 57;
                break;
            case 59:
                base = 47;
                break;
            case 60:
                base = 49;
                break;
            case 61:
                base = 42;
                break;
            case 62:
                base = 51;
                break;
            case 0:
                base = 52;
                break;
        };
        char[] chars = ((String)cached).toCharArray();
        int[] key = new int[6];
        for(int i = 0;i  < 6;i++){
            int ch = (int)((v4 >>> 7 * (5 - i)) & 0x7fL);
            int chInt = ch - base;
            if(chInt < 0){
                chInt += 128;
            }
            key[i] = chInt;
        }
        for(int i = 0;i < chars.length;i++){
            int kIndex = i % key.length;
            if(key[kIndex] == 0){
                break;
            }
            chars[i] ^= key[kIndex];
        }
        names[index] = new String(chars);
        return index;
    }

    private static CallSite bootstrap(MethodHandles.Lookup ac, String str, MethodType type) {
        final MutableCallSite cs = new MutableCallSite(type);
        try {
             MethodHandle target = MethodHandles.insertArguments(Indicator2.invokeTargetHandle().asCollector(Object[].class, type.parameterCount()), 0, ac, cs, str, type);
             cs.setTarget((MethodHandles.explicitCastArguments(target, type)));
            return cs;
        }catch (Exception error){
            throw new RuntimeException("" + " : " + str + " : " + type.toString(), error);
        }
    }

    private static Object invokeTarget(MethodHandles.Lookup ac, MutableCallSite cs, String str, MethodType type, Object[] objs) {
        try {
            long di = (long)objs[objs.length - 1];
            final MethodHandle mh = resolveHandle(ac, cs, str, type, di);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, objs.length).invoke(objs);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup ac, MutableCallSite cs, String str, MethodType type, long di) {
        char first = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh = null;
            if (first == 0xDD || first == 'f' || first == 'h' || first == 'N') {
                field = resolveField(di);
                Class<?> clazz = field.getDeclaringClass();
                String name = field.getName();
                Class<?> clazz3 = field.getType();
                if (first == 0xDD) { // getField
                    mh = ac.findGetter(clazz, name, clazz3);
                } else if (first == 'f') { // putField
                    mh = ac.findSetter(clazz, name, clazz3);
                } else if (first == 'h') { // getStaticField
                    mh = ac.findStaticGetter(clazz, name, clazz3);
                } else { // putStaticField
                    mh = ac.findStaticSetter(clazz, name, clazz3);
                }
            } else {
                method = resolveMethod(di);
                Class<?> clazz = method.getDeclaringClass();
                String name = method.getName();
                MethodType type3 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (first == 'M') { // callVirtual
                    mh = ac.findVirtual(clazz, name, type3);
                } else if (first == 0xD3) { // callStatic
                    mh = ac.findStatic(clazz, name, type3);
                } else { // callSpecial
                    mh = ac.findSpecial(clazz, name, type3, clazz);
                }
            }
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            if (field != null) {
                sb.append(field.toString());
            } else if(method != null){
                sb.append(method.toString());
            }else{
                sb.append(" null ");
            }
            sb.append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Class resolveClass(long di) {
        int index = decodeIndex(di);
        Object cachedItem = cache[index];
        try {
            if (cachedItem instanceof String) {
                String className = names[index];
                Class<?> clazz = Class.forName(className);
                cache[index] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) cachedItem;
    }
    private static Method resolveMethod(long di) {
        int index = decodeIndex(di);
        Object cachedItem = cache[index];
        if (!(cachedItem instanceof String)) {
            return (Method) cachedItem;
        }
        String str = names[index];

        int offset = str.indexOf(8);
        Class<?> declaringClass = resolveClass(Long.parseLong(str.substring(0, offset), 36));

        int offset1 = offset + 1;
        offset = str.indexOf(8, offset1);
        String methodName = str.substring(offset1, offset);
        int count = -1;

        int nextSpan = offset;
        do {
            ++count;
            ++nextSpan;
        } while((nextSpan = str.indexOf(8, nextSpan)) > -1);

        int argCount = count - 1;
        Class<?> methodClass = null;
        Class<?>[] argTypes = new Class<?>[argCount];

        offset1 = offset + 1;
        for (int i = 0;i < count;i++) {
            offset = str.indexOf(8, offset1);
            long classCode = Long.parseLong(str.substring(offset1, offset), 36);
            methodClass = resolveClass(classCode);
            if (i < argCount) {
                argTypes[i] = methodClass;
            }
            offset1 = offset + 1;
        }

        Method method = null;
        Class<?> currentClass = declaringClass;

        do {
            method = findMethod(currentClass, methodName, methodClass, argCount, argTypes);
            if (method != null) {
                cache[index] = method;
                return method;
            }
            if (currentClass.getName().equals("java.lang.Object")) {
                break;
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                resolveClass(258322931801433L);
            }
        } while(currentClass != null);

        currentClass = declaringClass;

        do {
            Class<?>[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0;i < interfaces.length;i++) {
                    method = findMethodInInterfaces(interfaces[i], methodName, methodClass, argCount, argTypes);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }
            if (currentClass.getName().equals("java.lang.Object")) {
                break;
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                currentClass = resolveClass(258322931801433L);
            }
        } while(currentClass != null);

        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(methodClass.getName()).append(' ').append(methodName).append('(');

        for(int i = 0;i < argCount;){
            sb.append(argTypes[i].getName());
            if(++i < argCount){
                sb.append(", ");
            }
        }

        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?> returnClass, int argCount, Class<?>[] argTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0;i < methods.length;i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnClass) {
                Class<?>[] paramTypes = methods[i].getParameterTypes();
                if (paramTypes.length == argCount) {
                    for(int j = 0;;j++) {
                        if(j >= argCount){
                            return methods[i];
                        }
                        if (paramTypes[j] != argTypes[j]) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }
    private static Method findMethodInInterfaces(Class<?> clazz, String name, Class<?> returnCalss, int argCount, Class<?>[] argTypes) {
        Method method = Indicator2.findMethod(clazz, name, returnCalss, argCount, argTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0;i < interfaces.length;i++) {
                method = Indicator2.findMethodInInterfaces(interfaces[i], name, returnCalss, argCount, argTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }
    private static Field resolveField(long di) {
        int index = Indicator2.decodeIndex(di);
        Object cachedItem = cache[index];
        if (!(cachedItem instanceof String)) {
            return (Field)cachedItem;
        }
        String str = names[index];
        int offset = str.indexOf(8);
        long classCode = Long.parseLong(str.substring(0, offset), 36);
        Class<?> declaringClass = Indicator2.resolveClass(classCode);

        int offset1 = offset + 1;
        offset = str.indexOf(8, offset1);
        String fieldName = str.substring(offset1, offset);

        offset1 = offset + 1;
        classCode = Long.parseLong(str.substring(offset1), 36);
        Class<?> fieldClass = resolveClass(classCode);

        Field field = null;
        Class<?> currentClass = declaringClass;
        do {
            field = Indicator2.findField(currentClass, fieldName, fieldClass);
            if (field != null) {
                cache[index] = field;
                return field;
            }
            Class<?>[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0;i < interfaces.length;i++) {
                    field = Indicator2.findFieldInInterfaces(interfaces[i], fieldName, fieldClass);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                }
            }
            if (currentClass.getName().equals("java.lang.Object")) {
                break;
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                currentClass = resolveClass(258322931801433L);
            }
        } while (currentClass != null);
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }
    private static Field findField(Class<?> clazz, String name, Class<?> fieldClass) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0;i < fields.length;i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldClass) {
                return fields[i];
            }
        }
        return null;
    }
    private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> fieldClass) {
        Field field = Indicator2.findField(clazz, name, fieldClass);
        if (field != null) {
            return field;
        }
        Class<?> []interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0;i < interfaces.length;i++) {
                field = Indicator2.findFieldInInterfaces(interfaces[i], name, fieldClass);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // noinspection unchecked
        throw (T)x;
    }

    private static void initTables() {
        Object[] cache = Indicator2.cache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static MethodHandle stringBootstrapHandle() {
         CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Indicator2.class, "", bootstrapType()), null);
            }catch (ReflectiveOperationException error){
                cell = CallSiteCell.keep(1, (MethodHandle) null, CallSiteCell.failure(error));
            }catch (LinkageError error){
                cell = CallSiteCell.keep(1, (MethodHandle) null, error);
            }
        }

        return (MethodHandle) cell.get();

    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodHandle invokeTargetHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(Indicator2.class, "", invokeTargetType()), null);
            }catch (ReflectiveOperationException error){
                cell = CallSiteCell.keep(3, (MethodHandle) null, CallSiteCell.failure(error));
            }catch (LinkageError error){
                cell = CallSiteCell.keep(3, (MethodHandle) null, error);
            }
        }

        return (MethodHandle) cell.get();

    }

    private static MethodType invokeTargetType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringDecodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString0(int index, long di) {
        Indicator2.CallSiteCell cell = Indicator2.CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = Indicator2.CallSiteCell.keep(0, Indicator2.CallSiteCell.site(Indicator2.stringBootstrapHandle(), MethodHandles.lookup(), "", Indicator2.stringDecodeType()), null);
            }catch (LinkageError error){
                cell = Indicator2.CallSiteCell.keep(0, (CallSite)null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, di);
        }catch (Throwable t){
            throw Indicator2.CallSiteCell.pass(t);
        }
    }

    private static String decodeString1(int index, long di) {
        Indicator2.CallSiteCell cell = Indicator2.CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = Indicator2.CallSiteCell.keep(2, Indicator2.CallSiteCell.site(Indicator2.stringBootstrapHandle(), MethodHandles.lookup(), "", Indicator2.stringDecodeType()), null);
            }catch (LinkageError error){
                cell = Indicator2.CallSiteCell.keep(2, (CallSite)null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, di);
        }catch (Throwable t){
            throw Indicator2.CallSiteCell.pass(t);
        }
    }

    private static String decodeString2(int index, long di) {
        Indicator2.CallSiteCell cell = Indicator2.CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = Indicator2.CallSiteCell.keep(4, Indicator2.CallSiteCell.site(Indicator2.stringBootstrapHandle(), MethodHandles.lookup(), "", Indicator2.stringDecodeType()), null);
            }catch (LinkageError error){
                cell = Indicator2.CallSiteCell.keep(4, (CallSite)null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, di);
        }catch (Throwable t){
            throw Indicator2.CallSiteCell.pass(t);
        }
    }

    static TextInputBox getSideBar(Indicator2 indicator) {
        return indicator.sideBar;
    }

    static LabelWidget2 labelOf(Indicator2 indicator) {
        return indicator.rightLabel;
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<Indicator2.CallSiteCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Indicator2.CallSiteCell keep(int index, Object object, LinkageError error) {
            AtomicReferenceArray<Indicator2.CallSiteCell> array = Indicator2.CallSiteCell.cells;
            Indicator2.CallSiteCell cell = new Indicator2.CallSiteCell(object, error);
            array.compareAndSet(index, null, cell);
            return array.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> type = (Class<?>) args[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if(error.getCause() instanceof LinkageError){
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException){
                linkage = new IllegalAccessError(error.getMessage());
            }
            if(error instanceof NoSuchMethodException){
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if(error instanceof NoSuchFieldException){
                linkage = new NoSuchFieldError(error.getMessage());
            }

            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T{
            throw (T)throwable;
        }
    }
}

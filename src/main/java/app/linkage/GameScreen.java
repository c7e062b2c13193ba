/*
 * Game screen entity that builds a top panel in its constructor and, in updateLayout, sets
 * progress from the clock and X from Preferences. Most of the class resolves members lazily: a
 * long key names one of five slots in two parallel caches, prepareSlot decodes the slot's stored
 * text once, and loadClass, resolveField and resolveMethod parse that text and overwrite the slot
 * with the resolved Class, Field or Method. makeCallSite builds mutable call sites whose first
 * call runs invokeBootstrap and createHandle, which install a member handle as the site's target.
 * Linkage memoises bootstrap handles and a call site in three atomic cells.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameScreen extends GameEntity {
    /**
     * Each slot holds either the stored String, meaning it is still unresolved, or the resolved
     * Class, Method or Field. Resolution overwrites the slot, so the instanceof String check tells
     * whether work remains. Slot indexes come from key >>> 46 and must be below 5.
     */
    private static final Object[] cacheObjects = new Object[5];
    /**
     * Fetched once per instance, at construction, from the services registry of
     * AppContext2.instance; read by updateLayout and by getModel.
     */
    private final Preferences model = AppContext2.instance.getServices().get(Preferences.class);
    /**
     * Decoded descriptor text per slot, written by prepareSlot; a non-null entry means that slot
     * needs no decoding.
     */
    private static final String[] cacheNames = new String[5];

    static {
        // Static initialisers run in textual order, so this block has to stay below both array
        // declarations; placed earlier, it would write into null arrays.
        initTables();
    }

    // Slot descriptor: owner class, method name, parameter classes and return class, separated by '\b'.
    private static Method resolveMethod(long key) {
        // Decodes the slot first; cacheObjects keeps the stored String until a method is found, so
        // a failed lookup is retried from scratch on the next call.
        int hash = prepareSlot(key);
        Object object = cacheObjects[hash];
        if (object instanceof String) {
            String string = cacheNames[hash];
            int index = string.indexOf('\b');
            // The owner is written as a base-36 number that is itself a slot key, so loadClass
            // resolves it through the same cache.
            Class<?> class_ = GameScreen.loadClass(Long.parseLong(string.substring(0, index), 36));
            int index2 = string.indexOf('\b', ++index);
            String string2 = string.substring(index, index2);
            // Counts the separators after the name; every type, the return type included, ends
            // with '\b'. For owner, name, A, B and R, three separators follow the name, so the
            // loop ends with nParams 3, and the decrement below leaves 2 parameters.
            int nParams = -1;
            while (true) {
                ++nParams;
                ++index2;
                int n = string.indexOf('\b', index2);
                if (n <= -1) break;
                index2 = n;
            }
            Class<?>[] parameterTypes = new Class[--nParams];
            Class<?> returnType = null;
            // Rewinds to the first type after the name so the types can be parsed in order.
            index2 = index + string2.length() + 1;
            // Runs nParams + 1 times: earlier types fill parameterTypes in order, and the last one
            // parsed stays in returnType.
            for (int i = 0; i < nParams + 1; ++i) {
                int n = string.indexOf('\b', index2);
                returnType = GameScreen.loadClass(Long.parseLong(string.substring(index2, n), 36));
                if (i < nParams) {
                    parameterTypes[i] = returnType;
                }
                index2 = n + 1;
            }
            Class<?> class_2 = class_;
            // First pass: methods declared by the owner and by each superclass up to
            // java.lang.Object, matched on name, return type and exact parameter types.
            while (true) {
                Method method = GameScreen.findDeclaredMethod(class_2, string2, returnType, nParams, parameterTypes);
                if (method != null) {
                    cacheObjects[hash] = method;
                    return method;
                }
                if (class_2.getName().equals("java.lang.Object")) break;
                class_2 = class_2.getSuperclass();
                if (class_2 != null) continue;
                // When getSuperclass returns null before java.lang.Object is reached, as for an
                // interface, the class at a fixed slot key is loaded and this pass ends.
                class_2 = GameScreen.loadClass(262804542221349L);
                break;
            }
            // Second pass walks the same chain but searches each class's interfaces depth-first,
            // so any match declared in the class hierarchy wins over one from an interface.
            Class<?> class_3 = class_;
            while (true) {
                Class<?>[] temp;
                if ((temp = class_3.getInterfaces()) != null) {
                    for (int n = 0; n < temp.length; ++n) {
                        Method method = GameScreen.findMethodRecursive(temp[n], string2, returnType, nParams, parameterTypes);
                        if (method == null) continue;
                        cacheObjects[hash] = method;
                        return method;
                    }
                }
                if (class_3.getName().equals("java.lang.Object")) break;
                class_3 = class_3.getSuperclass();
                if (class_3 != null) continue;
                // Unlike the first pass, the substituted class is searched on the next iteration.
                class_3 = GameScreen.loadClass(262804542221349L);
            }
            // Nothing matched in either pass: the message lists the owner, return type, name and
            // parameter type names.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(class_.getName()).append(' ').append(returnType.getName()).append(' ').append(string2).append('(');
            int n = 0;
            while (n < nParams) {
                stringBuffer.append(parameterTypes[n].getName());
                // A separator goes only between names, so one parameter gives "(A)" and none gives
                // "()".
                if (++n >= nParams) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)object;
    }

    /**
     * Depth-first search: the class's own declared fields come first, then each interface and its
     * superinterfaces in declaration order. Returns null when nothing matches and leaves the error
     * to the caller.
     */
    private static Field findFieldRecursive(Class<?> class_, String string, Class<?> class_2) {
        Field field = GameScreen.findDeclaredField(class_, string, class_2);
        if (field != null) {
            return field;
        }
        Class<?>[] temp = class_.getInterfaces();
        if (temp != null) {
            for (int i = 0; i < temp.length; ++i) {
                Field field2 = GameScreen.findFieldRecursive(temp[i], string, class_2);
                if (field2 == null) continue;
                return field2;
            }
        }
        return null;
    }

    static Preferences getModel(GameScreen gameScreen) {
        return gameScreen.model;
    }

    /**
     * The initial target collects every call argument into an Object[] and puts the lookup, the
     * site itself, the name and the type in front of it. The first invocation therefore runs
     * invokeBootstrap, which swaps in the real target. explicitCastArguments adapts the
     * Object-returning bootstrap back to the site's type.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(GameScreen.bootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType), methodType));
        }
        catch (Exception exception) {
            // The message carries the site name and type, and the original exception is kept as
            // the cause.
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * Uses the same order as findFieldRecursive, but matches methods on name, return type and
     * exact parameter list.
     */
    private static Method findMethodRecursive(Class<?> class_, String string, Class<?> class_2, int n, Class<?>[] classArray) {
        Method method = GameScreen.findDeclaredMethod(class_, string, class_2, n, classArray);
        if (method != null) {
            return method;
        }
        Class<?>[] temp = class_.getInterfaces();
        if (temp != null) {
            for (int i = 0; i < temp.length; ++i) {
                Method method2 = GameScreen.findMethodRecursive(temp[i], string, class_2, n, classArray);
                if (method2 == null) continue;
                return method2;
            }
        }
        return null;
    }

    /**
     * Checks only fields declared by this class, of any access level; the name and the exact field
     * type must both match.
     */
    private static Field findDeclaredField(Class<?> class_, String string, Class<?> class_2) {
        Field[] fieldArray = class_.getDeclaredFields();
        for (Field field : fieldArray) {
            if (!field.getName().equals(string) || field.getType() != class_2) continue;
            return field;
        }
        return null;
    }

    // Decodes the encoded entry of a slot once and caches the result in cacheNames.
    private static int prepareSlot(long key) {
        // The top 18 bits pick the slot. With five slots only 0 to 4 are valid; any other value
        // throws ArrayIndexOutOfBoundsException.
        int idx = (int)(key >>> 46);
        // Returns early when the slot is already decoded, or when it already holds a resolved
        // object, as a preset slot does.
        if (cacheNames[idx] != null) {
            return idx;
        }
        Object obj = cacheObjects[idx];
        if (!(obj instanceof String)) {
            return idx;
        }
        int offset;
        // Bits 42 to 47 select a fixed offset; 0 to 62 use the table below, and 63 falls to the
        // default.
        switch ((int)(key >>> 42 & 63)) {
            case 0: {
                offset = 3;
                break;
            }
            case 1: {
                offset = 20;
                break;
            }
            case 2: {
                offset = 27;
                break;
            }
            case 3: {
                offset = 2;
                break;
            }
            case 4: {
                offset = 53;
                break;
            }
            case 5: {
                offset = 36;
                break;
            }
            case 6: {
                offset = 61;
                break;
            }
            case 7: {
                offset = 41;
                break;
            }
            case 8: {
                offset = 58;
                break;
            }
            case 9: {
                offset = 46;
                break;
            }
            case 10: {
                offset = 29;
                break;
            }
            case 11: {
                offset = 7;
                break;
            }
            case 12: {
                offset = 42;
                break;
            }
            case 13: {
                offset = 26;
                break;
            }
            case 14: {
                offset = 28;
                break;
            }
            case 15: {
                offset = 49;
                break;
            }
            case 16: {
                offset = 52;
                break;
            }
            case 17: {
                offset = 15;
                break;
            }
            case 18: {
                offset = 14;
                break;
            }
            case 19: {
                offset = 56;
                break;
            }
            case 20: {
                offset = 60;
                break;
            }
            case 21: {
                offset = 43;
                break;
            }
            case 22: {
                offset = 6;
                break;
            }
            case 23: {
                offset = 5;
                break;
            }
            case 24: {
                offset = 23;
                break;
            }
            case 25: {
                offset = 37;
                break;
            }
            case 26: {
                offset = 12;
                break;
            }
            case 27: {
                offset = 30;
                break;
            }
            case 28: {
                offset = 33;
                break;
            }
            case 29: {
                offset = 39;
                break;
            }
            case 30: {
                offset = 10;
                break;
            }
            case 31: {
                offset = 1;
                break;
            }
            case 32: {
                offset = 32;
                break;
            }
            case 33: {
                offset = 9;
                break;
            }
            case 34: {
                offset = 13;
                break;
            }
            case 35: {
                offset = 18;
                break;
            }
            case 36: {
                offset = 25;
                break;
            }
            case 37: {
                offset = 35;
                break;
            }
            case 38: {
                offset = 16;
                break;
            }
            case 39: {
                offset = 59;
                break;
            }
            case 40: {
                offset = 47;
                break;
            }
            case 41: {
                offset = 4;
                break;
            }
            case 42: {
                offset = 40;
                break;
            }
            case 43: {
                offset = 62;
                break;
            }
            case 44: {
                offset = 57;
                break;
            }
            case 45: {
                offset = 44;
                break;
            }
            case 46: {
                offset = 17;
                break;
            }
            case 47: {
                offset = 54;
                break;
            }
            case 48: {
                offset = 31;
                break;
            }
            case 49: {
                offset = 19;
                break;
            }
            case 50: {
                offset = 0;
                break;
            }
            case 51: {
                offset = 51;
                break;
            }
            case 52: {
                offset = 50;
                break;
            }
            case 53: {
                offset = 22;
                break;
            }
            case 54: {
                offset = 34;
                break;
            }
            case 55: {
                offset = 55;
                break;
            }
            case 56: {
                offset = 38;
                break;
            }
            case 57: {
                offset = 21;
                break;
            }
            case 58: {
                offset = 48;
                break;
            }
            case 59: {
                offset = 8;
                break;
            }
            case 60: {
                offset = 45;
                break;
            }
            case 61: {
                offset = 11;
                break;
            }
            case 62: {
                offset = 24;
                break;
            }
            default: {
                offset = 63;
                break;
            }
        }
        int mask = offset;
        // Splits the low 42 bits into six 7-bit fields, most significant first, and subtracts the
        // offset modulo 128. With an offset of 3, a field of 10 gives 7 and a field of 2 gives
        // 127.
        int[] keyParts = new int[6];
        for (int c0 = 0; c0 < 6; ++c0) {
            int temp = (int)(key >>> 7 * (5 - c0) & 0x7F) - mask;
            if (temp < 0) {
                temp += 128;
            }
            keyParts[c0] = temp;
        }
        char[] chars = ((String)obj).toCharArray();
        // XORs each character with the parts in turn, so the key repeats every six characters. A
        // zero part stops decoding at that point and leaves the later characters as stored.
        for (int c0 = 0; c0 < chars.length; ++c0) {
            int temp = keyParts[c0 % keyParts.length];
            if (temp == 0) break;
            chars[c0] ^= temp;
        }
        // Cached so the XOR runs only once per slot, while cacheObjects keeps the stored form
        // until a resolver replaces it.
        cacheNames[idx] = new String(chars);
        return idx;
    }

    // Slot descriptor: owner class, field name and field class, separated by '\b'.
    private static Field resolveField(long key) {
        int hash = prepareSlot(key);
        Object object = cacheObjects[hash];
        if (object instanceof String) {
            String string = cacheNames[hash];
            int index = string.indexOf('\b');
            Class<?> class_ = GameScreen.loadClass(Long.parseLong(string.substring(0, index), 36));
            int index2 = string.indexOf('\b', ++index);
            String string2 = string.substring(index, index2);
            // The field type is the rest of the string, so this descriptor has no trailing
            // separator.
            Class<?> class_2 = GameScreen.loadClass(Long.parseLong(string.substring(++index2), 36));
            Class<?> class_3 = class_;
            // At each level the search checks declared fields, then interfaces recursively, then
            // moves to the superclass. An interface field therefore wins over a field from a
            // superclass.
            while (true) {
                Field field = GameScreen.findDeclaredField(class_3, string2, class_2);
                if (field != null) {
                    cacheObjects[hash] = field;
                    return field;
                }
                Class<?>[] temp = class_3.getInterfaces();
                if (temp != null) {
                    for (int n = 0; n < temp.length; ++n) {
                        Field field2 = GameScreen.findFieldRecursive(temp[n], string2, class_2);
                        if (field2 == null) continue;
                        cacheObjects[hash] = field2;
                        return field2;
                    }
                }
                // Object's own fields have already been checked at this point, so reaching it
                // without a match throws.
                if (class_3.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(class_.getName()).append(' ').append(class_2.getName()).append(' ').append(string2);
                    throw new RuntimeException(stringBuffer.toString());
                }
                class_3 = class_3.getSuperclass();
                if (class_3 != null) continue;
                // When the superclass is null, a class from a fixed slot key is put in its place
                // and the loop carries on with it.
                class_3 = GameScreen.loadClass(262804542221349L);
            }
        }
        return (Field)object;
    }

    @Override
    public void draw(boolean testing) {
        // The argument is ignored; super always receives true.
        super.draw(true);
    }

    /**
     * objectArray holds the call's own arguments, with the long slot key last, boxed as a Long.
     * The target is installed before the invoke, so later calls on this site skip this path;
     * threads racing on the first call may each resolve the handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            MethodHandle methodHandle = GameScreen.createHandle(lookup, mutableCallSite, string, methodType, (Long)objectArray[objectArray.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // Spreads the collected array back into positional arguments for the resolved handle.
            return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            // Propagates the original Throwable unwrapped, whether checked or not.
            throw GameScreen.rethrow(throwable);
        }
    }

    /**
     * A String slot is decoded and loaded with Class.forName, and the Class is cached. Any other
     * content is cast directly, which is how slot 1 returns its preset Integer.TYPE.
     */
    private static Class<?> loadClass(long key) {
        Class<?> class_ = null;
        int hash = GameScreen.prepareSlot(key);
        Object object = cacheObjects[hash];
        try {
            if (object instanceof String) {
                class_ = Class.forName(cacheNames[hash]);
                cacheObjects[hash] = class_;
                return class_;
            }
        }
        catch (Exception exception) {
            // Only the cause's text survives; the exception itself is not chained.
            throw new RuntimeException(exception.toString());
        }
        class_ = (Class<?>)object;
        return class_;
    }

    /**
     * Slot 1 starts out resolved: because its name is preset, prepareSlot returns early and
     * loadClass returns Integer.TYPE without a forName call.
     */
    private static void initTables() {
        Object[] objectArray = cacheObjects;
        objectArray[0] = "";
        objectArray[1] = Integer.TYPE;
        cacheNames[1] = "java/lang/Integer";
        objectArray[2] = "";
        objectArray[3] = "";
        objectArray[4] = "";
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
        this.setEnabled(false);
        // Progress is the time elapsed in milliseconds between the entity's start time and the
        // game clock.
        this.setProgress(Game.getClock().getMillis() - this.getStartTime());
        this.setScale(0.0);
        this.setX(100.0);
        this.resize(20.0);
        // Set after setX(100.0), so the model's ratio is the X value that remains.
        this.setX(this.model.getRatio());
    }

    @Override
    public boolean createController() {
        // Always reports false.
        return false;
    }

    public GameScreen() {
        super(ModuleInfo.name(1894), false);
        // A single constraint at the origin with zero margins.
        this.getChildContainer().add(new Constraints(0.0, 0.0, 5000, 1, new Margins(0, 0, 0, 0)));
        // The panel's first argument comes from linkedSite, which goes through the call site held
        // in Linkage cell 1.
        Panel topPanel = new Panel(GameScreen.linkedSite(1895, 335507842786393L), false);
        topPanel.setHeight(120.0);
        topPanel.setWidth(30.0);
        topPanel.setClickListener(new ClickListener7(this));
        this.getChildContainer().addChild(topPanel);
        this.setLocked(true);
        this.setPinned(true);
    }

    // The first character of the call-site name selects the kind of member handle to create.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long key) {
        // An empty name would throw StringIndexOutOfBoundsException here, which the catch below
        // wraps.
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != 'V' && kind != '\u00ec' && kind != 'l' && kind != '\u00cd') {
                method = GameScreen.resolveMethod(key);
                Class<?> declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c9') {
                    methodHandle = lookup.findVirtual(declaringClass, name, handleType);
                } else if (kind == '\u00e3') {
                    methodHandle = lookup.findStatic(declaringClass, name, handleType);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            } else {
                field = GameScreen.resolveField(key);
                Class<?> declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'V') {
                    methodHandle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == '\u00ec') {
                    methodHandle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 'l') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The site's type ends with the long key. Dropping that position lets the member
            // handle ignore the key while still matching the site's parameter count.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception exception) {
            // Names the exception class, then the resolved field or method if there is one, else "
            // null ".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Compares types by identity, so a boxed type never matches its primitive. Returns the first
     * match in getDeclaredMethods order, which the platform leaves unspecified.
     */
    private static Method findDeclaredMethod(Class<?> class_, String string, Class<?> class_2, int n, Class<?>[] classArray) {
        for (Method method : class_.getDeclaredMethods()) {
            if (!method.getName().equals(string) || method.getReturnType() != class_2) continue;
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != n) continue;
            int i = 0;
            while (true) {
                if (i >= n) {
                    return method;
                }
                if (parameterTypes[i] != classArray[i]) break;
                ++i;
            }
        }
        return null;
    }

    /**
     * The unchecked cast lets any Throwable escape without a throws clause. The method never
     * returns; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T)th;
    }

    private static MethodHandle bootstrapHandle() {
        // Built lazily in cell 0. A lookup failure is stored as a LinkageError, so every later
        // call rethrows it instead of retrying.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, MethodHandles.lookup().findStatic(GameScreen.class, "", GameScreen.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = Linkage.keep(0, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * The shape of invokeBootstrap: lookup, call site, name, type and collected arguments,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static String linkedSite(int idx, long hash) {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, Linkage.site(GameScreen.siteBootstrapHandle(), MethodHandles.lookup(), "", GameScreen.siteType()), null);
            }
            catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String; Linkage.site has
            // already checked it against siteType.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, hash);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle siteBootstrapHandle() {
        // Cell 2 holds a handle with the signature of makeCallSite: lookup, name and type,
        // returning a CallSite.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findStatic(GameScreen.class, "", GameScreen.siteBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArray);
    }

    private static MethodType siteType() {
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * An immutable holder of either a value or a LinkageError; get rethrows the error on each
     * access.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int idx, Object object, LinkageError linkageError) {
            // compareAndSet lets the first writer win, and every caller gets the stored cell, so
            // all threads see a single result.
            Linkage.cells.compareAndSet(idx, null, new Linkage(object, linkageError));
            return cells.get(idx);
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
                // objectArray[2] is the MethodType the caller passed; the new site's target must
                // have exactly that type.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires at least two parameters with a Lookup first. The result is passed
                // through identity on the class in objectArray[2], which casts it to that class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // A LinkageError cause is returned as is. Otherwise the exception type is mapped to
            // its matching error, with IncompatibleClassChangeError as the default.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's own cause, or the exception itself when it has
            // none.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as GameScreen.rethrow, for code inside Linkage.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T)th;
        }

        static {
            // Cell 0 holds the bootstrap handle, cell 1 the call site used by linkedSite, and cell
            // 2 the site bootstrap handle.
            cells = new AtomicReferenceArray<Linkage>(3);
        }
    }
}

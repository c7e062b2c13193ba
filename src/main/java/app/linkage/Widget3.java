/*
 * Holds a named widget with a style, colour, metrics and size fields, backed by static machinery
 * that turns packed long keys into classes, fields, methods and method handles. decodeString
 * restores the entry for a key into strings, and resolveClass, resolveField and resolveMethod
 * parse that entry and store the result in cache at the same index, so each key resolves once.
 * bootstrapCallSite builds mutable call sites whose first call runs bootstrapInvoke, which
 * resolves the real handle, rebinds the site and invokes it. Linkage keeps the shared handles and
 * site in fixed slots.
 */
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

/**
 * The code pairs the dimension fields with accessors regardless of their names: setX and getDepth
 * use baseHeight, setDepth and getY use baseWidth, setHeight and getX use width, and setWidth and
 * getWidth use height.
 */
public abstract class Widget3 implements Shape2 {

    private ColorPalette store = new ColorPalette();

    private double baseWidth;
    private double baseHeight;
    private double width;
    private double height;
    private final Color color;
    private NotificationType style;
    private final Position metrics;
    private final String name;
    /**
     * Entries here are filled lazily by decodeString, and a non-null slot means that index is
     * already decoded.
     */
    private static final String[] strings;
    /**
     * Each slot holds a String while unresolved, then the Class, Field or Method once it is
     * resolved.
     */
    private static final Object[] cache;


	@Override
	public double getHeight() {
        // Returns a fixed 25 plus the vertical metric, regardless of the stored height fields.
        return 25 + metrics.getY();
    }

    private static Field resolveField(long l) {
        // This must run first so that strings[c] holds the readable entry parsed below.
        int c = decodeString(l);
        Object o = cache[c];
        // Only a String here means unresolved; anything else is the Field stored by an earlier
        // call, returned by the cast at the end.
        if(o instanceof String) {
            String s = strings[c];
            int nameStart, nameEnd;
            // The entry is the owner key, field name and type key separated by char 8, with both
            // keys written in base 36.
            Class owner = resolveClass(Long.parseLong(s.substring(0, nameStart = s.indexOf(8)), 36));
            String fieldName = s.substring(nameStart + 1, nameEnd = s.indexOf(8, nameStart + 1));
            Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd + 1), 36));
            Class current = owner;
            // Walks from owner toward Object, checking declared fields first, then fields
            // reachable through this class's interfaces, then moving to the superclass.
            while(true) {
                Field f = Widget3.findDeclaredField(current, fieldName, fieldType);
                if(f != null) {
                    cache[c] = f;
                    return f;
                }

                Class[] interfaces = current.getInterfaces();
                if(interfaces != null) {
                    int i;
                    for(i = 0; i < interfaces.length; ++i) {
                        Field found = Widget3.findField(interfaces[i], fieldName, fieldType);
                        if(found != null) {
                            cache[c] = found;
                            return found;
                        }
                    }
                }

                // Reaching Object without a match ends the search with an unchecked exception
                // naming the owner, type and field.
                if(current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // A null superclass occurs for interfaces and primitives, and the walk then
                // continues from the class resolved for the fixed key.
                if(current == null) {
                    current = Widget3.resolveClass(220581594524954L);
                }
            }
        }

        return (Field)o;
    }

    private static Method resolveMethod(long l) {
        int c = decodeString(l);
        Object o = cache[c];
        if(o instanceof String) {
            String s = strings[c];
            // The entry is the owner key, then the method name, then each type key followed by
            // char 8, with keys in base 36.
            int nameStart = s.indexOf(8);
            Class owner = resolveClass(Long.parseLong(s.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = s.indexOf(8, nameStart);
            String methodName = s.substring(nameStart, nameEnd);
            // the entry lists the parameter types followed by the return type
            int typeCount = -1;
            // Counts the separators after the name; each type ends with one, so an entry with
            // types A and R gives typeCount 2 and paramCount 1.
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            }
            while((position = s.indexOf(8, position)) > -1);

            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every parsed type passes through returnType, so after the loop it holds the last
            // one, while the earlier ones fill paramTypes.
            for(int i = 0; i < typeCount; i++) {
                int end = s.indexOf(8, start);
                returnType = Widget3.resolveClass(Long.parseLong(s.substring(start, end), 36));
                if(i < paramCount) {
                    paramTypes[i] = returnType;
                }

                start = end + 1;
            }

            Class current = owner;
            Method found;
            // First pass covers declared methods only, up the superclass chain to Object; a null
            // superclass resolves the fixed key and ends this pass.
            while(true) {
                found = Widget3.findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if(found != null) {
                    cache[c] = found;
                    return found;
                }

                if(current.getName().equals("java.lang.Object")) {
                    break;
                }

                if((current = current.getSuperclass()) == null) {
                    resolveClass(220581594524954L);
                    break;
                }
            }

            // Second pass covers interface methods, searched depth-first from the interfaces of
            // owner and of each superclass.
            Class searched = owner;
            while(true) {
                Class[] interfaces = searched.getInterfaces();
                if(interfaces != null) {
                    int i;
                    for(i = 0; i < interfaces.length; ++i) {
                        found = Widget3.findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if(found != null) {
                            cache[c] = found;
                            return found;
                        }
                    }
                }

                if(searched.getName().equals("java.lang.Object")) {
                    break;
                }

                searched = searched.getSuperclass();
                if(searched == null) {
                    searched = Widget3.resolveClass(220581594524954L);
                }
            }

            // With no match in either pass, the message lists the owner, return type, name and
            // comma-separated parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;
            while(i < paramCount) {
                message.append(paramTypes[i].getName());
                ++i;
                if(i < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }

        return (Method)o;
    }

    private static GameException unwrapGuard(GameException b) {
        return b;
    }

    // Decodes the string stored at the index packed into the key and returns that index.
    private static int decodeString(long l) {
        // The upper 18 bits of the key give the table index.
        int index = ((int)(l >>> 46));
        if(Widget3.strings[index] != null) {
            return index;
        }

        Object o = Widget3.cache[index];
        if(!(o instanceof String)) {
            return index;
        }

        int seed;
        // Bits 42 to 47 choose the shift through this table, and the value 63 falls to the
        // default.
        switch(((int)(l >>> 42 & 63))) {
            case 0: {
                seed = 21;
                break;
            }
            case 1: {
                seed = 29;
                break;
            }
            case 2: {
                seed = 52;
                break;
            }
            case 3: {
                seed = 61;
                break;
            }
            case 4: {
                seed = 9;
                break;
            }
            case 5: {
                seed = 2;
                break;
            }
            case 6: {
                seed = 37;
                break;
            }
            case 7: {
                seed = 16;
                break;
            }
            case 8: {
                seed = 40;
                break;
            }
            case 9: {
                seed = 46;
                break;
            }
            case 10: {
                seed = 58;
                break;
            }
            case 11: {
                seed = 48;
                break;
            }
            case 12: {
                seed = 27;
                break;
            }
            case 13: {
                seed = 26;
                break;
            }
            case 14: {
                seed = 54;
                break;
            }
            case 15: {
                seed = 34;
                break;
            }
            case 16: {
                seed = 11;
                break;
            }
            case 17: {
                seed = 42;
                break;
            }
            case 18: {
                seed = 12;
                break;
            }
            case 19: {
                seed = 50;
                break;
            }
            case 20: {
                seed = 22;
                break;
            }
            case 21: {
                seed = 8;
                break;
            }
            case 22: {
                seed = 35;
                break;
            }
            case 23: {
                seed = 32;
                break;
            }
            case 24: {
                seed = 41;
                break;
            }
            case 25: {
                seed = 44;
                break;
            }
            case 26: {
                seed = 5;
                break;
            }
            case 27: {
                seed = 43;
                break;
            }
            case 28: {
                seed = 51;
                break;
            }
            case 29: {
                seed = 30;
                break;
            }
            case 30: {
                seed = 17;
                break;
            }
            case 31: {
                seed = 14;
                break;
            }
            case 32: {
                seed = 57;
                break;
            }
            case 33: {
                seed = 10;
                break;
            }
            case 34: {
                seed = 49;
                break;
            }
            case 35: {
                seed = 60;
                break;
            }
            case 36: {
                seed = 19;
                break;
            }
            case 37: {
                seed = 53;
                break;
            }
            case 38: {
                seed = 55;
                break;
            }
            case 39: {
                seed = 31;
                break;
            }
            case 40: {
                seed = 24;
                break;
            }
            case 41: {
                seed = 25;
                break;
            }
            case 42: {
                seed = 39;
                break;
            }
            case 43: {
                seed = 20;
                break;
            }
            case 44: {
                seed = 1;
                break;
            }
            case 45: {
                seed = 15;
                break;
            }
            case 46: {
                seed = 56;
                break;
            }
            case 47: {
                seed = 63;
                break;
            }
            case 48: {
                seed = 36;
                break;
            }
            case 49: {
                seed = 0;
                break;
            }
            case 50: {
                seed = 38;
                break;
            }
            case 51: {
                seed = 4;
                break;
            }
            case 52: {
                seed = 59;
                break;
            }
            case 53: {
                seed = 3;
                break;
            }
            case 54: {
                seed = 6;
                break;
            }
            case 55: {
                seed = 33;
                break;
            }
            case 56: {
                seed = 7;
                break;
            }
            case 57: {
                seed = 47;
                break;
            }
            case 58: {
                seed = 45;
                break;
            }
            case 59: {
                seed = 23;
                break;
            }
            case 60: {
                seed = 62;
                break;
            }
            case 61: {
                seed = 28;
                break;
            }
            case 62: {
                seed = 13;
                break;
            }
            default: {
                seed = 18;
                break;
            }
        }

        int shift = seed;
        int[] keys = new int[6];
        int i;
        for(i = 0; i < 6; ++i) {
            // The low 42 bits hold six 7-bit groups, most significant first; each group minus the
            // shift, wrapped into 0..127, is one key, so a group of 10 with a shift of 30 gives
            // 108.
            int key = ((int)(l >>> ((5 - i) * 7) & 127)) - shift;
            if(key < 0) {
                key += 0x80;
            }

            keys[i] = key;
        }

        char[] chars = ((String)o).toCharArray();
        i = 0;
        // Characters are XORed with the keys in turn using key i % 6; a zero key stops the loop
        // and leaves the remaining characters as they were.
        while(i < chars.length) {
            int mask = keys[i % keys.length];
            if(mask == 0) {
                break;
            }

            chars[i] ^= mask;
            ++i;
        }

        // Storing the result marks the index as decoded, so later calls return at the first check.
        Widget3.strings[index] = new String(chars);
        return index;
    }

	@Override
	public double getScale() {
        // Wide enough for the name's rendered width plus 2, but never narrower than the horizontal
        // metric.
        return Math.max(Client.instance.getRenderer().getFont().getStringWidth(this.name) + 2.0, this.metrics.getX());
    }

    /**
     * Searches the fields declared by c, then its superinterfaces depth-first, but not its
     * superclasses.
     */
    private static Field findField(Class c, String name, Class type) {
        Field f = Widget3.findDeclaredField(c, name, type);
        if(f != null) {
            return f;
        }

        Class[] interfaces = c.getInterfaces();
        if(interfaces != null) {
            int i;
            for(i = 0; i < interfaces.length; ++i) {
                f = Widget3.findField(interfaces[i], name, type);
                if(f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    public Position getMetrics() {
        return this.metrics;
    }

    /**
     * Resolves through Class.forName on the decoded entry and caches the Class; any failure
     * becomes an unchecked exception carrying only the original's text.
     */
    private static Class resolveClass(long l) {
        Object resolved = null;
        int index = Widget3.decodeString(l);
        Object cached = Widget3.cache[index];
        try {
            if((cached instanceof String)) {
                resolved = Class.forName(Widget3.strings[index]);
                Widget3.cache[index] = resolved;
                return ((Class)resolved);
            }
        }
        catch(Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class)cached;
    }

    @Override
    public void setX(double h) {
        this.baseHeight = h;
    }

    /**
     * Matches by exact name and identical type, and returns null when c declares no such field.
     */
    private static Field findDeclaredField(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        int count = fields.length;
        int i;
        for(i = 0; i < count; ++i) {
            Field field = fields[i];
            if(field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

	@Override
	public double getDepth() {
        return this.baseHeight;
    }

    @Override
    public void setDepth(double c) {
        this.baseWidth = c;
    }

    @Override
    public NotificationType getShape() {
        return this.style;
    }

    private static void initStrings() {
        Object[] values = Widget3.cache;
        values[0] = "";
        // Index 1 starts resolved to the primitive int class, so resolveClass returns it without a
        // lookup; the other slots hold strings and count as unresolved.
        values[1] = Integer.TYPE;
        Widget3.strings[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    /**
     * The first target collects all call arguments into an Object[], prepends the lookup, the site
     * itself, the name and the type, and is cast to the site's type, so the first call runs the
     * handle from bootstrapHandle.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(Widget3.bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, cs, name, type}), type));
        }
        catch(Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ((Throwable)e));
        }

        return cs;
    }

	@Override
	public double getY() {
        return this.baseWidth;
    }

    public String getTitle() {
        try {
            if(!ModuleOverlay.instance.isScreenActive()) {
                // While the overlay screen is inactive, the title comes from the call site in
                // invokeSite rather than from style.
                return Widget3.invokeSite(91, 315140395860463L);
            }
        }
        catch(GameException e) {
            throw Widget3.unwrapGuard(e);
        }

        return this.style.getLabel();
    }

    @Override
    public void setHeight(double d) {
        this.width = d;
    }

    public String getName() {
        return this.name;
    }

    /**
     * A candidate must match the name, the identical return type, the parameter count and each
     * parameter class; the inner loop reaching count means all of them matched.
     */
    private static Method findDeclaredMethod(Class c, String name, Class type, int count, Class[] types) {
        Method[] methods = c.getDeclaredMethods();
        int length = methods.length;
        int i;
        for(i = 0; i < length; ++i) {
            Method method = methods[i];
            if(!method.getName().equals(name) || method.getReturnType() != type) {
                continue;
            }

            Class[] params = method.getParameterTypes();
            if(params.length != count) {
                continue;
            }

            int j;
            for(j = 0; j < count; ++j) {
                if(params[j] != types[j]) {
                    break;
                }
            }

            if(j == count) {
                return method;
            }
        }

        return null;
    }

	@Override
	public double getWidth() {
        return this.height;
    }

    /**
     * Changes only style; color keeps the value derived from the constructor's style.
     */
    public void setStyle(NotificationType newStyle){
        style = newStyle;      
    }

    /**
     * Returns the style colour while the overlay screen is inactive and plain white while it is
     * active.
     */
    public Color getColor() {
        try {
            if(!ModuleOverlay.instance.isScreenActive()) {
                return this.color;
            }
        }
        catch(GameException e) {
            throw Widget3.unwrapGuard(e);
        }

        return Color.WHITE;
    }

    /**
     * Starts baseWidth and width from width, and baseHeight and height from height, so both pairs
     * agree until a setter changes one of them.
     */
    public Widget3(NotificationType style, String name, Position metrics, double width, double height) {
        this.baseWidth = width;
        this.width = width;
        this.height = height;
        this.baseHeight = height;
        this.name = name;
        this.metrics = metrics;
        this.style = style;
        color = new Color(style.getRgb());
    }

    /**
     * Runs on a site's first call. The last element of param1 is the long key that picks the
     * member, the site is rebound so later calls go straight to it, and this call completes
     * through a spreader over all arguments.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, Object[] param1) {
        try {
            MethodHandle handle = Widget3.resolveHandle(lookup, cs, name, type, ((Long) param1[param1.length - 1]).longValue());
            cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, param1.length).invoke(param1);
        }
        catch(Throwable thrown) {
            throw Widget3.rethrowUnchecked(thrown);
        }
    }

	@Override
	public double getX() {
        return this.width;
    }

    @Override
    public void setWidth(double f) {
        this.height = f;
    }

    // The first character of the name selects the kind of handle: field access or method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, long l) {
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle handle;
            // Kinds 204, 225, 235 and 199 select field access, and every other kind resolves a
            // method.
            if(kind != 204 && kind != 225 && kind != 235 && kind != 199) {
                method = Widget3.resolveMethod(l);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 106 gives a virtual call, 186 a static call, and any other kind a special call
                // checked against the owner.
                if(kind == 106) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                }
                else if(kind == 186) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                }
                else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            }
            else {
                field = Widget3.resolveField(l);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                // 204 gives an instance getter, 225 an instance setter, 235 a static getter, and
                // any other field kind a static setter.
                if(kind == 204) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                }
                else if(kind == 225) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                }
                else if(kind == 235) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // The site's last parameter is the long key, and dropping it lets the member handle
            // take the site's arguments unchanged apart from that key.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        }
        catch(Exception e) {
            // The message names the exception class, the member resolved so far (field first, then
            // method, else null) and the cause's text.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append((field == null ? (method == null ? " null " : method.toString()) : field.toString())).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Uses the same depth-first order as findField: declared methods, then each superinterface
     * recursively.
     */
    private static Method findMethod(Class c, String name, Class type, int count, Class[] types) {
        Method m = Widget3.findDeclaredMethod(c, name, type, count, types);
        if(m != null) {
            return m;
        }

        Class[] interfaces = c.getInterfaces();
        if(interfaces != null) {
            int i;
            for(i = 0; i < interfaces.length; ++i) {
                m = Widget3.findMethod(interfaces[i], name, type, count, types);
                if(m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Throws any Throwable without a throws clause; T is inferred as unchecked, and the return
     * type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw ((T)throwable);
    }

    /**
     * Slot 0 caches the handle to a static Widget3 method of bootstrapType's shape; a lookup
     * failure is cached as a LinkageError and rethrown by each get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(Widget3.class, "", Widget3.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        return ((MethodHandle)linked.get());
    }

    /**
     * Matches bootstrapInvoke: lookup, site, name, type and the collected arguments, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 1 holds a single call site of type (int, long)String, built through
     * siteBootstrapHandle, and every call goes through it whatever index and key it passes.
     */
    private static String invokeSite(int index, long l) {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(Widget3.siteBootstrapHandle(), MethodHandles.lookup(), "", Widget3.decodeSignature()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        try {
            // The cast to String is needed so that the call's type equals the site's (int,
            // long)String type, as invokeExact requires.
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(index, l);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 2 caches the handle to a static Widget3 method of siteBootstrapType's shape, with the
     * same failure caching as slot 0.
     */
    private static MethodHandle siteBootstrapHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Widget3.class, "", Widget3.siteBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return ((MethodHandle)linked.get());
    }

    private static MethodType siteBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeSignature() {
        Class[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    static {
        // Both arrays must exist before initStrings writes into them, and their length of 5 limits
        // which indexes decodeString can accept.
        strings = new String[5];
        cache = new Object[5];
        Widget3.initStrings();
    }

    /**
     * The slots in cells are 0 for the bootstrap handle, 1 for the call site used by invokeSite
     * and 2 for the site bootstrap handle; each holds either a value or the error raised while
     * building it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static  {
            cells = new AtomicReferenceArray<>(3);
        }

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer install a slot, and racing callers all
            // return whatever won, so every thread sees one value or one cached error.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object made = bootstrap.invokeWithArguments(parameters);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // parameters[2] is the requested MethodType, so the site must already have exactly
                // the type the caller will invoke with.
                if(!((CallSite)made).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // then goes through an identity handle of the class in parameters[2], which casts
                // it to that type.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity(((Class)(parameters[2]))).invoke(bootstrap.invokeWithArguments(parameters));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned as it is.
            if((cause.getCause() instanceof LinkageError)) {
                return ((LinkageError)cause.getCause());
            }

            // Defaults to IncompatibleClassChangeError, and the later checks replace it for
            // illegal access, missing methods and missing fields.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if((cause instanceof IllegalAccessException)) {
                error = new IllegalAccessError(cause.getMessage());
            }

            if((cause instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(cause.getMessage());
            }

            if((cause instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(cause.getMessage());
            }

            // The cause set is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? ((Throwable)cause) : cause.getCause());
            return error;
        }

        /**
         * This is the same unchecked rethrow as rethrowUnchecked, used by invokeSite for whatever
         * the site throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

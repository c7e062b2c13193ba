/*
 * Right-aligned numeric field bound to a PriceMarker's level. Each tick copies the level into the
 * text, drawText formats the level for display, and layout parses typed text back into the level.
 * Part of the long display form comes from invokeSite, which runs a call site that is linked on
 * first use. The handles behind it are cached in the CallSiteLinkage cells, and linking errors are
 * stored there and rethrown on each later use. A bootstrap path turns keys into fields, methods
 * and classes by reflection. decodeKey unpacks names into nameCache, and constantCache keeps each
 * resolved result.
 */
package app.linkage;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TextLabel7 extends TimedWidget
{
    private PriceMarker owner;

    public TextLabel7(PriceMarker te)
    {
        owner = te;
        ReflectionLinker.setActive(false);
    }

    @Override
    public void onTick()
    {
        // Uses the level's raw toString rather than the owner's format, so the stored text can
        // differ from what drawText shows when the field is not being edited.
        setText(owner.getLevel().getValue().toString());
    }

    @Override
    public void drawText()
    {
        Painter v = getPainter(0.75);

        // Text being edited is shown as typed. Compact mode shows only the formatted level.
        // Otherwise the formatted level is followed by the invokeSite string and the owner's
        // suffix.
        String s = "";
        if (isEditing())
            s = getText();
        else if (compact)
            s = owner.getFormat().format(owner.getLevel().getValue());
        else
            s = owner.getFormat().format(owner.getLevel().getValue()) + invokeSite(408, 340107721624389L) + owner.getSuffix();

        // a suffix shorter than two characters is not shown
        if (!isEditing() && !compact && owner.getSuffix().length() <= 1)
        {
            // This replaces the long form built above, so a suffix of one character or less is
            // dropped together with the invokeSite string.
            s = owner.getFormat().format(owner.getLevel().getValue());
        }

        // Right-aligns the string: with an inner width of 100 and a string 40 wide, drawing starts
        // at posX + 60.
        v.drawString(s, getPosX() + (getInnerWidth() -
                         v.stringWidth(s)), getPosY(), Palette.text);
        if (isCaretVisible())
        {
            // The caret is always placed after the last character and drawn at the right edge,
            // which is where right-aligned text ends.
            caretPosition = s.length();
            drawCaret(v, getPosX()+getInnerWidth(), getPosY());
        }

        // One-unit-high underline across the full width, two units below the text height measured
        // from posY.
        Draw.drawRectFloat(getPosX(), getPosY() + v.stringHeight(s) + 2, getWidth(), 1, getColor());
    }

    @Override
    public void layout()
    {
        // Text that does not parse, including empty text, is ignored and the level keeps its
        // value. activeWrapper is cleared in either case.
        double dd = 0;
        try
        {
            dd = Double.parseDouble(getText());
            owner.getLevel().setValue(dd);
        }
        catch(Exception e) {}

        Preferences.activeWrapper = null;
    }

    /* Invokedynamic support */

    private static java.lang.invoke.CallSite makeCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        // The site's first target is the bootstrap handle with lookup, site, name and type bound
        // in front. The call's own arguments are gathered into an Object[], so the first call
        // reaches bootstrapInvoke, which then replaces the target.
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle target = java.lang.invoke.MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            target = java.lang.invoke.MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        }
        catch(Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String s, java.lang.invoke.MethodType type, Object[] args) {
        try {
            // The last call argument must be a boxed long token. Any other type raises
            // ClassCastException, which rethrow passes on.
            long token = ((Long)args[args.length - 1]).longValue();
            java.lang.invoke.MethodHandle target = resolveHandle(lookup, site, s, type, token);
            // Later calls go straight to the resolved handle. This first call is still completed
            // by spreading the gathered arguments into it.
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Generic throw that lets checked throwables escape unwrapped. The declared RuntimeException
     * is never actually returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each slot holds a not-yet-resolved String until resolution replaces it with a Class, Field
     * or Method. Index comes from the top bits of a key and must be below 5.
     */
    private static final Object[] constantCache = new Object[5];

    /**
     * Holds the decoded name for each slot. A non-null entry marks the slot as already decoded.
     */
    private static final String[] nameCache = new String[5];

    static
    {
        initConstants();
    }

    /* Init type constants */

    private static void initConstants(){
        Object[] constants = constantCache;
        // Slot 1 is preset to a Class with its name already filled. decodeKey therefore returns at
        // once for it, and resolveClass returns the cached Class.
        constants[0] = "";
        constants[1] = /* int */ Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    /* Decodes the cached name selected by the key once and returns its index */
    private static int decodeKey(long key) {
        // The top 18 bits select the slot.
        int index = (int)(key >>> 46);
        // Slots that are already decoded, or that no longer hold a String, need no work.
        if (nameCache[index] != null) {
            return index;
        }
        Object constant = constantCache[index];
        if (!(constant instanceof String)) {
            return index;
        }
        int offset;
        // Bits 42 to 47 pick a base offset from this fixed table. Only the value 63 reaches the
        // default branch.
        switch((int)((key >>> 42) & 63)){
            case 0: offset = 20;
                break;
            case 1: offset = 28;
                break;
            case 2: offset = 3;
                break;
            case 3: offset = 23;
                break;
            case 4: offset = 17;
                break;
            case 5: offset = 24;
                break;
            case 6: offset = 31;
                break;
            case 7: offset = 60;
                break;
            case 8: offset = 55;
                break;
            case 9: offset = 47;
                break;
            case 10: offset = 37;
                break;
            case 11: offset = 29;
                break;
            case 12: offset = 10;
                break;
            case 13: offset = 56;
                break;
            case 14: offset = 1;
                break;
            case 15: offset = 13;
                break;
            case 16: offset = 22;
                break;
            case 17: offset = 14;
                break;
            case 18: offset = 16;
                break;
            case 19: offset = 54;
                break;
            case 20: offset = 43;
                break;
            case 21: offset = 18;
                break;
            case 22: offset = 2;
                break;
            case 23: offset = 46;
                break;
            case 24: offset = 9;
                break;
            case 25: offset = 41;
                break;
            case 26: offset = 53;
                break;
            case 27: offset = 7;
                break;
            case 28: offset = 48;
                break;
            case 29: offset = 40;
                break;
            case 30: offset = 27;
                break;
            case 31: offset = 50;
                break;
            case 32: offset = 30;
                break;
            case 33: offset = 15;
                break;
            case 34: offset = 19;
                break;
            case 35: offset = 44;
                break;
            case 36: offset = 51;
                break;
            case 37: offset = 45;
                break;
            case 38: offset = 59;
                break;
            case 39: offset = 25;
                break;
            case 40: offset = 62;
                break;
            case 41: offset = 5;
                break;
            case 42: offset = 34;
                break;
            case 43: offset = 0;
                break;
            case 44: offset = 42;
                break;
            case 45: offset = 63;
                break;
            case 46: offset = 57;
                break;
            case 47: offset = 11;
                break;
            case 48: offset = 6;
                break;
            case 49: offset = 8;
                break;
            case 50: offset = 32;
                break;
            case 51: offset = 36;
                break;
            case 52: offset = 33;
                break;
            case 53: offset = 4;
                break;
            case 54: offset = 12;
                break;
            case 55: offset = 49;
                break;
            case 56: offset = 61;
                break;
            case 57: offset = 52;
                break;
            case 58: offset = 21;
                break;
            case 59: offset = 38;
                break;
            case 60: offset = 35;
                break;
            case 61: offset = 26;
                break;
            case 62: offset = 39;
                break;
            default: offset = 58;
                break;
        }
        int base = offset;
        int count = 6;
        int size = count;
        int[] seed = new int[size];
        // Splits the low 42 bits into six 7-bit groups, highest first. Each group minus the base
        // is wrapped into 0..127. Example: group 5 with base 20 gives -15, which wraps to 113.
        for (int i = 0; i < size; i++) {
            int shift = 7 * (count - 1 - i);
            int value = (int)((key >>> shift) & 127);
            int bound = value - base;
            if (bound < 0) {
                bound = bound + 128;
            }
            seed[i] = bound;
        }
        char[] data = ((String)constant).toCharArray();
        int i = 0;
        // XORs the characters with the six seeds in turn. At the first zero seed the loop stops,
        // and every character from that point on is left unchanged.
        while (i < data.length) {
            int pos = i % seed.length;
            int value = seed[pos] & 255;
            if (value == 0) {
                break;
            }
            data[i] = ((char)(data[i] ^ value));
            i++;
        }
        // The decoded name is cached. constantCache keeps its String until a resolver replaces it
        // with the resolved object.
        nameCache[index] = new String(data);
        return index;
    }

    /* String invoke site recovery */
    private static String invokeSite(int type,
                                     long token){
        // Cell 1 holds this call site. The first use builds it through siteHandle with type (int,
        // long) -> String.
        int index = 1;
        Object cached = null;
        CallSiteLinkage slot = CallSiteLinkage.cells.get(index);
        cached = null;
        if (slot == null){
            try {
                java.lang.invoke.CallSite created = (java.lang.invoke.CallSite)CallSiteLinkage.keep(1, CallSiteLinkage.site(siteHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null).get();
                cached = created;
            } catch (LinkageError e) { slot = CallSiteLinkage.keep(1, null, e); }
        }
        if (cached == null) cached = (java.lang.invoke.CallSite)slot.get();
        // invokeExact needs the exact (int, long) -> String type, which the int and long
        // parameters here match.
        java.lang.invoke.MethodHandle recovery = ((java.lang.invoke.CallSite)cached).getTarget();
        try {
            return (String)recovery.invokeExact(type, token);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /* Bootstrap handles */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 0 caches the bootstrap handle. A failed lookup is turned into a LinkageError and
        // stored, so every later call fails the same way.
        CallSiteLinkage slot = CallSiteLinkage.cells.get(0);
        if (slot == null) {
            try {
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(TextLabel7.class, "", bootstrapType());
                slot = CallSiteLinkage.keep(0, handle, null);
            } catch(java.lang.ReflectiveOperationException e) {
                slot = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
            } catch(LinkageError e) {
                slot = CallSiteLinkage.keep(0, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) slot.get();
    }

    private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String s, java.lang.invoke.MethodType type, long token) {

        int index = 0;
        // The first character of the name picks the handle kind. 'Y' and 'C' give an instance
        // getter and setter, 'E' and 'Ð' a static getter and setter, 'Â' a virtual method and 's'
        // a static method. Any other character gives a special method with the owner as caller.
        char tag = s.charAt(index);
        java.lang.reflect.Field field = null;
        java.lang.reflect.Method method = null;
        try {
            java.lang.invoke.MethodHandle handle = null;
            if ((tag == 'Y') || (tag == 'C') || (tag == 'E') || (tag == 'Ð')) {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (tag == 'Y') {
                    handle = lookup.findGetter(owner, name, fieldType);
                }
                else if (tag == 'C') {
                    handle = lookup.findSetter(owner, name, fieldType);
                }
                else if (tag == 'E') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            else {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 'Â') {
                    handle = lookup.findVirtual(owner, name, mt);
                }
                else if (tag == 's') {
                    handle = lookup.findStatic(owner, name, mt);
                }
                else {
                    handle = lookup.findSpecial(owner, name, mt, owner);
                }
            }
            // Adds an ignored long as the last parameter, so the handle accepts the trailing token
            // that every call passes.
            return java.lang.invoke.MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch(Exception e) {
            // Any Exception becomes a RuntimeException naming the field or method when one was
            // found. Errors are not caught here.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ").
                    append(field != null ? field.toString() :
                            (method != null ? method.toString() : " null ")).
                    append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /* Reflective field resolution */
    private static java.lang.reflect.Field resolveField(long key) {
        // The decoded name has three parts separated by char code 8: an owner key in base 36, the
        // field name, and a type key in base 36. Each key is resolved through resolveClass.
        int index = decodeKey(key);
        Class type = null;
        Object cached = constantCache[index];
        if (cached instanceof String){
            String data = nameCache[index];
            int pos = 0;
            int start = pos;
            int separator = 8;
            int end = data.indexOf(separator, start);
            String ownerKey = data.substring(pos, end);
            long resolved = Long.parseLong(ownerKey, 36);
            Class runtimeOwner = resolveClass(resolved);
            Class ownerCls = runtimeOwner;
            pos = end + 1;
            separator = 8;
            end = data.indexOf(separator, pos);
            String fieldName = data.substring(pos, end);
            pos = end + 1;
            separator = 8;
            String fieldType = data.substring(pos);
            resolved = Long.parseLong(fieldType, 36);
            runtimeOwner = resolveClass(resolved);
            type = runtimeOwner;

            // Walk hierarchy
            Class current = ownerCls;
            Field field = null;
            while(current != null) {
                field = findDeclaredField(current, fieldName, type);
                if (field != null) {
                    constantCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field iface = findFieldRecursive(interfaces[i], fieldName, type);
                        if (iface != null) {
                            constantCache[index] = iface;
                            return iface;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // When a chain ends before reaching Object, the walk continues from the class
                // resolved from a fixed key.
                if (current == null) {
                    current = resolveClass(280638469703292L);
                }
            }

            // Reached when no class on the walk declares a matching field.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").
                    append(ownerCls.getName()).
                    append(' ').
                    append(type.getName()).
                    append(' ').
                    append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (java.lang.reflect.Field)cached;
    }

    /* Reflective class resolution */
    private static Class resolveClass(long key) {
        // Class.forName loads the decoded name, and the Class replaces the String. Any failure is
        // rethrown as a RuntimeException carrying only the exception's text.
        int index = decodeKey(key);
        Object cached = constantCache[index];
        try {
            if (cached instanceof String) {
                String name = nameCache[index];
                Class cls = Class.forName(name);
                constantCache[index] = cls;
                return cls;
            }
        }
        catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /* Reflective method resolution */
    private static java.lang.reflect.Method resolveMethod(long key) {
        int index = decodeKey(key);
        Class type = null;
        Object cached = constantCache[index];
        if (cached instanceof String){
            String data = nameCache[index];
            int pos = 0;
            int start = pos;
            // After the owner key and method name, every type key ends with char code 8 and the
            // last key is the return type. Example: keys for one parameter and the return type
            // give two terminators, pos ends at 2 and params is 1.
            int separator = 8;
            int end = data.indexOf(separator, start);
            String ownerKey = data.substring(pos, end);
            long resolved = Long.parseLong(ownerKey, 36);
            Class runtimeOwner = resolveClass(resolved);
            Class ownerCls = runtimeOwner;
            pos = end + 1;
            separator = 8;
            end = data.indexOf(separator, pos);
            String methodName = data.substring(pos, end);
            start = end + 1;
            pos = -1;
            end = start;
            while (true) {
                int next = data.indexOf(8, end);
                end = next + 1;                pos++;
                if (next <= -1) {
                    break;
                }
            }
            int params = pos - 1;
            Class[] paramTypes = new Class[params];
            pos = start;
            // Reads params + 1 keys. The first params are stored as parameter types, and the last
            // one stays in type as the return type.
            for (int i = 0; i < params + 1; i++) {
                separator = 8;
                end = data.indexOf(separator, pos);
                String entry = data.substring(pos, end);
                resolved = Long.parseLong(entry, 36);
                runtimeOwner = resolveClass(resolved);
                type = runtimeOwner;
                //get params.length params
                if (i < params)
                    paramTypes[i] = type;
                pos = end + 1;
            }

            // Walk hierarchy
            Class current = ownerCls;
            // First pass checks declared methods up the superclass chain. A match needs the name,
            // the exact return type and identical parameter types.
            Method method = null;
            while(current != null) {
                method = findMethodExact(current, methodName, type, params, paramTypes);
                if (method != null) {
                    constantCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // A chain that ends before reaching Object stops this first pass.
                if (current == null) {
                    resolveClass(280638469703292L);
                    break;
                }
            }

            // Second pass searches the interfaces of each class in the chain, depth-first through
            // their superinterfaces.
            current = ownerCls;
            while(current != null) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method iface = findMethodRecursive(interfaces[i], methodName, type, params, paramTypes);
                        if (iface != null) {
                            constantCache[index] = iface;
                            return iface;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(280638469703292L);
                }
            }

            // Reached when neither pass finds a match. The message lists the owner, return type,
            // name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").
                    append(ownerCls.getName()).
                    append(' ').
                    append(type.getName()).
                    append(' ').
                    append(methodName).
                    append('(');
            pos = 0;
            while(pos < params) {
                sb.append(paramTypes[pos].getName());
                pos++;
                if (pos < params) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (java.lang.reflect.Method)cached;
    }

    /* Bootstrap helpers */
    private static Field findDeclaredField(Class owner, String name, Class t) {
        // Compares the type by identity, so a field whose declared type is only a subtype or
        // supertype does not match.
        Field[] elements = owner.getDeclaredFields();
        for(Field e : elements) {
            String fieldName = e.getName();
            if (fieldName.equals(name) && (e.getType() == t)) {
                return e;
            }
        }
        return null;
    }

    private static Field findFieldRecursive(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field iface = findFieldRecursive(interfaces[i], name, type);
                if (iface != null) {
                    return iface;
                }
            }
        }
        return null;
    }

    private static Method findMethodExact(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Returns the first declared method, in reflection order, whose name, return type and each
        // parameter type are identical.
        Method[] elements = owner.getDeclaredMethods();
        Class[] current = null;
        for(Method e : elements) {
            String methodName = e.getName();
            if (methodName.equals(name)) {
                if (e.getReturnType() == returnType) {
                    current = e.getParameterTypes();
                    if (current.length == paramCount) {
                        boolean equal = true;
                        for (int j = 0; j < paramCount; j++) {
                            if (current[j] != paramTypes[j]) {
                                equal = false;
                                break;
                            }
                        }
                        if (equal) {
                            return e;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the class itself first, then each superinterface depth-first. The first hit wins.
     */
    private static Method findMethodRecursive(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethodExact(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method iface = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
                if (iface != null) {
                    return iface;
                }
            }
        }
        return null;
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches bootstrapInvoke's signature, so findStatic can bind it as the bootstrap target.
        Class[] params = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static java.lang.invoke.MethodType siteType() {
        // Matches makeCallSite's signature: lookup, name and type in, CallSite out.
        Class[] params = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
    }

    private static java.lang.invoke.MethodType stringType() {
        // Matches invokeSite's (int, long) -> String signature used with invokeExact.
        Class[] params = new Class[]{/* int */ Integer.TYPE, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    private static java.lang.invoke.MethodHandle siteHandle() {
        // Cell 2 caches this handle the same way cell 0 caches the bootstrap handle.
        int index = 2;
        CallSiteLinkage slot = CallSiteLinkage.cells.get(index);
        if (slot == null) {
            try {
                Class self = TextLabel7.class;
                java.lang.invoke.MethodHandle created = java.lang.invoke.MethodHandles.lookup().findStatic(self, "", siteType());
                slot = CallSiteLinkage.keep(2, created, null);
            } catch(java.lang.ReflectiveOperationException e) {
                slot = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch(LinkageError e) {
                slot  = CallSiteLinkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) slot.get();
    }

    /**
     * Each record holds either a linked value or the LinkageError from linking it. Every
     * construction here passes null for one of the two.
     */
    private static final class CallSiteLinkage {
        /**
         * One lazily filled cell per linked handle or call site
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error){
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error){
            // compareAndSet lets only the first writer fill a cell. Racing threads all get back
            // the same stored record.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link never retries.
            if (error != null){
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap,
                           Object... args) {
            try {
                // Runs the bootstrap with the given arguments. The result must be a CallSite whose
                // target type equals args[2], the requested type.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.MethodHandle target = ((java.lang.invoke.CallSite)result).getTarget();
                if (!target.type().equals(args[2])) {
                    throw new  java.lang.invoke.WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap,
                               Object... args) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first, and
                // adapts the result through an identity handle of the class in args[2]. A
                // mismatched value ends as a BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class) args[2];
                MethodHandle cast = java.lang.invoke.MethodHandles.identity(type);
                Object value = bootstrap.invokeWithArguments(args);
                value = cast.invoke(value);
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(java.lang.ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
            // IncompatibleClassChangeError covers everything else. The original cause, or the
            // exception itself, is attached.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow trick as rethrow, used to pass call failures on unchanged.
         */
        static <T extends Throwable>RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}

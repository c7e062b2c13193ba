/*
 * Gives reflective and method-handle access to class members named by packed long keys, and
 * per-instance field accessors backed by Defaults. Each instance takes a unique handle number at
 * construction, registers it with Defaults, and then forwards every typed get or set call with
 * that handle. The static side keeps five slots in cache and encodedNames. decodeIndex XORs a
 * slot's stored string into readable text once, and resolveClass, resolveField and resolveMethod
 * parse that text, search the class hierarchy and store the found Class, Field or Method back in
 * the slot. bootstrap and dispatch link call sites lazily: the first call resolves a MethodHandle
 * from its trailing long key and rewires the site to it, while CallLinkage keeps lazily built
 * handles and sites, or the LinkageError from building them.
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

public class Invoker {

    /**
     * Unique per instance, taken from the incremented instanceCount, and used as the key under
     * which Defaults knows this field.
     */
    private final int         handle;

    /**
     * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Field or
     * Method. The resolve methods test instanceof String to tell the two apart and replace the
     * String once a lookup succeeds.
     */
    private static final Object[]   cache         = new Object[5];

    /**
     * Decoded text for each cache slot, null until decodeIndex fills it; slot 1 is set up front by
     * initStrings.
     */
    private static final String[]   encodedNames  = new String[5];

    private final boolean     accessible;

    /**
     * Replaced by setStrings and returned by getStrings; no other shown code reads it.
     */
    private static String[]   strings;

    private static int        instanceCount = 0;

    private final String      memberName;

    /**
     * True when registration with Defaults threw; construction itself does not fail in that case.
     */
    private boolean           failed;

    private Class             owner;

static {
    // initStrings must run first because it fills the slots that decodeIndex and the resolve
    // methods read; strings then starts as an array of five nulls.
    initStrings();
    setStrings(new String[5]);
}

    public Invoker(Class owner, String fieldName, boolean write, boolean accessible,
            Class type) {
        // Passes the descriptor that DynamicLinker gives for the type as the member name, with no
        // prefix.
        this(owner,fieldName,write,accessible,DynamicLinker.typeDescriptor(type));
    }

    public Invoker(Class owner, String fieldName, boolean write, boolean accessible,
            String memberName, boolean prefixed) {
        this.owner = owner;
        this.accessible = accessible;
        // The pre-increment gives 1 to the first instance, 2 to the next, and so on.
        this.handle = ++Invoker.instanceCount;
        if (prefixed) {
            // The prefix comes from the string call site with a fixed pair of arguments. It is
            // added before registration, so Defaults receives the prefixed name.
            memberName = stringSite(1586,343499530352683L) + memberName;
        }
        boolean failed;
        try {
            failed = false;
            // A write access registers through Defaults.t and a read through Defaults.u; both
            // receive the new handle, the owner, the field and member names and the accessible
            // flag.
            if (write) {
                Defaults.t(this.handle,owner,fieldName,memberName,accessible);
            }
            else {
                Defaults.u(this.handle,owner,fieldName,memberName,accessible);
            }
        }
        catch (Exception e) {
            // Any Exception from registration is swallowed and only recorded, so isFailed is the
            // only sign that registration did not succeed.
            failed = true;
        }
        this.failed = failed;
        // This value includes the prefix when prefixed was true.
        this.memberName = memberName;
    }

    public Invoker(Class owner, String fieldName, boolean write, boolean accessible,
            String memberName) {
        this(owner,fieldName,write,accessible,memberName,false);
    }

    public Field getField() {
        try {
            // Looks only among fields that owner itself declares, not inherited ones, using the
            // name Defaults keeps for this handle.
            Field field = this.owner.getDeclaredField(this.getFieldName());
            field.setAccessible(true);
            return field;
        }
        catch (Exception e) {
            // Any failure, such as a missing field or a refused setAccessible, is reported and the
            // method returns null instead of throwing.
            CompilationUnit.report(e);
        }
        return null;
    }

    /*
     * The decoded entry holds the owner class key, the method name and the
     * parameter type keys followed by the return type key, separated by '\b'.
     */
    private static Method resolveMethod(long method) {
        // decodeIndex picks the slot from the key and makes sure its text is decoded before it is
        // parsed here.
        int index = decodeIndex(method);
        Object object = cache[index];
        // A slot that is no longer a String was resolved on an earlier call, so the cached Method
        // is returned without another search.
        if (!(object instanceof String)) {
            return (Method)object;
        }
        String n = encodedNames[index];
        // Code 8 is the '\b' separator; startIndex ends the owner key and endIndex ends the method
        // name.
        int startIndex = n.indexOf(8);
        int endIndex = n.indexOf(8,startIndex + 1);
        // Class keys are stored as base-36 numbers, and each is resolved through its own slot.
        Class owner = resolveClass(Long.parseLong(
                                      n.substring(0,startIndex),36));
        String name = n.substring(startIndex + 1,endIndex);
        // Counts the '\b'-terminated keys after the name. For owner\bname\bp1\bp2\bret\b the loop
        // runs three times and leaves arguments at 3, so two parameter slots are allocated.
        int arguments = -1;
        int nextIndex = endIndex;
        do {
            nextIndex++;
            arguments++;
        } while ((nextIndex = n.indexOf(8,nextIndex)) > -1);
        Class[] parameterTypes = new Class[arguments - 1];
        int oldIndex = endIndex + 1;
        Class returnType = null;
        // Every key is resolved in order. The first arguments - 1 keys fill parameterTypes, and
        // the last one left in returnType is the return type, so each key, the last included, must
        // end with '\b'.
        for (int i = 0;i < arguments;i++) {
            nextIndex = n.indexOf(8,oldIndex);
            returnType = resolveClass(
                             Long.parseLong(n.substring(oldIndex,nextIndex),36));
            if (i < parameterTypes.length) {
                parameterTypes[i] = returnType;
            }
            oldIndex = nextIndex + 1;
        }
        // First pass: methods declared by owner and by each superclass, matched on name, exact
        // return type and exact parameter types.
        Class clazz = owner;
        while (true) {
            Method m = findDeclaredMethod(clazz,name,returnType,
                                          parameterTypes.length,parameterTypes);
            if (m != null) {
                cache[index] = m;
                return m;
            }
            // The chain stops at java.lang.Object, recognised by its name.
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            // A null superclass, as for an interface owner, ends the first pass after resolving a
            // fixed class key whose result is not used.
            if ((clazz = clazz.getSuperclass()) == null) {
                resolveClass(275957114002553L);
                break;
            }
        }
        // Second pass: walks the same chain and searches each class's interfaces, recursively
        // through their superinterfaces, for a declaration there.
        clazz = owner;
        while (true) {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (Class iface : interfaces) {
                    Method m = findMethod(iface,name,returnType,parameterTypes.
                                          length,parameterTypes);
                    if (m != null) {
                        cache[index] = m;
                        return m;
                    }
                }
            }
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            // When the chain has no superclass, the walk continues from the class resolved from a
            // fixed key; only a class named java.lang.Object ends this loop.
            if ((clazz = clazz.getSuperclass()) == null) {
                clazz = resolveClass(275957114002553L);
            }
        }
        // Nothing matched, so the slot stays a String and a later call repeats the whole search.
        // The message lists the owner, return type, name and parameter types.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName()).
            append(' ').append(
                returnType.getName()).append(' ').append(name).append('(');
        // The update clause appends each parameter name after the loop body has added ", " before
        // every name but the first.
        for (int i = 0;i < parameterTypes.length;
                buffer.append(parameterTypes[i++].getName())) {
            if (i > 0) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    /*
     * Decrypts the cached name in the slot given by the top bits of the key,
     * the first time that slot is requested.
     */
    private static int decodeIndex(long vector) {
        // The slot index is the key's top 18 bits, so the value above bit 46 must be 0 to 4 to fit
        // the five-slot arrays; a larger value throws ArrayIndexOutOfBoundsException.
        int index = (int)(vector >>> 46);
        // Decoding happens once per slot; later calls only return the index.
        if (encodedNames[index] != null) {
            return index;
        }
        Object cached = cache[index];
        // A slot already holding a resolved object, or one filled up front such as slot 1, is left
        // as it is.
        if (!(cached instanceof String)) {
            return index;
        }
        int i = 0;
        // Six bits starting at bit 42 choose a base key from this table, and the value 63 has no
        // case, so it takes the default. Bits 46 and 47 are shared with the slot index.
        switch ((int)(vector >>> 42 & 0x3F)) {
        case 0: {
            i = 18;
            break;
        }
        case 1: {
            i = 8;
            break;
        }
        case 2: {
            i = 30;
            break;
        }
        case 3: {
            i = 58;
            break;
        }
        case 4: {
            i = 0;
            break;
        }
        case 5: {
            i = 53;
            break;
        }
        case 6: {
            i = 54;
            break;
        }
        case 7: {
            i = 19;
            break;
        }
        case 8: {
            i = 56;
            break;
        }
        case 9: {
            i = 7;
            break;
        }
        case 10: {
            i = 61;
            break;
        }
        case 11: {
            i = 12;
            break;
        }
        case 12: {
            i = 42;
            break;
        }
        case 13: {
            i = 60;
            break;
        }
        case 14: {
            i = 51;
            break;
        }
        case 15: {
            i = 10;
            break;
        }
        case 16: {
            i = 46;
            break;
        }
        case 17: {
            i = 49;
            break;
        }
        case 18: {
            i = 31;
            break;
        }
        case 19: {
            i = 29;
            break;
        }
        case 20: {
            i = 52;
            break;
        }
        case 21: {
            i = 23;
            break;
        }
        case 22: {
            i = 22;
            break;
        }
        case 23: {
            i = 45;
            break;
        }
        case 24: {
            i = 21;
            break;
        }
        case 25: {
            i = 55;
            break;
        }
        case 26: {
            i = 25;
            break;
        }
        case 27: {
            i = 44;
            break;
        }
        case 28: {
            i = 26;
            break;
        }
        case 29: {
            i = 38;
            break;
        }
        case 30: {
            i = 9;
            break;
        }
        case 31: {
            i = 14;
            break;
        }
        case 32: {
            i = 40;
            break;
        }
        case 33: {
            i = 33;
            break;
        }
        case 34: {
            i = 11;
            break;
        }
        case 35: {
            i = 27;
            break;
        }
        case 36: {
            i = 24;
            break;
        }
        case 37: {
            i = 43;
            break;
        }
        case 38: {
            i = 16;
            break;
        }
        case 39: {
            i = 62;
            break;
        }
        case 40: {
            i = 36;
            break;
        }
        case 41: {
            i = 2;
            break;
        }
        case 42: {
            i = 13;
            break;
        }
        case 43: {
            i = 28;
            break;
        }
        case 44: {
            i = 63;
            break;
        }
        case 45: {
            i = 3;
            break;
        }
        case 46: {
            i = 35;
            break;
        }
        case 47: {
            i = 37;
            break;
        }
        case 48: {
            i = 4;
            break;
        }
        case 49: {
            i = 34;
            break;
        }
        case 50: {
            i = 50;
            break;
        }
        case 51: {
            i = 20;
            break;
        }
        case 52: {
            i = 17;
            break;
        }
        case 53: {
            i = 5;
            break;
        }
        case 54: {
            i = 1;
            break;
        }
        case 55: {
            i = 41;
            break;
        }
        case 56: {
            i = 57;
            break;
        }
        case 57: {
            i = 48;
            break;
        }
        case 58: {
            i = 39;
            break;
        }
        case 59: {
            i = 32;
            break;
        }
        case 60: {
            i = 59;
            break;
        }
        case 61: {
            i = 47;
            break;
        }
        case 62: {
            i = 6;
            break;
        }
        default: {
            i = 15;
        }
        }
        // The low 42 bits yield six 7-bit groups, most significant first. Each is lowered by the
        // base key and wrapped into 0..127; for example, a group of 3 with base key 10 gives 3 -
        // 10 + 128 = 121.
        int decodeKey = i;
        int[] r = new int[6];
        int i3 = 0;
        do {
            i = (int)(vector >>> 7 * (5 - i3) & 127);
            i = i - decodeKey;
            if (i < 0) {
                i += 128;
            }
            r[i3++] = i;
        } while (i3 < 6);
        // Each character is XORed with the six keys in turn, cycling every six characters. The
        // first zero key ends decoding and leaves the rest of the string unchanged.
        char[] cryp = ((String)cached).toCharArray();
        for (i3 = 0;i3 < cryp.length;i3++) {
            int ndx = i3 % r.length;
            if ((decodeKey =
                        r[ndx]) == 0) {
                break;
            }
            cryp[i3] ^= decodeKey;
        }
        // Only the decoded text is stored; cache keeps the String until a resolve method replaces
        // it.
        encodedNames[index] = new String(cryp);
        return index;
    }

    public boolean isAccessible() {
        return this.accessible;
    }

    /**
     * Stores the given array reference itself, so later changes made by the caller show through
     * getStrings.
     */
    public static void setStrings(String[] strings) {
        Invoker.strings = strings;
    }

    /**
     * Slot 1 starts resolved to int.class together with a name, so decodeIndex leaves it alone.
     * Slots 0, 2, 3 and 4 start as String entries, which marks them as unresolved.
     */
    private static void initStrings() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        encodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /*
     * The decoded entry holds the owner class key, the field name and the
     * field type key, separated by '\b'.
     */
    private static Field resolveField(long n) {
        // decodeIndex readies the slot's text; a slot holding anything but a String was already
        // resolved to a Field.
        int ndx = decodeIndex(n);
        Object fld = cache[ndx];
        if (!(fld instanceof String)) {
            return (Field)fld;
        }
        String encodedField = encodedNames[ndx];
        // The text is parsed as owner key, '\b', field name, '\b', type key. Unlike method
        // entries, the type key runs to the end of the string with no trailing separator.
        int ndx0 = encodedField.indexOf(8);
        Class owner = resolveClass(Long.parseLong(
                                       encodedField.substring(0,ndx0),36));
        ndx0++;
        int ndx1 = encodedField.indexOf(8,ndx0);
        String name = encodedField.substring(ndx0,ndx1);
        ndx1++;
        Class type = resolveClass(Long.parseLong(encodedField.
                                      substring(ndx1),36));
        // Each step checks the fields declared by the current class, then fields reachable through
        // its interfaces, then moves to the superclass, so the nearest declaration wins.
        Class clazz = owner;
        while (true) {
            Field field = findDeclaredField(clazz,name,type);
            if (field != null) {
                cache[ndx] = field;
                return field;
            }
            Class[] clazzes = clazz.getInterfaces();
            if (clazzes != null) {
                for (int i = 0;i < clazzes.length;i++) {
                    field = findField(clazzes[i],name,type);
                    if (field != null) {
                        cache[ndx] = field;
                        return field;
                    }
                }
            }
            // Reaching java.lang.Object without a match throws, and the slot stays unresolved, so
            // a later call searches again.
            if (clazz.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName()).
                    append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(buffer.toString());
            }
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                // A null superclass is replaced by the class resolved from a fixed key, and the
                // walk goes on.
                clazz = resolveClass(275957114002553L);
            }
        }
    }

    private static Class resolveClass(long classNdx) {
        int ndx = decodeIndex(classNdx);
        Object clz = cache[ndx];
        if (!(clz instanceof String)) {
            return (Class)clz;
        }
        try {
            // The slot's decoded text is passed to Class.forName, and the loaded Class replaces
            // the String so the load happens only once per slot.
            Class cls = Class.forName(encodedNames[ndx]);
            cache[ndx] = cls;
            return cls;
        }
        catch (Exception e) {
            // Only the failure's message text is kept; the original exception is not attached as a
            // cause.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Checks the type's own fields first, then each interface depth-first, and returns the first
     * match or null.
     */
    private static Field findField(Class type, String fieldName,
                                   Class fieldType) {
        Field f = findDeclaredField(type,fieldName,fieldType);
        if (f != null) {
            return f;
        }
        Class[] intfs = type.getInterfaces();
        if (intfs != null) {
            for (int i = 0;i < intfs.length;i++) {
                if ((f = findField(intfs[i],
                                   fieldName,fieldType)) != null) {
                    // break keeps the match in f; if no interface matches, f holds the null from
                    // the last search.
                    break;
                }
            }
        }
        return f;
    }

    private static Field findDeclaredField(Class type, String fieldName,
                                           Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(fieldName)) {
                // The type must match by identity, so a field whose type is a subtype or supertype
                // is skipped.
                if (f.getType() == fieldType) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Searches in the same order as findField: own declared methods first, then each interface and
     * its superinterfaces depth-first.
     */
    private static Method findMethod(Class type, String methodName,
                                     Class returnType, int parameterCount,
                                     Class[] parameterTypes) {
        Method m = findDeclaredMethod(type,methodName,returnType,
                                      parameterCount,parameterTypes);
        if (m != null) {
            return m;
        }
        Class[] intfs = type.getInterfaces();
        if (intfs != null) {
            for (int i = 0;i < intfs.length;i++) {
                Method found = findMethod(intfs[i],methodName,returnType,
                                          parameterCount,parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class type, String methodName,
                                             Class returnType, int parameterCount,
                                             Class[] parameterTypes) {
        // The return type and every parameter type must match by identity; the first fitting
        // method in getDeclaredMethods order is returned.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] types = m.getParameterTypes();
                if (types.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        // Once all parameterCount types have matched, including when the count is
                        // zero, the method is returned.
                        if (i >= parameterCount) {
                            return m;
                        }
                        if (types[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    public Class getOwner() {
        return this.owner;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public String getFieldName() {
        // The name is kept by Defaults under this instance's handle, not in a field here, and
        // getField relies on it.
        return Defaults.gfn(this.handle);
    }

    public String getMemberName() {
        return this.memberName;
    }

    /**
     * Every typed getter and setter from here through setObjectArray forwards this instance's
     * handle and the target object, plus the value for setters, to its own Defaults method, and
     * returns that method's result as it is.
     */
    public boolean getBoolean(Object object) {
        return Defaults.v(this.handle,object);
    }

    public void setBoolean(Object object, boolean value) {
        Defaults.ll(this.handle,object,value);
    }

    public char getChar(Object object) {
        return Defaults.w(this.handle,object);
    }

    public void setChar(Object object, char value) {
        Defaults.mm(this.handle,object,value);
    }

    public int getInt(Object object) {
        return Defaults.y(this.handle,object);
    }

    public void setInt(Object object, int value) {
        Defaults.oo(this.handle,object,value);
    }

    public short getShort(Object object) {
        return Defaults.x(this.handle,object);
    }

    public void setShort(Object object, short value) {
        Defaults.nn(this.handle,object,value);
    }

    public long getLong(Object object) {
        return Defaults.z(this.handle,object);
    }

    public void setLong(Object object, long value) {
        Defaults.pp(this.handle,object,value);
    }

    public float getFloat(Object object) {
        return Defaults.aa(this.handle,object);
    }

    public void setFloat(Object object, float value) {
        Defaults.qq(this.handle,object,value);
    }

    public double getDouble(Object object) {
        return Defaults.bb(this.handle,object);
    }

    public void setDouble(Object object, double value) {
        Defaults.rr(this.handle,object,value);
    }

    public Object getObject(Object object) {
        return Defaults.cc(this.handle,object);
    }

    public void setObject(Object object, Object value) {
        Defaults.ss(this.handle,object,value);
    }

    public boolean[] getBooleanArray(Object object) {
        return Defaults.dd(this.handle,object);
    }

    public void setBooleanArray(Object object, boolean[] value) {
        Defaults.tt(this.handle,object,value);
    }

    public char[] getCharArray(Object object) {
        return Defaults.ee(this.handle,object);
    }

    public void setCharArray(Object object, char[] value) {
        Defaults.uu(this.handle,object,value);
    }

    public int[] getIntArray(Object object) {
        return Defaults.gg(this.handle,object);
    }

    public void setIntArray(Object object, int[] value) {
        Defaults.ww(this.handle,object,value);
    }

    public short[] getShortArray(Object object) {
        return Defaults.ff(this.handle,object);
    }

    public void setShortArray(Object object, short[] value) {
        Defaults.vv(this.handle,object,value);
    }

    public long[] getLongArray(Object object) {
        return Defaults.hh(this.handle,object);
    }

    public void setLongArray(Object object, long[] value) {
        Defaults.xx(this.handle,object,value);
    }

    public float[] getFloatArray(Object object) {
        return Defaults.ii(this.handle,object);
    }

    public void setFloatArray(Object object, float[] value) {
        Defaults.yy(this.handle,object,value);
    }

    public double[] getDoubleArray(Object object) {
        return Defaults.jj(this.handle,object);
    }

    public void setDoubleArray(Object object, double[] value) {
        Defaults.zz(this.handle,object,value);
    }

    public Object[] getObjectArray(Object object) {
        return Defaults.kk(this.handle,object);
    }

    public void setObjectArray(Object object, Object[] value) {
        Defaults.aaa(this.handle,object,value);
    }

    public static String[] getStrings() {
        return strings;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name,
                                      MethodType type) {
        // The site first targets the handle from cell 2, whose type matches dispatch, with lookup,
        // site, name and type bound in front and the call's own arguments gathered into an
        // Object[]. explicitCastArguments then adapts that handle back to the call's type.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                               MethodHandles.insertArguments(bootstrapHandle1()
                                   .asCollector(Object[].class,type.parameterCount()),
                                   0,lookup,site,name,type),type));
            return site;
        }
        catch (Exception e) {
            // Any failure is wrapped with the member name and call type in its message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").
                                       append(name).append(" : ").
                                       append(type.toString()).toString(),e);
        }
    }

    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site,
                                   String name, MethodType type, Object[] args) {
        try {
            // The last call argument is the packed long key that names the member to link.
            MethodHandle handle = resolveHandle(lookup,site,name,type,
                                                ((Long)args[args.length - 1]).longValue());
            // With the resolved handle installed, later calls on this site go straight to the
            // member without passing through dispatch again.
            site.setTarget(MethodHandles.explicitCastArguments(handle,type));
            // This first call still completes here, by spreading the collected arguments, trailing
            // key included, into the new handle.
            return (Object)handle.asSpreader(Object[].class,args.length).invoke(args);
        }
        catch (Throwable t) {
            // rethrow lets checked exceptions from the target leave unwrapped.
            throw rethrow(t);
        }
    }

    /*
     * The first character of the name selects the kind of handle: field
     * getter, setter, static getter or static setter, otherwise a virtual,
     * static or special method.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                                              MutableCallSite site, String name,
                                              MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // The four escaped characters tested here select field access; any other first
            // character means a method.
            if (kind != '\u00e9' && kind != '\u00fb' && kind != '\u00fc' && kind != '\u00cd') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(),
                                                              method.getParameterTypes());
                if (kind == '\u00d8') {
                    handle = lookup.findVirtual(declaringClass,methodName,methodType);
                }
                else if (kind == 'w') {
                    handle = lookup.findStatic(declaringClass,methodName,methodType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass,methodName,methodType,
                                                declaringClass);
                }
            }
            else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                // In order, the field kinds give an instance getter, an instance setter, a static
                // getter and, for the remaining kind, a static setter.
                if (kind == '\u00e9') {
                    handle = lookup.findGetter(declaringClass,fieldName,fieldType);
                }
                else if (kind == '\u00fb') {
                    handle = lookup.findSetter(declaringClass,fieldName,fieldType);
                }
                else if (kind == '\u00fc') {
                    handle = lookup.findStaticGetter(declaringClass,fieldName,fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass,fieldName,fieldType);
                }
            }
            // The call site type ends with the long key, so a long parameter is added in last
            // position and ignored by the member.
            return MethodHandles.dropArguments(handle,type.parameterCount() - 1,long.class);
        }
        catch (Exception e) {
            // The message names the exception class, the member found so far or " null " if none
            // was, and the original text; the original exception is not chained.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                .append(field != null ? field.toString()
                        : method != null ? method.toString() : " null ")
                .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, be thrown without
     * wrapping or a throws clause. The RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String stringSite(int string,long vector) {
        // On first use, builds the call site stored in cell 0 by running cell 1's bootstrap handle
        // with this class's lookup and the type from bootstrapType1. It then calls the site's
        // target with the two arguments.
        CallLinkage object = CallLinkage.cells.get(0);
        if (object == null)
            try {
                object = CallLinkage.keep(0,CallLinkage.
                                             site(bootstrapHandle0(),
                                                  MethodHandles.lookup(),"",
                                                  bootstrapType1()),null);
            }
            catch (LinkageError error) {
                // A linkage failure is stored in the cell, so every later call rethrows the same
                // error without retrying.
                object = CallLinkage.keep(0,null,error);
            }
        try {
            return (String)((CallSite)object.get()).getTarget().
                       invokeExact(string,vector);
        }
        catch (Throwable t) {
            // Exceptions from the target propagate unwrapped through pass.
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        // Cell 1 caches a static method handle in Invoker with the bootstrap shape from
        // bootstrapType0; it is looked up once and then shared.
        CallLinkage object = CallLinkage.cells.get(1);
        if (object == null)
            try {
                object = CallLinkage.keep(1,
                                          MethodHandles.lookup().
                                             findStatic(Invoker.class,"",
                                                        bootstrapType0()),
                                          null);
            }
            catch (ReflectiveOperationException exception) {
                // A reflective lookup failure is turned into the matching LinkageError before
                // being stored, so later calls throw that same error.
                object = CallLinkage.keep(1,null,CallLinkage.failure(exception));
            }
            catch (LinkageError error) {
                object = CallLinkage.keep(1,null,error);
            }
        return (MethodHandle)object.get();
    }

    /**
     * The shape of an invokedynamic bootstrap method: lookup, name and call type in, CallSite out.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class,
                                     MethodHandles.Lookup.class,String.class,
                                     MethodType.class);
    }

    /**
     * Type of the string call site, an int and a long in and a String out; CallLinkage.site checks
     * the built site against it.
     */
    private static MethodType bootstrapType1() {
        return MethodType.methodType(String.class,int.class,long.class);
    }

    private static MethodHandle bootstrapHandle1() {
        // Cell 2 holds the handle that bootstrap installs as a site's first target; its lookup
        // failures are cached the same way as cell 1's.
        CallLinkage object = CallLinkage.cells.get(2);
        if (object == null)
            try {
                object = CallLinkage.keep(2,
                                          MethodHandles.lookup().
                                             findStatic(Invoker.class,"",
                                                        bootstrapType2()),
                                          null);
            }
            catch (ReflectiveOperationException exception) {
                object = CallLinkage.keep(2,null,CallLinkage.failure(exception));
            }
            catch (LinkageError error) {
                object = CallLinkage.keep(2,null,error);
            }
        return (MethodHandle)object.get();
    }

    /**
     * Matches dispatch's parameters: lookup, site, name, call type and the collected arguments.
     */
    private static MethodType bootstrapType2() {
        return MethodType.methodType(Object.class,MethodHandles.Lookup.class,
                                     MutableCallSite.class,String.class,
                                     MethodType.class,Object[].class);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one for each index of
     * cells.
     */
    private final static class CallLinkage {

        /**
         * Index 0 holds the string call site, index 1 its bootstrap handle, and index 2 the first
         * target for sites built by bootstrap.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

        final Object        value;

        final LinkageError  error;

        CallLinkage(Object object,LinkageError error) {
            this.value = object;
            this.error = error;
        }

        static CallLinkage keep(int index,Object object,LinkageError error) {
            // compareAndSet from null makes the first stored cell win. The loser of a race gets
            // the winner's cell back, so every thread sees the same value or error.
            cells.compareAndSet(index,(CallLinkage)null,
                                new CallLinkage(object,error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every call rather than retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and checks that it produced a CallSite whose target type equals
         * args[2], the requested call type.
         */
        static Object site(MethodHandle handle,Object... args) {
            Object object;
            try {
                object = handle.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().
                           equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                // Errors pass through unchanged; anything else, including the two mismatch
                // exceptions above, is wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
            return object;
        }

        static Object constant(MethodHandle handle,Object... args) {
            Object object;
            try {
                // Requires a handle taking at least two arguments with a Lookup first, runs it,
                // and passes the result through an identity handle for the class in args[2], which
                // casts it to that class.
                if ((handle.type().parameterCount() < 2) ||
                        (handle.type().parameterType(0) !=
                         MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                object = MethodHandles.identity(
                             (Class)args[2]).
                         invoke(handle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                // As in site, any non-Error failure, including a failed cast, becomes a
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
            return object;
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error, with IncompatibleClassChangeError for any type not listed.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                                     exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(
                exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked-cast approach as rethrow, throwing t unchanged.
            throw (T)t;
        }
    }
}

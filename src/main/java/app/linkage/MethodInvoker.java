/*
 * Binds a named field or method of an owner class to a numeric handle id held by HandleRegistry,
 * and sends every typed invoke and construct call through that id. Binding happens in the
 * constructor, and its exceptions are recorded in the failed flag rather than thrown. resolveWith
 * can later rebind the handle under a name that a NameMapper chooses. The static side links call
 * sites lazily: bootstrap installs a collecting target on a MutableCallSite, and bootstrapInvoke
 * resolves a member from a packed long, caches it in the shared slot tables, installs a direct
 * handle as the new target and completes the call. Each slot of resolvedCache starts as a pending
 * String and is replaced by the resolved Class, Method or Field.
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

public class MethodInvoker {
    /**
     * Per-slot cache shared by class, method and field resolution. A String means the slot is
     * still pending; otherwise the slot holds the resolved Class, Method or Field. The kind stored
     * must match the resolver that reads the slot, or the cast in that resolver fails.
     */
    private static final Object[] resolvedCache = new Object[5];
    private final String memberName;
    private final String descriptor;
    /**
     * Decoded text for each slot, filled once by decodeIndex. A non-null entry makes later decodes
     * of that slot return at once.
     */
    private static final String[] encodedNames = new String[5];
    /**
     * Key for every bind and invoke call to HandleRegistry, taken from the static counter, so ids
     * run 1, 2, 3 in creation order.
     */
    private final int handleId;
    /**
     * Reported by hasFailed. It is cleared at the start of each bind and set when binding throws
     * or when the mapper returns no name.
     */
    private boolean failed;
    private final boolean strict;
    /**
     * Source of handle ids. The static initializer resets it to 0, so the first instance gets 1.
     */
    private static int nextId;
    private final Class owner;
    /**
     * One array shared by all instances. It is null after class initialization and is changed only
     * through setDispatchTable.
     */
    private static int[] dispatchTable;
    /**
     * Makes bind call bindField instead of bindMethod.
     */
    private final boolean fieldBinding;

    /**
     * Passes the owner class along with the id and the arguments; what gets built depends on the
     * entry the registry holds for this id.
     */
    public Object construct(Object ... args) {
        return HandleRegistry.construct(handleId, owner, args);
    }

    static {
        // Runs before nextId is reset. Both slot arrays already exist here because their
        // initializers come earlier in the class text.
        initTables();
        nextId = 0;
        setDispatchTable(null);
    }


    /**
     * Like every other invoke variant, this forwards the id, target and arguments unchanged; the
     * variant only fixes the result type the registry must return.
     */
    public int[] invokeIntArray(Object target, Object ... args) {
        return HandleRegistry.invokeIntArray(handleId, target, args);
    }

    public short[] invokeShortArray(Object target, Object ... args) {
        return HandleRegistry.invokeShortArray(handleId, target, args);
    }


    /**
     * Returns the exception unchanged, so throw unwrap(e) rethrows the original exception.
     */
    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }

    public void invokeVoid(Object target, Object ... args) {
        HandleRegistry.invokeVoid(handleId, target, args);
    }

    public short invokeShort(Object target, Object ... args) {
        return HandleRegistry.invokeShort(handleId, target, args);
    }

    public int invokeInt(Object target, Object ... args) {
        return HandleRegistry.invokeInt(handleId, target, args);
    }

    /**
     * Clears failed first so that a rebind starts clean, then registers the member with
     * HandleRegistry. Any Exception from the registry is caught and recorded in failed, so it does
     * not escape the constructor.
     */
    private void bind() {
        this.failed = false;
        try {
            if (this.fieldBinding) {
                HandleRegistry.bindField(this.handleId, this.owner, this.memberName, this.descriptor, this.strict);
            } else {
                HandleRegistry.bindMethod(this.handleId, this.owner, this.memberName, this.descriptor, this.strict);
            }
        } catch (Exception e) {
            this.failed = true;
        }
    }

    public long[] invokeLongArray(Object target, Object ... args) {
        return HandleRegistry.invokeLongArray(handleId, target, args);
    }



    /**
     * Matches only methods declared on cls itself. It compares the name, the exact return type and
     * each parameter type by identity, so a subtype or a boxed type does not match, and the first
     * match in getDeclaredMethods order wins. paramTypes must have at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class cls, String name,
                                             Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i1 = 0;
                    while (true) {
                        if (i1 >= paramCount) {
                            return method;
                        }
                        // A differing parameter ends this candidate, and the outer loop moves on
                        // to the next declared method.
                        if (parameterTypes[i1] != paramTypes[i1]) {

                            break;
                        }
                        ++i1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the next id before binding, so the registry entry is keyed by this instance's id.
     */
    public MethodInvoker(Class owner, String memberName,
                         boolean fieldBinding, boolean strict, String descriptor) {
        this.strict = strict;
        this.handleId = ++nextId;
        this.owner = owner;
        this.fieldBinding = fieldBinding;
        this.memberName = memberName;
        this.descriptor = descriptor;
        // bind reads every other final field, so this call must stay after all the assignments
        // above.
        this.bind();
    }

    public MethodInvoker(Class owner, String memberName,
                         boolean fieldBinding, boolean strict,
                         Class returnType, Class ... parameterTypes) {
        // Builds the descriptor from the return and parameter types with
        // DynamicLinker30.buildDescriptor, then defers to the constructor that takes a descriptor
        // string.
        this(owner, memberName, fieldBinding, strict, DynamicLinker30.buildDescriptor(returnType, parameterTypes));
    }

    public Object invokeAny(Object target, Object ... args) {
        return HandleRegistry.invokeAny(handleId, target, args);
    }

    /**
     * Receives every call argument collected into args, and the last argument must be a Long
     * holding the packed member reference. The resolved handle is cast to the call site type and
     * installed, so later calls go straight to the member. This first call is completed by
     * spreading args into the uncast handle. Any Throwable is rethrown unchecked and unwrapped.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,
                                          MutableCallSite callSite,
                                          String name, MethodType requestType,
                                          Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite,
                    name, requestType, ((Long)args[args.length-1]).longValue());
            MethodHandle casted = MethodHandles.explicitCastArguments(handle, requestType);
            callSite.setTarget(casted);
            // The resolved handle already accepts the trailing long, so spreading all args.length
            // values matches its arity.
            MethodHandle spread = handle.asSpreader(Object[].class, args.length);
            return (Object)spread.invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void setDispatchTable(int[] table) {
        MethodInvoker.dispatchTable = table;
    }

    /**
     * Searches the fields declared on cls, then each directly implemented interface, recursively
     * and in declaration order, and returns the first match on both name and type. Superclasses
     * are not searched here.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field field1 = findField(interfaces[i], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    public float invokeFloat(Object target, Object ... args) {
        return HandleRegistry.invokeFloat(handleId, target, args);
    }

    public boolean isStrict() {
        return this.strict;
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                                              MutableCallSite callSite,
                                              String name, MethodType type, long packed) {
        char c = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle = null;
        try {
            // Four first characters select a field accessor: 'D' a getter, 0xdc a setter, 'N' a
            // static getter and 0xc4 a static setter. The Field comes from the packed slot and
            // supplies the class, name and type for the lookup.
            if (c == 'D' || (int)c == 0xdc || c == 'N' || (int)c == 0xc4 ) {
                field = resolveField(packed);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (c == 'D') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if ((int)c == 0xdc) {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (c == 'N') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {

                method = resolveMethod(packed);
                Class declaringClass = method.getDeclaringClass();
                String name2 = method.getName();

                MethodType methodType = MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes());
                // In the method branch, 0xe3 looks up a virtual method and 0x4b a static one.
                // Every other character falls through to findSpecial, using the declaring class as
                // the special caller.
                if ((int) c == 0xe3) {
                    handle = lookup.findVirtual(declaringClass, name2, methodType);
                } else if ( (int) c == 0x4b) {
                    handle = lookup.findStatic(declaringClass, name2, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name2, methodType, declaringClass);
                }
            }
            // The request type ends with the packed long. Dropping a long parameter at that
            // position lets the member handle accept and ignore it, so its arity matches the
            // request.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member resolved so far (or " null " when
            // resolution itself failed) and the original text. The original exception is not kept
            // as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() :
                    (method != null ? method.toString() : " null ") )
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Works like findField but for methods: it checks methods declared on cls first, then each
     * interface depth-first. Superclasses are left to the caller.
     */
    private static Method findMethod(Class cls, String name,
                                     Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i1 = 0; i1 < interfaces.length; ++i1) {
                Method method1 = findMethod(interfaces[i1], name, returnType, paramCount, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    public String getOwnerName() {
        return HandleRegistry.getOwnerName(handleId);
    }

    public int getId() {
        return this.handleId;
    }

    /**
     * Returns the first field declared on cls with exactly this name and type; inherited fields
     * are not seen.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field2 : fields) {
            if (!field2.getName().equals(name) || field2.getType() != type)
                continue;
            return field2;
        }

        return null;
    }

    public boolean hasFailed() {
        return this.failed;
    }

    // Takes the slot from the upper bits and decodes its string once, using a key derived from the lower bits.
    private static int decodeIndex(long parameter) {
        // The top 18 bits give the slot. The unsigned shift keeps the index from being negative,
        // but it must be below 5 or the array access throws.
        int nameIdx = (int)(parameter >>> 0x2e);
        // Nothing is left to decode if the slot already has decoded text or already holds a
        // resolved non-String object.
        if (encodedNames[nameIdx] != null) {
            return nameIdx;
        }
        if (!(resolvedCache[nameIdx] instanceof String)) {
            return nameIdx;
        }
        // Bits 42 to 47 pick one of 64 cases. Cases 0 to 62 are listed, so only 63 reaches
        // default.
        int idx = (int) (parameter >>> 0x2a) & 0x3f;
        int n = 0;
        switch (idx) {
            case 1:
                n = 0;
                break;
            case 2:
                n = 45;
                break;
            case 3:
                n = 34;
                break;
            case 4:
                n = 56;
                break;
            case 5:
                n = 40;
                break;
            case 6:
                n = 37;
                break;
            case 7:
                n = 63;
                break;
            case 8:
                n = 20;
                break;
            case 9:
                n = 3;
                break;
            case 10:
                n = 44;
                break;
            case 11:
                n = 39;
                break;
            case 12:
                n = 5;
                break;
            case 13:
                n = 59;
                break;
            case 14:
                n = 41;
                break;
            case 15:
                n = 7;
                break;
            case 16:
                n = 61;
                break;
            case 17:
                n = 6;
                break;
            case 18:
                n = 11;
                break;
            case 19:
                n = 17;
                break;
            case 20:
                n = 22;
                break;
            case 21:
                n = 48;
                break;
            case 22:
                n = 25;
                break;
            case 23:
                n = 4;
                break;
            case 24:
                n = 53;
                break;
            case 25:
                n = 50;
                break;
            case 26:
                n = 33;
                break;
            case 27:
                n = 24;
                break;
            case 28:
                n = 58;
                break;
            case 29:
                n = 51;
                break;
            case 30:
                n = 15;
                break;
            case 31:
                n = 8;
                break;
            case 32:
                n = 55;
                break;
            case 33:
                n = 52;
                break;
            case 34:
                n = 13;
                break;
            case 35:
                n = 29;
                break;
            case 36:
                n = 46;
                break;
            case 37:
                n = 18;
                break;
            case 38:
                n = 23;
                break;
            case 39:
                n = 42;
                break;
            case 40:
                n = 60;
                break;
            case 41:
                n = 27;
                break;
            case 42:
                n = 54;
                break;
            case 43:
                n = 19;
                break;
            case 44:
                n = 38;
                break;
            case 45:
                n = 10;
                break;
            case 46:
                n = 49;
                break;
            case 47:
                n = 47;
                break;
            case 48:
                n = 43;
                break;
            case 49:
                n = 30;
                break;
            case 50:
                n = 57;
                break;
            case 51:
                n = 1;
                break;
            case 52:
                n = 36;
                break;
            case 53:
                n = 12;
                break;
            case 54:
                n = 9;
                break;
            case 55:
                n = 21;
                break;
            case 56:
                n = 32;
                break;
            case 57:
                n = 2;
                break;
            case 58:
                n = 16;
                break;
            case 59:
                n = 31;
                break;
            case 60:
                n = 35;
                break;
            case 61:
                n = 14;
                break;
            case 62:
                n = 28;
                break;
            case 0:
                n = 26;
                break;
            default:
                n = 62;
                break;
        }
        int shift = n;
        int[] bytes = new int[6];
        int shiftBase = bytes.length - 1;
        // Takes six 7-bit fields from the low 42 bits, highest first (bits 35 to 41 for i=0, down
        // to bits 0 to 6 for i=5). Each field is reduced by the shift modulo 128. For example, a
        // field of 10 with a shift of 20 gives -10, which wraps to 118.
        for (int i = 0; i < bytes.length; ++i) {
            int size = 7;
            int v10 = (int) (parameter >>> size * (shiftBase - i)) & 0x7f;
            int t = v10 - shift;
            if (t < 0) {
                t += 128;
            }
            bytes[i] = t;
        }
        char[] cs = ((String)resolvedCache[nameIdx]).toCharArray();
        // The key bytes repeat every six characters. A zero key byte stops the pass and leaves the
        // remaining characters as they were.
        for (int i = 0; i < cs.length; ++i) {
            int mask = bytes[i % bytes.length];
            if (mask == 0) {
                break;
            }
            cs[i] ^= mask;
        }
        // Later resolvers read this decoded text, while resolvedCache keeps its String until a
        // resolver replaces it with the resolved object.
        encodedNames[nameIdx] = String.valueOf(cs);
        return nameIdx;
    }

    public long invokeLong(Object target, Object ... args) {
        return HandleRegistry.invokeLong(handleId, target, args);
    }

    public double invokeDouble(Object target, Object ... args) {
        return HandleRegistry.invokeDouble(handleId, target, args);
    }

    public char invokeChar(Object target, Object ... args) {
        return HandleRegistry.invokeChar(handleId, target, args);
    }

    public String getDescriptor() {
        return this.descriptor;
    }

    public static int[] getDispatchTable() {
        return dispatchTable;
    }

    /**
     * Rebinds this handle under the name the mapper returns. A null mapper leaves everything as it
     * is. A null mapped name, or an exception from the rebind, sets failed. The same instance is
     * returned in every case, so calls can be chained.
     */
    public MethodInvoker resolveWith(NameMapper mapper) {
        try {
            if (mapper == null) {
                return this;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        // decodeString links its own call site the first time it is used, so this is where that
        // linking happens for this path.
        Application.log(decodeString(6245, 311443008768452L));
        // The mapper receives the descriptor, not memberName.
        String mappedName = mapper.map(this.descriptor);
        try {
            if (mappedName == null) {
                this.failed = true;
                return this;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        try {
            // Rebinds through bindMethod whatever fieldBinding says.
            HandleRegistry.bindMethod(this.handleId, this.owner, mappedName, this.descriptor, this.strict);
        } catch (Exception e) {
            this.failed = true;
        }
        return this;
    }

    public Object invokeObject(Object target, Object ... args) {
        return HandleRegistry.invokeObject(handleId, target, args);
    }

    public boolean invokeBoolean(Object target, Object ... args) {
        return HandleRegistry.invokeBoolean(handleId, target, args);
    }

    public byte invokeByte(Object target, Object ... args) {
        return HandleRegistry.invokeByte(handleId, target, args);
    }

    /**
     * Creates a call site of the requested type. Its first target collects all arguments into an
     * Object[] and prepends the lookup, the call site, the name and the type, which is the
     * parameter list bootstrapInvoke takes. Setup failures become a RuntimeException that carries
     * the name and type, with the original exception as its cause.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = collectorHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, name, type);
            // explicitCastArguments adapts the Object result and the collected parameters back to
            // the exact call site type, which setTarget requires.
            MethodHandle casted = MethodHandles.explicitCastArguments(handle, type);
            callSite.setTarget(casted);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append(" : ")
                    .append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
        return callSite;
    }

    public Object[] invokeObjectArray(Object target, Object ... args) {
        return HandleRegistry.invokeObjectArray(handleId, target, args);
    }

    public double[] invokeDoubleArray(Object target, Object ... args) {
        return HandleRegistry.invokeDoubleArray(handleId, target, args);
    }

    public void invokeNoResult(Object target, Object ... args) {
        HandleRegistry.invokeNoResult(handleId, target, args);
    }

    public float[] invokeFloatArray(Object target, Object ... args) {
        return HandleRegistry.invokeFloatArray(handleId, target, args);
    }

    /**
     * Slot 1 starts resolved to the int primitive class and already has decoded text, so
     * decodeIndex returns at once for it. The other four slots start as pending String values.
     */
    private static void initTables() {
        MethodInvoker.resolvedCache[0] = "";
        MethodInvoker.resolvedCache[1] = Integer.TYPE;
        MethodInvoker.encodedNames[1] = "java/lang/Integer";
        MethodInvoker.resolvedCache[2] = "";
        MethodInvoker.resolvedCache[3] = "";
        MethodInvoker.resolvedCache[4] = "";
    }

    /**
     * Expects the decoded slot text to be a base-36 declaring-class id, separator char 8, the
     * method name, a separator, then one base-36 class id per parameter and a final one for the
     * return type. The resolved Method is cached in the slot, so a second call returns without
     * parsing.
     */
    private static Method resolveMethod(long packed) {
        int slot = decodeIndex(packed);
        Object currentContainer = resolvedCache[slot];
        if (!(currentContainer instanceof String)) {
            return (Method) currentContainer;
        }
        String encoded = encodedNames[slot];
        int pos = 0;
        int next = encoded.indexOf(8, 0);
        long idPart = Long.parseLong(encoded.substring(pos, next), 36);
        // Each class id is itself a packed slot reference, resolved and cached through
        // resolveClass.
        Class declaringClass = resolveClass(idPart);
        ++next;
        pos = next;
        next = encoded.indexOf(8, pos);
        String name = encoded.substring(pos, next);
        ++next;
        pos = next;
        // Every type id after the name ends with a separator; the last one is the return type.
        int separators = -1;
        // For example, if the text after the name is P1, P2 and R, each followed by char 8, there
        // are three separators, so separators is 3 and paramCount is 2.
        int nameEnd = next - 1;
        do {
            ++separators;
        } while ((nameEnd = encoded.indexOf(8, ++nameEnd)) > -1);
        int paramCount = separators - 1;
        Class[] params = new Class[paramCount];
        Class returnType = null;
        for (int idx = 0; idx < separators; ++idx) {
            next = encoded.indexOf(8, next);
            idPart = Long.parseLong(encoded.substring(pos, next), 36);
            // Each id is resolved into returnType in turn. Only the last one stays there, while
            // the first paramCount are also copied into params.
            returnType = resolveClass(idPart);
            if (idx < paramCount) {
                params[idx] = returnType;
            }
            ++next;
            pos = next;
        }

        // First pass: methods declared on the class and on each superclass up to java.lang.Object.
        Class scan = declaringClass;
        while (true) {
            Method m;
            if ((m = findDeclaredMethod(scan, name, returnType, paramCount, params)) != null) {
                MethodInvoker.resolvedCache[slot] = m;
                return m;
            }
            if (!scan.getName().equals("java.lang.Object")) {
                if ((scan = scan.getSuperclass()) != null) continue;
                // If the chain reaches null before java.lang.Object, a fixed class id is resolved
                // and the first pass ends.
                idPart = 223109526456515L;
                resolveClass(idPart);
            }
            break;
        }
        // Second pass: the interfaces of each class on the same chain, searched recursively by
        // findMethod.
        scan = declaringClass;
        while (true) {
            Class[] interfaces;
            if ((interfaces = scan.getInterfaces()) != null) {
                for (int idx = 0; idx < interfaces.length; ++idx) {
                    Method m;
                    if ((m = findMethod(interfaces[idx], name, returnType, paramCount, params)) == null) continue;
                    MethodInvoker.resolvedCache[slot] = m;
                    return m;
                }
            }
            if (!scan.getName().equals("java.lang.Object")) {
                scan = scan.getSuperclass();
                if (scan != null) continue;
                // Here the class of the fixed id becomes the next class scanned, so its interfaces
                // and superclasses are searched as well.
                idPart = 223109526456515L;
                scan = resolveClass(idPart);
                continue;
            }
            break;
        }

        // Nothing matched. The message lists the declaring class, return type, name and parameter
        // types, and is thrown unchecked.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ');
        sb.append(returnType.getName()).append(' ').append(name).append('(');
        for (int idx = 0; idx < paramCount; ++idx) {
            sb.append(params[idx].getName());
            if (idx + 1 < paramCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Uses the same slot text layout as resolveMethod, but with only a declaring-class id, a name
     * and a field-type id. The type id runs to the end of the text with no trailing separator. One
     * walk checks declared fields, then interfaces, then moves to the superclass, and caches the
     * Field in the slot on success.
     */
    private static Field resolveField(long packed) {
        int slot = decodeIndex(packed);
        Object currentContainer = resolvedCache[slot];
        if (!(currentContainer instanceof String)) {
            return (Field) currentContainer;
        }
        String encoded = encodedNames[slot];
        int pos = 0;
        int next = encoded.indexOf(8, 0);
        long idPart = Long.parseLong(encoded.substring(pos, next), 36);
        Class declaringClass = resolveClass(idPart);
        ++next;
        pos = next;
        next = encoded.indexOf(8, pos);
        String name = encoded.substring(pos, next);
        ++next;
        pos = next;
        idPart = Long.parseLong(encoded.substring(pos), 36);
        Class fieldType = resolveClass(idPart);
        Class scan = declaringClass;
        do {
            Field f;
            if ((f = findDeclaredField(scan, name, fieldType)) != null) {
                MethodInvoker.resolvedCache[slot] = f;
                return f;
            }
            Class[] interfaces = scan.getInterfaces();
            if (interfaces != null) {
                for (int idx = 0; idx < interfaces.length; ++idx) {
                    if ((f = findField(interfaces[idx], name, fieldType)) == null) continue;
                    MethodInvoker.resolvedCache[slot] = f;
                    return f;
                }
            }
            if (!scan.getName().equals("java.lang.Object")) {
                scan = scan.getSuperclass();
                if (scan != null) continue;
                // As in resolveMethod, a chain that ends before java.lang.Object continues from
                // the class of a fixed id.
                idPart = 223109526456515L;
                scan = resolveClass(idPart);
                continue;
            }
            break;
        } while (true);
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ');
        sb.append(fieldType.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    public boolean[] invokeBooleanArray(Object target, Object ... args) {
        return HandleRegistry.invokeBooleanArray(handleId, target, args);
    }

    public char[] invokeCharArray(Object target, Object ... args) {
        return HandleRegistry.invokeCharArray(handleId, target, args);
    }

    /**
     * On first use, loads the class named by the decoded slot text with Class.forName and caches
     * the Class in the slot; later calls return the cached object. A load failure is rethrown as a
     * RuntimeException that carries only the message text.
     */
    private static Class resolveClass(long packed) {
        Class cls = null;
        int slot = decodeIndex(packed);
        Object currentContainer = resolvedCache[slot];
        try {
            if (currentContainer instanceof String) {
                cls = Class.forName(encodedNames[slot]);
                MethodInvoker.resolvedCache[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) currentContainer;
        return cls;
    }

    /**
     * The generic cast lets any Throwable, checked or not, leave a method that declares none. The
     * return type exists only so that callers can write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use, links cell 0 to a call site of type (int, long) returning String, built
     * through the bootstrap handle, then invokes its target with id and seed. A LinkageError
     * raised while linking is stored in the cell and rethrown on this call and every later one.
     */
    private static String decodeString(int id, long seed) {
        Linkage linked = Linkage.cells.get(0);
        try {
            if (linked == null) {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
        try {
            // invokeExact requires the int, long and String types to match the call site type
            // exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a static method handle of this class with the shape (Lookup, String,
     * MethodType) returning CallSite. A reflective failure is converted to the matching
     * LinkageError and cached, so every later call throws that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        try {
            if (linked == null) {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        MethodInvoker.class, "", bootstrapType()), null);
            }
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same caching as bootstrapHandle, using cell 2 and the shape that bootstrap's collecting
     * target needs.
     */
    private static MethodHandle collectorHandle() {
        Linkage linked = Linkage.cells.get(2);
        try {
            if (linked == null) {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(
                        MethodInvoker.class, "", invokeType()), null);
            }
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Write-once holder for either a linked value or the LinkageError raised while linking it,
     * stored in one of three cells shared by the static helpers.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result. A caller that lost a race gets the
            // winner's entry back, so all threads see one outcome.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap method and checks that it returned a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through unchanged; other Throwables
         * are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. It then
         * passes the bootstrap's result through identity on the class in arguments[2], which casts
         * the result to that type. Failures are handled the same way as in site.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object type = arguments[2];
                return MethodHandles.identity((Class<?>)type).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError of the matching kind. A LinkageError cause
         * is returned as it is. Otherwise illegal access, missing method and missing field get
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError, with
         * the cause (or the exception itself) attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

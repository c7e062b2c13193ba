/*
 * Resolves classes, fields and methods at run time from descriptors kept in two parallel five-slot
 * tables, and links them to call sites through MethodHandles. decodeEntry takes a slot from the
 * top bits of a long and XOR-decodes that slot's string once into classNames. resolveClass,
 * resolveField and resolveMethod then parse the decoded text and replace the String placeholder in
 * resolvedCache with the Class, Field or Method found, so each slot is worked out once. bootstrap
 * builds a MutableCallSite whose first target collects the call's arguments into a handle of
 * invokeLinked's type, which links the member, installs it as the new target and runs it. LinkCell
 * caches handles and call sites per index, together with any linkage error.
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

public class DynamicLinker3 {

    /**
     * While a slot is unresolved it holds a String, and once resolved it holds a Class, Field or
     * Method; "instanceof String" is the unresolved test used by decodeEntry and every resolve
     * method.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Parallel to resolvedCache: a non-null entry is the decoded descriptor for that slot, either
     * a class name for Class.forName or a '\b'-separated member descriptor, and being non-null is
     * how decodeEntry knows the slot needs no decoding.
     */
    private static final String[] classNames = new String[5];

    /**
     * Must run before any decodeEntry call, as the static initializer does. Slot 1 is filled with
     * int.class and given a classNames entry, so decodeEntry skips it and resolveClass returns it
     * at once; the other slots start as String placeholders.
     */
    private static void initTables() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * The unchecked generic cast lets any Throwable, checked ones included, escape undeclared and
     * unwrapped; the RuntimeException return type lets callers write "throw rethrow(e)" so the
     * compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decodes the slot, then on first use loads the class by Class.forName on the decoded name and
     * stores the Class over the placeholder; later calls skip the load and return the cached
     * Class.
     */
    private static Class resolveClass(long typeEncoded) {
        int classIndex = decodeEntry(typeEncoded);
        Object found = resolvedCache[classIndex];
        Class klass;
        try {
            if (found instanceof String) {
                klass = Class.forName(classNames[classIndex]);
                resolvedCache[classIndex] = klass;
                return klass;
            }
        } catch (Exception e) {
            // Only the exception's text survives; the original exception is not attached as a
            // cause.
            throw new RuntimeException(e.toString());
        }
        // Reached when the slot is already resolved, so it must hold a Class here for the cast to
        // succeed.
        klass = (Class) found;
        return klass;
    }

    /**
     * Depth-first search: klass's own declared methods first, then each superinterface in
     * getInterfaces order, recursing into their superinterfaces; the first match wins.
     * Superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class klass, String name, Class returnType, int parameterCount, Class[] classes) {
        Method findDeclaredMethod = findDeclaredMethod(klass, name, returnType, parameterCount, classes);
        if (findDeclaredMethod != null) {
            return findDeclaredMethod;
        }
        Class[] interfaces = klass.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int i = 0; i < interfaces.length; i++) {
            Method methodInHierarchy = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, classes);
            if (methodInHierarchy != null) {
                return methodInHierarchy;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInHierarchy: declared fields of klass, then each
     * superinterface recursively, first match returned.
     */
    private static Field findFieldInHierarchy(Class klass, String name, Class type) {
        Field findDeclaredField = findDeclaredField(klass, name, type);
        if (findDeclaredField != null) {
            return findDeclaredField;
        }
        Class[] interfaces = klass.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int i = 0; i < interfaces.length; i++) {
            Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, type);
            if (fieldInHierarchy != null) {
                return fieldInHierarchy;
            }
        }
        return null;
    }

    /**
     * Matches by name and exact type identity, so a field whose type is a subtype or supertype of
     * type does not match; any access level counts because getDeclaredFields is used.
     */
    private static Field findDeclaredField(Class klass, String name, Class type) {
        for (Field field : klass.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * A method matches only with the same name, the identical return type, the same parameter
     * count and each parameter type identical by ==. The first match in getDeclaredMethods order
     * is returned; with parameterCount 0 the inner loop returns on its first pass.
     */
    private static Method findDeclaredMethod(Class klass, String name, Class returnType, int parameterCount, Class[] classes) {
        for (Method method : klass.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        // A mismatch leaves only the inner loop; the for loop goes on to the next
                        // declared method.
                        if (parameterTypes[i] != classes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses the decoded descriptor, then walks from the owner up its superclass chain, checking
     * at each class its declared fields and then its interfaces recursively. The first match is
     * cached in the slot; reaching java.lang.Object with no match throws a RuntimeException naming
     * owner, type and field.
     */
    private static Field resolveField(long typeEncoded) {
        int lookupInClass = decodeEntry(typeEncoded);
        Object value = resolvedCache[lookupInClass];
        if (value instanceof String) {
            // descriptor: owner id, field name and type id separated by '\b', ids in base 36
            String fieldDesc = classNames[lookupInClass];
            // indexOf(8) finds the first '\b'. For a descriptor "X\bname\bY", nameLen is 1, then 2
            // after the increment, and nameEnd is 6, so the name is substring(2, 6). Each id is
            // parsed in base 36 and passed to resolveClass as an encoded value, so it names a slot
            // too.
            int nameLen = fieldDesc.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(fieldDesc.substring(0, nameLen), 36));
            nameLen++;
            int nameEnd = fieldDesc.indexOf(8, nameLen);
            String fieldName = fieldDesc.substring(nameLen, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(fieldDesc.substring(nameEnd), 36));
            Class classInHierarchy = declaringClass;
            while (true) {
                Field findDeclaredField = findDeclaredField(classInHierarchy, fieldName, fieldType);
                if (findDeclaredField != null) {
                    resolvedCache[lookupInClass] = findDeclaredField;
                    return findDeclaredField;
                }
                Class[] interfaces = classInHierarchy.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field findFieldInHierarchy = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (findFieldInHierarchy != null) {
                            resolvedCache[lookupInClass] = findFieldInHierarchy;
                            return findFieldInHierarchy;
                        }
                    }
                }
                // Object is checked like any other class before this test, so the failure is
                // thrown only after the whole chain has been searched.
                if (classInHierarchy.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(stringBuffer.toString());
                }
                // getSuperclass returns null for interfaces and primitive types, so the walk then
                // continues from the class stored under the fixed encoded entry rather than
                // stopping.
                classInHierarchy = classInHierarchy.getSuperclass();
                if (classInHierarchy == null) {
                    classInHierarchy = resolveClass(239864094804232L);
                }
            }
        }
        return (Field) value;
    }

    /**
     * Searches in two passes: first the declared methods of the owner and each superclass up to
     * Object, then the interfaces of each of those classes. A class method anywhere in the chain
     * thus wins over any interface method. The first match is cached; otherwise a RuntimeException
     * shows the full signature.
     */
    private static Method resolveMethod(long typeEncoded) {
        int lookupInClass = decodeEntry(typeEncoded);
        Object value = resolvedCache[lookupInClass];
        if (value instanceof String) {
            // descriptor: owner id and method name, then each parameter type id and the return type id,
            // every type id followed by '\b', ids in base 36
            String methodDesc = classNames[lookupInClass];
            // The owner id and name are split off as in resolveField; after the name come type
            // ids, each ended by '\b'.
            int nameLen = methodDesc.indexOf(8);
            Class methodclass = resolveClass(Long.parseLong(methodDesc.substring(0, nameLen), 36));
            nameLen++;
            int nameEnd = methodDesc.indexOf(8, nameLen);
            String name = methodDesc.substring(nameLen, nameEnd);
            // Counts the separators after the name's closing one. For "O\bm\bP\bR\b" the loop
            // finds the '\b' after P and after R, then -1, leaving typeCount 2 and parameterCount
            // 1.
            int typeCount = -1;
            int separator = nameEnd;
            do {
                typeCount++;
                separator++;
            } while ((separator = methodDesc.indexOf(8, separator)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every id is resolved in order; the earlier ones fill parameterTypes, and the value
            // left in returnType after the last pass is the final id, the return type.
            for (int i = 0; i < typeCount; i++) {
                int index = methodDesc.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(methodDesc.substring(start, index), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = index + 1;
            }
            Class classInHierarchy = methodclass;
            while (true) {
                Method findDeclaredMethod = findDeclaredMethod(classInHierarchy, name, returnType, parameterCount, parameterTypes);
                if (findDeclaredMethod != null) {
                    resolvedCache[lookupInClass] = findDeclaredMethod;
                    return findDeclaredMethod;
                }
                // Object's own methods have been checked on this pass, so the superclass walk ends
                // here.
                if (classInHierarchy.getName().equals("java.lang.Object")) {
                    break;
                }
                // With no superclass the fallback entry is resolved and the class walk ends; the
                // search moves on to interfaces.
                if ((classInHierarchy = classInHierarchy.getSuperclass()) == null) {
                    resolveClass(239864094804232L);
                    break;
                }
            }
            // Second pass: for the owner and each superclass, all superinterfaces are searched
            // depth-first through findMethodInHierarchy.
            Class classInHierarchy2 = methodclass;
            while (true) {
                Class[] interfaces;
                if ((interfaces = classInHierarchy2.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method methodInHierarchy = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (methodInHierarchy != null) {
                            resolvedCache[lookupInClass] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (classInHierarchy2.getName().equals("java.lang.Object")) {
                    break;
                }
                // As in resolveField, a missing superclass switches the walk to the class under
                // the fixed encoded entry.
                if ((classInHierarchy2 = classInHierarchy2.getSuperclass()) == null) {
                    classInHierarchy2 = resolveClass(239864094804232L);
                }
            }
            // Builds a message such as "NoSuchMethodException in Owner int m(int, long)", with
            // parameter names separated by ", ".
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(methodclass.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(name).append('(');
            int j = 0;
            while (j < parameterCount) {
                stringBuffer.append(parameterTypes[j].getName());
                if (++j < parameterCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) value;
    }

    /**
     * Creates a site of the requested type whose first target is the invoke handle, with all call
     * arguments collected into an Object[] and lookup, site, name and type bound in front, then
     * cast to the site's type. The first call runs the linking path; later calls use whatever
     * target that path installs.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type), type));
            return mutableCallSite;
        } catch (Exception e) {
            // Any exception while building the target is wrapped with the call name and type in
            // the message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static MethodHandle linkMember(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, long typeEncoded) {
        char c = name.charAt(0);
        Field resolveField = null;
        Method _method = null;
        try {
            MethodHandle result;
            if (c == '\u00fd' || c == '\u00fc' || c == 'p' || c == 'd') {
                resolveField = resolveField(typeEncoded);
                Class declaringClass = resolveField.getDeclaringClass();
                String fieldName = resolveField.getName();
                Class fieldType = resolveField.getType();
                if (c == '\u00fd') {
                    result = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (c == '\u00fc') {
                    result = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (c == 'p') {
                    result = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    result = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                _method = resolveMethod(typeEncoded);
                Class declaringClass2 = _method.getDeclaringClass();
                String methodName = _method.getName();
                MethodType methodType = MethodType.methodType(_method.getReturnType(), _method.getParameterTypes());
                if (c == '$') {
                    result = lookup.findVirtual(declaringClass2, methodName, methodType);
                } else if (c == 't') {
                    result = lookup.findStatic(declaringClass2, methodName, methodType);
                } else {
                    result = lookup.findSpecial(declaringClass2, methodName, methodType, declaringClass2);
                }
            }
            // Call sites pass the encoded long as an extra last argument; dropping a long
            // parameter at that position lets the member's handle take the site's full argument
            // list. A getter (Object)T for a site (Object,long) becomes (Object,long)T.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            // The message gives the exception class, the member resolved so far or " null ", and
            // the exception text; the exception itself is not kept as a cause.
            stringBuilder.append(e.getClass().getName()).append(" : ")
                    .append(resolveField != null ? resolveField.toString() : _method != null ? _method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Reads the encoded value from the last collected argument, which must be a boxed Long. It
     * links the member and sets it as the site's target before calling it, so later calls go
     * straight to the member; this first call is made by spreading the collected args.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle linkMember = linkMember(lookup, mutableCallSite, name, type, ((Long) args[args.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(linkMember, type));
            return (Object) linkMember.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Any Throwable, checked or not, propagates unchanged to the call site's caller.
            throw rethrow(e);
        }
    }

    /**
     * The leading parameters and the Object[] match invokeLinked's signature, the shape
     * bootstrap's insertArguments and asCollector expect.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Looks the handle up once and keeps it in cell 4. A lookup failure is stored as a
     * LinkageError, so every later call rethrows that same error instead of retrying.
     */
    private static MethodHandle invokeHandle() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, MethodHandles.lookup().findStatic(DynamicLinker3.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(4, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(4, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrap's signature: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Same once-only pattern as invokeHandle, kept in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (int, long) to String shape that the three constant call sites must have; LinkCell.site
     * checks each site's target against it.
     */
    private static MethodType constantType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The three constants are assigned only in the static initializer, after the tables are
     * filled.
     */
    public static final ClipPlayer constantB;

    public static final ClipPlayer constantA;

    public static final ClipPlayer constantC;

    /**
     * Cell 0 holds a call site built once through bootstrapHandle with constantType. invokeExact
     * needs exactly (int, long) String, which LinkCell.site has checked. A LinkageError while
     * building is cached and rethrown by cell.get() on each call.
     */
    private static String decodeConstantC(int idx, long key) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            // LinkCell.pass rethrows the failure unchanged, checked exceptions included.
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same as decodeConstantC, using its own call site in cell 2.
     */
    private static String decodeConstantB(int idx, long key) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same as decodeConstantC, using its own call site in cell 3.
     */
    private static String decodeConstantA(int idx, long key) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    static {
        // The tables are filled before anything reads them; the constants are then built in the
        // order C, B, A with consecutive indices and one shared key.
        initTables();
        constantC = new ClipPlayer(decodeConstantC(5629, 317590019374185L));
        constantB = new ClipPlayer(decodeConstantB(5630, 317590019374185L));
        constantA = new ClipPlayer(decodeConstantA(5631, 317590019374185L));
    }

    /**
     * Holds either a bound result or the LinkageError from producing it, never retried. Indices
     * used here: 0, 2 and 3 for constant sites, 1 for the bootstrap handle, 4 for the invoke
     * handle.
     */
    private static final class LinkCell {
        /**
         * Atomic slots let threads linking at the same time agree on a single cell per index.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);

        /**
         * compareAndSet stores only into an empty slot, so the first store wins; returning
         * cells.get hands a thread that lost the race the winner's cell, not its own.
         */
        static LinkCell keep(int cell, Object bound, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(bound, error));
            return cells.get(cell);
        }

        final Object bound;

        final LinkageError error;

        LinkCell(Object object, LinkageError error) {
            this.bound = object;
            this.error = error;
        }

        /**
         * A failed cell rethrows the same error instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return bound;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]; Errors pass through as they are, and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Needs a handle with at least two parameters whose first is a Lookup; the result is
         * passed through identity on args[2], which must be a Class, so it is cast to that type.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception is mapped to the
         * matching error: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            if (exception.getCause() instanceof LinkageError) {
                error = (LinkageError) exception.getCause();
            } else {
                error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                // The error's cause is the exception's own cause if it has one, otherwise the
                // exception itself.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
            }
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use by the cached call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    // Decrypts the descriptor stored at the entry's slot once, with a key derived from the encoded value.
    private static int decodeEntry(long typeEncoded) {
        // The slot is the top 18 bits of the value; any value below 2 to the power 46 gives slot
        // 0.
        int lookupInClass = (int) (typeEncoded >>> 46);
        // Already decoded, either by an earlier call or by initTables, so the slot is returned
        // unchanged.
        if (classNames[lookupInClass] != null) {
            return lookupInClass;
        }
        Object pathValue = resolvedCache[lookupInClass];
        // A slot that already holds a resolved object has nothing left to decode.
        if (!(pathValue instanceof String)) {
            return lookupInClass;
        }
        int rot;
        // Bits 42 to 47 select an offset from the fixed table below; selector 63 falls to the
        // default.
        int rotate = (int) (typeEncoded >>> 42 & 0x3fL);
        switch (rotate) {
            case 0:
                rot = 49;
                break;
            case 1:
                rot = 22;
                break;
            case 2:
                rot = 53;
                break;
            case 3:
                rot = 4;
                break;
            case 4:
                rot = 35;
                break;
            case 5:
                rot = 24;
                break;
            case 6:
                rot = 46;
                break;
            case 7:
                rot = 20;
                break;
            case 8:
                rot = 16;
                break;
            case 9:
                rot = 9;
                break;
            case 10:
                rot = 34;
                break;
            case 11:
                rot = 62;
                break;
            case 12:
                rot = 56;
                break;
            case 13:
                rot = 23;
                break;
            case 14:
                rot = 7;
                break;
            case 15:
                rot = 54;
                break;
            case 16:
                rot = 3;
                break;
            case 17:
                rot = 60;
                break;
            case 18:
                rot = 19;
                break;
            case 19:
                rot = 45;
                break;
            case 20:
                rot = 48;
                break;
            case 21:
                rot = 17;
                break;
            case 22:
                rot = 27;
                break;
            case 23:
                rot = 42;
                break;
            case 24:
                rot = 14;
                break;
            case 25:
                rot = 21;
                break;
            case 26:
                rot = 30;
                break;
            case 27:
                rot = 39;
                break;
            case 28:
                rot = 32;
                break;
            case 29:
                rot = 26;
                break;
            case 30:
                rot = 5;
                break;
            case 31:
                rot = 43;
                break;
            case 32:
                rot = 1;
                break;
            case 33:
                rot = 11;
                break;
            case 34:
                rot = 38;
                break;
            case 35:
                rot = 63;
                break;
            case 36:
                rot = 59;
                break;
            case 37:
                rot = 58;
                break;
            case 38:
                rot = 37;
                break;
            case 39:
                rot = 55;
                break;
            case 40:
                rot = 0;
                break;
            case 41:
                rot = 52;
                break;
            case 42:
                rot = 31;
                break;
            case 43:
                rot = 36;
                break;
            case 44:
                rot = 28;
                break;
            case 45:
                rot = 50;
                break;
            case 46:
                rot = 12;
                break;
            case 47:
                rot = 57;
                break;
            case 48:
                rot = 13;
                break;
            case 49:
                rot = 41;
                break;
            case 50:
                rot = 10;
                break;
            case 51:
                rot = 44;
                break;
            case 52:
                rot = 33;
                break;
            case 53:
                rot = 47;
                break;
            case 54:
                rot = 40;
                break;
            case 55:
                rot = 6;
                break;
            case 56:
                rot = 2;
                break;
            case 57:
                rot = 15;
                break;
            case 58:
                rot = 25;
                break;
            case 59:
                rot = 8;
                break;
            case 60:
                rot = 51;
                break;
            case 61:
                rot = 29;
                break;
            case 62:
                rot = 18;
                break;
            default:
                rot = 61;
                break;
        }
        // Six 7-bit groups are taken, the first from bits 35 to 41 and the last from bits 0 to 6,
        // and each has the offset subtracted mod 128; a group of 5 with offset 9 gives 5 - 9 = -4,
        // then 124.
        int[] keys = new int[6];
        for (int index = 0; index < 6; index++) {
            int offs = (int) (typeEncoded >>> 7 * (5 - index) & 0x7fL) - rot;
            if (offs < 0) {
                offs += 128;
            }
            keys[index] = offs;
        }
        char[] decrypted = ((String) pathValue).toCharArray();
        // Each char is XORed with the keys in turn, repeating every six chars. A zero key stops
        // decoding at that char and leaves the rest as stored; with keys 3, 0, ... only the first
        // char changes.
        for (int index = 0; index < decrypted.length; index++) {
            int key = keys[index % keys.length];
            if (key == 0) {
                break;
            }
            decrypted[index] ^= key;
        }
        // Only classNames gets the decoded text; the String placeholder stays in resolvedCache and
        // still marks the slot as unresolved.
        classNames[lookupInClass] = new String(decrypted);
        return lookupInClass;
    }

}

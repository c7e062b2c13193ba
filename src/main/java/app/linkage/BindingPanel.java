/*
 * Resolves classes, fields and methods from per-slot lookup specs, links call sites to them, and
 * builds a panel whose seven attached widgets get their texts through such call sites. The
 * constructor calls the site$ methods. On first use, each one creates a CallSite through the
 * static method that handle$0 finds, caches it in one cell of CallSiteLinker.cells, and invokes
 * its target with a tag and a long spec. bootstrap points a MutableCallSite at the handle from
 * handle$1, which is shaped like linkCall; that handle calls createHandle, retargets the site and
 * performs the first call. createHandle gets its member from resolveField or resolveMethod, which
 * rely on decodeIndex to fill names and then replace the slot's entry with the resolved member.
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

/**
 * All linking state below is static, so every instance shares the same slot tables and call-site
 * cells.
 */
public class BindingPanel extends Dispatcher4 {
    // Per slot: the decoded lookup spec
    private static final String[] names;
    // Per slot: the still encoded entry, later replaced by the resolved Class, Method or Field
    private static final Object[] entries = new Object[5];

    static {
        // names is allocated here because initTables writes names[1]. entries already exists,
        // since its initializer comes earlier in source order and static initializers run in that
        // order.
        names = new String[5];
        initTables();
    }

    /**
     * A String entry marks a slot that is not resolved yet. decodeIndex later derives that slot's
     * readable spec from the entry and stores it in names.
     */
    private static void initTables() {
        Object[] table = entries;
        table[0] = "";
        // Slot 1 holds the primitive int class itself and already has a names entry. So
        // decodeIndex returns at once and resolveClass hands back Integer.TYPE without calling
        // Class.forName, which does not load primitive types.
        table[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Scans only the fields declared directly on class_, whatever their access, and matches on
     * name plus exact type identity. A field whose type is a subtype or boxed counterpart of
     * fieldType does not match. Returns null when nothing matches, leaving the walk over
     * supertypes to the callers.
     */
    private static Field findDeclaredField(Class class_, String fieldName, Class fieldType) {
        Field[] fields = class_.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the Class for a class token. decodeIndex picks the slot and makes sure names holds
     * its spec. While the entry is still a String, the spec is loaded with Class.forName and the
     * Class replaces the entry, so later calls return the cached object.
     */
    private static Class resolveClass(long token) {
        int cacheIndex = decodeIndex(token);
        Object cache = entries[cacheIndex];
        if (cache instanceof String) {
            try {
                Class resolved = Class.forName(names[cacheIndex]);
                entries[cacheIndex] = resolved;
                return resolved;
            } catch (Exception exception) {
                // The thrown RuntimeException carries only exception.toString(), for example a
                // ClassNotFoundException message, and has no cause set.
                throw new RuntimeException(exception.toString());
            }
        }
        Class class_ = (Class) cache;
        return class_;
    }

    /**
     * Depth-first search: the class's own declared fields first, then each direct interface in
     * declaration order, recursing into that interface's superinterfaces before trying the next
     * one. Null means no match anywhere in that tree.
     */
    private static Field findInterfaceField(Class class_, String fieldName, Class fieldType) {
        Field resolved = findDeclaredField(class_, fieldName, fieldType);
        if (resolved != null) {
            return resolved;
        }
        Class[] interfaces = class_.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int i = 0; i < interfaces.length; i++) {
            resolved = findInterfaceField(interfaces[i], fieldName, fieldType);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Returns the Field for a field token, resolving it on first use and caching it in the slot.
     * The search runs from the owner up the superclass chain, checking the declared fields and
     * then the interfaces at each level. Once java.lang.Object has been searched without a match,
     * it throws a RuntimeException naming owner, type and field.
     */
    private static Field resolveField(long token) {
        int cacheIndex = decodeIndex(token);
        Object cache = entries[cacheIndex];
        if (cache instanceof String) {
            String spec = names[cacheIndex];
            // Parts of a spec are separated by the char with code 8. A field spec is ownerToken,
            // separator, fieldName, separator, fieldTypeToken, with no separator after the last
            // part. A spec with no separator gives -1 here, and substring then throws.
            int separator1 = spec.indexOf(8);
            // Tokens are written in base 36, so the text "1z" yields 1 * 36 + 35 = 71. The owner
            // and field type are then resolved through their own slots, which may derive and load
            // them first.
            long ownerToken = Long.parseLong(spec.substring(0, separator1), 36);
            Class owner = resolveClass(ownerToken);
            int fieldNameStart = separator1 + 1;
            int separator2 = spec.indexOf(8, fieldNameStart);
            String fieldName = spec.substring(fieldNameStart, separator2);
            int fieldTypeStart = separator2 + 1;
            long fieldTypeToken = Long.parseLong(spec.substring(fieldTypeStart), 36);
            Class fieldType = resolveClass(fieldTypeToken);
            Class class_ = owner;
            // Each level checks declared fields and then its whole interface tree before moving on
            // to the superclass. So a match on a nearer interface wins over one on a farther
            // superclass.
            while (true) {
                Field resolved = findDeclaredField(class_, fieldName, fieldType);
                if (resolved != null) {
                    entries[cacheIndex] = resolved;
                    return resolved;
                }
                Class[] interfaces = class_.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        resolved = findInterfaceField(interfaces[i], fieldName, fieldType);
                        if (resolved != null) {
                            entries[cacheIndex] = resolved;
                            return resolved;
                        }
                    }
                }
                // This check comes after Object itself has been searched, so Object's own fields
                // are still tried before the lookup fails.
                if (class_.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                    message.append(fieldType.getName()).append(' ');
                    message.append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                class_ = class_.getSuperclass();
                // a type without superclass continues with the class stored under this fixed token
                if (class_ == null) {
                    class_ = resolveClass(257814294917672L);
                }
            }
        }
        // A resolved slot skips all parsing, so each field spec is parsed once per slot unless
        // threads race on first use.
        Field field = (Field) cache;
        return field;
    }

    /**
     * Method type (Lookup, String, MethodType) returning CallSite. This is bootstrap's shape and
     * the type handle$0 looks up.
     */
    private static MethodType type$0() {
        Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * Method type (int, long) returning String. Every site$ call site must have exactly this type,
     * because CallSiteLinker.site checks it and invokeExact relies on it.
     */
    private static MethodType type$1() {
        Class[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Method type (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which
     * is the shape of linkCall; handle$1 uses it.
     */
    private static MethodType type$2() {
        Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Looks up, once, a static method of BindingPanel with type type$0, and stores the handle or
     * the converted linkage failure in cell 1. Later calls reuse that cell, so a failed lookup is
     * rethrown by get() each time instead of being retried.
     */
    private static MethodHandle handle$0() {
        CallSiteLinker siteResult = CallSiteLinker.cells.get(1);
        if (siteResult == null) {
            try {
                Class declaringClass = BindingPanel.class;
                String methodName = "";
                MethodType methodType = type$0();
                MethodHandle handle = MethodHandles.lookup().findStatic(declaringClass, methodName, methodType);
                // keep only installs into an empty cell. If another thread stored cell 1 first,
                // that thread's result is returned and this one is dropped.
                siteResult = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures become the matching LinkageError via failure(); for example,
                // NoSuchMethodException becomes NoSuchMethodError.
                siteResult = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            } catch (LinkageError error) {
                siteResult = CallSiteLinker.keep(1, null, error);
            }
        }
        Object result = siteResult.get();
        return (MethodHandle) result;
    }

    /**
     * Same caching as handle$0, but in cell 17 and for type type$2. bootstrap uses this handle as
     * the first target of every MutableCallSite it creates.
     */
    private static MethodHandle handle$1() {
        CallSiteLinker siteResult = CallSiteLinker.cells.get(17);
        if (siteResult == null) {
            try {
                Class declaringClass = BindingPanel.class;
                String methodName = "";
                MethodType methodType = type$2();
                MethodHandle handle = MethodHandles.lookup().findStatic(declaringClass, methodName, methodType);
                siteResult = CallSiteLinker.keep(17, handle, null);
            } catch (ReflectiveOperationException exception) {
                siteResult = CallSiteLinker.keep(17, null, CallSiteLinker.failure(exception));
            } catch (LinkageError error) {
                siteResult = CallSiteLinker.keep(17, null, error);
            }
        }
        Object result = siteResult.get();
        return (MethodHandle) result;
    }

    /**
     * Returns a String from the call site held in cell 0. On first use, the site is made by
     * invoking handle$0's method with this class's lookup, the name and type$1. A LinkageError
     * raised while doing so is kept in the cell instead.
     */
    private static String site$0(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                // CallSiteLinker.site rejects a result that is not a CallSite, or whose target
                // type differs from type$1, as a BootstrapMethodError. That is a LinkageError, so
                // it is caught here and cached.
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // getTarget is read on every call, so a retarget done by linkCall during the first
            // call is seen by the next one. A cached LinkageError is thrown by get() inside this
            // try.
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            // invokeExact needs the call's static types to equal the target's type exactly: int
            // and long in, String out. The cast and the typed arguments provide that.
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            // pass throws the caught throwable as it is, so checked exceptions and errors from the
            // target reach the caller unwrapped. The throw statement only lets the method end
            // without a return.
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Same flow as site$0, using cell 2.
     */
    private static String site$1(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Depth-first method search over class_ and its interface tree, matching through
     * findDeclaredMethod. The first match, in interface declaration order, wins; null means none.
     */
    private static Method findInterfaceMethod(Class class_, String methodName, Class returnType, int argumentCount, Class[] argumentTypes) {
        Method resolved = findDeclaredMethod(class_, methodName, returnType, argumentCount, argumentTypes);
        if (resolved != null) {
            return resolved;
        }
        Class[] interfaces = class_.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int i = 0; i < interfaces.length; i++) {
            resolved = findInterfaceMethod(interfaces[i], methodName, returnType, argumentCount, argumentTypes);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Same flow as site$0, using cell 3.
     */
    private static String site$2(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Matches declared methods by name, exact return type and exact parameter types in order. A
     * method whose parameters are supertypes of the wanted ones does not match. argumentTypes must
     * hold at least argumentCount entries.
     */
    private static Method findDeclaredMethod(Class class_, String methodName, Class returnType, int argumentCount, Class[] argumentTypes) {
        Method[] methods = class_.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == argumentCount) {
                    boolean matches = true;
                    int i = 0;
                    // The loop stops at the first differing parameter. With argumentCount 0, a
                    // zero-parameter method with matching name and return type matches at once.
                    while (true) {
                        if (i >= argumentCount) {
                            break;
                        } else if (parameterTypes[i] != argumentTypes[i]) {
                            matches = false;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same flow as site$0, using cell 4.
     */
    private static String site$3(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Same flow as site$0, using cell 5.
     */
    private static String site$4(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Returns the Method for a method token, resolving and caching it on first use. A spec is
     * ownerToken, separator, methodName, separator, then each parameter type token and finally the
     * return type token, each followed by a separator. Declared methods up the superclass chain
     * are searched first, then interface trees up the same chain. If neither search matches, a
     * RuntimeException describing the wanted signature is thrown.
     */
    private static Method resolveMethod(long token) {
        int cacheIndex = decodeIndex(token);
        Object cache = entries[cacheIndex];
        if (cache instanceof String) {
            String spec = names[cacheIndex];
            int separator1 = spec.indexOf(8);
            long ownerToken = Long.parseLong(spec.substring(0, separator1), 36);
            Class owner = resolveClass(ownerToken);
            int parameterStart = separator1 + 1;
            int separator2 = spec.indexOf(8, parameterStart);
            String methodName = spec.substring(parameterStart, separator2);
            // Counts the separators after the method name, which equals the number of type tokens.
            // For two parameter tokens plus a return token, three searches succeed and the fourth
            // returns -1, leaving count at 3.
            int count = -1;
            int position = separator2;
            do {
                count++;
                position++;
                position = spec.indexOf(8, position);
            } while (position > -1);
            // the last listed type is the return type, the ones before it are the parameters
            int parameterCount = count - 1;
            // With count 3, parameterCount is 2. A spec holding only the return token gives
            // parameterCount 0 and an empty array.
            Class[] argumentTypes = new Class[parameterCount];
            Class returnType = null;
            int scanPosition = separator2 + 1;
            for (int i = 0; i < count; i++) {
                int tokenStart = spec.indexOf(8, scanPosition);
                long typeToken = Long.parseLong(spec.substring(scanPosition, tokenStart), 36);
                // returnType is overwritten on each pass, so after the loop it holds the last
                // token's class. The earlier classes are also stored as parameter types.
                returnType = resolveClass(typeToken);
                if (i < parameterCount) {
                    argumentTypes[i] = returnType;
                }
                scanPosition = tokenStart + 1;
            }
            // declared methods along the superclass chain are searched before any interface
            Class class_ = owner;
            while (true) {
                Method resolved = findDeclaredMethod(class_, methodName, returnType, parameterCount, argumentTypes);
                if (resolved != null) {
                    entries[cacheIndex] = resolved;
                    return resolved;
                }
                if (class_.getName().equals("java.lang.Object")) {
                    break;
                }
                // When a type has no superclass, the class under the fixed token is resolved,
                // filling its slot, and the declared-method search ends.
                if ((class_ = class_.getSuperclass()) == null) {
                    resolveClass(257814294917672L);
                    break;
                }
            }
            // Second pass: for the owner and then each superclass, the interface trees are
            // searched depth first. A match among declared methods in the first pass is returned
            // before any interface is tried.
            Class interfaceOwner = owner;
            while (true) {
                Class[] interfaces = interfaceOwner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method resolved = findInterfaceMethod(interfaces[i], methodName, returnType, parameterCount, argumentTypes);
                        if (resolved != null) {
                            entries[cacheIndex] = resolved;
                            return resolved;
                        }
                    }
                }
                // This check comes after Object's interfaces have been searched, and it ends the
                // walk.
                if (interfaceOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                // a type without superclass continues with the class stored under this fixed token
                if ((interfaceOwner = interfaceOwner.getSuperclass()) == null) {
                    interfaceOwner = resolveClass(257814294917672L);
                }
            }
            // The message lists owner, return type, name and parameter types, such as
            // "NoSuchMethodException in a.B int run(int, long)" for two parameters. The comma is
            // only added between names.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            message.append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < parameterCount; i++) {
                message.append(argumentTypes[i].getName());
                if (i + 1 < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        Method method = (Method) cache;
        return method;
    }

    /**
     * Same flow as site$0, using cell 6.
     */
    private static String site$5(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Same flow as site$0, using cell 7.
     */
    private static String site$6(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(7, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Same flow as site$0, using cell 8.
     */
    private static String site$7(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(8, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Same flow as site$0, using cell 9.
     */
    private static String site$8(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(9, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Same flow as site$0, using cell 10.
     */
    private static String site$9(int returnTag, long spec) {
        CallSiteLinker cell = CallSiteLinker.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(10, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) cell.get()).getTarget();
            String result = (String) bound.invokeExact(returnTag, spec);
            return result;
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Creates a MutableCallSite whose first target gathers all call arguments into an Object[]. It
     * then calls the handle from handle$1 with the lookup, the site itself, the name and the type
     * in front. This lets the first invocation link the real member and retarget this same site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // For type (int, long)String, asCollector packs 2 arguments and insertArguments binds
            // the 4 leading values, leaving (Object, Object)Object. explicitCastArguments then
            // adapts that by boxing the int and long and casting the result to String.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle$1().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callSite, name, type}), type));
            return callSite;
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            // The message joins the name and the type, and the exception is kept as cause.
            throw new RuntimeException(builder.append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), exception);
        }
    }

    // The top bits of a token select the slot; on first use the slot's entry is XOR-decoded with a key taken from the token.
    private static int decodeIndex(long token) {
        // The bits from 46 upward give the slot, so 3L << 46 selects slot 3. The index must be
        // below 5, the length of both arrays.
        int index = (int) (token >>> 46);
        // A non-null names entry marks a slot whose spec has already been derived, so it is not
        // processed again.
        if (names[index] != null) {
            return index;
        }
        Object cache = entries[index];
        // An entry that is already a resolved object, like slot 1, has nothing to derive.
        if (!(cache instanceof String)) {
            return index;
        }
        int key;
        // Bits 42 to 47 form a selector from 0 to 63 that picks the key. Selector 63 falls to the
        // default branch.
        switch ((int) ((token >>> 42) & 63)) {
            case 0:
                key = 47;
                break;
            case 1:
                key = 23;
                break;
            case 2:
                key = 27;
                break;
            case 3:
                key = 12;
                break;
            case 4:
                key = 59;
                break;
            case 5:
                key = 63;
                break;
            case 6:
                key = 29;
                break;
            case 7:
                key = 43;
                break;
            case 8:
                key = 55;
                break;
            case 9:
                key = 42;
                break;
            case 10:
                key = 25;
                break;
            case 11:
                key = 38;
                break;
            case 12:
                key = 19;
                break;
            case 13:
                key = 35;
                break;
            case 14:
                key = 26;
                break;
            case 15:
                key = 53;
                break;
            case 16:
                key = 13;
                break;
            case 17:
                key = 60;
                break;
            case 18:
                key = 10;
                break;
            case 19:
                key = 61;
                break;
            case 20:
                key = 28;
                break;
            case 21:
                key = 21;
                break;
            case 22:
                key = 34;
                break;
            case 23:
                key = 3;
                break;
            case 24:
                key = 41;
                break;
            case 25:
                key = 54;
                break;
            case 26:
                key = 37;
                break;
            case 27:
                key = 40;
                break;
            case 28:
                key = 4;
                break;
            case 29:
                key = 14;
                break;
            case 30:
                key = 50;
                break;
            case 31:
                key = 2;
                break;
            case 32:
                key = 30;
                break;
            case 33:
                key = 62;
                break;
            case 34:
                key = 15;
                break;
            case 35:
                key = 31;
                break;
            case 36:
                key = 46;
                break;
            case 37:
                key = 6;
                break;
            case 38:
                key = 32;
                break;
            case 39:
                key = 58;
                break;
            case 40:
                key = 11;
                break;
            case 41:
                key = 18;
                break;
            case 42:
                key = 7;
                break;
            case 43:
                key = 39;
                break;
            case 44:
                key = 49;
                break;
            case 45:
                key = 16;
                break;
            case 46:
                key = 57;
                break;
            case 47:
                key = 0;
                break;
            case 48:
                key = 44;
                break;
            case 49:
                key = 52;
                break;
            case 50:
                key = 17;
                break;
            case 51:
                key = 22;
                break;
            case 52:
                key = 48;
                break;
            case 53:
                key = 24;
                break;
            case 54:
                key = 33;
                break;
            case 55:
                key = 8;
                break;
            case 56:
                key = 1;
                break;
            case 57:
                key = 9;
                break;
            case 58:
                key = 5;
                break;
            case 59:
                key = 20;
                break;
            case 60:
                key = 45;
                break;
            case 61:
                key = 56;
                break;
            case 62:
                key = 36;
                break;
            default:
                key = 51;
                break;
        }
        char[] chars = ((String) cache).toCharArray();
        // Six mask values come from six 7-bit groups of the token. The group for i = 0 starts at
        // bit 35, and the group for i = 5 starts at bit 0.
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // The key is subtracted modulo 128: a group of 10 with a key of 47 gives -37, which is
            // raised to 91.
            int value = (((int) ((token >>> ((7 * (5 - i)) & 127))) & 127) - key);
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        // Chars are XORed with the mask values in rotation, so the seventh char reuses the first
        // value. The first zero mask value met ends the loop, leaving that char and all later ones
        // unchanged.
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            if (value == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ value);
        }
        // Only names changes here. entries keeps its String, so resolveClass, resolveField and
        // resolveMethod still see the slot as unresolved.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Links a call site on its first invocation. The trailing argument, which must be a Long, is
     * the member token; createHandle turns it into a handle, the site is retargeted to that
     * handle, and the current call is forwarded with the same arguments.
     */
    private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle source = createHandle(lookup, callSite, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            // explicitCastArguments adapts the handle to the site's declared type. Later calls
            // then go straight to the member without coming back here.
            callSite.setTarget(MethodHandles.explicitCastArguments(source, type));
            // The collected arguments are spread back into positions. invoke adapts the boxed
            // values, and the result goes back as Object to the collector that bootstrap set up.
            return source.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrow$ throws the caught throwable unchanged, so the caller sees the target's own
            // exception.
            throw rethrow$(thrown);
        }
    }

    /**
     * Builds a handle for the member named by token, with the first char of callKind selecting the
     * kind. Four chars select a field getter, setter, static getter or static setter. For methods,
     * 'r' gives a virtual handle, 'î' a static one, and any other char a special handle with the
     * declaring class as caller. Access is checked against the supplied lookup.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup class_, MutableCallSite callSite, String callKind, MethodType methodType, long token) {
        MethodHandle methodHandle = null;
        char kind = callKind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (kind == 'ò' || kind == 'Æ' || kind == 'Á' || kind == 'â') {
                field = resolveField(token);
                // The handle targets the class where the field was actually found, which may be a
                // superclass or interface of the spec's owner.
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'ò') {
                    methodHandle = class_.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'Æ') {
                    methodHandle = class_.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'Á') {
                    methodHandle = class_.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    methodHandle = class_.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(token);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                // The type is rebuilt from the resolved Method, so the lookup uses the declared
                // signature rather than the call site's type.
                MethodType implementationType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'r') {
                    methodHandle = class_.findVirtual(declaringClass, methodName, implementationType);
                } else if (kind == 'î') {
                    methodHandle = class_.findStatic(declaringClass, methodName, implementationType);
                } else {
                    methodHandle = class_.findSpecial(declaringClass, methodName, implementationType, declaringClass);
                }
            }
            // Inserts an ignored long parameter at the call site's last position. A member taking
            // (A, B) becomes a handle taking (A, B, long), and the token argument is discarded.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            // The message names the exception class, the member if one was resolved, and the
            // exception text. A failure inside resolveField or resolveMethod leaves both members
            // null, so " null " is printed.
            if (field != null) {
                builder.append(exception.getClass().getName()).append(" : ").append(field.toString()).append(" : ").append(exception.toString());
            } else if (method != null) {
                builder.append(exception.getClass().getName()).append(" : ").append(method.toString()).append(" : ").append(exception.toString());
            } else {
                builder.append(exception.getClass().getName()).append(" : ").append(" null ").append(" : ").append(exception.toString());
            }
            // No cause is attached, so only the text of the original exception is kept.
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Same flow as site$0, using cell 11. site$11 to site$15 likewise use cells 12 to 16, while
     * cells 1 and 17 belong to handle$0 and handle$1.
     */
    private static String site$10(int returnTag, long spec) {
        CallSiteLinker site = CallSiteLinker.cells.get(11);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(11, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(11, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            return (String) target.invokeExact(returnTag, spec);
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    private static String site$11(int returnTag, long spec) {
        CallSiteLinker site = CallSiteLinker.cells.get(12);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(12, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(12, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            return (String) target.invokeExact(returnTag, spec);
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    private static String site$12(int returnTag, long spec) {
        CallSiteLinker site = CallSiteLinker.cells.get(13);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(13, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(13, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            return (String) target.invokeExact(returnTag, spec);
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    private static String site$13(int returnTag, long spec) {
        CallSiteLinker site = CallSiteLinker.cells.get(14);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(14, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(14, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            return (String) target.invokeExact(returnTag, spec);
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    private static String site$14(int returnTag, long spec) {
        CallSiteLinker site = CallSiteLinker.cells.get(15);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(15, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(15, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            return (String) target.invokeExact(returnTag, spec);
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    private static String site$15(int returnTag, long spec) {
        CallSiteLinker site = CallSiteLinker.cells.get(16);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(16, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(16, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            return (String) target.invokeExact(returnTag, spec);
        } catch (Throwable exception) {
            throw CallSiteLinker.pass(exception);
        }
    }

    /**
     * Passes module index 4 to the superclass, then attaches four GroupLayout and three
     * ListBinding widgets, three at the bottom and the rest at the right. Each text comes from a
     * site$ call with its own tag from 5 to 20 and the same long spec. The texts are therefore
     * fetched while the constructor runs, and any linking failure propagates out of it.
     */
    public BindingPanel() {
        super(ModuleInfo.forIndex(4));
        attach(new GroupLayout(Preferences.overlayModule, new ObjectAccessor(this, LabelWidget.class), site$0(5, 334057597931466L), "", true).withSide(Side2.RIGHT));
        // Arguments are evaluated left to right, so site$3 and site$4 run before site$1 and site$2
        // supply the texts for withTexts.
        attach(new ListBinding(Preferences.getModule(ReflectiveBridge6.class), site$3(6, 334057597931466L), site$4(7, 334057597931466L), false).withTexts(site$1(8, 334057597931466L), site$2(9, 334057597931466L)).withSide(Side2.RIGHT));
        attach(new GroupLayout(Preferences.getModule(ReflectiveBridge6.class), new ModelAccessor(this, LayoutPanel3.class), site$5(10, 334057597931466L), site$6(11, 334057597931466L), false).withSide(Side2.BOTTOM));
        attach(new GroupLayout(Preferences.getModule(ReflectiveBridge6.class), new ValueAccessor2(this, ItemOverlay.class), site$7(12, 334057597931466L), site$8(13, 334057597931466L), false).withSide(Side2.BOTTOM));
        attach(new GroupLayout(Preferences.getModule(ReflectiveBridge6.class), new ItemAccessor(this, ItemOverlay.class), site$9(14, 334057597931466L), site$10(15, 334057597931466L), false).withSide(Side2.BOTTOM));
        // This binding and the next one receive what getValues() and getPool() return, in place of
        // the module itself.
        attach(new ListBinding(Preferences.getModule(ReflectiveBridge6.class).getConfig().getValues(), site$11(16, 334057597931466L), "", true).withSide(Side2.RIGHT));
        attach(new ListBinding(Preferences.getModule(ReflectiveBridge6.class).getPool(), site$14(17, 334057597931466L), site$15(18, 334057597931466L), false).withTexts(site$12(19, 334057597931466L), site$13(20, 334057597931466L)).withSide(Side2.RIGHT));
    }

    /**
     * Throws value as it is. The generic T lets a checked throwable pass without a throws clause,
     * and the RuntimeException return type only lets callers write throw rethrow$(...).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable value) throws T {
        throw (T) value;
    }

    /**
     * An immutable cell holding either a linked value or the LinkageError raised while producing
     * it. cells keeps one such cell per slot, 0 to 17, each filled once.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        /**
         * Requires a dispatcher with at least two parameters whose first is a Lookup, and invokes
         * it with methodArgs. The result passes through an identity handle for the class in
         * methodArgs[2], which casts it to that class. Errors pass through, and other throwables
         * become a BootstrapMethodError.
         */
        static Object constant(MethodHandle dispatcher, Object... methodArgs) {
            try {
                if (dispatcher.type().parameterCount() < 2 || dispatcher.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle handle = MethodHandles.identity((Class) methodArgs[2]);
                    return handle.invoke(dispatcher.invokeWithArguments(methodArgs));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. An existing LinkageError cause
         * is returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to the matching error, and anything else maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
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

                // The new error's cause is the exception's own cause when there is one, and
                // otherwise the exception itself.
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        /**
         * The same unchecked throw as rethrow$, used by the site$ methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

        /**
         * Each call on a failed cell throws the same stored error object again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * compareAndSet installs a new cell only while the slot is empty. The slot is then read
         * back, so every racing caller gets the single cell that won.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * Calls the factory with factoryArgs, which must hold the expected MethodType at index 2.
         * The result is accepted only if it is a CallSite whose target has exactly that type.
         * Errors propagate unchanged, and other throwables become a BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... factoryArgs) {
            try {
                Object raw = factory.invokeWithArguments(factoryArgs);
                if (!(raw instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite linked = (CallSite) raw;
                    if (!linked.getTarget().type().equals(factoryArgs[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return linked;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Callers pass either a value with a null error or a null value with an error, so get()
         * tells them apart by the error field alone.
         */
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    }
}

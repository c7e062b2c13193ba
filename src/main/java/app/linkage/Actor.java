/*
 * A panel that sets fixed layout options in its constructor and gets its label text by calling a
 * lazily built invokedynamic-style call site. siteString builds that call site once through the
 * bootstrap handle and caches it, with the bootstrap and dispatch handles, in a shared three-cell
 * array. The first call on the site goes through invokeLinked. That method resolves a field or
 * method from a packed long through a table of slots, installs a direct handle as the site's new
 * target, and runs it. Each slot starts as encoded text and is replaced by the Class, Method or
 * Field it resolves to, and the decoded text is cached in names.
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

public class Actor extends BasePanel {
    /**
     * Holds one lazily computed value or the LinkageError raised while computing it, so a cell
     * records either success or failure.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds the call site, cell 1 the bootstrap handle and cell 2 the invokeLinked
         * handle, matching the indices used by siteString, bootstrapHandle and invokeLinkedHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads race, each returns
            // whichever Linkage landed first and the loser's result is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every later get, so a failed resolution is never
            // retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals arguments[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as is. IllegalAccess, NoSuchMethod and NoSuchField map to their matching
         * errors, and anything else maps to IncompatibleClassChangeError. Each later if overwrites
         * the default.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
            // The new error's cause is the original's cause if there is one, else the exception
            // itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * The unchecked cast lets a checked throwable escape without a throws clause. The return
         * type lets callers write "throw pass(t)" so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Each entry is either encoded text (a String) or, once looked up, the Class, Method or Field
     * it resolves to, stored back in place.
     */
    private static final Object[] slots = new Object[5];
    /**
     * A non-null entry marks the slot at the same index as already decoded.
     */
    private static final String[] names = new String[5];

    static {
        // The table must be filled before any lookup, since every resolver reads slots and names.
        initTable();
    }

    // Resolves the slot index from the packed reference; the slot's string is XOR-decoded once and cached in names.
    private static int decodeIndex(long encodedRef) {
        // The slot index is the packed value's bits 46 and up, and it must be below the table
        // length of 5.
        int index = (int) (encodedRef >>> 46);
        // Text that is already decoded is returned without redoing the work.
        if (names[index] != null) return index;
        Object entry = slots[index];
        // Slots already resolved to a Class, Method or Field need no decoding.
        if (!(entry instanceof String)) return index;

        // A selector of 63 matches no case and keeps this default key.
        int controlKey = 6;
        // The 6-bit selector in bits 42 to 47 picks the key that is subtracted from every fragment
        // below.
        switch ((int) ((encodedRef >>> 42) & 0x3F)) {
            case 0:
                controlKey = 53;
                break;
            case 1:
                controlKey = 32;
                break;
            case 2:
                controlKey = 26;
                break;
            case 3:
                controlKey = 40;
                break;
            case 4:
                controlKey = 54;
                break;
            case 5:
                controlKey = 39;
                break;
            case 6:
                controlKey = 55;
                break;
            case 7:
                controlKey = 47;
                break;
            case 8:
                controlKey = 25;
                break;
            case 9:
                controlKey = 20;
                break;
            case 10:
                controlKey = 21;
                break;
            case 11:
                controlKey = 52;
                break;
            case 12:
                controlKey = 50;
                break;
            case 13:
                controlKey = 28;
                break;
            case 14:
                controlKey = 23;
                break;
            case 15:
                controlKey = 56;
                break;
            case 16:
                controlKey = 15;
                break;
            case 17:
                controlKey = 45;
                break;
            case 18:
                controlKey = 44;
                break;
            case 19:
                controlKey = 48;
                break;
            case 20:
                controlKey = 37;
                break;
            case 21:
                controlKey = 60;
                break;
            case 22:
                controlKey = 35;
                break;
            case 23:
                controlKey = 9;
                break;
            case 24:
                controlKey = 2;
                break;
            case 25:
                controlKey = 3;
                break;
            case 26:
                controlKey = 17;
                break;
            case 27:
                controlKey = 46;
                break;
            case 28:
                controlKey = 22;
                break;
            case 29:
                controlKey = 61;
                break;
            case 30:
                controlKey = 29;
                break;
            case 31:
                controlKey = 62;
                break;
            case 32:
                controlKey = 31;
                break;
            case 33:
                controlKey = 18;
                break;
            case 34:
                controlKey = 10;
                break;
            case 35:
                controlKey = 33;
                break;
            case 36:
                controlKey = 51;
                break;
            case 37:
                controlKey = 19;
                break;
            case 38:
                controlKey = 42;
                break;
            case 39:
                controlKey = 0;
                break;
            case 40:
                controlKey = 27;
                break;
            case 41:
                controlKey = 34;
                break;
            case 42:
                controlKey = 1;
                break;
            case 43:
                controlKey = 5;
                break;
            case 44:
                controlKey = 41;
                break;
            case 45:
                controlKey = 11;
                break;
            case 46:
                controlKey = 49;
                break;
            case 47:
                controlKey = 57;
                break;
            case 48:
                controlKey = 43;
                break;
            case 49:
                controlKey = 14;
                break;
            case 50:
                controlKey = 8;
                break;
            case 51:
                controlKey = 58;
                break;
            case 52:
                controlKey = 36;
                break;
            case 53:
                controlKey = 38;
                break;
            case 54:
                controlKey = 7;
                break;
            case 55:
                controlKey = 16;
                break;
            case 56:
                controlKey = 59;
                break;
            case 57:
                controlKey = 24;
                break;
            case 58:
                controlKey = 4;
                break;
            case 59:
                controlKey = 63;
                break;
            case 60:
                controlKey = 13;
                break;
            case 61:
                controlKey = 12;
                break;
            case 62:
                controlKey = 30;
                break;
        }

        int[] fragments = new int[6];
        for (int i = 0; i < fragments.length; i++) {
            // Fragment i is read from bit 7*(5-i) upward, so fragment 0 is bits 35 to 41 and
            // fragment 5 is bits 0 to 6.
            int value = (int) ((encodedRef >>> (7 * (5 - i))) & 0x7F) - controlKey;
            // This wraps the difference back into 0..127. For example, fragment 10 with key 20
            // gives -10, which becomes 118.
            if (value < 0) value += 128;
            fragments[i] = value;
        }

        char[] name = ((String) entry).toCharArray();
        for (int i = 0; i < name.length; i++) {
            // Fragments repeat every six characters, so character 7 uses fragment 1.
            int value = fragments[i % fragments.length];
            // A zero fragment ends decoding, leaving that character and all later ones as stored.
            if (value == 0) break;
            name[i] = (char) (name[i] ^ value);
        }
        // The slot keeps its raw text until classFor, methodFor or fieldFor replaces it with the
        // resolved object.
        names[index] = new String(name);
        return index;
    }

    /**
     * Resolves a packed reference to a Class, loading it by its decoded name on first use and
     * caching it in the slot. Any failure becomes a RuntimeException that carries only the message
     * text, not the original as its cause.
     */
    private static Class classFor(long encodedRef) {
        int index = decodeIndex(encodedRef);
        Object entry = slots[index];
        try {
            if (entry instanceof String) {
                entry = Class.forName(names[index]);
                slots[index] = entry;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    /**
     * Checks the class's own declared methods, then each superinterface depth-first in
     * getInterfaces order, and returns the first match. Superclasses are not visited here.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) return method;

        Class[] itfs = clazz.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
                method = findMethod(itfs[i], name, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }
        return null;
    }

    /**
     * A match needs an equal name, the identical return type (no subtypes) and identical parameter
     * types in order. The first such method in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != returnType) continue;

            Class[] methodParamTypes = method.getParameterTypes();
            if (methodParamTypes.length != paramCount) continue;
            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (methodParamTypes[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (!match) continue;
            return method;
        }
        return null;
    }


    /**
     * Same search as findMethod, for fields: the class's own declared fields first, then
     * superinterfaces depth-first.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) return field;

        Class[] intf = clazz.getInterfaces();
        if (intf != null) {
            for (int i = 0; i < intf.length; i++) {
                field = findField(intf[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    /**
     * A match needs an equal name and exactly the given type.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) continue;
            if (field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * The decoded text holds an owner reference in base 36, '\b', the method name, '\b', then
     * class references each followed by '\b'. The last reference is the return type. Each
     * reference is itself a packed long resolved through classFor. The result is cached in the
     * slot.
     */
    private static Method methodFor(long encodedRef) {
        int index = decodeIndex(encodedRef);
        Object entry = slots[index];
        if (entry instanceof String) {
            String text = names[index];
            int next = text.indexOf('\b');
            Class ownerClass = classFor(Long.parseLong(text.substring(0, next), 36));
            next++;
            int end = text.indexOf('\b', next);
            String methodName = text.substring(next, end);

            // This counts the '\b' separators after the name, one per reference including the
            // return type. For "o\bname\bp\br\b", the count runs 0, 1, 2 and stops when indexOf
            // returns -1, giving 2.
            int paramCount = -1;
            int count = end;
            do {
                paramCount++;
                count++;
            } while ((count = text.indexOf('\b', count)) > -1);
            // One fewer than the count, since the last reference is the return type. In the
            // example above that leaves one parameter.
            Class[] paramTypes = new Class[paramCount - 1];
            // The last class id in the list is the return type.
            Class returnClass = null;

            next = end + 1;
            for (int i = 0; i < paramCount; i++) {
                end = text.indexOf('\b', next);
                // Every reference is resolved, and the value left after the loop is the last one,
                // the return type.
                returnClass = classFor(Long.parseLong(text.substring(next, end), 36));
                if (i < paramTypes.length) paramTypes[i] = returnClass;
                next = end + 1;
            }

            Class clazz = ownerClass;
            // First pass: walk the owner and its superclasses up to Object, checking declared
            // methods only.
            while (true) {
                Method method = findDeclaredMethod(clazz, methodName, returnClass, paramTypes.length, paramTypes);
                if (method != null) {
                    slots[index] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                // When getSuperclass returns null, a fixed slot reference is resolved and this
                // first walk stops.
                if (clazz != null) continue;
                classFor(223113005726120L);
                break;
            }

            // Second pass: check the interfaces of the owner and of each superclass, each searched
            // with its superinterfaces.
            clazz = ownerClass;
            while (true) {
                Class[] intf = clazz.getInterfaces();
                if (intf != null) {
                    for (int i = 0; i < intf.length; i++) {
                        Method method = findMethod(intf[i], methodName, returnClass, paramTypes.length, paramTypes);
                        if (method != null) {
                            slots[index] = method;
                            return method;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz != null) continue;
                // Here the fixed reference's class becomes the next class walked.
                clazz = classFor(223113005726120L);
            }

            // Neither pass found a match, so the message names the owner, return type, method name
            // and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
                    .append(returnClass.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramTypes.length; i++) {
                sb.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) entry;
    }

    /**
     * The text holds the owner reference, '\b', the field name, '\b', and the field type
     * reference, which runs to the end of the text. At each class on the walk, declared fields are
     * checked before interfaces, then the walk moves to the superclass.
     */
    private static Field fieldFor(long encodedRef) {
        int index = decodeIndex(encodedRef);
        Object entry = slots[index];
        if (entry instanceof String) {
            String text = names[index];
            int next = text.indexOf('\b');
            Class ownerClass = classFor(Long.parseLong(text.substring(0, next), 36));
            next++;
            int end = text.indexOf('\b', next);
            String fieldName = text.substring(next, end);
            next = end + 1;
            Class fieldClass = classFor(Long.parseLong(text.substring(next), 36));

            Class clazz = ownerClass;
            while (true) {
                Field field = findDeclaredField(clazz, fieldName, fieldClass);
                if (field != null) {
                    slots[index] = field;
                    return field;
                }
                Class[] intf = clazz.getInterfaces();
                if (intf != null) {
                    for (int i = 0; i < intf.length; i++) {
                        field = findField(intf[i], fieldName, fieldClass);
                        if (field != null) {
                            slots[index] = field;
                            return field;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz != null) continue;
                clazz = classFor(223113005726120L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
                    .append(fieldClass.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) entry;
    }

    /**
     * The first character of mode picks the handle. 0xdd is an instance getter, 'w' an instance
     * setter, 0xa5 a static getter and 'e' a static setter. For methods, 0xc7 is virtual, '$' is
     * static and any other value is special with the owner as caller. Access checks use the
     * caller's lookup passed in from bootstrap.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String mode,
            MethodType callSiteType, long encodedRef) {
        char opcode = mode.charAt(0);
        MethodHandle mh;
        Method method = null;
        Field field = null;
        try {
            if (opcode == 0xdd || opcode == 'w' || opcode == 0xa5 || opcode == 'e') {
                field = fieldFor(encodedRef);
                Class ownerCls = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldCls = field.getType();
                if (opcode == 0xdd) mh = lookup.findGetter(ownerCls, fieldName, fieldCls);
                else if (opcode == 'w') mh = lookup.findSetter(ownerCls, fieldName, fieldCls);
                else if (opcode == 0xa5) mh = lookup.findStaticGetter(ownerCls, fieldName, fieldCls);
                else mh = lookup.findStaticSetter(ownerCls, fieldName, fieldCls);
            } else {
                method = methodFor(encodedRef);
                Class ownerCls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == 0xc7) mh = lookup.findVirtual(ownerCls, methodName, mt);
                else if (opcode == '$') mh = lookup.findStatic(ownerCls, methodName, mt);
                else mh = lookup.findSpecial(ownerCls, methodName, mt, ownerCls);
            }
            // This adds an ignored long at the last position, matching the packed reference the
            // call site passes last. For a site typed (int,long)String and a static method
            // (int)String, the handle becomes (int,long)String.
            return MethodHandles.dropArguments(mh, callSiteType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member resolved so far (or " null ") and
            // the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Looks up the static dispatch method of invokeLinkedType once, caching the handle or its
     * mapped failure in cell 2.
     */
    private static MethodHandle invokeLinkedHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(
                        Actor.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Runs on the first call of a linked site. asCollector delivers the call's arguments boxed in
     * args, with the packed reference last as a Long.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite callSite, String mode,
            MethodType callSiteType, Object[] args) {
        try {
            MethodHandle dispatch = resolveHandle(caller, callSite, mode, callSiteType,
                    (Long) args[args.length - 1]);
            // The target is replaced before invoking, so the next call skips resolution even if
            // this invocation throws. explicitCastArguments adapts the handle to the site's exact
            // type.
            callSite.setTarget(MethodHandles.explicitCastArguments(dispatch, callSiteType));
            // The spreader unpacks every element, including the trailing long that the resolved
            // handle discards.
            return (Object) dispatch.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable error) {
            // Rethrows the original throwable unwrapped, checked or not.
            throw rethrow(error);
        }
    }

    /**
     * Same unchecked-rethrow pattern as Linkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Matches invokeLinked: four values bound by bootstrap, then the collected argument array.
     */
    private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        });
    }

    /**
     * Slot 1 starts resolved to int.class with its names entry preset, so decodeIndex returns it
     * at once and classFor returns int.class.
     */
    private static void initTable() {
        slots[0] = "~5#";
        slots[1] = int.class;
        names[1] = "java/lang/Integer";
        slots[2] = "";
        slots[3] = "";
        slots[4] = "";
    }

    /**
     * Builds a MutableCallSite whose first target binds lookup, site, mode and type in front of a
     * collector that boxes the call's arguments. For (int,long)String, asCollector yields six
     * parameters, insertArguments leaves (Object,Object)Object, and the cast adapts that back to
     * (int,long)String.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String mode, MethodType callSiteType) {
        MutableCallSite callSite = new MutableCallSite(callSiteType);
        try {
            MethodHandle dispatcher = invokeLinkedHandle()
                    .asCollector(Object[].class, callSiteType.parameterCount());
            MethodHandle linked = MethodHandles.insertArguments(dispatcher, 0,
                    lookup, callSite, mode, callSiteType);
            callSite.setTarget(MethodHandles.explicitCastArguments(linked, callSiteType));
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ")
                    .append(mode).append(" : ").append(callSiteType.toString()).toString(), ex);
        }
    }

    /**
     * Looks up the bootstrap method once, caching the handle or its mapped failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        Actor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches bootstrap: lookup, mode string and call-site type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * The first call builds the call site with mode '$' (a static method in resolveHandle) and
     * caches it in cell 0. The target installed by the first invocation serves all later calls,
     * which drop encodedRef unread.
     */
    private static String siteString(int callSiteIndex, long encodedRef) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bm = bootstrapHandle();
                MethodHandles.Lookup callerLookup = MethodHandles.lookup();
                CallSite cs = (CallSite) Linkage.site(bm, callerLookup, "$",
                        callSiteType());
                linkage = Linkage.keep(0, cs, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite cs = (CallSite) linkage.get();
            // invokeExact needs exactly (int,long)String here, matching callSiteType, or it throws
            // WrongMethodTypeException.
            return (String) cs.getTarget().invokeExact(callSiteIndex, encodedRef);
        } catch (Throwable t) {
            // Throwables from the target propagate unwrapped.
            throw Linkage.pass(t);
        }
    }

    /**
     * The int is passed through to the resolved method. The long is the packed reference, which
     * resolveHandle drops.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Returned by getWeight. It starts at 0 and nothing in this class changes it.
     */
    double weight = 0.0;

    public Actor() {
        super(100d, 0d);
        setResizable(false);
        setPadding(24d);
        setAnchor(Anchor.OUTSIDE);
        // The first run of this line triggers bootstrap and member resolution, so any linkage
        // failure surfaces from the constructor.
        getLabel().setText(siteString(561, 325071825072333L));
        setLimit(100d);
        setClosable(false);
    }

    @Override
    public void initContent() {

    }

    @Override
    public void paint() {

    }

    @Override
    public void onEvent(UiEvent event) {

    }

    @Override
    public void step() {

    }

    @Override
    public double getLimit() {
        // Returns the constant 100, the same value the constructor passes to setLimit, without
        // reading any stored state.
        return 100;
    }

    @Override
    public double getWeight() {
        // Reports the weight field, which is 0 unless changed from outside this class.
        return weight;
    }
}

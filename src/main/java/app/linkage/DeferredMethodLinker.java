/*
 * Combines an execute action, which fills a ProgressAnimator module with panels for the context
 * entry's settings and then starts and lays it out, with a static linker that turns packed long
 * keys into classes, methods, fields and method handles. A key's top bits pick a slot shared by
 * decodedStrings and resolvedCache. The slot's stored text is unmasked once, then parsed and
 * looked up by reflection, and the resulting Class, Method or Field replaces the text in
 * resolvedCache. bootstrapCallSite gives each call site a first target that gathers its arguments
 * into a looked-up static bootstrap handle. bootstrapInvoke then resolves the real member handle,
 * installs it on the site and makes the first call. Linkage keeps three write-once cells for
 * lazily built handles and call sites.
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
 * The constructor fills both final fields; execute reads context for its settings, enabled flag
 * and title, and owner for the label it enables.
 */
class DeferredMethodLinker implements Paintable {
    /**
     * Holds the unmasked text per slot; a null entry means the slot has not been decoded yet.
     */
    private static final String[] decodedStrings;
    /**
     * Starts with stored text (a String) per slot and is overwritten with the resolved Class,
     * Method or Field; code tests instanceof String to tell unresolved slots from resolved ones.
     */
    private static final Object[] resolvedCache;

    static {
        // Both arrays have five slots, so a slot index taken from a key must lie in 0..4 or the
        // access throws ArrayIndexOutOfBoundsException.
        decodedStrings = new String[5];
        resolvedCache = new Object[5];
        // Must run after both arrays exist, since it writes into them.
        initCache();
    }

    // Decodes the XOR-encoded entry selected by the top bits of the key and returns its index.
    private static int decodeStringIndex(long encoded) {
        // The slot index is the key's top 18 bits, bits 46 to 63, and is never negative after the
        // unsigned shift.
        int index = (int)(encoded >>> 46);
        // A slot already decoded, or one whose cache entry is no longer text, returns at once, so
        // repeated calls for the same slot do no work.
        if (decodedStrings[index] != null) return index;
        if (!(resolvedCache[index] instanceof String)) return index;
        char[] chars;
        int base;
        // Bits 42 to 47 choose one of 64 bases through this fixed table; the value 63 falls to the
        // default branch.
        switch((int)(encoded >>> 42 & 0x3f)) {
        case 0:
            base = 31; break;
        case 1:
            base = 8; break;
        case 2:
            base = 13; break;
        case 3:
            base = 61; break;
        case 4:
            base = 55; break;
        case 5:
            base = 26; break;
        case 6:
            base = 30; break;
        case 7:
            base = 18; break;
        case 8:
            base = 57; break;
        case 9:
            base = 21; break;
        case 10:
            base = 10; break;
        case 11:
            base = 27; break;
        case 12:
            base = 20; break;
        case 13:
            base = 63; break;
        case 14:
            base = 43; break;
        case 15:
            base = 51; break;
        case 16:
            base = 48; break;
        case 17:
            base = 45; break;
        case 18:
            base = 4; break;
        case 19:
            base = 29; break;
        case 20:
            base = 52; break;
        case 21:
            base = 58; break;
        case 22:
            base = 60; break;
        case 23:
            base = 34; break;
        case 24:
            base = 33; break;
        case 25:
            base = 35; break;
        case 26:
            base = 22; break;
        case 27:
            base = 59; break;
        case 28:
            base = 54; break;
        case 29:
            base = 16; break;
        case 30:
            base = 14; break;
        case 31:
            base = 23; break;
        case 32:
            base = 56; break;
        case 33:
            base = 28; break;
        case 34:
            base = 24; break;
        case 35:
            base = 46; break;
        case 36:
            base = 41; break;
        case 37:
            base = 38; break;
        case 38:
            base = 25; break;
        case 39:
            base = 3; break;
        case 40:
            base = 19; break;
        case 41:
            base = 0; break;
        case 42:
            base = 1; break;
        case 43:
            base = 37; break;
        case 44:
            base = 7; break;
        case 45:
            base = 15; break;
        case 46:
            base = 12; break;
        case 47:
            base = 2; break;
        case 48:
            base = 36; break;
        case 49:
            base = 49; break;
        case 50:
            base = 5; break;
        case 51:
            base = 6; break;
        case 52:
            base = 62; break;
        case 53:
            base = 11; break;
        case 54:
            base = 42; break;
        case 55:
            base = 17; break;
        case 56:
            base = 9; break;
        case 57:
            base = 39; break;
        case 58:
            base = 32; break;
        case 59:
            base = 47; break;
        case 60:
            base = 40; break;
        case 61:
            base = 50; break;
        case 62:
            base = 44; break;
        default:
            base = 53; break;
        }
        // Bits 0 to 41 hold six 7-bit groups, highest first: i = 0 reads bits 35..41 and i = 5
        // reads bits 0..6. Each key is its group minus the base, wrapped into 0..127; for example,
        // group 10 with base 31 gives -21, which becomes 107.
        int[] keys = new int[6];
        for(int i = 0; i < 6; i++) {
            int v = (int)(encoded >>> 7 * (5 - i) & 0x7f) - base;
            if (v < 0) v += 128;
            keys[i] = v;
        }
        chars = ((String)resolvedCache[index]).toCharArray();
        // The six keys repeat every six characters; a zero key stops the loop, so the remaining
        // characters stay as stored.
        for(int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] ^= k;
        }
        // Only decodedStrings is written here; resolvedCache keeps its text until resolveClass,
        // resolveMethod or resolveField replaces it.
        decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Runs on a site's first call with all of that call's arguments gathered into args, after
     * caller, site, role and type were bound in by bootstrapCallSite.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String role, MethodType type, Object[] args) {
        // Any Throwable, checked or not, leaves through rethrowUnchecked without wrapping.
        try {
            // The trailing call argument must be a boxed Long key, or the cast throws
            // ClassCastException.
            long encoded = ((Long)args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(caller, site, role, type, encoded);
            // Later calls on this site go straight to the resolved handle; explicitCastArguments
            // adapts it to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // This first call still came through here, so the handle is spread over the gathered
            // array to produce its result.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) { throw rethrowUnchecked(t); }
    }

    private static GameException asLinkError(GameException e) {
        return e;
    }

    /**
     * Slot 1 is preloaded with int.class, so resolveClass returns that Class without
     * Class.forName; its decodedStrings entry is set as well, so decodeStringIndex returns early
     * for it.
     */
    private static void initCache() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // The decoded descriptor holds owner, name and the parameter/return types, separated by '\b'.
    private static Method resolveMethod(long encoded) {
        // Decoding first makes sure decodedStrings[index] is filled while the slot is still text.
        int index = decodeStringIndex(encoded);
        Object cached = resolvedCache[index];
        // A slot already holding a Method is returned as is, so each slot is resolved only once.
        if (!(cached instanceof String)) return (Method)cached;
        String decoded = decodedStrings[index];
        // Character 8 ('\b') separates the parts; the first part is a base-36 number that is
        // itself a class key, passed back into resolveClass.
        int cursor = decoded.indexOf(8);
        String className = decoded.substring(0, cursor);
        Class<?> owner = resolveClass(Long.parseLong(className, 36));
        cursor++;
        int nameEnd = decoded.indexOf(8, cursor);
        String methodName = decoded.substring(cursor, nameEnd);
        // Counts the type parts after the name, one per separator found from nameEnd on; every
        // type part, the last included, must end with '\b'. With three terminated types after the
        // name, the loop exits with typeCount 3.
        int typeCount = -1;
        int searchPos = nameEnd;
        do {
            typeCount++;
            searchPos++;
        } while ((searchPos = decoded.indexOf(8, searchPos)) > -1);
        // The last type is the return type and the earlier ones are parameters, so three types
        // give two parameters.
        int paramCount = typeCount - 1;
        Class<?>[] paramTypes = new Class<?>[paramCount];
        Class<?> returnType = null;
        int nextMarker = nameEnd + 1;
        for(int i = 0; i < typeCount; i++) {
            int typeEnd = decoded.indexOf(8, nextMarker);
            String className2 = decoded.substring(nextMarker, typeEnd);
            // Every type is resolved into returnType, so after the loop it holds the last one, the
            // return type.
            returnType = resolveClass(Long.parseLong(className2, 36));
            if (i < paramCount) {
                paramTypes[i] = returnType;
            }
            nextMarker = typeEnd + 1;
        }
        // First pass: the owner and its superclasses, checking declared methods only, by name,
        // exact return type and exact parameter classes.
        Class<?> current = owner;
        // Search class hierarchy from owner up to Object
        for(;;) {
            Method m = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
            if (m != null) {
                resolvedCache[index] = m;
                return m;
            }
            // The walk stops after java.lang.Object has been checked.
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) {
                // A null superclass (an interface or primitive owner) resolves the class under
                // this fixed key and ends the first pass.
                resolveClass(252003216888294L);
                break;
            }
        }
        // Search interfaces
        current = owner;
        // Second pass: for the owner and each superclass, search their direct interfaces and,
        // recursively, the interfaces those extend.
        for(;;) {
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; i++) {
                    Method m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                    if (m != null) {
                        resolvedCache[index] = m;
                        return m;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            // A null superclass is replaced by the class under the fixed key so the walk can go on
            // to the Object check.
            if (current == null) {
                current = resolveClass(252003216888294L);
            }
        }
        // Not found — throw
        StringBuffer sb = new StringBuffer();
        // The message lists owner, return type, name and parameter types; the RuntimeException is
        // caught and rewrapped by resolveHandle.
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for(int i = 0; i < paramCount; i++) {
            sb.append(paramTypes[i].getName());
            if (i + 1 < paramCount) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    private static Class resolveClass(long encoded) {
        Class<?> cls = null;
        int index = decodeStringIndex(encoded);
        try {
            // Only a slot still holding text is loaded with Class.forName, and the Class then
            // replaces the text; a loading failure becomes a RuntimeException carrying just the
            // original's toString.
            if (resolvedCache[index] instanceof String) {
                String path = decodedStrings[index];
                cls = Class.forName(path);
                resolvedCache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e.toString());
            throw re;
        }
        // Resolved slots, including the preloaded int.class in slot 1, return the cached Class.
        return (Class)resolvedCache[index];
    }

    /**
     * The button whose label execute enables once the module is set up.
     */
    final ToggleButton owner;
    final OptionEntry context;

    DeferredMethodLinker(ToggleButton owner, OptionEntry context) {
        this.owner = owner;
        this.context = context;
    }

    /**
     * Looks only at methods declared on cls itself, matching name, identical return type and
     * identical parameter classes in order; the first match in getDeclaredMethods order wins, and
     * null means none.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for(int j = 0; j < methods.length; j++) {
            if (!methods[j].getName().equals(name)) continue;
            if (methods[j].getReturnType() != returnType) continue;
            Class<?>[] methodParams = methods[j].getParameterTypes();
            if (methodParams.length != paramCount) continue;
            boolean match = true;
            for(int k = 0; k < paramCount; k++) {
                if (methodParams[k] != paramTypes[k]) {
                    match = false;
                    break;
                }
            }
            if (match) return methods[j];
        }
        return null;
    }

    /**
     * Gives a MutableCallSite of the requested type a first target that collects every call
     * argument into an Object[] and puts caller, the site itself, name and type in front, matching
     * the five parameters of bootstrapType.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(
                bootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                0,
                caller,
                callSite,
                name,
                type
            );
            // explicitCastArguments fits the Object-returning target to the site's type so that
            // setTarget accepts it.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return callSite;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException("" + " : " + name + " : " + type.toString(), e);
            throw re;
        }
    }

    /**
     * Checks cls's own fields, then goes depth-first through its superinterfaces; superclasses are
     * not visited here.
     */
    private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for(int j = 0; j < interfaces.length; j++) {
                f = findFieldInHierarchy(interfaces[j], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    // The first character of the role selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String role, MethodType type, long encoded) {
        // The role's first character is the kind code: 235, 83, 242 and 198 select a field getter,
        // setter, static getter and static setter. 200 selects a virtual method, 80 a static one,
        // and any other code a special call with the declaring class as special caller.
        int kind = role.charAt(0);
        MethodHandle handle = null;
        Method method = null;
        Field field = null;
        try {
            Class<?> ownerClass;
            String memberName;
            if (kind != 235 && kind != 83 && kind != 242 && kind != 198) {
                method = resolveMethod(encoded);
                ownerClass = method.getDeclaringClass();
                memberName = method.getName();
                // The lookup type is rebuilt from the resolved method, so the handle is found
                // under the method's own signature rather than the site's.
                MethodType invokeType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 200) {
                    handle = caller.findVirtual(ownerClass, memberName, invokeType);
                } else if (kind == 80) {
                    handle = caller.findStatic(ownerClass, memberName, invokeType);
                } else {
                    handle = caller.findSpecial(ownerClass, memberName, invokeType, ownerClass);
                }
            } else {
                field = resolveField(encoded);
                ownerClass = field.getDeclaringClass();
                memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 235) {
                    handle = caller.findGetter(ownerClass, memberName, fieldType);
                } else if (kind == 83) {
                    handle = caller.findSetter(ownerClass, memberName, fieldType);
                } else if (kind == 242) {
                    handle = caller.findStaticGetter(ownerClass, memberName, fieldType);
                } else {
                    handle = caller.findStaticSetter(ownerClass, memberName, fieldType);
                }
            }
            // The site's last parameter is the long key, which the member does not take, so it is
            // dropped from the handle's inputs; bootstrapInvoke then casts the result to the site
            // type.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(
                new StringBuilder()
                    .append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(e.toString())
                    .toString()
            );
            throw re;
        }
    }

    /**
     * Checks cls's declared methods, then each superinterface depth-first in getInterfaces order,
     * returning the first match or null.
     */
    private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method m = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for(int j = 0; j < interfaces.length; j++) {
                m = findMethodInHierarchy(interfaces[j], name, returnType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Both the name and the exact field type must match; returns the first such field declared on
     * cls, or null.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        Field[] fields = cls.getDeclaredFields();
        for(int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * The decoded field text has three '\b'-separated parts: the owner key, the field name, and
     * the type key, which runs to the end of the text; a resolved Field is cached in the slot like
     * a Method.
     */
    private static Field resolveField(long encoded) {
        int index = decodeStringIndex(encoded);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) return (Field)cached;
        String decoded = decodedStrings[index];
        int cursor = decoded.indexOf(8);
        String className = decoded.substring(0, cursor);
        Class<?> owner = resolveClass(Long.parseLong(className, 36));
        cursor++;
        int marker = decoded.indexOf(8, cursor);
        String fieldName = decoded.substring(cursor, marker);
        cursor = marker + 1;
        String typeName = decoded.substring(cursor);
        Class<?> fieldType = resolveClass(Long.parseLong(typeName, 36));
        Class<?> current = owner;
        // Each level checks its declared fields, then its interfaces, then moves to the
        // superclass; reaching java.lang.Object with no match throws.
        for(;;) {
            Field f = findDeclaredField(current, fieldName, fieldType);
            if (f != null) {
                resolvedCache[index] = f;
                return f;
            }
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for(int j = 0; j < interfaces.length; j++) {
                    f = findFieldInHierarchy(interfaces[j], fieldName, fieldType);
                    if (f != null) {
                        resolvedCache[index] = f;
                        return f;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            }
            current = current.getSuperclass();
            // A null superclass is replaced by the class under the fixed key so the loop can still
            // reach the Object check.
            if (current == null) {
                current = resolveClass(252003216888294L);
            }
        }
    }

    @Override
    public void execute() {
        // If no ProgressAnimator module is found, nothing is changed.
        ProgressAnimator module = ModuleOverlay.getModule(ProgressAnimator.class);
        if (module == null) return;

        // The module is bound to the entry and started before any panel is attached.
        module.bindTarget(context);
        module.start();
        for (Setting setting : context.getSettings()) {
            Widget4 settingPanel = ModuleOverlay.wrapSetting(setting);
            // Settings that wrapSetting cannot turn into a panel are skipped.
            if (settingPanel == null) continue;

            // Top-level settings, with no parent, get the highlight color; nested ones get the
            // active color.
            if (setting.getParent() == null) {
                settingPanel.setBackground(ColorTheme.palette.highlight);
            } else {
                settingPanel.setBackground(ColorTheme.palette.active);
            }
            module.attach(settingPanel, new Object[0]);
        }

        // An enabled entry also gets a labeled box with its title; the label text comes from the
        // decodeStringSite call site.
        if (context.isEnabled()) {
            module.attach(new LabeledBox(decodeStringSite(6000, 324738567562674L), context.getTitle()), new Object[0]);
        }

        // After attaching, the owner's label is enabled and the module is set running, registered,
        // given its current width as target width and laid out.
        ToggleButton.getLabel(this.owner).setEnabled(true);
        module.setRunning(true);
        module.register();
        module.setTargetWidth(module.getWidth());
        module.setState(1);
        module.layout();
    }

    /**
     * Each cell holds one Linkage carrying either a value or a LinkageError, written at most once.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds the bootstrap handle, cell 1 the string call site and cell 2 the site
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, so when threads race the first stored
         * result wins and every caller gets that same one back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * A stored error is thrown again on every read, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], otherwise
         * WrongMethodTypeException or ClassCastException is thrown; Errors pass unchanged and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments((Object[])arguments);
                if (made instanceof CallSite) {
                    CallSite callSite = (CallSite)made;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return made;
                }

                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments((Object[])arguments));
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else to IncompatibleClassChangeError, with the cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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
                return (LinkageError)error;
            }
        }

        /**
         * The generic throw lets a checked Throwable leave without a throws clause; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Same unchecked rethrow as Linkage.pass, used by bootstrapInvoke.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Looks up, once, the static method of this class with the bootstrapType signature; a lookup
     * failure is stored in cell 0 and thrown by get on this call and every later one.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle handle = null;
        Linkage cachedHandle = (Linkage)Linkage.cells.get(0);
        if (cachedHandle == null) {
            try {
                cachedHandle = Linkage.keep(0, MethodHandles.lookup().findStatic(DeferredMethodLinker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cachedHandle = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cachedHandle = Linkage.keep(0, null, error);
            }
        }

        handle = (MethodHandle)cachedHandle.get();
        return handle;
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds, once, a call site of type (int, long)String through siteBootstrapHandle and caches
     * it in cell 1; each call runs the site's current target with the index and key.
     */
    private static String decodeStringSite(int index, long encoded) {
        Linkage linked = (Linkage)Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String shape, which the primitive arguments
            // and the String cast supply.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable thrown) {
            // Throwables from the target, checked ones included, are rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 2 caches the handle of the static method with the siteBootstrapType signature, the
     * shape that Linkage.site invokes with lookup, name and type.
     */
    private static MethodHandle siteBootstrapHandle() {
        Linkage cachedHandle = (Linkage)Linkage.cells.get(2);
        if (cachedHandle == null) {
            try {
                cachedHandle = Linkage.keep(2, MethodHandles.lookup().findStatic(DeferredMethodLinker.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cachedHandle = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cachedHandle = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)cachedHandle.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }
}

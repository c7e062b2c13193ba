/*
 * Runs an exit sequence: it calls the client's exit hook when enabled, clears several static
 * registries, closes the primary and optional secondary services, disposes the engine, shuts down
 * TaskRunner, nulls shared globals, then makes a final call through a call site linked on first
 * use. The remaining static code resolves members from long keys. decodeIndex maps a key to a slot
 * in the two parallel tables and decodes that slot's string once; resolveClass, resolveField and
 * resolveMethod parse the string and cache the Class, Field or Method back into resolved.
 * createMethodHandle turns that member into a handle chosen by the call name's first character,
 * and CallSiteLinkage keeps only the first stored value in each of three atomic cells.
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

class ShutdownThread extends Thread {

    // primary reference to the client running object
  final Client client;
  /**
   * Decoded text for each slot, filled lazily by decodeIndex and indexed in step with resolved.
   */
  private static final String[] decoded = new String[5];
  /**
   * Passed unchanged as the first argument of the final exit call in run.
   */
  final boolean flag;
  /**
   * Each slot holds either a coded String or, once resolved, a Class, Field or Method; the
   * instanceof String checks tell the two states apart.
   */
  private static final Object[] resolved = new Object[5];

  static {
      // Both tables must be filled before any resolve call, because every lookup reads them by
      // index.
      initTables();
  }

    /**
     * The decoded spec is an owner class key in base 36, a char-8 separator, the field name,
     * another separator and a type class key. The search walks the owner and then its
     * superclasses; at each level it checks declared fields and then interfaces recursively, and
     * it caches the first match in resolved.
     */
    private static Field resolveField(long l) {
        int index = decodeIndex(l);
        Object o = ShutdownThread.resolved[index];
        if (o instanceof String) {
            String spec = decoded[index];
            // The int argument is a char code, so this finds the char-8 separator and not the
            // digit 8.
            int k = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, k), 36));
            k++;
            int p = spec.indexOf(8, k);
            String name = spec.substring(k, p);
            p++;
            Class type = resolveClass(Long.parseLong(spec.substring(p), 36));
            Class klass = owner;
            while (true) {
                Field field = findDeclaredField(klass, name, type);
                if (field != null) {
                    ShutdownThread.resolved[index] = field;
                    return field;
                }
                Class[] interfaces = klass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                        if (inherited != null) {
                            ShutdownThread.resolved[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // The check runs after the search at that level, so Object's own fields are tried
                // before the exception is thrown.
                if (klass.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                klass = klass.getSuperclass();
                // A null superclass continues the walk from the class resolved from a fixed key.
                if (klass == null) klass = resolveClass(262399314610065L);
            }
        } else {
            return (Field) o;
        }
    }

    // Decodes the table entry picked by the key's top bits, once
    private static int decodeIndex(long l) {
        // Bits 46 to 63 pick the slot, so only keys whose top bits give 0 to 4 fall inside the
        // five-slot tables.
        int index = (int) (l >>> 46);
        // No decoding is needed when the slot was already decoded or already holds a resolved
        // object.
        if (decoded[index] != null) return index;
        Object o = resolved[index];
        if (!(o instanceof String)) return index;
        int seed = 0;
        // Bits 42 to 47 (0 to 63) choose a seed from a fixed table; two of these bits overlap the
        // slot index bits.
        switch ((int) ((l >>> 42) & 0x3FL)) {
            case 0: seed = 30; break;
            case 1: seed = 42; break;
            case 2: seed = 23; break;
            case 3: seed = 48; break;
            case 4: seed = 6; break;
            case 5: seed = 28; break;
            case 6: seed = 27; break;
            case 7: seed = 47; break;
            case 8: seed = 7; break;
            case 9: seed = 38; break;
            case 10: seed = 19; break;
            case 11: seed = 21; break;
            case 12: seed = 56; break;
            case 13: seed = 3; break;
            case 14: seed = 39; break;
            case 15: seed = 54; break;
            case 16: seed = 2; break;
            case 17: seed = 59; break;
            case 18: seed = 58; break;
            case 19: seed = 61; break;
            case 20: seed = 44; break;
            case 21: seed = 53; break;
            case 22: seed = 1; break;
            case 23: seed = 11; break;
            case 24: seed = 37; break;
            case 25: seed = 31; break;
            case 26: seed = 12; break;
            case 27: seed = 29; break;
            case 28: seed = 49; break;
            case 29: seed = 55; break;
            case 30: seed = 18; break;
            case 31: seed = 52; break;
            case 32: seed = 20; break;
            case 33: seed = 45; break;
            case 34: seed = 16; break;
            case 35: seed = 50; break;
            case 36: seed = 36; break;
            case 37: seed = 33; break;
            case 38: seed = 60; break;
            case 39: seed = 8; break;
            case 40: seed = 0; break;
            case 41: seed = 14; break;
            case 42: seed = 5; break;
            case 43: seed = 24; break;
            case 44: seed = 34; break;
            case 45: seed = 46; break;
            case 46: seed = 63; break;
            case 47: seed = 26; break;
            case 48: seed = 51; break;
            case 49: seed = 32; break;
            case 50: seed = 43; break;
            case 51: seed = 4; break;
            case 52: seed = 35; break;
            case 53: seed = 15; break;
            case 54: seed = 57; break;
            case 55: seed = 9; break;
            case 56: seed = 10; break;
            case 57: seed = 13; break;
            case 58: seed = 25; break;
            case 59: seed = 22; break;
            case 60: seed = 62; break;
            case 61: seed = 41; break;
            case 62: seed = 17; break;
            default: seed = 40; break;
        }
        // Six 7-bit groups are read from the low 42 bits, most significant first, and each is
        // reduced by the seed modulo 128; a group of 5 with seed 30 gives 5 - 30 = -25, plus 128,
        // so the key is 103.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) ((l >>> (7 * (5 - i))) & 0x7fL) - seed;
            if (k < 0) k += 128;
            keys[i] = k;
        }
        char[] cs = ((String) o).toCharArray();
        // Characters are XORed with the six keys in turn. A zero key stops the loop, so every
        // character from that position on stays as stored.
        for (int i = 0; i < cs.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            cs[i] ^= k;
        }
        // Storing the result makes later calls for this slot take the early return.
        decoded[index] = new String(cs);
        return index;
    }

    /**
     * Runs on the first call through a call site, with the long key as the last argument. It
     * builds the real handle, installs it as the site's target so later calls skip this method,
     * then spreads the argument array into the handle to answer this first call.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            long l = ((Long) args[args.length - 1]).longValue();
            MethodHandle mh = createMethodHandle(caller, site, name, type, l);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrowUnchecked throws the original throwable, checked or not; the throw statement
            // only satisfies the compiler.
            throw rethrowUnchecked(t);
        }
    }

  @Override
  public void run() {
      // Any Exception is logged and printed, and the steps after the one that failed are skipped;
      // Errors are not caught here.
      try {
        if (Client.exitHookEnabled) client.onExit();
        Category.clearAll();
        ResourceKey.instances.clear();
        // The map is cleared and then nulled, so code that reads it after shutdown will find null.
        ResourceKey.instances = null;
        ServiceRegistry.entries.clear();
        Client.primaryService(client).close();

            // The secondary service is closed only when the client reports one; the engine is
            // disposed only when it is non-null.
            if (Client.hasSecondaryService(client)) {
              Client.secondaryService(this.client).close();

            } if (Client.engine(client) != null) {
                Client.engine(this.client).dispose();
            }

            TaskRunner.shutdown();
            Flags.platform = null;
            Client.current = null;
            // This final call runs after the globals are nulled, and it passes the thread's flag
            // together with a fixed key.
            invokeExit(flag, 329066320588370L);
        } catch (Exception e) {
            Client.logError(e);
            e.printStackTrace();
        }
    }

    /**
     * Checks declared methods first, then recurses depth-first through the interfaces; null means
     * no match anywhere in that interface tree.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }

    /**
     * Passes the decoded name to Class.forName and caches the Class. The prefilled primitive slots
     * are not Strings, so they are returned directly. A load failure becomes a RuntimeException
     * that carries only the original's text.
     */
    private static Class resolveClass(long l) {
        Class type = null;
        int index = decodeIndex(l);
        Object o = resolved[index];
        try {
            if (o instanceof String) {
                type = Class.forName(decoded[index]);
                resolved[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) o;
    }

    /**
     * After the name, the spec holds type keys in base 36, each followed by a char-8 separator,
     * and the last key is the return type. The do loop counts those separators; with two keys it
     * ends at 2, and the decrement leaves 1 parameter, with the second key as the return type.
     */
    private static Method resolveMethod(long l) {
        int index = decodeIndex(l);
        Object o = ShutdownThread.resolved[index];
        if (o instanceof String) {
            String spec = decoded[index];
            int k = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, k), 36));
            k++;
            int p = spec.indexOf(8, k);
            String name = spec.substring(k, p);
            int paramCount = -1;
            int q = p;
            do {
                paramCount++;
                q++;
            } while ((q = spec.indexOf(8, q)) > -1);
            // The decrement removes the return type from the count before the parameter array is
            // sized.
            Class[] paramTypes = new Class[--paramCount];
            Class returnType = null;
            int j = p + 1;
            for (int i = 0; i < paramCount + 1; i++) {
                int h = spec.indexOf(8, j);
                returnType = resolveClass(Long.parseLong(spec.substring(j, h), 36));
                if (i < paramCount) paramTypes[i] = returnType;
                j = h + 1;
            }
            // The first pass checks declared methods on the owner and each superclass. Interfaces
            // are tried only in the second pass, so a match anywhere in the class chain wins over
            // an interface method.
            Class klass = owner;
            Class[] interfaces;
            while (true) {
                Method method = findDeclaredMethod(klass, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    ShutdownThread.resolved[index] = method;
                    return method;
                }
                if (klass.getName().equals("java.lang.Object")) break;
                klass = klass.getSuperclass();
                // The first pass ends when the chain has no further superclass.
                if (klass == null) {
                    resolveClass(262399314610065L);
                    break;
                }
            }
            // The second pass walks the same chain and searches each class's interfaces
            // recursively.
            klass = owner;
            while (true) {
                if ((interfaces = klass.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (inherited != null) {
                            ShutdownThread.resolved[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (klass.getName().equals("java.lang.Object")) break;
                klass = klass.getSuperclass();
                if (klass == null) klass = resolveClass(262399314610065L);
            }
            // The message lists the return type, name and parameter types, so the missing
            // signature can be seen.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramCount; i++) {
                message.append(paramTypes[i].getName());
                if (i + 1 < paramCount) message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        } else return (Method) o;
    }

    /**
     * Types are compared with ==, so a field whose declared type is a subtype or supertype does
     * not match; the first field with the same name and type is returned.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) continue;
            if (field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * Return and parameter types must match exactly; the first mismatch moves on to the next
     * candidate through the labeled continue.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        candidates:
        for (Method method : methods) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != returnType) continue;
            Class[] types = method.getParameterTypes();
            if (types.length != paramCount) continue;
            for (int i = 0; i < paramCount; i++) {
                if (types[i] != paramTypes[i]) continue candidates;
            }
            return method;
        }
        return null;
    }

    /**
     * Four first characters select field access: 'k' an instance getter, 'A' an instance setter,
     * and two non-ASCII characters a static getter and a static setter. Any other character means
     * a method, where one character gives findVirtual, 'i' gives findStatic, and anything else
     * gives findSpecial with the owner as the caller.
     */
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType callType, long l) {
        int type = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        Class owner;
        try {
            if (type == 'k' || type == 'A' || type == '\u00e3' || type == '\u00df') {
                field = resolveField(l);
                owner = field.getDeclaringClass();
                name = field.getName();
                Class fieldType = field.getType();
                if (type == 'k') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (type == 'A') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (type == '\u00e3') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(l);
                owner = method.getDeclaringClass();
                name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (type == '\u00c4') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (type == 'i') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }
            // Adds back a long parameter at the last position, where call sites pass the key, so
            // the handle accepts the full argument list; a call type (Object,long) turns a handle
            // of type (Object) into (Object,long).
            return MethodHandles.dropArguments(handle, callType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ");
            if (field != null) message.append(field.toString());
            else if (method != null) message.append(method.toString());
            else message.append(" null ");
            message.append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    ShutdownThread(Client client, boolean flag) { super(); this.client = client; this.flag = flag; }

    /**
     * Slots 1 and 2 are prefilled with boolean.class and void.class because Class.forName cannot
     * load primitive types; the other slots keep strings and are decoded on first use.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = boolean.class;
        decoded[1] = "java/lang/Boolean";
        resolved[2] = void.class;
        decoded[2] = "java/lang/Void";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * The same declared-then-interfaces recursive search as findMethodInHierarchy, applied to
     * fields.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) return field;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }

    /**
     * The site's first target is invokeBootstrap, with the lookup, the site, the name and the type
     * bound in front and the call's arguments collected into an Object array, so the first call
     * links the site and replaces this target.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle handle = MethodHandles.insertArguments(bootstrap, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception e) {
            // The message includes the name and the method type of the call site that failed to
            // link.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Cell 0 caches the call site built by the factory handle for the (boolean,long)void type. A
     * LinkageError is cached as well, so every later call rethrows it. invokeExact requires the
     * arguments to match that type exactly.
     */
    private static void invokeExit(boolean l, long l1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "", exitType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(l, l1);
        } catch (Throwable error) {
            // Rethrows the throwable unchanged, checked or not.
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class with the
     * (Lookup,String,MethodType)CallSite shape of createCallSite. Lookup failures are turned into
     * matching LinkageErrors by failure and cached.
     */
    private static MethodHandle createCallSiteHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ShutdownThread.class, "", createCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The factory signature that the handle in cell 1 must have.
     */
    private static MethodType createCallSiteType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    /**
     * The exact type that invokeExit's call site must have.
     */
    private static MethodType exitType()
    {
        Class<?>[] parameters = {boolean.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2 caches a handle to the static bootstrap method of this class, looked up with
     * invokeBootstrapType, and caches failures in the same way as cell 1.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ShutdownThread.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches invokeBootstrap's parameters, which createCallSite binds except for the trailing
     * Object array.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Helper class for the indy bootstraps
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the exit call site, cell 1 the factory handle and cell 2 the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever value was stored first, so a thread may get back a value
         * that another thread built instead of its own.
         */
        static CallSiteLinkage keep(int which, Object obj, LinkageError error) {
            cells.compareAndSet(which, null, new CallSiteLinkage(obj, error));
            return cells.get(which);
        }

        /**
         * A cached error is thrown again on every get, not only the first.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        // Runs the bootstrap method and checks the call site it returns
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
          try
            {
                // arguments[2] is the expected MethodType; the returned object must be a CallSite
                // whose target has exactly that type.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                MethodHandle target = ((CallSite) result).getTarget();
                if (!target.type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
		
		// Bootstrap a constant call
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // The bootstrap needs at least two parameters with a Lookup first; arguments[2] is
                // the expected class, and the identity handle checks the result against it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class <?> ) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        // Failure mode
        static LinkageError failure(ReflectiveOperationException error)
        {
          // Either pass through a linkage error, or map the exception to a matching linkage error
          if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
          // The default is IncompatibleClassChangeError, replaced by a more specific error for
          // access, method and field failures; a LinkageError cause is returned as it is.
          LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
          if (error instanceof IllegalAccessException) linkageError = new IllegalAccessError(error.getMessage());
          if (error instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(error.getMessage());
          if (error instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(error.getMessage());
          linkageError.initCause(error.getCause() != null ? error.getCause() : error);
          return linkageError;
        }
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

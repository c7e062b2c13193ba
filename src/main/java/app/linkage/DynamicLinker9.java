package app.linkage;

public class DynamicLinker9 extends DynamicLinker5 {

    private Invoker writer = storeValueInit(readStringA(962, 346761651739395L), true, int.class);

    private static final String[] names = new String[5];

    private Invoker reader = storeValueInit(readStringB(963, 346761651739395L), true, int.class);

    // Packed descriptors until first use, then the resolved class, method or field.
    private static final Object[] cache = new Object[5];
    static {
        initTables();
    }
    static void forwardSet(DynamicLinker9 m, Object o, int value) {
        m.storeViaReader(o, value);
    }

    static void forwardStore(DynamicLinker9 m, Object o, int value) {
        m.storeValue(o, value);
    }

    static int forwardLoad(DynamicLinker9 m, Object o) {
        return m.loadValue(o);
    }

    private void storeValue(Object o, int i) {
        writer.setInt(o, i);
    }

    public DynamicLinker9() {
        super(LinkConfig.DYNAMIC_LINKER9);
    }

    // Resolves the method described by the packed entry for this key and caches it.
    private static java.lang.reflect.Method resolveMethod(long key) {
        int index = decodeSlot(key);
        Object compact = cache[index];
        if (compact instanceof String) {
            String packed = names[index];
            int tag = packed.indexOf('\b');
            java.lang.Class type = resolveClass(java.lang.Long.parseLong(packed.substring(0, tag), 36));
            int start = tag + 1;
            tag = packed.indexOf('\b', start);
            String name = packed.substring(start, tag);
            int signatures = -1;
            do {
                signatures++;
                tag+=1;
            } while( (tag = packed.indexOf('\b', tag)) > -1 );
            java.lang.Class[] signature = new java.lang.Class[signatures - 1];
            java.lang.Class returns = null;
            start = ((tag = packed.indexOf('\b', start)) + 1);
            for (int x = 0; x < signatures; x++) {
                tag = packed.indexOf('\b', start);
                java.lang.Class returnsNext = resolveClass(java.lang.Long.parseLong(packed.substring(start, tag), 36));
                if (x < signature.length) {
                    signature[x] = returnsNext;
                } else {
                    returns = returnsNext;
                }
                start = tag + 1;
            }
            java.lang.Class scanner = type;
            for (;;) {
                java.lang.reflect.Method found = findMethodIn(scanner, name, returns, signature.length, signature);
                if (found != null) {
                    cache[index] = found;
                    return found;
                }
                if (scanner.getName().equals("java.lang.Object")) {
                    break;
                }
                scanner = scanner.getSuperclass();
                if (scanner == null) {
                    resolveClass(224056043939441L);
                    break;
                }
            }
            scanner = type;
            for (;;) {
                java.lang.Class[] interfaces = scanner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        java.lang.reflect.Method found = findMethodInInterfaces(interfaces[i], name, returns, signature.length, signature);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }
                if (scanner.getName().equals("java.lang.Object")) {
                    break;
                }
                scanner = scanner.getSuperclass();
                if (scanner == null) {
                    scanner = resolveClass(224056043939441L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(returns.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < signature.length;) {
                sb.append(signature[i].getName());
                i++;
                if (i < signature.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new java.lang.RuntimeException(sb.toString());
        }
        return (java.lang.reflect.Method) compact;
    }

    private static java.lang.reflect.Method findMethodIn(java.lang.Class type, java.lang.String name, java.lang.Class returns, int parameters, java.lang.Class[] signature) {
        java.lang.reflect.Method[] methods = type.getDeclaredMethods();
        for (int y = 0; y < methods.length; y++) {
            java.lang.reflect.Method m = methods[y];
            if (m.getName().equals(name) && m.getReturnType() == returns) {
                java.lang.Class[] params = m.getParameterTypes();
                if (params.length == parameters) {
                    int x;
                    for (x = 0; x < parameters; x++) {
                        if (params[x] != signature[x]) {
                            break;
                        }
                    }
                    if (x >= parameters) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findFieldIn(java.lang.Class type, java.lang.String name, java.lang.Class fieldType) {
        java.lang.reflect.Field[] fields = type.getDeclaredFields();
        for (int x = 0; x < fields.length; x++) {
            java.lang.reflect.Field f = fields[x];
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    private int loadValue(Object o) {
        return reader.getInt(o);
    }

    private static void initTables() {
        cache[0] = "";
        names[1] = "java/lang/Integer";
        cache[1] = int.class;
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite c, java.lang.String i, java.lang.invoke.MethodType t, Object[] p) {
        try {
            java.lang.invoke.MethodHandle handle = resolveHandle(caller, c, i, t, ((java.lang.Long)p[p.length - 1]).longValue());
            c.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle, t));
            return (java.lang.Object)handle.asSpreader(Object[].class, p.length).invoke(p);
        } catch (java.lang.Throwable x) {
            throw rethrowUnchecked(x);
        }
    }
    static int forwardFetch(DynamicLinker9 m, Object o) {
        return m.fetchValue(o);
    }

    // Decodes the packed entry for the key's slot once and stores the result in names.
    private static int decodeSlot(long key) {
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        }
        if (!(cache[index] instanceof String)) {
            return index;
        }
        int pos = 0;
        switch ((int) ((key >>> (42)) & 0x3F)) {
            case 0: pos = 3; break;
            case 1: pos = 22; break;
            case 2: pos = 30; break;
            case 3: pos = 29; break;
            case 4: pos = 39; break;
            case 5: pos = 24; break;
            case 6: pos = 9; break;
            case 7: pos = 50; break;
            case 8: pos = 47; break;
            case 9: pos = 12; break;
            case 10: pos = 31; break;
            case 11: pos = 56; break;
            case 12: pos = 45; break;
            case 13: pos = 59; break;
            case 14: pos = 41; break;
            case 15: pos = 36; break;
            case 16: pos = 28; break;
            case 17: pos = 16; break;
            case 18: pos = 62; break;
            case 19: pos = 52; break;
            case 20: pos = 20; break;
            case 21: pos = 48; break;
            case 22: pos = 8; break;
            case 23: pos = 17; break;
            case 24: pos = 38; break;
            case 25: pos = 25; break;
            case 26: pos = 46; break;
            case 27: pos = 40; break;
            case 28: pos = 55; break;
            case 29: pos = 10; break;
            case 30: pos = 23; break;
            case 31: pos = 2; break;
            case 32: pos = 61; break;
            case 33: pos = 5; break;
            case 34: pos = 18; break;
            case 35: pos = 57; break;
            case 36: pos = 53; break;
            case 37: pos = 26; break;
            case 38: pos = 15; break;
            case 39: pos = 34; break;
            case 40: pos = 43; break;
            case 41: pos = 32; break;
            case 42: pos = 37; break;
            case 43: pos = 44; break;
            case 44: pos = 60; break;
            case 45: pos = 58; break;
            case 46: pos = 4; break;
            case 47: pos = 6; break;
            case 48: pos = 1; break;
            case 49: pos = 63; break;
            case 50: pos = 27; break;
            case 51: pos = 35; break;
            case 52: pos = 42; break;
            case 53: pos = 11; break;
            case 54: pos = 33; break;
            case 55: pos = 54; break;
            case 56: pos = 49; break;
            case 57: pos = 13; break;
            case 58: pos = 0; break;
            case 59: pos = 51; break;
            case 60: pos = 14; break;
            case 61: pos = 7; break;
            case 62: pos = 19; break;
            case 63: pos = 21; break;
        }
        int[] deltas = new int[6];
        for (int i = 0; i < deltas.length; i++) {
            int delta = (int) ((key >>> (7 * (5 - i))) & 0x7F) - pos;
            if (delta < 0) {
                delta += 128;
            }
            deltas[i] = delta;
        }
        char[] bytes = ((java.lang.String) cache[index]).toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int delta = deltas[i % deltas.length];
            if (delta == 0) {
                break;
            }
            bytes[i] ^= delta;
        }
        names[index] = new java.lang.String(bytes);
        return index;
    }

    private static java.lang.Class resolveClass(long key) {
        int index = decodeSlot(key);
        Object compact = cache[index];
        java.lang.Class type;
        try {
            if (compact instanceof String) {
                type = java.lang.Class.forName(names[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception x) {
            throw new java.lang.RuntimeException(x.toString());
        }
        type = (java.lang.Class) compact;
        return type;
    }

    // The first character of the call name selects the kind of handle: field get/set, virtual, static or special call.
    private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite c, java.lang.String i, java.lang.invoke.MethodType t, long key) {
        char flags = i.charAt(0);
        java.lang.reflect.Field f = null;
        java.lang.reflect.Method m = null;
        try {
            java.lang.invoke.MethodHandle handle;
            if (flags == 'x' || flags == 'J' || flags == 'ä' || flags == 'å') {
                f = resolveField(key);
                java.lang.Class type = f.getDeclaringClass();
                java.lang.String name = f.getName();
                java.lang.Class field = f.getType();
                if (flags == 'x') {
                    handle = caller.findGetter(type, name, field);
                } else if (flags == 'J') {
                    handle = caller.findSetter(type, name, field);
                } else if (flags == 'ä') {
                    handle = caller.findStaticGetter(type, name, field);
                } else {
                    handle = caller.findStaticSetter(type, name, field);
                }
            } else {
                m = resolveMethod(key);
                java.lang.Class declaring = m.getDeclaringClass();
                java.lang.String name = m.getName();
                java.lang.invoke.MethodType signature = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (flags == 'g') {
                    handle = caller.findVirtual(declaring, name, signature);
                } else if (flags == 'ý') {
                    handle = caller.findStatic(declaring, name, signature);
                } else {
                    handle = caller.findSpecial(declaring, name, signature, declaring);
                }
            }
            return java.lang.invoke.MethodHandles.dropArguments(handle, t.parameterCount() - 1, java.lang.Long.TYPE);
        } catch (Exception x) {
            StringBuilder sb = new StringBuilder();
            sb.append(x.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(x.toString());
            throw new java.lang.RuntimeException( sb.toString() );
        }
    }

    private static java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String i, java.lang.invoke.MethodType t) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(t);
        try {
            java.lang.invoke.MethodHandle insertParams = bootstrapHandleB().asCollector(Object[].class, t.parameterCount());
            java.lang.invoke.MethodHandle boundTarget = java.lang.invoke.MethodHandles.insertArguments(insertParams, 0, caller, site, i, t);
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(boundTarget, t));
            return site;
        } catch (Exception x) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(i).append(" : ").append(t.toString());
            throw new java.lang.RuntimeException(sb.toString(), x);
        }
    }

    // Resolves the field described by the packed entry for this key and caches it.
    private static java.lang.reflect.Field resolveField(long key) {
        int index = decodeSlot(key);
        Object compact = cache[index];
        if (compact instanceof String) {
            String packed = names[index];
            int tag = packed.indexOf('\b');
            java.lang.Class owner = resolveClass(java.lang.Long.parseLong(packed.substring(0, tag), 36));
            int start = tag + 1;
            tag = packed.indexOf('\b', start);
            String name = packed.substring(start, tag);
            start = tag + 1;
            java.lang.Class type = resolveClass(java.lang.Long.parseLong(packed.substring(start), 36));
            java.lang.Class scanner = owner;
            for (;;) {
                java.lang.reflect.Field found = findFieldIn(scanner, name, type);
                if (found != null) {
                    cache[index] = found;
                    return found;
                }
                java.lang.Class[] interfaces = scanner.getInterfaces();
                if (interfaces != null) {
                    for (int x = 0; x < interfaces.length; x++) {
                        java.lang.reflect.Field intFound = findFieldInInterfaces(interfaces[x], name, type);
                        if (intFound != null) {
                            cache[index] = intFound;
                            return intFound;
                        }
                    }
                }
                if (scanner.getName().equals("java.lang.Object")) {
                    break;
                }
                scanner = scanner.getSuperclass();
                if (scanner == null) {
                    scanner = resolveClass(224056043939441L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new java.lang.RuntimeException(sb.toString());
        }
        return (java.lang.reflect.Field) compact;
    }

    private int fetchValue(Object o) {
        return writer.getInt(o);
    }

    private static java.lang.reflect.Method findMethodInInterfaces(java.lang.Class type, java.lang.String name, java.lang.Class returns, int parameters, java.lang.Class[] signature) {
        java.lang.reflect.Method found = findMethodIn(type, name, returns, parameters, signature);
        if (found != null) {
            return found;
        }
        java.lang.Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findMethodInInterfaces(interfaces[i], name, returns, parameters, signature);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void storeViaReader(Object o, int i) {
        reader.setInt(o, i);
    }

    private static java.lang.reflect.Field findFieldInInterfaces(java.lang.Class type, java.lang.String name, java.lang.Class fieldType) {
        java.lang.reflect.Field found = findFieldIn(type, name, fieldType);
        if (found != null) {
            return found;
        }
        java.lang.Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Throwable> java.lang.RuntimeException rethrowUnchecked(java.lang.Throwable x) throws T {
        throw (T)x;
    }

    private static java.lang.String readStringA(int o, long s) {
        LinkageCell f = LinkageCell.cells.get(0);

        if (f == null) {
            try {
                f = LinkageCell.keep(0,
                        LinkageCell.site(
                                bootstrapHandleA(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "",
                                stringDecodeType()), null);
            }
            catch (java.lang.LinkageError e) {
                f = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) f.get())
                    .getTarget()
                    .invokeExact(o, s);
        }
        catch (java.lang.Throwable t) {
            throw LinkageCell.<java.lang.RuntimeException>pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandleA() {
        LinkageCell f = LinkageCell.cells.get(1);

        if (f == null) {
            try {
                f = LinkageCell.keep(1,
                        java.lang.invoke.MethodHandles.lookup()
                                .findStatic(
                                        DynamicLinker9.class,
                                        "",
                                        bootstrapTypeA()), null);
            }
            catch (java.lang.ReflectiveOperationException e) {
                f = LinkageCell.keep(1, null, LinkageCell.failure(e));
            }
            catch (java.lang.LinkageError e) {
                f = LinkageCell.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) f.get();
    }
    private static java.lang.invoke.MethodType bootstrapTypeA() {
        java.lang.Class<?>[] a;
        a = new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(
                java.lang.invoke.CallSite.class,
                a);
    }
    private static java.lang.invoke.MethodType stringDecodeType() {
        java.lang.Class<?>[] a;
        a = new java.lang.Class<?>[] {
                java.lang.Integer.TYPE, java.lang.Long.TYPE
        };
        return java.lang.invoke.MethodType.methodType(
                java.lang.String.class, a);
    }
    private static java.lang.String readStringB(int o, long s) {
        LinkageCell f = LinkageCell.cells.get(2);

        if (f == null) {
            try {
                f = LinkageCell.keep(2,
                        LinkageCell.site(
                                bootstrapHandleA(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "",
                                stringDecodeType()), null);
            }
            catch (java.lang.LinkageError e) {
                f = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) f.get())
                    .getTarget()
                    .invokeExact(o, s);
        }
        catch (java.lang.Throwable t) {
            throw LinkageCell.<java.lang.RuntimeException>pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandleB() {
        LinkageCell f = LinkageCell.cells.get(3);

        if (f == null) {
            try {
                f = LinkageCell.keep(3,
                        java.lang.invoke.MethodHandles.lookup()
                                .findStatic(
                                        DynamicLinker9.class,
                                        "",
                                        bootstrapInvokeType()), null);
            }
            catch (java.lang.ReflectiveOperationException e) {
                f = LinkageCell.keep(3, null, LinkageCell.failure(e));
            }
            catch (java.lang.LinkageError e) {
                f = LinkageCell.keep(3, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) f.get();
    }
    private static java.lang.invoke.MethodType bootstrapInvokeType() {
        java.lang.Class<?>[] a;
        a = new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.invoke.MutableCallSite.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.Object[].class
        };
        return java.lang.invoke.MethodType.methodType(
                java.lang.Object.class, a);
    }

    // Lazily linked call sites and handles, keeping the first result or linkage error per cell.
    private static final class LinkageCell {
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>(4);

        final Object value;
        final java.lang.LinkageError error;

        LinkageCell(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static LinkageCell keep(int site, Object value, java.lang.LinkageError e) {
            cells.compareAndSet(site, null, new LinkageCell(value, e));
            return cells.get(site);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object f = bootstrap.invokeWithArguments(args);
                if (!(f instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                java.lang.invoke.MethodType t = ((java.lang.invoke.CallSite) f).getTarget().type();
                if (!t.equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return f;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t2) {
                throw new java.lang.BootstrapMethodError(t2);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                java.lang.invoke.MethodType t = bootstrap.type();
                if (t.parameterCount() < 2 || t.parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle identityHandle = java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]);
                return identityHandle.invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            java.lang.LinkageError f = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                f = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                f = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                f = new java.lang.NoSuchFieldError(e.getMessage());
            }
            f.initCause(e.getCause() == null ? e : e.getCause());
            return f;
        }
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable f) throws T {
            throw (T) f;
        }
    }

}

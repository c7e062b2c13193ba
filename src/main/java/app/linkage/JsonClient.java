package app.linkage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

public class JsonClient {

    private static final String names[] = new String[5];
    private static final Object cache[] = new Object[5];

    static {
        initNames();
    }

    private static Method findDeclaredMethod(Class n, String ownerMethod, Class resultT, int numTypeArgs, Class types[]) {
        Method[] methods = n.getDeclaredMethods();

        for (Method method : methods) {
            if (!method.getName().equals(ownerMethod)) {
                continue;
            }
            Class retType = method.getReturnType();
            if (retType != resultT) {
                continue;
            }
            Class argTypes[] = method.getParameterTypes();
            if (argTypes.length != numTypeArgs) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < numTypeArgs; i++) {
                if (argTypes[i] != types[i]) {
                    same = false;
                    break;
                }
            }
            if (!same) {
                continue;
            }
            return method;
        }
        return null;
    }

    private static Throwable unwrapThrowable(Throwable t) {
        return t;
    }

    private static Class resolveClass(long ownerSig) {
        Class ownerClass = null;
        int id = decodeCellIndex(ownerSig);
        Object cellValue = cache[id];
        try {
            if (cellValue instanceof String) {
                ownerClass = Class.forName(names[id]);
                cache[id] = ownerClass;
                return ownerClass;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        ownerClass = (Class) cellValue;
        return ownerClass;
    }

    public static <R> R postJson(String url, Class<R> responseType, Object body) throws Exception {

        return withConnection(url, connection -> {
            try {
                byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestMethod(decodeText0(998, 330609953610569L));
                connection.setRequestProperty(decodeText1(999, 330609953610569L), decodeText2(1000, 330609953610569L));
                connection.setRequestProperty(decodeText3(1001, 330609953610569L), decodeText4(1002, 330609953610569L));
                connection.setRequestProperty(decodeText5(1003, 330609953610569L), Integer.toString(bytes.length));
                try (DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream())) {
                    dataOutputStream.write(bytes);
                }
                return gson.fromJson(new InputStreamReader(connection.getInputStream()), responseType);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // Takes the cell index from the top bits and deciphers the cell's name once.
    private static int decodeCellIndex(long cellSignature) {
        int id = (int)(cellSignature >>> 46);
        if (names[id] != null) return id;
        Object cache_ref = cache[id];
        if (cache_ref instanceof String) {
            String encName = (String) cache_ref;
            int shift = 0;
            int keySelector = (int)(cellSignature >>> 42 & 0x3F);
            switch (keySelector) {
                case 0:
                    shift = 36;
                    break;
                case 1:
                    shift = 10;
                    break;
                case 2:
                    shift = 3;
                    break;
                case 3:
                    shift = 35;
                    break;
                case 4:
                    shift = 17;
                    break;
                case 5:
                    shift = 15;
                    break;
                case 6:
                    shift = 50;
                    break;
                case 7:
                    shift = 9;
                    break;
                case 8:
                    shift = 1;
                    break;
                case 9:
                    shift = 51;
                    break;
                case 10:
                    shift = 19;
                    break;
                case 11:
                    shift = 43;
                    break;
                case 12:
                    shift = 4;
                    break;
                case 13:
                    shift = 16;
                    break;
                case 14:
                    shift = 55;
                    break;
                case 15:
                    shift = 23;
                    break;
                case 16:
                    shift = 14;
                    break;
                case 17:
                    shift = 62;
                    break;
                case 18:
                    shift = 12;
                    break;
                case 19:
                    shift = 60;
                    break;
                case 20:
                    shift = 26;
                    break;
                case 21:
                    shift = 47;
                    break;
                case 22:
                    shift = 8;
                    break;
                case 23:
                    shift = 30;
                    break;
                case 24:
                    shift = 0;
                    break;
                case 25:
                    shift = 13;
                    break;
                case 26:
                    shift = 48;
                    break;
                case 27:
                    shift = 37;
                    break;
                case 28:
                    shift = 27;
                    break;
                case 29:
                    shift = 61;
                    break;
                case 30:
                    shift = 56;
                    break;
                case 31:
                    shift = 40;
                    break;
                case 32:
                    shift = 34;
                    break;
                case 33:
                    shift = 38;
                    break;
                case 34:
                    shift = 32;
                    break;
                case 35:
                    shift = 24;
                    break;
                case 36:
                    shift = 18;
                    break;
                case 37:
                    shift = 7;
                    break;
                case 38:
                    shift = 42;
                    break;
                case 39:
                    shift = 46;
                    break;
                case 40:
                    shift = 22;
                    break;
                case 41:
                    shift = 31;
                    break;
                case 42:
                    shift = 6;
                    break;
                case 43:
                    shift = 21;
                    break;
                case 44:
                    shift = 11;
                    break;
                case 45:
                    shift = 54;
                    break;
                case 46:
                    shift = 33;
                    break;
                case 47:
                    shift = 5;
                    break;
                case 48:
                    shift = 20;
                    break;
                case 49:
                    shift = 45;
                    break;
                case 50:
                    shift = 28;
                    break;
                case 51:
                    shift = 2;
                    break;
                case 52:
                    shift = 63;
                    break;
                case 53:
                    shift = 52;
                    break;
                case 54:
                    shift = 58;
                    break;
                case 55:
                    shift = 59;
                    break;
                case 56:
                    shift = 41;
                    break;
                case 57:
                    shift = 53;
                    break;
                case 58:
                    shift = 57;
                    break;
                case 59:
                    shift = 39;
                    break;
                case 60:
                    shift = 49;
                    break;
                case 61:
                    shift = 25;
                    break;
                case 62:
                    shift = 44;
                    break;
                default:
                    shift = 29;
                    break;
            }
            int[] offs = new int[6];
            for (int i = 0; i < offs.length; i++) {
                int off = (int)(cellSignature >>> (7 * (5 - i)) & 0x7F) - shift;
                if (off < 0) off += 128;
                offs[i] = off;
            }
            char clear[] = encName.toCharArray();
            for (int ci, i = 0; i < clear.length; i++) {
                if ((ci=offs[i % offs.length]) == 0) break;
                clear[i] ^= ci;
            }
            names[id] = new String(clear);
        }
        return id;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, String name, MethodType type, long ownerSig) {
        MethodHandle resultMethod;
        Field f = null;
        Method m = null;
        try {
            switch (name.charAt(0)) {
                case 0xF2:
                case 0xEE:
                case 0x57:
                case 0x70: {
                    f = resolveField(ownerSig);
                    Class fieldClass = f.getDeclaringClass();
                    String fieldName = f.getName();
                    Class fieldType = f.getType();
                    switch (name.charAt(0)) {
                        case 0xF2: {
                            resultMethod = lookup.findGetter(fieldClass, fieldName, fieldType);
                            break;
                        }
                        case 0xEE: {
                            resultMethod = lookup.findSetter(fieldClass, fieldName, fieldType);
                            break;
                        }
                        case 0x57: {
                            resultMethod = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                            break;
                        }
                        default: {
                            resultMethod = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                            break;
                        }
                    }
                    return MethodHandles.dropArguments(resultMethod, type.parameterCount() - 1, long.class);
                }
                default: {
                    m = resolveMethod(ownerSig);
                    Class methodClass = m.getDeclaringClass();
                    String methodName = m.getName();
                    MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                    switch (name.charAt(0)) {
                        case 0xD5: {
                            resultMethod = lookup.findVirtual(methodClass, methodName, methodType);
                            break;
                        }
                        case 0x76: {
                            resultMethod = lookup.findStatic(methodClass, methodName, methodType);
                            break;
                        }
                        default: {
                            resultMethod = lookup.findSpecial(methodClass, methodName, methodType, methodClass);
                            break;
                        }
                    }
                    return MethodHandles.dropArguments(resultMethod, type.parameterCount() - 1, long.class);
                }
            }
        } catch (Exception e) {
            StringBuilder errorMsg_ = new StringBuilder();
            errorMsg_.append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(errorMsg_.toString());
        }
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String encodes, MethodType passedType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(passedType);
        try {
            MethodHandle m = invokeHandle();
            MethodHandle caller = m.asCollector(Object[].class, passedType.parameterCount());
            caller = MethodHandles.insertArguments(caller, 0, lookup, mutableCallSite, encodes, passedType);
            caller = MethodHandles.explicitCastArguments(caller, passedType);
            mutableCallSite.setTarget(caller);
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + encodes + " : " + passedType.toString(), ex);
        }
        return mutableCallSite;
    }

    private static void initNames() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public static final Gson gson = new GsonBuilder().serializeNulls().create();

    public static String getLabel() {
        return Strings.gat();
    }

    private static Field findDeclaredField(Class n, String ownerField, Class resultT) {
        Field[] fields = n.getDeclaredFields();
        for (Field f: fields) {
            if (!f.getName().equals(ownerField)) {
                continue;
            }
            Class tt = f.getType();
            if (tt != resultT) {
                continue;
            }
            return f;
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class n, String ownerField, Class resultT) {
        Field f = findDeclaredField(n, ownerField, resultT);
        if (f != null) return f;
        Class[] interfaces = n.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Class interfaceC = interfaces[i];
                Field r = findFieldInHierarchy(interfaceC, ownerField, resultT);
                if (r != null) return r;
            }
        }
        return null;
    }

    // The cell name holds owner, field name and field type, separated by '\b'.
    private static Field resolveField(long ownerSig) {
        int id = decodeCellIndex(ownerSig);
        Object cellValue = cache[id];
        if (cellValue instanceof String) {
            String enc = names[id];
            int i = enc.indexOf('\b');
            Class ownerClass = resolveClass(Long.parseLong(enc.substring(0, i), 36));
            int k = enc.indexOf('\b', ++i);
            String ownerStr = enc.substring(i, k);
            Class resultT = resolveClass(Long.parseLong(enc.substring(++k), 36));
            Class n = ownerClass;
            while (true) {
                Field fieldObj = findDeclaredField(n, ownerStr, resultT);
                if (fieldObj != null) {
                    cache[id] = fieldObj;
                    return fieldObj;
                }
                Class interfaces[] = n.getInterfaces();
                if (interfaces != null) {
                    for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                        Class interfaceC = interfaces[interfaceIndex];
                        Field r = findFieldInHierarchy(interfaceC, ownerStr, resultT);
                        if (r != null) {
                            cache[id] = r;
                            return r;
                        }
                    }
                }
                String className = n.getName();
                if (className.equals("java.lang.Object")) {
                    StringBuffer errorMsg_ = new StringBuffer();
                    errorMsg_.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(resultT.getName()).append(' ').append(ownerStr);
                    throw new RuntimeException(errorMsg_.toString());
                }
                n = n.getSuperclass();
                if (n == null) {
                    n = resolveClass(280722490725432L);
                }
            }
        }
        return (Field) cellValue;
    }

    private static Method findMethodInHierarchy(Class n, String ownerMethod, Class resultT, int numTypeArgs, Class types[]) {
        Method m = findDeclaredMethod(n, ownerMethod, resultT, numTypeArgs, types);
        if (m != null) return m;
        Class[] interfaces = n.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Class interfaceC = interfaces[i];
                Method r = findMethodInHierarchy(interfaceC, ownerMethod, resultT, numTypeArgs, types);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static <T> T withConnection(String jsonUrl, Function<HttpURLConnection, T> function) throws Exception {
        try {
            URL url = new URL(jsonUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty(decodeText6(996, 330609953610569L), decodeText7(997, 330609953610569L));
            return function.apply(connection);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    public static <R> R getJson(String jsonUrl, Class<R> responseType) throws Exception {
        return withConnection(jsonUrl, connection -> {
            try {
                return gson.fromJson(new InputStreamReader(connection.getInputStream()), responseType);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    // The cell name holds owner, method name, parameter types and return type, each ended by '\b'.
    private static Method resolveMethod(long ownerSig) {
        int id = decodeCellIndex(ownerSig);
        Object cellValue = cache[id];
        if (cellValue instanceof String) {
            String enc = names[id];
            int i = enc.indexOf('\b');
            Class ownerClass = resolveClass(Long.parseLong(enc.substring(0, i), 36));
            int k = enc.indexOf('\b', ++i);
            String ownerStr = enc.substring(i, k);
            int numTypeArgs = -1;
            int pos = k;
            do {
                numTypeArgs++;
                pos++;
            } while ((pos = enc.indexOf('\b', pos)) > -1);
            Class args[] = new Class[--numTypeArgs], resultT = null;
            i = k + 1;
            for (int argIndex = 0; argIndex < numTypeArgs + 1; argIndex++) {
                int j = enc.indexOf('\b', i);
                String clsstr = enc.substring(i, j);
                resultT = resolveClass(Long.parseLong(clsstr, 36));
                if (argIndex < numTypeArgs) {
                    args[argIndex] = resultT;
                }
                i = j + 1;
            }
            Class n = ownerClass;
            while (true) {
                Method m = findDeclaredMethod(n, ownerStr, resultT, numTypeArgs, args);
                if (m != null) {
                    cache[id] = m;
                    return m;
                }
                String className = n.getName();
                if (className.equals("java.lang.Object")) {
                    break;
                }
                n = n.getSuperclass();
                if (n == null) {
                    resolveClass(280722490725432L);
                    break;
                }
            }
            n = ownerClass;
            while (true) {
                Class interfaces[] = n.getInterfaces();
                if (interfaces != null) {
                    for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                        Class interfaceC = interfaces[interfaceIndex];
                        Method r = findMethodInHierarchy(interfaceC, ownerStr, resultT, numTypeArgs, args);
                        if (r != null) {
                            cache[id] = r;
                            return r;
                        }
                    }
                }
                String className = n.getName();
                if (className.equals("java.lang.Object")) {
                    break;
                }
                n = n.getSuperclass();
                if (n == null) {
                    n = resolveClass(280722490725432L);
                }
            }
            StringBuffer errorMsg_ = new StringBuffer();
            errorMsg_.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
                    .append(resultT.getName()).append(' ').append(ownerStr).append('(');
            for (int argIndex = 0; argIndex < numTypeArgs; argIndex++) {
                errorMsg_.append(args[argIndex].getName());
                if (argIndex + 1 < numTypeArgs) {
                    errorMsg_.append(", ");
                }
            }
            errorMsg_.append(')');
            throw new RuntimeException(errorMsg_.toString());
        }
        return (Method) cellValue;
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, String name, MethodType type, Object[] args) {
        try {
            long ownerSig = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, mutableCallSite, name, type, ownerSig);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String decodeText0(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(0, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(JsonClient.class, "", bootstrapType());
                linkage = CallLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(failure));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] params = {MethodHandles.Lookup.class, String.class,
                MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType decodeType() {
        Class[] params = {int.class,
                long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String decodeText1(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(2, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static String decodeText2(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(3, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static String decodeText3(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(4, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static String decodeText4(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(5, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static String decodeText5(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(6, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static String decodeText6(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(7, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static String decodeText7(int index, long encodedId) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                Object cs = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallLinkage.keep(8, cs, null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encodedId);
        } catch (Throwable err) {
            throw CallLinkage.pass(err);
        }
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(JsonClient.class, "", invokeType());
                linkage = CallLinkage.keep(9, mh, null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(9, null, CallLinkage.failure(failure));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(9, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeType() {
        Class[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object found = bsm.invokeWithArguments(args);
                if (!(found instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) found).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return found;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                MethodType t = bsm.type();
                if (t.parameterCount() < 2 || t.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) error = new IllegalAccessError(reason.getMessage());
            if (reason instanceof NoSuchMethodException) error = new NoSuchMethodError(reason.getMessage());
            if (reason instanceof NoSuchFieldException) error = new NoSuchFieldError(reason.getMessage());
            error.initCause(reason.getCause() == null ? reason : reason.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}

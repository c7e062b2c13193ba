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

public class DynamicLinks extends LinkBase {

    private Invoker firstInvoker;
    private Invoker secondInvoker;
    private Invoker thirdInvoker = newFieldRefOfType(
            lookupString(2204, 303402321439630L),
            true,
            LinkConfig.DEFAULT);

    
    private final static String[] decodedNames = new String[5];
    private final static Object[] context = new Object[5];
    static {
        initTables();
    }

    public DynamicLinks()  {
      super(LinkConfig.DEFAULT);

        firstInvoker = newFieldRefOfType(
            lookupString2(2205, 303402321439630L),
            true, 
            LinkConfig.DEFAULT);

        secondInvoker = newFieldRefOfType(
            lookupString3(2206, 303402321439630L),
            true, 
            LinkConfig.DEFAULT);

    }

    private Object firstValue() {
    
        return firstInvoker.getObject(null);

    }
    private Object secondValue() {
    
        return secondInvoker.getObject(null);

    }
    private Object thirdValue() {

        return thirdInvoker.getObject(null);

    }


    private static void initTables()  {

        context[0] = "";
        context[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        context[2] = "";
        context[3] = "";
        context[4] = "";

    }
    
    static Object readFirst(DynamicLinks links) {
        return links.firstValue();
    }
    static Object readSecond(DynamicLinks links) {
        return links.secondValue();
    }
    static Object readThird(DynamicLinks links) {
        return links.thirdValue();
    }


    private static final class LinkageCell<T> {

        static final AtomicReferenceArray<LinkageCell> cells
            = new AtomicReferenceArray<>(5);

        final T value;
        final LinkageError error;

        LinkageCell(T value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static <T> LinkageCell<T> keep(int cell, T value, LinkageError error) {

            cells.compareAndSet(cell, null, new LinkageCell(value, error));

            return cells.get(cell);
        }

        T get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object makeSite = bootstrap.invokeWithArguments(args);
                
                if ( !(makeSite instanceof CallSite) )
                    throw new ClassCastException();

                if ( !( ((CallSite)makeSite).getTarget().type().equals(args[2]) ) )
                    throw new WrongMethodTypeException();

                return makeSite;
                
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        //Nothing underneath here to link;
        //Return constant pool object;
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ( !(bootstrap.type().parameterCount() >= 2) || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) )
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if ( ex.getCause() instanceof LinkageError ) {
                    return (LinkageError)ex.getCause();
            }

            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());

            if (ex instanceof IllegalAccessException) {
                le = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(ex.getMessage());
            }

            le.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return le;
        }

        static <X extends Throwable> RuntimeException pass(Throwable ex) throws X {
            throw (X)ex;
        }
    }


    private static String lookupString(int cp, long id)  {

        LinkageCell<CallSite> cell = (LinkageCell<CallSite>)LinkageCell.cells.get(0);

        if (cell == null) {
            try {
                cell = (LinkageCell<CallSite>)LinkageCell.keep(0,
                    (CallSite)LinkageCell.site(
                        dcbootstrapTo(), 
                        MethodHandles.lookup(),
                        "",   //Original name
                        dcstringType() //Desired method type 
                    ),
                null
                );
            } catch (LinkageError err) {
                cell = LinkageCell.keep(0, null, err);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(
                cp,
                id);
        } catch (Throwable ex) { //invoke threw one
            throw (RuntimeException)LinkageCell.pass(ex);
        }

    }
    private static MethodHandle dcbootstrapTo()  {

        LinkageCell<MethodHandle> cell = (LinkageCell<MethodHandle>)LinkageCell.cells.get(1);

        if (cell == null) {
            
            try {
                cell = (LinkageCell<MethodHandle>)LinkageCell.keep(1,
                    (MethodHandle)MethodHandles.lookup().findStatic(DynamicLinks.class, 
                        "",
                        dcbootstrap()),     
                null
                );
            } catch (ReflectiveOperationException rcex) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(rcex));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(1, null, err);
            }

        }
        return cell.get();
    }
    private static MethodType dcbootstrap()  {
        Class<?>[] c = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, c);
    }
    private static MethodType dcstringType()  {
        Class<?>[] c = {
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, c);
    }



    private static String lookupString2(int cp, long id)  {

        LinkageCell<CallSite> cell = (LinkageCell<CallSite>)LinkageCell.cells.get(2);

        if (cell == null) {
            try {
                cell = (LinkageCell<CallSite>)LinkageCell.keep(2,
                    (CallSite)LinkageCell.site(
                        dcbootstrapTo(), 
                        MethodHandles.lookup(),
                        "",   //Original name
                        dcstringType() //Desired method type 
                    ),
                null
                );
            } catch (LinkageError err) {
                cell = LinkageCell.keep(2, null, err);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(
                cp,
                id);
        } catch (Throwable ex) { //invoke threw one
            throw (RuntimeException)LinkageCell.pass(ex);
        }

    }
    private static String lookupString3(int cp, long id)  {

        LinkageCell<CallSite> cell = (LinkageCell<CallSite>)LinkageCell.cells.get(3);

        if (cell == null) {
            try {
                cell = (LinkageCell<CallSite>)LinkageCell.keep(3,
                    (CallSite)LinkageCell.site(
                        dcbootstrapTo(), 
                        MethodHandles.lookup(),
                        "",   //Original name
                        dcstringType() //Desired method type 
                    ),
                null
                );
            } catch (LinkageError err) {
                cell = LinkageCell.keep(3, null, err);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(
                cp,
                id);
        } catch (Throwable ex) { //invoke threw one
            throw (RuntimeException)LinkageCell.pass(ex);
        }

    }

    private static MethodHandle dcbootstrapTo2()  {

        LinkageCell<MethodHandle> cell = (LinkageCell<MethodHandle>)LinkageCell.cells.get(4);

        if (cell == null) {
            
            try {
                cell = (LinkageCell<MethodHandle>)LinkageCell.keep(4,
                    (MethodHandle)MethodHandles.lookup().findStatic(DynamicLinks.class, 
                        "",
                        invokebootstrapTo()),     
                null
                );
            } catch (ReflectiveOperationException rcex) {
                cell = LinkageCell.keep(4, null, LinkageCell.failure(rcex));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(4, null, err);
            }

        }
        return cell.get();
    }

    private static MethodType invokebootstrapTo()  {
        Class<?>[] c = {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, c);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // every call is first routed through linkAndInvoke, which then relinks the site
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dcbootstrapTo2()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // the encoded member id is passed as the last argument
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long id) {
        // the first character of the call name selects the kind of member access
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'u' && kind != '\u00db' && kind != '\u00ce' && kind != 'a') {
                method = resolveMethod(id);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c6') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == '\u00d6') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(id);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'u') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00db') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00ce') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // the trailing member id is not passed on to the target
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static <X extends Throwable> RuntimeException rethrow(Throwable ex) throws X {
        throw (X) ex;
    }

    private static Method resolveMethod(long id) {
        int k = decodeIndex(id);
        
        if (context[k] instanceof String) {
            // tokens: owner class, method name, parameter classes..., return class, each ended by '\b'
            String[] st = decodedNames[k].split("\b", -2);
            Class cc = resolveClass(Long.parseLong(st[0], 36));
            int count = st.length - 3;
            int n = count - 1;
            Class[] params = new Class[n];
            Class ret = null;
            for (int j = 0; j < count; j++) {
                ret = resolveClass(Long.parseLong(st[j + 2], 36));
                if (j < n) {
                    params[j] = ret;
                }
            }

            Class topclass = cc;

            while (true) {
                Method m = findDeclaredMethod(cc, st[1], ret, n, params);
                if (m != null) {
                    context[k] = m;
                    return m;
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cc = cc.getSuperclass()) == null) {
                    resolveClass(268177731888377L);
                    break;
                }
            }

            cc = topclass;
            while (true) {
                Class[] i = cc.getInterfaces();
                if (i != null) {
                    for (int j = 0; j < i.length; j++) {
                        Method m = findMethodInHierarchy(i[j], st[1], ret, n, params);
                        if (m != null) {
                            context[k]  = m;
                            return m;
                        }
                    }
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cc = cc.getSuperclass()) == null) {
                    cc = resolveClass(268177731888377L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(topclass.getName()).append(' ').append(ret.getName()).append(' ').append(st[1]).append('(');
            for (int j = 0; j < n; ) {
                sb.append(params[j].getName());
                if (++j < n) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());

        } else {
            return (Method)context[k];
        }
    }
    private static Method findMethodInHierarchy(Class<?> cc, String nn, Class ret, int n, Class[] params) {
        Method m;
        if ( (m = findDeclaredMethod(cc, nn, ret, n, params)) != null) {
            return m;
        }
        Class[] i = cc.getInterfaces();
        if (i != null) {
            for (int j = 0; j < i.length; j++) {
                m = findMethodInHierarchy(i[j], nn, ret, n, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class c, String nn, Class ret, int n, Class[] params) {
        loopOverMethods:
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(nn) && m.getReturnType() == ret) {
                Class[] pt = m.getParameterTypes();
                if (pt.length != n) {
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    if (pt[i] != params[i]) {
                        continue loopOverMethods;
                    }
                }
                return m;
            }
        }
        return null;
    }

    
    private static Field resolveField(long id) {
        int k = decodeIndex(id);
        if (context[k] instanceof String) {
            // tokens: owner class, field name, field class
            String[] st = decodedNames[k].split("\b", 3);
            Class topclass = resolveClass(Long.parseLong(st[0], 36));
            Class type = resolveClass(Long.parseLong(st[2], 36));

            Class cc = topclass;
            while (true) {
                Field f;
                if ( (f = findDeclaredField(cc, st[1], type)) != null) {
                    context[k] = f;
                    return f;
                }

                Class[] i;
                if ( (i = cc.getInterfaces()) != null) {
                    for (int j = 0; j < i.length; j++) {
                        if ( (f = findFieldInHierarchy(i[j], st[1], type)) != null) {
                            context[k] = f;
                            return f;
                        }
                    }
                }

                if (cc.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(topclass.getName()).append(' ').append(type.getName()).append(' ').append(st[1]);
                    throw new RuntimeException(sb.toString());
                }

                cc = cc.getSuperclass();
                if (cc == null) {
                    cc = resolveClass(268177731888377L);
                }
            }

        } else {
            return (Field)context[k];
        }        
    }
    private static Field findFieldInHierarchy(Class cc, String nn, Class ret) {
        Field f;
        if ( (f = findDeclaredField(cc, nn, ret)) != null) {
            return f;
        }
        Class[] i = cc.getInterfaces();
        if (i != null) {
            for (int j = 0; j < i.length; j++) {
                if ( (f = findFieldInHierarchy(i[j], nn, ret)) != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class cc, String nn, Class ret) {
        for (Field f: cc.getDeclaredFields()) {
            if (f.getName().equals(nn) && f.getType() == ret) {
                return f;
            }
        }
        return null;
    }

    private static Class resolveClass(long i) {

        Class cc = null;
        int k = decodeIndex(i);
        Object entry = context[k];
        try {
            if (entry instanceof String) {
                cc = Class.forName(decodedNames[k]);
                context[k] = cc;
                return cc;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        cc = (Class)entry;
        return cc;

    }

    private static int decodeIndex(long slot) {

        //Algorithm to translate encoded strings
        //back to original strings.
        int k = (int)(slot >>> 46);

        if (decodedNames[k] != null) {
            return k;
        }

        if (context[k] instanceof String) {
            int tmp;
            switch (((int)(slot >>> 42)) & 0x0000003f) {
                case  0: tmp  =  48; break;
                case  1: tmp  =  33; break;
                case  2: tmp  =   0; break;
                case  3: tmp  =   5; break;
                case  4: tmp  =  43; break;
                case  5: tmp  =  39; break;
                case  6: tmp  =  54; break;
                case  7: tmp  =  51; break;
                case  8: tmp  =  59; break;
                case  9: tmp  =  47; break;
                case 10: tmp  =  52; break;
                case 11: tmp  =  56; break;
                case 12: tmp  =  60; break;
                case 13: tmp  =  15; break;
                case 14: tmp  =  34; break;
                case 15: tmp  =  26; break;
                case 16: tmp  =  14; break;
                case 17: tmp  =  17; break;
                case 18: tmp  =   6; break;
                case 19: tmp  =  50; break;
                case 20: tmp  =  55; break;
                case 21: tmp  =  24; break;
                case 22: tmp  =   3; break;
                case 23: tmp  =  46; break;
                case 24: tmp  =  13; break;
                case 25: tmp  =   7; break;
                case 26: tmp  =  63; break;
                case 27: tmp  =  41; break;
                case 28: tmp  =  19; break;
                case 29: tmp  =  36; break;
                case 30: tmp  =  40; break;
                case 31: tmp  =  12; break;
                case 32: tmp  =  42; break;
                case 33: tmp  =  23; break;
                case 34: tmp  =  20; break;
                case 35: tmp  =  30; break;
                case 36: tmp  =  57; break;
                case 37: tmp  =  32; break;
                case 38: tmp  =   4; break;
                case 39: tmp  =  49; break;
                case 40: tmp  =  58; break;
                case 41: tmp  =   9; break;
                case 42: tmp  =  10; break;
                case 43: tmp  =  27; break;
                case 44: tmp  =  18; break;
                case 45: tmp  =  21; break;
                case 46: tmp  =  31; break;
                case 47: tmp  =  37; break;
                case 48: tmp  =   2; break;
                case 49: tmp  =  22; break;
                case 50: tmp  =  29; break;
                case 51: tmp  =  62; break;
                case 52: tmp  =  45; break;
                case 53: tmp  =  35; break;
                case 54: tmp  =  16; break;
                case 55: tmp  =  38; break;
                case 56: tmp  =  44; break;
                case 57: tmp  =  28; break;
                case 58: tmp  =   8; break;
                case 59: tmp  =   1; break;
                case 60: tmp  =  25; break;
                case 61: tmp  =  61; break;
                case 62: tmp  =  53; break;
                default: tmp  =  11; break;
            }

            int[] n = new int[6];
            for (int i = 0; i < n.length; i++) {
                int tmp2 = (int)(slot >>> ((n.length - i - 1) * 7)) & 0x0000007f;
                tmp2 -= tmp;
                if (tmp2 < 0)
                    tmp2 += 128;
                n[i] = tmp2;
            }

            char[] ch = ((String)context[k]).toCharArray();
            for (int i = 0; i < ch.length; i++) {
                int foo = n[i % n.length];
                if (foo == 0) {
                    break;
                }
                ch[i] ^= foo;
            }

            decodedNames[k] = new String(ch);
        }

        return k;
    }
}

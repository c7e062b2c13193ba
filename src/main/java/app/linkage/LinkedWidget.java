/*
 * Builds a panel holding two wrapped-text widgets whose strings come from long keys, and carries
 * the runtime linking code those keys pass through. Each decodeString method creates its call site
 * once, stores it in a shared Linkage cell, and then calls the site's target with an int and a
 * long key. Keys go through decodeIndex, which XOR-decodes an entry of the shared decodedStrings
 * and cache tables. resolveClass, resolveMethod or resolveField then replace that cached entry
 * with the reflective object it names. The bootstrap path turns such a member into a method
 * handle, relinks a MutableCallSite to it and completes the first call, so later calls skip
 * resolution.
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
 * A Panel subclass whose widget setup is all in the constructor; everything after update is static
 * code that turns long keys into strings and class members.
 */
public class LinkedWidget extends Panel {

    /**
     * Sizes the panel, then creates two text widgets of the same height with different numeric
     * arguments (0.9 and 0.8) and styles, and adds each one with a one-element argument array.
     * Each text and each add argument comes from a different decodeString call, so the first
     * constructor run also links those four call sites.
     */
    public LinkedWidget(){

        super(104.0,130.0);
        WrappedText firstText= new WrappedText(decodeString0(2109, 290494236541698L),0.9, Defaults.primaryStyle);
        firstText.setHeight(98.0);
        WrappedText secondText= new WrappedText(decodeString1(2110, 290494236541698L),0.8, Defaults.secondaryStyle);
        secondText.setHeight(98.0);

        addWidget(firstText, new Object[]{decodeString2(2111, 290494236541698L)});
        addWidget(secondText, new Object[]{decodeString3(2112, 290494236541698L)});


    }

    /**
     * Adds no behaviour of its own; it only forwards to Panel.update.
     */
    @Override
    public void update(){
        super.update();
    }
    /**
     * Looks for a matching method declared on clazz, then depth-first through its interfaces and
     * their superinterfaces, returning the first match or null. Superclasses are not visited here;
     * resolveMethod walks the class chain itself and calls this only for interfaces.
     */
    private static Method findMethodInHierarchy(Class clazz, String methodName, Class returnType, int paramLength, Class[] paramTypes)
    {
        Method m = findDeclaredMethod(clazz, methodName, returnType, paramLength, paramTypes);
        if(m != null)
        {
            return m;
        }
        // Only interfaces are searched recursively, and the loop returns on the first hit, so an
        // earlier interface wins over a later one that declares the same signature.
        Class ifc[] = clazz.getInterfaces();
        if(ifc != null)
        {
            for(int i = 0; i < ifc.length; i++)
            {
                m = findMethodInHierarchy(ifc[i], methodName, returnType, paramLength, paramTypes);
                if(m != null)
                {
                    return m;
                }
            }
        }
        return null;
    }
    /**
     * Matches by exact name and by type identity (==), so a field whose type is a subclass or
     * wrapper of fieldType is not found; returns null when clazz declares no such field.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType)
    {
        for(Field field : clazz.getDeclaredFields())
        {
            if(field.getName().equals(fieldName) && field.getType() == fieldType)
            {
                return field;
            }
        }
        return null;
    }
    /**
     * Same depth-first order as findMethodInHierarchy: first the fields declared on clazz, then
     * each interface in getInterfaces order, recursively.
     */
    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field f = findDeclaredField(clazz, fieldName, fieldType);
        if(f != null)
        {
            return f;
        }
        Class ifc[] = clazz.getInterfaces();
        if(ifc != null)
        {
            for(int i = 0; i < ifc.length; i++)
            {
                f = findFieldInHierarchy(ifc[i], fieldName, fieldType);
                if(f != null)
                {
                    return f;
                }
            }
        }
        return null;
    }
    /**
     * Matches the name, the exact return type, the parameter count and each parameter type by
     * identity; paramTypes must hold at least paramLength entries. Only methods declared on clazz
     * itself are examined, not inherited ones.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramLength, Class[] paramTypes)
    {
        outer:
        for(Method m : clazz.getDeclaredMethods())
        {
            if(!m.getName().equals(methodName) || m.getReturnType() != returnType)
            {
                continue;
            }
            Class args[] = m.getParameterTypes();
            if(args.length != paramLength)
            {
                continue;
            }
            for(int i = 0; i < paramLength; i++)
            {
                if(args[i] != paramTypes[i])
                {
                    // One differing parameter type moves on to the next declared method rather
                    // than ending the search of this class.
                    continue outer;
                }
            }
            return m;
        }
        return null;
    }
    /**
     * Turns the member named by callerClassData into a method handle, choosing its kind from the
     * first character of name. Codes 89, 244, 98 and 87 select the instance getter, instance
     * setter, static getter and static setter of a field; 196 selects a virtual call, 234 a static
     * call, and any other code a special call with the declaring class as caller. A failure
     * surfaces as a RuntimeException naming the exception, the resolved member if any, and the
     * cause.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, long callerClassData) {
        char code = name. charAt (0);

        Method m = null;
        MethodHandle handle = null;
        Field f = null;

        try{
            if (code == 89 || code ==  244 || code ==  98 ||  code ==  87){
                f = resolveField(callerClassData);
                Class clazz = f. getDeclaringClass();
                String fname = f.getName();
                Class ftype = f. getType();
                if (code == 89) {
                    handle = lookup.findGetter(clazz, fname, ftype);
                } else if (code ==  244) {
                    handle = lookup.findSetter(clazz, fname, ftype);
                } else if (code ==  98) {
                    handle = lookup.findStaticGetter (clazz, fname, ftype);
                } else {
                    handle = lookup.findStaticSetter (clazz, fname, ftype);
                }
            } else {
                m = resolveMethod(callerClassData);
                Class clazz = m. getDeclaringClass();
                String methodName = m.getName();
                Class[] params = m. getParameterTypes();
                MethodType methodType = MethodType.methodType(m.getReturnType(), params);
                if (code ==  196) {
                    handle = lookup.findVirtual(clazz, methodName, methodType);
                } else if (code ==  234) {
                    handle = lookup. findStatic(clazz, methodName, methodType);
                } else {
                    handle = lookup.findSpecial
                            (clazz, methodName, methodType, clazz);
                }
            }
            // The call site type carries the key as its last parameter; dropArguments inserts an
            // ignored long there so the handle's parameters line up with the site, e.g. a getter
            // (Owner)Value becomes (Owner,long)Value.
            return MethodHandles.dropArguments(handle, type.parameterCount () - 1, long.class);
        }
        catch (Exception e) {
            String s="";
            // m and f both stay null when resolution itself threw, which is why the message falls
            // back to a placeholder.
            s=f!=null?f.toString():m!=null?m.toString():" null ";
            throw new RuntimeException(e.getClass().getName()+" : "+s+" : "+e.toString());
        }
    }
    /**
     * Initial target of every site built by bootstrap: it receives all call arguments packed into
     * args, with the long key last. It resolves the handle, relinks cs so later calls go straight
     * to the member, and completes the current call through the same handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle =  resolveHandle ( lookup, cs, name, type, (long)args[args.length-1]); // Throw Exceptions
            // explicitCastArguments adapts primitive and reference types between the resolved
            // handle and the site type; after this the site no longer comes back here.
            cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader unpacks args into separate arguments again; args.length equals the site's
            // parameter count, which fits the handle only because of the dropped long parameter.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            // Any Throwable, checked or not, is rethrown as it is rather than wrapped.
            throw rethrow(ex);
        }
    }
    /**
     * Relies on erasure: the cast to T is unchecked, so a checked exception escapes without a
     * throws clause. It never returns normally; the RuntimeException return type only lets callers
     * write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T
    {
        throw (T) ex;
    }
    /**
     * Creates a MutableCallSite whose first target collects all arguments into an Object[] and
     * calls the handle from bootstrapHandle, with lookup, cs, name and type bound in front, which
     * matches bootstrapInvoke's parameter list. If that target cannot be built, a RuntimeException
     * carrying name and type is thrown.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        final MutableCallSite cs = new MutableCallSite(type);
        try{
            // asCollector gathers exactly type.parameterCount() arguments, so the collected array
            // always holds the key in its last position.
            final MethodHandle REGISTER = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
            final MethodHandle invoker = MethodHandles.insertArguments(REGISTER, 0, lookup, cs, name, type);
            cs.setTarget(MethodHandles.explicitCastArguments(invoker, type));
        }
        catch (Exception e) {
            throw new RuntimeException ("" + " : "+name+" : "+type.toString(),e);
        }
        return cs;
    }

    // Decodes the table entry selected by the key in place and returns its index
    private static int decodeIndex(long callerClass) {
        // The top 18 bits of the key select the table slot; e.g. a key whose bits from 46 up hold
        // 3 uses slot 3. The slot must be below the table length of 5, or the array access throws.
        int index=(int)(callerClass>>>46);
        // A slot that was decoded before is returned at once, so each entry is XOR-decoded only
        // once; a slot whose cache entry is not a String is also returned without decoding.
        if(decodedStrings[index]!=null)return index;
        Object object = cache[index];
        if(!(object instanceof String))return index;
        // Six bits starting at bit 42 pick an offset through the fixed switch below, and that
        // offset is then subtracted from each key group.
        int avg = (int)(callerClass >>> 42 & 63L);
        switch(avg)
        {
            case 8:
                avg = 0x23;
                break;

            case 0:
                avg = 7;
                break;

            case 1:
                avg = 0x24;
                break;

            case 2:
                avg = 0x2d;
                break;

            case 3:
                avg = 0x16;
                break;

            case 4:
                avg = 0x17;
                break;

            case 5:
                avg = 8;
                break;

            case 6:
                avg = 0xd;
                break;

            case 7:
                avg = 0xf;
                break;

            case 9:
                avg = 0x22;
                break;

            case 10:
                avg = 0x37;
                break;

            case 11:
                avg = 0x1f;
                break;

            case 12:
                avg = 0x3f;
                break;

            case 13:
                avg = 0x31;
                break;

            case 14:
                avg = 0x3c;
                break;

            case 15:
                avg = 0x27;
                break;

            case 16:
                avg = 0x34;
                break;

            case 17:
                avg = 0x15;
                break;

            case 18:
                avg = 0x12;
                break;

            case 19:
                avg = 0x26;
                break;

            case 20:
                avg = 0x2b;
                break;

            case 21:
                avg = 0x28;
                break;

            case 22:
                avg = 0x1a;
                break;

            case 23:
                avg = 0x13;
                break;

            case 24:
                avg = 0x21;
                break;

            case 25:
                avg = 0x29;
                break;

            case 26:
                avg = 0x32;
                break;

            case 27:
                avg = 0x35;
                break;

            case 28:
                avg = 6;
                break;

            case 29:
                avg = 0xe;
                break;

            case 30:
                avg = 0x3b;
                break;

            case 31:
                avg = 0xa;
                break;

            case 32:
                avg = 48;
                break;

            case 33:
                avg = 0x2e;
                break;

            case 34:
                avg = 0xb;
                break;

            case 35:
                avg = 5;
                break;

            case 36:
                avg = 2;
                break;

            case 37:
                avg = 0x1c;
                break;

            case 38:
                avg = 0x39;
                break;

            case 39:
                avg = 24;
                break;

            case 40:
                avg = 0x1e;
                break;

            case 41:
                avg = 4;
                break;

            case 42:
                avg = 0x2f;
                break;

            case 43:
                avg = 0x11;
                break;

            case 44:
                avg = 0x36;
                break;

            case 45:
                avg = 20;
                break;

            case 46:
                avg = 61;
                break;

            case 47:
                avg = 0x25;
                break;

            case 48:
                avg = 0x19;
                break;

            case 49:
                avg = 0x1b;
                break;

            case 50:
                avg = 0;
                break;

            case 51:
                avg = 42;
                break;

            case 52:
                avg = 1;
                break;

            case 53:
                avg = 3;
                break;

            case 54:
                avg = 0x10;
                break;

            case 55:
                avg = 44;
                break;

            case 56:
                avg = 0x3a;
                break;

            case 57:
                avg = 32;
                break;

            case 58:
                avg = 0x38;
                break;

            case 59:
                avg = 0x3e;
                break;

            case 60:
                avg = 0xc;
                break;

            case 61:
                avg = 51;
                break;

            case 62:
                avg = 29;
                break;

            default:
                avg = 9;
                break;
        }
        // Splits the low 42 bits into six 7-bit groups, most significant first (shifts 35 down to
        // 0), and subtracts the offset modulo 128; e.g. a group of 5 with offset 9 gives -4, which
        // wraps to 124.
        int k=0;
        int kaba[]=new int[6];
        while(k<kaba.length)
        {
            int j=(int)(callerClass >>> 7 * (5 - k) & 127L)-avg;
            if(j<0)j+=128;
            kaba[k++] = j;
        }
        char oof[]=((String)object).toCharArray();
        int kj;
        // XORs each character with the groups in turn, repeating every six characters; the loop
        // stops at the first group equal to zero and leaves the remaining characters as stored.
        for(k=0; k<oof.length && (kj=kaba[k%kaba.length])!=0; oof[k++]^=kj);
        // Only decodedStrings is written here; cache keeps the String so the resolve methods can
        // tell an unresolved slot from one that already holds a reflective object.
        decodedStrings[index]=new String(oof);
        return index;
    }
    /**
     * On first use, loads the class named by the decoded slot with Class.forName and stores the
     * Class in cache, so later calls return it without loading. A load failure becomes a
     * RuntimeException carrying the original exception's text.
     */
    private static Class resolveClass(long callerClassData) {
        Class clazz = null;
        int index = decodeIndex((callerClassData));
        Object object=cache[index];
        try {
            if (object instanceof String) {
                clazz = Class.forName(decodedStrings[index]);
                cache[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) object;
        return clazz;
    }
    /**
     * The decoded entry is a list of fields, each ended by the character with code 8: the owner
     * class key, the method name, then the base-36 keys of the parameter types and finally the
     * return type. For owner, name, A, B, R each followed by that separator, the counting loop
     * gives secret = 3 type keys, so secretpo = 2 parameters A and B and the return type is R.
     */
    private static Method resolveMethod(long callerClassData) {
        int index=decodeIndex(callerClassData);
        Method method;
        Object object=cache[index];
        if(object instanceof java.lang.String){
            String str=decodedStrings[index];
            int i0,oof=str.indexOf(8)+1,foo=str.indexOf(8,oof);
            Class clazz = resolveClass(Long.parseLong(str.substring(0, oof-1), 36));
            String methodName = str.substring(oof,foo);
            int secret=-1;
            int j=foo;
            // Counts the separators after the method name; starting at -1 makes secret equal to
            // the number of type keys that follow.
            do{
                secret++;
                j++;
            }
            while( (j=str.indexOf(8, j)) > -1 );
            int secretpo=secret-1;
            Class stock[]=new Class[secretpo];
            int fivm=foo+1;
            j=0;
            Class returnType=null;
            // Each type key is resolved through resolveClass; the first secretpo go into stock,
            // and the last one left in returnType is the return type.
            do
            {
                i0=str.indexOf(8,fivm);
                returnType=resolveClass(Long.parseLong(str.substring(fivm, i0), 36));

                if(j<secretpo)stock[j]=returnType;
                fivm=i0+1;
            }
            while(++j<secret);
            Class foob=clazz;
            // The first pass checks declared methods up the superclass chain until
            // java.lang.Object; when getSuperclass returns null, as for an interface, the class
            // given by the fixed key is searched next.
            while((method=findDeclaredMethod(foob, methodName, returnType, secretpo,stock))==null)
            {
                if(!foob.getName().equals("java.lang.Object"))
                {
                    if((foob=foob.getSuperclass())!=null)
                    {
                        continue;
                    }
                    Class objkt=resolveClass(226276749357988L);
                    foob=objkt;
                }
                break;
            }
            if(method!=null){
                cache[index]=method;
                return method;
            }

            // The second pass visits each class of the same chain and searches its interfaces
            // depth-first with findMethodInHierarchy, stopping once java.lang.Object has been
            // checked.
            foob=clazz;
            while(true)
            {
                Class ifc[]=foob.getInterfaces();
                if(ifc!=null)
                for( j=0;j<ifc.length;j++){
                    method=findMethodInHierarchy(ifc[j], methodName, returnType, secretpo,stock);
                    if(method!=null)
                    {
                        cache[index] = method;
                        return method;
                    }
                }
                if(foob.getName().equals("java.lang.Object"))
                {
                    break;
                }
                Class ojkt=foob.getSuperclass();
                if(ojkt==null){
                    ojkt=resolveClass(226276749357988L);
                }
                foob=ojkt;
            }
            // Getting here means neither pass matched. The message lists owner, return type, name
            // and parameter types, and the slot stays a String, so the next call searches again.
            StringBuffer stringbuffer=new StringBuffer();
            stringbuffer.append("NoSuchMethodException").append(" in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for( j=0;j<secretpo;){
                Class klazz=stock[j];
                stringbuffer.append(klazz.getName());
                j++;
                if(j<secretpo)stringbuffer.append(", ");
            }
            stringbuffer.append(')');
            throw new RuntimeException(stringbuffer.toString());
        }
        else
        {
            // The slot was already resolved to a Method on an earlier call.
            method=(Method)object;
        }
        return method;
    }
    /**
     * The decoded entry holds the owner class key and the field name, each followed by the code-8
     * separator, then the field type key up to the end. At each class it checks the declared
     * fields, then the interfaces depth-first, then moves to the superclass until java.lang.Object
     * has been searched. A match is cached; a miss throws a RuntimeException naming the field.
     */
    private static Field resolveField(long callerClassData) {
        int index = decodeIndex((callerClassData));
        Field field;
        Object object = cache[index];
        if(object instanceof java.lang.String){
            String str=decodedStrings[index];
            int i0,oof=str.indexOf(8)+1;
            Class clazz = resolveClass(Long.parseLong(str.substring(0, oof-1), 36));
            i0=str.indexOf(8,oof);
            String fieldName = str.substring(oof, i0);
            Class returnType = resolveClass(Long.parseLong(str.substring(i0+1), 36));
            Class ifc[];
            Class foob=clazz;
            while((field=findDeclaredField(foob, fieldName, returnType))==null)
            {

                if((ifc=foob.getInterfaces())!=null)
                    for(int j=0;j<ifc.length;j++)
                    {
                        field=findFieldInHierarchy(ifc[j], fieldName, returnType);
                        if(field!=null)
                        {
                            cache[index] = field;
                            return field;
                        }
                    }
                if(!foob.getName().equals("java.lang.Object"))
                {
                    Class ojkt=foob.getSuperclass();
                    // getSuperclass returns null for interfaces; the search then continues from
                    // the class given by the fixed key.
                    if(ojkt==null){
                        ojkt=resolveClass(226276749357988L);
                    }
                    foob=ojkt;
                    continue;
                }
                break;
            }
            if(field!=null){
                cache[index]=field;
                return field;
            }
            StringBuffer stringbuffer=new StringBuffer();
            stringbuffer.append("NoSuchFieldException").append(" in ").append(clazz.getName()).append(' ').
                    append(returnType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(stringbuffer.toString());
        }
        else field =(Field)object;
        return field;
    }
    /**
     * Finds, on first use, a static method of bootstrapType's shape on this class and records it
     * in Linkage cell 0, or records the linkage error the lookup caused. A recorded error is
     * thrown again on every later call instead of retrying the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage. cells. get(0);
        if (link == null) {
            try {
                MethodHandle boot = MethodHandles. lookup(). findStatic(LinkedWidget.class, "", bootstrapType() );
                link = Linkage. keep(0, boot, null);
            }
            catch ( ReflectiveOperationException except ) {
                link = Linkage. keep(0, null, Linkage. failure(except ));
            }
            catch (java.lang.LinkageError error) {
                link = Linkage. keep(0, null, error );
            }
        }
        return (MethodHandle) link.get();
    }
    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] returning Object, the same
     * parameter list bootstrapInvoke declares.
     */
    private static MethodType bootstrapType() {
        Class<?> ptypes[] = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType. methodType(Object.class, ptypes);
    }
    /**
     * Holds either a linked value or the LinkageError raised while linking it, in a fixed array of
     * six cells. Cell 0 holds the bootstrap handle and cell 2 the site factory handle; cells 1, 3,
     * 4 and 5 hold the call sites of the four decodeString methods.
     */
    static private final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int ordinal, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored, so when threads race, the later result
            // is dropped and every thread gets the same cell content back.
            cells. compareAndSet(ordinal, null, new Linkage(value, error));
            return cells. get(ordinal);
        }

        /**
         * An error recorded at link time is thrown again on each get, so a failed link fails every
         * later call in the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the factory with (lookup, name, type) and requires a CallSite whose target type
         * equals the requested type in prms[2]. Any non-Error failure is wrapped in
         * BootstrapMethodError, while Errors pass through as they are.
         */
        static Object site(MethodHandle boot, Object... prms) {
            try {
                Object x = boot.invokeWithArguments(prms);
                if (!(x instanceof CallSite))
                    throw new ClassCastException ();
                if (!((CallSite) x).getTarget(). type(). equals(prms[2]))
                    throw new WrongMethodTypeException ();
                return x;
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError (ex);
            }
        }

        static Object constant(MethodHandle boot, Object... prms) {
            try {
                MethodType mt = boot. type();
                if (mt. parameterCount() >= 2 &&
                        mt. parameterType(0) == MethodHandles. Lookup.class)
                    return MethodHandles. identity((Class<?>) prms[2]). invoke(boot. invokeWithArguments(prms));
                throw new BootstrapMethodError ();
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError (ex);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned directly;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * the matching Error and anything else becomes IncompatibleClassChangeError. The new
         * error's cause is the original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException except) {
            if (except. getCause () instanceof LinkageError) {
                return (LinkageError) except. getCause ();
            }
            LinkageError error = new IncompatibleClassChangeError (except. getMessage ());
            if (except instanceof IllegalAccessException) {
                error = new IllegalAccessError (except. getMessage ());
            }
            if (except instanceof NoSuchMethodException) {
                error = new NoSuchMethodError (except. getMessage ());
            }
            if (except instanceof NoSuchFieldException) {
                error = new NoSuchFieldError (except. getMessage ());
            }
            error. initCause (except. getCause () == null ? except : except. getCause ());
            return error;
        }
        /**
         * The same erased-cast rethrow as rethrow; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex )
                throws T {
            throw ( (T) ex );
        }
    }

    /**
     * Parallel tables indexed by the slot from decodeIndex: decodedStrings keeps the decoded text,
     * while cache starts with the stored form and is replaced by the resolved Class, Method or
     * Field.
     */
    private static final String[] decodedStrings = new String[5];
    private static final Object[] cache = new Object[5];
    static {
        initTables();
    }

    /**
     * Fills the five slots during class initialization, before any decodeIndex call can read them.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Links its call site once through Linkage.site, using the shared factory from siteHandle, and
     * stores it in cell 1. It then calls the site target exactly as (int, long) returning String,
     * and rethrows any throwable from the target unchanged.
     */
    private static String decodeString0(int param, long callerClassData) {
        Linkage linkage = Linkage. cells. get(1);
        if (linkage == null) {
            try {
                Object site = Linkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage. keep( 1, site, null);
            }
            catch (java.lang.LinkageError error) {
                linkage = Linkage. keep( 1, null, error);
            }
        }
        try {
            CallSite call = (CallSite) linkage.get();
            MethodHandle handle = call. getTarget();
            // invokeExact needs the target type to be exactly (int,long)String, which Linkage.site
            // has already checked against stringSiteType.
            return (String) handle.invokeExact( param, callerClassData );
        } catch (java.lang.Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    /**
     * Works like bootstrapHandle, but for a static method of siteFactoryType's shape, recorded in
     * cell 2 and shared by all four decodeString methods.
     */
    private static MethodHandle siteHandle() {
        Linkage link = Linkage. cells. get(2);
        if (link == null) {
            try {
                MethodHandle boot =MethodHandles. lookup(). findStatic(LinkedWidget.class, "", siteFactoryType());
                link = Linkage. keep( 2, boot, null);
            }
            catch (ReflectiveOperationException except ) {
                link = Linkage.keep( 2, null, Linkage.failure(except));
            }
            catch (java.lang.LinkageError error) {
                link = Linkage.keep( 2, null, error);
            }
        }
        return (MethodHandle) link.get();
    }
    /**
     * Lookup, String and MethodType returning CallSite, the parameter list bootstrap declares.
     */
    private static MethodType siteFactoryType() {
        Class<?> ptypes[] = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, ptypes);
    }
    /**
     * The type every decodeString call site is checked against and invoked with.
     */
    private static MethodType stringSiteType() {
        Class<?> ptypes[] = {
                int.class,
                long.class
        };
        return MethodType. methodType(String.class, ptypes);
    }
    /**
     * Same steps as decodeString0, but with its own call site in cell 3, so each decodeString
     * method links separately.
     */
    private static String decodeString1(int param, long callerClassData) {
        Linkage linkage = Linkage. cells. get(3);
        if (linkage == null) {
            try {
                Object site = Linkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage. keep( 3, site, null);
            }
            catch (java.lang.LinkageError error) {
                linkage = Linkage. keep( 3, null, error);
            }
        }
        try {
            CallSite call = (CallSite) linkage.get();
            MethodHandle handle = call. getTarget();
            return (String) handle.invokeExact( param, callerClassData );
        } catch (java.lang.Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    /**
     * Same steps as decodeString0, with its call site kept in cell 4.
     */
    private static String decodeString2(int param, long callerClassData) {
        Linkage linkage = Linkage. cells. get(4);
        if (linkage == null) {
            try {
                Object site = Linkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage. keep( 4, site, null);
            }
            catch (java.lang.LinkageError error) {
                linkage = Linkage. keep( 4, null, error);
            }
        }
        try {
            CallSite call = (CallSite) linkage.get();
            MethodHandle handle = call. getTarget();
            return (String) handle.invokeExact( param, callerClassData );
        } catch (java.lang.Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    /**
     * Same steps as decodeString0, with its call site kept in cell 5.
     */
    private static String decodeString3(int param, long callerClassData) {
        Linkage linkage = Linkage. cells. get(5);
        if (linkage == null) {
            try {
                Object site= Linkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage. keep( 5, site, null);
            }
            catch (java.lang.LinkageError error) {
                linkage = Linkage. keep( 5, null, error);
            }
        }
        try {
            CallSite call = (CallSite) linkage.get();
            MethodHandle handle = call. getTarget();
            return (String) handle.invokeExact( param, callerClassData );
        } catch (java.lang.Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
}

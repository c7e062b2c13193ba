/*
 * Links call sites at run time to fields and methods found by reflection, and also acts as a
 * TextField whose prepare step runs tick once and only logs afterwards. bootstrap gives a
 * MutableCallSite a first target that hands every argument to a static linking method of this
 * class. bootstrapTarget reads the trailing long key, resolveHandle turns it into a getter, setter
 * or method handle through resolveField or resolveMethod, and the site is retargeted so later
 * calls skip the lookup. Keys reach slots shared by the names and cache arrays through
 * decodeEntry; a slot holds a String until a resolve method replaces it with the Class, Field or
 * Method found. CallSiteLinkage keeps lazily built handles and call sites in atomic cells so
 * concurrent first uses agree on one result.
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

public class ReflectiveLinker23 extends TextField {

    /**
     * Decoded text of each slot, written by decodeEntry; a non-null entry tells decodeEntry the
     * slot needs no more work.
     */
    private static final String[] names=new String[5];
    /**
     * Per-instance flag that prepare checks and sets; the constructor stores the timestamp in it.
     */
    Flag state=new Flag();
    /**
     * Per-slot value: a String until resolved, then the Class, Field or Method that resolveClass,
     * resolveField or resolveMethod found; their instanceof String checks tell the two states
     * apart.
     */
    private static final Object[] cache=new Object[5];

    static {
        // Static initializers run in textual order, so this call sees both arrays already created;
        // placed above their declarations it would hit null arrays.
        initTable();
    }

    /**
     * Slot 1 starts resolved to the primitive int class with its name preset, so decodeEntry
     * returns at once for it and resolveClass returns int.class without Class.forName; the other
     * slots hold Strings resolved on demand.
     */
    private static void initTable(){
        cache[ 0 ]="";
        cache[ 1 ]=java.lang.Integer.TYPE;
        names[ 1 ]="java/lang/Integer";
        cache[ 2 ]="";
        cache[ 3 ]="";
        cache[ 4 ]="";
    }
    
    /**
     * Passes the text to the TextField constructor and records the timestamp in state before any
     * prepare call.
     */
    public ReflectiveLinker23(String paramString1,long timeStamp){
        super(paramString1);
        state.setTimestamp(timeStamp);
    }

    /**
     * Any failure while building the first target is rethrown as a RuntimeException whose message
     * carries the site name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType){
        MutableCallSite localMutableCallSite=new MutableCallSite(paramMethodType);
        try{
            MethodHandle localMethodHandle1 = bootstrapHandle();
            // asCollector gathers the site's arguments into one Object[]: for a site of type
            // (String,long)Object the handle becomes (Lookup, MutableCallSite, String, MethodType,
            // Object, Object)Object, and insertArguments then fixes the first four, leaving
            // (Object,Object)Object.
            MethodHandle localMethodHandle2 = localMethodHandle1.asCollector(Object[].class, paramMethodType.parameterCount());
            localMethodHandle2 = MethodHandles.insertArguments(localMethodHandle2, 0, paramLookup, localMutableCallSite, paramString, paramMethodType);
            // explicitCastArguments adapts the generic Object parameters and result to the site's
            // exact type, boxing primitives such as the long key, because setTarget accepts only a
            // handle of exactly the site's type.
            localMethodHandle2 = MethodHandles.explicitCastArguments(localMethodHandle2, paramMethodType);
            localMutableCallSite.setTarget(localMethodHandle2);
            return localMutableCallSite;
        }catch(Exception localE){
            String str = "" + " : " + paramString + " : " + paramMethodType.toString();
            throw new RuntimeException(str, localE);
        }
    }

    /**
     * Runs on a site's first invocation. The last argument must be the Long key; a missing or
     * non-Long value fails with an index or cast error, which rethrow passes on unchanged.
     */
    private static Object bootstrapTarget(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] paramArrayOfObject){
        try{
            Object localObject1 = paramArrayOfObject[(paramArrayOfObject.length - 1)];
            long l = ((Long)localObject1).longValue();
            MethodHandle localMethodHandle1 = resolveHandle(paramLookup, paramMutableCallSite, paramString, paramMethodType, l);
            // Retargets before calling, so every later call through this site goes straight to the
            // member handle; this first call still has to be completed below.
            paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(localMethodHandle1, paramMethodType));
            // Spreads the collected arguments, key included, back into the member handle, whose
            // extra long parameter from resolveHandle absorbs the key, so the caller receives the
            // real result of this first call.
            MethodHandle localMethodHandle2 = localMethodHandle1.asSpreader(Object[].class, paramArrayOfObject.length);
            return localMethodHandle2.invoke(paramArrayOfObject);
        }catch(Throwable localThrowable){
            throw rethrow(localThrowable);
        }
    }

    /**
     * Resolves a slot into a Field and caches it there. The decoded text holds three parts
     * separated by backspace characters: a base-36 key for the owning class, the field name and a
     * base-36 key for the field type, for example "a\bcount\bz" gives owner key 10 and type key
     * 35. Each key is resolved again through resolveClass.
     */
    private static Field resolveField(long paramLong){
        Field localField = null;
        int i = decodeEntry(paramLong);
        Object localObject = cache[i];
        if ((localObject instanceof String)){
            String str1 = names[i];
            int j = str1.indexOf('\b');
            // The parsed long goes through decodeEntry, so its bits from 46 up choose the slot; a
            // small value such as 36 shifts down to slot 0.
            long l1 = Long.parseLong(str1.substring(0, j), 36);
            Class localClass1 = resolveClass(l1);
            int k = j + 1;
            int m = str1.indexOf('\b', k);
            String str2 = str1.substring(k, m);
            int n = m + 1;
            l1 = Long.parseLong(str1.substring(n), 36);
            Class localClass2 = resolveClass(l1);
            Class localClass3 = localClass1;
            // Each round checks the current class's own fields, then each of its interfaces
            // depth-first, before moving on to the superclass.
            while (true){
                localField = findDeclaredField(localClass3, str2, localClass2);
                if (localField != null){
                    cache[i] = localField;
                    return localField;
                }
                Class[] arrayOfClass = localClass3.getInterfaces();
                if (arrayOfClass != null)
                    for (int i2 = 0; i2 < arrayOfClass.length; i2++){
                        localField = findFieldInHierarchy(arrayOfClass[i2], str2, localClass2);
                        if (localField != null){
                            cache[i] = localField;
                            return localField;
                        }
                    }
                // Stopping at Object makes it the last class searched, so a miss throws instead of
                // looping forever.
                if (localClass3.getName().equals("java.lang.Object")){
                    StringBuffer localStringBuffer = new StringBuffer();
                    localStringBuffer.append("NoSuchFieldException in ").append(localClass1.getName()).append(' ').append(localClass2.getName()).append(' ').append(str2);
                    throw new RuntimeException(localStringBuffer.toString());
                }
                localClass3 = localClass3.getSuperclass();
                // A null superclass is replaced by the class resolved from a fixed key so the loop
                // has a class to continue with.
                if (localClass3 == null)
                    localClass3 = resolveClass(263517007629987L);
            }
        }

        // A non-String slot was resolved by an earlier call and is returned without another
        // search.
        localField = (Field)localObject;
        return localField;
    }

    /**
     * Resolves a slot into a Method and caches it. After the owner key and method name the text
     * carries one base-36 class key per parameter and then the return-type key, each followed by a
     * backspace. Declared methods are matched on name, identical return type and identical
     * parameter types; a miss throws a RuntimeException listing owner, return type, name and
     * parameters.
     */
    private static Method resolveMethod(long paramLong){
        Method localMethod = null;
        int i = decodeEntry(paramLong);
        Object localObject = cache[i];
        if ((localObject instanceof String)){
            String str1 = names[i];
            int j = str1.indexOf('\b');
            long l1 = Long.parseLong(str1.substring(0, j), 36);
            Class localClass1 = resolveClass(l1);
            int k = j + 1;
            int m = str1.indexOf('\b', k);
            String str2 = str1.substring(k, m);
            int n = -1;
            int i1 = m;
            // Counts the separators after the name: for "...\bname\bA\bB\bR\b" there are three, so
            // n is 3 and i2, the parameter count, is 2.
            do{
                n++;
                i1++;
            }
            while ((i1 = str1.indexOf('\b', i1)) > -1);
            int i2 = n - 1;
            Class[] arrayOfClass = new Class[i2];
            Class localClass2 = null;
            int i3 = m + 1;
            // Each type key must end with a separator, the last one included, or indexOf returns
            // -1 and substring throws.
            for (int i4 = 0; i4 < n; i4++){
                int i5 = str1.indexOf('\b', i3);
                String str3 = str1.substring(i3, i5);
                l1 = Long.parseLong(str3, 36);
                localClass2 = resolveClass(l1);
                // Every key is resolved, but only the first i2 go into the parameter array; the
                // last one resolved stays in localClass2 as the return type.
                if (i4 < i2)
                    arrayOfClass[i4] = localClass2;
                i3 = i5 + 1;
            }
            Class localClass3 = localClass1;
            while (true){
                localMethod = findDeclaredMethod(localClass3, str2, localClass2, i2, arrayOfClass);
                if (localMethod != null){
                    cache[i] = localMethod;
                    return localMethod;
                }
                if (localClass3.getName().equals("java.lang.Object"))
                    break;
                localClass3 = localClass3.getSuperclass();
                if (localClass3 == null){
                    resolveClass(263517007629987L);
                    break;
                }
            }
            // This pass restarts at the owner and only checks interfaces, so a match anywhere in
            // the class chain is returned before any interface is consulted.
            localClass3 = localClass1;
            while (true){
                Class[] arrayOfClass1 = localClass3.getInterfaces();
                if (arrayOfClass1 != null){
                    for (int i5 = 0; i5 < arrayOfClass1.length; i5++){
                        localMethod = findMethodInHierarchy(arrayOfClass1[i5], str2, localClass2, i2, arrayOfClass);
                        if (localMethod != null){
                            cache[i] = localMethod;
                            return localMethod;
                        }
                    }
                }
                if (localClass3.getName().equals("java.lang.Object"))
                    break;
                localClass3 = localClass3.getSuperclass();
                if (localClass3 == null)
                    localClass3 = resolveClass(263517007629987L);
            }

            StringBuffer localStringBuffer = new StringBuffer();
            localStringBuffer.append("NoSuchMethodException in ").append(localClass1.getName()).append(' ').append(localClass2.getName()).append(' ').append(str2).append('(');
            int i5 = 0;
            while (i5 < i2){
                localStringBuffer.append(arrayOfClass[i5].getName());
                if (++i5 < i2)
                    localStringBuffer.append(", ");
            }
            localStringBuffer.append(')');
            throw new RuntimeException(localStringBuffer.toString());
        }

        localMethod = (Method)localObject;
        return localMethod;
    }

    // The first character of the call-site name selects getter/setter/static access or the kind of method lookup.
    private static MethodHandle resolveHandle(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, long paramLong){
        Field localField = null;
        Method localMethod = null;
        int i = paramString.charAt(0);
        try{
            MethodHandle localMethodHandle;
            // Codes 70, 250, 207 and 253 select getter, setter, static getter and static setter in
            // that order; every other code resolves a method instead.
            if ((i == 70) || (i == 250) || (i == 207) || (i == 253)){
                localField = resolveField(paramLong);
                Class localClass = localField.getDeclaringClass();
                String str1 = localField.getName();
                Class localClass2 = localField.getType();
                if (i == 70){
                    localMethodHandle = paramLookup.findGetter(localClass, str1, localClass2);
                }else if (i == 250){
                    localMethodHandle = paramLookup.findSetter(localClass, str1, localClass2);
                }else if (i == 207){
                    localMethodHandle = paramLookup.findStaticGetter(localClass, str1, localClass2);
                }else{
                    localMethodHandle = paramLookup.findStaticSetter(localClass, str1, localClass2);
                }
            }else{
                localMethod = resolveMethod(paramLong);
                Class localClass = localMethod.getDeclaringClass();
                String str2 = localMethod.getName();
                MethodType localMethodType = MethodType.methodType(localMethod.getReturnType(), localMethod.getParameterTypes());
                if (i == 224){
                    localMethodHandle = paramLookup.findVirtual(localClass, str2, localMethodType);
                }else if (i == 197){
                    localMethodHandle = paramLookup.findStatic(localClass, str2, localMethodType);
                }else{
                    // Every method code other than 224 and 197 lands here, binding without virtual
                    // dispatch and using the declaring class as the special caller.
                    localMethodHandle = paramLookup.findSpecial(localClass, str2, localMethodType, localClass);
                }
            }
            // Appends an ignored long parameter so the handle accepts the trailing key the site
            // passes: a getter of type (Owner)int becomes (Owner,long)int for a site with two
            // parameters.
            return MethodHandles.dropArguments(localMethodHandle, paramMethodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }catch(Exception localE1){
            // The message names the exception class, the resolved member if any, and the original
            // exception text.
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(localE1.getClass().getName()).append(" : ").append(localField != null ? localField.toString() : localMethod != null ? localMethod.toString() : " null ").append(" : ").append(localE1.toString());
            throw new RuntimeException(localStringBuilder.toString());
        }
    }

    /**
     * Decodes the key's slot and, on first use, loads the decoded name with Class.forName,
     * replacing the String with the Class; loading failures surface as a RuntimeException carrying
     * the original exception's text.
     */
    private static Class resolveClass(long paramLong){
        Class localClass = null;
        int i = decodeEntry(paramLong);
        Object localObject = cache[i];
        try{
            if ((localObject instanceof String)){
                localClass = Class.forName(names[i]);
                cache[i] = localClass;
                return localClass;
            }
        }catch(Exception localE){
            throw new RuntimeException(localE.toString());
        }
        localClass = (Class)localObject;
        return localClass;
    }

    /**
     * Matches only fields declared directly on the class, non-public ones included, by name and
     * identical type; returns null when none fits.
     */
    private static Field findDeclaredField(Class paramClass, String paramString, Class paramClass2){
        Field[] arrayOfField = paramClass.getDeclaredFields();
        for (Field localField : arrayOfField)
            if ((localField.getName().equals(paramString)) && (localField.getType() == paramClass2))
                return localField;
        return null;
    }

    /**
     * Depth-first search of a type and all its superinterfaces, the type itself first; the first
     * match found wins.
     */
    private static Field findFieldInHierarchy(Class paramClass, String paramString, Class paramClass2){
        Field localField = findDeclaredField(paramClass, paramString, paramClass2);
        if (localField != null)
            return localField;
        Class[] arrayOfClass = paramClass.getInterfaces();
        if (arrayOfClass != null)
            for (int i = 0; i < arrayOfClass.length; i++){
                localField = findFieldInHierarchy(arrayOfClass[i], paramString, paramClass2);
                if (localField != null)
                    return localField;
            }

        return null;
    }

    /**
     * Matches a declared method by name, identical return class, parameter count and each
     * parameter class in order, so a subtype never counts as a match; returns null when none fits.
     */
    private static Method findDeclaredMethod(Class paramClass, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass){
        Method[] arrayOfMethod = paramClass.getDeclaredMethods();
        for (Method localMethod : arrayOfMethod){
            if ((!localMethod.getName().equals(paramString)) || (localMethod.getReturnType() != paramClass2))
                continue;
            Class[] arrayOfClass = localMethod.getParameterTypes();
            if (arrayOfClass.length != paramInt)
                continue;
            boolean bool = true;
            for (int k = 0; k < paramInt; k++)
                if (arrayOfClass[k] != paramArrayOfClass[k]){
                    bool = false;
                    break;
                }
            if (bool)
                return localMethod;
        }
        return null;
    }

    /**
     * Depth-first like findFieldInHierarchy: the type's own methods first, then each
     * superinterface recursively, returning the first match.
     */
    private static Method findMethodInHierarchy(Class paramClass, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass){
        Method localMethod = findDeclaredMethod(paramClass, paramString, paramClass2, paramInt, paramArrayOfClass);
        if (localMethod != null)
            return localMethod;
        Class[] arrayOfClass = paramClass.getInterfaces();
        if (arrayOfClass != null)
            for (int i = 0; i < arrayOfClass.length; i++){
                Method localMethod2 = findMethodInHierarchy(arrayOfClass[i], paramString, paramClass2, paramInt, paramArrayOfClass);
                if (localMethod2 != null)
                    return localMethod2;
            }

        return null;
    }

    // Decodes the table entry selected by the key's top bits in place and caches the plain text in names.
    private static int decodeEntry(long paramLong){
        // The top 18 bits of the key give the slot index, which must be below the table length of
        // five: a key of 1L << 46 selects slot 1, and any key below that selects slot 0.
        int i = (int)(paramLong >>> 46);
        // An already decoded slot returns at once, so the work below runs only once for it.
        if (names[i] != null)
            return i;
        Object localObject = cache[i];
        // A slot already holding a resolved Class, Field or Method has nothing left to decode.
        if (!(localObject instanceof String))
            return i;
        // Bits 42 to 47 give a six-bit selector that picks an offset from the table below;
        // selectors 0 to 62 have their own case and 63 takes the default.
        int j = (int)(paramLong >>> 42 & 0x3F);
        int k = 0;
        switch (j){
            case 0:
                k = 3;
                break;
            case 1:
                k = 29;
                break;
            case 2:
                k = 0;
                break;
            case 3:
                k = 54;
                break;
            case 4:
                k = 28;
                break;
            case 5:
                k = 22;
                break;
            case 6:
                k = 20;
                break;
            case 7:
                k = 39;
                break;
            case 8:
                k = 42;
                break;
            case 9:
                k = 40;
                break;
            case 10:
                k = 11;
                break;
            case 11:
                k = 62;
                break;
            case 12:
                k = 45;
                break;
            case 13:
                k = 41;
                break;
            case 14:
                k = 47;
                break;
            case 15:
                k = 14;
                break;
            case 16:
                k = 4;
                break;
            case 17:
                k = 56;
                break;
            case 18:
                k = 60;
                break;
            case 19:
                k = 12;
                break;
            case 20:
                k = 31;
                break;
            case 21:
                k = 57;
                break;
            case 22:
                k = 13;
                break;
            case 23:
                k = 61;
                break;
            case 24:
                k = 51;
                break;
            case 25:
                k = 7;
                break;
            case 26:
                k = 27;
                break;
            case 27:
                k = 25;
                break;
            case 28:
                k = 37;
                break;
            case 29:
                k = 26;
                break;
            case 30:
                k = 15;
                break;
            case 31:
                k = 52;
                break;
            case 32:
                k = 44;
                break;
            case 33:
                k = 8;
                break;
            case 34:
                k = 58;
                break;
            case 35:
                k = 53;
                break;
            case 36:
                k = 1;
                break;
            case 37:
                k = 50;
                break;
            case 38:
                k = 63;
                break;
            case 39:
                k = 59;
                break;
            case 40:
                k = 18;
                break;
            case 41:
                k = 46;
                break;
            case 42:
                k = 19;
                break;
            case 43:
                k = 10;
                break;
            case 44:
                k = 2;
                break;
            case 45:
                k = 33;
                break;
            case 46:
                k = 16;
                break;
            case 47:
                k = 36;
                break;
            case 48:
                k = 5;
                break;
            case 49:
                k = 55;
                break;
            case 50:
                k = 43;
                break;
            case 51:
                k = 24;
                break;
            case 52:
                k = 30;
                break;
            case 53:
                k = 21;
                break;
            case 54:
                k = 6;
                break;
            case 55:
                k = 49;
                break;
            case 56:
                k = 38;
                break;
            case 57:
                k = 17;
                break;
            case 58:
                k = 9;
                break;
            case 59:
                k = 23;
                break;
            case 60:
                k = 34;
                break;
            case 61:
                k = 32;
                break;
            case 62:
                k = 48;
                break;
            default:
                k = 35;
        }
        int m = k;
        int[] arrayOfInt = new int[6];
        // Splits the low 42 bits into six 7-bit values, highest group first: n = 0 reads bits 35
        // to 41 and n = 5 reads bits 0 to 6. Each is reduced by the offset modulo 128, so a group
        // of 5 with offset 20 gives 5 - 20 = -15, which becomes 113.
        for (int n = 0; n < 6; n++){
            int i3 = 7 * (5 - n);
            long l3 = paramLong >>> i3;
            l3 &= 127L;
            int i1 = (int)l3;
            int i2 = i1 - m;
            if (i2 < 0)
                i2 += 128;
            arrayOfInt[n] = i2;
        }
        char[] arrayOfChar = ((String)localObject).toCharArray();
        // XORs each character with the six values in turn, repeating every six characters; the
        // first zero value stops the loop and leaves the rest of the text unchanged, so a group
        // equal to the offset ends decoding at that position.
        for (int n = 0; n < arrayOfChar.length; n++){
            int i4 = arrayOfInt[n % arrayOfInt.length];
            if (i4 == 0)
                break;
            arrayOfChar[n] = (char)(arrayOfChar[n] ^ i4);
        }
        String str = new String(arrayOfChar);
        // Stores the result for later calls; cache keeps its String until a resolve method
        // replaces it.
        names[i] = str;
        return i;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the caller's throw statement
     * infers T as RuntimeException and the cast to T is unchecked. The return type lets callers
     * write throw rethrow(t), which the compiler treats as ending the path; the method itself
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T{
        throw (T)paramThrowable;
    }

    /**
     * Looks up a static method of this class with the bootstrapType signature once and keeps it in
     * cell 0; a failure is kept as a LinkageError, so each later call rethrows the same error
     * instead of retrying.
     */
    private static MethodHandle bootstrapHandle(){
        MethodHandle localMethodHandle = null;
        ReflectiveLinker23.CallSiteLinkage localCallSiteLinkage = (ReflectiveLinker23.CallSiteLinkage)ReflectiveLinker23.CallSiteLinkage.cells.get(0);
        if (localCallSiteLinkage == null)
            try{
                MethodHandles.Lookup localLookup = MethodHandles.lookup();
                MethodType localMethodType = bootstrapType();
                localMethodHandle = localLookup.findStatic(ReflectiveLinker23.class, "", localMethodType);
                // keep stores only into an empty cell, so when threads race every one of them gets
                // back the value stored first.
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(0, localMethodHandle, null);
            }catch (ReflectiveOperationException localE){
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(0, null, ReflectiveLinker23.CallSiteLinkage.failure(localE));
            }catch (LinkageError localError){
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(0, null, localError);
            }
        localMethodHandle = (MethodHandle)localCallSiteLinkage.get();
        return localMethodHandle;
    }

    /**
     * Same parameter list as bootstrapTarget: lookup, call site, site name, site type and the
     * collected arguments, returning Object.
     */
    private static MethodType bootstrapType(){
        Class localClass1 = MethodHandles.Lookup.class;
        Class localClass2 = MutableCallSite.class;
        Class localClass3 = String.class;
        Class localClass4 = MethodType.class;
        Class localClass5 = Object[].class;
        Class[] arrayOfClass = { localClass1, localClass2, localClass3, localClass4, localClass5 };
        MethodType localMethodType = MethodType.methodType(Object.class, arrayOfClass);
        return localMethodType;
    }

    /**
     * Always returns 0.0, replacing whatever the parent class computes.
     */
    @Override
    public double getSpacing2(){
        double d=0.0D;

        return d;
    }
    
    /**
     * Always returns 0.0, replacing whatever the parent class computes.
     */
    @Override
    public double getWeight(){
        double d=0.0D;
        
        return d;
    }
    
    /**
     * Does nothing; prepare still calls it once before setting the flag.
     */
    public void tick(){
    }

    /**
     * Produces a text by invoking a call site built once through decodeHandle's bootstrap and
     * cached in cell 1. invokeExact needs the argument and result types to match (int,long)String
     * exactly, hence the primitive parameters and the String cast. Bootstrap failures are kept and
     * rethrown on every call; throwables from the target pass through unchanged via pass.
     */
    private static String decodeString(int paramInt, long paramLong){
        CallSite localCallSite = null;
        ReflectiveLinker23.CallSiteLinkage localCallSiteLinkage = (ReflectiveLinker23.CallSiteLinkage)ReflectiveLinker23.CallSiteLinkage.cells.get(1);
        if (localCallSiteLinkage == null)
            try{
                MethodHandle localMethodHandle = decodeHandle();
                MethodHandles.Lookup localLookup = MethodHandles.lookup();
                MethodType localMethodType = decodeSiteType();
                // site also checks that the returned call site's target type equals
                // decodeSiteType's result, so a mismatched bootstrap fails here rather than at
                // invokeExact.
                localCallSite = (CallSite)ReflectiveLinker23.CallSiteLinkage.site(localMethodHandle, localLookup, "", localMethodType);
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(1, localCallSite, null);
            }catch (LinkageError localError){
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(1, null, localError);
            }
        localCallSite = (CallSite)localCallSiteLinkage.get();
        try{
            return (String)localCallSite.getTarget().invokeExact(paramInt, paramLong);
        }catch(Throwable localT){
            throw ReflectiveLinker23.CallSiteLinkage.pass(localT);
        }
    }

    /**
     * Same lazy pattern as bootstrapHandle using cell 2, finding a static bootstrap method of type
     * (Lookup, String, MethodType)CallSite.
     */
    private static MethodHandle decodeHandle(){
        MethodHandle localMethodHandle = null;
        ReflectiveLinker23.CallSiteLinkage localCallSiteLinkage = (ReflectiveLinker23.CallSiteLinkage)ReflectiveLinker23.CallSiteLinkage.cells.get(2);
        if (localCallSiteLinkage == null)
            try{
                MethodHandles.Lookup localLookup = MethodHandles.lookup();
                MethodType localMethodType = decodeType();
                localMethodHandle = localLookup.findStatic(ReflectiveLinker23.class, "", localMethodType);
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(2, localMethodHandle, null);
            }catch (ReflectiveOperationException localE){
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(2, null, ReflectiveLinker23.CallSiteLinkage.failure(localE));
            }catch (LinkageError localError){
                localCallSiteLinkage = ReflectiveLinker23.CallSiteLinkage.keep(2, null, localError);
            }
        localMethodHandle = (MethodHandle)localCallSiteLinkage.get();
        return localMethodHandle;
    }

    private static MethodType decodeType(){
        Class localClass1 = MethodHandles.Lookup.class;
        Class localClass2 = String.class;
        Class localClass3 = MethodType.class;
        Class[] arrayOfClass = { localClass1, localClass2, localClass3 };
        MethodType localMethodType = MethodType.methodType(CallSite.class, arrayOfClass);
        return localMethodType;
    }

    private static MethodType decodeSiteType(){
        Class localClass1 = Integer.TYPE;
        Class localClass2 = Long.TYPE;
        Class[] arrayOfClass = { localClass1, localClass2 };
        MethodType localMethodType = MethodType.methodType(String.class, arrayOfClass);
        return localMethodType;
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it; cell 0 stores
     * the linking handle, cell 1 the decoding call site and cell 2 the decoding bootstrap handle.
     */
    private static final class CallSiteLinkage{
        /**
         * Cells start null and each is filled through keep.
         */
        static final AtomicReferenceArray<ReflectiveLinker23.CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object paramObject, LinkageError paramLinkageError){
            this.value = paramObject;
            this.error = paramLinkageError;
        }

        /**
         * compareAndSet from null makes the first stored result final; the re-read returns that
         * winner even when this thread lost the race.
         */
        static ReflectiveLinker23.CallSiteLinkage keep(int paramInt, Object paramObject, LinkageError paramLinkageError){
            cells.compareAndSet(paramInt, null, new ReflectiveLinker23.CallSiteLinkage(paramObject, paramLinkageError));
            return (ReflectiveLinker23.CallSiteLinkage)cells.get(paramInt);
        }

        /**
         * Rethrows a stored error on every call, so one failed lookup keeps failing the same way.
         */
        Object get()
        {
            if (this.error != null)
            {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle with (lookup, name, type) and checks the result: a non-CallSite
         * gives ClassCastException and a target type unequal to the third argument gives
         * WrongMethodTypeException. Those and any other non-Error throwable reach the caller
         * wrapped in BootstrapMethodError, while Errors pass unchanged.
         */
        static Object site(MethodHandle paramMethodHandle, Object... paramArrayOfObject){
            try
            {
                Object localObject=paramMethodHandle.invokeWithArguments(paramArrayOfObject);
                if (!(localObject instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                MethodType localMethodType = ((CallSite)localObject).getTarget().type();
                if (!localMethodType.equals(paramArrayOfObject[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return localObject;
            }
            catch (Error localError)
            {
                throw localError;
            }
            catch (Throwable localThrowable) {
                throw new BootstrapMethodError(localThrowable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, invokes it, then
         * passes the result through an identity handle for the class in the third argument, so a
         * value that does not fit that class fails there; errors are wrapped as in site.
         */
        static Object constant(MethodHandle paramMethodHandle, Object... paramArrayOfObject){
            try
            {
                Object localObject;
                if ((paramMethodHandle.type().parameterCount() < 2) || (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class))
                {
                    throw new BootstrapMethodError();
                }
                localObject = paramMethodHandle.invokeWithArguments(paramArrayOfObject);
                Class localClass = (Class)paramArrayOfObject[2];
                MethodHandle localMethodHandle = MethodHandles.identity(localClass);
                return localMethodHandle.invoke(localObject);
            }
            catch (Error localError)
            {
                throw localError;
            }
            catch (Throwable localThrowable) {
                throw new BootstrapMethodError(localThrowable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * the matching errors and anything else IncompatibleClassChangeError, with the original
         * cause attached, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException paramE){
            if ((paramE.getCause() instanceof LinkageError)){
                return (LinkageError)paramE.getCause();
            }
            Object localObject = new IncompatibleClassChangeError(paramE.getMessage());
            if ((paramE instanceof IllegalAccessException))
                localObject = new IllegalAccessError(paramE.getMessage());
            if ((paramE instanceof NoSuchMethodException))
                localObject = new NoSuchMethodError(paramE.getMessage());
            if ((paramE instanceof NoSuchFieldException))
                localObject = new NoSuchFieldError(paramE.getMessage());
            ((LinkageError)localObject).initCause(paramE.getCause() == null ? paramE : paramE.getCause());
            return (LinkageError)localObject;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by decodeString.
         */
        static <T extends Throwable> RuntimeException pass(Throwable paramThrowable) throws T{
            throw (T)paramThrowable;
        }
    }

    /**
     * Logs a decoded message followed by this object's string form.
     */
    public void logState(){
        AppContext2.log(decodeString(4401 , 333742159372394L) + this);
    }

    public Flag getState(){
        return this.state;
    }

    /**
     * On the first call runs tick and sets the flag; once the flag is set, later calls only log. A
     * GameException from the check or the logging is rethrown unchanged.
     */
    @Override
    public void prepare(){
        try{
            if (state.isSet()){
                logState();
                return;
            }
        }catch(GameException localE){
            throw passThrough(localE);
        }
        // tick runs before the flag is set, so if tick throws, the flag stays unset and the next
        // prepare tries again.
        tick();
        state.set(true);
    }

    /**
     * Returns its argument unchanged so prepare can write throw passThrough(e).
     */
    private static GameException passThrough(GameException paramE){
        return paramE;
    }
}

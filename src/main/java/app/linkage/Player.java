/*
 * Holds a player's id and display name, reads and writes them on a PacketBuffer as a long then a
 * string, and bases identity on the id alone. toString gets its text from two helpers whose call
 * sites are linked on first use and kept in CallSiteLink.cells. resolveIndex maps a long id to a
 * slot of the cache and decodedStrings arrays and decodes that slot's text once. resolveClass,
 * resolveField and resolveMethod parse that text into a Class, Field or Method and store it back
 * in the slot. resolveHandle turns the result into a MethodHandle, which invokeLinked installs on
 * a MutableCallSite.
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

public class Player {

    /**
     * Sole basis of equals and hashCode; the display name plays no part in identity.
     */
    private final long id;

    private final String displayName;

    /**
     * Decoded text per slot, filled lazily by resolveIndex; a slot that already has text is not
     * decoded again.
     */
    private static final String[] decodedStrings=new String[5];

    private static Cell[] bootstrapArgs;

    /**
     * Parallel to decodedStrings: a slot holds a String until a resolver replaces it with the
     * resolved Class, Field or Method, and the instanceof String checks tell the two states apart.
     */
    private static final Object[] cache=new Object[5];

    static {{
        // Has to run before any resolve call, since resolveIndex only decodes slots whose cache
        // entry is a String.
        initDecodedStrings();
        if (getBootstrapArgs()!=null) {
            setBootstrapArgs(new Cell[3]);
        }
    }}

    public Player(long id, String displayName) {
        this.id=id;
        this.displayName=displayName;
    }

    /**
     * Reads in the same order writeTo writes: the long id first, then the name, with 16 passed to
     * readString.
     */
    public Player(PacketBuffer buffer) {
        this.id=buffer.readLong();
        this.displayName=buffer.readString(16);
    }

    public long getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Mirror of the PacketBuffer constructor; changing the order here breaks the round trip.
     */
    public void writeTo(PacketBuffer buffer) {
        buffer.writeLong(this.id);
        buffer.writeString(this.displayName);
    }

    @Override
    public boolean equals(Object other) {
        if (this==other) {
            return true;
        } else if (other==null||this.getClass()!=other.getClass()) {
            return false;
        } else {
            // Only ids are compared, so two players with the same id and different names are
            // equal.
            return this.id==((Player)other).id;
        }
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones; e.g. id 0x100000001 gives 0x100000001 ^ 1 =
        // 0x100000000, which truncates to 0.
        return (int)(this.id^this.id>>>32);
    }

    @Override
    public String toString() {
        // Both text pieces come through cached call sites, so the first toString call is the one
        // that links them.
        return linkedPrefix(172,287142342076112L)+this.id+linkedSeparator(173,287142342076112L)+this.displayName+'\''+'}';
    }

    /**
     * Slots 0 and 2 to 4 get String entries, so the resolvers treat them as still to decode. Slot
     * 1 gets int.class with its text already set, so resolveClass returns int.class for it
     * unchanged.
     */
    private static void initDecodedStrings() {
        cache[0]="";
        cache[1]=int.class;
        decodedStrings[1]="java/lang/Integer";
        cache[2]="";
        cache[3]="";
        cache[4]="";
    }

    /**
     * Returns the first field declared directly on the class whose name matches and whose type is
     * the identical Class, or null; inherited fields are not searched.
     */
    private static Field findField(Class someClass, String fieldName, Class fieldClass) {
        final Field[] fields=someClass.getDeclaredFields();
        for (int i=0; i<fields.length; i++) {
            if (fields[i].getName().equals(fieldName)&&fields[i].getType()==fieldClass) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Depth-first over the class, then each of its interfaces in declaration order; superclasses
     * are not followed, so callers walk those themselves.
     */
    private static Field findFieldInHierarchy(Class someClass, String fieldName, Class fieldClass) {
        final Field retval=findField(someClass,fieldName,fieldClass);
        if (retval!=null) {
            return retval;
        }
        final Class[] interfaces=someClass.getInterfaces();
        if (interfaces!=null) {
            for (int i=0; i<interfaces.length; i++) {
                final Field interfaceField=findFieldInHierarchy(interfaces[i],fieldName,fieldClass);
                if (interfaceField!=null) {
                    return interfaceField;
                }
            }
        }
        return null;
    }

    /**
     * Needs identity of the return type and of each parameter type, with no widening or subtype
     * match; a candidate with the right name and count but one differing parameter is skipped for
     * the next declared method.
     */
    private static Method findMethod(Class someClass, String methodName, Class methodClass, int parameterCount, Class[] parameterTypes) {
        final Method[] methods=someClass.getDeclaredMethods();
        for (int i=0; i<methods.length; i++) {
            if (methods[i].getName().equals(methodName)&&methods[i].getReturnType()==methodClass) {
                final Class[] methodParameterTypes=methods[i].getParameterTypes();
                if (methodParameterTypes.length==parameterCount) {
                    boolean mismatch=false;
                    int j=0;
                    while (j<parameterCount) {
                        if (methodParameterTypes[j]!=parameterTypes[j]) {
                            mismatch=true;
                            break;
                        }
                        j++;
                    }
                    if (mismatch) {
                        continue;
                    }
                    return methods[i];
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findFieldInHierarchy: the class's own methods first, then each
     * interface's hierarchy, never superclasses.
     */
    private static Method findMethodInHierarchy(Class someClass, String methodName, Class methodClass, int parameterCount, Class[] parameterTypes) {
        final Method retval=findMethod(someClass,methodName,methodClass,parameterCount,parameterTypes);
        if (retval!=null) {
            return retval;
        }
        final Class[] interfaces=someClass.getInterfaces();
        if (interfaces!=null) {
            for (int i=0; i<interfaces.length; i++) {
                final Method interfaceMethod=findMethodInHierarchy(interfaces[i],methodName,methodClass,parameterCount,parameterTypes);
                if (interfaceMethod!=null) {
                    return interfaceMethod;
                }
            }
        }
        return null;
    }

    /**
     * On first use loads the class named by the slot text through Class.forName and stores it in
     * the slot, so later calls return the stored Class directly; a load failure becomes a
     * RuntimeException carrying only the message text.
     */
    private static Class resolveClass(long id) {
        final int someInt=resolveIndex(id);
        final Object tmpVal=cache[someInt];
        try {
            if (tmpVal instanceof String) {
                final Class tmpClass=Class.forName(decodedStrings[someInt]);
                cache[someInt]=tmpClass;
                return tmpClass;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)tmpVal;
    }

    /**
     * Returns the cached Field, or parses the slot text, searches for the field and stores the
     * first match in the slot.
     */
    private static Field resolveField(long id) {
        final int someInt=resolveIndex(id);
        Object cacheObj=cache[someInt];
        if (cacheObj instanceof String) {
            // Entry format: owner class id, field name, field type id, separated by '\b'
            final String decStr=decodedStrings[someInt];
            final int val1=decStr.indexOf('\b');
            // Class ids in the text are base-36 numbers, e.g. "zz" is 35*36+35 = 1295, and each is
            // resolved through resolveClass, so one field lookup can decode up to three slots.
            final long id1=Long.parseLong(decStr.substring(0,val1),36);
            final Class owner=resolveClass(id1);
            final int val2=val1+1;
            final int val3=decStr.indexOf('\b',val2);
            final String fieldName=decStr.substring(val2,val3);
            final int val4=val3+1;
            final long id2=Long.parseLong(decStr.substring(val4),36);
            final Class fieldType=resolveClass(id2);
            Field retval=null;
            Class someClass=owner;
            // At each level checks the class's own fields, then its interface hierarchy, then
            // moves to the superclass; the walk ends after java.lang.Object is checked.
            while (true) {
                retval=findField(someClass,fieldName,fieldType);
                if (retval!=null) {
                    cache[someInt]=retval;
                    return retval;
                }
                final Class[] interfaces=someClass.getInterfaces();
                if (interfaces!=null) {
                    for (int i=0; i<interfaces.length; i++) {
                        retval=findFieldInHierarchy(interfaces[i],fieldName,fieldType);
                        if (retval!=null) {
                            cache[someInt]=retval;
                            return retval;
                        }
                    }
                }
                if (someClass.getName().equals("java.lang.Object")) {
                    break;
                }
                someClass=someClass.getSuperclass();
                // A type with no superclass continues the walk from the class resolved from a
                // fixed id instead of stopping.
                if (someClass==null) {
                    someClass=resolveClass(241482824813458L);
                }
            }
            // No match anywhere: fails with owner, type and name in the message, and nothing is
            // cached, so the next call parses again.
            final StringBuffer buffer=new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buffer.toString());
        } else {
            return (Field)cacheObj;
        }
    }

    /**
     * Returns the cached Method, or parses the slot text and searches the class chain and then the
     * interfaces.
     */
    private static Method resolveMethod(long id) {
        final int tmpI=resolveIndex(id);
        final Object tmpObj=cache[tmpI];
        if (tmpObj instanceof String) {
            // Entry format: owner class id, method name, parameter type ids and return type id, separated by '\b'
            final String tmpStr=decodedStrings[tmpI];
            final int tmp1=tmpStr.indexOf('\b');
            final long tmpL2=Long.parseLong(tmpStr.substring(0,tmp1),36);
            final Class owner=resolveClass(tmpL2);
            final int tmp2=tmp1+1;
            final int tmp3=tmpStr.indexOf('\b',tmp2);
            final String methodName=tmpStr.substring(tmp2,tmp3);
            int tmpI4=-1;
            int tmp5=tmp3;
            // Counts the type ids after the name; each id is followed by its own '\b', including
            // the last one. E.g. three ids give tmpI4 = 3, so parameterTypes gets length 2.
            do {
                tmpI4++;
                tmp5++;
                tmp5=tmpStr.indexOf('\b',tmp5);
            } while (tmp5>-1);
            final Class[] parameterTypes=new Class[tmpI4-1];
            Class returnType=null;
            int loc=tmp3+1;
            // Resolves every id in order; the last one stays in returnType and is not stored in
            // parameterTypes.
            for (int i=0; i<tmpI4; i++) {
                tmp5=tmpStr.indexOf('\b',loc);
                final long classId=Long.parseLong(tmpStr.substring(loc,tmp5),36);
                returnType=resolveClass(classId);
                if (i<parameterTypes.length) {
                    parameterTypes[i]=returnType;
                }
                loc=tmp5+1;
            }
            Method retval=null;
            Class someClass=owner;
            // First pass walks owner and its superclasses up to java.lang.Object, looking only at
            // methods each level declares itself.
            while (true) {
                retval=findMethod(someClass,methodName,returnType,parameterTypes.length,parameterTypes);
                if (retval!=null) {
                    cache[tmpI]=retval;
                    return retval;
                }
                if (someClass.getName().equals("java.lang.Object")) {
                    break;
                }
                someClass=someClass.getSuperclass();
                if (someClass!=null) {
                    continue;
                }
                resolveClass(241482824813458L);
                break;
            }
            // Second pass repeats the walk but searches each level's interface hierarchy. Because
            // of this order, a method declared anywhere in the class chain wins over one from an
            // interface.
            someClass=owner;
            while (true) {
                final Class[] interfaces=someClass.getInterfaces();
                if (interfaces!=null) {
                    int i=0;
                    while (i<interfaces.length) {
                        retval=findMethodInHierarchy(interfaces[i],methodName,returnType,parameterTypes.length,parameterTypes);
                        if (retval!=null) {
                            cache[tmpI]=retval;
                            return retval;
                        }
                        i++;
                    }
                }
                if (someClass.getName().equals("java.lang.Object")) {
                    break;
                }
                someClass=someClass.getSuperclass();
                if (someClass!=null) {
                    continue;
                }
                someClass=resolveClass(241482824813458L);
            }
            // After both passes fail, the message lists owner, return type, name and the parameter
            // types in order.
            final StringBuffer sb=new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i=0;
            while (i<parameterTypes.length) {
                sb.append(parameterTypes[i].getName());
                i++;
                if (i<parameterTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method)tmpObj;
        }
    }

    // Decodes the cached entry in place, using a key derived from the id, and returns its slot.
    private static int resolveIndex(long id) {
        // The bits from 46 up pick the slot, e.g. 3L<<46 gives index 3; the result has to be below
        // 5, the array length.
        int index=(int)(id>>>46);
        // Decoding happens once per slot, and only while the cache entry is still a String.
        if (decodedStrings[index]==null) {
            final Object tmpObj=cache[index];
            if (tmpObj instanceof String) {
                final String encoded=(String)tmpObj;
                byte offset;
                // Bits 42 to 47 give a selector from 0 to 63, and the switch maps it to a fixed
                // offset, with 63 falling to the default.
                switch ((int)(0X3F&id>>>42)) {
                    case 0:
                        offset=(byte)2;
                        break;
                    case 1:
                        offset=(byte)9;
                        break;
                    case 2:
                        offset=(byte)15;
                        break;
                    case 3:
                        offset=(byte)36;
                        break;
                    case 4:
                        offset=(byte)20;
                        break;
                    case 5:
                        offset=(byte)49;
                        break;
                    case 6:
                        offset=(byte)29;
                        break;
                    case 7:
                        offset=(byte)7;
                        break;
                    case 8:
                        offset=(byte)23;
                        break;
                    case 9:
                        offset=(byte)5;
                        break;
                    case 10:
                        offset=(byte)43;
                        break;
                    case 11:
                        offset=(byte)46;
                        break;
                    case 12:
                        offset=(byte)34;
                        break;
                    case 13:
                        offset=(byte)33;
                        break;
                    case 14:
                        offset=(byte)60;
                        break;
                    case 15:
                        offset=(byte)28;
                        break;
                    case 16:
                        offset=(byte)10;
                        break;
                    case 17:
                        offset=(byte)19;
                        break;
                    case 18:
                        offset=(byte)45;
                        break;
                    case 19:
                        offset=(byte)31;
                        break;
                    case 20:
                        offset=(byte)27;
                        break;
                    case 21:
                        offset=(byte)16;
                        break;
                    case 22:
                        offset=(byte)61;
                        break;
                    case 23:
                        offset=(byte)47;
                        break;
                    case 24:
                        offset=(byte)22;
                        break;
                    case 25:
                        offset=(byte)12;
                        break;
                    case 26:
                        offset=(byte)24;
                        break;
                    case 27:
                        offset=(byte)52;
                        break;
                    case 28:
                        offset=(byte)11;
                        break;
                    case 29:
                        offset=(byte)6;
                        break;
                    case 30:
                        offset=(byte)59;
                        break;
                    case 31:
                        offset=(byte)38;
                        break;
                    case 32:
                        offset=(byte)40;
                        break;
                    case 33:
                        offset=(byte)51;
                        break;
                    case 34:
                        offset=(byte)17;
                        break;
                    case 35:
                        offset=(byte)42;
                        break;
                    case 36:
                        offset=(byte)63;
                        break;
                    case 37:
                        offset=(byte)30;
                        break;
                    case 38:
                        offset=(byte)21;
                        break;
                    case 39:
                        offset=(byte)44;
                        break;
                    case 40:
                        offset=(byte)32;
                        break;
                    case 41:
                        offset=(byte)3;
                        break;
                    case 42:
                        offset=(byte)55;
                        break;
                    case 43:
                        offset=(byte)37;
                        break;
                    case 44:
                        offset=(byte)26;
                        break;
                    case 45:
                        offset=(byte)50;
                        break;
                    case 46:
                        offset=(byte)8;
                        break;
                    case 47:
                        offset=(byte)0;
                        break;
                    case 48:
                        offset=(byte)41;
                        break;
                    case 49:
                        offset=(byte)62;
                        break;
                    case 50:
                        offset=(byte)56;
                        break;
                    case 51:
                        offset=(byte)58;
                        break;
                    case 52:
                        offset=(byte)35;
                        break;
                    case 53:
                        offset=(byte)1;
                        break;
                    case 54:
                        offset=(byte)48;
                        break;
                    case 55:
                        offset=(byte)13;
                        break;
                    case 56:
                        offset=(byte)54;
                        break;
                    case 57:
                        offset=(byte)39;
                        break;
                    case 58:
                        offset=(byte)14;
                        break;
                    case 59:
                        offset=(byte)53;
                        break;
                    case 60:
                        offset=(byte)18;
                        break;
                    case 61:
                        offset=(byte)57;
                        break;
                    case 62:
                        offset=(byte)25;
                        break;
                    default:
                        offset=(byte)4;
                }
                // Six key values come from the six 7-bit groups in the low 42 bits, most
                // significant first, each lowered by the offset modulo 128; e.g. a group of 5 with
                // offset 9 gives 5-9+128 = 124.
                final int[] tmpArr2=new int[6];
                for (int tmpI2=0; tmpI2<tmpArr2.length; tmpI2++) {
                    final int tmpOffset=(byte)(0X7F&id>>>7*(5-(byte)tmpI2));
                    int tmp=tmpOffset-offset;
                    if (tmp<0) {
                        tmp+=128;
                    }
                    tmpArr2[(byte)tmpI2]=tmp;
                }
                final char[] tmpCharArr=encoded.toCharArray();
                // Each character is XORed with the key value at its position modulo 6, so
                // character 7 uses key value 1; a zero key value stops the loop and leaves the
                // rest of the text as it was.
                for (int i=0; i<tmpCharArr.length; i++) {
                    final int tmpInt=tmpArr2[i%tmpArr2.length];
                    if (tmpInt==0) {
                        break;
                    }
                    tmpCharArr[i]^=tmpInt;
                }
                {
                    // Only the text is stored; the cache entry stays a String until resolveClass,
                    // resolveField or resolveMethod replaces it.
                    decodedStrings[index]=new String(tmpCharArr);
                }
            }
        }
        return index;
    }

    public static Cell[] getBootstrapArgs() {
        return Player.bootstrapArgs;
    }

    public static void setBootstrapArgs(Cell[] args) {
        Player.bootstrapArgs=args;
    }


    /**
     * Looks up the handle once and records it, or the failure, in cell 0; later calls return that
     * same handle or throw that same LinkageError again.
     */
    private static MethodHandle bootstrapFactory() {
        final int idx=0;
        CallSiteLink tmp=CallSiteLink.cells.get(idx);
        if (tmp==null) {
            try {
                // keep only fills an empty cell, so when threads race, each one ends up with
                // whichever result was stored first.
                tmp=CallSiteLink.keep(idx,MethodHandles.lookup().findStatic(Player.class,"",bootstrapFactoryType()),null);
            } catch (ReflectiveOperationException tmpEx) {
                // A reflective failure is turned into the matching LinkageError by failure before
                // it is stored.
                tmp=CallSiteLink.keep(idx,null,CallSiteLink.failure(tmpEx));
            } catch (LinkageError tmpLE) {
                tmp=CallSiteLink.keep(idx,null,tmpLE);
            }
        }
        return (MethodHandle)tmp.get();
    }

    /**
     * Object result taking lookup, mutable site, name, type and the collected arguments, the same
     * shape as invokeLinked.
     */
    private static MethodType bootstrapFactoryType() {
        final Class<?>[] args={MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
        return MethodType.methodType(Object.class,args);
    }

    /**
     * Builds a site whose first target collects all call arguments and forwards them, with caller,
     * site, name and type bound in front, to the factory handle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        final MutableCallSite site=new MutableCallSite(type);
        try {
            MethodHandle handle=bootstrapFactory();
            // One Object[] holds every call argument, so a single factory fits any site type.
            handle=handle.asCollector(Object[].class,type.parameterCount());
            handle=MethodHandles.insertArguments(handle,0,caller,site,name,type);
            // Casts the generic Object signature back to the site's exact type, which setTarget
            // requires.
            handle=MethodHandles.explicitCastArguments(handle,type);
            site.setTarget(handle);
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(),ex);
        }
    }

    /**
     * Runs on the first call through a site: resolves the member from the trailing id and
     * retargets the site so later calls skip this method. It then finishes this first call by
     * spreading the collected arguments into the new handle.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        // The site type has to end in a long, boxed here as a Long; any other last argument makes
        // this cast throw.
        final long id=((Long)args[(args.length-1)]).longValue();
        final MethodHandle target=resolveHandle(caller,site,name,type,id);
        site.setTarget(MethodHandles.explicitCastArguments(target,type));
        try {
            return target.asSpreader(Object[].class,args.length).invoke(args);
        } catch (Throwable tmp) {
            throw rethrowUnchecked(tmp);
        }
    }

    /**
     * The generic cast lets a checked Throwable leave without a throws clause; the
     * RuntimeException return type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T)e;
    }

    // The first character of the name selects the kind of member access to link.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String methodName, MethodType type, long id) {
        MethodHandle mH=null;
        final char opcode=methodName.charAt(0);
        Field field=null;
        Method method=null;
        try {
            // These four codes link field access, tested in order as instance getter, instance
            // setter, static getter and static setter.
            if (opcode==213||opcode==217||opcode==196||opcode==214) {
                field=resolveField(id);
                final Class target=field.getDeclaringClass();
                final String name=field.getName();
                final Class fieldType=field.getType();
                if (opcode==213) {
                    mH=lookup.findGetter(target,name,fieldType);
                } else if (opcode==217) {
                    mH=lookup.findSetter(target,name,fieldType);
                } else if (opcode==196) {
                    mH=lookup.findStaticGetter(target,name,fieldType);
                } else {
                    mH=lookup.findStaticSetter(target,name,fieldType);
                }
            } else {
                // Any other code links a method: 211 as virtual, 'I' as static, and anything else
                // through findSpecial with the declaring class as caller.
                method=resolveMethod(id);
                final Class target=method.getDeclaringClass();
                final String name=method.getName();
                final MethodType mType=MethodType.methodType(method.getReturnType(),method.getParameterTypes());
                if (opcode==211) {
                    mH=lookup.findVirtual(target,name,mType);
                } else if (opcode=='I') {
                    mH=lookup.findStatic(target,name,mType);
                } else {
                    mH=lookup.findSpecial(target,name,mType,target);
                }
            }
            // Adds an ignored trailing long so the handle accepts the id each site passes last;
            // e.g. a getter (Foo)int becomes (Foo,long)int.
            mH=MethodHandles.dropArguments(mH,type.parameterCount()-1,long.class);
        } catch (Exception ex) {
            final StringBuilder sb=new StringBuilder();
            // The message names the exception class and whichever member was resolved before the
            // failure.
            sb.append(ex.getClass().getName()).append(" : ").append((field!=null?field.toString():(method!=null?method.toString():" null "))).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
        return mH;
    }

    /**
     * One-time link record: each cell keeps either the linked value or the LinkageError raised
     * while linking it.
     */
    private static final class CallSiteLink {
        /**
         * Cells 0 and 2 hold factory handles; cells 1 and 3 hold the call sites behind
         * linkedSeparator and linkedPrefix.
         */
        static final AtomicReferenceArray<CallSiteLink> cells=new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value=value;
            this.error=error;
        }

        /**
         * compareAndSet only fills an empty cell, and reading the cell back gives a losing caller
         * the stored winner rather than its own value.
         */
        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell,null,new CallSiteLink(value,error));
            return (CallSiteLink)cells.get(cell);
        }

        /**
         * Throws the stored failure on every call instead of retrying the link.
         */
        Object get() {
            if (this.error!=null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2]; Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made=bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a handle with at least two parameters and a Lookup first, then casts the bootstrap
         * result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod
         * and NoSuchField map to their Error counterparts and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError le=new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                le=new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                le=new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                le=new NoSuchFieldError(thrown.getMessage());
            }
            le.initCause(thrown.getCause()==null?thrown:thrown.getCause());
            return le;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the two linked helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Same once-only lookup as bootstrapFactory, kept in cell 2, with the (Lookup, String,
     * MethodType) to CallSite shape.
     */
    private static MethodHandle siteFactory() {
        final int idx=2;
        CallSiteLink tmp=CallSiteLink.cells.get(idx);
        if (tmp==null) {
            try {
                tmp=CallSiteLink.keep(idx,MethodHandles.lookup().findStatic(Player.class,"",siteFactoryType()),null);
            } catch (ReflectiveOperationException tmpEx) {
                tmp=CallSiteLink.keep(idx,null,CallSiteLink.failure(tmpEx));
            } catch (LinkageError tmpLE) {
                tmp=CallSiteLink.keep(idx,null,tmpLE);
            }
        }
        return (MethodHandle)tmp.get();
    }

    private static MethodType siteFactoryType() {
        final Class<?>[] args={MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(CallSite.class,args);
    }

    /**
     * Both linked helpers are called as (int, long) returning String, so their sites are checked
     * against this type and invokeExact has to match it.
     */
    private static MethodType siteType() {
        final Class<?>[] args={int.class,long.class};
        return MethodType.methodType(String.class,args);
    }

    /**
     * Links its site on first use into cell 1; a link failure is cached and thrown again on every
     * later call.
     */
    private static String linkedSeparator(int conf, long id) {
        final int idx=1;
        CallSiteLink tmp=CallSiteLink.cells.get(idx);
        if (tmp==null) {
            try {
                final Object cs=CallSiteLink.site(siteFactory(),MethodHandles.lookup(),"",siteType());
                tmp=CallSiteLink.keep(idx,cs,null);
            } catch (LinkageError tmpLE) {
                tmp=CallSiteLink.keep(idx,null,tmpLE);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the String cast and the
            // primitive arguments provide.
            return (String)((CallSite)tmp.get()).getTarget().invokeExact(conf,id);
        } catch (Throwable tmp2) {
            throw CallSiteLink.pass(tmp2);
        }
    }

    /**
     * Works like linkedSeparator but keeps its own site in cell 3, so the two helpers never share
     * a target.
     */
    private static String linkedPrefix(int conf, long id) {
        final int idx=3;
        CallSiteLink tmp=CallSiteLink.cells.get(idx);
        if (tmp==null) {
            try {
                final Object cs=CallSiteLink.site(siteFactory(),MethodHandles.lookup(),"",siteType());
                tmp=CallSiteLink.keep(idx,cs,null);
            } catch (LinkageError tmpLE) {
                tmp=CallSiteLink.keep(idx,null,tmpLE);
            }
        }
        try {
            return (String)((CallSite)tmp.get()).getTarget().invokeExact(conf,id);
        } catch (Throwable tmp2) {
            throw CallSiteLink.pass(tmp2);
        }
    }
}

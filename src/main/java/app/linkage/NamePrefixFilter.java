/*
 * Accepts a LabelledValue only when its label is non-null and does not begin with a prefix string
 * fetched at run time through a lazily linked MutableCallSite. The first callString call builds
 * that site via bootstrapSite, whose first target hands every argument to bootstrap. bootstrap
 * turns the trailing long code into a Field or Method through resolveHandle, installs the
 * resulting handle as the site's new target and runs it once. Codes are resolved through two
 * shared five-slot tables, resolved and decoded, filled lazily by decodeIndex and the resolve
 * methods. Bootstrap handles and the linked site are cached per slot in Linkage.cells, together
 * with any LinkageError raised while making them.
 */
package app.linkage;

import com.google.common.base.Predicate;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Rejects values whose label is null or starts with a fixed prefix.

class NamePrefixFilter implements Predicate<LabelledValue> {
	/**
	 * Per-slot state shared by all resolvers: a String while the entry is still unresolved,
	 * replaced by the Class, Method or Field it names once resolveClass, resolveMethod or
	 * resolveField finds it, so later lookups return the cached object. Indexed by the top 18 bits
	 * of a code, as computed in decodeIndex.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Module passed in by the constructor and kept for the lifetime of the filter.
	 */
	final ConfigModule2 source;
	/**
	 * Decoded text for each slot of resolved, filled lazily by decodeIndex; a non-null entry means
	 * the slot needs no further decoding.
	 */
	private static final String[] decoded =  new String[5];

    static { initTables(); }

/**
 * Shared first target of every site made by bootstrapSite: arguments holds the call's own
 * arguments, and its last element must be a boxed Long code. The site is retargeted before the
 * handle runs, so only the first call pays for reflection and later calls go straight to the
 * resolved handle.
 */
private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String name, java.lang.invoke.MethodType type, java.lang.Object[] arguments) {
	try {
	MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
	// explicitCastArguments adapts the handle to the site's exact type, which setTarget requires.
	site.setTarget(MethodHandles.explicitCastArguments(handle, type)); 
	// asSpreader turns the array back into positional arguments, including the trailing code that
	// the dropArguments step in resolveHandle ignores, so the first call also returns a real
	// result.
	return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
	} catch (Throwable th) { throw rethrow(th); }
}


/**
 * Scans only methods declared directly on clazz, so callers walk superclasses and interfaces
 * themselves. A match needs the same name, the identical return Class and exactly params parameter
 * types equal by identity, so a boxed type never matches its primitive. Returns the first match in
 * getDeclaredMethods order, or null.
 */
private static Method findMethod(Class clazz, String methodName, Class returnType, int params, Class[] paramTypes) {
    for (Method method: clazz.getDeclaredMethods()) {
        if (!method.getName().equals(methodName) || method.getReturnType() != returnType)
            continue;
        Class[] mTypes = method.getParameterTypes();
        if (mTypes.length != params)
            continue;
        boolean match = true;
         for (int i = 0; i < params; i++) {
            if (mTypes[i] != paramTypes[i]) {
                match = false;
                break;
            }
        }
        if (match)
            return method;
    }
    return null;
}

/**
 * Picks the lookup kind from the first char of name and the member from the code. Field kinds: '$'
 * instance setter, 201 instance getter, 'I' static getter, 203 static setter. Any other char
 * resolves a method: 'Þ' virtual, 'µ' static, anything else special with the declaring class as
 * caller.
 */
private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long coded) {
char action = name.charAt(0);
MethodHandle handle;
Method method = null;
Field field = null;
try {

        if ((action == '$') || (action == 'I') || (action == 203) || (action == 201)) {

                field   = resolveField(coded);
                Class cls =  field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldClass = field.getType();

              if(action == '$'){
                  handle = lookup.findSetter(cls, fieldName, fieldClass);
              } else if(action == 201) {
                   handle = lookup.findGetter(cls, fieldName, fieldClass);
              }  else if(action == 'I'){
                  handle = lookup.findStaticGetter(cls, fieldName, fieldClass);
              }  else
                  handle = lookup.findStaticSetter(cls, fieldName, fieldClass);
          }
 // END FIELDS

 else {

 method  = resolveMethod(coded);

 Class cls =  method.getDeclaringClass();
 String methodName = method.getName();
 Class returnType = method.getReturnType();
 Class[] paramTypes = method.getParameterTypes();
 MethodType mType = MethodType.methodType(returnType, paramTypes);

  if(action == 'Þ') { //VIRTUAL
    handle = lookup.findVirtual(cls, methodName, mType);
   } else
           if(action == 'µ') { //STATIC
           handle = lookup.findStatic(cls, methodName, mType);
          } else {   //SPECIAL
           handle = lookup.findSpecial(cls, methodName, mType, cls);
          }
 }
       // Adds a long parameter at the site type's last position so the handle accepts the code the
       // site still passes. Example: a site (String,long)String with a static handle
       // (String)String gets long inserted at index 1, giving (String,long)String.
       return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

} catch (Exception e) {
    // The message joins the exception class, the member being linked when known (else " null ")
    // and the exception text.
    StringBuilder builder = new StringBuilder();
    builder.append(e.getClass().getName()).append(" : ");
     builder.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
    builder.append(e.toString());
    throw new RuntimeException(builder.toString());
}

}


/**
 * Exact name and field type match over declared fields only; the first match wins, null if none.
 */
private static Field findDeclaredField(Class cls, String name, Class clsType) {
for (Field f : cls.getDeclaredFields()) {
    if (!f.getName().equals(name) || f.getType() != clsType) continue;
    return f;
}
return null;

}

/**
 * Turns a code into a Method and caches it in resolved[index]. The decoded text is a base-36 class
 * id, char 8, the method name, char 8, then type ids each ended by char 8, the last being the
 * return type. The class chain is searched first, then every interface reachable from it; if
 * nothing matches, a RuntimeException naming the signature is thrown.
 */
private static Method resolveMethod(long code) {
    int index = decodeIndex(code);
    Object info = resolved[index];
    if (info instanceof String) {
        String metaInfo = decoded[index];

        //get class
        int sepPos = metaInfo.indexOf((char) 8);
        long classId = Long.parseLong(metaInfo.substring(0, sepPos), 36);

        // Class ids go through the same tables, so resolving one method can decode further slots.
        Class cls = resolveClass(classId);

           //get method name
            int lastPos = sepPos + 1;
            sepPos = metaInfo.indexOf((char) 8, lastPos);
            String methodName = metaInfo.substring(lastPos, sepPos);

            // count the type entries; the last one is the return type
            int params = -1; Class returnType = null;
            // Counts separators after the name: with three type entries the loop ends with params
            // at 3, and the predecrement below leaves 2 parameter types plus the return type.
            lastPos = sepPos;
             do {
                 params++;
                 lastPos++;
             }while((lastPos = metaInfo.indexOf((char) 8, lastPos)) > -1);

            Class[] paramTypes = new Class[--params];
            lastPos = sepPos + 1;
            // Reads params + 1 entries; each overwrites returnType, so after the loop it holds the
            // last entry, the return type.
            for (int i = 0; i < params + 1; i++) {
                sepPos = metaInfo.indexOf((char) 8, lastPos);
                classId = Long.parseLong(metaInfo.substring(lastPos, sepPos), 36);
                returnType = resolveClass(classId);
                 if (i < params) {
                    paramTypes[i] = returnType;
                 }
                 lastPos = sepPos + 1;
            }

        Class cl = cls;
        Method method;

        // Walks superclasses because findMethod sees only declared members; stops at
        // java.lang.Object, or when getSuperclass gives null, as it does for an interface, after
        // one more resolveClass call on a fixed code.
        do {
            method = findMethod(cl, methodName, returnType, params, paramTypes);
            if (method != null) {
                resolved[index] = method;
                return method;
            }
            if (cl.getName().equals("java.lang.Object"))
                break;
            cl = cl.getSuperclass();
            if (cl == null) {
                resolveClass(277479756133593L);
                break;
            }

        } while (true);

          // Second pass: for each class in the chain, searches its interfaces and their
          // superinterfaces depth first; a null superclass is replaced by the class that fixed
          // code resolves to, and the walk continues from there.
          cl = cls;
         do {
            Class[] ifaces = cl.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    method = findInterfaceMethod(ifaces[i], methodName, returnType, params, paramTypes);
                    if (method != null) {
                        resolved[index] = method;
                        return method;
                    }
                }
            }
            if (cl.getName().equals("java.lang.Object"))
                break;
            cl = cl.getSuperclass();
            if (cl == null)
                cl = resolveClass(277479756133593L);
        } while (true);

        // none found
        StringBuffer buf = new StringBuffer();
        // Example message: NoSuchMethodException in a.B int f(x.Y, x.Z), listing class, return
        // type, name and parameters.
        buf.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName);
        buf.append('(');
        for (int i = 0; i < params; ) {
            buf.append(paramTypes[i].getName());
            if (++i < params)
                buf.append(", ");
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());

    } else
        return (Method) info;
}

/**
 * Returns a MutableCallSite whose first target is the bootstrap handle with lookup, the site
 * itself, name and type bound in front and every call argument gathered into one Object[]. The
 * site type must therefore end in the long code that bootstrap reads.
 */
private static CallSite bootstrapSite(MethodHandles.Lookup lk, String name, MethodType mType) {
    MutableCallSite called = new MutableCallSite(mType);
        try {
            // asCollector replaces the bootstrap's trailing Object[] with mType.parameterCount()
            // single arguments, leaving the first four open for insertArguments.
            MethodHandle target = lookupBootstrap().asCollector(java.lang.Object[].class, mType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lk, called, name, mType);
            // Converts the Object parameters and return to the site type, boxing primitives such
            // as the long code, so setTarget accepts the handle.
            target = MethodHandles.explicitCastArguments(target, mType);
            called.setTarget(target);
            return called;
        } catch (Exception e) { throw new RuntimeException("" + " : " + name + " : " + mType.toString(), e); }
}

/**
 * Returns the table slot for a code, first decoding that slot's text into decoded if it is not
 * decoded yet and the slot still holds a String. The key comes from the code itself: bits 42 to 47
 * pick an offset from the table below, and each of the six 7-bit groups in bits 0 to 41, minus
 * that offset modulo 128, gives one of six XOR values.
 */
private static int decodeIndex(long code) {
 // An unsigned shift by 46 leaves the top 18 bits, so the index is never negative.
 int index = (int) (code >>> 46); //top 18 bits
 if (decoded[index] != null)
 return index;
 Object info = resolved[index];
 if (!(info instanceof String))
 return index;
 
 int topTypeId = (int) ((code >>> 42) & 0x3F);
 int byteA;
 switch (topTypeId) {
 case 0:
 byteA = 0;
 break;
 case 1:
 byteA = 13;
 break;
 case 2:
 byteA = 12;
 break;
 case 3:
 byteA = 3;
 break;
 case 4:
 byteA = 22;
 break;
 case 5:
 byteA = 24;
 break;
 case 6:
 byteA = 44;
 break;
 case 7:
 byteA = 52;
 break;
 case 8:
 byteA = 32;
 break;
 case 9:
 byteA = 20;
 break;
 case 10:
 byteA = 45;
 break;
 case 11:
 byteA = 58;
 break;
 case 12:
 byteA = 56;
 break;
 case 13:
 byteA = 63;
 break;
 case 14:
 byteA = 19;
 break;
 case 15:
 byteA = 55;
 break;
 case 16:
 byteA = 2;
 break;
 case 17:
 byteA = 51;
 break;
 case 18:
 byteA = 38;
 break;
 case 19:
 byteA = 53;
 break;
 case 20:
 byteA = 40;
 break;
 case 21:
 byteA = 48;
 break;
 case 22:
 byteA = 47;
 break;
 case 23:
 byteA = 28;
 break;
 case 24:
 byteA = 50;
 break;
 case 25:
 byteA = 60;
 break;
 case 26:
 byteA = 49;
 break;
 case 27:
 byteA = 9;
 break;
 case 28:
 byteA = 57;
 break;
 case 29:
 byteA = 14;
 break;
 case 30:
 byteA = 34;
 break;
 case 31:
 byteA = 42;
 break;
 case 32:
 byteA = 21;
 break;
 case 33:
 byteA = 10;
 break;
 case 34:
 byteA = 11;
 break;
 case 35:
 byteA = 37;
 break;
 case 36:
 byteA = 33;
 break;
 case 37:
 byteA = 25;
 break;
 case 38:
 byteA = 31;
 break;
 case 39:
 byteA = 30;
 break;
 case 40:
 byteA = 46;
 break;
 case 41:
 byteA = 59;
 break;
 case 42:
 byteA = 39;
 break;
 case 43:
 byteA = 43;
 break;
 case 44:
 byteA = 62;
 break;
 case 45:
 byteA = 8;
 break;
 case 46:
 byteA = 27;
 break;
 case 47:
 byteA = 5;
 break;
 case 48:
 byteA = 16;
 break;
 case 49:
 byteA = 61;
 break;
 case 50:
 byteA = 36;
 break;
 case 51:
 byteA = 29;
 break;
 case 52:
 byteA = 4;
 break;
 case 53:
 byteA = 54;
 break;
 case 54:
 byteA = 35;
 break;
 case 55:
 byteA = 1;
 break;
 case 56:
 byteA = 15;
 break;
 case 57:
 byteA = 23;
 break;
 case 58:
 byteA = 6;
 break;
 case 59:
 byteA = 18;
 break;
 case 60:
 byteA = 41;
 break;
 case 61:
 byteA = 26;
 break;
 case 62:
 byteA = 7;
 break;
 default:
 byteA = 17;
 }
 
 int byteAValue = byteA;
 int[] deltas = new int[6];
 // Group i comes from bits 7*(5-i) upward, so i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to
 // 6. Example: a group of 5 with an offset of 9 gives 5 - 9 = -4, wrapped to 124.
 for (int i = 0; i < deltas.length; i++) {
 long shifted = code >>> (7 * (deltas.length - 1 - i));
 int delta = (int) (shifted & 0x7F);
 delta -= byteAValue;
 if (delta < 0)
 delta += 128;
 deltas[i] = delta;
 }
 
 char[] infoData = ((String) info).toCharArray();
 // XOR values repeat every six characters; a zero value stops the loop, leaving that character and
 // all after it unchanged.
 for (int i = 0; i < infoData.length; i++) {
 char c = infoData[i];
 int delta = deltas[i % deltas.length];
 if (delta == 0)
 break;
 infoData[i] = (char) (c ^ delta);
 }
 // Cached so later calls for the same slot return at the first check.
 decoded[index] = new String(infoData);
 
 return index;
}

/**
 * Looks for the field on cls, then depth first through its superinterfaces, returning the first
 * hit or null.
 */
private static Field findInterfaceField(Class cls, String name, Class clsType) {
Field f = findDeclaredField(cls, name, clsType);
if (f != null)
return f;
Class[] ifaces = cls.getInterfaces();
if (ifaces != null) {
for (int i = 0; i < ifaces.length; i++) {
f = findInterfaceField(ifaces[i], name, clsType);
if (f != null)
return f;
}
}
return null;

}


    NamePrefixFilter(ConfigModule2 src) {
	 source = src;
}

	/**
	 * Same depth-first interface search as findInterfaceField, applied to methods with the exact
	 * matching rules of findMethod.
	 */
	private static Method findInterfaceMethod(Class cls, String methodName, Class methodType, int params, Class[] paramTypes){
	    	    Method method = findMethod(cls, methodName, methodType, params, paramTypes);
	    	    if(method != null)
	    	    	return method;
	    	    Class[] ifaces = cls.getInterfaces();
	    	    if (ifaces != null) {
	    	    	for (int i = 0; i < ifaces.length; i++) {
	    	    		method = findInterfaceMethod(ifaces[i], methodName, methodType, params, paramTypes);
	    	    		if(method != null)
	    	    			return method;
	    	    	}
	    	    }
	    	return null;
	    }

	/**
	 * Returns false for a null label or one starting with the prefix from callString, true
	 * otherwise; any GameException raised on the way is rethrown unchanged.
	 */
	@Override
	public boolean apply(LabelledValue event) {
try {
if(event.label() == null)
	return  false; //Don't pass values without a label
// The prefix is fetched on each call through the linked site, with selector 477 and the code
// passed unchanged.
if(event.label().startsWith(callString(477, 309466020333801L)))
	return  false;
}catch(GameException e){ throw passThrough(e); }
try {
	return true;
}catch(GameException e){ throw passThrough(e); }
	}

	/**
	 * Like resolveMethod but for fields: the text is a class id, char 8, the field name, char 8,
	 * and the field type id running to the end. At each class in the chain it tries declared
	 * fields, then that class's interfaces, before moving to the superclass; the first match is
	 * cached in resolved[index].
	 */
	private static Field resolveField(long code) {
        int index = decodeIndex(code);
        Object info = resolved[index];
        if (info instanceof String) {
            String metaInfo = decoded[index];

            //get class
            int sepPos = metaInfo.indexOf((char) 8);
            long classId = Long.parseLong(metaInfo.substring(0, sepPos), 36);

            Class cls = resolveClass(classId);

            //get field name
            int lastPos = sepPos + 1;
            sepPos = metaInfo.indexOf((char) 8, lastPos);
            String fieldName = metaInfo.substring(lastPos, sepPos);

            // get field type
            lastPos = sepPos + 1;
            classId = Long.parseLong(metaInfo.substring(lastPos), 36);
            Class clsType = resolveClass(classId);

            Class cl = cls;
            Field f;
            do {
                f = findDeclaredField(cl, fieldName, clsType);
                if (f != null) {
                    resolved[index] = f;
                    return f;
                }

                Class[] ifaces = cl.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findInterfaceField(ifaces[i], fieldName, clsType);
                        if (f != null) {
                            resolved[index] = f;
                            return f;
                        }
                    }
                }

                if (cl.getName().equals("java.lang.Object"))
                    break;
                cl = cl.getSuperclass();
                if (cl == null)
                    cl = resolveClass(277479756133593L);
            } while (true);

            // none found
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(clsType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buf.toString());

        } else
            return (Field) info;
    }


/**
 * Returns its argument so callers can write throw passThrough(e) and keep the GameException type.
 */
private static GameException passThrough(GameException e){ return e; }

	/**
	 * Seeds both tables before any lookup: slot 1 holds int.class and its decoded text, so
	 * resolveClass returns it directly and decodeIndex skips it, while the other slots start as
	 * String entries.
	 */
	private static void initTables() {
           resolved[0] =  "";
resolved[1] =  int.class;
decoded[1] =  "java/lang/Integer";
resolved[2] =  "";
resolved[3] =  "";
resolved[4] =  "";

}

/**
 * Returns the cached Class for a code, or loads it with Class.forName on the decoded text and
 * caches it; a load failure becomes a RuntimeException carrying the exception's toString.
 */
private static Class resolveClass(long code) {
Class cls;
int index = decodeIndex(code);
Object info = resolved[index];
try {
if (info instanceof String) {
 String metaInfo = decoded[index];
cls = Class.forName(metaInfo);
resolved[index] = cls;
return cls;
}
} catch (Exception e) {
throw new RuntimeException(e.toString());
}
cls = (Class) info;
return cls;
}

/**
 * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions leave
 * bootstrap unwrapped. The return type only lets callers write throw rethrow(th).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
throw (T) th;
}

    /**
     * Holds one link result, a value or the LinkageError from making it, in one of three shared
     * slots: 0 for the bootstrap handle, 1 for the string call site, 2 for the site bootstrap
     * handle.
     */
    private final static class Linkage {

        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object val, LinkageError err) {
            value = val;
            error = err;
        }

        /**
         * compareAndSet from null means the first stored result wins when threads race; each
         * caller gets back the stored entry, not necessarily its own.
         */
        static Linkage keep(int key, Object val, LinkageError err) {
            cells.compareAndSet(key, null, new Linkage(val, err));
            return cells.get(key);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }




              /**
               * Same unchecked rethrow as the outer rethrow, used by callString.
               */
              static <T extends Throwable> RuntimeException pass(Throwable t) throws T {

              throw (T) t;
               }



        /**
         * Runs a site bootstrap and checks its result: it must be a CallSite whose target type
         * equals args[2], the requested MethodType. Errors propagate as they are; any other
         * Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle linker, Object... args) {
            try {
                Object o = linker.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a linker with at least two parameters and a Lookup first, invokes it and passes
         * the result through identity on the Class in args[2], which casts it to that class.
         * Errors are handled as in site.
         */
        static Object constant(MethodHandle linker, Object... args) {
            try {
                if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(linker.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts and anything else to IncompatibleClassChangeError. The cause is
         * set to the original cause, or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
    }

/**
 * Looks up the static method of this class whose type bootstrapMethodType gives, caching the
 * handle, or the failure as a LinkageError, in slot 0.
 */
private static java.lang.invoke.MethodHandle lookupBootstrap() {
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
linked = Linkage.keep(0, MethodHandles.lookup().findStatic(NamePrefixFilter.class, "", bootstrapMethodType()), null);
} catch (java.lang.ReflectiveOperationException e) {
linked = Linkage.keep(0, null, Linkage.failure(e));
} catch (java.lang.LinkageError e) {
linked = Linkage.keep(0, null, e);
}
}
return (java.lang.invoke.MethodHandle) linked.get();
}

/**
 * (Lookup, MutableCallSite, String, MethodType, Object[])Object, the shape of bootstrap.
 */
private static java.lang.invoke.MethodType bootstrapMethodType() {
final java.lang.Class<?>[] types = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
}
/**
 * Links slot 1 on first use by running the site bootstrap with this class's lookup and the
 * (int,long)String type. It then calls the site's current target with the given int and long;
 * invokeExact needs that exact type, which Linkage.site has checked.
 */
private static java.lang.String callString(int selector, long code) {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
linked = Linkage.keep(1, Linkage.site(bootstrapSiteHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
} catch (java.lang.LinkageError e) {
linked = Linkage.keep(1, null, e);
}
}
try {
return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(selector, code);
} catch (Throwable t) { throw Linkage.pass(t); }
}

/**
 * Same lazy pattern as lookupBootstrap, for the static method of type (Lookup, String,
 * MethodType)CallSite, stored in slot 2.
 */
private static java.lang.invoke.MethodHandle bootstrapSiteHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
linked = Linkage.keep(2, MethodHandles.lookup().findStatic(NamePrefixFilter.class, "", bootstrapSiteType()), null);
} catch (java.lang.ReflectiveOperationException e) {
linked = Linkage.keep(2, null, Linkage.failure(e));
} catch (java.lang.LinkageError e) {
linked = Linkage.keep(2, null, e);
}
}
return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType bootstrapSiteType() {
final java.lang.Class<?>[] types = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
}

/**
 * Type of the string call site: an int selector and the long code in, a String out.
 */
private static java.lang.invoke.MethodType stringCallType() {
final java.lang.Class<?>[] types = { int.class, long.class };
return java.lang.invoke.MethodType.methodType(java.lang.String.class, types);
}

}

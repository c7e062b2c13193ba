/*
 * Exposes four float readers and a four-argument evaluate call, each backed by an invoker built
 * from a name that a decodeString method returns. Each decodeString method links a call site once
 * through a bootstrap handle and caches it, or its linkage error, in a fixed BootstrapCell slot,
 * so later calls replay the first outcome. Members are found through resolveField, resolveMethod
 * and resolveClass. These turn a long seed into a table slot via decodeIndex, decode the slot's
 * text into encodedNames once, and replace the resolvedCache entry with the reflective object
 * found. createCallSite installs a stub that on first use resolves a MethodHandle, retargets the
 * MutableCallSite with it and runs the call.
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
 * Reads four float channels from an object through linked invokers and
 * forwards a four-argument call through a linked method invoker.
 * Member references are resolved at run time through invokedynamic
 * bootstrap helpers.
 */
public class ColorTween extends DynamicLinker5 {

	/**
	 * Per-slot lookup state: a String entry marks a slot still pending, and the resolve methods
	 * overwrite it with the Field, Method or Class they find, so each slot is normally resolved
	 * once.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Decoded text per slot, filled lazily by decodeIndex; a non-null entry makes decodeIndex
	 * return at once without decoding again.
	 */
	private static final String[] encodedNames = new String[5];

	static {
		// The tables must be filled before any resolution runs, and a static initializer runs
		// before the first instance or static call.
		initTables();
	}

	/**
	 * Channel invokers assigned in the constructor body; the readX methods pass the target object
	 * straight to them.
	 */
	private Invoker redGain;
	private Invoker greenGain;
	private Invoker blueGain;
	private Invoker alphaGain;
	public float readRed(Object imp) {return redGain.getFloat( imp  ); }
	public float readGreen(Object imp) {return greenGain.getFloat( imp  ); }
	public float readBlue(Object imp) {return blueGain.getFloat( imp  ); }
	public float readAlpha(Object imp) {return alphaGain.getFloat( imp  ); }
	
	/**
	 * Field initializers run after super(...) returns but before the constructor body, so this
	 * invoker exists before the four channel invokers; the Class array gives the forwarded types
	 * float, float, float, boolean with a void result.
	 */
	private MethodInvoker invoker = newVarargsFieldRef( decodeString0(4617, 328470935386964L), false, void.class, new Class[] {float.class,float.class,float.class,boolean.class} );
	
	public Object evaluate(float r0, float r1, float t, boolean green) {
		// The four arguments are boxed in declaration order, which must match the type list given
		// to newVarargsFieldRef.
		return invoker.invoke( new Object[] {r0,r1,t,green} );
	}

	public ColorTween() {
		// LinkConfig.COLOR_TWEEN reaches the DynamicLinker5 constructor before any invoker here is
		// created.
		super(LinkConfig.COLOR_TWEEN);

		// Each channel uses its own decodeString method, and so its own BootstrapCell slot, with
		// the same seed and consecutive markers.
		redGain = newMethodRef( decodeString1(4618, 328470935386964L), true, float.class );
		greenGain = newMethodRef( decodeString2(4619, 328470935386964L), true, float.class );
		blueGain = newMethodRef( decodeString3(4620, 328470935386964L), true, float.class );
		alphaGain = newMethodRef( decodeString4(4621, 328470935386964L), true, float.class );
	}



/**
 * Immutable record of one lazy linkage outcome, a value or a LinkageError, kept in a shared array
 * so the first outcome per slot wins and is replayed on every later call.
 */
private static final class BootstrapCell {
 /**
  * Slots 0 and 3 to 6 hold the string call sites, slots 1 and 2 the two bootstrap handles.
  */
 static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<BootstrapCell>(7);
 final Object value;
 final LinkageError error;

 BootstrapCell(Object value, LinkageError error) {
  this.value = value;
  this.error = error;
 }

 static BootstrapCell keep(int index, Object value, LinkageError error) {
  // compareAndSet stores only into an empty slot, so if two threads race the loser drops its own
  // cell and returns the winner's, which may hold an error even if the loser succeeded.
  cells.compareAndSet(index, null, new BootstrapCell(value, error));
  return cells.get(index);
 }

 Object get() {
  // The stored error is thrown again on every call, so a failed link fails the same way each time
  // and is not retried.
  if (error != null)
   throw error;
  return value;
 }

 /**
  * Runs the bootstrap with lookup, name and type and checks that it returned a CallSite whose
  * target type equals args[2]; Errors pass through unchanged and any other throwable is wrapped in
  * BootstrapMethodError, as the JVM does for invokedynamic.
  */
 static Object site(MethodHandle bootstrap, Object... args) {
  try {
   Object result = bootstrap.invokeWithArguments(args);
   if (!(result instanceof CallSite))
    throw new ClassCastException();
   if (!((CallSite) result).getTarget().type().equals(args[2]))
    throw new WrongMethodTypeException();
   return result;
  } catch (Error e) {
   throw e;
  } catch (Throwable t) {
   throw new BootstrapMethodError(t);
  }
 }

 /**
  * Requires a bootstrap with at least two parameters and a Lookup first, then passes its result
  * through an identity handle of the class in args[2], which casts or unboxes it to that type.
  */
 static Object constant(MethodHandle bootstrap, Object... args) {
  try {
   if (bootstrap.type().parameterCount() < 2
    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
    throw new BootstrapMethodError();
   return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
  } catch (Error e) {
   throw e;
  } catch (Throwable t) {
   throw new BootstrapMethodError(t);
  }
 }

 /**
  * A LinkageError cause is returned as is; otherwise the default IncompatibleClassChangeError is
  * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, with
  * the cause, or the exception itself, attached.
  */
 static LinkageError failure(ReflectiveOperationException e) {
  if (e.getCause() instanceof LinkageError)
   return (LinkageError) e.getCause();
  LinkageError result = new IncompatibleClassChangeError(e.getMessage());
  if (e instanceof IllegalAccessException)
   result = new IllegalAccessError(e.getMessage());
  if (e instanceof java.lang.NoSuchMethodException)
   result = new NoSuchMethodError(e.getMessage());
  if (e instanceof java.lang.NoSuchFieldException)
   result = new NoSuchFieldError(e.getMessage());
  result.initCause(e.getCause() == null ? e : e.getCause());
  return result;
 }

 static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
  // The cast to T is erased, so a checked Throwable is thrown undeclared; the caller's throw
  // statement is never reached and only satisfies the compiler.
  throw (T) e;
 }
}


/**
 * Slot 1 starts already resolved to int.class with its text set, so decodeIndex and resolveClass
 * return it untouched; the String entries in the other slots mark them as pending.
 */
private static void initTables() {
 resolvedCache[0] = "";
 resolvedCache[1] = int.class;
 encodedNames[1] = "java/lang/Integer";
 resolvedCache[2] = "";
 resolvedCache[3] = "";
 resolvedCache[4] = "";
}


/**
 * Runs the first time a linked site is called; the last operand is the long seed that picks the
 * member.
 */
private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, Object[] operands) {
 try {
  MethodHandle handle = resolveHandle(lookup, site, callName, type, (Long) operands[operands.length - 1]);
  // explicitCastArguments adapts the handle to the site's exact type so later calls go straight to
  // the member, with boxing and casts done inside the handle.
  site.setTarget(MethodHandles.explicitCastArguments(handle, type));
  // The current call runs through a spreader over all operands, seed included, which the
  // dropArguments in resolveHandle then discards.
  return handle.asSpreader(Object[].class, operands.length).invoke(operands);
 } catch (Throwable e) {
  throw rethrow(e);
 }
}


/**
 * Links a call site of type (int, long) to String once and caches it in slot 0, then calls its
 * target with marker and seed; a link failure is cached too and rethrown on each call.
 */
private static String decodeString0(int marker, long seed) {
 BootstrapCell cell = BootstrapCell.cells.get(0);
 if (cell == null)
  try {
   cell = BootstrapCell.keep(0, 
    BootstrapCell.site(bootstrapHandle0(), 
     MethodHandles.lookup(), "", stringSiteType()), 
    null);
  } catch(LinkageError error) {
   cell = BootstrapCell.keep(0, null, error);
  }
 try {
  // invokeExact needs the String cast and the exact (int, long) argument types of stringSiteType,
  // or it throws WrongMethodTypeException.
  return (String) ((CallSite) cell.get()).getTarget().invokeExact(marker, seed);
 } catch (Throwable t) {
  throw BootstrapCell.pass(t);
 }
}


/**
 * Same as decodeString0 but cached in slot 3, so its call site is linked separately.
 */
private static String decodeString1(int marker, long seed) {
 BootstrapCell cell = BootstrapCell.cells.get(3);
 if (cell == null)
  try {
   cell = BootstrapCell.keep(3, 
    BootstrapCell.site(bootstrapHandle0(), 
     MethodHandles.lookup(), "", stringSiteType()), 
    null);
  } catch(LinkageError error) {
   cell = BootstrapCell.keep(3, null, error);
  }
 try {
  return (String) ((CallSite) cell.get()).getTarget().invokeExact(marker, seed);
 } catch (Throwable t) {
  throw BootstrapCell.pass(t);
 }
}


/**
 * Same as decodeString0, cached in slot 4.
 */
private static String decodeString2(int marker, long seed) {
 BootstrapCell cell = BootstrapCell.cells.get(4);
 if (cell == null)
  try {
   cell = BootstrapCell.keep(4, 
    BootstrapCell.site(bootstrapHandle0(), 
     MethodHandles.lookup(), "", stringSiteType()), 
    null);
  } catch(LinkageError error) {
   cell = BootstrapCell.keep(4, null, error);
  }
 try {
  return (String) ((CallSite) cell.get()).getTarget().invokeExact(marker, seed);
 } catch (Throwable t) {
  throw BootstrapCell.pass(t);
 }
}


/**
 * Same as decodeString0, cached in slot 5.
 */
private static String decodeString3(int marker, long seed) {
 BootstrapCell cell = BootstrapCell.cells.get(5);
 if (cell == null)
  try {
   cell = BootstrapCell.keep(5, 
    BootstrapCell.site(bootstrapHandle0(), 
     MethodHandles.lookup(), "", stringSiteType()), 
    null);
  } catch(LinkageError error) {
   cell = BootstrapCell.keep(5, null, error);
  }
 try {
  return (String) ((CallSite) cell.get()).getTarget().invokeExact(marker, seed);
 } catch (Throwable t) {
  throw BootstrapCell.pass(t);
 }
}


/**
 * Same as decodeString0, cached in slot 6.
 */
private static String decodeString4(int marker, long seed) {
 BootstrapCell cell = BootstrapCell.cells.get(6);
 if (cell == null)
  try {
   cell = BootstrapCell.keep(6, 
    BootstrapCell.site(bootstrapHandle0(), 
     MethodHandles.lookup(), "", stringSiteType()), 
    null);
  } catch(LinkageError error) {
   cell = BootstrapCell.keep(6, null, error);
  }
 try {
  return (String) ((CallSite) cell.get()).getTarget().invokeExact(marker, seed);
 } catch (Throwable t) {
  throw BootstrapCell.pass(t);
 }
}


/**
 * Matches only fields declared directly on start with the same name and exactly the same type, and
 * returns null otherwise, leaving inherited fields to the callers' walk.
 */
private static Field findDeclaredField(Class start, String name, Class type) {
 Field[] fields = start.getDeclaredFields();
 for (int i = 0; i < fields.length; i++)
  if (fields[i].getName().equals(name) && fields[i].getType() == type)
   return fields[i];
 return null;
}


/**
 * The top 18 bits of the seed give the slot. Decoding happens only when that slot has no text yet
 * and still holds a String. Six bits from bit 42 choose a shift, and each of six 7-bit groups in
 * the low 42 bits, high to low, minus that shift and wrapped into 0 to 127, becomes one key.
 */
private static int decodeIndex(long seed) {
 int index = (int) (seed >>> 46);
 if (encodedNames[index] != null)
  return index;
 Object encoded = resolvedCache[index];
 if (!(encoded instanceof String))
  return index;
 long data = seed;
 int shift;
 switch ((int) (data >>> 42 & 0x3f)) {
 case 0: shift = 61; break;
 case 1: shift = 2; break;
 case 2: shift = 30; break;
 case 3: shift = 4; break;
 case 4: shift = 23; break;
 case 5: shift = 44; break;
 case 6: shift = 9; break;
 case 7: shift = 58; break;
 case 8: shift = 18; break;
 case 9: shift = 45; break;
 case 10: shift = 60; break;
 case 11: shift = 49; break;
 case 12: shift = 43; break;
 case 13: shift = 48; break;
 case 14: shift = 11; break;
 case 15: shift = 26; break;
 case 16: shift = 46; break;
 case 17: shift = 21; break;
 case 18: shift = 39; break;
 case 19: shift = 51; break;
 case 20: shift = 13; break;
 case 21: shift = 31; break;
 case 22: shift = 19; break;
 case 23: shift = 47; break;
 case 24: shift = 56; break;
 case 25: shift = 15; break;
 case 26: shift = 57; break;
 case 27: shift = 14; break;
 case 28: shift = 52; break;
 case 29: shift = 5; break;
 case 30: shift = 63; break;
 case 31: shift = 33; break;
 case 32: shift = 17; break;
 case 33: shift = 35; break;
 case 34: shift = 28; break;
 case 35: shift = 25; break;
 case 36: shift = 20; break;
 case 37: shift = 16; break;
 case 38: shift = 22; break;
 case 39: shift = 59; break;
 case 40: shift = 29; break;
 case 41: shift = 55; break;
 case 42: shift = 62; break;
 case 43: shift = 3; break;
 case 44: shift = 32; break;
 case 45: shift = 0; break;
 case 46: shift = 7; break;
 case 47: shift = 10; break;
 case 48: shift = 6; break;
 case 49: shift = 27; break;
 case 50: shift = 12; break;
 case 51: shift = 40; break;
 case 52: shift = 34; break;
 case 53: shift = 41; break;
 case 54: shift = 42; break;
 case 55: shift = 38; break;
 case 56: shift = 50; break;
 case 57: shift = 1; break;
 case 58: shift = 36; break;
 case 59: shift = 24; break;
 case 60: shift = 37; break;
 case 61: shift = 53; break;
 case 62: shift = 8; break;
 default: shift = 54;
 }
  
 int[] keys = new int[6];
 for (int i = 0; i < 6; i++) {
  // Example: a group of 5 with a shift of 9 gives 5 - 9 = -4, which wraps to 124.
  int key = (int) ((data >>> (7 * (5 - i))) & 0x7f) - shift;
  if(key < 0) 
   key += 128;
  keys[i] = key;
 }
 char[] encoded2 = ((String) encoded).toCharArray();
 for (int j = 0; j < encoded2.length; j++) {
  int key = keys[j % keys.length];
  // Keys repeat every six characters, and a zero key stops decoding, leaving the rest of the
  // characters unchanged.
  if(key == 0) break;
  encoded2[j] = (char) (encoded2[j] ^ key);
 }
 // Only the text is stored; resolvedCache keeps its String until a resolve method replaces it.
 encodedNames[index] = new String((char[]) encoded2);
 return index;
}


/**
 * The decoded text holds an owner class code in base 36, the field name and a field type code in
 * base 36, split by char 8, and both codes are resolved again as seeds through resolveClass.
 */
private static Field resolveField(long seed) {
 int target = decodeIndex(seed);
 Object cached = resolvedCache[target];
 if (!(cached instanceof String))
  return (Field) cached;
 String meta = encodedNames[target];
 int cut = meta.indexOf(8);
 long ownerCode = Long.parseLong(meta.substring(0, cut), 36);
 Class owner = resolveClass(ownerCode);
 int next = cut + 1;
 cut = meta.indexOf(8, next);
 String fieldName = meta.substring(next, cut);
 next = cut + 1;
 long typeCode = Long.parseLong(meta.substring(next), 36);
 Class fieldType = resolveClass(typeCode);
 Field field;
 Class scan = owner;

 // Walks from the owner up the superclass chain, checking each class's declared fields and then
 // its interfaces depth-first, and throws a RuntimeException naming owner, type and name once
 // java.lang.Object has been checked.
 while ((field = findDeclaredField(scan, fieldName, fieldType)) == null) {
  Class[] interfaces = scan.getInterfaces();
  if (interfaces != null)
   for (int i = 0; i < interfaces.length; i++) 
    if ((field = findFieldInInterfaces(interfaces[i], fieldName, fieldType)) != null) {
     resolvedCache[target] = field;
     return field;
    }
  if (scan.getName().equals("java.lang.Object")) {
   StringBuffer error = new StringBuffer();
   error.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
   throw new RuntimeException(error.toString());
  } else {
   // When getSuperclass returns null, as for interfaces, the walk continues from the class given
   // by a fixed seed.
   scan = (scan = scan.getSuperclass()) == null ? resolveClass(277973210794254L) : scan;
  }
 };

 resolvedCache[target] = field;
 return field;
}


private static Field findFieldInInterfaces(Class start, String name, Class type) {
 Class[] interfaces;
 Field found;
 if ((found = findDeclaredField(start, name, type)) != null)
  return found;
 if ((interfaces = start.getInterfaces()) != null)
  for (int i = 0; i < interfaces.length; i++)
   if ((found = findFieldInInterfaces(interfaces[i], name, type)) != null)
    return found;
 return null;
}


private static Method findDeclaredMethod(Class start, String name, Class ret, int arity, Class[] params) {
 Method[] methods = start.getDeclaredMethods();
 for (int i = 0; i < methods.length; i++) {
  if (methods[i].getName().equals(name) && methods[i].getReturnType() == ret) {
   Class[] p2 = methods[i].getParameterTypes();
   if (p2.length == arity) {
    int j = 0;
    for (; j < arity; j++)
     if (p2[j] != params[j])
      break;
    if (j == arity)
     return methods[i];
   }
  }
 }
 return null;
}


/**
 * Parses owner code, name, then type codes each followed by char 8: with two parameter codes and a
 * return code, the counting loop gives count 3 and arity 2, and the last code parsed becomes ret.
 */
private static Method resolveMethod(long seed) {
 int target = decodeIndex(seed);
 Object cached = resolvedCache[target];
 if (!(cached instanceof String))
  return (Method) cached;
 String meta = encodedNames[target];
 int cut = meta.indexOf(8);
 long ownerCode = Long.parseLong(meta.substring(0, cut), 36);
 Class owner = resolveClass(ownerCode);
 int next = cut + 1;
 cut = meta.indexOf(8, next);
 String methodName = meta.substring(next, cut);
 // type codes follow the name: the parameter types first, the return type last
 int count = -1;
 int scanFrom = cut;
 do {
  count++;
  scanFrom++;
 } while ((scanFrom = meta.indexOf(8, scanFrom)) > -1);
 int arity = count - 1;
 Class[] params = new Class[arity];
 Class ret = null;
 next = cut + 1;
 for (int i = 0; i < count; i++) {
  cut = meta.indexOf(8, next);
  ret = resolveClass(Long.parseLong(meta.substring(next, cut), 36));
  if (i < arity)
   params[i] = ret;
  next = cut + 1;
 }

 Method method;
 Class scan = owner;

 // The first pass checks only declared methods up the superclass chain; the second, restarted from
 // owner, adds interface searches at each level and throws at java.lang.Object.
 while ((method = findDeclaredMethod(scan, methodName, ret, params.length, params)) == null) {
  if (scan.getName().equals("java.lang.Object"))
   break;
  if ((scan = scan.getSuperclass()) == null) {
   resolveClass(277973210794254L);
   break;
  }
 }
 scan = owner;
 
 while (method == null) {
  Class[] interfaces;
  if ((interfaces = scan.getInterfaces()) != null)
   for (int i = 0; i < interfaces.length; i++) 
    if ((method = findMethodInInterfaces(interfaces[i], methodName, ret, params.length, params)) != null) {
     resolvedCache[target] = method;
     return method;
    }
  if (scan.getName().equals("java.lang.Object")) {
   StringBuffer error = new StringBuffer();
   // The message lists owner, return type, name and comma-separated parameter types.
   error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').
    append(ret.getName()).append(' ').append(methodName).append('(');
   for (int i = 0, j = params.length; i < j; i++) {
    error.append(params[i].getName());
    if (i + 1 < j) 
     error.append(", ");
   }
   error.append(')');
   throw new RuntimeException(error.toString());
  } else {
   scan = (scan = scan.getSuperclass()) == null ? resolveClass(277973210794254L) : scan;
  }
 };
 
 resolvedCache[target] = method;
 return method;
}


private static Method findMethodInInterfaces(Class start, String name, Class ret, int arity, Class[] params) {
 Class[] interfaces;
 Method found;
 if ((found = findDeclaredMethod(start, name, ret, arity, params)) != null)
  return found;
 if ((interfaces = start.getInterfaces()) != null)
  for (int i = 0; i < interfaces.length; i++)
   if ((found = findMethodInInterfaces(interfaces[i], name, ret, arity, params)) != null)
    return found;
 return null;
}


/**
 * Loads the decoded name with Class.forName on first use and caches the Class; any failure becomes
 * a RuntimeException carrying only the exception's text.
 */
private static Class resolveClass(long seed) {
 int target = decodeIndex(seed);
 Object cached = resolvedCache[target];
 try {
  if (cached instanceof String)
   resolvedCache[target] = cached = Class.forName(encodedNames[target]);
 } catch (Exception e) {
  throw new RuntimeException(e.toString());
 }
 return (Class) cached;
}


/**
 * The stub collects every call argument into an Object array and prepends lookup, site, name and
 * type, giving the five-argument shape of invokeSiteType.
 */
private static CallSite createCallSite(MethodHandles.Lookup lookup, String callName, MethodType type) {
 MutableCallSite site = new MutableCallSite(type);
 try {
  MethodHandle stub = MethodHandles.insertArguments(
    bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 
    0, lookup, site, callName, type);
  site.setTarget(MethodHandles.explicitCastArguments(stub, type));
 } catch (Exception e) {
  throw new RuntimeException("" + " : " + callName + " : " + type.toString(), e);
 }
 return site;
}


/**
 * The first character of the call name picks the handle kind: 'Q', 203, 235 and 218 give instance
 * getter, instance setter, static getter and static setter of a resolved field; 229 a virtual
 * method, 'f' a static method, and any other value a special call with the owner as caller.
 */
private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, long seed) {
 int marker = callName.charAt(0);
 Field field = null;
 Method method = null;
 MethodHandle found;
 try {
  if (marker == 'Q' || marker == 203 || marker == 235 || marker == 218) {
   field = resolveField(seed);
   Class owner = field.getDeclaringClass();
   String name = field.getName();
   Class fieldType = field.getType();
   if (marker == 'Q') 
    found = lookup.findGetter(owner, name, fieldType);
   else 
    if (marker == 203)
     found = lookup.findSetter(owner, name, fieldType);
    else
     if (marker == 235)
      found = lookup.findStaticGetter(owner, name, fieldType);
     else
      found = lookup.findStaticSetter(owner, name, fieldType);
  } else {
   method = resolveMethod(seed);
   Class owner = method.getDeclaringClass();
   String name = method.getName();
   MethodType methodType = MethodType.methodType(
       method.getReturnType(), method.getParameterTypes());
   if (marker == 229)
    found = lookup.findVirtual(owner, name, methodType);
   else
    if (marker == 'f')
     found = lookup.findStatic(owner, name, methodType);
    else
     found = lookup.findSpecial(owner, name, methodType, owner);
  }
  // The site's trailing long, the seed, is dropped so it reaches no member, which means every site
  // type here must end in long.
  return MethodHandles.dropArguments(found, type.parameterCount() - 1, long.class);
 } catch (Exception e) {
  // Reflective failures become a RuntimeException naming the exception class, the resolved member
  // if any, and the message; Errors are not caught.
  StringBuilder err = new StringBuilder();
  err.append(e.getClass().getName()).append(" : ").append(
   field != null ? field.toString() : (method != null ? method.toString() : " null ")).
    append(" : ").append(e.toString());
  throw new RuntimeException(err.toString());
 }
}


/**
 * Looks up the bootstrap handle once and caches it, or the mapped linkage error, in slot 1, so
 * every later call gets the same result.
 */
private static MethodHandle bootstrapHandle0() {
 BootstrapCell cell = BootstrapCell.cells.get(1);
 if (cell == null)
  try {
   cell =  BootstrapCell.keep(1, 
    MethodHandles.lookup().findStatic(ColorTween.class, "", bootstrapType0()), 
    null);
  } catch (ReflectiveOperationException ex) {
   cell =  BootstrapCell.keep(1, 
    null, 
    BootstrapCell.failure(ex));
  } catch(LinkageError error) {
   cell =  BootstrapCell.keep(1, null, error);
  }
 return (MethodHandle) cell.get();
}


/**
 * Same pattern as bootstrapHandle0 with invokeSiteType, cached in slot 2.
 */
private static MethodHandle bootstrapHandle1() {
 BootstrapCell cell = BootstrapCell.cells.get(2);
 if (cell == null)
  try {
   cell =  BootstrapCell.keep(2, 
    MethodHandles.lookup().findStatic(ColorTween.class, "", invokeSiteType()), 
    null);
  } catch (ReflectiveOperationException ex) {
   cell =  BootstrapCell.keep(2, 
    null, 
    BootstrapCell.failure(ex));
  } catch(LinkageError error) {
   cell =  BootstrapCell.keep(2, null, error);
  }
 return (MethodHandle) cell.get();
}


/**
 * The usual invokedynamic bootstrap shape: Lookup, name and type in, CallSite out;
 * BootstrapCell.site expects args[2] to be that type.
 */
private static MethodType bootstrapType0() {
 return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
}


/**
 * Matches invokeLinked's parameters; createCallSite fills the first four and the call's own
 * arguments go into the Object array.
 */
private static MethodType invokeSiteType() {
 return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
}


private static MethodType stringSiteType() {
 return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
}


/**
 * Same erased-cast rethrow as BootstrapCell.pass, used for invokeLinked's failures.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
 throw (T) t;
}

}

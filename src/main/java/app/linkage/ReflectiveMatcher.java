/*
 * Narrows a TypeMatcher to ModuleEntry items whose module's shared cache equals a string obtained
 * through a lazily linked call site, and remembers the last such entry so filter can answer with
 * its name box. Most of the class is a linking layer in which long keys select slots of two static
 * tables. decodeEntry turns a slot's encoded string into text, and loadClass, resolveField and
 * resolveMethod turn that text into a Class, Field or Method cached back into the same slot.
 * createHandle, bootstrap and invokeBootstrap build MethodHandles from those members on the first
 * call of a MutableCallSite. Linkage keeps bootstrap handles, call sites and errors per cell, so
 * each is built once.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ReflectiveMatcher extends TypeMatcher<ModuleEntry> {
    final Host owner;
    /**
     * Set by matches and read by filter, so filter can only substitute the name box after matches
     * has accepted an entry.
     */
    ModuleEntry matched = null;
    /**
     * Each slot holds either pending encoded text or, once resolved, a Class, Field or Method;
     * every resolver treats "still a String" as "work remains".
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text per slot, written once by decodeEntry and read by the resolvers through the
     * same index.
     */
    private static final String[] decodedNames = new String[5];

static {
// Must run before any key is decoded: with empty slots decodeEntry finds no string, and the
// resolvers return or cast null.
initTables();
}

/**
 * Checks the type's own fields, then recurses depth-first into each superinterface; superclasses
 * are walked by resolveField, not here.
 */
private static Field findField(Class type, String name, Class fieldType) {
Field field = findDeclaredField(type, name, fieldType);
if (field != null) {
return field;
}  
 Class[] interfaces = type.getInterfaces();    if (interfaces != null) {
 for (int i = 0; i < interfaces.length; i++) {
field = findField(interfaces[i], name, fieldType); if (field != null) {   return field;   }   }  }      return null;
  
 }
 
 
  /**
   * Decodes the name stored at the index held in the token and caches it.
   */
  private static int decodeEntry(long token) {
  // The top 18 bits of the key select the slot; the unsigned shift keeps it non-negative, and it
  // must be below 5 or the table access throws.
  int index = (int) ((token >>> 46));
  // Each slot is decoded once; later calls reuse the cached text.
  if (decodedNames[index] != null) {
   return index;
  }
  Object encodedData = resolved[index];
  // A slot that already holds a resolved object has nothing to decode.
  if (!(encodedData instanceof String)) {
   return index;
  }

  int seed = 0;
 
  // Bits 42–47 give a value from 0 to 63 that this table maps to the shift applied to every key
  // group below; 63 takes the default branch.
  switch ((int) ((token >>> 42) & 63)) {
   case 0:
    seed = 36;
    break;
   case 1:
    seed = 13;
    break;
   case 2:
    seed = 48;
    break;
   case 3:
    seed = 58;
    break;
   case 4:
    seed = 11;
    break;
   case 5:
    seed = 32;
    break;
   case 6:
    seed = 22;
    break;
   case 7:
    seed = 15;
    break;
   case 8:
    seed = 8;
    break;
   case 9:
    seed = 16;
    break;
   case 10:
    seed = 44;
    break;
   case 11:
    seed = 1;
    break;
   case 12:
    seed = 24;
    break;
   case 13:
    seed = 25;
    break;
   case 14:
    seed = 31;
    break;
   case 15:
    seed = 55;
    break;
   case 16:
    seed = 4;
    break;
   case 17:
    seed = 2;
    break;
   case 18:
    seed = 59;
    break;
   case 19:
    seed = 52;
    break;
   case 20:
    seed = 30;
    break;
   case 21:
    seed = 19;
    break;
   case 22:
    seed = 38;
    break;
   case 23:
    seed = 27;
    break;
   case 24:
    seed = 3;
    break;
   case 25:
    seed = 0;
    break;
   case 26:
    seed = 12;
    break;
   case 27:
    seed = 56;
    break;
   case 28:
    seed = 23;
    break;
   case 29:
    seed = 35;
    break;
   case 30:
    seed = 41;
    break;
   case 31:
    seed = 57;
    break;
   case 32:
    seed = 6;
    break;
   case 33:
    seed = 49;
    break;
   case 34:
    seed = 40;
    break;
   case 35:
    seed = 37;
    break;
   case 36:
    seed = 50;
    break;
   case 37:
    seed = 29;
    break;
   case 38:
    seed = 21;
    break;
   case 39:
    seed = 34;
    break;
   case 40:
    seed = 20;
    break;
   case 41:
    seed = 46;
    break;
   case 42:
    seed = 54;
    break;
   case 43:
    seed = 18;
    break;
   case 44:
    seed = 28;
    break;
   case 45:
    seed = 45;
    break;
   case 46:
    seed = 9;
    break;
   case 47:
    seed = 61;
    break;
   case 48:
    seed = 47;
    break;
   case 49:
    seed = 63;
    break;
   case 50:
    seed = 7;
    break;
   case 51:
    seed = 39;
    break;
   case 52:
    seed = 10;
    break;
   case 53:
    seed = 60;
    break;
   case 54:
    seed = 14;
    break;
   case 55:
    seed = 5;
    break;
   case 56:
    seed = 33;
    break;
   case 57:
    seed = 42;
    break;
   case 58:
    seed = 26;
    break;
   case 59:
    seed = 17;
    break;
   case 60:
    seed = 51;
    break;
   case 61:
    seed = 53;
    break;
   case 62:
    seed = 43;
    break;
   default:
    seed = 62;
  }

  // The low 42 bits form six 7-bit groups, each reduced by the shift and wrapped into 0..127, e.g.
  // group 5 with shift 36 gives 5 - 36 + 128 = 97; groups are stored in reverse, so the lowest
  // group lands in seeds[5].
  int[] seeds = new int[6];
  for (int i = 0; i < seeds.length; i++) {
   int value = (int) ((token >>> (i * 7)) & 127);
   value -= seed;
   if (value < 0) {
    value += 128;
   }
   seeds[seeds.length - (i + 1)] = value;
  }
  String name = (String) encodedData;
  final char[] buffer = name.toCharArray();
  // Characters are XORed with the six key values in turn, and decoding stops at the first zero
  // value, leaving later characters as they were.
  for (int i = 0; i < buffer.length; i++) {
   int seedIndex = i % seeds.length;
   int seedValue = seeds[seedIndex];
   if (seedValue == 0) {
    break;
   }
   buffer[i] = (char) (buffer[i] ^ seedValue);
  }
  decodedNames[index] = new String(buffer);

  return index;
 }

  /**
 * Initializes name decoding tables for encoded descriptors.
 */
private static void initTables() {
   // Slot 1 starts resolved to int.class, so loadClass returns it without Class.forName; its text
   // is set directly because decodeEntry skips non-string slots.
   resolved[0] = "";
   resolved[1] = int.class;
decodedNames[1] = "java/lang/Integer";
   resolved[2] = "";
   resolved[3] = "";
   resolved[4] = "";
   }
   
   /**
    * Resolves a method from a '\b'-separated descriptor: owner, name,
    * parameter types, return type.
    */
   private static Method resolveMethod(long key) {

    // Decoding fills decodedNames before the cache check, so an already resolved slot costs only
    // the instanceof test.
    int index = decodeEntry(key);

    Object cached = resolved[index];

    if (!(cached instanceof String)) {
      return (Method) cached;
    }

      // Text layout is owner key, name, then one key per parameter and a final return-type key,
      // every field followed by '\b'; keys are base-36 longs resolved through loadClass. For
      // "A\bfoo\bB\bC\b" two keys follow the name, so count is 2, B is the one parameter and C the
      // return type. At least the return key must be present, or the parameter array gets size -1.
      String encoded = decodedNames[index];
      int p0 = encoded.indexOf('\b', 0);
      Class owner = loadClass(Long.parseLong(encoded.substring(0, p0), Character.MAX_RADIX));
      int p1 = encoded.indexOf('\b', p0 + 1);
      String name = encoded.substring(p0 + 1, p1);
      int p2 = p1;
      int count = -1;
      do {
        p2 = encoded.indexOf('\b', p2 + 1);
        count++;
      } while (p2 > -1);

      Class[] types = new Class[count - 1];
      Class ret = null;
      p2 = p1;
      for (int i = 0; i < count; i++) {
        int next = encoded.indexOf('\b', p2 + 1);
        String token = encoded.substring(p2 + 1, next);
        ret = loadClass(Long.parseLong(token, Character.MAX_RADIX));
        if (i < count - 1) {
          types[i] = ret;
        }
        p2 = next;
      }

      // First pass: exact declared matches up the superclass chain, stopping at java.lang.Object;
      // a null superclass loads the class for a fixed key and ends the pass.
      Class cursor = owner;
      while (true) {
        Method m = findDeclaredMethod(cursor, name, ret, types.length, types);
        if (m != null) {
          resolved[index] = m;
          return m;
        }
        if (cursor.getName().equals("java.lang.Object")) {
          break;
        } else {
          cursor = cursor.getSuperclass();
          if (cursor == null) {
            loadClass(228176791855086L);
            break;
          }
        }
      }

      // Second pass: each class's superinterfaces, searched depth-first. This loop ends only at
      // java.lang.Object, so it relies on the class loaded for the fixed key having a chain that
      // reaches it.
      cursor = owner;
      while (true) {
        Class[] ifaces = cursor.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            Method m = findMethodInHierarchy(ifaces[i], name, ret, types.length, types);
            if (m != null) {
              resolved[index] = m;
              return m;
            }
          }
        }

        if (cursor.getName().equals("java.lang.Object")) {
          break;
        } else {
          cursor = cursor.getSuperclass();
          if (cursor == null) {
            cursor = loadClass(228176791855086L);
          }
        }
      }
      // The slot still holds its string, so a later call on the same key repeats the whole search
      // before failing again.
      StringBuffer buf = new StringBuffer();
      buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
      buf.append(ret.getName()).append(' ').append(name).append('(');
      for (int i = 0; i < types.length; i++) {
        buf.append(types[i].getName());
        if (i + 1 < types.length) {
          buf.append(", ");
        }
      }
      buf.append(')');
      throw new RuntimeException(buf.toString());
  }

/**
 * Text layout is owner key, name, then a type key that runs to the end of the text with no
 * trailing '\b'. Each class in the chain is checked first for its own fields, then its interfaces,
 * and the failure is thrown only after java.lang.Object itself has been searched.
 */
private static Field resolveField(long key) {

    int index = decodeEntry(key);
    Object cached = resolved[index];
    if (!(cached instanceof String)) {
      return (Field) cached;
    }

      String encoded = decodedNames[index];
      int p0 = encoded.indexOf('\b', 0);
      Class owner = loadClass(Long.parseLong(encoded.substring(0, p0), Character.MAX_RADIX));
      int p1 = encoded.indexOf('\b', p0 + 1);
      String name = encoded.substring(p0 + 1, p1);
      Class type = loadClass(Long.parseLong(encoded.substring(p1 + 1), Character.MAX_RADIX));
Class cursor = owner;
while (true) {
  Field field = findDeclaredField(cursor, name, type);
  if (field != null) {
     resolved[index] = field;
     return field; 
  }
Class[] interfaces = cursor.getInterfaces();
if (interfaces != null) {
  for (int i = 0; i < interfaces.length; i++) {
        field = findField(interfaces[i], name, type);
        if (field != null) {
            resolved[index] = field;
            return field;
        }
  }
}
 
if (cursor.getName().equals("java.lang.Object")) {
StringBuffer buf = new StringBuffer();
      buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
      buf.append(type.getName()).append(' ').append(name);
      throw new RuntimeException(buf.toString());
} else {
  cursor = cursor.getSuperclass();
   if (cursor == null) {
    cursor = loadClass(228176791855086L);
    }
 }
}
}
/**
 * Returns its argument so the catch block can write throw and rethrow the GameException unchanged.
 */
private static GameException passThrough(GameException th) {
return th;
}

  /**
   * Field type must be identical to fieldType, not merely assignable; the first declared match
   * wins.
   */
  private static Field findDeclaredField(Class type, String name, Class fieldType) {
    Field[] fields = type.getDeclaredFields();
    for (Field field : fields) {
      if (!field.getName().equals(name)) {
        continue;
      }

      if (!(field.getType() == fieldType)) {
        continue;
      }

      return field;
    }
    return null;
  }

 ReflectiveMatcher(Host owner, Class type) {
  super(type);
 this.owner = owner;
 }
  /**
   * Runs on a site's first call. The key is always the last collected argument; the built handle
   * becomes the site's target, cast to the site type, so later calls skip this path, and the
   * current call is completed by spreading the collected arguments. rethrow lets checked
   * throwables pass without wrapping.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite,
      String name, MethodType type, Object[] args) {
    try {
      MethodHandle method = null;
      long key = ((Long) args[args.length - 1]).longValue();
      method = createHandle(lookup, callSite, name, type, key);
      callSite.setTarget(MethodHandles.explicitCastArguments(method, type));
      return method.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable e) {
       throw rethrow(e);
    }
 }

  /**
   * The initial target collects every call argument into an Object[] and binds lookup, site, name
   * and type in front, which matches invokeBootstrap's parameters and routes the first call there.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      MethodHandle boot = lookupBootstrap();
      boot = boot.asCollector(Object[].class, type.parameterCount());
      boot = MethodHandles.insertArguments(boot, 0, lookup, callSite, name, type);

      boot = MethodHandles.explicitCastArguments(boot, type);
      callSite.setTarget(boot);
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return callSite;
  }
  /**
   * Depth-first over superinterfaces; returns the first match found.
   */
  private static Method findMethodInHierarchy(Class type, String name, Class retntype,
      int paramCount, Class[] paramTypes) {
    Method m = findDeclaredMethod(type, name, retntype, paramCount, paramTypes);
    if (m != null) {
      return m;
    }
    Class[] ifaces = type.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        m = findMethodInHierarchy(ifaces[i], name, retntype, paramCount, paramTypes);
        if (m != null) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * The first character of the name picks the access kind: 0x00BA instance getter, 0x00EC static
   * getter, 0x0071 instance setter, 0x0058 static setter, otherwise a method found virtually
   * (0x00F8), statically (0x0059) or as special with the owner as caller.
   */
  private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
      String name, MethodType type, long key) {
    MethodHandle method = null;
    char mode = name.charAt(0);

    Method fallback = null;
    Field field = null;
 try {
      if (mode == 0x00BA) {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String fldName = field.getName();
        Class fldType = field.getType();
        method = lookup.findGetter(owner, fldName, fldType);
      } else if (mode == 0x00EC) {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String fldName = field.getName();
        Class fldType = field.getType();
        method = lookup.findStaticGetter(owner, fldName, fldType);
      } else if (mode == 0x0071) {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String fldName = field.getName();
        Class fldType = field.getType();
        method = lookup.findSetter(owner, fldName, fldType);
      } else if (mode == 0x0058) {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String fldName = field.getName();
        Class fldType = field.getType();
        method = lookup.findStaticSetter(owner, fldName, fldType);
      } else {
        fallback = resolveMethod(key);
        Class owner = fallback.getDeclaringClass();
        String name_ = fallback.getName();
        Class retnType = fallback.getReturnType();
        Class[] paramTypes = fallback.getParameterTypes();
        MethodType mType = MethodType.methodType(retnType, paramTypes);
        if (mode == 0x00F8) {
          method = lookup.findVirtual(owner, name_, mType);
        } else if (mode == 0x0059) {
          method = lookup.findStatic(owner, name_, mType);
       } else {
          method = lookup.findSpecial(owner, name_, mType, owner);
        }
      }
      // Adds an ignored long at the end so the handle accepts the trailing key every call passes,
      // e.g. a getter (Owner)T becomes (Owner, long)T.
      method = MethodHandles.dropArguments(method, type.parameterCount() - 1, new Class[]{long.class});
 } catch (Exception e) {
      // The message names whichever member was resolved before the failure, or " null " if
      // resolution itself failed.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ");
      sb.append(field != null ? (field.toString()) : (fallback != null ? fallback.toString() : " null ")).append(" : ");
      sb.append(e.toString());
      throw new RuntimeException(sb.toString());
    }
    return method;
  }

  @Override
  public ArrayList<Widget4> filter(Widget4 p) {
 // Items outside the matcher's type give null; for the remembered entry a non-null result from
 // super is replaced by a one-element list holding its name box.
 if (this.getType().isInstance(p)) {
      ArrayList<Widget4> alist = super.filter(p);
      if (alist != null && matched != null && matched.equals(p)) {
        return new ArrayList<Widget4>(
            Arrays.asList(new LabelWidget2[] {matched.getNameBox()}));
      }
      return alist;
    }
    return null;

  }

  /**
   * Only members declared on the type itself are searched; name, return type, parameter count and
   * every parameter type must match exactly, and the first hit in getDeclaredMethods order is
   * returned.
   */
  private static Method findDeclaredMethod(Class type, String name, Class retntype,
      int paramCount, Class[] paramTypes) {
    Method[] methods = type.getDeclaredMethods();
    for (Method method : methods) {


      if (!(method.getName().equals(name))) {
        continue;
      }
      if (!(method.getReturnType() == retntype)) {
        continue;
      }

      Class[] types = method.getParameterTypes();
      if (!(types.length == paramCount)) {
        continue;
      }
      boolean matched = true;
      for (int i = 0; i < paramCount; i++) {
        if (!(types[i] == paramTypes[i])) {
          matched = false;
          break;
        }
      }
      if (matched) {
        return method;
      }
    }
    return null;
  }

  @Override
  public boolean matches(ModuleEntry entry) {
 try {
    // The compared string comes from the linked call site with two fixed arguments; on equality
    // the entry is recorded for filter.
    if (entry.getModule().getSharedCache().equals(callSite(6719, 316144180468939L))) {
      matched = entry;
      return true;
    }
    return false;
        } catch (GameException e) {
        // GameException is rethrown as is; other exceptions are not caught here.
        throw passThrough(e);
        }
    }
    /**
     * A pending slot is loaded with Class.forName on its decoded text and replaced by the Class;
     * failures keep only the exception's text.
     */
    private static Class loadClass(long key) {
     int index = decodeEntry(key);
     Class clazz = null;
    if (resolved[index] instanceof String) {
      try {
        clazz = Class.forName(decodedNames[index]);
      } catch (Exception e) {
        throw new RuntimeException(e.toString());
      }
      resolved[index] = clazz;
    } else {
      clazz = (Class) resolved[index];
    }
    return clazz;
  }
/**
 * The unchecked cast to T lets any Throwable, checked ones included, leave without a throws
 * clause; the RuntimeException return type only lets callers write throw.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
 throw (T) t;
 }
/**
* An executable form of the bootstrap method.
*/
private static MethodHandle lookupBootstrap() {
// Cell 0 holds the handle or the error from building it, so every later call returns the same
// handle or throws the same error.
Linkage resolution = Linkage.cells.get(0);
if (resolution == null) {
 try {
  resolution = Linkage.keep(0,
  MethodHandles.lookup().findStatic(ReflectiveMatcher.class, "", bootstrapType()), null);
  } catch (
  ReflectiveOperationException e1) {
  resolution = Linkage.keep(0, null, Linkage.failure(e1));
  } catch (
  LinkageError e1) {
  resolution = Linkage.keep(0, null, e1);
  }
  }
  return (MethodHandle) resolution.get();
  }/**
 * The type of the bootstrap method.
 */
 private static MethodType bootstrapType() {
 Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class,
MethodType.class, Object[].class
 };
 return MethodType.methodType(Object.class, params);
 }
 /**
* An executable form of the call-site resolution method.
*/
 private static String callSite(int args1, long args2) {
// Cell 1 holds the call site. invokeExact needs exactly (int, long)String, which the declared
// parameters and cast provide, and errors from the target pass through Linkage.pass unwrapped.
Linkage resolution = Linkage.cells.get(1);
if (resolution == null) {
try {
resolution = Linkage.keep(1,
Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteType()),
null);
}catch ( LinkageError callSiteResolutionError) {
resolution = Linkage.keep(1, null, callSiteResolutionError);
}
}
try {
return (String) ((CallSite) resolution.get()).getTarget().invokeExact(args1, args2);
} catch (Throwable thunk) {
throw Linkage.pass(thunk);
}
}
/**
* An executable form of the call-site bootstrap.
*/
 private static MethodHandle siteBootstrap() {
// Cell 2 caches the handle used to build the call site in cell 1, with failures stored as
// LinkageError like cell 0.
Linkage metafactory = Linkage.cells.get(2);
if (metafactory == null) {
try {
metafactory = Linkage.keep(2,
MethodHandles.lookup().findStatic(ReflectiveMatcher.class, "", siteBootstrapType()), null);
} catch (
 ReflectiveOperationException e) {
metafactory = Linkage.keep(2, null, Linkage.failure(e));
}catch (
LinkageError errorGen){
metafactory = Linkage.keep(2, null, errorGen);
}
}
return (MethodHandle) metafactory.get();
}
/**
* The type of the call-site bootstrap.
*/
 private static MethodType siteBootstrapType() {
Class<?>[] siteParms =
{MethodHandles.Lookup.class, String.class, MethodType.class};
// Matches bootstrap's (Lookup, String, MethodType)CallSite signature.
return MethodType.methodType(CallSite.class, siteParms);
}
/**
 * The type of the call-site resolution method.
 */
 private static MethodType siteType() {
 // Must equal the types invokeExact uses in callSite, or Linkage.site rejects the site.
 Class<?>[] methodParms = {int.class, long.class};
 return MethodType.methodType(String.class, methodParms);
}
private static final class Linkage {
/**
* Stores bootstrapping information, keyed by cell index.
*/
 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
 final Object value;
 final LinkageError error;
 Linkage(Object value, LinkageError error) {
 this.value = value;
 this.error = error;
 }
 /**
 * Tabulate a constant bootstrap linkage.
 */
static Linkage keep( int cell,
Object value,
 LinkageError error) {
// compareAndSet installs only into an empty cell, so the first stored Linkage wins and racing
// callers all get that one back.
cells.compareAndSet(cell, null, new Linkage(value, error));
 return cells.get(cell);
 }
 /**
 * Returns the linked value, or throws the stored linkage error.
 */
 Object get() {
// A stored error is thrown again on every call, so a failed link is not retried.
if (error != null) {
throw error;
 } else {
return value;
}
 }
 /**
 * Invokes a bootstrap method and checks the call site it returns.
* <p>
*
* @param bootstrap
* the bootstrap method.
* @param arguments
* the bootstrap argument array.
* @return a call-site to dispatch.
*/
static Object site(MethodHandle bootstrap, Object... arguments) {
 try {
 // arguments[2] is the expected MethodType, and the site's target type must equal it exactly.
 Object site = bootstrap.invokeWithArguments(arguments);
 if (!(site instanceof CallSite)) {
 throw new ClassCastException();
}
if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
 }
return site;
}catch (Error er) {
throw er;
} catch (Throwable thr) {
 throw new BootstrapMethodError(thr);
 }
 }
 /**
 * Invokes a bootstrap method for a constant value.
 *
 * @param bootstrap
 * the bootstrap method.
 * @param arguments
 * the bootstrap argument array.
 * @return the constant value.
 */
 static Object constant(MethodHandle bootstrap, Object... arguments) {
 try {
 // The bootstrap must take at least two parameters with a Lookup first; arguments[2] is read as
 // the expected Class.
 if (bootstrap.type().parameterCount() < 2
|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
 throw new BootstrapMethodError();
 }
Class<?> type = (Class<?>) arguments[2];
// Passing the result through identity(type) with invoke casts or unboxes it to the expected type,
// so a mismatch is wrapped as BootstrapMethodError.
return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
 } catch (Error e) {
 throw e;
} catch (Throwable e) {
 throw new BootstrapMethodError(e);
 }
 }

 static LinkageError failure(ReflectiveOperationException ex) {
  LinkageError result;
 // A LinkageError cause is reused; otherwise the exception type picks IllegalAccessError,
 // NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError, with the cause set to the
 // original cause or the exception itself.
 if (ex.getCause() instanceof LinkageError) {
  result = (LinkageError) ex.getCause();
} else {
 result = new IncompatibleClassChangeError(ex.getMessage());
 if (ex instanceof IllegalAccessException) {
 result = new IllegalAccessError(ex.getMessage());
 }
 if (ex instanceof NoSuchMethodException) {
 result = new NoSuchMethodError(ex.getMessage());
 }
 if (ex instanceof NoSuchFieldException) {
 result = new NoSuchFieldError(ex.getMessage());
 }
 result.initCause(ex.getCause() == null ? ex : ex.getCause());
 }
 return result;
 }
 /**
  * Same unchecked-cast throw as rethrow, used by callSite to pass target errors through unchanged.
  */
 static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T) t;}
}}

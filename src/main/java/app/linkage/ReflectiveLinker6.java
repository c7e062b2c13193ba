/*
 * Reports a bean's size and items through two accessors built at construction, whose names come
 * from lazily linked method-handle call sites. Static helpers turn a long id into a table slot,
 * XOR-decode the encoded text stored there, and resolve it to a Class, Method or Field by
 * searching superclasses and interfaces, caching the result in the same slot. makeCallSite gives
 * out a MutableCallSite whose first call resolves the real member handle, installs it as the
 * site's new target and then runs it. CallSiteCell keeps each lazily built handle, or the
 * LinkageError from building it, in a fixed atomic slot so that every thread sees a single
 * outcome.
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
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveLinker6 extends DynamicLinker5 {

  /**
   * Instance initializers run after the superclass constructor, so the string lookup and
   * newVarargsFieldRef happen once per object; the lookup index and hash are passed as they stand
   * to the call site's target.
   */
  public MethodInvoker countAccessor =
      newVarargsFieldRef(lookupString0(4376, 312217123496154L), false, int.class, new Class[0]);

  /**
   * Uses the second string lookup slot, so its call site is linked separately from the one behind
   * countAccessor.
   */
  public MethodInvoker itemsAccessor =
      newVarargsFieldRef(lookupString1(4377, 312217123496154L), false, Collection.class, new Class[0]);

  public ReflectiveLinker6() {
    super(LinkConfig.COLLECTION);
  }

  @Override
  public int size(Object bean) {
    // The int result comes straight from the accessor, with no boxing in this method.
    return countAccessor.invokeInt(bean);
  }

  @Override
  public Collection items(Object bean) {
    // Unchecked cast: a value that is not a Collection fails here with ClassCastException.
    return (Collection) itemsAccessor.invokeAny(bean);
  }

  // Encoded descriptors, replaced by resolved classes, methods and fields once looked up
  private static final Object[] cache = new Object[5];
  /**
   * Parallel to cache: a non-null entry marks its slot as already decoded, and decryptString then
   * returns at once.
   */
  private static final String[] decoded = new String[5];

  static {
    // Must follow the two array declarations, since static initializers run in source order and
    // initTable writes into both arrays.
    initTable();
  }

  /**
   * Slot index is taken from bits 46 and up, and bits 42 to 47 choose one of 64 offsets. The low
   * 42 bits give six 7-bit key values, highest first, each reduced by the offset modulo 128 (for
   * example 3 minus 10 wraps to 121). The slot's text is XORed with the six keys in turn, and the
   * first zero key stops decoding, leaving the rest of the text as it was. The result goes into
   * decoded and the slot index is returned.
   */
  private static int decryptString(long id) {
    int typeId = (int) (id >>> 46);
    // Repeated calls for the same slot skip the work, and the early return also covers slots that
    // initTable filled in beforehand.
    if (decoded[typeId] != null) return typeId;
    Object tc = cache[typeId];
    // A slot already replaced by a resolved Class, Method or Field has nothing left to decode.
    if (!(tc instanceof String)) return typeId;
    String fs = (String) tc;
    int offset = 0;
    int keyHash = (int) ((id >>> 42) & 63);
    switch (keyHash) {
      case 0: offset = 14; break;
      case 1: offset = 6; break;
      case 2: offset = 18; break;
      case 3: offset = 19; break;
      case 4: offset = 10; break;
      case 5: offset = 40; break;
      case 6: offset = 44; break;
      case 7: offset = 1; break;
      case 8: offset = 60; break;
      case 9: offset = 0; break;
      case 10: offset = 9; break;
      case 11: offset = 33; break;
      case 12: offset = 28; break;
      case 13: offset = 37; break;
      case 14: offset = 34; break;
      case 15: offset = 42; break;
      case 16: offset = 41; break;
      case 17: offset = 2; break;
      case 18: offset = 4; break;
      case 19: offset = 45; break;
      case 20: offset = 43; break;
      case 21: offset = 3; break;
      case 22: offset = 57; break;
      case 23: offset = 26; break;
      case 24: offset = 36; break;
      case 25: offset = 47; break;
      case 26: offset = 20; break;
      case 27: offset = 50; break;
      case 28: offset = 30; break;
      case 29: offset = 53; break;
      case 30: offset = 31; break;
      case 31: offset = 35; break;
      case 32: offset = 22; break;
      case 33: offset = 54; break;
      case 34: offset = 27; break;
      case 35: offset = 23; break;
      case 36: offset = 7; break;
      case 37: offset = 11; break;
      case 38: offset = 15; break;
      case 39: offset = 55; break;
      case 40: offset = 62; break;
      case 41: offset = 8; break;
      case 42: offset = 13; break;
      case 43: offset = 32; break;
      case 44: offset = 24; break;
      case 45: offset = 48; break;
      case 46: offset = 5; break;
      case 47: offset = 58; break;
      case 48: offset = 29; break;
      case 49: offset = 61; break;
      case 50: offset = 52; break;
      case 51: offset = 12; break;
      case 52: offset = 21; break;
      case 53: offset = 59; break;
      case 54: offset = 17; break;
      case 55: offset = 39; break;
      case 56: offset = 25; break;
      case 57: offset = 51; break;
      case 58: offset = 16; break;
      case 59: offset = 38; break;
      case 60: offset = 46; break;
      case 61: offset = 63; break;
      case 62: offset = 49; break;
      default: offset = 56; break;
    }
    int[] k = new int[6];
    for (int i = 0; i < 6; i++) {
      int keyVal = (int) ((id >>> (7 * (5 - i))) & 0x7FL);
      int diff = keyVal - offset;
      // Keeps each key in the 0 to 127 range.
      if (diff < 0) diff += 128;
      k[i] = diff;
    }
    char[] chars = fs.toCharArray();
    int kLen = k.length;
    for (int idx = 0; idx < chars.length; idx++) {
      int keyByte = k[idx % kLen];
      // A zero key would leave the character unchanged, and here it also ends the loop for every
      // later character.
      if (keyByte == 0) break;
      chars[idx] ^= keyByte;
    }
    decoded[typeId] = new String(chars);
    return typeId;
  }

  /**
   * Loads the class named by the decoded text and caches the Class in place of the text, so later
   * calls return it straight from cache.
   */
  private static Class resolveClass58(long id) {
    Object ca = null;
    int cacheIndex = decryptString(id);
    Object tc = cache[cacheIndex];
    try {
      if (tc instanceof String) {
        ca = Class.forName(decoded[cacheIndex]);
        cache[cacheIndex] = ca;
        return (Class) ca;
      }
    } catch (Exception e) {
      // Only the exception's text is kept; the original exception is not attached as the cause.
      throw new RuntimeException(e.toString());
    }
    return (Class) tc;
  }

  /**
   * Decoded text is split by backspace characters into a base-36 class id, the method name, then
   * one base-36 type id per entry, each ending with a backspace. A cached Method is returned at
   * once.
   */
  private static Method resolveMethod62(long id) {
    int cacheIndex = decryptString(id);
    Object cached = cache[cacheIndex];
    if (!(cached instanceof String)) {
      return (Method) cached;
    }

    String data = decoded[cacheIndex];
    int pos = data.indexOf('\b');
    Class targetClass = resolveClass58(Long.parseLong(data.substring(0, pos), 36));

    int start = pos + 1;
    pos = data.indexOf('\b', start);
    String methodName = data.substring(start, pos);

    // Counts the separators after the one that ends the name, which equals the number of type
    // entries; for example, class, name, A and R give a count of 2.
    int paramCount = -1;
    int scanPos = pos;
    do {
      paramCount++;
      scanPos++;
    } while ((scanPos = data.indexOf('\b', scanPos)) > -1);

    // The last listed type is the return type, the ones before it are the parameters
    int paramTypeCount = paramCount - 1;
    Class[] paramTypes = new Class[paramTypeCount];
    Class retType = null;

    start = pos + 1;
    for (int tp = 0; tp < paramCount; tp++) {
      pos = data.indexOf('\b', start);
      String s = data.substring(start, pos);
      Class c = resolveClass58(Long.parseLong(s, 36));
      if (tp < paramTypeCount) {
        paramTypes[tp] = c;
      } else {
        retType = c;
      }
      start = pos + 1;
    }

    // First pass: declared methods of the class and each superclass, with exact return and
    // parameter types.
    Class current = targetClass;
    while (true) {
      Method m = findMethodIn(current, methodName, retType, paramTypeCount, paramTypes);
      if (m != null) {
        cache[cacheIndex] = m;
        return m;
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) {
        // The chain ran out before reaching java.lang.Object (as for an interface), so the walk
        // stops after resolving the class behind this fixed id.
        resolveClass58(222964507718930L);
        break;
      }
    }

    // Second pass: the interfaces of each class in the chain, each searched with its
    // superinterfaces.
    Class ifCurrent = targetClass;
    while (true) {
      Class[] ifaces = ifCurrent.getInterfaces();
      if (ifaces != null) {
        for (int i = 0; i < ifaces.length; i++) {
          Method m = findMethodRecursive(ifaces[i], methodName, retType, paramTypeCount, paramTypes);
          if (m != null) {
            cache[cacheIndex] = m;
            return m;
          }
        }
      }
      if (ifCurrent.getName().equals("java.lang.Object")) break;
      ifCurrent = ifCurrent.getSuperclass();
      if (ifCurrent == null) {
        // Here the walk goes on from the resolved class instead of stopping, so it ends only when
        // a class named java.lang.Object is reached.
        ifCurrent = resolveClass58(222964507718930L);
      }
    }

    // Reached only when both passes fail; the message lists the class, return type, name and
    // parameter types.
    StringBuffer errorMsg = new StringBuffer();
    errorMsg.append("NoSuchMethodException in ").append(targetClass.getName())
            .append(' ').append(retType.getName())
            .append(' ').append(methodName).append('(');
    int i = 0;
    while (i < paramTypeCount) {
      errorMsg.append(paramTypes[i].getName());
      i++;
      if (i < paramTypeCount) errorMsg.append(", ");
    }
    errorMsg.append(')');
    throw new RuntimeException(errorMsg.toString());
  }

  /**
   * Text holds the class id, field name and field type id separated by backspaces, and the type id
   * runs to the end with no trailing separator. At each level of the superclass chain the class's
   * own fields are searched first, then its interfaces with their superinterfaces.
   */
  private static Field resolveField62(long id) {
    int cacheIndex = decryptString(id);
    Object cached = cache[cacheIndex];
    if (!(cached instanceof String)) {
      return (Field) cached;
    }

    String data = decoded[cacheIndex];
    int pos = data.indexOf('\b');
    Class targetClass = resolveClass58(Long.parseLong(data.substring(0, pos), 36));

    int start = pos + 1;
    pos = data.indexOf('\b', start);
    String fieldName = data.substring(start, pos);
    // Field types must match exactly, so a field of a subtype or supertype is not accepted.
    Class fieldType = resolveClass58(Long.parseLong(data.substring(pos + 1), 36));

    Class current = targetClass;
    while (true) {
      Field f = findFieldIn(current, fieldName, fieldType);
      if (f != null) {
        cache[cacheIndex] = f;
        return f;
      }
      Class[] ifaces = current.getInterfaces();
      if (ifaces != null) {
        for (int i = 0; i < ifaces.length; i++) {
          Field ff = findFieldRecursive(ifaces[i], fieldName, fieldType);
          if (ff != null) {
            cache[cacheIndex] = ff;
            return ff;
          }
        }
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) {
        current = resolveClass58(222964507718930L);
      }
    }

    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchFieldException in ").append(targetClass.getName())
            .append(' ').append(fieldType.getName())
            .append(' ').append(fieldName);
    throw new RuntimeException(sb.toString());
  }

  /**
   * Slot 1 starts as the primitive int class with decoded text set beforehand, so decryptString
   * and resolveClass58 return it without loading anything. The other slots hold Strings, which
   * mark them as still to be decoded.
   */
  private static void initTable() {
    cache[0] = "";
    cache[1] = Integer.TYPE;
    decoded[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Chooses the member kind by the site name's first character. Q, K, b and J select instance
   * getter, instance setter, static getter and static setter, which are resolved as fields. '$'
   * selects virtual, 'v' selects static, and any other character selects a special call with the
   * declaring class as caller, all resolved as methods.
   */
  private static MethodHandle resolveHandle38(MethodHandles.Lookup lookup, MutableCallSite cs,
                                              String name, MethodType mt, long typeId) {
    char op = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      Class cls;
      String mName;
      MethodType mType;
      MethodHandle handle;
      // The first character of the site name selects the kind of member access
      if (op == 'Q' || op == 'K' || op == 'b' || op == 'J') {
        field = resolveField62(typeId);
        cls = field.getDeclaringClass();
        mName = field.getName();
        Class fld = field.getType();
        if (op == 'Q') {
          handle = lookup.findGetter(cls, mName, fld);
        } else if (op == 'K') {
          handle = lookup.findSetter(cls, mName, fld);
        } else if (op == 'b') {
          handle = lookup.findStaticGetter(cls, mName, fld);
        } else {
          handle = lookup.findStaticSetter(cls, mName, fld);
        }
      } else {
        method = resolveMethod62(typeId);
        cls = method.getDeclaringClass();
        mName = method.getName();
        mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (op == '$') {
          handle = lookup.findVirtual(cls, mName, mType);
        } else if (op == 'v') {
          handle = lookup.findStatic(cls, mName, mType);
        } else {
          handle = lookup.findSpecial(cls, mName, mType, cls);
        }
      }
      // Inserts an ignored long as the last parameter so that the handle accepts the trailing id
      // that each call site passes.
      return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, Long.TYPE);
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      // Names the member that failed to resolve, when there is one, next to the exception.
      sb.append(e.getClass().getName()).append(" : ")
              .append((Object) (field != null ? field.toString() :
                      method != null ? method.toString() : " null "))
              .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * Exact name and type match on declared fields only, so inherited fields are reached by the
   * callers' own walks.
   */
  private static Field findFieldIn(Class cls, String name, Class type) {
    Field[] fields = cls.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field f = fields[i];
      if (f.getName().equals(name)) {
        if (f.getType() == type) return f;
      }
    }
    return null;
  }

  /**
   * Parameters are compared by identity, in order; the first mismatch leaves j short of
   * paramCount, which rejects the method.
   */
  private static Method findMethodIn(Class cls, String name, Class retType, int paramCount,
                                     Class[] paramTypes) {
    Method[] methods = cls.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      if (m.getName().equals(name)) {
        if (m.getReturnType() == retType) {
          Class[] mPtypes = m.getParameterTypes();
          if (mPtypes.length == paramCount) {
            int j = 0;
            while (j < paramCount) {
              if (mPtypes[j] != paramTypes[j]) break;
              j++;
            }
            if (j == paramCount) return m;
          }
        }
      }
    }
    return null;
  }

  /**
   * Depth-first over the interface graph; the first match wins.
   */
  private static Field findFieldRecursive(Class cls, String name, Class type) {
    Field f = findFieldIn(cls, name, type);
    if (f != null) return f;
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        f = findFieldRecursive(ifaces[i], name, type);
        if (f != null) return f;
      }
    }
    return null;
  }

  /**
   * Same depth-first order as findFieldRecursive; shared superinterfaces may be searched more than
   * once.
   */
  private static Method findMethodRecursive(Class cls, String name, Class retType,
                                            int paramCount, Class[] paramTypes) {
    Method m = findMethodIn(cls, name, retType, paramCount, paramTypes);
    if (m != null) return m;
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        m = findMethodRecursive(ifaces[i], name, retType, paramCount, paramTypes);
        if (m != null) return m;
      }
    }
    return null;
  }

  /**
   * Takes the member id from the last argument. It installs the resolved handle, cast to the
   * site's type, as the new target, so later calls skip this method. It then runs the handle once
   * with the current arguments spread from the array.
   */
  private static Object invokeBootstrap9(MethodHandles.Lookup caller, MutableCallSite cs,
                                         String name, MethodType type, Object[] nameAndId) {
    try {
      MethodHandle mh = resolveHandle38(caller, cs, name, type, ((Long) nameAndId[nameAndId.length - 1]).longValue());
      cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
      return (Object) mh.asSpreader(Object[].class, nameAndId.length).invoke(nameAndId);
    } catch (Throwable t) {
      // Rethrows the original Throwable without wrapping it, which the generic cast in
      // rethrowUnchecked allows.
      throw rethrowUnchecked(t);
    }
  }

  /**
   * The initial target binds the caller, this site, the name and the type in front of the handle
   * from invokeBootstrapHandle, and collects the call's own arguments into an Object[]. The five
   * parameters of invokeBootstrapType match those of invokeBootstrap9.
   */
  private static CallSite makeCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite cs = new MutableCallSite(type);
    try {
      MethodHandle mh = MethodHandles.insertArguments(
          invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
          0, caller, cs, name, type);
      // Casts the bound handle to the exact type the site was created with, as setTarget requires.
      mh = MethodHandles.explicitCastArguments(mh, type);
      cs.setTarget(mh);
    } catch (Exception e) {
      throw new RuntimeException(" : " + name + " : " + type.toString(), e);
    }
    return (CallSite) cs;
  }

  /**
   * The unchecked cast lets a checked Throwable leave a method that declares none.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T) t;
  }

  private static final class CallSiteCell {
    /**
     * Slots 0 and 2 hold the string call sites, and slots 1 and 3 hold the two bootstrap handles.
     */
    static final AtomicReferenceArray<CallSiteCell> CELLS = new AtomicReferenceArray<CallSiteCell>(4);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell store(int i, Object value, LinkageError error) {
      // Only the first store for a slot takes effect, and every caller returns whatever is stored,
      // so racing threads share one result.
      CELLS.compareAndSet(i, null, new CallSiteCell(value, error));
      return (CallSiteCell) CELLS.get(i);
    }

    Object get() {
      if (error != null) {
        // A stored failure is thrown again on every access and never retried.
        throw error;
      }
      return value;
    }

    /**
     * Checks that the bootstrap result is a CallSite whose target type equals the MethodType
     * passed as the third argument. Errors pass through unchanged, and other throwables are
     * wrapped in BootstrapMethodError.
     */
    static Object linkSite(MethodHandle bsm, Object... args) {
      try {
        Object csObj = bsm.invokeWithArguments(args);
        if (!(csObj instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (((CallSite) csObj).getTarget().type().equals(args[2]) == false) {
          throw new WrongMethodTypeException();
        }
        return csObj;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Needs a bootstrap whose first parameter is a Lookup. The result is passed through an
     * identity handle of the class given as the third argument, which casts it or throws.
     */
    static Object linkConstant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2 ||
            bsm.type().parameterType(0).equals(MethodHandles.Lookup.class) == false) {
          throw new BootstrapMethodError();
        }
        Object value = bsm.invokeWithArguments(args);
        return MethodHandles.identity((Class) args[2]).invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Prefers a LinkageError found as the cause. Otherwise the last matching check sets the error
     * type, with IncompatibleClassChangeError when none matches.
     */
    static LinkageError linkFailure(ReflectiveOperationException e) {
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

    static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Links slot 0 on first use and then calls its target with exactly (int, long), as invokeExact
   * requires an exact match with stringSiteType.
   */
  private static String lookupString0(int index, long hash) {
    CallSiteCell cell = CallSiteCell.CELLS.get(0);
    if (cell == null) {
      try {
        Object callSite = CallSiteCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = CallSiteCell.store(0, callSite, null);
      } catch (LinkageError e) {
        // A failed link is stored as well, so every later lookup through this slot throws the same
        // error.
        cell = CallSiteCell.store(0, null, e);
      }
    }

    try {
      Object callSite = cell.get();
      MethodHandle target = ((CallSite) callSite).getTarget();
      return (String) target.invokeExact(index, hash);
    } catch (Throwable e) {
      throw CallSiteCell.passThrough(e);
    }
  }

  /**
   * Finds the static handle with the (Lookup, String, MethodType) to CallSite shape of
   * makeCallSite and keeps it, or its failure, in slot 1.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.CELLS.get(1);
    if (cell == null) {
      try {
        MethodHandle handle = MethodHandles.lookup()
            .findStatic(ReflectiveLinker6.class, "", bootstrapType());
        cell = CallSiteCell.store(1, handle, null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are mapped to the matching LinkageError before being stored.
        cell = CallSiteCell.store(1, null, CallSiteCell.linkFailure(e));
      } catch (LinkageError e) {
        cell = CallSiteCell.store(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] paramTypes = new Class[3];
    paramTypes[0] = MethodHandles.Lookup.class;
    paramTypes[1] = String.class;
    paramTypes[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  private static MethodType stringSiteType() {
    Class<?>[] paramTypes = new Class[2];
    paramTypes[0] = Integer.TYPE;
    paramTypes[1] = Long.TYPE;
    return MethodType.methodType(String.class, paramTypes);
  }

  /**
   * Same as lookupString0 but with its own slot 2, so the two lookups link separate call sites.
   */
  private static String lookupString1(int index, long hash) {
    CallSiteCell cell = CallSiteCell.CELLS.get(2);
    if (cell == null) {
      try {
        Object callSite = CallSiteCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = CallSiteCell.store(2, callSite, null);
      } catch (LinkageError e) {
        cell = CallSiteCell.store(2, null, e);
      }
    }

    try {
      Object callSite = cell.get();
      MethodHandle target = ((CallSite) callSite).getTarget();
      return (String) target.invokeExact(index, hash);
    } catch (Throwable e) {
      throw CallSiteCell.passThrough(e);
    }
  }

  /**
   * Finds the handle that makeCallSite binds into each new site's first target, kept in slot 3.
   */
  private static MethodHandle invokeBootstrapHandle() {
    CallSiteCell cell = CallSiteCell.CELLS.get(3);
    if (cell == null) {
      try {
        MethodHandle handle = MethodHandles.lookup()
            .findStatic(ReflectiveLinker6.class, "", invokeBootstrapType());
        cell = CallSiteCell.store(3, handle, null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteCell.store(3, null, CallSiteCell.linkFailure(e));
      } catch (LinkageError e) {
        cell = CallSiteCell.store(3, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType invokeBootstrapType() {
    Class<?>[] paramTypes = new Class[5];
    paramTypes[0] = MethodHandles.Lookup.class;
    paramTypes[1] = MutableCallSite.class;
    paramTypes[2] = String.class;
    paramTypes[3] = MethodType.class;
    paramTypes[4] = Object[].class;
    return MethodType.methodType(Object.class, paramTypes);
  }
}

/*
 * Resolves fields and methods at run time from compact encoded descriptors and binds them to
 * mutable call sites. A call site built by bootstrap first routes every call through invokeLinked,
 * which reads the trailing long argument and passes it to findHandle. findHandle picks the member
 * kind from the first character of the site's name, and resolveField or resolveMethod decode and
 * parse the matching slot. The static arrays resolved and encodedStrings are shared by slot index,
 * and each slot is decoded at most once before its parsed member is cached. CallSiteCell keeps the
 * first lookup result, or the first failure, for each bootstrap handle.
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

public class NativeLinker extends LinkBase {
  /**
   * Per-slot cache: holds the still-encoded String until resolution replaces it with a Class,
   * Field or Method (slot 1 starts as int.class).
   */
  private static final Object[] resolved;
  /**
   * Decoded text per slot, filled lazily by decodeIndex; a non-null entry means that slot is
   * already decoded.
   */
  private static final String[] encodedStrings = new String[5];
  static { resolved = new Object[5]; initStrings();
// The resolved array must be allocated before initStrings runs, because initStrings writes into
// it.
if (getStringTable() == null) setStringTable(new String[5]); }
  private static String[] stringTable;

  public static String[] getStringTable() {
    return stringTable;
  }

  public static void setStringTable(String[] stringTable) {
    NativeLinker.stringTable = stringTable;
  }

  private static String resolveString(int i, long k) {
    CallSiteCell callSiteCell;
    // Slot 0 of the shared cell array caches the call site used for string lookups, so the
    // bootstrap runs only on the first call.
    if ((callSiteCell = CallSiteCell.cells.get(0)) == null) {
      try {
        callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(
            resolveBootstrapHandle(), MethodHandles.lookup(), "", NativeLinker.stringType()), null);
      } catch (LinkageError linkageError) {
        // A linkage failure is cached too, so later calls rethrow the same error instead of
        // retrying the bootstrap.
        callSiteCell = CallSiteCell.keep(0, null, linkageError);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String shape, which stringType guarantees and
      // site checks.
      return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, k);
    } catch (Throwable throwable) {
      // Rethrows any Throwable as it is, including checked ones, without wrapping.
      throw CallSiteCell.pass(throwable);
    }
  }
  private static MethodHandle resolveBootstrapHandle() {
    CallSiteCell callSiteCell;
    // Slot 1 caches the bootstrap method handle; a failed lookup is kept as a LinkageError and
    // rethrown by get().
    if ((callSiteCell = CallSiteCell.cells.get(1)) == null) {
      MethodHandle methodHandle;
      try {
        methodHandle = MethodHandles.lookup().findStatic(NativeLinker.class,
            "", bootstrapType());
        callSiteCell = CallSiteCell.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        callSiteCell = CallSiteCell.keep(
            1, null, CallSiteCell.failure(e));
      } catch (LinkageError linkageError) {
        callSiteCell = CallSiteCell.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) callSiteCell.get();
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  private static final class CallSiteCell {
    /**
     * Three slots: 0 for the string call site, 1 for the bootstrap handle, 2 for the invokeLinked
     * handle.
     */
    static final AtomicReferenceArray<NativeLinker.CallSiteCell> cells;
    final Object value;
    final LinkageError error;
    static {
      cells = new AtomicReferenceArray<>(3);
    }
    CallSiteCell(Object value, LinkageError error) {
      this.value = value; this.error = error;
    }
    static NativeLinker.CallSiteCell keep(int c, Object val, LinkageError err) {
      // compareAndSet keeps only the first cell stored; a thread that loses the race gets the
      // winner's cell back, so all callers see one result.
      cells.compareAndSet(c, null,
          new NativeLinker.CallSiteCell(val, err));
      return cells.get(c);
    }
    Object get() {
      // A cached failure is thrown again on every access.
      if (error != null) throw error;
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        // args[2] is the requested MethodType; the bootstrap's site must have exactly that target
        // type.
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two parameters and start with a Lookup, or the call is
        // refused.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // Passing the bootstrap result through an identity handle for the class in args[2] casts
        // it to that type.
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is; otherwise the exception maps to the closest
      // LinkageError subclass, with IncompatibleClassChangeError as the fallback.
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError f = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
      f.initCause(e.getCause() == null ? e : e.getCause());
      return f;
    }
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      // Generic erasure lets this throw a checked exception without declaring it; the return type
      // only lets callers write throw.
      throw (T)e;
    }
  }
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }
  // Call-site bootstrap: the site is first bound to invokeLinked, which resolves the real target on its first call.
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    // A MutableCallSite is used so invokeLinked can later swap in the resolved member handle.
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      // asCollector packs every call argument into an Object[]; insertArguments pre-binds caller,
      // site, name and type; explicitCastArguments fits the result to the site's own type.
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveInvokeHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type), type));
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }
  private static MethodHandle resolveInvokeHandle() {
    CallSiteCell callSiteCell;
    // Slot 2 caches the invokeLinked handle in the same first-wins way as slot 1.
    if ((callSiteCell = CallSiteCell.cells.get(2)) == null) {
      MethodHandle methodHandle;
      try {
        methodHandle = MethodHandles.lookup().findStatic(NativeLinker.class,
            "", invokeType());
        callSiteCell = CallSiteCell.keep(2, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        callSiteCell = CallSiteCell.keep(
            2, null, CallSiteCell.failure(e));
      } catch (LinkageError linkageError) {
        callSiteCell = CallSiteCell.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) callSiteCell.get();
  }

  private static MethodType invokeType() {
    return MethodType.methodType(Object.class,
        MethodHandles.Lookup.class, MutableCallSite.class, String.class,
        MethodType.class, Object[].class);
  }

  private static MethodHandle findHandle(MethodHandles.Lookup caller,
        MutableCallSite callSite, String name, MethodType type, long index) {
    MethodHandle ret = null;
    // The first character of the site name selects the member kind: y, w, Ý and V are instance
    // getter, instance setter, static getter and static setter; B is virtual, Õ is static, and any
    // other character gives a special call on the declaring class.
    char op = name.charAt(0);
    Field f = null;
    Method m = null;
    try {
      if (op == 'y' || op == 'w' || op == 'Ý' || op == 'V') {
        f = resolveField(index);
        Class<?> clz = f.getDeclaringClass();
        String fieldName = f.getName();
        Class<?> valueType = f.getType();
        if (op == 'y') {
          ret = caller.findGetter(clz, fieldName, valueType);
        } else if (op == 'w') {
          ret = caller.findSetter(clz, fieldName, valueType);
        } else if (op == 'Ý') {
          ret = caller.findStaticGetter(clz, fieldName, valueType);
        } else {
          ret = caller.findStaticSetter(clz, fieldName, valueType);
        }
      } else {
        m = resolveMethod(index);
        Class<?> clz = m.getDeclaringClass();
        String methodName = m.getName();
        MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        if (op == 'B') {
          ret = caller.findVirtual(clz, methodName, mt);
        } else if (op == 'Õ') {
          ret = caller.findStatic(clz, methodName, mt);
        } else {
          ret = caller.findSpecial(clz, methodName, mt, clz);
        }
      }
      // The call site passes the descriptor index as its last argument, a long, so a long
      // parameter is added at that position to make the member handle match the site's type, where
      // it is ignored.
      return MethodHandles.dropArguments(ret, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      StringBuilder msg = new StringBuilder();
      // The message names the exception class, the field or method found so far (or " null" if
      // resolution itself failed), and the original exception text.
      msg.append(e.getClass().getName()).append(" : ").append(
          f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e
          .toString());
      throw new RuntimeException(msg.toString());
    }
  }
  private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
      MethodType type, Object[] args) {
    try {
      MethodHandle target = findHandle( caller,
          callSite, name, type, ((Long)args[args.length - 1]).longValue());
      // Relinking makes later calls go straight to the member handle; only this first call goes
      // through the Object[] path.
      callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
      // The current call still has to be finished, so the collected arguments are spread back onto
      // the new target.
      return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }
  private static Class resolveClass(long idx) {
    // decodeIndex makes sure encodedStrings holds the decoded class name before it is read.
    int index = (int) decodeIndex(idx);
    Object resolution = resolved[index];
    try {
      // A String entry means not yet loaded; after Class.forName the Class replaces it, so each
      // slot is loaded once.
      if (resolution instanceof String) {
        resolution = Class.forName( encodedStrings[index]);
        resolved[index] = resolution;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) resolution;
  }
  private static Field findDeclaredField(Class clz, String fName, Class fType) {
    Field[] flds = clz.getDeclaredFields();
    for (int i = 0; i < flds.length; i++) {
      Field f = flds[i];
      // Both name and exact type must match, so two fields with one name but different types are
      // told apart.
      if (f.getName().equals(fName) && f.getType() == fType) {
        return f;
      }
    }
    return null;
  }
  private static Field resolveField(long idx) {
    int index = (int) decodeIndex(idx);
    Object resolution = resolved[index];
    if (resolution instanceof String) {
      String s = encodedStrings[index];
      int start;
      // Field descriptors hold three parts split by character code 8: the class slot in base 36,
      // the field name, and the type slot in base 36 reaching to the end of the string.
      int nextComma = s.indexOf(8);
      // Parse the current class name field
      Class clz = resolveClass( Long.parseLong(s.substring(0, nextComma), 36));
      start = nextComma + 1;
      nextComma = s.indexOf(8, start);
      // Parse the current field name
      String fieldName = s.substring(start, nextComma);
      start = nextComma + 1;
      // Parse the current field type
      Class fieldType = resolveClass( Long.parseLong(s.substring(start), 36));
      Class fieldClass = clz;
      // Search order at each level: the class's own declared fields, then its interfaces depth
      // first, then the superclass, stopping after java.lang.Object.
      while (true) {
        Field f = findDeclaredField(fieldClass, fieldName, fieldType);
        if (f != null) {
          // The found Field replaces the encoded String, so later lookups skip parsing and
          // searching.
          resolved[index] = f;
          return f;
        }
        // Search super interfaces
        Class[] intfs;
        if ((intfs = fieldClass.getInterfaces()) != null) {
          for (int i = 0; i < intfs.length; i++) {
            Field f2 = resolveFieldInHierarchy(intfs[i], fieldName, fieldType);
            if (f2 != null) {
              resolved[index] = f2;
              return f2;
            }
          }
        }

        if (fieldClass.getName().equals("java.lang.Object")) break;
        if ((fieldClass = fieldClass.getSuperclass()) == null) fieldClass = resolveClass( 280197883349806L);
      }
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(clz.getName()).append(' ')
          .append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(sb.toString());
    }
    // Reached only when the slot already holds a resolved Field.
    return (Field) resolution;
  }
  private static Field resolveFieldInHierarchy(Class clz, String fName, Class fType) {
    Field f = findDeclaredField(clz, fName, fType);
    if (f != null) { return f; }

    //Search super interfaces
    Class[] intfs;
    if ((intfs = clz.getInterfaces()) != null) {
      for (int i = 0; i < intfs.length; i++ ) {
        Field f1 = resolveFieldInHierarchy(intfs[i], fName, fType);
        if( f1 != null) return f1;
      }
    }
    return null;
  }
  private static Method resolveMethodInHierarchy(Class clz, String mName, Class mType, int argLen,
  Class[] argTypes) {
    // Declared methods of this type are checked first, then its superinterfaces recursively, depth
    // first, returning the first match.
    Method m = findDeclaredMethod(clz, mName, mType, argLen, argTypes);
    if (m != null) { return m; }

    //Search super interfaces
    Class[] intfs;
    if ((intfs = clz.getInterfaces()) != null) {
      for (int i = 0; i < intfs.length; i++ ) {
        Method m1 = resolveMethodInHierarchy(intfs[ i], mName, mType, argLen, argTypes);
        if( m1 != null) return m1;
      }
    }
    return null; // Not found
  }
  private static Method findDeclaredMethod(Class clz, String mName, Class mType, int argLen,
      Class[] argTypes) {
    Method[] mths = clz.getDeclaredMethods();
    for (Method m : mths) {
      // The return type must be identical as well as the name, so overloads that differ only in
      // return type are told apart.
      if (!(m.getName().equals(mName) && m.getReturnType() == mType )) continue;
      Class[] argL = m.getParameterTypes();
      if (argL.length == argLen) {
        boolean match = true;
        for (int j = 0; j < argLen; j++) {
          // Parameter types are compared by identity, position by position; the first mismatch
          // rejects this candidate.
          if (argL[j] == argTypes[j]) {
            match = true;
          } else {
            match = false;
            break;
          }
        }
        if( match) return m;
      }
    }
    return null;
  }
  private static Method resolveMethod(long idx) {
    int index = (int) decodeIndex(idx );
    Object resolution = resolved[index];
    if (resolution instanceof String) {
      String s = encodedStrings[index];
      int start;
      // Method descriptors hold the class slot, the method name, then type slots in base 36, each
      // followed by character code 8; the last type slot is the return type.
      int nextComma = s.indexOf(8);
      // Parse the current class name field
      Class clz = resolveClass( Long.parseLong(s.substring(0, nextComma), 36));
      start = nextComma + 1;
      nextComma = s.indexOf(8, start);
      // Parse the current method name
      String methodName = s.substring(start, nextComma);
      start = nextComma + 1;
      // Parse arguments length
      int len = -1;
      int temp = nextComma;
      // Counts the separators after the name, one per type entry; for "C\bname\bA\bB\bR\b" the
      // loop ends with len 3, giving two argument types A and B and return type R.
      do {
        len++;
        temp++;
      } while ((temp = s.indexOf(8, temp)) > -1);
      // Holds only the argument types; with a single entry (a method with no arguments) the array
      // is empty.
      Class[] methodArgsTypes = new Class[ len - 1];
      Class methodType = null;
      temp = nextComma + 1; start = temp;
      for (int i = 0; i < len; i++) {
        start = s.indexOf(8, start);
        // After the loop, methodType is left holding the last entry parsed, the return type.
        methodType = resolveClass( Long.parseLong(s.substring(temp, start), 36));
        if (i < len - 1) {
          // The last item is the method return type
          methodArgsTypes[i] = methodType;
        }
        temp = start + 1; start = temp;
      }
      Class methodClass = clz;
      // The first pass walks only the class chain, checking declared methods up to
      // java.lang.Object.
      while (true) {
        Method m = findDeclaredMethod(methodClass, methodName, methodType, len - 1,
            methodArgsTypes);
        if (m != null) {
          resolved[index] = m;
          return m;
        }
        if (methodClass.getName().equals("java.lang.Object")) break;
        if ((methodClass = methodClass.getSuperclass()) == null) {
          resolveClass( 280197883349806L);
          break;
        }
      }
      // The second pass restarts at the descriptor's class and searches each class's interfaces on
      // the way up, so a declared method found in a class is preferred to one found in an
      // interface.
      methodClass = clz;
      while (true) { 
        // try to find the method in super interfaces
        Class[] intfs;
        if ((intfs = methodClass.getInterfaces()) != null) {
          for (int i = 0; i < intfs.length; i++ ) {
            Method m1 = resolveMethodInHierarchy(intfs[ i], methodName, methodType, len - 1,
                methodArgsTypes);
            if( m1 != null) {
              resolved[index] = m1;
              return m1;
            }
          }
        }
        if (methodClass.getName().equals("java.lang.Object")) break;
        if ((methodClass = methodClass.getSuperclass()) == null) methodClass = resolveClass( 280197883349806L);
      }
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(clz.getName()).append(' ')
          .append(methodType.getName()).append(' ').append(methodName).append('(');
      // Joins the argument type names with commas so the message reads like a method signature.
      for (int i = 0; i < len - 1;) {
        sb.append(methodArgsTypes[i].getName());
        if (++i < len - 1) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method) resolution;
  }
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T)t;
  }
  // The top bits of idx select the table slot; the lower bits give the key that decodes that slot's entry once.
  private static int decodeIndex(long idx) {
    // The top bits above bit 46 select the slot.
    int index = (int) (idx >>> 46);
    // A slot that has already been decoded is returned without further work.
    if (encodedStrings[index] != null) return index;
    Object resolution = resolved[index];
    // Slots that hold a preset or resolved object, such as slot 1, need no decoding.
    if (!(resolution instanceof String)) return index;
    // Six bits starting at bit 42 choose the base, a value between 0 and 63, taken from the table
    // below.
    int nextType = (int)((idx >>> 42) & 0x3F);
    int base = 0;
    switch(nextType) {
    case 0:base=59; break;
    case 1:base=5; break;
    case 2:base=32; break;
    case 3:base=18; break;
    case 4:base=1; break;
    case 5:base=10; break;
    case 6:base=13; break;
    case 7:base=35; break;
    case 8:base=17; break;
    case 9:base=0; break;
    case 10:base=20; break;
    case 11:base=14; break;
    case 12:base=34; break;
    case 13:base=50; break;
    case 14:base=11; break;
    case 15:base=52; break;
    case 16:base=43; break;
    case 17:base=16; break;
    case 18:base=53; break;
    case 19:base=19; break;
    case 20:base=40; break;
    case 21:base=55; break;
    case 22:base=22; break;
    case 23:base=25; break;
    case 24:base=36; break;
    case 25:base=4; break;
    case 26:base=60; break;
    case 27:base=3; break;
    case 28:base=24; break;
    case 29:base=31; break;
    case 30:base=26; break;
    case 31:base=28; break;
    case 32:base=51; break;
    case 33:base=30; break;
    case 34:base=61; break;
    case 35:base=44; break;
    case 36:base=38; break;
    case 37:base=63; break;
    case 38:base=48; break;
    case 39:base=15; break;
    case 40:base=46; break;
    case 41:base=9; break;
    case 42:base=47; break;
    case 43:base=58; break;
    case 44:base=62; break;
    case 45:base=42; break;
    case 46:base=56; break;
    case 47:base=45; break;
    case 48:base=29; break;
    case 49:base=21; break;
    case 50:base=39; break;
    case 51:base=8; break;
    case 52:base=23; break;
    case 53:base=57; break;
    case 54:base=54; break;
    case 55:base=33; break;
    case 56:base=7; break;
    case 57:base=27; break;
    case 58:base=49; break;
    case 59:base=2; break;
    case 60:base=37; break;
    case 61:base=41; break;
    case 62:base=6; break;
    default:base=12;
    }
    int[] key = new int[6];
    for (int i = 0; i < key.length; i++) {
      // Each key element is a 7-bit group of the low 42 bits minus the base, wrapped into 0 to 127
      // by adding 128 when negative.
      int shifter = (int) ((idx >>> (7 * ((key.length - 1) - i))) & 0x7f) - base;
      if (shifter < 0) shifter += 128;
      key[i] = shifter;
    }
    char[] array = ((String) resolution).toCharArray();
    for (int i = 0; i < array.length; i++) {
      int j = key[i % key.length];
      // A zero key element ends decoding early, so the characters after it keep their stored
      // values.
      if (j == 0) break;
      array[i] ^= j;
    }
    // Storing the result marks the slot as decoded for the check at the top of this method.
    encodedStrings[index] = new String(array);
    return index;
  }
  private static void initStrings() {
    resolved[0] = "";
    // Slot 1 is preset to a Class, so resolveClass returns it directly without decoding or
    // loading.
    resolved[1] = int.class; encodedStrings[1]="java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }
  private Invoker guard = newFieldRefOfType(resolveString(6155, 293267582133397L), false, int.class);

  public int guardedValue() {
    try {
      if (guard.isFailed())
        return 1;
      // A static field is read, so no receiver is passed.
      return guard.getInt(null);
    } catch ( GameException e) {
      throw e;
    }
  }
  public NativeLinker() {
    super(LinkConfig.NATIVE_LINKER);
  }
}

/*
 * Routes member accesses and calls through mutable call sites that link themselves on first use
 * from a packed long descriptor. createCallSite installs a first target that collects the
 * arguments into an array and hands them, with the lookup, site, name and type, to a bootstrap
 * handle. relinkAndInvoke then reads the descriptor from the last argument, builds the concrete
 * handle with createHandle, rebinds the site and makes the first call. Each descriptor maps to a
 * slot in the shared names and cache arrays: decodeIndex fills names[i] once, and resolveClass,
 * resolveField and resolveMethod replace the slot's cache entry with the resolved Class, Field or
 * Method. LinkageCell memoizes the bootstrap handles and the two call sites used by dispatch.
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

class CallLinker3 implements EventListener {

  final Config target;

  /**
   * Runs on the first call through a site built by createCallSite. The descriptor is always the
   * last argument, and after asCollector it arrives as a boxed Long, so it is unboxed here. The
   * concrete handle is cast to the site's exact type and installed, so later calls skip this
   * method. The current call is then made by spreading args back into positional arguments.
   */
  private static Object relinkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callsite,
      String name, MethodType type, Object[] args) {
    try {
      final long descriptor = ((Long) args[args.length - 1]).longValue();
      final MethodHandle target = createHandle(lookup, callsite, name, type, descriptor);
      callsite.setTarget(MethodHandles.explicitCastArguments(target, type));
      // The handle from createHandle still takes the trailing long and ignores it, so all of args,
      // descriptor included, is spread into it.
      return target.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable e) {
      // rethrow throws the target's own exception unchanged, checked or not, instead of wrapping
      // it.
      throw rethrow(e);
    }
  }

  /**
   * The first target has exactly the caller's type. Arguments are collected into an Object[] of
   * type.parameterCount() elements, and the first four bootstrap parameters are bound to this
   * lookup, site, name and type. explicitCastArguments bridges primitive and reference types
   * between the two.
   */
  private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    final MutableCallSite callsite = new MutableCallSite(type);

    try {
      final MethodHandle bootstrap = bootstrapHandle0();
      final MethodHandle relinker = bootstrap
          .asCollector(Object[].class, type.parameterCount());
      final MethodHandle adapted = MethodHandles
          .insertArguments(relinker, 0, lookup, callsite, name, type);
      final MethodHandle target = MethodHandles.explicitCastArguments(adapted, type);
      callsite.setTarget(target);
    } catch (Exception e) {
      // Any failure while wiring the site is wrapped, with the site name and type in the message.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }

    return callsite;
  }

  private static GameException unwrap(GameException e) {
    return e;
  }

  /**
   * Decoded descriptor strings by slot, filled lazily by decodeIndex; a non-null entry means the
   * slot needs no more decoding.
   */
  private static final String[] names = new String[6];

  /**
   * Per-slot state: an encoded String until the slot is resolved, then the Class, Field or Method
   * it names. An instanceof String check therefore tells whether a slot still needs resolving.
   */
  private static final Object[] cache = new Object[6];

  // The descriptor string holds the owner class id, the field name and the field type id,
  // separated by '\b'; class ids are written in base 36.
  private static Field resolveField(long desc) {
    int i = decodeIndex(desc);

    Object t = cache[i];
    if (t instanceof String) {
      String name = names[i];

      int s1 = name.indexOf('\b');
      // Example: a prefix "1z" parses in base 36 as 1*36 + 35 = 71, and that value is then
      // resolved as a class descriptor.
      long s2 = Long.parseLong(name.substring(0, s1), 36);
      Class owner = resolveClass(s2);
      int s3 = name.indexOf('\b', s1 + 1);
      String fieldName = name.substring(s1 + 1, s3);
      long s5 = Long.parseLong(name.substring(s3 + 1), 36);
      Class fieldType = resolveClass(s5);

      // Each class is searched in order: first its declared fields, then fields reached through
      // its interfaces (recursively), then its superclass. The walk ends once Object has been
      // checked.
      Field field = null;
      Class clazz = owner;
      do {
        if ((field = findDeclaredField(clazz, fieldName, fieldType)) != null) {
          cache[i] = t = field;
          return field;
        }

        Class[] ifcs = clazz.getInterfaces();
        if (ifcs != null) {
          for (int k = 0; k < ifcs.length; k++) {
            if ((field = findFieldInInterfaces(ifcs[k], fieldName, fieldType)) != null) {
              cache[i] = t = field;
              return field;
            }
          }
        }
        if (clazz.getName().equals("java.lang.Object"))break;

        clazz = clazz.getSuperclass();
        // Interfaces and primitives have no superclass; the walk then continues from the class
        // that the fixed descriptor resolves to.
        if (clazz == null) {
          clazz = resolveClass(215066286413794L);
        }
      }
      while (true);

      // Reached only when nothing matched up to Object; the message names the owner, the field
      // type and the field name.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
          .append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(sb.toString());
    }

    return (Field) t;
  }

  // The descriptor string holds the owner class id, the method name, the parameter type ids
  // and lastly the return type id, all separated by '\b'.
  private static Method resolveMethod(long desc) {
    int i = decodeIndex(desc);

    Object t = cache[i];
    if (t instanceof String) {
      String name = names[i];

      int s1 = name.indexOf('\b');
      long s2 = Long.parseLong(name.substring(0, s1), 36);
      Class owner = resolveClass(s2);
      int s3 = name.indexOf('\b', s1 + 1);
      String methodName = name.substring(s1 + 1, s3);
      // Counts the '\b'-separated type ids after the name. Each id, including the last, must be
      // followed by '\b', because the parsing loop below cuts every id at the next separator.
      // Example: "A\bB\bC\b" after s3 gives count 3, so A and B are the parameter types and C is
      // the return type.
      int count = -1, idx = s3;
      count++;
      idx++;
      while ((idx = name.indexOf('\b', idx)) > -1) {
        count++;
        idx++;
      }
      Class[] parameterTypes = new Class[count - 1];
      Class returnType = null;
      idx = s3 + 1;
      for (int i1 = 0; i1 < count; i1++) {
        int start = idx, end = idx = name.indexOf('\b', idx);
        String tmp = name.substring(start, end);
        long s5 = Long.parseLong(tmp, 36);
        // Every id is resolved into returnType, and the first count-1 ids are also stored as
        // parameters. After the loop, returnType holds the last id.
        returnType = resolveClass(s5);
        if (i1 < parameterTypes.length)parameterTypes[i1] = returnType;
        idx++;
      }
      // The first pass checks the declared methods of the owner and of each superclass up to
      // Object. Interfaces get a separate second pass, so a matching class method is found before
      // an interface method with the same signature.
      Method method = null;
      Class clazz = owner;
      do {
        if ((method = findDeclaredMethod(clazz, methodName, returnType, parameterTypes.length,
            parameterTypes)) != null) {
          cache[i] = t = method;
          return method;
        }
        if (clazz.getName().equals("java.lang.Object"))break;

        clazz = clazz.getSuperclass();
        // A chain that ends without reaching Object (for example, when the owner is an interface)
        // resolves and caches the fixed-descriptor class, then ends the class pass.
        if (clazz == null) {
          resolveClass(215066286413794L);
          break;
        }
      }
      while (true);

      clazz = owner;
      do {
        Class[] ifcs = clazz.getInterfaces();
        if (ifcs != null) {
          for (int k = 0; k < ifcs.length; k++) {
            if ((method = findMethodInInterfaces(ifcs[k], methodName, returnType,
                parameterTypes.length, parameterTypes)) != null) {
              cache[i] = t = method;
              return method;
            }
          }
        }
        if (clazz.getName().equals("java.lang.Object"))break;

        clazz = clazz.getSuperclass();
        // As in the field walk, a missing superclass continues the interface pass from the
        // fixed-descriptor class.
        if (clazz == null) {
          clazz = resolveClass(215066286413794L);
        }
      }
      while (true);

      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
          .append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int k = 0; k < parameterTypes.length; k++) {
        sb.append(parameterTypes[k].getName());
        if (k + 1 < parameterTypes.length)sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }

    return (Method) t;
  }

  // The first character of the call site name selects the kind of handle to build.
  private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callsite,
      String name, MethodType type, long desc) {
    Method method = null;
    Field field = null;
    // The first character of the site name decides whether the member is a field or a method and
    // what kind of handle is built.
    char op = name.charAt(0);
    try {
      MethodHandle target;
      // Field kinds: 'ñ' is an instance getter, 'ô' an instance setter, 'L' a static getter and
      // 'a' a static setter. Each handle is looked up by the resolved field's declaring class,
      // name and type.
      if (op == 'ñ' || op == 'ô' || op == 'L' || op == 'a') {
        field = resolveField(desc);

        Class clazz = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();

        if (op == 'ñ') {
          target = lookup.findGetter(clazz, fieldName, fieldType);
        } else if (op == 'ô') {
          target = lookup.findSetter(clazz, fieldName, fieldType);
        } else if (op == 'L') {
          target = lookup.findStaticGetter(clazz, fieldName, fieldType);
        } else {
          target = lookup.findStaticSetter(clazz, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(desc);

        Class clazz = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        // 'Þ' gives a virtual call and 'P' a static call. Any other leading character gives a
        // special (non-virtual) call, with the declaring class itself as the special caller.
        if (op == 'Þ') {
          target = lookup.findVirtual(clazz, methodName, mt);
        } else if (op == 'P') {
          target = lookup.findStatic(clazz, methodName, mt);
        } else {
          target = lookup.findSpecial(clazz, methodName, mt, clazz);
        }
      }

      // The site type carries the descriptor as a trailing long. One ignored long parameter is
      // appended at that position so the handle's arity matches the site.
      return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // Failures are reported with the exception class, the resolved member if resolution got that
      // far, and the original text; the exception is not chained as a cause.
      StringBuilder sb = new StringBuilder();
      sb
          .append(e.getClass().getName())
          .append(" : ")
          .append(
              field != null ? field.toString() : (method != null ? method.toString() : " null "))
          .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  static {
    initTables();
  }

  /**
   * Slots 1 and 2 are seeded with ready Class objects, so resolveClass returns them without
   * loading. Their names entries are also set, so decodeIndex skips them.
   */
  private static void initTables() {
    cache[0] = "";

    cache[1] = boolean.class;
    names[1] = "java/lang/Boolean";

    cache[2] = void.class;
    names[2] = "java/lang/Void";

    cache[3] = "";
    cache[4] = "";

    cache[5] = "";
  }

  // Decodes the encoded name in the descriptor's slot on first use; the XOR key is derived
  // from the low bits of the descriptor.
  private static int decodeIndex(long desc) {
    // The top 18 bits of the descriptor select the slot. A slot whose names entry is already set,
    // or whose cache no longer holds a String, is returned without decoding.
    int i = (int) (desc >>> 46);
    if (names[i] != null)return i;

    Object t = cache[i];
    if (!(t instanceof String))return i;

    int sp = 0;
    // The six bits starting at bit 42 pick a shift value sp from the fixed table below.
    switch ((int) ((desc >>> 42) & 0x3F)) {
    case 0:
      sp = 63;
      break;
    case 1:
      sp = 13;
      break;
    case 2:
      sp = 6;
      break;
    case 3:
      sp = 34;
      break;
    case 4:
      sp = 30;
      break;
    case 5:
      sp = 28;
      break;
    case 6:
      sp = 36;
      break;
    case 7:
      sp = 0;
      break;
    case 8:
      sp = 27;
      break;
    case 9:
      sp = 35;
      break;
    case 10:
      sp = 42;
      break;
    case 11:
      sp = 48;
      break;
    case 12:
      sp = 43;
      break;
    case 13:
      sp = 21;
      break;
    case 14:
      sp = 38;
      break;
    case 15:
      sp = 10;
      break;
    case 16:
      sp = 44;
      break;
    case 17:
      sp = 4;
      break;
    case 18:
      sp = 32;
      break;
    case 19:
      sp = 39;
      break;
    case 20:
      sp = 8;
      break;
    case 21:
      sp = 46;
      break;
    case 22:
      sp = 45;
      break;
    case 23:
      sp = 3;
      break;
    case 24:
      sp = 1;
      break;
    case 25:
      sp = 50;
      break;
    case 26:
      sp = 37;
      break;
    case 27:
      sp = 33;
      break;
    case 28:
      sp = 40;
      break;
    case 29:
      sp = 52;
      break;
    case 30:
      sp = 12;
      break;
    case 31:
      sp = 62;
      break;
    case 32:
      sp = 15;
      break;
    case 33:
      sp = 51;
      break;
    case 34:
      sp = 56;
      break;
    case 35:
      sp = 16;
      break;
    case 36:
      sp = 22;
      break;
    case 37:
      sp = 57;
      break;
    case 38:
      sp = 29;
      break;
    case 39:
      sp = 11;
      break;
    case 40:
      sp = 19;
      break;
    case 41:
      sp = 14;
      break;
    case 42:
      sp = 2;
      break;
    case 43:
      sp = 60;
      break;
    case 44:
      sp = 31;
      break;
    case 45:
      sp = 24;
      break;
    case 46:
      sp = 23;
      break;
    case 47:
      sp = 55;
      break;
    case 48:
      sp = 17;
      break;
    case 49:
      sp = 9;
      break;
    case 50:
      sp = 59;
      break;
    case 51:
      sp = 18;
      break;
    case 52:
      sp = 54;
      break;
    case 53:
      sp = 53;
      break;
    case 54:
      sp = 58;
      break;
    case 55:
      sp = 47;
      break;
    case 56:
      sp = 26;
      break;
    case 57:
      sp = 49;
      break;
    case 58:
      sp = 7;
      break;
    case 59:
      sp = 5;
      break;
    case 60:
      sp = 25;
      break;
    case 61:
      sp = 20;
      break;
    case 62:
      sp = 41;
      break;
    default:
      sp = 61;
      break;
    }

    int m = sp;

    // Six key values come from the low 42 bits, seven bits each, most significant first, and each
    // is reduced by sp modulo 128. Example: with sp = 13 and a 7-bit group of 5, tmp = 5 - 13 =
    // -8, which wraps to 120.
    int[] sm = new int[6];
    for (int k = 0; k < sm.length; k++) {
      int tmp = (int) ((desc >>> (7 * (5 - k))) & 0x7F) - m;
      if (tmp < 0)tmp = 128 + tmp;
      sm[k] = tmp;
    }
    char[] chars = ((String) t).toCharArray();
    // Characters are XORed cyclically with the six key values. A zero key value stops decoding,
    // and the rest of the string is kept as it is.
    for (int k = 0; k < chars.length; k++) {
      int sd = sm[k % sm.length];
      if (sd == 0)break;
      chars[k] = (char) (chars[k] ^ sd);
    }
    // Storing into names marks the slot as decoded, so later calls return at the first check.
    t = names[i] = new String(chars);

    return i;
  }

  /**
   * Matches name and exact type by identity (no subtype match) among the fields declared directly
   * on clazz, whatever their access. Returns null when no field matches.
   */
  private static Field findDeclaredField(Class clazz, String name, Class type) {
    Field fields[] = clazz.getDeclaredFields();
    for (Field f : fields) {
      if (f.getName().equals(name) && f.getType() == type) {
        return f;
      }
    }
    return null;
  }

  /**
   * Depth-first search of clazz, then of each superinterface in declaration order.
   */
  private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
    Field field = findDeclaredField(clazz, name, type);
    if (field != null)return field;

    Class[] ifcs = clazz.getInterfaces();
    if (ifcs != null) {
      for (int k = 0; k < ifcs.length; k++) {
        if ((field = findFieldInInterfaces(ifcs[k], name, type)) != null)return field;
      }
    }
    return null;
  }

  /**
   * Matches the name, the exact return type and every parameter type by identity. The parameter
   * count is compared first, so types is never read past count.
   */
  private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int count,
      Class[] types) {
    for (Method m : clazz.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        if (m.getReturnType() == returnType) {
          Class[] parameterTypes = m.getParameterTypes();
          if (parameterTypes.length == count) {
            boolean f = true;
            for (int k = 0; k < count; k++) {
              if ((parameterTypes[k] != types[k])) {
                f = false;
                break;
              }
            }
            if (f)return m;
          }
        }
      }
    }
    return null;
  }

  /**
   * Depth-first search for the method, first on clazz and then through each superinterface in
   * declaration order.
   */
  private static Method findMethodInInterfaces(Class clazz, String name, Class returnType,
      int count, Class[] types) {
    Method m = findDeclaredMethod(clazz, name, returnType, count, types);
    if (m != null)return m;

    Class[] ifcs = clazz.getInterfaces();
    if (ifcs != null) {
      for (int k = 0; k < ifcs.length; k++) {
        if ((m = findMethodInInterfaces(ifcs[k], name, returnType, count, types)) != null) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * On first use, loads the decoded name with Class.forName and caches the Class in the slot. A
   * load failure becomes a RuntimeException that carries only the original's text.
   */
  private static Class resolveClass(long desc) {
    Class c = null;
    int i = decodeIndex(desc);

    Object t = cache[i];
    try {
      if (t instanceof String) {
        String name = names[i];
        c = Class.forName(name);

        cache[i] = t = c;
        return c;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    c = (Class) t;
    return c;
  }

  CallLinker3(Config config) {
    target = config;
  }

  @Override
  public void dispatch(int first, int second, int third) {
    try {
      if (third != 0)return;
      if (invokeSite0(318902071524476L))return;
    } catch (GameException e) {
      throw unwrap(e);
    }
    invokeSite1(355478230408319L);
  }

  /**
   * Memo of a one-time linkage result: either a value or the LinkageError raised while producing
   * it. Cell 0 holds the relink bootstrap, cell 2 the call-site bootstrap, and cells 1 and 3 the
   * two dispatch sites.
   */
  private static final class LinkageCell {

    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);

    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first writer wins: compareAndSet fills only an empty cell, and the cell is read back so
     * that racing threads all use the same result or the same error.
     */
    static LinkageCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored failure is thrown again on every access, so a failed link keeps failing the same
      // way.
      if (error != null)throw error;
      return value;
    }

    /**
     * Invokes a call-site bootstrap and requires a CallSite whose target type equals args[2].
     * Errors pass through unchanged; any other throwable becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite))throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)throw new BootstrapMethodError();
        Class expected = (Class) args[2];
        MethodHandle identity = MethodHandles.identity(expected);
        Object value = bootstrap.invokeWithArguments(args);
        return identity.invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise access, missing-method and missing-field failures get their own error type and
     * anything else an IncompatibleClassChangeError, with the cause (or the exception itself)
     * attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Throws t unchanged, checked or not; the RuntimeException return type only lets callers write
     * throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

  }

  /**
   * Same unchecked rethrow as LinkageCell.pass, used by relinkAndInvoke.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T) e;
  }

  private static MethodHandle bootstrapHandle0() {
    // Looks up the relink bootstrap once and memoizes it, or its lookup failure, in cell 0. Its
    // type from bootstrapType0 is the four bound arguments plus the collected Object[].
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup()
            .findStatic(CallLinker3.class, "", bootstrapType0());
        cell = LinkageCell.keep(0, bootstrap, null);
      } catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(0, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(0, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType0() {
    return MethodType.methodType(Object.class, new Class<?>[] {
        MethodHandles.Lookup.class,
        MutableCallSite.class,
        String.class,
        MethodType.class,
        Object[].class });
  }

  private static boolean invokeSite0(long descriptor) {
    // Links the boolean(long) site once through bootstrapHandle1 into cell 1, then calls it with
    // the descriptor. The cast to boolean makes the invokeExact call type match the site type
    // exactly.
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        CallSite site = (CallSite) LinkageCell.site(
            bootstrapHandle1(), MethodHandles.lookup(), "", invokeSite0Type());
        cell = LinkageCell.keep(1, site, null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(1, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(descriptor);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle1() {
    // Memoized in cell 2 and shared by both dispatch sites. Its type (Lookup, String, MethodType)
    // returning CallSite is what LinkageCell.site invokes.
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup()
            .findStatic(CallLinker3.class, "", bootstrapType1());
        cell = LinkageCell.keep(2, bootstrap, null);
      } catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(2, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType1() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class });
  }

  private static MethodType invokeSite0Type() {
    return MethodType
        .methodType(boolean.class, new Class<?>[] { long.class });
  }

  private static void invokeSite1(long descriptor) {
    // Same as invokeSite0 for the void(long) site, memoized in cell 3; throwables propagate
    // unwrapped.
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        CallSite site = (CallSite) LinkageCell.site(
            bootstrapHandle1(), MethodHandles.lookup(), "", invokeSite1Type());
        cell = LinkageCell.keep(3, site, null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(3, null, e);
      }
    }
    try {
      ((CallSite) cell.get()).getTarget().invokeExact(descriptor);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static MethodType invokeSite1Type() {
    return MethodType
        .methodType(void.class, new Class<?>[] { long.class });
  }

}

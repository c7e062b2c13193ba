/*
 * Links call sites to fields and methods found by reflection from packed long keys, and handles
 * tick events by queuing a session. A key's high bits select a slot shared by strings and cache;
 * decodeEntry turns the slot's encoded text into a descriptor, and findClass, findField or
 * findMethod parse it, search the class hierarchy and replace the cached text with the resolved
 * object. bootstrap gives each call site a first target that runs linkAndInvoke, which builds a
 * handle through often, retargets the site and completes the call. LinkCell keeps lazily made
 * handles and call sites in three shared slots, storing failures so they repeat.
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

class ReflectiveLinker30 implements EventListener {
  /**
   * strings and cache are parallel slots indexed by key >>> 46; a strings slot gets decoded
   * descriptor text once decodeEntry runs, while a cache slot holds the encoded String until a
   * find method replaces it with the resolved object. Every key's index must be below 5.
   */
  private static final String[] strings = new String[5];
  private static final Object[] cache;
  final Context notifier;
  final SyncRecord session;
  final ChartView host;
  static {
    // Fills the slots before any lookup can run.
    cache = new Object[5];
    initStrings();
  }

  /**
   * Creates a call site whose first target runs the cell 0 handle with lookup, the site, name and
   * type bound in front and the call's own arguments collected into an Object[];
   * explicitCastArguments fits that generic handle to the site's exact type. Failures carry name
   * and type in the message.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  /**
   * The last argument is the boxed long key. The resolved handle replaces the site's target, so
   * later calls skip this path, and this first call is completed by spreading the collected
   * arguments into it. rethrow passes any Throwable on unchanged, checked ones included.
   */
  private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
    try {
      MethodHandle handle = often(lookup, callSite, name, type, ((Long) arguments[arguments.length - 1]).longValue());
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Returns the cached Class once resolved; on first use the decoded slot text is loaded with
   * Class.forName and stored in place of the encoded String. Lookup failures become a
   * RuntimeException carrying only the original exception's text.
   */
  private static Class<?> findClass(long key) {
    int index = decodeEntry(key);
    Object cached = cache[index];
    Class<?> type;
    try {
      if (cached instanceof String) {
        type = Class.forName(strings[index]);
        cache[index] = type;
        return type;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    type = (Class<?>) cached;
    return type;
  }

  /**
   * Resolves a field descriptor once and caches the Field in its slot.
   */
  private static Field findField(long key) {
    int index = decodeEntry(key);
    Object cached = cache[index];
    if (cached instanceof String) {
      // owner class key, field name and type key, separated by '\b'; class keys are base 36
      String entry = strings[index];
      // 8 is '\b'. Example: "a\bcount\bb" gives owner key 10, name "count" and type key 11.
      int separator = entry.indexOf(8);
      Class<?> owner = findClass(Long.parseLong(entry.substring(0, separator), 36));
      int start = separator + 1;
      separator = entry.indexOf(8, start);
      String name = entry.substring(start, separator);
      start = separator + 1;
      Class<?> fieldType = findClass(Long.parseLong(entry.substring(start), 36));
      // Search order per class: its declared fields, then fields reachable through its interfaces
      // and their superinterfaces, then its superclass; the walk stops after java.lang.Object.
      // Types match by identity, so a subclass of the type does not match.
      Class<?> current = owner;
      while (true) {
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null) {
          cache[index] = field;
          return field;
        }
        Class<?>[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findInterfaceField(interfaces[i], name, fieldType);
            if (inherited != null) {
              cache[index] = inherited;
              return inherited;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        // getSuperclass returns null for interfaces and primitives; the walk then continues from
        // the class stored under a fixed key.
        if (current == null) {
          current = findClass(243420530945023L);
        }
      }
      StringBuffer message = new StringBuffer();
      message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
      throw new RuntimeException(message.toString());
    }
    return (Field) cached;
  }

  /**
   * Slot 1 starts already resolved, with its decoded name preset, so decodeEntry and findClass
   * return it without work; the other slots start as Strings.
   */
  private static void initStrings() {
    cache[0] = ""; cache[1] = Integer.TYPE; strings[1] = "java/lang/Integer"; cache[2] = ""; cache[3] = ""; cache[4] = "";
  }

  /**
   * The first character of name selects the member kind; field kinds resolve through findField and
   * method kinds through findMethod, and access is checked against the caller's lookup.
   */
  private static MethodHandle often(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
    char kind = name.charAt(0);
    MethodHandle handle = null;
    Field field = null;
    Method method = null;
    try {
      // 's' getter, 'x' setter, 'h' static getter, 'z' static setter; 'j' virtual, 'Y' static, others special
      if ((kind == 's') || (kind == 'x') || (kind == 'h') || (kind == 'z')) {
        field = findField(key);
        Class<?> owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class<?> fieldType = field.getType();
        if (kind == 's') {
          handle = lookup.findGetter(owner, memberName, fieldType);
        } else if (kind == 'x') {
          handle = lookup.findSetter(owner, memberName, fieldType);
        } else if (kind == 'h') {
          handle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, memberName, fieldType);
        }
      } else {
        method = findMethod(key);
        Class<?> owner = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'j') {
          handle = lookup.findVirtual(owner, memberName, methodType);
        } else if (kind == 'Y') {
          handle = lookup.findStatic(owner, memberName, methodType);
        } else {
          // Any kind other than 'j' and 'Y' takes this path, with owner as the special caller.
          handle = lookup.findSpecial(owner, memberName, methodType, owner);
        }
      }
      // The site type ends with the long key, which the member does not take, so a long parameter
      // is dropped at that last position. Example: site (Foo, int, long)String over virtual
      // Foo.m(int) gets handle (Foo, int)String, widened to (Foo, int, long)String.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    } catch (Exception e) {
      // The message names whichever member was resolved before the failure, or " null " if neither
      // was.
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /**
   * Lazily finds a static handle of type bootstrapInvokeType, the shape of linkAndInvoke, and
   * keeps it in cell 0; a lookup failure is stored as a LinkageError and rethrown by get on each
   * later call.
   */
  private static MethodHandle bootstrapInvokeHandle() {
    LinkCell linked = LinkCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkCell.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker30.class, "", bootstrapInvokeType()), null);
      } catch (ReflectiveOperationException e) {
        linked = LinkCell.keep(0, null, LinkCell.failure(e));
      } catch (LinkageError e) {
        linked = LinkCell.keep(0, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInvokeType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  /**
   * Type of the site built by invokeSite: (int, long) returning String.
   */
  private static MethodType invokeSiteType() {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }

  private static MethodType bootstrapSiteType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  /**
   * Builds cell 1's call site once by running the cell 2 handle with this class's lookup, then
   * calls the site's current target with index and key and returns its String. Throwables
   * propagate unchanged through pass.
   */
  private static String invokeSite(int index, long key) {
    LinkCell linked = LinkCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkCell.keep(1, LinkCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", invokeSiteType()), null);
      } catch (LinkageError e) {
        linked = LinkCell.keep(1, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
    }
  }

  /**
   * Same lazy scheme as bootstrapInvokeHandle, for a handle shaped like bootstrap, kept in cell 2.
   */
  private static MethodHandle bootstrapSiteHandle() {
    LinkCell linked = LinkCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker30.class, "", bootstrapSiteType()), null);
      } catch (ReflectiveOperationException e) {
        linked = LinkCell.keep(2, null, LinkCell.failure(e));
      } catch (LinkageError e) {
        linked = LinkCell.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Resolves a method descriptor once and caches the Method in its slot.
   */
  private static Method findMethod(long key) {
    int index = decodeEntry(key);
    Object cached = cache[index];
    if (cached instanceof String) {
      // owner class key, method name, parameter type keys and return type key, separated by '\b'
      String entry = strings[index];
      int separator = entry.indexOf(8);
      Class<?> owner = findClass(Long.parseLong(entry.substring(0, separator), 36));
      int start = separator + 1;
      separator = entry.indexOf(8, start);
      String name = entry.substring(start, separator);
      // Counts type keys, each of which, the last included, ends with '\b'. Example:
      // "o\bm\bp\bq\br\b" yields typeCount 3, so p and q are parameter keys and r is the return
      // type.
      int typeCount = -1;
      int position = separator;
      do {
        typeCount++;
        position++;
      } while ((position = entry.indexOf(8, position)) > -1);
      int parameterCount = typeCount - 1;
      Class<?>[] parameterTypes = new Class<?>[parameterCount];
      Class<?> returnType = null;
      start = separator + 1;
      // returnType is overwritten on each pass, so after the loop it holds the last key's class.
      for (int i = 0; i < typeCount; i++) {
        int end = entry.indexOf(8, start);
        returnType = findClass(Long.parseLong(entry.substring(start, end), 36));
        if (i < parameterCount) {
          parameterTypes[i] = returnType;
        }
        start = end + 1;
      }
      // First pass checks declared methods up the superclass chain only; a null superclass ends
      // this pass.
      Class<?> current = owner;
      while (true) {
        Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
          cache[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          current = findClass(243420530945023L);
          break;
        }
      }
      // Second pass checks each chain class's interfaces and their superinterfaces, so a method
      // found in the first pass wins over an interface method with the same signature.
      current = owner;
      while (true) {
        Class<?>[] interfaces;
        if ((interfaces = current.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (method != null) {
              cache[index] = method;
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          current = findClass(243420530945023L);
        }
      }
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      int i = 0;
      while (i < parameterCount) {
        message.append(parameterTypes[i].getName());
        if (++i < parameterCount) {
          message.append(", ");
        }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    return (Method) cached;
  }

  private static Exception passThrough(Exception exception) {
    return exception;
  }

  /**
   * Depth-first: the type's own declared fields, then each superinterface in getInterfaces order;
   * null if none match.
   */
  private static Field findInterfaceField(Class<?> type, String name, Class<?> fieldType) {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null) {
      return field;
    }
    Class<?>[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Field inherited = findInterfaceField(interfaces[i], name, fieldType);
        if (inherited != null) {
          return inherited;
        }
      }
    }
    return null;
  }

  /**
   * Same depth-first order as findInterfaceField, applied to methods.
   */
  private static Method findInterfaceMethod(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
    Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }
    Class<?>[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method inherited = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (inherited != null) {
          return inherited;
        }
      }
    }
    return null;
  }

  /**
   * Matches name, return type and every parameter type by class identity, with no assignability or
   * boxing; the first match in getDeclaredMethods order wins.
   */
  private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
    Method[] methods = type.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if ((method.getName().equals(name)) && (method.getReturnType() == returnType)) {
        Class<?>[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length == parameterCount) {
          int j = 0;
          while (true) {
            if (j >= parameterCount) {
              return method;
            }
            if (declaredTypes[j] != parameterTypes[j]) {
              break;
            }
            j++;
          }
        }
      }
    }
    return null;
  }

  // Decodes the string stored at the key's index once, using a mask taken from the key's bits.
  private static int decodeEntry(long key) {
    // The top 18 bits give the slot index. Slots already decoded, or already holding a resolved
    // object, are returned as they are.
    int index = (int) (key >>> 46);
    if (strings[index] != null) {
      return index;
    }
    Object cached = cache[index];
    if (!(cached instanceof String)) {
      return index;
    }
    int offset;
    // Bits 42 to 47 pick one of 64 offsets from this table.
    switch ((int) (key >>> 42 & 0x3F)) {
    case 0:
      offset = 38;
      break;
    case 1:
      offset = 52;
      break;
    case 2:
      offset = 51;
      break;
    case 3:
      offset = 24;
      break;
    case 4:
      offset = 22;
      break;
    case 5:
      offset = 35;
      break;
    case 6:
      offset = 40;
      break;
    case 7:
      offset = 32;
      break;
    case 8:
      offset = 57;
      break;
    case 9:
      offset = 31;
      break;
    case 10:
      offset = 3;
      break;
    case 11:
      offset = 44;
      break;
    case 12:
      offset = 9;
      break;
    case 13:
      offset = 18;
      break;
    case 14:
      offset = 30;
      break;
    case 15:
      offset = 56;
      break;
    case 16:
      offset = 34;
      break;
    case 17:
      offset = 10;
      break;
    case 18:
      offset = 25;
      break;
    case 19:
      offset = 36;
      break;
    case 20:
      offset = 14;
      break;
    case 21:
      offset = 49;
      break;
    case 22:
      offset = 2;
      break;
    case 23:
      offset = 23;
      break;
    case 24:
      offset = 60;
      break;
    case 25:
      offset = 63;
      break;
    case 26:
      offset = 43;
      break;
    case 27:
      offset = 48;
      break;
    case 28:
      offset = 62;
      break;
    case 29:
      offset = 29;
      break;
    case 30:
      offset = 15;
      break;
    case 31:
      offset = 19;
      break;
    case 32:
      offset = 47;
      break;
    case 33:
      offset = 61;
      break;
    case 34:
      offset = 0;
      break;
    case 35:
      offset = 59;
      break;
    case 36:
      offset = 45;
      break;
    case 37:
      offset = 13;
      break;
    case 38:
      offset = 33;
      break;
    case 39:
      offset = 1;
      break;
    case 40:
      offset = 46;
      break;
    case 41:
      offset = 54;
      break;
    case 42:
      offset = 58;
      break;
    case 43:
      offset = 27;
      break;
    case 44:
      offset = 5;
      break;
    case 45:
      offset = 55;
      break;
    case 46:
      offset = 53;
      break;
    case 47:
      offset = 42;
      break;
    case 48:
      offset = 11;
      break;
    case 49:
      offset = 17;
      break;
    case 50:
      offset = 39;
      break;
    case 51:
      offset = 8;
      break;
    case 52:
      offset = 6;
      break;
    case 53:
      offset = 37;
      break;
    case 54:
      offset = 26;
      break;
    case 55:
      offset = 50;
      break;
    case 56:
      offset = 12;
      break;
    case 57:
      offset = 28;
      break;
    case 58:
      offset = 7;
      break;
    case 59:
      offset = 41;
      break;
    case 60:
      offset = 16;
      break;
    case 61:
      offset = 20;
      break;
    case 62:
      offset = 21;
      break;
    default:
      offset = 4;
      break;
    }
    // Six 7-bit groups, from bits 35 down to 0, each become (group - offset) mod 128. Example with
    // offset 38: group 10 gives 10 - 38 + 128 = 100, and group 50 gives 12.
    int[] mask = new int[6];
    for (int i = 0; i < 6; i++) {
      int value = (int) (key >>> 7 * (5 - i) & 0x7F) - offset;
      if (value < 0) {
        value += 128;
      }
      mask[i] = value;
    }
    char[] chars = ((String) cached).toCharArray();
    // Characters are XORed with the mask values in turn, repeating every six; a zero mask value
    // stops the loop and leaves the remaining characters unchanged.
    for (int i = 0; i < chars.length; i++) {
      int value = mask[(i % mask.length)];
      if (value == 0) {
        break;
      }
      chars[i] = ((char) (chars[i] ^ value));
    }
    // Storing the result here makes later calls for this index return early.
    strings[index] = new String(chars);
    return index;
  }

  /**
   * Queues the session for processing unless the queue is busy or the session stays disabled; the
   * coordinates are not read.
   */
  @Override
  public void tick(int x, int y, int z) {
    try {
      // Skips the tick when the queue already holds 10 or more entries.
      if (AppContext2.instance.getQueue().size() >= 10) {
        return;
      }
      // A disabled session gets one ticker step and a 200 ms pause before being checked again; if
      // it is still disabled a message is reported and nothing is queued.
      if (!session.isEnabled()) {
        AppContext2.instance.getWorld().scheduler.getTicker().tick(0, 0, 0);
        try {
          Thread.sleep(200L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      if (!session.isEnabled()) {
        notifier.report(invokeSite(5307, 338050996998512L));
        return;
      }
      // An enabled session is marked dirty and the context refreshed, then the session is
      // registered with the queue before being activated.
      session.setDirty(true);
      AppContext2.instance.refresh();
      AppContext2.instance.getQueue().register(session);
      AppContext2.instance.getQueue().activate(session);
    } catch (GameException e) {
      // GameException is rethrown unchanged.
      throw (GameException) passThrough(e);
    }
  }

  ReflectiveLinker30(ChartView host, SyncRecord session, Context notifier) {
    this.host = host;
    this.session = session;
    this.notifier = notifier;
  }

  /**
   * First declared field with this name whose type is exactly fieldType, else null.
   */
  private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
    Field[] fields = type.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if ((field.getName().equals(name)) && (field.getType() == fieldType)) {
        return field;
      }
    }
    return null;
  }

  /**
   * Throws the given Throwable as is; the generic cast lets checked exceptions pass undeclared,
   * and the return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Per-slot lazy result holder: a value, or the LinkageError met while making it.
   */
  private static final class LinkCell {
    /**
     * Slot 0 holds the invoke handle, 1 the (int, long) call site, 2 the bootstrap-shaped handle.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Rethrows the stored error on each call, so a failed link fails the same way every time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs a bootstrap handle and checks that it yields a CallSite whose target type equals
     * arguments[2], the requested type; Errors pass as they are and other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }

    /**
     * compareAndSet keeps the first cell stored for a slot, so when threads race each caller gets
     * that winner rather than its own result.
     */
    static LinkCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, runs it and casts
     * the result to the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception type picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * for any other, and the cause is set to the original cause or, lacking one, the exception
     * itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
  }
}

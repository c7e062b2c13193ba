/*
 * Listens for events and, on each logEvent, passes the host's UUID string and a fixed long id
 * through a call site that is linked lazily on first use. The site's first target collects the
 * arguments and calls invokeLinked, which reads the trailing id, turns it into a field or method
 * handle through resolveHandle, installs that handle as the site's new target and then invokes it.
 * Ids become members through the shared names and cache arrays: decodeIndex picks a slot from the
 * id and XORs that slot's stored string into a names entry. resolveField, resolveMethod and
 * loadClass parse that entry and replace the cache slot with the resolved Class, Field or Method.
 * LinkageCell keeps each of the three bootstrap products so it is created only once.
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

class CallSiteLinker22
implements EventListener {
  final Host2 host;
  /**
   * Decoded text per slot; a non-null entry marks the slot as already decoded, so decodeIndex
   * never XORs a slot twice.
   */
  private static final String[] names = new String[5];
  /**
   * Per slot, either a String still waiting to be decoded or the resolved Class, Field or Method
   * once a lookup has succeeded; the resolvers tell the two apart with instanceof String.
   */
  private static final Object[] cache = new Object[5];
  final ChartView registry;

  CallSiteLinker22(ChartView chartView, Host2 host2) {
    this.registry = chartView;
    this.host = host2;
  }

  @Override
  public void logEvent(int n, int n2, int n3) {
    // The three event ints are not used; only the host's UUID text and the fixed id reach the call
    // site, whose target must take exactly (String, long) and return void.
    CallSiteLinker22.invokeSite(this.host.getUuid().toString(), 314748697434702L);
  }

  /**
   * Runs on the first call through a site built by bootstrapCallSite, with all call arguments
   * packed into objectArray and the member id as the last one.
   */
  private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
    try {
      // The id is always the trailing argument, boxed as a Long by the collector; a call with no
      // arguments would fail here with an index error.
      long l = (Long)objectArray[objectArray.length - 1];
      MethodHandle methodHandle = CallSiteLinker22.resolveHandle(lookup, mutableCallSite, string, methodType, l);
      // After retargeting, later calls through this site skip linking and go straight to the
      // resolved member; explicitCastArguments adapts boxing and reference types to the site's
      // exact type.
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
      // The first call still has to be served, so the fresh handle is spread over the same
      // arguments, including the id, which the dropped parameter absorbs.
      return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
    }
    catch (Throwable throwable) {
      // Checked throwables from the target propagate as they are instead of being wrapped.
      throw CallSiteLinker22.rethrow(throwable);
    }
  }

  /**
   * Builds a handle for the member encoded by the id, shaped to take the call site's arguments
   * including the trailing long id.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
    MethodHandle methodHandle;
    // the first character of the name selects the kind of member access
    char c = string.charAt(0);
    Field field = null;
    Method method = null;
    try {
      // The four field kinds: 'é' is an instance getter, 'í' an instance setter, 'S' a static
      // getter and 'U' a static setter.
      if (c == 'S' || c == 'U' || c == 'é' || c == 'í') {
        field = CallSiteLinker22.resolveField(l);
        Class clazz = field.getDeclaringClass();
        String string2 = field.getName();
        Class clazz2 = field.getType();
        if (c == 'é') {
          methodHandle = lookup.findGetter(clazz, string2, clazz2);
        } else if (c == 'í') {
          methodHandle = lookup.findSetter(clazz, string2, clazz2);
        } else if (c == 'S') {
          methodHandle = lookup.findStaticGetter(clazz, string2, clazz2);
        } else {
          methodHandle = lookup.findStaticSetter(clazz, string2, clazz2);
        }
      } else {
        method = CallSiteLinker22.resolveMethod(l);
        Class clazz = method.getDeclaringClass();
        String string3 = method.getName();
        MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // 'Ð' links a virtual call and 'K' a static call; any other first character falls through
        // to findSpecial, with the declaring class as the special caller.
        if (c == 'Ð') {
          methodHandle = lookup.findVirtual(clazz, string3, methodType2);
        } else if (c == 'K') {
          methodHandle = lookup.findStatic(clazz, string3, methodType2);
        } else {
          methodHandle = lookup.findSpecial(clazz, string3, methodType2, clazz);
        }
      }
      // Adds a long parameter in the last position that the member never sees, so the handle
      // matches the site type whose final argument is the id; for example, a static getter () ->
      // int becomes (long) -> int.
      return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
    }
    catch (Exception exception) {
      // Failures become an unchecked exception naming the exception class, the member being linked
      // if one was resolved (otherwise " null "), and the original message; the original is not
      // attached as the cause.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(exception.getClass().getName());
      stringBuilder.append(" : ");
      stringBuilder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
      stringBuilder.append(" : ");
      stringBuilder.append(exception.toString());
      throw new RuntimeException(stringBuilder.toString());
    }
  }

  /**
   * Returns the Field for an id, resolving and caching it on first use; later calls for the same
   * slot return the cached Field directly.
   */
  private static Field resolveField(long l) {
    int n = CallSiteLinker22.decodeIndex(l);
    Object object = cache[n];
    if (object instanceof String) {
      String string = names[n];
      // Entries use char 8 as the separator: the class id in base 36, the field name, then the
      // field type's id in base 36 running to the end of the string.
      int n2 = string.indexOf(8);
      long l2 = Long.parseLong(string.substring(0, n2), 36);
      Class clazz = CallSiteLinker22.loadClass(l2);
      int n3 = string.indexOf(8, ++n2);
      String string2 = string.substring(n2, n3);
      long l3 = Long.parseLong(string.substring(n3 + 1), 36);
      Class clazz2 = CallSiteLinker22.loadClass(l3);
      Class clazz3 = clazz;
      // Searches the class's own declared fields, then all its interfaces recursively, then moves
      // to the superclass and repeats, so the nearest declaration with a matching name and exact
      // type wins.
      do {
        Field field;
        if ((field = CallSiteLinker22.findDeclaredField(clazz3, string2, clazz2)) != null) {
          CallSiteLinker22.cache[n] = field;
          return field;
        }
        Class[] classArray = clazz3.getInterfaces();
        if (classArray != null) {
          for (int i = 0; i < classArray.length; ++i) {
            Field field2;
            if ((field2 = CallSiteLinker22.findFieldInHierarchy(classArray[i], string2, clazz2)) == null) continue;
            CallSiteLinker22.cache[n] = field2;
            return field2;
          }
        }
        // Reaching java.lang.Object without a match ends the search with an exception naming the
        // start class, the type and the name.
        if (clazz3.getName().equals("java.lang.Object")) {
          StringBuffer stringBuffer = new StringBuffer();
          stringBuffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(string2);
          throw new RuntimeException(stringBuffer.toString());
        }
        // getSuperclass returns null for interfaces and primitives; the search then goes on from
        // the class that a fixed id resolves to.
        if ((clazz3 = clazz3.getSuperclass()) != null) continue;
        clazz3 = CallSiteLinker22.loadClass(227897124579746L);
      } while (true);
    }
    return (Field)object;
  }

  /**
   * Depth-first search through an interface and its super-interfaces for a declared field with the
   * given name and exact type; returns null when none matches.
   */
  private static Field findFieldInHierarchy(Class clazz, String string, Class clazz2) {
    Field field;
    if ((field = CallSiteLinker22.findDeclaredField(clazz, string, clazz2)) != null) {
      return field;
    }
    Class[] classArray = clazz.getInterfaces();
    if (classArray != null) {
      for (int i = 0; i < classArray.length; ++i) {
        Field field2;
        if ((field2 = CallSiteLinker22.findFieldInHierarchy(classArray[i], string, clazz2)) == null) continue;
        return field2;
      }
    }
    return null;
  }

  /**
   * Creates a mutable call site for the given type whose first target is the bootstrap handle,
   * with lookup, site, name and type bound in front and all call arguments gathered into one
   * Object[], so the first call on any site routes into linking.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
    MutableCallSite mutableCallSite = new MutableCallSite(methodType);
    try {
      // asCollector packs exactly parameterCount arguments into the final Object[] parameter;
      // explicitCastArguments then adapts the result back to the site type.
      MethodHandle methodHandle = CallSiteLinker22.bootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
      methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, string, methodType);
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
    }
    catch (Exception exception) {
      throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
    }
    return mutableCallSite;
  }

  /**
   * Finds a method declared directly in clazz whose name, return type, parameter count n and each
   * parameter type all match by identity; inherited methods are not checked here.
   */
  private static Method findDeclaredMethod(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
    for (Method method : clazz.getDeclaredMethods()) {
      if (!method.getName().equals(string) || method.getReturnType() != clazz2) continue;
      Class[] parameterTypes = method.getParameterTypes();
      if (parameterTypes.length != n) continue;
      int n2;
      // Stops at the first differing parameter; only a full run to n means every type matched.
      for (n2 = 0; n2 < n && parameterTypes[n2] == classArray[n2]; ++n2) {
      }
      if (n2 != n) continue;
      return method;
    }
    return null;
  }

  /**
   * Slot 2 gets both a Class and its name, so decodeIndex returns early for it and loadClass hands
   * back Void.TYPE with no lookup; the other slots start as strings, which marks them for
   * decoding.
   */
  private static void initCache() {
    CallSiteLinker22.cache[0] = "7[>";
    CallSiteLinker22.cache[1] = "";
    CallSiteLinker22.cache[2] = Void.TYPE;
    CallSiteLinker22.names[2] = "java/lang/Void";
    CallSiteLinker22.cache[3] = "";
    CallSiteLinker22.cache[4] = "";
  }

  /**
   * Returns the Method for an id, resolving and caching it on first use by parsing the slot's
   * decoded entry.
   */
  private static Method resolveMethod(long l) {
    int n = CallSiteLinker22.decodeIndex(l);
    Object object = cache[n];
    if (object instanceof String) {
      String string = names[n];
      int n2 = string.indexOf(8);
      long l2 = Long.parseLong(string.substring(0, n2), 36);
      Class clazz = CallSiteLinker22.loadClass(l2);
      int n3 = string.indexOf(8, ++n2);
      String string2 = string.substring(n2, n3);
      n2 = n3;
      // n4 ends as the count of separators after the name, which equals the number of type
      // entries, since each entry, including the last, must be followed by a separator.
      int n4 = -1;
      do {
        ++n4;
      } while ((n2 = string.indexOf(8, n2 + 1)) > -1);
      // All listed types but the last are parameters; for example, a name followed by A, B and R,
      // each ending in char 8, gives n4 = 3, two parameters A and B, and return type R.
      n2 = n4 - 1;
      Class[] classArray = new Class[n2];
      Class clazz2 = null;
      int n5 = n3 + 1;
      // the last listed type is the return type, the ones before it are the parameters
      for (int i = 0; i < n4; ++i) {
        n3 = string.indexOf(8, n5);
        long l3 = Long.parseLong(string.substring(n5, n3), 36);
        clazz2 = CallSiteLinker22.loadClass(l3);
        if (i < n2) {
          classArray[i] = clazz2;
        }
        n5 = n3 + 1;
      }
      Method method;
      // The first pass looks only at methods declared in the class and its superclasses.
      Class clazz3 = clazz;
      do {
        if ((method = CallSiteLinker22.findDeclaredMethod(clazz3, string2, clazz2, n2, classArray)) != null) {
          CallSiteLinker22.cache[n] = method;
          return method;
        }
        if (clazz3.getName().equals("java.lang.Object")) break;
        if ((clazz3 = clazz3.getSuperclass()) != null) continue;
        CallSiteLinker22.loadClass(227897124579746L);
        break;
      } while (true);
      // The second pass walks the same class chain again, this time searching each class's
      // interfaces and their super-interfaces, so a method found in a superclass is preferred over
      // one from an interface.
      clazz3 = clazz;
      while (true) {
        Class[] interfaces = clazz3.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; ++i) {
            if ((method = CallSiteLinker22.findMethodInHierarchy(interfaces[i], string2, clazz2, n2, classArray)) == null) continue;
            CallSiteLinker22.cache[n] = method;
            return method;
          }
        }
        if (clazz3.getName().equals("java.lang.Object")) break;
        if ((clazz3 = clazz3.getSuperclass()) != null) continue;
        clazz3 = CallSiteLinker22.loadClass(227897124579746L);
      }
      // No match in either pass ends with an exception listing the class, the return type, the
      // name and the parameter types.
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(string2).append('(');
      int i = 0;
      while (i < n2) {
        stringBuffer.append(classArray[i].getName());
        if (++i < n2) {
          stringBuffer.append(", ");
        }
      }
      stringBuffer.append(')');
      throw new RuntimeException(stringBuffer.toString());
    }
    return (Method)object;
  }

  // decodes the stored entry for the given id once and returns its slot
  private static int decodeIndex(long l) {
    int n;
    // The top 18 bits of the id pick the slot, which must be below the arrays' length of 5.
    int n2 = (int)(l >>> 46);
    // A non-null names entry means the slot was decoded before, so decoding happens at most once
    // per slot.
    if (names[n2] != null) {
      return n2;
    }
    Object object = cache[n2];
    // Slots already holding a resolved Class, Field or Method have nothing to decode.
    if (!(object instanceof String)) {
      return n2;
    }
    // Bits 42 to 47 form a 6-bit index into the table below, whose value becomes the offset
    // subtracted from each key part; the default covers index 63.
    int n3 = (int)(l >>> 42 & 63L);
    switch (n3) {
      case 0: {
        n = 29;
        break;
      }
      case 1: {
        n = 1;
        break;
      }
      case 2: {
        n = 15;
        break;
      }
      case 3: {
        n = 36;
        break;
      }
      case 4: {
        n = 39;
        break;
      }
      case 5: {
        n = 19;
        break;
      }
      case 6: {
        n = 42;
        break;
      }
      case 7: {
        n = 60;
        break;
      }
      case 8: {
        n = 8;
        break;
      }
      case 9: {
        n = 53;
        break;
      }
      case 10: {
        n = 3;
        break;
      }
      case 11: {
        n = 4;
        break;
      }
      case 12: {
        n = 44;
        break;
      }
      case 13: {
        n = 23;
        break;
      }
      case 14: {
        n = 20;
        break;
      }
      case 15: {
        n = 6;
        break;
      }
      case 16: {
        n = 49;
        break;
      }
      case 17: {
        n = 51;
        break;
      }
      case 18: {
        n = 9;
        break;
      }
      case 19: {
        n = 7;
        break;
      }
      case 20: {
        n = 41;
        break;
      }
      case 21: {
        n = 11;
        break;
      }
      case 22: {
        n = 2;
        break;
      }
      case 23: {
        n = 10;
        break;
      }
      case 24: {
        n = 12;
        break;
      }
      case 25: {
        n = 62;
        break;
      }
      case 26: {
        n = 59;
        break;
      }
      case 27: {
        n = 57;
        break;
      }
      case 28: {
        n = 14;
        break;
      }
      case 29: {
        n = 31;
        break;
      }
      case 30: {
        n = 18;
        break;
      }
      case 31: {
        n = 33;
        break;
      }
      case 32: {
        n = 24;
        break;
      }
      case 33: {
        n = 61;
        break;
      }
      case 34: {
        n = 27;
        break;
      }
      case 35: {
        n = 0;
        break;
      }
      case 36: {
        n = 63;
        break;
      }
      case 37: {
        n = 16;
        break;
      }
      case 38: {
        n = 26;
        break;
      }
      case 39: {
        n = 37;
        break;
      }
      case 40: {
        n = 55;
        break;
      }
      case 41: {
        n = 28;
        break;
      }
      case 42: {
        n = 25;
        break;
      }
      case 43: {
        n = 35;
        break;
      }
      case 44: {
        n = 48;
        break;
      }
      case 45: {
        n = 46;
        break;
      }
      case 46: {
        n = 21;
        break;
      }
      case 47: {
        n = 32;
        break;
      }
      case 48: {
        n = 22;
        break;
      }
      case 49: {
        n = 13;
        break;
      }
      case 50: {
        n = 40;
        break;
      }
      case 51: {
        n = 52;
        break;
      }
      case 52: {
        n = 5;
        break;
      }
      case 53: {
        n = 58;
        break;
      }
      case 54: {
        n = 38;
        break;
      }
      case 55: {
        n = 50;
        break;
      }
      case 56: {
        n = 54;
        break;
      }
      case 57: {
        n = 47;
        break;
      }
      case 58: {
        n = 56;
        break;
      }
      case 59: {
        n = 34;
        break;
      }
      case 60: {
        n = 17;
        break;
      }
      case 61: {
        n = 45;
        break;
      }
      case 62: {
        n = 30;
        break;
      }
      default: {
        n = 43;
      }
    }
    n3 = n;
    // six 7-bit key parts taken from the id, shifted by the table value
    int[] keyArray = new int[6];
    for (int i = 0; i < 6; ++i) {
      // Each part is one 7-bit group of the low 42 bits, most significant first, minus the offset
      // and wrapped into 0..127; with offset 1, a group of 0 gives 127 and a group of 5 gives 4.
      n = (int)(l >>> 7 * (5 - i) & 0x7FL) - n3;
      if (n < 0) {
        n += 128;
      }
      keyArray[i] = n;
    }
    // Each char is XORed with the key parts in turn, cycling every six chars.
    char[] cArray = ((String)object).toCharArray();
    for (n = 0; n < cArray.length; ++n) {
      int key = keyArray[n % keyArray.length];
      // A key part of 0 ends decoding at that point and leaves the remaining chars as they were
      // stored.
      if (key == 0) break;
      cArray[n] = (char)(cArray[n] ^ key);
    }
    // Storing the result marks the slot as decoded; the cache entry stays a String until a
    // resolver replaces it.
    CallSiteLinker22.names[n2] = new String(cArray);
    return n2;
  }

  /**
   * Recursive counterpart of findDeclaredMethod for interface trees: checks the given type, then
   * each super-interface depth first, and returns the first match or null.
   */
  private static Method findMethodInHierarchy(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
    Method method;
    if ((method = CallSiteLinker22.findDeclaredMethod(clazz, string, clazz2, n, classArray)) != null) {
      return method;
    }
    Class[] classArray2 = clazz.getInterfaces();
    if (classArray2 != null) {
      for (int i = 0; i < classArray2.length; ++i) {
        Method method2;
        if ((method2 = CallSiteLinker22.findMethodInHierarchy(classArray2[i], string, clazz2, n, classArray)) == null) continue;
        return method2;
      }
    }
    return null;
  }

  /**
   * Throws any Throwable, checked ones included, without declaring it, because the cast to T is
   * unchecked; the RuntimeException return type only lets callers write throw in front of the
   * call.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  static {
    // The slots must be filled before any id is decoded, so this runs at class initialization.
    CallSiteLinker22.initCache();
  }

  /**
   * Matches by name and exact type among the fields declared directly in the class; returns null
   * when none fits.
   */
  private static Field findDeclaredField(Class clazz, String string, Class clazz2) {
    for (Field field : clazz.getDeclaredFields()) {
      if (!field.getName().equals(string) || field.getType() != clazz2) continue;
      return field;
    }
    return null;
  }

  /**
   * Holds either a value or the LinkageError raised while producing it, so a failed bootstrap step
   * fails the same way on every later use.
   */
  private static final class LinkageCell {
    final Object value;
    final LinkageError error;
    /**
     * Slot 0 holds the linking handle, slot 1 the call site used by invokeSite, and slot 2 the
     * handle of the site bootstrap method.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

    LinkageCell(Object object, LinkageError linkageError) {
      this.value = object;
      this.error = linkageError;
    }

    /**
     * compareAndSet keeps only the first cell stored in a slot; a thread that loses a race gets
     * the winner's cell back from get, so all callers share one outcome.
     */
    static LinkageCell keep(int n, Object object, LinkageError linkageError) {
      cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
      return cells.get(n);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls a call-site bootstrap with its arguments and accepts the result only if it is a
     * CallSite whose target type equals the requested type in objectArray[2].
     */
    static Object site(MethodHandle methodHandle, Object ... objectArray) {
      try {
        Object object = methodHandle.invokeWithArguments(objectArray);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (((CallSite)object).getTarget().type().equals(objectArray[2])) {
          return object;
        }
        throw new WrongMethodTypeException();
      }
      catch (Error error) {
        // Errors pass through unchanged; any other throwable is wrapped in a BootstrapMethodError.
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Calls a bootstrap that must take a Lookup first and at least two parameters, then passes the
     * result through an identity handle for the class in objectArray[2], which casts it to that
     * type.
     */
    static Object constant(MethodHandle methodHandle, Object ... objectArray) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Turns a reflective lookup failure into the matching LinkageError: a LinkageError cause is
     * returned as it is, otherwise the checks below narrow an IncompatibleClassChangeError to the
     * most specific error.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError)reflectiveOperationException.getCause();
      }
      IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      // The cause is the underlying cause when there is one, or else the reflective exception
      // itself.
      incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return incompatibleClassChangeError;
    }

    /**
     * The same unchecked rethrow as the outer rethrow, used for failures raised by the linked call
     * site.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  /**
   * Maps an id to a Class, calling Class.forName once per slot on the decoded name and caching the
   * Class; preset slots return their Class directly.
   */
  private static Class loadClass(long l) {
    int n = CallSiteLinker22.decodeIndex(l);
    Object object = cache[n];
    try {
      if (object instanceof String) {
        Class clazz = Class.forName(names[n]);
        CallSiteLinker22.cache[n] = clazz;
        return clazz;
      }
      return (Class)object;
    }
    catch (Exception exception) {
      // A failed load becomes a RuntimeException that carries only the original exception's text.
      throw new RuntimeException(exception.toString());
    }
  }

  /**
   * The signature (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which
   * matches invokeLinked.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Looks up, once, the static method with bootstrapType's signature that serves as every site's
   * first target; a failure is kept in cell 0 and rethrown on each later call.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linkageCell = LinkageCell.cells.get(0);
    if (linkageCell == null) {
      try {
        linkageCell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(CallSiteLinker22.class, "", CallSiteLinker22.bootstrapType()), null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        linkageCell = LinkageCell.keep(0, null, LinkageCell.failure(reflectiveOperationException));
      }
      catch (LinkageError linkageError) {
        linkageCell = LinkageCell.keep(0, null, linkageError);
      }
    }
    return (MethodHandle)linkageCell.get();
  }

  /**
   * Links the call site once per class, keeping it or its LinkageError in cell 1, then calls its
   * current target; the first call goes through linking and later ones through the retargeted
   * handle.
   */
  private static void invokeSite(String string, long l) {
    LinkageCell linkageCell = LinkageCell.cells.get(1);
    if (linkageCell == null) {
      try {
        Object callSite = LinkageCell.site(CallSiteLinker22.siteBootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinker22.siteArgsType());
        linkageCell = LinkageCell.keep(1, callSite, null);
      }
      catch (LinkageError linkageError) {
        linkageCell = LinkageCell.keep(1, null, linkageError);
      }
    }
    try {
      MethodHandle methodHandle = ((CallSite)linkageCell.get()).getTarget();
      // invokeExact needs the target type to be exactly (String, long)void, which LinkageCell.site
      // has checked against siteArgsType.
      methodHandle.invokeExact(string, l);
    }
    catch (Throwable throwable) {
      throw LinkageCell.pass(throwable);
    }
  }

  /**
   * Like bootstrapHandle, but finds the static method whose signature matches bootstrapCallSite's
   * and keeps it in cell 2.
   */
  private static MethodHandle siteBootstrapHandle() {
    LinkageCell linkageCell = LinkageCell.cells.get(2);
    if (linkageCell == null) {
      try {
        linkageCell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker22.class, "", CallSiteLinker22.siteBootstrapType()), null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        linkageCell = LinkageCell.keep(2, null, LinkageCell.failure(reflectiveOperationException));
      }
      catch (LinkageError linkageError) {
        linkageCell = LinkageCell.keep(2, null, linkageError);
      }
    }
    return (MethodHandle)linkageCell.get();
  }

  private static MethodType siteBootstrapType() {
    Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The type of the one linked site: a String and the long id, with no result.
   */
  private static MethodType siteArgsType() {
    Class<?>[] parameters = new Class[]{String.class, Long.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }
}

/*
 * Holds a record with a label, a detail text and an enabled flag, and converts it to and from a
 * Gson JsonObject whose keys are produced at run time by the stringSite methods. Each stringSite
 * method links a CallSite on its first call through a bootstrap method handle, then calls that
 * site's target with a site number and a packed selector. Each linking outcome, success or
 * LinkageError, is stored once per slot in CallLinkage.cells, so later calls reuse it or rethrow
 * the same error. A second path, bootstrapSite with invokeBootstrap and resolveHandle, decodes
 * selectors into classes, fields or methods through reflection, caches them in resolvedCache and
 * cacheNames, and retargets a MutableCallSite to the resolved handle.
 */
package app.linkage;

import com.google.gson.JsonObject;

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
 * Every constructor path ends in the three-argument constructor, which passes Side3.ENEMY to
 * BaseRecord.
 */
public class Profile extends BaseRecord {
  private String label;
  private String detail;
  private boolean enabled;
  public Profile(String label, String detail, boolean enabled) {
    super(Side3.ENEMY);
    this.label = label;
    this.detail = detail;
    this.enabled = enabled;
  }
  /**
   * Defaults enabled to false, while fromJson defaults it to true when the key is missing or JSON
   * null.
   */
  public Profile(String label, String detail) {
    this(label, detail, false);
  }
  public String getLabel() { return label; }
  public String getDetail() { return detail; }
  public boolean getEnabled() { return enabled; }
  /**
   * Changes the field in memory only; unlike setEnabled it does not save the config store.
   */
  public void setDetail(String detail) {
    this.detail = detail;
  }
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    // Saves the config store right after the field changes, so the saved state already holds the
    // new flag.
    AppContext2.INSTANCE.getConfigStore().save();
  }
  public String getDisplayName() {
    // When the settings option is on, detail replaces label even if detail is null.
    if (AppContext2.INSTANCE.getSettings().options.isEnabled()) return getDetail();
    return label;
  }
  public JsonObject toJson() {
    JsonObject o = new JsonObject();
    // Gson stores a null String value as JsonNull, and fromJson turns JsonNull back into "", so a
    // null label or detail comes back as "" after a round trip.
    o.addProperty(stringSite9(1488, 338046938328413L), label);
    o.addProperty(stringSite10(1489, 338046938328413L), detail);
    o.addProperty(stringSite11(1490, 338046938328413L), enabled);
    return o;
  }
  public static Profile fromJson(JsonObject o) {
    String label = "";
    String detail = "";
    boolean enabled = true;
    // Each key is fetched three times through three separate stringSite methods: a presence check,
    // a JSON-null check, then the read. A missing or JSON-null entry leaves the default in place.
    if (o.get(stringSite0(1479, 338046938328413L)) != null && !o.get(stringSite1(1480, 338046938328413L)).isJsonNull()) label = o.get(stringSite2(1481, 338046938328413L)).getAsString();
    if (o.get(stringSite3(1482, 338046938328413L)) != null && !o.get(stringSite4(1483, 338046938328413L)).isJsonNull()) detail = o.get(stringSite5(1484, 338046938328413L)).getAsString();
    // A missing or JSON-null enabled entry leaves it true.
    if (o.get(stringSite6(1485, 338046938328413L)) != null && !o.get(stringSite7(1486, 338046938328413L)).isJsonNull()) enabled = o.get(stringSite8(1487, 338046938328413L)).getAsBoolean();
    return new Profile(label, detail, enabled);
  }
  /**
   * Each slot holds either encoded text or, once resolved, a Class, Field or Method; cacheNames
   * holds the decoded text for the same slot. Both have five slots, so a selector's slot index
   * must be 0 to 4.
   */
  private static final Object[] resolvedCache = new Object[5];
  private static final String[] cacheNames = new String[5];
  static {
    // Runs after the two array initializers above because static initialization follows source
    // order, so both arrays exist when initTables fills them.
    initTables();
  }
  /**
   * The first call, or several racing first calls, builds a CallSite through siteBootstrap with
   * this class's Lookup and stringSiteBootstrapType; keep stores only the first result in cell 1.
   * A LinkageError during linking is stored instead, and get rethrows it on every later call.
   * invokeExact needs the String cast and the exact (int, long) arguments to match the target
   * type, which CallLinkage.site has already checked.
   */
  private static String stringSite0(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(1, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(1, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked or not, without wrapping it; the throw
      // keyword only satisfies the compiler.
      throw CallLinkage.pass(thrown);
    }
  }
  /**
   * Same pattern as stringSite0. Cells 0 and 2 hold the bootstrap handles, so the string sites use
   * cells 1 and 3 to 13.
   */
  private static String stringSite1(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(3, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite2(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(4, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite3(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(5, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite4(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(6, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite5(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(7, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite6(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(8, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite7(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(9, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite8(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(10, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite9(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(11, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  private static String stringSite10(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(12, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  /**
   * Cell 13 is the last index of the 14-slot cells array; another site would need a larger array.
   */
  private static String stringSite11(int callSite, long packedSelector) {
    CallLinkage linkage = CallLinkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(13, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteBootstrapType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSite, packedSelector);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }
  /**
   * Slot 1 starts as int.class with its name already filled in, so cacheSlot returns at once for
   * it and findClass returns int.class unchanged. The other slots start as encoded text.
   */
  private static void initTables() {
    resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    cacheNames[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }
  // Decodes the cached entry selected by the top bits of the selector and stores the result in cacheNames.
  private static int cacheSlot(long packedSelector) {
    // The bits from 46 up give the slot index. No range check is made, so an index of 5 or more
    // throws ArrayIndexOutOfBoundsException.
    int cacheIndex = (int) (packedSelector >>> 46);
    // A slot that has already been decoded, or that was filled in ahead, is returned without
    // further work.
    if (cacheNames[cacheIndex] != null) return cacheIndex;
    Object cachedValue = resolvedCache[cacheIndex];
    if (!(cachedValue instanceof String)) return cacheIndex;
    int shift = 0;
    // Bits 42 to 47 pick one of 64 shift values from this fixed table. Bits 46 and 47 are also the
    // two low bits of the slot index.
    switch ((int) (packedSelector >>> 42 & 63)) {
      case 0: shift = 16; break;
      case 1: shift = 31; break;
      case 2: shift = 50; break;
      case 3: shift = 62; break;
      case 4: shift = 63; break;
      case 5: shift = 34; break;
      case 6: shift = 56; break;
      case 7: shift = 51; break;
      case 8: shift = 57; break;
      case 9: shift = 60; break;
      case 10: shift = 2; break;
      case 11: shift = 53; break;
      case 12: shift = 19; break;
      case 13: shift = 27; break;
      case 14: shift = 43; break;
      case 15: shift = 58; break;
      case 16: shift = 36; break;
      case 17: shift = 33; break;
      case 18: shift = 14; break;
      case 19: shift = 4; break;
      case 20: shift = 41; break;
      case 21: shift = 20; break;
      case 22: shift = 47; break;
      case 23: shift = 40; break;
      case 24: shift = 42; break;
      case 25: shift = 45; break;
      case 26: shift = 46; break;
      case 27: shift = 22; break;
      case 28: shift = 44; break;
      case 29: shift = 7; break;
      case 30: shift = 17; break;
      case 31: shift = 38; break;
      case 32: shift = 26; break;
      case 33: shift = 24; break;
      case 34: shift = 35; break;
      case 35: shift = 30; break;
      case 36: shift = 37; break;
      case 37: shift = 15; break;
      case 38: shift = 8; break;
      case 39: shift = 29; break;
      case 40: shift = 54; break;
      case 41: shift = 21; break;
      case 42: shift = 5; break;
      case 43: shift = 59; break;
      case 44: shift = 11; break;
      case 45: shift = 9; break;
      case 46: shift = 48; break;
      case 47: shift = 6; break;
      case 48: shift = 18; break;
      case 49: shift = 23; break;
      case 50: shift = 32; break;
      case 51: shift = 3; break;
      case 52: shift = 39; break;
      case 53: shift = 13; break;
      case 54: shift = 61; break;
      case 55: shift = 55; break;
      case 56: shift = 49; break;
      case 57: shift = 10; break;
      case 58: shift = 12; break;
      case 59: shift = 1; break;
      case 60: shift = 28; break;
      case 61: shift = 25; break;
      case 62: shift = 0; break;
      default: shift = 52; break;
    }
    int[] deltas = new int[6];
    for (int i = 0; i < 6; i++) {
      // Takes six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, subtracts the shift from
      // each and wraps the result into 0 to 127. Example: a group of 5 with shift 16 gives -11,
      // which wraps to 117.
      int delta = (int) (packedSelector >>> 7 * (5 - i) & 127) - shift;
      if (delta < 0) delta += 128;
      deltas[i] = delta;
    }
    char[] chars = ((String) cachedValue).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int delta = deltas[i % deltas.length];
      // A zero delta stops decoding at that character and leaves the rest as stored; otherwise the
      // six deltas repeat every six characters.
      if (delta == 0) break;
      chars[i] ^= delta;
    }
    // Caching the decoded text makes later calls for this slot return at the first check.
    cacheNames[cacheIndex] = new String(chars);
    return cacheIndex;
  }
  private static Class findClass(long packedSelector) {
    int cacheIndex = cacheSlot(packedSelector);
    Object cachedValue = resolvedCache[cacheIndex];
    // Only the first resolution calls Class.forName; the Class then replaces the encoded entry.
    // Any failure is rethrown as a RuntimeException that carries the exception's text but not the
    // exception itself as cause.
    try {
      if (cachedValue instanceof String) {
        Class cls = Class.forName(cacheNames[cacheIndex]);
        resolvedCache[cacheIndex] = cls;
        return cls;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) cachedValue;
  }
  private static Field findField(long packedSelector) {
    int cacheIndex = cacheSlot(packedSelector);
    Object cachedValue = resolvedCache[cacheIndex];
    if (cachedValue instanceof String) {
      String name = cacheNames[cacheIndex];
      // The decoded text is a base-36 class selector, character code 8, the field name, character
      // code 8, then a base-36 type selector. Both selectors resolve through findClass.
      int delimiter0 = name.indexOf(8);
      Class target = findClass(Long.parseLong(name.substring(0, delimiter0), 36));
      int delimiter1 = name.indexOf(8, delimiter0 + 1);
      String fieldName = name.substring(delimiter0 + 1, delimiter1);
      Class fieldType = findClass(Long.parseLong(name.substring(delimiter1 + 1), 36));
      Class current = target;
      // Search order: fields declared by the current class, then its interfaces recursively, then
      // its superclass, ending after java.lang.Object.
      while (true) {
        Field field = findDeclaredField(current, fieldName, fieldType);
        if (field != null) {
          resolvedCache[cacheIndex] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
            if (field != null) {
              resolvedCache[cacheIndex] = field;
              return field;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        // A null superclass means the walk has left the class chain, for example from an interface
        // target; the walk goes on from a class resolved from a fixed selector.
        if (current == null) current = findClass(265193075843233L);
      }
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("NoSuchFieldException in ").append(target.getName())
          .append(' ').append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(stringBuffer.toString());
    }
    return (Field) cachedValue;
  }
  private static Field findFieldInHierarchy(Class owner, String fieldName, Class fieldType) {
    Field field = findDeclaredField(owner, fieldName, fieldType);
    if (field != null) return field;
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
        if (field != null) return field;
      }
    }
    return null;
  }
  /**
   * Needs the same name and the identical field type; the first match in getDeclaredFields order
   * wins.
   */
  private static Field findDeclaredField(Class owner, String fieldName, Class fieldType) {
    Field[] fields = owner.getDeclaredFields();
    for (Field field : fields) {
      if (field.getName().equals(fieldName) && field.getType() == fieldType) return field;
    }
    return null;
  }
  private static Method findMethod(long packedSelector) {
    int cacheIndex = cacheSlot(packedSelector);
    Object cachedValue = resolvedCache[cacheIndex];
    if (!(cachedValue instanceof String)) {
      return (Method) cachedValue;
    }
    String name = cacheNames[cacheIndex];
    int delimiter0 = name.indexOf(8);
    Class target = findClass(Long.parseLong(name.substring(0, delimiter0), 36));
    int delimiter1 = name.indexOf(8, delimiter0 + 1);
    String methodName = name.substring(delimiter0 + 1, delimiter1);
    int delimiterIndex = delimiter1;
    int count = -1;
    // count becomes the number of code-8 delimiters after the method name, so every type selector,
    // including the last, must end with one. Example: after the name, X, Y and Z, each followed by
    // code 8, give count 3: X and Y become parameters and Z the return type.
    do {
      count++;
      delimiterIndex++;
    } while ((delimiterIndex = name.indexOf(8, delimiterIndex)) > -1);
    // The last encoded type is the return type, the ones before it are the parameters.
    Class[] parameterTypes = new Class[count - 1];
    Class retClass = null;
    int nameStart = delimiter1 + 1;
    for (int i = 0; i < count; i++) {
      int nameEnd = name.indexOf(8, nameStart);
      // retClass is overwritten on each step, so it ends as the last decoded type, the return
      // type.
      retClass = findClass(Long.parseLong(name.substring(nameStart, nameEnd), 36));
      if (i < parameterTypes.length) {
        parameterTypes[i] = retClass;
      }
      nameStart = nameEnd + 1;
    }
    Class current = target;
    // The first pass walks the superclass chain checking only declared methods. The second pass
    // repeats the walk and checks each class's interfaces recursively.
    while (true) {
      Method method = findDeclaredMethod(current, methodName, retClass, parameterTypes.length, parameterTypes);
      if (method != null) {
        resolvedCache[cacheIndex] = method;
        return method;
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) {
        findClass(265193075843233L);
        break;
      }
    }
    current = target;
    while (true) {
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          Method method = findMethodInHierarchy(interfaces[i], methodName, retClass, parameterTypes.length, parameterTypes);
          if (method != null) {
            resolvedCache[cacheIndex] = method;
            return method;
          }
        }
      }
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) current = findClass(265193075843233L);
    }
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("NoSuchMethodException in ").append(target.getName())
        .append(' ').append(retClass.getName()).append(' ').append(methodName).append('(');
    for (int i = 0; i < parameterTypes.length;) {
      stringBuffer.append(parameterTypes[i].getName());
      if (++i < parameterTypes.length) {
        stringBuffer.append(", ");
      }
    }
    stringBuffer.append(')');
    throw new RuntimeException(stringBuffer.toString());
  }
  private static Method findMethodInHierarchy(Class owner, String methodName, Class retClass, int parameterCount, Class[] parameterTypes) {
    Method method = findDeclaredMethod(owner, methodName, retClass, parameterCount, parameterTypes);
    if (method != null) return method;
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethodInHierarchy(interfaces[i], methodName, retClass, parameterCount, parameterTypes);
        if (method != null) return method;
      }
    }
    return null;
  }
  private static Method findDeclaredMethod(Class owner, String methodName, Class retClass, int parameterCount, Class[] parameterTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (Method method : methods) {
      // Name, return type and each parameter type must match exactly; overloads differing only in
      // parameters are told apart here.
      if (!method.getName().equals(methodName) || method.getReturnType() != retClass) continue;
      Class[] methodParameterTypes = method.getParameterTypes();
      if (methodParameterTypes.length != parameterCount) continue;
      boolean parametersMatch = true;
      for (int i = 0; i < parameterCount; i++) {
        if (methodParameterTypes[i] != parameterTypes[i]) {
          parametersMatch = false;
          break;
        }
      }
      if (parametersMatch) return method;
    }
    return null;
  }
  /**
   * The site's first target gathers all call arguments into an Object[] and passes them, after the
   * prebound caller, site, name and type, to the handle from bootstrapHandle.
   * explicitCastArguments adapts that handle to interfaceType. A failure is rethrown with the call
   * name and type in its message.
   */
  private static CallSite bootstrapSite(MethodHandles.Lookup caller, String interfaceMethod, MethodType interfaceType) {
    MutableCallSite callSite = new MutableCallSite(interfaceType);
    try {
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
          .asCollector(Object[].class, interfaceType.parameterCount()), 0, caller, callSite, interfaceMethod, interfaceType), interfaceType));
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(interfaceMethod).append(" : ")
          .append(interfaceType.toString()).toString(), e);
    }
  }
  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite, String interfaceMethod, MethodType interfaceType, Object[] objs) {
    try {
      // The last gathered argument must be the packed selector, so every call through such a site
      // ends with a long.
      long packedSelector = (Long) objs[objs.length - 1];
      MethodHandle methodHandle = resolveHandle(caller, callSite, interfaceMethod, interfaceType, packedSelector);
      // Retargets before invoking so later calls go straight to the resolved handle. This first
      // call still runs the handle once through the spreader, with all gathered arguments,
      // including the selector that the handle ignores.
      callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, interfaceType));
      return methodHandle.asSpreader(Object[].class, objs.length).invoke(objs);
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }
  private static GameException passThrough(GameException error) {
    return error;
  }
  /**
   * Erasure makes the cast unchecked, so checked throwables leave without wrapping; the return
   * type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
  // The first character of the call name selects field access (getter/setter, static or not) or method invocation.
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String interfaceMethod, MethodType interfaceType, long packedSelector) {
    char kind = interfaceMethod.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle methodHandle;
      if (kind == 'Q' || kind == '\u00F3' || kind == '\u00A3' || kind == '\u00D3') {
        field = findField(packedSelector);
        Class holder = field.getDeclaringClass();
        String name = field.getName();
        Class type = field.getType();
        if (kind == 'Q') methodHandle = caller.findGetter(holder, name, type);
        else if (kind == '\u00F3') methodHandle = caller.findSetter(holder, name, type);
        else if (kind == '\u00A3') methodHandle = caller.findStaticGetter(holder, name, type);
        else methodHandle = caller.findStaticSetter(holder, name, type);
      } else {
        method = findMethod(packedSelector);
        Class holder = method.getDeclaringClass();
        String name = method.getName();
        MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'H') methodHandle = caller.findVirtual(holder, name, type);
        else if (kind == '\u00D5') methodHandle = caller.findStatic(holder, name, type);
        else methodHandle = caller.findSpecial(holder, name, type, holder);
      }
      // Inserts a long parameter in the selector's position so the handle accepts the trailing
      // selector and ignores it. Example: (Holder, String)void becomes (Holder, String, long)void.
      methodHandle = MethodHandles.dropArguments(methodHandle, interfaceType.parameterCount() - 1, long.class);
      return methodHandle;
    } catch (Exception e) {
      StringBuilder stringBuilder = new StringBuilder();
      // The message names the exception class, then the field or method found so far, or " null "
      // if resolution failed before either was found.
      stringBuilder.append(e.getClass().getName()).append(" : ")
          .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
          .append(" : ").append(e.toString());
      throw new RuntimeException(stringBuilder.toString());
    }
  }
  /**
   * Holds one linking outcome: in the shown callers, either a value with no error or no value with
   * a LinkageError.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(14);
    final Object value;
    final LinkageError error;
    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static CallLinkage keep(int callSite, Object value, LinkageError error) {
      // compareAndSet keeps only the first stored outcome; a thread that loses the race reads back
      // the winner, so every caller sees the same result.
      cells.compareAndSet(callSite, null, new CallLinkage(value, error));
      return cells.get(callSite);
    }
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType. The ClassCastException and WrongMethodTypeException
        // thrown here are not Errors, so the catch below wraps them in BootstrapMethodError, while
        // Errors pass through unchanged.
        if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * Requires at least two bootstrap parameters, the first being a Lookup. The identity handle
     * for the class in args[2] casts the result to that class, and a failed cast is wrapped in
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(result);
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException
     * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
     * to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
  /**
   * Cell 0 holds this handle. A reflective failure is converted by failure and stored, so every
   * later call rethrows the same error.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage linkage = CallLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(0, MethodHandles.lookup()
            .findStatic(Profile.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = CallLinkage.keep(0, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(0, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }
  /**
   * findStatic in bootstrapHandle needs a method of exactly this type; invokeBootstrap has these
   * parameter and return types.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }
  /**
   * Cell 2 holds this handle. Its type matches bootstrapSite's parameters and CallSite return, and
   * failures are stored as in bootstrapHandle.
   */
  private static MethodHandle siteBootstrap() {
    CallLinkage linkage = CallLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(2, MethodHandles.lookup()
            .findStatic(Profile.class, "", siteBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = CallLinkage.keep(2, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }
  private static MethodType siteBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  /**
   * Every stringSite target must have exactly this type; CallLinkage.site compares the linked
   * target against it.
   */
  private static MethodType stringSiteBootstrapType() {
    return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
  }
}

/*
 * Resolves classes, methods and fields from numeric keys and links them into invokedynamic call
 * sites as method handles. Each key picks a slot shared by the parallel arrays strings and cache:
 * decodeEntry turns a slot's stored text into a readable descriptor, and resolveClass,
 * resolveMethod or resolveField parses it, looks the member up by reflection and caches the result
 * in the slot. bootstrap creates a MutableCallSite whose first call runs linkAndInvoke; linkHandle
 * picks a getter, setter, virtual, static or special handle from the first character of the site
 * name, and the site is then retargeted to that handle. The nested Linkage holder lazily creates
 * and caches the bootstrap handles and the string call site, including any linkage error.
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

public class CallSiteLinker4 extends DynamicLinker5 {

  /**
   * Decoded descriptor text per slot; null until decodeEntry fills the slot, after which it is
   * never decoded again.
   */
  private static final String[] strings = new String[5];
  /**
   * Built once per instance and used by invokeHandle for each two-argument call.
   */
  private final MethodInvoker site = newVarargsFieldRef(callStringSite(5450, 314709531091364L), true, void.class, LinkConfig.co);

  /**
   * Per-slot state parallel to strings: a String means the slot is not yet resolved, otherwise it
   * holds the resolved Class, Method or Field.
   */
  private static final Object[] cache = new Object[5];
  
  /**
   * Static entry point that reaches the private instance method invokeHandle on the given linker.
   */
  static void forwardInvoke(CallSiteLinker4 linker, Object first, Object second) {
    linker.invokeHandle(first, second);
  }

  /**
   * Matches only methods declared directly on owner, comparing name by equals and return and
   * parameter types by identity, so a subtype or boxed type does not match; returns the first hit
   * in getDeclaredMethods order, or null.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method[] methods = owner.getDeclaredMethods();
    candidates: for(int m = 0; m < methods.length; m++) {
      if (methods[m].getName().equals(name) && methods[m].getReturnType() == returnType) {
        Class[] declared = methods[m].getParameterTypes();
        if (declared.length == parameterCount) {
          for(int p = 0; p < parameterCount; p++) {
            if (declared[p] != parameterTypes[p]) {
              // Any differing parameter type skips to the next declared method instead of
              // returning a partial match.
              continue candidates;
            }
          }
          return methods[m];
        }
      }
    }
    return null;
  }

  /**
   * Every call on the returned site first goes through linkAndInvoke with this lookup, the site
   * itself, the name and the type bound in front of the collected call arguments.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      // asCollector packs all call arguments, including the trailing long key, into one Object[]
      // so a single handle fits any site type; explicitCastArguments then adapts the Object return
      // to the site's declared type.
      callSite.setTarget(MethodHandles.explicitCastArguments((MethodHandles.insertArguments(linkAndInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, callSite, name, type })), type));
    } catch (Exception e) {
      StringBuilder builder = new StringBuilder();
      builder.append("").append(" : ").append(name).append(" : ").append(type.toString());
      throw new RuntimeException(builder.toString(), e);
    }
    return callSite;
  }

  public CallSiteLinker4() {
    super(LinkConfig.aN);
  }

  /**
   * Depth-first search: the owner's own declared fields first, then each superinterface
   * recursively in getInterfaces order, returning the first match or null.
   */
  private static Field findFieldInInterfaces(Class<?> owner, String name, Class type) {
    Field field = findField(owner, name, type);
    if (field != null)
      return field;
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
      for(int i = 0; i < interfaces.length; i++) {
        field = findFieldInInterfaces(interfaces[i], name, type);
        if (field != null)
          return field;
      }
    return null;
  }

  /**
   * A slot holding a String is resolved once with Class.forName on its decoded text and replaced
   * in cache, so later calls return the cached Class directly.
   */
  private static Class resolveClass(long key) {
    Object unused = null;
    int index = decodeEntry(key);
    Object entry = cache[index];
    try {
      if (entry instanceof String) {
        Class resolved = Class.forName(strings[index]);
        cache[index] = resolved;
        return resolved;
      } 
    } catch (Exception e) {
      // Only the exception's text is kept; the original exception is not attached as a cause.
      throw new RuntimeException(e.toString());
    } 
    // Reached when the slot already holds a resolved value, such as slot 1, which initConstants
    // fills with int.class.
    return (Class)entry;
  }

  /**
   * Parses a descriptor of the form owner key, name, then one key per type, each followed by a
   * backspace separator, resolves every key through resolveClass, and searches first the
   * superclass chain and then the interfaces for an exact match.
   */
  private static Method resolveMethod(long key) {
    int index = decodeEntry(key);
    Object entry = cache[index];
    if (entry instanceof String) {
      String descriptor = strings[index];
      int ownerEnd = descriptor.indexOf('\b');
      // Owner and type keys are stored as base-36 text and parsed back into the long keys
      // resolveClass expects.
      long ownerKey = Long.parseLong(descriptor.substring(0, ownerEnd), 36);
      Class owner = resolveClass(ownerKey);
      int nameStart = ownerEnd + 1;
      int nameEnd = descriptor.indexOf('\b', nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      // Counts the separators after the name: for a descriptor owner, name, A, B, R with a
      // separator after each part, the loop finds three, so typeCount is 3, with two parameter
      // types and R as the return type.
      int typeCount = -1;
      int cursor = nameEnd;
      do {
        typeCount++;
        cursor++;
      } while ((cursor = descriptor.indexOf('\b', cursor)) > -1);
      // the last type in the descriptor is the return type
      Class[] parameterTypes = new Class[typeCount - 1];
      Class returnType = null;
      int typeStart = nameEnd + 1;
      for(int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
        int typeEnd = descriptor.indexOf('\b', typeStart);
        long typeKey = Long.parseLong(descriptor.substring(typeStart, typeEnd), 36);
        // Every type is assigned here, so when the loop ends returnType holds the last key's
        // class, while only the first typeCount - 1 go into parameterTypes.
        returnType = resolveClass(typeKey);
        if (typeIndex < parameterTypes.length)
          parameterTypes[typeIndex] = returnType; 
        typeStart = typeEnd + 1;
      } 
      // First pass checks only methods declared on owner and each of its superclasses, stopping at
      // java.lang.Object.
      Class current = owner;
      while (true) {
        Method method = findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
        if (method != null) {
          cache[index] = method;
          return method;
        } 
        if (current.getName().equals("java.lang.Object"))
          break; 
        if ((current = current.getSuperclass()) == null) {
          resolveClass(214991625577590L);
          break;
        }
      } 
      // Second pass searches the interfaces of owner and of each superclass, recursing into
      // superinterfaces, before giving up.
      Class searched = owner;
      while (true) {
        Class[] interfaces = searched.getInterfaces();
        if (interfaces != null)
          for (Class iface : interfaces) {
            Method method = findMethodInInterfaces(iface, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
              cache[index] = method;
              return method;
            } 
          } 
        if (searched.getName().equals("java.lang.Object"))
          break; 
        if ((searched = searched.getSuperclass()) == null)
          searched = resolveClass(214991625577590L); 
      } 
      // Neither pass found a match, so the message lists owner, return type, name and parameter
      // type names.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ");
      message.append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      for(int i = 0; i < parameterTypes.length; i++) {
        message.append(parameterTypes[i].getName());
        if (i + 1 < parameterTypes.length)
          message.append(", "); 
      } 
      message.append(')');
      throw new RuntimeException(message.toString());
    } 
    return (Method)entry;
  }

  /**
   * Exact match on name and field type identity among fields declared directly on owner; returns
   * null if none.
   */
  private static Field findField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();
    for(int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(name) && fields[i].getType() == type)
        return fields[i]; 
    } 
    return null;
  }

  private void invokeHandle(Object first, Object second) {
    this.site.invokeVoid(first, second);
  }

  // Decodes the string entry selected by the key in place and returns its index.
  private static int decodeEntry(long key) {
    // The top 18 bits of the key select the slot.
    int index = (int)(key >>> 46L);
    // A slot that was already decoded, or whose cache entry is no longer a String, is returned
    // without decoding again.
    if (strings[index] != null)
      return index; 
    Object object = cache[index];
    if (!(object instanceof String))
      return index; 
    int value = 0;
    int shift;
    // Bits 42 to 47 of the key select one of 64 shift amounts from the table below.
    switch ((int)(key >>> 42L & 0x3FL)) {
      case 0:
        shift = 15;
        break;
      case 1:
        shift = 14;
        break;
      case 2:
        shift = 25;
        break;
      case 3:
        shift = 61;
        break;
      case 4:
        shift = 37;
        break;
      case 5:
        shift = 47;
        break;
      case 6:
        shift = 60;
        break;
      case 7:
        shift = 49;
        break;
      case 8:
        shift = 52;
        break;
      case 9:
        shift = 4;
        break;
      case 10:
        shift = 20;
        break;
      case 11:
        shift = 28;
        break;
      case 12:
        shift = 46;
        break;
      case 13:
        shift = 36;
        break;
      case 14:
        shift = 35;
        break;
      case 15:
        shift = 30;
        break;
      case 16:
        shift = 59;
        break;
      case 17:
        shift = 50;
        break;
      case 18:
        shift = 48;
        break;
      case 19:
        shift = 44;
        break;
      case 20:
        shift = 27;
        break;
      case 21:
        shift = 53;
        break;
      case 22:
        shift = 16;
        break;
      case 23:
        shift = 24;
        break;
      case 24:
        shift = 55;
        break;
      case 25:
        shift = 18;
        break;
      case 26:
        shift = 42;
        break;
      case 27:
        shift = 33;
        break;
      case 28:
        shift = 8;
        break;
      case 29:
        shift = 12;
        break;
      case 30:
        shift = 13;
        break;
      case 31:
        shift = 54;
        break;
      case 32:
        shift = 56;
        break;
      case 33:
        shift = 17;
        break;
      case 34:
        shift = 6;
        break;
      case 35:
        shift = 45;
        break;
      case 36:
        shift = 40;
        break;
      case 37:
        shift = 41;
        break;
      case 38:
        shift = 43;
        break;
      case 39:
        shift = 9;
        break;
      case 40:
        shift = 2;
        break;
      case 41:
        shift = 26;
        break;
      case 42:
        shift = 38;
        break;
      case 43:
        shift = 31;
        break;
      case 44:
        shift = 34;
        break;
      case 45:
        shift = 51;
        break;
      case 46:
        shift = 57;
        break;
      case 47:
        shift = 29;
        break;
      case 48:
        shift = 62;
        break;
      case 49:
        shift = 7;
        break;
      case 50:
        shift = 23;
        break;
      case 51:
        shift = 32;
        break;
      case 52:
        shift = 63;
        break;
      case 53:
        shift = 5;
        break;
      case 54:
        shift = 3;
        break;
      case 55:
        shift = 10;
        break;
      case 56:
        shift = 19;
        break;
      case 57:
        shift = 39;
        break;
      case 58:
        shift = 0;
        break;
      case 59:
        shift = 11;
        break;
      case 60:
        shift = 21;
        break;
      case 61:
        shift = 22;
        break;
      case 62:
        shift = 1;
        break;
      default:
        shift = 58;
        break;
    } 
    byte position;
    int[] mask;
    // Builds six mask values from the low 42 bits, 7 bits each, starting with bits 35 to 41; each
    // is reduced by the shift and wrapped into 0 to 127, for example a group of 10 with shift 15
    // gives -5, then 123.
    for (position = 0, mask = new int[6]; position < mask.length; mask[position++] = value) {
      value = (int)(key >>> (5 - position) * 7) & 0x7F;
      value -= shift;
      if (value < 0)
        value += 128; 
    } 
    char[] chars = ((String)object).toCharArray();
    // XORs each character with the mask values in turn, cycling every six characters; the first
    // zero mask value stops the loop and leaves the remaining characters unchanged.
    for (int offset = 0; offset < chars.length; offset++) {
      value = mask[offset % mask.length];
      if (value == 0)
        break; 
      chars[offset] = (char)(chars[offset] ^ value);
    } 
    // The decoded copy goes into strings; the cache entry stays a String so the resolve methods
    // still know the slot is unresolved.
    strings[index] = new String(chars);
    return index;
  }

  /**
   * The site's name selects the handle kind by its first character: four characters give field
   * getters and setters, instance or static, and the rest give virtual, static or special method
   * handles.
   */
  private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      if (kind == 'l' || kind == 'x' || kind == 'ÿ' || kind == 'v') {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'l') {
          handle = lookup.findGetter(owner, memberName, fieldType);
        } else if (kind == 'x') {
          handle = lookup.findSetter(owner, memberName, fieldType);
        } else if (kind == 'ÿ') {
          handle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, memberName, fieldType);
        } 
      } else {
        // Any other first character is treated as a method link.
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'Õ') {
          handle = lookup.findVirtual(owner, memberName, methodType);
        } else if (kind == 'Ï') {
          handle = lookup.findStatic(owner, memberName, methodType);
        } else {
          // findSpecial uses the declaring class as the special caller, so the call is bound to
          // that exact implementation rather than dispatched virtually.
          handle = lookup.findSpecial(owner, memberName, methodType, owner);
        } 
      } 
      // The call site passes the key as its last argument; dropping that long parameter lets the
      // resolved handle accept the site's full argument list.
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { long.class });
      return handle;
    } catch (Exception e) {
      StringBuilder builder = new StringBuilder();
      // The message names whichever member was resolved before the failure, or null if resolution
      // itself failed.
      builder.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    } 
  }
  static {
    // Slot contents must be in place before any key is decoded or resolved.
    initConstants();
  }

  /**
   * Slots 0, 2, 3 and 4 start as String entries so decodeEntry and the resolvers treat them as
   * unresolved; slot 1 is preset with its class and its text already decoded.
   */
  private static void initConstants() {
    cache[0] = "";
    cache[1] = int.class;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Runs from a site's initial target: the key is the last element of the collected arguments,
   * read as a Long.
   */
  private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
    try {
      MethodHandle handle = linkHandle(lookup, callSite, name, type, ((Long)arguments[arguments.length - 1]).longValue());
      // Later calls on this site go straight to the linked handle instead of repeating reflection.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The current call still runs here, spreading the collected array back into individual
      // arguments, including the key the handle drops.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
 
  private static Method findMethodInInterfaces(Class<?> owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null)
      return method;
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
      for(int i = 0; i < interfaces.length; i++) {
        method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (method != null)
          return method;
      }
    return null;
  }

  /**
   * Rethrows any Throwable, including checked ones, without wrapping; the declared return type
   * only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

  /**
   * Parses a descriptor of owner key, name and field type key, where the type key runs to the end
   * of the text, then searches owner, its interfaces and each superclass in turn, caching the
   * first exact match.
   */
  private static Field resolveField(long key) {
    int index = decodeEntry(key);
    Object object = cache[index];
    if (object instanceof String) {
      String descriptor = strings[index];
      int end = descriptor.indexOf('\b');
      long typeKey = Long.parseLong(descriptor.substring(0, end), 36);
      Class owner = resolveClass(typeKey);
      int start = end + 1;
      end = descriptor.indexOf('\b', start);
      String name = descriptor.substring(start, end);
      start = end + 1;
      typeKey = Long.parseLong(descriptor.substring(start), 36);
      Class fieldType = resolveClass(typeKey);
      Class<?> current = owner;
      while (true) {
        Field field;
        if ((field = findField(current, name, fieldType)) != null) {
          cache[index] = field;
          return field;
        } 
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null)
          for (int i = 0; i < interfaces.length; i++) {
            if ((field = findFieldInInterfaces(interfaces[i], name, fieldType)) != null) {
              cache[index] = field;
              return field;
            } 
          }  
        if (current.getName().equals("java.lang.Object"))
          break; 
        // Before moving to the superclass, the current class's own fields and all its
        // superinterfaces have already been checked.
        if ((current = current.getSuperclass()) == null)
          current = resolveClass(214991625577590L); 
      } 
      StringBuffer message = new StringBuffer();
      message.append("NoSuchFieldException in ");
      message.append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
      throw new RuntimeException(message.toString());
    }
    return (Field)object;
  }

  /**
   * Calls a lazily linked call site of type (int, long) returning String and hands the result to
   * the caller.
   */
  private static String callStringSite(int index, long key) {
    Linkage linkage = (Linkage)Linkage.cells.get(0);
    if (linkage == null)
      try {
        linkage = Linkage.keep(0, Linkage.bootstrapSite(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }  
    try {
      // Linkage.get rethrows a stored LinkageError, so a failed linking keeps failing on every
      // later call.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.sneakyThrow(throwable);
    } 
  }
  
  /**
   * Holds the result of a one-time linking step, either a value or the LinkageError raised while
   * creating it.
   */
  private static final class Linkage {
    /**
     * Slot 0 holds the string call site, slot 1 the bootstrap method handle and slot 2 the
     * linkAndInvoke handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet keeps only the first stored result, so when threads race every caller gets the
     * same winning Linkage.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Runs the bootstrap and requires a CallSite whose target type equals the MethodType in
     * args[2]; Errors pass through, anything else becomes BootstrapMethodError.
     */
    static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type()
          .parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap
            .invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Converts a reflective failure into the matching LinkageError subtype, reusing a cause that
     * is already a LinkageError and otherwise attaching the cause or the exception itself.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause(); 
      LinkageError link = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        link = new IllegalAccessError(e.getMessage()); 
      if (e instanceof NoSuchMethodException)
        link = new NoSuchMethodError(e.getMessage()); 
      if (e instanceof NoSuchFieldException)
        link = new NoSuchFieldError(e.getMessage()); 
      link.initCause((e.getCause() == null) ? e : e.getCause());
      return link;
    }
    
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
      throw (T)x;
    }
  }
  
  /**
   * Looks the bootstrap method up once with bootstrapType and caches either the handle or the
   * failure in slot 1.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = (Linkage)Linkage.cells.get(1);
    if (linkage == null)
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup()
            .findStatic(CallSiteLinker4.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.toLinkageError(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }
  
  /**
   * Same lazy pattern as bootstrapHandle, caching in slot 2 the handle that bootstrap puts in
   * front of each new call site.
   */
  private static MethodHandle linkAndInvokeHandle() {
    Linkage linkage = (Linkage)Linkage.cells.get(2);
    if (linkage == null)
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup()
            .findStatic(CallSiteLinker4.class, "", linkAndInvokeType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.toLinkageError(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }  
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Matches linkAndInvoke's parameters: the four values bootstrap binds, then the collected
   * argument array.
   */
  private static MethodType linkAndInvokeType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

}

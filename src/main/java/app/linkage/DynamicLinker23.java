/*
 * Registers one of two animation tickers depending on the reported version, and links call sites
 * lazily. bootstrap gives each MutableCallSite a first target that runs invokeAndRelink.
 * invokeAndRelink resolves a field accessor or method handle from the long key passed as the last
 * argument, retargets the site to it and performs the call. Resolution uses two parallel five-slot
 * tables: decodeIndex turns an encoded string entry into a descriptor in symbolNames, and
 * resolveClass, resolveField and resolveMethod replace the cache entry with the resolved Class,
 * Field or Method. The nested Linkage cells keep the first decoder or invoker handle, or the
 * LinkageError from finding it, stored in each cell.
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

public class DynamicLinker23 extends BaseLinker {
  /**
   * Decoded descriptor text per slot. A non-null slot tells decodeIndex the slot is already
   * decoded, so decoding happens once per slot.
   */
  private static final String[] symbolNames = new String[5];
  
  /**
   * A slot holds a String while unresolved and is overwritten with the Class, Field or Method it
   * names once resolved. The resolvers tell the two states apart with instanceof String.
   */
  private static final Object[] cache = new Object[5];
  
  @Override
  public void link() {
    // Version 13 registers the alternate ticker on the secondary slot with a decoded string
    // argument. Every other version registers the plain ticker on the primary slot.
    if (VersionInfo.getVersion() == 13) {
      register(Client.instance.getContext().slots.secondary, AlternateAnimationTicker.class, "", decodeString(2839, 302622477697518L));
    } else {
      register(Client.instance.getContext().slots.primary, AnimationTicker.class, "", "");
    } 
  }
  
  /**
   * Runs as a site's first target, with the encoded key as the last argument. It resolves the
   * handle, retargets the site so later calls go straight to the member, then performs this call
   * itself. Any Throwable leaves unwrapped through rethrow.
   */
  private static Object invokeAndRelink(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      // The cast throws ClassCastException if the last argument is not a boxed Long.
      MethodHandle methodHandle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
      // The resolved handle may use different classes than the site type, for example a concrete
      // receiver class. explicitCastArguments adapts it so setTarget accepts it.
      site.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
      // args.length includes the key. The handle has an extra trailing long parameter that it
      // ignores, so the spread arity matches.
      return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  /**
   * Depth-first search of a type and then its superinterfaces for a field with this exact name and
   * type. It returns the first match or null. Superclasses are not walked here; resolveField does
   * that.
   */
  private static Field findField(Class owner, String name, Class fieldType) {
    Field field = findDeclaredField(owner, name, fieldType);
    if (field != null)
      return field; 
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Field inherited = findField(interfaces[i], name, fieldType);
        if (inherited != null)
          return inherited; 
      }  
    return null;
  }
  
  public DynamicLinker23(Class type) {
    super(type);
  }
  
  /**
   * Returns the Class for the slot the key selects. On the first request it loads the class by its
   * decoded name and caches it; a slot already holding a Class is returned as is. A load failure
   * becomes a RuntimeException carrying only the original exception's text.
   */
  private static Class resolveClass(long key) {
    Object object = null;
    int i = decodeIndex(key);
    Object entry = cache[i];
    try {
      if (entry instanceof String) {
        // The entry is still a String, so decodeIndex has just filled symbolNames[i] with the name
        // to load.
        Class resolved = Class.forName(symbolNames[i]);
        cache[i] = resolved;
        return resolved;
      } 
    } catch (Exception exception) {
      throw new RuntimeException(exception.toString());
    } 
    return (Class)entry;
  }
  
  /**
   * The first character of the call-site name picks the handle kind. 'O', 'c', 'ª' and 'Þ' give
   * instance getter, instance setter, static getter and static setter on a resolved field. 'K'
   * gives a virtual call, 'h' a static call, and any other character a special (non-virtual) call
   * with the owner as caller class. The lookup must have access to the member.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    MethodHandle methodHandle;
    char c = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      if (c == 'O' || c == 'c' || c == 'ª' || c == 'Þ') {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (c == 'O') {
          methodHandle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (c == 'c') {
          methodHandle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (c == 'ª') {
          methodHandle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          methodHandle = lookup.findStaticSetter(owner, fieldName, fieldType);
        } 
      } else {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (c == 'K') {
          methodHandle = lookup.findVirtual(owner, methodName, methodType);
        } else if (c == 'h') {
          methodHandle = lookup.findStatic(owner, methodName, methodType);
        } else {
          methodHandle = lookup.findSpecial(owner, methodName, methodType, owner);
        } 
      } 
      // The long is inserted at the site type's last position to absorb the key. For example, a
      // virtual method with receiver and one argument becomes (receiver, arg, long), matching a
      // three-parameter site.
      return MethodHandles.dropArguments(methodHandle, type
          .parameterCount() - 1, new Class[] { long.class });
    } catch (Exception exception) {
      // The message names the exception class and whichever member, field or method, was resolved
      // before the failure. This lets a failing lookup be traced to its member.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(exception.getClass().getName()).append(" : ")
        .append((field != null) ? field
          .toString() : ((method != null) ? method
          .toString() : " null ")).append(" : ")
        .append(exception.toString());
      throw new RuntimeException(stringBuilder.toString());
    } 
  }
  
  /**
   * Bootstrap for invokedynamic sites. It creates the site and installs a target that forwards to
   * the invoker handle. That handle's type matches invokeAndRelink: lookup, site, name, type, then
   * all site arguments as one Object[].
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite mutableCallSite = new MutableCallSite(type);
    try {
      MethodHandle invoker = invokerBootstrap();
      // A site with n parameters yields a handle that takes the four fixed values plus n
      // arguments, which it gathers into one array.
      MethodHandle target = invoker.asCollector(Object[].class, type.parameterCount());
      // Binding the site itself lets invokeAndRelink retarget the very site that was called.
      target = MethodHandles.insertArguments(target, 0, new Object[] { lookup, mutableCallSite, name, type });
      // Adapts the Object return and Object parameters to the site's exact type, including
      // primitives, so setTarget does not reject it.
      target = MethodHandles.explicitCastArguments(target, type);
      mutableCallSite.setTarget(target);
    } catch (Exception exception) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), exception);
    } 
    return mutableCallSite;
  }
  
  /**
   * Looks only at fields declared directly on owner. The name must be equal and the type
   * identical; no inherited fields are seen.
   */
  private static Field findDeclaredField(Class owner, String name, Class fieldType) {
    Field[] fields = owner.getDeclaredFields();
    for (Field field : fields) {
      if (field.getName().equals(name) && field.getType() == fieldType)
        return field; 
    } 
    return null;
  }
  
  /**
   * Same search as findField, but for a method: it checks owner's own methods, then recurses
   * depth-first into superinterfaces.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null)
      return method; 
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Method inherited = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
        if (inherited != null)
          return inherited; 
      }  
    return null;
  }
  
  /**
   * Seeds the slots. String entries wait to be decoded and resolved on demand. Slot 1 is preset
   * with a Class and a name, so decodeIndex returns it at once and resolveClass returns the Class
   * without loading.
   */
  private static void initTables() {
    cache[0] = "";
    cache[1] = int.class;
    symbolNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  
  /**
   * The descriptor is parsed as: a base-36 owner key, a '\b' separator, the field name, another
   * separator, then a base-36 type key. For example, "1a\bcount\b2b" gives owner key 46 (1*36+10),
   * name "count" and type key 83. The search checks owner and its superinterfaces, then each
   * superclass in turn, and caches the first match in the slot.
   */
  private static Field resolveField(long key) {
    int i = decodeIndex(key);
    Object object = cache[i];
    if (object instanceof String) {
      String descriptor = symbolNames[i];
      int nameStart = descriptor.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
      nameStart++;
      int nameEnd = descriptor.indexOf('\b', nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      nameEnd++;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
      Class current = owner;
      while (true) {
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null) {
          cache[i] = field;
          return field;
        } 
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
          for (int k = 0; k < interfaces.length; k++) {
            Field inherited = findField(interfaces[k], name, fieldType);
            if (inherited != null) {
              cache[i] = inherited;
              return inherited;
            } 
          }  
        // No match was found up to and including java.lang.Object, so the walk stops here instead
        // of looping.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer stringBuffer = new StringBuffer();
          stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
          throw new RuntimeException(stringBuffer.toString());
        } 
        current = current.getSuperclass();
        // getSuperclass returns null for interfaces, so the walk continues from the class resolved
        // from a fixed key.
        if (current == null)
          current = resolveClass(220849101237710L); 
      } 
    } 
    return (Field)object;
  }
  
  /**
   * The descriptor holds an owner key and a name, then one base-36 key per parameter and finally
   * the return-type key; each entry ends with a '\b'. The search checks declared methods up the
   * superclass chain first. Only after that does it check the superinterfaces of each class in the
   * chain. The first match is cached in the slot.
   */
  private static Method resolveMethod(long key) {
    int i = decodeIndex(key);
    Object object = cache[i];
    if (object instanceof String) {
      String descriptor = symbolNames[i];
      int nameStart = descriptor.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
      nameStart++;
      int nameEnd = descriptor.indexOf('\b', nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      // count the type entries after the name; the last one is the return type
      int typeCount = -1;
      // For example, with "1\b2\b3\b" after the name, the loop finds three separators, so
      // typeCount is 3, paramCount is 2, and key 3 is the return type. Each entry needs its
      // trailing separator, or indexOf returns -1 and substring throws.
      int pos = nameEnd;
      do {
        typeCount++;
        pos++;
      } while ((pos = descriptor.indexOf('\b', pos)) > -1);
      int paramCount = typeCount - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      int start = nameEnd + 1;
      for (int t = 0; t < typeCount; t++) {
        int end = descriptor.indexOf('\b', start);
        // Each key passes through returnType in turn, so after the loop it holds the last one, the
        // return type.
        returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
        if (t < paramCount)
          paramTypes[t] = returnType; 
        start = end + 1;
      } 
      Class current = owner;
      while (true) {
        Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
        if (method != null) {
          cache[i] = method;
          return method;
        } 
        if (current.getName().equals("java.lang.Object"))
          break; 
        // An interface owner has no superclass. The fixed-key class is then only resolved, not
        // searched, and the interface search follows.
        if ((current = current.getSuperclass()) == null) {
          resolveClass(220849101237710L);
          break;
        } 
      } 
      // Second pass: the superinterfaces of owner and of each superclass, stopping after
      // java.lang.Object.
      Class searched = owner;
      while (true) {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null)
          for (int k = 0; k < interfaces.length; k++) {
            Method inherited = findMethod(interfaces[k], name, returnType, paramCount, paramTypes);
            if (inherited != null) {
              cache[i] = inherited;
              return inherited;
            } 
          }  
        if (searched.getName().equals("java.lang.Object"))
          break; 
        if ((searched = searched.getSuperclass()) == null)
          searched = resolveClass(220849101237710L); 
      } 
      // Builds a message listing the owner, return type, name and parameter types, separated by ",
      // ".
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      int k = 0;
      while (k < paramCount) {
        stringBuffer.append(paramTypes[k].getName());
        if (++k < paramCount)
          stringBuffer.append(", "); 
      } 
      stringBuffer.append(')');
      throw new RuntimeException(stringBuffer.toString());
    } 
    return (Method)object;
  }
  
  // Decodes the table entry selected by the key in place and returns its index.
  private static int decodeIndex(long key) {
    // The top 18 bits select the slot, so the key must encode a value below the table length of
    // five, or the array access throws.
    int i = (int)(key >>> 46L);
    if (symbolNames[i] != null)
      return i; 
    Object object = cache[i];
    // Slots that already hold a resolved member, or a Class such as slot 1, need no decoding.
    if (!(object instanceof String))
      return i; 
    int shift;
    // Bits 42 to 47 pick this key's shift from the table below; the value 63 falls to the default.
    switch ((int)(key >>> 42L & 0x3FL)) {
      case 0:
        shift = 6;
        break;
      case 1:
        shift = 11;
        break;
      case 2:
        shift = 7;
        break;
      case 3:
        shift = 54;
        break;
      case 4:
        shift = 13;
        break;
      case 5:
        shift = 14;
        break;
      case 6:
        shift = 22;
        break;
      case 7:
        shift = 2;
        break;
      case 8:
        shift = 48;
        break;
      case 9:
        shift = 63;
        break;
      case 10:
        shift = 39;
        break;
      case 11:
        shift = 62;
        break;
      case 12:
        shift = 41;
        break;
      case 13:
        shift = 10;
        break;
      case 14:
        shift = 31;
        break;
      case 15:
        shift = 25;
        break;
      case 16:
        shift = 35;
        break;
      case 17:
        shift = 34;
        break;
      case 18:
        shift = 8;
        break;
      case 19:
        shift = 33;
        break;
      case 20:
        shift = 9;
        break;
      case 21:
        shift = 61;
        break;
      case 22:
        shift = 0;
        break;
      case 23:
        shift = 36;
        break;
      case 24:
        shift = 29;
        break;
      case 25:
        shift = 51;
        break;
      case 26:
        shift = 60;
        break;
      case 27:
        shift = 37;
        break;
      case 28:
        shift = 4;
        break;
      case 29:
        shift = 40;
        break;
      case 30:
        shift = 16;
        break;
      case 31:
        shift = 30;
        break;
      case 32:
        shift = 44;
        break;
      case 33:
        shift = 47;
        break;
      case 34:
        shift = 52;
        break;
      case 35:
        shift = 1;
        break;
      case 36:
        shift = 57;
        break;
      case 37:
        shift = 23;
        break;
      case 38:
        shift = 18;
        break;
      case 39:
        shift = 53;
        break;
      case 40:
        shift = 19;
        break;
      case 41:
        shift = 5;
        break;
      case 42:
        shift = 43;
        break;
      case 43:
        shift = 59;
        break;
      case 44:
        shift = 20;
        break;
      case 45:
        shift = 12;
        break;
      case 46:
        shift = 50;
        break;
      case 47:
        shift = 26;
        break;
      case 48:
        shift = 32;
        break;
      case 49:
        shift = 49;
        break;
      case 50:
        shift = 42;
        break;
      case 51:
        shift = 56;
        break;
      case 52:
        shift = 28;
        break;
      case 53:
        shift = 27;
        break;
      case 54:
        shift = 46;
        break;
      case 55:
        shift = 55;
        break;
      case 56:
        shift = 17;
        break;
      case 57:
        shift = 24;
        break;
      case 58:
        shift = 45;
        break;
      case 59:
        shift = 58;
        break;
      case 60:
        shift = 3;
        break;
      case 61:
        shift = 38;
        break;
      case 62:
        shift = 21;
        break;
      default:
        shift = 15;
        break;
    } 
    // Splits the low 42 bits into six 7-bit values, highest first, and subtracts the shift modulo
    // 128. For example, a 7-bit value of 5 with shift 9 gives 5 - 9 + 128 = 124.
    int[] keyBytes = new int[6];
    for (int k = 0; k < 6; k++) {
      int value = (int)(key >>> 7 * (5 - k) & 0x7FL) - shift;
      if (value < 0)
        value += 128; 
      keyBytes[k] = value;
    } 
    char[] chars = ((String)object).toCharArray();
    // XORs each character with the six values in a repeating cycle. A zero value stops decoding,
    // leaving the remaining characters as stored.
    for (int k = 0; k < chars.length; k++) {
      int value = keyBytes[k % keyBytes.length];
      if (value == 0)
        break; 
      chars[k] = (char)(chars[k] ^ value);
    } 
    // cache[i] still holds the String, so the resolvers still see the slot as unresolved and go on
    // to resolve it.
    symbolNames[i] = new String(chars);
    return i;
  }
  
  /**
   * Matches on equal name, identical return type, equal parameter count and identical parameter
   * types in order. It returns the first match found among owner's own declared methods, or null.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (Method method : methods) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount) {
          boolean matches = true;
          for (int k = 0; k < paramCount; k++) {
            if (parameterTypes[k] != paramTypes[k]) {
              matches = false;
              break;
            } 
          } 
          if (matches)
            return method; 
        } 
      } 
    } 
    return null;
  }
  
  /**
   * Stores either a linked value or the LinkageError from linking it. get then rethrows the same
   * error on every call instead of retrying the link.
   */
  private static final class Linkage {
    /**
     * Cell 0 holds the decoder call site, cell 1 the decoder bootstrap handle, and cell 2 the
     * invoker bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first Linkage stored in a cell survives. A thread that loses the race gets the
      // winner back, which may be a failure even if its own attempt succeeded.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Invokes the bootstrap with lookup, name and type, and requires a CallSite whose target type
     * equals arguments[2]. Errors pass through unchanged; any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object object = bootstrap.invokeWithArguments(arguments);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)object).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first. Its result then
        // goes through an identity handle for the class in arguments[2], which converts it to that
        // type or throws.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Maps a reflective exception to a linkage error. A LinkageError cause is returned as is.
     * Otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their matching errors, and
     * anything else maps to IncompatibleClassChangeError, with the original cause attached, or the
     * exception itself when it has no cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError linkageError;
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      linkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(thrown.getMessage()); 
      linkageError.initCause((thrown.getCause() == null) ? thrown : thrown
          .getCause());
      return linkageError;
    }
    
    /**
     * The unchecked cast to T lets a checked Throwable propagate without being declared or
     * wrapped. It never returns normally; the RuntimeException return type only lets callers write
     * throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
  
  /**
   * Same undeclared rethrow as Linkage.pass, used by invokeAndRelink.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
  
  /**
   * Links the decoder call site once into cell 0, then calls its target with (id, key).
   * invokeExact needs the target type to be exactly (int, long)String, which Linkage.site has
   * already checked against decoderType.
   */
  private static String decodeString(int id, long key) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null)
      try {
        linkage = Linkage.keep(0, Linkage.site(decoderBootstrap(), new Object[] { MethodHandles.lookup(), "", decoderType() }), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }  
    try {
      CallSite callSite = (CallSite)linkage.get();
      MethodHandle methodHandle = callSite.getTarget();
      return (String)methodHandle.invokeExact(id, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Finds the decoder bootstrap handle once and keeps it in cell 1. A lookup failure is stored as
   * a LinkageError and rethrown by get on each later call.
   */
  private static MethodHandle decoderBootstrap() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null)
      try {
        MethodHandle methodHandle = MethodHandles.lookup().findStatic(DynamicLinker23.class, "", decoderBootstrapType());
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType decoderBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType decoderType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }
  
  /**
   * Finds the invoker handle once for bootstrap and keeps it, or its failure, in cell 2.
   */
  private static MethodHandle invokerBootstrap() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null)
      try {
        MethodHandle methodHandle = MethodHandles.lookup().findStatic(DynamicLinker23.class, "", invokerType());
        linkage = Linkage.keep(2, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType invokerType() {
    // Has the same shape as invokeAndRelink: the four values bootstrap binds, followed by the
    // collected argument array.
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }
  
  static {
    // The tables must be seeded before any call site resolves through them.
    initTables();
  }
}

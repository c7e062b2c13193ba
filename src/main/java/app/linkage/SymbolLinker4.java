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

public class SymbolLinker4 extends LinkBase {
  private static final Object[] cache = new Object[5];

  private static final String[] names = new String[5];

  private MethodInvoker intCodec;

  private MethodInvoker stringCodec;

  static {
    initTables();
  }

  // Decodes the packed table entry selected by the key once and returns its slot.
  private static int decodeName(long key) {
    int slot = (int)(key >>> 46L);
    if (names[slot] != null)
      return slot; 
    Object encoded = cache[slot];
    if (!(encoded instanceof String))
      return slot; 
    int index = 0;
    int shift;
    switch ((int)(key >>> 42L & 0x3FL)) {
      case 62:
        shift = 52;
        break;
      case 61:
        shift = 17;
        break;
      case 60:
        shift = 55;
        break;
      case 59:
        shift = 10;
        break;
      case 58:
        shift = 3;
        break;
      case 57:
        shift = 54;
        break;
      case 56:
        shift = 20;
        break;
      case 55:
        shift = 58;
        break;
      case 54:
        shift = 45;
        break;
      case 53:
        shift = 50;
        break;
      case 52:
        shift = 1;
        break;
      case 51:
        shift = 27;
        break;
      case 50:
        shift = 57;
        break;
      case 49:
        shift = 2;
        break;
      case 48:
        shift = 11;
        break;
      case 47:
        shift = 34;
        break;
      case 46:
        shift = 25;
        break;
      case 45:
        shift = 21;
        break;
      case 44:
        shift = 15;
        break;
      case 43:
        shift = 9;
        break;
      case 42:
        shift = 44;
        break;
      case 41:
        shift = 43;
        break;
      case 40:
        shift = 4;
        break;
      case 39:
        shift = 0;
        break;
      case 38:
        shift = 40;
        break;
      case 37:
        shift = 53;
        break;
      case 36:
        shift = 37;
        break;
      case 35:
        shift = 6;
        break;
      case 34:
        shift = 13;
        break;
      case 33:
        shift = 59;
        break;
      case 32:
        shift = 51;
        break;
      case 31:
        shift = 14;
        break;
      case 30:
        shift = 8;
        break;
      case 29:
        shift = 31;
        break;
      case 28:
        shift = 62;
        break;
      case 27:
        shift = 24;
        break;
      case 26:
        shift = 61;
        break;
      case 25:
        shift = 29;
        break;
      case 24:
        shift = 60;
        break;
      case 23:
        shift = 19;
        break;
      case 22:
        shift = 22;
        break;
      case 21:
        shift = 63;
        break;
      case 20:
        shift = 5;
        break;
      case 19:
        shift = 33;
        break;
      case 18:
        shift = 49;
        break;
      case 17:
        shift = 41;
        break;
      case 16:
        shift = 30;
        break;
      case 15:
        shift = 7;
        break;
      case 14:
        shift = 12;
        break;
      case 13:
        shift = 36;
        break;
      case 12:
        shift = 42;
        break;
      case 11:
        shift = 32;
        break;
      case 10:
        shift = 23;
        break;
      case 9:
        shift = 16;
        break;
      case 8:
        shift = 18;
        break;
      case 7:
        shift = 48;
        break;
      case 6:
        shift = 47;
        break;
      case 5:
        shift = 28;
        break;
      case 4:
        shift = 46;
        break;
      case 3:
        shift = 26;
        break;
      case 2:
        shift = 39;
        break;
      case 1:
        shift = 38;
        break;
      case 0:
        shift = 56;
        break;
      default:
        shift = 35;
        break;
    } 
    int offset = shift;
    int[] mask = new int[6];
    for (int pos = 0; pos < 6; pos++) {
      int value = (int)(key >>> (5 - pos) * 7L & 0x7FL);
      if ((value -= offset) < 0)
        value += 128; 
      mask[pos] = value;
    } 
    char[] chars = ((String)encoded).toCharArray();
    for (; index < chars.length; index++) {
      int value = mask[index % mask.length];
      if (value == 0)
        break; 
      chars[index] = (char)(chars[index] ^ value);
    } 
    names[slot] = new String(chars);
    return slot;
  }

  private static void initTables() {
    cache[0] = "";
    cache[1] = int.class;
    names[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = ""; 
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
              .asCollector(Object[].class, type
                .parameterCount()), 0, new Object[] { lookup, callSite, name, type }), type));
    } catch (Exception exception) {
      throw new RuntimeException("" + " : " + name + " : " + type
          .toString(), exception);
    } 
    return callSite;
  }

  static String accessString(SymbolLinker4 linker, Object value) {
    return linker.convertToString(value);
  }

  static int accessInt(SymbolLinker4 linker, Object value) {
    return linker.convertToInt(value);
  }

  private String convertToString(Object value) {
    return (String)this.stringCodec.invokeAny(value);
  }

  // Maps the marker character of the call-site name to a field accessor or a method handle.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
    MethodHandle methodHandle;
    Field field = null;
    Method method = null;
    char marker = name.charAt(0);
    try {
      if (marker == 'k' || marker == 'Ò' || marker == '¥' || marker == 'Û') {
        field = resolveField(key);
        Class<?> owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class<?> fieldType = field.getType();
        if (marker == 'k') {
          methodHandle = lookup.findGetter(owner, memberName, fieldType);
        } else if (marker == 'Ò') {
          methodHandle = lookup.findSetter(owner, memberName, fieldType);
        } else if (marker == '¥') {
          methodHandle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          methodHandle = lookup.findStaticSetter(owner, memberName, fieldType);
        } 
      } else {
        method = resolveMethod(key);
        Class<?> owner = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (marker == 'µ') {
          methodHandle = lookup.findVirtual(owner, memberName, methodType);
        } else if (marker == 'l') {
          methodHandle = lookup.findStatic(owner, memberName, methodType);
        } else {
          methodHandle = lookup.findSpecial(owner, memberName, methodType, owner);
        } 
      } 
      return MethodHandles.dropArguments(methodHandle, type
          .parameterCount() - 1, new Class[] { long.class });
    } catch (Exception exception) {
      throw new RuntimeException(exception.getClass()
          .getName() + " : " + ((field != null) ?
          field.toString() : ((method != null) ? method
          .toString() : " null ")) + " : " + exception
          .toString());
    } 
  }

  private static Method resolveMethod(long key) {
    int slot = decodeName(key);
    Object cached = cache[slot];
    if (cached instanceof String) {
      String spec = names[slot];
      int end = spec.indexOf('\b');
      Class<?> owner = resolveClass(Long.parseLong(
            spec.substring(0, end), 36));
      int start = end + 1;
      end = spec.indexOf('\b', start);
      String methodName = spec.substring(start, end);
      int count = -1;
      int pos = end;
      do {
        count++;
        pos++;
      } while ((pos = spec.indexOf('\b', pos)) > -1);
      int paramCount;
      Class[] paramTypes = new Class[paramCount = count - 1];
      Class<?> returnType = null;
      start = end + 1;
      for (int i = 0; i < count; i++) {
        end = spec.indexOf('\b', start);
        returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
        if (i < paramCount)
          paramTypes[i] = returnType; 
        start = end + 1;
      } 
      Class<?> current = owner;
      while (true) {
        Method found = findMethod(current, methodName, returnType, paramCount, paramTypes);
        if (found != null) {
          cache[slot] = found;
          return found;
        } 
        if (current
          .getName().equals("java.lang.Object"))
          break; 
        current = current.getSuperclass();
        if (current == null) {
          resolveClass(213866264506791L);
          break;
        }
      } 
      current = owner;
      while (true) {
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null)
          for (int i = 0; i < interfaces.length; i++) {
            Method found = searchMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if (found != null) {
              cache[slot] = found;
              return found;
            } 
          }  
        if (current
          .getName().equals("java.lang.Object"))
          break; 
        current = current.getSuperclass();
        if (current == null)
          current = resolveClass(213866264506791L); 
      } 
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner
          .getName()).append(' ')
        .append(returnType.getName()).append(' ').append(methodName).append('(');
      int i = 0;
      while (i < paramCount) {
        buffer.append(paramTypes[i].getName());
        if (++i < paramCount)
          buffer.append(", "); 
      } 
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    } 
    return (Method)cached;
  }

  private static Class resolveClass(long key) {
    Object resolved = null;
    int slot = decodeName(key);
    Object cached = cache[slot];
    try {
      if (cached instanceof String) {
        resolved = Class.forName(names[slot]);
        cache[slot] = resolved;
        return (Class)resolved;
      }
    } catch (Exception exception) {
      throw new RuntimeException(exception.toString());
    }
    resolved = cached;
    return (Class)resolved;
  }

  private int convertToInt(Object value) {
    return this.intCodec.invokeInt(value);
  }

  private static Field findField(Class type, String name, Class fieldType) {
    for (Field field : type.getDeclaredFields()) {
      if (field.getName().equals(name) && field
        .getType() == fieldType)
        return field; 
    } 
    return null;
  }

  private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
    for (Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name) && method
        .getReturnType() == returnType) {
        Class[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length == paramCount) {
          int i = 0;
          while (true) {
            if (i < paramCount) {
              if (declaredTypes[i] != paramTypes[i])
                break; 
              i++;
              continue;
            } 
            return method;
          } 
        } 
      } 
    } 
    return null;
  }

  public SymbolLinker4() {
    super(LinkConfig.symbolLinker);
    this.stringCodec = newVarargsFieldRef(linkStringA(2907, 321879326769467L), true, String.class, new Class[0]);
    this.intCodec = newVarargsFieldRef(linkStringB(2908, 321879326769467L), true, int.class, new Class[0]);
  }

  private static Field resolveField(long key) {
    int slot = decodeName(key);
    Object cached = cache[slot];
    if (cached instanceof String) {
      String spec = names[slot];
      int end = spec.indexOf('\b');
      Class<?> owner = resolveClass(Long.parseLong(
            spec.substring(0, end), 36));
      int start = ++end;
      end = spec.indexOf('\b', start);
      String fieldName = spec.substring(start, end);
      start = end + 1;
      Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(start), 36));
      Class<?> current = owner;
      while (true) {
        Field field = findField(current, fieldName, fieldType);
        if (field != null) {
          cache[slot] = field;
          return field;
        } 
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
          for (int i = 0; i < interfaces.length; i++) {
            Field found = searchField(interfaces[i], fieldName, fieldType);
            if (found != null) {
              cache[slot] = found;
              return found;
            } 
          }  
        if (current
          .getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner
              .getName()).append(' ')
            .append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(buffer.toString());
        } 
        current = current.getSuperclass();
        if (current == null)
          current = resolveClass(213866264506791L); 
      } 
    } 
    return (Field)cached;
  }

  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
    long key = ((Long)args[args.length - 1]).longValue();
    try {
      MethodHandle methodHandle = resolveHandle(lookup, callSite, name, type, key);
      callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
      return (Object)methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }

  private static Field searchField(Class type, String name, Class fieldType) {
    Field field = findField(type, name, fieldType);
    if (field != null)
      return field; 
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Field found = searchField(interfaces[i], name, fieldType);
        if (found != null)
          return found; 
      }  
    return null;
  }

  private static Method searchMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method method = findMethod(type, name, returnType, paramCount, paramTypes);
    if (method != null)
      return method; 
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Method found = searchMethod(interfaces[i], name, returnType, paramCount, paramTypes);
        if (found != null)
          return found; 
      }  
    return null;
  }

  private static String linkStringA(int index, long key) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        Object callSite = Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() });
        linkage = Linkage.keep(0, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle methodHandle = MethodHandles.lookup().findStatic(SymbolLinker4.class, "", bootstrapType());
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle invokeBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        MethodHandle methodHandle = MethodHandles.lookup().findStatic(SymbolLinker4.class, "", invokeBootstrapType());
        linkage = Linkage.keep(2, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }

  private static MethodType invokeBootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static String linkStringB(int index, long key) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        Object callSite = Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() });
        linkage = Linkage.keep(3, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      } 
    } 
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }

  // Lazily linked call sites and handles; the first stored value or error wins.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return (Linkage)cells.get(slot);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object made;
      try {
        made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
      return made;
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      Object made;
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        made = arguments[2];
        made = MethodHandles.identity((Class)made).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
      return made;
    }
    
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(exception.getMessage()); 
      if (exception instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(exception.getMessage()); 
      if (exception instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(exception.getMessage()); 
      linkageError.initCause((exception.getCause() == null) ? exception : exception.getCause());
      return linkageError;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}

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

public class DynamicLinkBootstrap extends BaseModule {
  // Decoded descriptors, filled in lazily by resolveIndex
  private static final String[] names = new String[5];
  // Encoded descriptors, replaced by the resolved class, field or method once looked up
  private static final Object[] entries = new Object[5];

  public DynamicLinkBootstrap() {
    super(LinkConfig.DEFAULT);
  }

  // Decodes the descriptor selected by the top bits of the key and returns its slot
  private static int resolveIndex(long key) {
    int index = (int)(key >>> 46L);
    if (names[index] != null)
      return index;
    Object entry = entries[index];
    if (!(entry instanceof String))
      return index;
    int shift;
    switch ((int)(key >>> 42L & 0x3FL)) {
      case 0:
        shift = 42;
        break;
      case 1:
        shift = 32;
        break;
      case 2:
        shift = 22;
        break;
      case 3:
        shift = 33;
        break;
      case 4:
        shift = 27;
        break;
      case 5:
        shift = 16;
        break;
      case 6:
        shift = 30;
        break;
      case 7:
        shift = 43;
        break;
      case 8:
        shift = 44;
        break;
      case 9:
        shift = 60;
        break;
      case 10:
        shift = 11;
        break;
      case 11:
        shift = 25;
        break;
      case 12:
        shift = 0;
        break;
      case 13:
        shift = 49;
        break;
      case 14:
        shift = 12;
        break;
      case 15:
        shift = 50;
        break;
      case 16:
        shift = 18;
        break;
      case 17:
        shift = 2;
        break;
      case 18:
        shift = 56;
        break;
      case 19:
        shift = 21;
        break;
      case 20:
        shift = 26;
        break;
      case 21:
        shift = 55;
        break;
      case 22:
        shift = 34;
        break;
      case 23:
        shift = 37;
        break;
      case 24:
        shift = 28;
        break;
      case 25:
        shift = 23;
        break;
      case 26:
        shift = 36;
        break;
      case 27:
        shift = 19;
        break;
      case 28:
        shift = 7;
        break;
      case 29:
        shift = 41;
        break;
      case 30:
        shift = 48;
        break;
      case 31:
        shift = 14;
        break;
      case 32:
        shift = 45;
        break;
      case 33:
        shift = 38;
        break;
      case 34:
        shift = 52;
        break;
      case 35:
        shift = 15;
        break;
      case 36:
        shift = 35;
        break;
      case 37:
        shift = 1;
        break;
      case 38:
        shift = 3;
        break;
      case 39:
        shift = 17;
        break;
      case 40:
        shift = 54;
        break;
      case 41:
        shift = 46;
        break;
      case 42:
        shift = 39;
        break;
      case 43:
        shift = 53;
        break;
      case 44:
        shift = 58;
        break;
      case 45:
        shift = 61;
        break;
      case 46:
        shift = 59;
        break;
      case 47:
        shift = 57;
        break;
      case 48:
        shift = 6;
        break;
      case 49:
        shift = 47;
        break;
      case 50:
        shift = 10;
        break;
      case 51:
        shift = 40;
        break;
      case 52:
        shift = 24;
        break;
      case 53:
        shift = 31;
        break;
      case 54:
        shift = 4;
        break;
      case 55:
        shift = 62;
        break;
      case 56:
        shift = 20;
        break;
      case 57:
        shift = 8;
        break;
      case 58:
        shift = 29;
        break;
      case 59:
        shift = 13;
        break;
      case 60:
        shift = 51;
        break;
      case 61:
        shift = 63;
        break;
      case 62:
        shift = 5;
        break;
      default:
        shift = 9;
        break;
    } 
    int[] keyBytes = new int[6];
    for (int k = 0; k < 6; k++) {
      int value = (int)(key >>> 7 * (5 - k) & 0x7FL) - shift;
      if (value < 0)
        value += 128; 
      keyBytes[k] = value;
    } 
    char[] chars = ((String)entry).toCharArray();
    for (int k = 0; k < chars.length; k++) {
      int value = keyBytes[k % keyBytes.length];
      if (value == 0)
        break; 
      chars[k] = (char)(chars[k] ^ value);
    } 
    names[index] = new String(chars);
    return index;
  }

  private static Class resolveClass(long key) {
    int index = resolveIndex(key);
    Object entry = entries[index];
    Class type;
    try {
      if (entry instanceof String) {
        type = Class.forName(names[index]);
        entries[index] = type;
        return type;
      } 
    } catch (Exception exception) {
      throw new RuntimeException(exception.toString());
    } 
    type = (Class)entry;
    return type;
  }

  // Descriptor layout: owner key, '\b', field name, '\b', field type key
  private static Field resolveField(long key) {
    int index = resolveIndex(key);
    Object entry = entries[index];
    if (entry instanceof String) {
      String descriptor = names[index];
      int start = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int end = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, end);
      end++;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
      Class current = owner;
      while (true) {
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null) {
          entries[index] = field;
          return field;
        } 
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
            if (inherited != null) {
              entries[index] = inherited;
              return inherited;
            } 
          } 
        } 
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer stringBuffer = new StringBuffer();
          stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
          stringBuffer.append(fieldType.getName()).append(' ');
          stringBuffer.append(name);
          throw new RuntimeException(stringBuffer.toString());
        } 
        current = current.getSuperclass();
        if (current == null)
          current = resolveClass(237005890159305L); 
      } 
    } 
    return (Field)entry;
  }

  private static MethodHandle lookupHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle methodHandle;
      if (kind == 'J' || kind == 'l' || kind == '\u00d2' || kind == '\u00f8') {
        field = resolveField(key);
        Class declaringClass = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'J') {
          methodHandle = lookup.findGetter(declaringClass, memberName, fieldType);
        } else if (kind == 'l') {
          methodHandle = lookup.findSetter(declaringClass, memberName, fieldType);
        } else if (kind == '\u00d2') {
          methodHandle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
        } else {
          methodHandle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
        } 
      } else {
        method = resolveMethod(key);
        Class declaringClass = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == '\u00e0') {
          methodHandle = lookup.findStatic(declaringClass, memberName, methodType);
        } else if (kind == '\u00a4') {
          methodHandle = lookup.findVirtual(declaringClass, memberName, methodType);
        } else {
          methodHandle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
        } 
      } 
      // The trailing long key is not passed on to the target
      return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, new Class[] { long.class });
    } catch (Exception exception) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(exception.getClass().getName()).append(" : ");
      stringBuilder.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ");
      stringBuilder.append(exception.toString());
      throw new RuntimeException(stringBuilder.toString());
    } 
  }

  // Descriptor layout: owner key, '\b', method name, '\b', then each parameter type key and the return type key
  private static Method resolveMethod(long key) {
    int index = resolveIndex(key);
    Object entry = entries[index];
    if (entry instanceof String) {
      String descriptor = names[index];
      int start = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int nameEnd = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, nameEnd);
      int typeCount = -1;
      int position = nameEnd;
      do {
        typeCount++;
        position++;
      } while ((position = descriptor.indexOf(8, position)) > -1);
      int parameterCount = typeCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      Class returnType = null;
      int from = nameEnd + 1;
      for (int i = 0; i < typeCount; i++) {
        int to = descriptor.indexOf(8, from);
        returnType = resolveClass(Long.parseLong(descriptor.substring(from, to), 36));
        if (i < parameterCount)
          parameterTypes[i] = returnType; 
        from = to + 1;
      } 
      Class current = owner;
      while (true) {
        Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
          entries[index] = method;
          return method;
        } 
        if (current.getName().equals("java.lang.Object"))
          break; 
        if ((current = current.getSuperclass()) == null) {
          resolveClass(237005890159305L);
          break;
        } 
      } 
      current = owner;
      while (true) {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (method != null) {
              entries[index] = method;
              return method;
            } 
          } 
        } 
        if (current.getName().equals("java.lang.Object"))
          break; 
        if ((current = current.getSuperclass()) == null)
          current = resolveClass(237005890159305L); 
      } 
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
      stringBuffer.append(returnType.getName()).append(' ');
      stringBuffer.append(name).append('(');
      int i = 0;
      while (i < parameterCount) {
        stringBuffer.append(parameterTypes[i].getName());
        if (++i < parameterCount)
          stringBuffer.append(", "); 
      } 
      stringBuffer.append(')');
      throw new RuntimeException(stringBuffer.toString());
    } 
    return (Method)entry;
  }

  static {
    entries[0] = "";
    entries[1] = int.class;
    names[1] = "java/lang/Integer";
    entries[2] = "";
    entries[3] = "";
    entries[4] = "";
  }

  private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
    if (method != null)
      return method; 
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (inherited != null)
          return inherited; 
      }  
    return null;
  }

  private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null)
      return field; 
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
        if (inherited != null)
          return inherited; 
      }  
    return null;
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite mutableCallSite = new MutableCallSite(type);
    try {
      MethodHandle methodHandle = MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, mutableCallSite, name, type });
      methodHandle = MethodHandles.explicitCastArguments(methodHandle, type);
      mutableCallSite.setTarget(methodHandle);
      return mutableCallSite;
    } catch (Exception exception) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
    } 
  }

  // Links the call site on first use, then runs the resolved target with the original arguments
  private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
    try {
      long key = ((Long)arguments[arguments.length - 1]).longValue();
      MethodHandle methodHandle = lookupHandle(lookup, site, name, type, key);
      site.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
      return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }

  private static Field findDeclaredField(Class type, String name, Class fieldType) {
    for (Field field : type.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == fieldType)
        return field; 
    } 
    return null;
  }

  private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    for (Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length == parameterCount) {
          int i = 0;
          while (true) {
            if (i >= parameterCount)
              return method; 
            if (declaredTypes[i] != parameterTypes[i])
              break; 
            i++;
          } 
        } 
      } 
    } 
    return null;
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
          .parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(thrown.getMessage()); 
      linkageError.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return linkageError;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }

  @Override
  public void verifyLinkage() {
    if (GameVersion.current() == 15) {
      MethodInvoker invoker = Core.INSTANCE.getContext().state.invoker;
      try {
        if (!invoker.hasFailed())
          bind(invoker, LinkTarget.class, decodeFirst(719, 328103379964084L), decodeSecond(720, 328103379964084L)); 
      } catch (GameException gameException) {
        throw passThrough(gameException);
      }  
    } 
    if (GameVersion.current() >= 35) {
      MethodInvoker invoker = Core.INSTANCE.getContext().state.invoker;
      try {
        if (!invoker.hasFailed())
          bind(invoker, LinkTarget.class, decodeThird(721, 328103379964084L)); 
      } catch (GameException gameException) {
        throw passThrough(gameException);
      }  
    } 
  }

  private static GameException passThrough(GameException exception) {
    return exception;
  }

  private static String decodeFirst(int id, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }

  private static String decodeSecond(int id, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }

  private static String decodeThird(int id, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }

  private static MethodHandle stringBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinkBootstrap.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      } 
    } 
    return (MethodHandle)linked.get();
  }

  private static MethodHandle dispatchHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(DynamicLinkBootstrap.class, "", dispatchType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      } 
    } 
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodType dispatchType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}

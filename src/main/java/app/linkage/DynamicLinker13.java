package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker13 extends DynamicLinker5 {

  private static final String[] stringTable = new String[5];
  private static final Object[] resolvedCache    = new Object[5];
  private final MethodInvoker indexedInvoker;
  private final Invoker listInvoker = newMethodRef(stringSite0(1156, 293293755527426L), true, List.class);
  private final Invoker intInvoker = newMethodRef(stringSite1(1157, 293293755527426L), true, int.class);

  static {
    initTables();
  }

  private static Class resolveClass83(long cacheIdx) {
    java.lang.Class r = null;
    int p = decodeString(cacheIdx);
    Object c = resolvedCache[p];

    try {
      if(c instanceof java.lang.String) {
        r = java.lang.Class.forName(stringTable[p]);
        resolvedCache[p] = r;
        return r;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }

    r = (java.lang.Class)c;
    return r;
  }

  private static Object linkCallSite(MethodHandles.Lookup caller, MutableCallSite callSite, String methodName, MethodType type, Object[] args) {
    try {
      MethodHandle handle = createHandle(caller, callSite, methodName, type, ((Long) args[args.length - 1]).longValue());
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public List invokeList(Object target) {
    return (List)listInvoker.getObject(target);
  }

  private static Field findDeclaredField74(java.lang.Class sub, java.lang.String fieldB, java.lang.Class cls) {
    java.lang.reflect.Field[] declaredFields = sub.getDeclaredFields();

    for(int i = 0; i < declaredFields.length; ++i) {
      Field field = declaredFields[i];
      if(field.getName().equals(fieldB) && field.getType() == cls) {
        return field;
      }
    }

    return null;
  }

  // Method specs are '\b'-separated: owner class key, method name, parameter type keys, return type key.
  private static java.lang.reflect.Method resolveMethod89(long what) {
    int slot = decodeString(what);
    java.lang.Object cached = resolvedCache[slot];

    if(cached instanceof java.lang.String) {
      String methodA = stringTable[slot];
      int cursor = methodA.indexOf('\b');
      java.lang.Class sub = resolveClass83(Long.parseLong(methodA.substring(0, cursor), 36));
      int start = cursor + 1;
      cursor = methodA.indexOf('\b', start);
      java.lang.String fidx = methodA.substring(start, cursor);
      int paramC = -1;
      int scan = cursor;

      do {
        ++paramC;
        ++scan;
      } while((scan = methodA.indexOf('\b', scan)) > -1);

      Class[] params = new Class[paramC - 1];
      Class returnType = null;
      start = cursor + 1;

      for(int i = 0; i < paramC; ++i) {
        int idx = methodA.indexOf('\b', start);
        returnType = resolveClass83(Long.parseLong(methodA.substring(start, idx), 36));
        if(i < paramC - 1) {
          params[i] = returnType;
        }

        start = idx + 1;
      }

      Class sub1 = sub;

      while(true) {
        Method r = findDeclaredMethod(sub1, fidx, returnType, paramC - 1, params);
        if(r != null) {
          resolvedCache[slot] = r;
          return r;
        }

        if(sub1.getName().equals("java.lang.Object")) {
          break;
        }

        if((sub1 = sub1.getSuperclass()) == null) {
          resolveClass83(239718182457796L);
          break;
        }
      }

      sub1 = sub;

      while(true) {
        Class[] interfaces = sub1.getInterfaces();
        if(interfaces != null) {
          for(int i = 0; i < interfaces.length; ++i) {
            Method r = findMethodInInterfaces(interfaces[i], fidx, returnType, paramC - 1, params);
            if(r != null) {
              resolvedCache[slot] = r;
              return r;
            }
          }
        }

        if(sub1.getName().equals("java.lang.Object")) {
          break;
        }

        sub1 = sub1.getSuperclass();
        if(sub1 == null) {
          sub1 = resolveClass83(239718182457796L);
        }
      }

      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(sub.getName()).append(' ').append(returnType.getName()).append(' ').append(fidx).append('(');
      int i = 0;

      while(i < paramC - 1) {
        message.append(params[i].getName());
        ++i;
        if(i < paramC - 1) {
          message.append(", ");
        }
      }

      message.append(')');
      throw new RuntimeException(message.toString());
    } else {
      return (Method)cached;
    }
  }

  // Decodes the string in the slot picked by the key's top bits, XOR-ing it with six bytes taken from the rest of the key.
  private static int decodeString(long packed) {
    int stringIndex = (int)(packed >>> 46);
    Object str = stringTable[stringIndex];
    if(str != null) {
      return stringIndex;
    }

    java.lang.Object obj = resolvedCache[stringIndex];
    if(!(obj instanceof java.lang.String)) {
      return stringIndex;
    }

    int offset = 0;
    switch ((int)(packed >>> 42 & 63)) {
      case 0:
        offset = 12;
        break;
      case 1:
        offset = 51;
        break;
      case 2:
        offset = 54;
        break;
      case 3:
        offset = 24;
        break;
      case 4:
        offset = 44;
        break;
      case 5:
        offset = 61;
        break;
      case 6:
        offset = 45;
        break;
      case 7:
        offset = 55;
        break;
      case 8:
        offset = 9;
        break;
      case 9:
        offset = 40;
        break;
      case 10:
        offset = 14;
        break;
      case 11:
        offset = 35;
        break;
      case 12:
        offset = 62;
        break;
      case 13:
        offset = 39;
        break;
      case 14:
        offset = 57;
        break;
      case 15:
        offset = 53;
        break;
      case 16:
        offset = 1;
        break;
      case 17:
        offset = 27;
        break;
      case 18:
        offset = 28;
        break;
      case 19:
        offset = 25;
        break;
      case 20:
        offset = 32;
        break;
      case 21:
        offset = 31;
        break;
      case 22:
        offset = 63;
        break;
      case 23:
        offset = 13;
        break;
      case 24:
        offset = 17;
        break;
      case 25:
        offset = 48;
        break;
      case 26:
        offset = 2;
        break;
      case 27:
        offset = 19;
        break;
      case 28:
        offset = 3;
        break;
      case 29:
        offset = 46;
        break;
      case 30:
        offset = 34;
        break;
      case 31:
        offset = 16;
        break;
      case 32:
        offset = 7;
        break;
      case 33:
        offset = 6;
        break;
      case 34:
        offset = 5;
        break;
      case 35:
        offset = 21;
        break;
      case 36:
        offset = 49;
        break;
      case 37:
        offset = 26;
        break;
      case 38:
        offset = 38;
        break;
      case 39:
        offset = 30;
        break;
      case 40:
        offset = 18;
        break;
      case 41:
        offset = 58;
        break;
      case 42:
        offset = 10;
        break;
      case 43:
        offset = 50;
        break;
      case 44:
        offset = 11;
        break;
      case 45:
        offset = 20;
        break;
      case 46:
        offset = 52;
        break;
      case 47:
        offset = 8;
        break;
      case 48:
        offset = 42;
        break;
      case 49:
        offset = 43;
        break;
      case 50:
        offset = 59;
        break;
      case 51:
        offset = 56;
        break;
      case 52:
        offset = 37;
        break;
      case 53:
        offset = 15;
        break;
      case 54:
        offset = 60;
        break;
      case 55:
        offset = 23;
        break;
      case 56:
        offset = 4;
        break;
      case 57:
        offset = 41;
        break;
      case 58:
        offset = 29;
        break;
      case 59:
        offset = 22;
        break;
      case 60:
        offset = 0;
        break;
      case 61:
        offset = 47;
        break;
      case 62:
        offset = 36;
        break;
      default:
        offset = 33;
    }

    int[] keyBytes = new int[6];
    for(int i = 0; i < 6; ++i) {
      int key = (int)(packed >>> 7 * (5 - i) & 127) - offset;
      if(key < 0) {
        key += 128;
      }

      keyBytes[i] = key;
    }

    char[] stringChars = ((java.lang.String)obj).toCharArray();

    for(int i = 0; i < stringChars.length; ++i) {
      int abyte = keyBytes[i % keyBytes.length];
      if(abyte == 0) {
        break;
      }

      stringChars[i] = (char)(stringChars[i] ^ abyte);
    }

    stringTable[stringIndex] = new String(stringChars);
    return stringIndex;
  }

  public DynamicLinker13() {
    super(LinkConfig.OWNER_TYPE);
    indexedInvoker = newVarargsFieldRef(stringSite2(1158, 293293755527426L), true, LinkConfig.ARGUMENT_TYPE, int.class);
  }

  // Field specs are '\b'-separated: owner class key, field name, field type key.
  private static Field resolveField89(long what) {
    int slot = decodeString(what);
    Object cached = resolvedCache[slot];

    if(cached instanceof String) {
      String fieldA = stringTable[slot];
      int cursor = fieldA.indexOf('\u0008');
      Class sub = resolveClass83(Long.parseLong(fieldA.substring(0, cursor), 36));
      int start = cursor + 1;
      cursor = fieldA.indexOf('\u0008', start);
      String fieldB = fieldA.substring(start, cursor);
      Class cls = resolveClass83(Long.parseLong(fieldA.substring(cursor + 1), 36));
      Class sub1 = sub;
      Field field;

      while(true) {
        field = findDeclaredField74(sub1, fieldB, cls);
        if(field != null) {
          break;
        }

        Class[] interfaces = sub1.getInterfaces();
        if(interfaces != null) {
          for(int i = 0; i < interfaces.length; ++i) {
            Field found = findFieldInInterfaces(interfaces[i], fieldB, cls);
            if(found != null) {
              resolvedCache[slot] = found;
              return found;
            }
          }
        }

        if(sub1.getName().equals("java.lang.Object")) {
          throw new RuntimeException((new StringBuffer()).append("NoSuchFieldException in ").append(sub.getName()).append(' ').append(cls.getName()).append(' ').append(fieldB).toString());
        }

        sub1 = sub1.getSuperclass();
        if(sub1 == null) {
          sub1 = resolveClass83(239718182457796L);
        }
      }

      resolvedCache[slot] = field;
      return field;
    } else {
      return (Field) cached;
    }
  }

  private static Field findFieldInInterfaces(Class sub, String fieldB, Class cls) {
    Field field = findDeclaredField74(sub, fieldB, cls);
    if(field != null) {
      return field;
    }

    Class[] interfaces = sub.getInterfaces();
    if(interfaces != null) {
      for(int i = 0; i < interfaces.length; ++i) {
        Field found = findFieldInInterfaces(interfaces[i], fieldB, cls);
        if(found != null) {
          return found;
        }
      }
    }

    return null;
  }

  public int invokeInt(Object target) {
    return intInvoker.getInt(target);
  }

  private static void initTables() {
    Object[] cache = resolvedCache;
    cache[0] = "";
    cache[1] = int.class;
    stringTable[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  private Object invokeAt(Object target, int index) {
    return indexedInvoker.invoke(target, index);
  }

  private static java.lang.invoke.MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite callSite, java.lang.String methodName, java.lang.invoke.MethodType type, long what) {
    char kind = methodName.charAt(0);
    java.lang.invoke.MethodHandle handle;
    java.lang.reflect.Method m0 = null;
    java.lang.reflect.Field f0 = null;
    try {
      Class cls;
     if(kind == 100 || kind == 76 || kind == 221 || kind == 207) {
      f0 = resolveField89(what);
       cls = f0.getDeclaringClass();
      methodName = f0.getName();
      java.lang.Class fieldType= f0.getType();
      if(kind == 100) {
        handle = caller.findGetter(cls, methodName, fieldType);
      } 
      else {
        if(kind == 76) {
          handle = caller.findSetter(cls, methodName, fieldType);
        } 
        else {
          if(kind == 221) {
            handle = caller.findStaticGetter(cls, methodName, fieldType);
          } 
          else {
            handle = caller.findStaticSetter(cls, methodName, fieldType);
          }
        }
      }
    } 
    else {
      m0 =  resolveMethod89(what);
       cls = m0.getDeclaringClass();
      methodName = m0.getName();
      MethodType methodType= MethodType.methodType(m0.getReturnType(), m0.getParameterTypes());
      if(kind == 195) {
        handle = caller.findVirtual(cls, methodName, methodType);
      } 
      else {
        if(kind == 212) {
          handle = caller.findStatic(cls, methodName, methodType);
        } 
        else {
          handle = caller.findSpecial(cls, methodName, methodType, cls);
        }
      }
    }

    return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
  } 
  catch (Exception e) {
    StringBuilder sb = new StringBuilder();
    sb.append(e.getClass().getName()).append(" : ").append(
      f0 != null? f0.toString() : (m0 != null? m0.toString() : " null ")
    ).append(" : ").append(e.toString());
    throw new RuntimeException(sb.toString());
  }
}

  static Object dispatchInvokeAt(DynamicLinker13 linker, Object target, int index) {
    return linker.invokeAt(target, index);
  }

  private static java.lang.reflect.Method findMethodInInterfaces(java.lang.Class sub, java.lang.String methodA, java.lang.Class returnType, int paramN, java.lang.Class[] params) {
    java.lang.reflect.Method method = findDeclaredMethod(sub, methodA, returnType, paramN, params);
    if(method != null) {
      return method;
    } else {
      Class[] interfaces = sub.getInterfaces();
      if(interfaces != null) {
        for(int i1 = 0; i1 < interfaces.length; ++i1) {
          java.lang.reflect.Method i = findMethodInInterfaces(interfaces[i1], methodA, returnType, paramN, params);
          if(i != null) {
            return i;
          }
        }
      }

      return null;
    }
  }

  private static java.lang.reflect.Method findDeclaredMethod(java.lang.Class sub, java.lang.String methodA, java.lang.Class returnType, int paramN, java.lang.Class[] params) {

    for(Method method : sub.getDeclaredMethods()) {
      if(method.getName().equals(methodA) && method.getReturnType() == returnType) {
        java.lang.Class[] arr = method.getParameterTypes();
        if(arr.length == paramN) {
          int i = 0;

          while(true) {
            if(i < paramN) {
              if(arr[i] == params[i]) {
                ++i;
                continue;
              }
              break;
            }

            return method;
          }
        }
      }
    }

    return null;
  }

  private static java.lang.invoke.CallSite createCallSite(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String methodName, java.lang.invoke.MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      MethodHandle boot = bootstrapHandle1();
      MethodType vararg = type;
      MethodHandle resolver = boot.asCollector(java.lang.Object[].class, vararg.parameterCount());
      MethodHandle bound = MethodHandles.insertArguments(resolver, 0, new Object[]{caller, callSite, methodName, type});
      MethodHandle typed = MethodHandles.explicitCastArguments(bound, type);
      callSite.setTarget(typed);
      return callSite;
    } 
    catch(Exception e) {
      throw new RuntimeException(""+" : "+  methodName+" : "+type.toString(), e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static java.lang.String stringSite0(int invdyIdx, long cpInfo) {
  Linkage site=Linkage.cells.get(0);
  if(site==null)
   try{ site=Linkage.keep(0,Linkage.site(bootstrapHandle0(),MethodHandles.lookup(),"",bootstrapType1()),null);
  }
   catch(LinkageError ex){site=Linkage.keep(0,null,ex);}
  try{ return(java.lang.String)((CallSite)site.get()).getTarget().invokeExact(invdyIdx,cpInfo);
  }
  catch(Throwable ex ){throw Linkage.pass(ex);}
  }
  private static java.lang.invoke.MethodHandle bootstrapHandle0() {
  Linkage linked=Linkage.cells.get(1);
  if(linked==null)
  try{
    linked=Linkage.keep(1,MethodHandles.lookup().findStatic(DynamicLinker13.class,"",bootstrapType0()),null);
  }
  catch(ReflectiveOperationException ex){linked=Linkage.keep(1,null,Linkage.failure(ex));}
  catch(LinkageError ex){linked=Linkage.keep(1,null,ex);}
  return (MethodHandle)linked.get();
} 
private static java.lang.invoke.MethodType bootstrapType0(){
  Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
  return MethodType.methodType(CallSite.class,params );
} 
private static java.lang.invoke.MethodType bootstrapType1(){
  Class<?>[] params = new Class<?>[]{int.class, long.class};
  return MethodType.methodType(java.lang.String.class,params );
}

private static java.lang.String stringSite1(int invdyIdx, long cpInfo) {
  Linkage site=Linkage.cells.get(2);
  if(site==null)
   try{ site=Linkage.keep(2,Linkage.site(bootstrapHandle0(),MethodHandles.lookup(),"",bootstrapType1()),null);
  }
   catch(LinkageError ex){site=Linkage.keep(2,null,ex);}
  try{ return(java.lang.String)((CallSite)site.get()).getTarget().invokeExact(invdyIdx,cpInfo);
  }
  catch(Throwable ex ){throw Linkage.pass(ex);}
  }

  private static java.lang.String stringSite2(int invdyIdx, long cpInfo) {
  Linkage site=Linkage.cells.get(3);
  if(site==null)
   try{ site=Linkage.keep(3,Linkage.site(bootstrapHandle0(),MethodHandles.lookup(),"",bootstrapType1()),null);
  }
   catch(LinkageError ex){site=Linkage.keep(3,null,ex);}
  try{ return(java.lang.String)((CallSite)site.get()).getTarget().invokeExact(invdyIdx,cpInfo);
  }
  catch(Throwable ex ){throw Linkage.pass(ex);}
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle1() {
  Linkage linked=Linkage.cells.get(4);
  if(linked==null)
  try{
    linked=Linkage.keep(4,MethodHandles.lookup().findStatic(DynamicLinker13.class,"",bootstrapType2()),null);
  }
  catch(ReflectiveOperationException ex){linked=Linkage.keep(4,null,Linkage.failure(ex));}
  catch(LinkageError ex){linked=Linkage.keep(4,null,ex);}
  return (MethodHandle)linked.get();
} 
private static java.lang.invoke.MethodType bootstrapType2(){
  Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, java.lang.String.class, MethodType.class, Object[].class};
  return MethodType.methodType(Object.class,params );
}
  private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
  final Object value;
  final LinkageError error;
  Linkage(Object val,LinkageError err) {value=val;error=err;}
  
  // 缓存链接
  static Linkage keep(int slot,Object val,LinkageError err) {
    cells.compareAndSet(slot,null,new Linkage(val,err));
    return cells.get(slot);
  }

  // 链接
  Object get() {
    if(error != null) {
      throw error;
    }
    return value;
  }

  // 获取发现链接结果
  static Object site(MethodHandle boot, Object... args) {
    Object result;
    try {
      result = boot.invokeWithArguments(args);
      if(!(result instanceof CallSite)) {
        throw new ClassCastException();
      }

      MethodType actual = ((CallSite)result).getTarget().type();
      Object expect = args[2];  // 获取调用目标方法签名
      if(!actual.equals(expect)) {
        throw new WrongMethodTypeException();
      }
    }
    catch(Error error) {
      throw error;
    }
    catch(Throwable e) {
      throw new BootstrapMethodError(e);
    }

    return result;
  }

  static Object constant(MethodHandle boot, Object... args) {
    try {
      if(boot.type().parameterCount() < 2 || boot.type().parameterType(0)!=MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      Class cls=(Class)args[2];
      return MethodHandles.identity(cls).invoke(boot.invokeWithArguments(args));
    }
    catch(Error err) {
      throw err;
    }
    catch(Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }

  static LinkageError failure(ReflectiveOperationException ex) {
    if(ex.getCause() instanceof LinkageError) {
      return(LinkageError)ex.getCause();
    }
    LinkageError error=new IncompatibleClassChangeError(ex.getMessage());
    if(ex instanceof IllegalAccessException) {
      error=new IllegalAccessError(ex.getMessage());
    }
    if(ex instanceof NoSuchMethodException) {
      error=new NoSuchMethodError(ex.getMessage());
    }
    if(ex instanceof NoSuchFieldException) {
      error=new NoSuchFieldError(ex.getMessage());
    }
    error.initCause(ex.getCause()==null?ex:ex.getCause());
    return error;
  }

  static<T extends Throwable> RuntimeException pass(Throwable ex) throws T{throw(T)ex;}
}
}

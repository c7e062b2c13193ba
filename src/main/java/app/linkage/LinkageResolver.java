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

public class LinkageResolver extends BaseLinker {
  private static final String[] names = new String[5];
  private static final Object[] cache = new Object[5];
  
  static {
    initTables();
  }
  
  private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int parameterTypeCount, Class[] parameterTypes) {
    Method[] methods=clazz.getDeclaredMethods();
    for(Method m:methods) {
      if(m.getName().equals(methodName)) {
        if(m.getReturnType()==returnType) {
          Class[] types=m.getParameterTypes();
          if(types.length!=parameterTypeCount) continue;
          boolean match=true;
          for(int i=0;i<parameterTypeCount;i++) {
            if(types[i]!=parameterTypes[i]) {
              match=false;
            }
          }
          if(match) return m;
        }
      }
    }
    return null;
  }
  
  private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
    Field[] fields=clazz.getDeclaredFields();
    for(Field f:fields) {
      if(f.getName().equals(fieldName)) {
        if(f.getType()==fieldType) {
          return f;
        }
      }
    }
    return null;
  }
  
  private static Class resolveClass(long key) {
    Object obj=null;
    int idx=decodeEntry(key);
    obj=cache[idx];
    try {
      if(obj instanceof String) {   // 1st time, it is a String
        Class retval=Class.forName(names[idx]);
        cache[idx]=retval;
        return retval;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    return (Class)obj;
  }
  
  private static Field findField(Class clazz, String fieldName, Class fieldType) {
    Field field=findDeclaredField(clazz, fieldName, fieldType);
    if(field!=null) return field;
    
    // Look for the field in implemented intefaces
    Class[] interfaces = clazz.getInterfaces();
    if(interfaces!=null) {
      for(int i=0;i<interfaces.length;i++) {
        field = findField(interfaces[i], fieldName, fieldType);
        if(field!=null) return field;
      }
    }
    return null;
  }
  
  private static Method findMethod(Class clazz, String methodName, Class returnType, int parameterTypeCount, Class[] parameterTypes) {
    Method method = findDeclaredMethod(clazz, methodName, returnType, parameterTypeCount, parameterTypes);
    if(method!=null) return method;
    
    // Look for the method in implemented intefaces
    Class[] interfaces = clazz.getInterfaces();
    if(interfaces!=null) {
      for(int i=0;i<interfaces.length;i++) {
        method = findMethod(interfaces[i], methodName, returnType, parameterTypeCount, parameterTypes);
        if(method!=null) return method;
      }
    }
    return null;
  }
  
  private static Field resolveField(long key) {
    int idx=decodeEntry(key);
    Object obj=cache[idx];
    if(obj instanceof String) {   // 1st time, it is a String
      String str=names[idx];
      int from=0;
      int to=str.indexOf('\b',from);
      String key1=str.substring(from,to);
      Class owner=resolveClass(Long.parseLong(key1,36));
      from=to+1;
      to=str.indexOf('\b',from);
      String fieldName=str.substring(from,to);
      from=to+1;
      String key2=str.substring(from);
      Class type=resolveClass(Long.parseLong(key2,36));
      
      Class cl = owner;
      Field field;

      for(;;) {
        field = findDeclaredField(cl,fieldName,type);
        if(field!=null) break;
        // Look for the field in implemented intefaces
        Class[] interfaces = cl.getInterfaces();
        if(interfaces!=null) {
          for(int i=0;i<interfaces.length;i++) {
            field = findField(interfaces[i], fieldName, type);
            if(field!=null) break;
          }
          if(field!=null) break;
        }
        if(cl.getName().equals("java.lang.Object")) {
          StringBuffer sb=new StringBuffer();
          sb.append("NoSuchFieldException in ");
          sb.append(owner.getName()).append(' ').append(type.getName());
          sb.append(' ').append(fieldName);
          throw new RuntimeException(sb.toString());
        }
        cl = cl.getSuperclass();
        if(cl==null) cl=resolveClass(261815489719373L);
      }
      cache[idx]=field;
      return field;
    }
    return (Field)obj;
  }
  
  private static Method resolveMethod(long key) {
    int idx=decodeEntry(key);
    Object obj=cache[idx];
    if(obj instanceof String) {   // 1st time, it is a String
      String str=names[idx];
      int from=0;
      int to=str.indexOf('\b',from);
      String key1=str.substring(from,to);
      from=to+1;
      Class owner=resolveClass(Long.parseLong(key1,36));
      to=str.indexOf('\b',from);
      String methodName=str.substring(from,to);
      // find the number of parameters in str
      int idx0=-1;
      int idx1=to;
      do {
        idx0++;
        idx1++;
      } while((idx1=str.indexOf('\b',idx1))>-1);
      int pcnt=idx0-1; // The last of the idx is return type
      Class[] parameters=new Class[pcnt];
      Class returnValue=null;
      to++;   // Skip the delimiter after the name
      for(int i=0;i<idx0;i++) {
        from=to;
        to=str.indexOf('\b',from);
        String key2=str.substring(from,to);
        returnValue=resolveClass(Long.parseLong(key2,36));
        if(i<pcnt) parameters[i]=returnValue;
        to++;   // Get next class
      }
      Method method = null;
      Class cl = owner;
      for(;;) {
        method = findDeclaredMethod(cl, methodName, returnValue,pcnt,parameters);
        if(method!=null) {
          cache[idx]=method;
          return method;
        }
        if(cl.getName().equals("java.lang.Object")) break;
        cl = cl.getSuperclass();
        if(cl==null) {
          cl=resolveClass(261815489719373L);
          break;
        }
      }
      cl = owner;
      for(;;) {
        // Look for the method in implemented intefaces
        Class[] interfaces = cl.getInterfaces();
        if(interfaces!=null) {
          for(int i=0;i<interfaces.length;i++) {
            method = findMethod(interfaces[i], methodName, returnValue, pcnt,parameters);
            if(method!=null) {
              cache[idx]=method;
              return method;
            }
          }
        }

        if(cl.getName().equals("java.lang.Object")) break;
        cl = cl.getSuperclass();
        if(cl==null) {
          cl=resolveClass(261815489719373L);
        }
      }
      StringBuffer sb=new StringBuffer();
      sb.append("NoSuchMethodException in ");
      sb.append(owner.getName()).append(' ').append(returnValue.getName());
      sb.append(' ').append(methodName).append('(');
      for(int i=0;i<pcnt;i++) {
        sb.append(parameters[i].getName());
        if(i+1<pcnt) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)obj;
  }
  
  public LinkageResolver() {
    super(Settings3.LINKAGE_RESOLVER);
  }
  
  // The first character of the name selects the kind of member handle
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    char kind=name.charAt(0);
    Field field=null;
    Method method=null;
    try {
      MethodHandle handle;
      if(kind!='p' && kind!='j' && kind!='Q' && kind!='t') {
        method=resolveMethod(key);
        Class owner=method.getDeclaringClass();
        String memberName=method.getName();
        MethodType methodType=MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if(kind=='N') {
          handle=lookup.findVirtual(owner, memberName, methodType);
        } else if(kind=='\u00d5') {
          handle=lookup.findStatic(owner, memberName, methodType);
        } else {
          handle=lookup.findSpecial(owner, memberName, methodType, owner);
        }
      } else {
        field=resolveField(key);
        Class owner=field.getDeclaringClass();
        String memberName=field.getName();
        Class fieldType=field.getType();
        if(kind=='p') {
          handle=lookup.findGetter(owner, memberName, fieldType);
        } else if(kind=='j') {
          handle=lookup.findSetter(owner, memberName, fieldType);
        } else if(kind=='Q') {
          handle=lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle=lookup.findStaticSetter(owner, memberName, fieldType);
        }
      }
      return MethodHandles.dropArguments(handle, type.parameterCount()-1, long.class);
    } catch (Exception ex) {
      StringBuilder sb=new StringBuilder();
      sb.append(ex.getClass().getName()).append(" : ")
        .append(field!=null ? field.toString() : method!=null ? method.toString() : " null ")
        .append(" : ").append(ex.toString());
      throw new RuntimeException(sb.toString());
    }
  }
  
  private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      MethodHandle handle=resolveHandle(lookup, site, name, type, ((Long)args[args.length-1]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site=new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception ex) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), ex);
    }
  }
  
  @Override
  public void linkSites() {
    register(Application.INSTANCE.getContext().registries.primary,PrimaryEntry.class,decodeString0(155,341029327936610L));
    register(Application.INSTANCE.getContext().registries.secondary,SecondaryEntry.class,decodeString1(156,341029327936610L));
  }
  
  private static void initTables() {
    // Declare the entries
    Object[] cache=LinkageResolver.cache;
    cache[0]="";
    cache[1]=int.class;
    names[1]="java/lang/Integer";
    cache[2]="";
    cache[3]="";
    cache[4]="";
  }
  
  private static int decodeEntry(long l) {
    int idx=(int)(l>>>46);
    if(names[idx]!=null) return idx;
    Object obj=cache[idx];
    if(obj instanceof String==false) return idx;
    int k=0,j=keys(l);
    String[] keys=new String[6];
    for(int i=0;i<6;i++) {
      int key=(int)((l>>>(7*(5-i))) & 0x7fL);
      key -= (j);
      if(key<0) key+=128;
      keys[i]=Integer.toHexString(key);
    }
    char[] strArray = ((String)obj).toCharArray();
    for(int i=0;i<strArray.length;i++) {
      int key=Integer.valueOf(keys[i%keys.length],16);
      if(key==0) break;
      strArray[i]^=key;
    }
    String originalString=new String(strArray);
    names[idx]=originalString;
    return idx;
  }
  
  private static int keys(long value) {
    int v=(int)((value >>> 42) & 0x3fL);
    switch(v) {
    case 0x00000000:v=0x00000037;break;
    case 0x00000001:v=0x00000035;break;
    case 0x00000002:v=0x00000019;break;
    case 0x00000003:v=0x00000008;break;
    case 0x00000004:v=0x00000038;break;
    case 0x00000005:v=0x0000003b;break;
    case 0x00000006:v=0x00000029;break;
    case 0x00000007:v=0x00000022;break;
    case 0x00000008:v=0x00000006;break;
    case 0x00000009:v=0x00000032;break;
    case 0x0000000a:v=0x00000020;break;
    case 0x0000000b:v=0x0000000a;break;
    case 0x0000000c:v=0x00000039;break;
    case 0x0000000d:v=0x0000001c;break;
    case 0x0000000e:v=0x00000018;break;
    case 0x0000000f:v=0x00000000;break;
    case 0x00000010:v=0x0000002d;break;
    case 0x00000011:v=0x00000026;break;
    case 0x00000012:v=0x0000003d;break;
    case 0x00000013:v=0x0000002c;break;
    case 0x00000014:v=0x00000027;break;
    case 0x00000015:v=0x0000002a;break;
    case 0x00000016:v=0x00000021;break;
    case 0x00000017:v=0x0000001d;break;
    case 0x00000018:v=0x00000017;break;
    case 0x00000019:v=0x0000003a;break;
    case 0x0000001a:v=0x0000001f;break;
    case 0x0000001b:v=0x00000003;break;
    case 0x0000001c:v=0x00000012;break;
    case 0x0000001d:v=0x00000036;break;
    case 0x0000001e:v=0x0000000b;break;
    case 0x0000001f:v=0x0000003f;break;
    case 0x00000020:v=0x0000002e;break;
    case 0x00000021:v=0x00000031;break;
    case 0x00000022:v=0x0000001a;break;
    case 0x00000023:v=0x00000023;break;
    case 0x00000024:v=0x0000003c;break;
    case 0x00000025:v=0x0000003e;break;
    case 0x00000026:v=0x00000013;break;
    case 0x00000027:v=0x0000000d;break;
    case 0x00000028:v=0x0000001e;break;
    case 0x00000029:v=0x00000034;break;
    case 0x0000002a:v=0x0000001b;break;
    case 0x0000002b:v=0x00000005;break;
    case 0x0000002c:v=0x00000028;break;
    case 0x0000002d:v=0x00000025;break;
    case 0x0000002e:v=0x00000030;break;
    case 0x0000002f:v=0x00000001;break;
    case 0x00000030:v=0x0000000e;break;
    case 0x00000031:v=0x00000015;break;
    case 0x00000032:v=0x0000000f;break;
    case 0x00000033:v=0x0000002f;break;
    case 0x00000034:v=0x00000033;break;
    case 0x00000035:v=0x00000010;break;
    case 0x00000036:v=0x0000002b;break;
    case 0x00000037:v=0x00000004;break;
    case 0x00000038:v=0x0000000c;break;
    case 0x00000039:v=0x00000014;break;
    case 0x0000003a:v=0x00000011;break;
    case 0x0000003b:v=0x00000002;break;
    case 0x0000003c:v=0x00000009;break;
    case 0x0000003d:v=0x00000007;break;
    case 0x0000003e:v=0x00000024;break;

    // Default case
    default:v=0x00000016;break;
    }
    return v;
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
  
  private static final class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
    
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        final Object made = bootstrap.invokeWithArguments(arguments);
        if ((made instanceof CallSite) == false) {
          throw new ClassCastException();
        }
        if (((CallSite)made).getTarget().type().equals(arguments[2]) == false) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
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
      throw (T)thrown;
    }

  }

  // Type: (I, J)Ljava/lang/String;
  private static String decodeString0(int key, long entry) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Bootstrap method: LinkageResolver.bootstrap(Lookup, String, MethodType)CallSite
        CallSite site = (CallSite)Linkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                               "", decodeStringType());
        linked = Linkage.keep(0, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact((int)key, (long)entry);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle0() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        MethodHandle handle = null; 
        handle = MethodHandles.lookup().findStatic(LinkageResolver.class, "", bootstrapType0());
        linked = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType decodeStringType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  // Type: (I, J)Ljava/lang/String;
  private static String decodeString1(int key, long entry) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Bootstrap method: LinkageResolver.bootstrap(Lookup, String, MethodType)CallSite
        CallSite site = (CallSite)Linkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                               "", decodeStringType());
        linked = Linkage.keep(2, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact((int)key, (long)entry);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle1() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        MethodHandle handle = null; 
        handle = MethodHandles.lookup().findStatic(LinkageResolver.class, "", invokeLinkedType());
        linked = Linkage.keep(3, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType invokeLinkedType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

}

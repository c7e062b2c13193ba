package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkedAccessor extends DynamicLinker {

  // Per slot: the encoded descriptor until resolved, then the resolved Class, Method or Field.
  private static final Object[] resolved = new Object[5];
  // Per slot: the decoded descriptor string.
  private static final String[] strings = new String[5];
  
  private static Method resolveMethod(long slv) {
    int i = decodeSlot(slv);
    if(resolved[i] instanceof String) {
      String cs = strings[i];
      int csp = cs.indexOf(8);
      String r = cs.substring(0, csp);
      Class declaringClass = resolveClass(Long.parseLong(r, 36));
      r = cs.substring(++csp, csp = cs.indexOf(8, csp));
      String name = r;
      int j = csp, j1 = -1;
      do {
        j1++;
        j++;
      } while((j = cs.indexOf(8, j)) > -1);
      Class[] params = new Class[j1-1];
      Class retType = null;
      for(j = 0; j < j1; ++j) {
        r = cs.substring(++csp, csp = cs.indexOf(8, csp));
        Class c = resolveClass(Long.parseLong(r, 36));
        if(j < j1-1) params[j] = c;
        else retType = c;
      }
      Class classToSearch = declaringClass;
      Method ret;
      do {
        if((ret = findDeclaredMethod(classToSearch, name, retType, j1-1, params)) != null) {
          resolved[i] = ret;
          return ret;
        }
        if(classToSearch.getName().equals("java.lang.Object")) break;
        classToSearch = classToSearch.getSuperclass();
        if(classToSearch != null) continue;
        resolveClass(243544960056435L);
        break;
      } while(true);
      classToSearch = declaringClass;
      do {
        Class[] ifaces = classToSearch.getInterfaces();
        if(ifaces != null) {
          for(j = 0; j < ifaces.length; ++j)
            if((ret = findMethodInHierarchy(ifaces[j], name, retType, j1-1, params)) != null) {
              resolved[i] = ret;
              return ret;
            }
        }
        if(classToSearch.getName().equals("java.lang.Object")) break;
        classToSearch = classToSearch.getSuperclass();
        if(classToSearch == null) classToSearch = resolveClass(243544960056435L);
      } while(true);
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ")
        .append(declaringClass.getName())
        .append(' ')
        .append(retType.getName())
        .append(' ')
        .append(name)
        .append('(');
      for(j = 0; j < j1-1; ++j) {
        sb.append(params[j].getName());
        if(j+1 < j1-1) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)resolved[i];
  }

  // Decodes the descriptor of a slot on first use; the slot index sits in the top bits, the key in the rest.
  private static int decodeSlot(long slv) {
    int i = (int)(slv >>> 46);
    if(strings[i] != null) return i;
    Object enc = resolved[i];
    if(!(enc instanceof String)) return i;
    int shift;
    switch((int)(slv >>> 42 & 0x3fL)) {
      case 0: shift = 52; break;
      case 1: shift = 32; break;
      case 2: shift = 13; break;
      case 3: shift = 6; break;
      case 4: shift = 46; break;
      case 5: shift = 39; break;
      case 6: shift = 47; break;
      case 7: shift = 40; break;
      case 8: shift = 15; break;
      case 9: shift = 18; break;
      case 10: shift = 9; break;
      case 11: shift = 19; break;
      case 12: shift = 63; break;
      case 13: shift = 33; break;
      case 14: shift = 17; break;
      case 15: shift = 58; break;
      case 16: shift = 57; break;
      case 17: shift = 25; break;
      case 18: shift = 36; break;
      case 19: shift = 7; break;
      case 20: shift = 2; break;
      case 21: shift = 41; break;
      case 22: shift = 43; break;
      case 23: shift = 0; break;
      case 24: shift = 38; break;
      case 25: shift = 56; break;
      case 26: shift = 23; break;
      case 27: shift = 24; break;
      case 28: shift = 50; break;
      case 29: shift = 29; break;
      case 30: shift = 10; break;
      case 31: shift = 55; break;
      case 32: shift = 28; break;
      case 33: shift = 49; break;
      case 34: shift = 54; break;
      case 35: shift = 42; break;
      case 36: shift = 8; break;
      case 37: shift = 12; break;
      case 38: shift = 60; break;
      case 39: shift = 21; break;
      case 40: shift = 37; break;
      case 41: shift = 45; break;
      case 42: shift = 51; break;
      case 43: shift = 61; break;
      case 44: shift = 3; break;
      case 45: shift = 48; break;
      case 46: shift = 30; break;
      case 47: shift = 35; break;
      case 48: shift = 4; break;
      case 49: shift = 31; break;
      case 50: shift = 59; break;
      case 51: shift = 44; break;
      case 52: shift = 16; break;
      case 53: shift = 62; break;
      case 54: shift = 14; break;
      case 55: shift = 5; break;
      case 56: shift = 53; break;
      case 57: shift = 26; break;
      case 58: shift = 1; break;
      case 59: shift = 27; break;
      case 60: shift = 34; break;
      case 61: shift = 11; break;
      case 62: shift = 22; break;
      default: shift = 20; break;
    }
    int[] keys = new int[6];
    for(int j = 0; j < 6; j++) {
      int k = (int)(slv >>> 7 * (5 - j) & 0x7fL) - shift;
      if(k < 0) k += 128;
      keys[j] = k;
    }
    char[] chars = ((String)enc).toCharArray();
    for(int j = 0; j < chars.length; j++) {
      int k = keys[j % keys.length];
      if(k == 0) break;
      chars[j] ^= k;
    }
    strings[i] = new String(chars);
    return i;
  }

  private static Field findDeclaredField(Class cls, String varName, Class varType) {
    Field[] flds = cls.getDeclaredFields();
    for(Field f : flds) {
      if(f.getName().equals(varName) && f.getType() == varType)
        return f;
    }
    return null;
  }

  private static Method findDeclaredMethod(Class cls, String name, Class retType, int paramCount, Class[] params) {
    for(Method m : cls.getDeclaredMethods()) {
      if(m.getName().equals(name) && m.getReturnType() == retType) {
        Class[] types = m.getParameterTypes();
        if(types.length == paramCount) {
          int j = 0;
          while(true) {
            if(j >= paramCount) return m;
            if(types[j] != params[j]) break;
            j++;
          }
        }
      }
    }
    return null;
  }

  private static Class resolveClass(long slv) {
    Class c = null;
    int i = decodeSlot(slv);
    try {
      if(resolved[i] instanceof String) {
        resolved[i] = c = Class.forName(strings[i]);
        return c;
      }
    } catch(Exception t) {
      throw new RuntimeException(t.toString());
    }
    c = (Class)resolved[i];
    return c;
  }

  private static Method findMethodInHierarchy(Class cls, String name, Class retType, int paramCount, Class[] params) {
    Method ret = findDeclaredMethod(cls, name, retType, paramCount, params);
    if(ret != null) return ret;
    Class[] interfaces = cls.getInterfaces();
    if(interfaces != null) {
      for(int i = 0; i < interfaces.length; i++) {
        ret = findMethodInHierarchy(interfaces[i], name, retType, paramCount, params);
        if(ret != null) return ret;
      }
    }
    return null;
  }

  private static Field resolveField(long slv) {
    int i = decodeSlot(slv);
    if(resolved[i] instanceof String) {
      String cs = strings[i];
      int csp = cs.indexOf(8);
      String r = cs.substring(0, csp);
      Class declaringClass = resolveClass(Long.parseLong(r, 36));
      r = cs.substring(++csp, csp = cs.indexOf(8, csp));
      String name = r;
      r = cs.substring(++csp);
      Class retType = resolveClass(Long.parseLong(r, 36));
      Class classToSearch = declaringClass;
      Field ret;
      do {
        if((ret = findDeclaredField(classToSearch, name, retType)) != null) {
          resolved[i] = ret;
          return ret;
        }
        Class[] ifaces = classToSearch.getInterfaces();
        if(ifaces != null) {
          for(int j = 0; j < ifaces.length; ++j)
            if((ret = findFieldInHierarchy(ifaces[j], name, retType)) != null) {
              resolved[i] = ret;
              return ret;
            }
        }
        if(classToSearch.getName().equals("java.lang.Object")) break;
        classToSearch = classToSearch.getSuperclass();
        if(classToSearch == null) classToSearch = resolveClass(243544960056435L);
      } while(true);
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ")
        .append(declaringClass.getName())
        .append(' ')
        .append(retType.getName())
        .append(' ')
        .append(name);
      throw new RuntimeException(sb.toString());
    }
    return (Field)resolved[i];
  }

  private static Field findFieldInHierarchy(Class cls, String varName, Class varType) {
    Field ret = findDeclaredField(cls, varName, varType);
    if(ret != null) return ret;
    Class[] interfaces = cls.getInterfaces();
    if(interfaces != null) {
      for(int i = 0; i < interfaces.length; i++) {
        ret = findFieldInHierarchy(interfaces[i], varName, varType);
        if(ret != null) return ret;
      }
    }
    return null;
  }

  static int invokeDelegateOn(LinkedAccessor outer,Object obj) {
    return outer.getInt(obj);
  }
  static void assignDelegateOn(LinkedAccessor outer, Object obj, int v) {
    outer.assignDelegate(obj, v);
  }

  private static void initTables() {
    resolved[0] = ""; 
    resolved[1] = int.class; 
    strings[1] = "java/lang/Integer"; 
    resolved[2] = ""; 
    resolved[3] = ""; 
    resolved[4] = ""; 
  }

  static {initTables();}

  private static CallSite bootstrapCallSite(Lookup caller,String name,MethodType type) {
    MutableCallSite ret = new MutableCallSite(type);
    try {
      MethodHandle target = 
        bootstrapInvokeHandle().asCollector(Object[].class,type.parameterCount());
      target = MethodHandles.insertArguments(target,0,caller,ret,name,type);
      target = MethodHandles.explicitCastArguments(target,type);
      ret.setTarget(target);
    } catch(Exception ex) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(),ex);
    }
    return ret;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    @SuppressWarnings("unchecked") T evil = (T)thrown; throw evil;}
  private static String callSiteString(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(0);
    String result;
    if (linked == null) try {
      linked = Linkage.keep(0, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
    }
    catch (LinkageError linkageError) {
      linked = Linkage.keep(0, null, linkageError);
    }
    try {
      result = (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable); }
    return result;
  }
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) try {
      linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LinkedAccessor.class, "", bootstrapType()), null);
    }
    catch (ReflectiveOperationException reflectiveOperationException) {
      linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
    }
    catch (LinkageError linkageError) {
      linked = Linkage.keep(1, null, linkageError);
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType bootstrapType() {
    Class<?>[] arrayOfClass = new Class<?>[]{Lookup.class,
      String.class, MethodType.class
   };
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }
  private static MethodType decodeType() {
    Class<?>[] arrayOfClass = new Class<?>[]{Integer.TYPE, Long.TYPE
    };
    return MethodType.methodType(String.class, arrayOfClass);
  }
  private static MethodHandle bootstrapInvokeHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) try {
      linked = Linkage.keep(2, MethodHandles.lookup().findStatic(LinkedAccessor.class, "", invokeType()), null);
    }
    catch (ReflectiveOperationException reflectiveOperationException) {
      linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
    }
    catch (LinkageError linkageError) {
      linked = Linkage.keep(2, null, linkageError);
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType invokeType() {
    Class<?> arrayOfClass[] = {
      Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    };
    return MethodType.methodType(Object.class, arrayOfClass);
  }

  static private final class Linkage {
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    Object get() {
      if (error != null) throw error;
      return value;
    }
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        error = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException)
        error = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException)
        error = new NoSuchFieldError(ex.getMessage());
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }
    static Object makeCallSite(MethodHandle bootstrapMethod, Object... args) {
      Object created;
      try {
        created = bootstrapMethod.invokeWithArguments(args);
        if (!(created instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)created).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
      } catch (Error e) { throw e; } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
      return created;
    }
    static Object makeConstant(MethodHandle bootstrapMethod, Object... args) {
      Object created;
      try {
        if ((bootstrapMethod.type()).parameterCount() < 2 ||
          (bootstrapMethod.type()).parameterType(0) != Lookup.class)
          throw new BootstrapMethodError();
        Class<?> rtype = (Class)args[2];
        created = MethodHandles.identity(rtype).invoke(bootstrapMethod.invokeWithArguments(args));
      } catch (Error e) { throw e; } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
      return created;
    }
    @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; } }
  static private MethodHandle resolveHandle(MethodHandles.Lookup l2,MutableCallSite cs2,String mn,MethodType mt,long slv) { 
    char insMode = mn.charAt(0);
    char c;
    Field field = null;
    Method mth = null;
    Class decCls;
    String name;
    MethodType rmt;
    MethodHandle ret;
    try {
      if((c = insMode) == 217 || c == 75 || c == 89 || c == 204) {
        field = resolveField(slv);
        decCls = field.getDeclaringClass();
        name = field.getName();
        Class rtp = field.getType();
        if(c == 217) {
          ret = l2.findGetter(decCls, name, rtp);
        } else if(c == 75) {
          ret = l2.findSetter(decCls, name, rtp);
        } else if(c == 89) {
          ret = l2.findStaticGetter(decCls, name, rtp);
        } else {
          ret = l2.findStaticSetter(decCls, name, rtp);
        }
      } else {
        mth = resolveMethod(slv);
        decCls = mth.getDeclaringClass();
        name = mth.getName();
        rmt = MethodType.methodType(mth.getReturnType(), mth.getParameterTypes());
        if(c == 69) {
          ret = l2.findVirtual(decCls, name, rmt);
        } else if(c == 70) {
          ret = l2.findStatic(decCls, name, rmt);
        } else {
          ret = l2.findSpecial(decCls, name, rmt, decCls);
        }
      }
      // The trailing long argument carries the slot key and is not passed on.
      ret = MethodHandles.dropArguments(ret, mt.parameterCount() - 1, long.class);
      return ret;
    } catch(Exception ex) {
      StringBuilder sb = new StringBuilder();
      sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : mth != null ? mth.toString() : " null ").append(" : ").append(ex.toString());
      throw new RuntimeException(sb.toString());
    }
  }
  static private Object bootstrapInvoke(Lookup l2,MutableCallSite cs2,String mn,MethodType mt,Object[] args) {
    Object ret;
    try {
      long slv = ((Long)args[args.length-1]).longValue();
      MethodHandle mh = resolveHandle(l2,cs2,mn,mt,slv);
      cs2.setTarget(MethodHandles.explicitCastArguments(mh,mt));
      MethodHandle ispc = mh.asSpreader(Object[].class,args.length);
      ret = ispc.invoke(args);
    } catch(Throwable thx) {
      throw rethrow(thx);
    }
    return ret;
  }

  public LinkedAccessor() {
    super(Strings.decode(2533));
  }

  private final Invoker delegate = 
    newMethodRef(callSiteString(2534,322278001519454L),true,int.class);
  private int getInt(Object obj) {
    return delegate.getInt(obj);
  }
  private void assignDelegate(Object obj, int v) {
    delegate.setInt(obj, v);
  }
}

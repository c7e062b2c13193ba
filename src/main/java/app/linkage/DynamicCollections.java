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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicCollections extends LinkBase {
  public MethodInvoker delegate =
      newVarargsFieldRef(
          linkSite(0x149, 314641366669893L),
          false,
          List.class,
          Iterable.class);

  public List combine(Object owner, Iterable elements) {
    return (List) delegate.invoke(owner, elements);
  }

  private static Cell[] sites;
  private static final String[] classNames = new String[5];
  private static final Object[] slots = new Object[5];

  public DynamicCollections() {
    super(LinkConfig.COLLECTIONS);
  }

  static {
    initTables();
    if (getSites() != null) {
      setSites(new Cell[3]);
    }
  }

  public static Cell[] getSites() {
    return sites;
  }

  public static void setSites(Cell[] sites) {
    DynamicCollections.sites = sites;
  }

  private static void initTables() {
    slots[0] = "";
    slots[1] = int.class;
    classNames[1] = "java/lang/Integer";
    slots[2] = "";
    slots[3] = "";
    slots[4] = "";
  }

  private static Object bootstrap(
      Lookup callerClass, MutableCallSite mutableCallSite, String s, MethodType methodType,
      Object[] args) {
    try {
      long l = ((Long) args[args.length - 1]).longValue();
      MethodHandle mh = findHandle(callerClass, mutableCallSite, s, methodType, l);
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
      return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);

    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  private static Class resolveClass(long lookup) {
    int i = decodeSlot(lookup);
    Object obj = slots[i];
    try {
      if (obj instanceof String) {
        Object result = Class.forName(classNames[i]);
        slots[i] = result;
        return (Class) result;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) obj;
  }

  private static Field findFieldInInterfaces(
      Class clazz, String fieldName, Class fieldClass) {
    Field f = findDeclaredField(clazz, fieldName, fieldClass);
    if (f != null) {
      return f;
    } else {
      Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          f = findFieldInInterfaces(interfaces[i], fieldName, fieldClass);
          if (f != null) {
            return f;
          }
        }
      }
    }
    return null;
  }

  private static Method findDeclaredMethod(Class clazz, String mname, Class rClass,
      int parmCount, Class[] parmClasses) {
    Method[] methods = clazz.getDeclaredMethods();
    Method m = null;
    for (int i = 0; i < methods.length; i++) {
      m = methods[i];
      if (m.getName().equals(mname) && m.getReturnType() == rClass) {
        Class[] mparms = m.getParameterTypes();
        if (mparms.length == parmCount) {
          boolean found = true;
          for (int p = 0; p < parmCount; p++) {
            if (mparms[p] != parmClasses[p]) {
              found = false;
              break;
            }
          }
          if (found) {
            return m;
          }
        }
      }
    }
    return null;
  }

  private static CallSite createCallSite(Lookup callerClass, String s, MethodType methodType) {
    MutableCallSite mutableCallSite = new MutableCallSite(methodType);
    try {
      MethodHandle mh = invokerHandle()
          .asCollector(Object[].class, methodType.parameterCount());
      mh = MethodHandles.insertArguments(mh, 0, callerClass, mutableCallSite, s, methodType);
      mh = MethodHandles.explicitCastArguments(mh, methodType);
      mutableCallSite.setTarget(mh);
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder("");
      sb.append(" : ").append(s).append(" : ").append(methodType.toString());
      throw new RuntimeException(sb.toString(), e);
    }
    return mutableCallSite;
  }

  // The first character of s selects the kind of handle: getter, setter, static getter,
  // static setter, or a virtual, static or special method.
  private static MethodHandle findHandle(Lookup callerClass, MutableCallSite mutableCallSite,
      String s, MethodType typ, long lookup) {
    char mode = s.charAt(0);
    Class decl = null;
    String fname;
    Class fclass;
    Field f = null;
    Method m = null;
    MethodHandle mh = null;
    try {
      if ((mode != 119) &&
          (mode != (char) 253) &&
          (mode != 250) &&
          (mode != 78)) {
        m = resolveMethod(lookup);
        decl = m.getDeclaringClass();
        String spec = m.getName();
        MethodType mh2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        if (mode == (char) 234) {
          mh = callerClass.findVirtual(decl, spec, mh2);
        } else if (mode == 'f') {
          mh = callerClass.findStatic(decl, spec, mh2);
        } else {
          mh = callerClass.findSpecial(decl, spec, mh2, decl);
        }
      } else {
        f = resolveField(lookup);
        decl = f.getDeclaringClass();
        fname = f.getName();
        fclass = f.getType();
        if (mode == 119) {
          mh = callerClass.findGetter(decl, fname, fclass);
        } else if (mode == (char) 253) {
          mh = callerClass.findSetter(decl, fname, fclass);
        } else if (mode == 250) {
          mh = callerClass.findStaticGetter(decl, fname, fclass);
        } else {
          mh = callerClass.findStaticSetter(decl, fname, fclass);
        }
      }
      mh = MethodHandles.dropArguments(mh, typ.parameterCount()-1, long.class);
      return mh;
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ")
          .append(
              f != null ? f.toString() : m != null ? m.toString() : " null ")
          .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  // Takes the slot index from the top bits of the key and, on first use, XOR-decodes
  // the slot's spec string with a key derived from the lower bits.
  private static int decodeSlot(long lookup) {
    int i = (int) (lookup >>> 46);
    if (classNames[i] != null) {
      return i;
    }
    Object s = slots[i];
    if (!(s instanceof String)) {
      return i;
    }
    int mask;
    switch ((int) ((lookup >>> 42) & 63)) {
      case 0:
        mask = 40;
        break;
      case 1:
        mask = 17;
        break;
      case 2:
        mask = 57;
        break;
      case 3:
        mask = 32;
        break;
      case 4:
        mask = 54;
        break;
      case 5:
        mask = 49;
        break;
      case 6:
        mask = 43;
        break;
      case 7:
        mask = 60;
        break;
      case 8:
        mask = 4;
        break;
      case 9:
        mask = 2;
        break;
      case 10:
        mask = 37;
        break;
      case 11:
        mask = 47;
        break;
      case 12:
        mask = 59;
        break;
      case 13:
        mask = 36;
        break;
      case 14:
        mask = 45;
        break;
      case 15:
        mask = 9;
        break;
      case 16:
        mask = 24;
        break;
      case 17:
        mask = 1;
        break;
      case 18:
        mask = 28;
        break;
      case 19:
        mask = 31;
        break;
      case 20:
        mask = 50;
        break;
      case 21:
        mask = 46;
        break;
      case 22:
        mask = 0;
        break;
      case 23:
        mask = 30;
        break;
      case 24:
        mask = 33;
        break;
      case 25:
        mask = 39;
        break;
      case 26:
        mask = 18;
        break;
      case 27:
        mask = 41;
        break;
      case 28:
        mask = 21;
        break;
      case 29:
        mask = 14;
        break;
      case 30:
        mask = 19;
        break;
      case 31:
        mask = 27;
        break;
      case 32:
        mask = 11;
        break;
      case 33:
        mask = 58;
        break;
      case 34:
        mask = 53;
        break;
      case 35:
        mask = 38;
        break;
      case 36:
        mask = 16;
        break;
      case 37:
        mask = 10;
        break;
      case 38:
        mask = 61;
        break;
      case 39:
        mask = 51;
        break;
      case 40:
        mask = 29;
        break;
      case 41:
        mask = 56;
        break;
      case 42:
        mask = 34;
        break;
      case 43:
        mask = 6;
        break;
      case 44:
        mask = 44;
        break;
      case 45:
        mask = 25;
        break;
      case 46:
        mask = 26;
        break;
      case 47:
        mask = 55;
        break;
      case 48:
        mask = 13;
        break;
      case 49:
        mask = 52;
        break;
      case 50:
        mask = 42;
        break;
      case 51:
        mask = 23;
        break;
      case 52:
        mask = 22;
        break;
      case 53:
        mask = 48;
        break;
      case 54:
        mask = 8;
        break;
      case 55:
        mask = 3;
        break;
      case 56:
        mask = 15;
        break;
      case 57:
        mask = 62;
        break;
      case 58:
        mask = 12;
        break;
      case 59:
        mask = 7;
        break;
      case 60:
        mask = 35;
        break;
      case 61:
        mask = 5;
        break;
      case 62:
        mask = 63;
        break;
      default:
        mask = 20;
        break;
    }
    int[] bytes = new int[6];
    for (int k = 0; k < 6; k++) {
      int b = (int) ((lookup >>> (7 * (5 - k))) & 127) - mask;
      if (b < 0) {
        b += 128;
      }
      bytes[k] = b;
    }
    char[] chars = ((String) s).toCharArray();
    for (int k = 0; k < chars.length; k++) {
      int b = bytes[k % bytes.length];
      if (b == 0) {
        break;
      }
      chars[k] = (char) (chars[k] ^ b);
    }
    classNames[i] = new String(chars);
    return i;
  }

  private static Field findDeclaredField(Class clazz, String fieldName, Class fieldClass) {
    Field[] fields = clazz.getDeclaredFields();
    Field f = null;
    for (int i = 0; i < fields.length; i++) {
      f = fields[i];
      if (f.getName().equals(fieldName) && f.getType() == fieldClass) {
        return f;
      }
    }
    return null;
  }

  private static Method findMethodInInterfaces(
      Class clazz, String mname, Class rclz, int parmCount, Class[] parms) {
    Method m = findDeclaredMethod(clazz, mname, rclz, parmCount, parms);
    if (m != null) {
      return m;
    } else {
      Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          m = findMethodInInterfaces(interfaces[i], mname, rclz, parmCount, parms);
          if (m != null) {
            return m;
          }
        }
      }
    }
    return null;
  }

  private static Field resolveField(long lookup) {
    int i = decodeSlot(lookup);
    Object obj = slots[i];
    Field f;
    if (obj instanceof String) {
      String spec = classNames[i];
      int p1 = spec.indexOf('\u0008');
      String p1s = spec.substring(0, p1);
      long p1l = Long.parseLong(p1s, 36);
      Class classVar = resolveClass(p1l);
      int p2 = p1 + 1;
      int p3 = spec.indexOf('\u0008', p2);
      String fname = spec.substring(p2, p3);
      int p4 = p3 + 1;
      String fclass = spec.substring(p4);
      long typl = Long.parseLong(fclass, 36);
      Class typClz = resolveClass(typl);
      Class clazz = classVar;
      for (; ; ) {
        f = findDeclaredField(clazz, fname, typClz);
        if (f != null) {
          break;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
          for (int p = 0; p < interfaces.length; p++) {
            f = findFieldInInterfaces(interfaces[p], fname, typClz);
            if (f != null) {
              slots[i] = f;
              return f;
            }
          }
        }
        if (clazz.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ");
          sb.append(classVar.getName());
          sb.append(' ');
          sb.append(typClz.getName());
          sb.append(' ');
          sb.append(fname);
          throw new RuntimeException(sb.toString());
        }
        clazz = clazz.getSuperclass();
        if (clazz == null) {
          clazz = resolveClass(232639757673786L);
        }
      }
      slots[i] = f;
    } else {
      f = (Field) obj;
    }
    return f;
  }

  private static Method resolveMethod(long lookup) {
    int i = decodeSlot(lookup);
    Object obj = slots[i];
    Method m;
    if (obj instanceof String) {
      String spec = classNames[i];
      int p1 = spec.indexOf('\u0008');
      String p1s = spec.substring(0, p1);
      long p1l = Long.parseLong(p1s, 36);
      Class classVar = resolveClass(p1l);
      int p2 = p1 + 1;
      int p3 = spec.indexOf('\u0008', p2);
      String mname = spec.substring(p2, p3);
      int cnt = 0;
      int cPos = spec.indexOf('\u0008', p3 + 1);
      int pLimit = -1;
      // The last type in the spec is the return type, the others are parameter types.
      while (cPos > -1) {
        pLimit++;
        cnt++;
        cPos = spec.indexOf('\u0008', cPos + 1);
      }
      Class[] parms = new Class[pLimit];
      Class rClass = null;
      int mi = p3 + 1;
      String typSpec = null;
      for (int p = 0; p < cnt; p++) {
        cPos = spec.indexOf('\u0008', mi);
        typSpec = spec.substring(mi, cPos);
        rClass = resolveClass(Long.parseLong(typSpec, 36));
        if (p < pLimit) {
          parms[p] = rClass;
        }
        mi = cPos + 1;
      }
      Class clazz = classVar;
      for (; ; ) {
        m = findDeclaredMethod(clazz, mname, rClass, pLimit, parms);
        if (m != null) {
          slots[i] = m;
          return m;
        }
        if (clazz.getName().equals("java.lang.Object")) {
          break;
        }
        clazz = clazz.getSuperclass();
        if (clazz == null) {
          resolveClass(232639757673786L);
          break;
        }
      }
      clazz = classVar;
      for (; ; ) {
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
          for (int p = 0; p < interfaces.length; p++) {
            m = findMethodInInterfaces(interfaces[p], mname, rClass, pLimit, parms);
            if (m != null) {
              slots[i] = m;
              return m;
            }
          }
        }
        if (clazz.getName().equals("java.lang.Object")) {
          break;
        }
        clazz = clazz.getSuperclass();
        if (clazz == null) {
          clazz = resolveClass(232639757673786L);
        }
      }
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ");
      sb.append(classVar.getName());
      sb.append(' ');
      sb.append(rClass.getName());
      sb.append(' ');
      sb.append(mname);
      sb.append('(');
      int p = 0;
      while (p < pLimit) {
        sb.append(parms[p].getName());
        if (++p < pLimit) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    } else {
      m = (Method) obj;
      return m;
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
      throws T {
    throw (T) t;
  }

  private static String linkSite(int site, long mark) {
    BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = BootstrapLinkage.keep(0,
            BootstrapLinkage.site(linkerHandle(), MethodHandles.lookup(), "", linkSiteType()),
            null);
      } catch (LinkageError error) {
        linked = BootstrapLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, mark);
    } catch (Throwable t) {
      throw BootstrapLinkage.pass(t);
    }
  }

  private static MethodHandle linkerHandle() {
    BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = BootstrapLinkage.keep(1,
            MethodHandles.lookup().findStatic(DynamicCollections.class, "", linkerType()), null);
      } catch (ReflectiveOperationException error) {
        linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
      } catch (LinkageError error) {
        linked = BootstrapLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType linkerType() {
    return MethodType.methodType(CallSite.class,
        new Class<?>[]{Lookup.class, String.class, MethodType.class});
  }

  private static MethodType linkSiteType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  private static MethodHandle invokerHandle() {
    BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = BootstrapLinkage.keep(2,
            MethodHandles.lookup().findStatic(DynamicCollections.class, "", invokerType()), null);
      } catch (ReflectiveOperationException error) {
        linked = BootstrapLinkage.keep(2, null, BootstrapLinkage.failure(error));
      } catch (LinkageError error) {
        linked = BootstrapLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType invokerType() {
    return MethodType.methodType(Object.class,
        new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class});
  }

  private static final class BootstrapLinkage {
    static final AtomicReferenceArray<BootstrapLinkage> cells =
        new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    BootstrapLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static BootstrapLinkage keep(int site, Object value, LinkageError error) {
      cells.compareAndSet(site, null, new BootstrapLinkage(value, error));
      return cells.get(site);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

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
}

/*
 * Links member accesses at run time through method handles, using numeric keys that name a Class,
 * Method or Field held in two parallel five-slot tables. decodeIndex turns a slot's stored text
 * into readable form once, and resolveClass, resolveMethod and resolveField replace the slot's
 * entry with the loaded Class, Method or Field so later lookups reuse it. bootstrap creates a
 * MutableCallSite whose first target collects the call's arguments for a handle shaped like
 * dispatch. dispatch builds a handle for the keyed member, rebinds the site to it and serves that
 * first call. CallSiteLinker keeps handles, linked sites and linkage errors in five atomic cells,
 * and the public instance methods forward to the accessor and invoker the constructor builds
 * through LinkBase.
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

public class ReflectBridge2 extends LinkBase {
  /**
   * Built in the constructor by one of two paths chosen by GameVersion; getValue and setValue read
   * and write an int through it.
   */
  private final Invoker accessor;
  /**
   * Built in the constructor; invokeIntTarget calls it with one boxed int.
   */
  private final MethodInvoker invoker;
  /**
   * Decoded text per slot, indexed like cachedValues; null until decodeIndex fills it, except slot
   * 1, which initTables presets.
   */
  private static final String[] cachedNames;
  /**
   * Holds a slot's encoded String until it is resolved, then the Class, Method or Field it names;
   * a String entry is how the resolvers know a slot is still unresolved.
   */
  private static final Object[] cachedValues;

  // Seeds the lookup tables; string entries are decoded and resolved on demand.
  private static final void initTables() {
    // Slot 1 gets both a name and a Class, so decodeIndex returns it at once and resolveClass
    // hands back the Class without loading anything.
    Object[] values = cachedValues;
    values[0] = "";
    values[1] = Integer.TYPE;
    cachedNames[1] = "java/lang/Integer";
    values[2] = "";
    values[3] = "";
    values[4] = "";
  }

  // The key selects a table slot and carries the XOR mask used to decode its text once.
  private static final int decodeIndex(long key) {
    // The top 18 bits give the slot, which must be below 5, the table size, or the array access
    // throws.
    int index = (int)(key >>> 46);
    if (cachedNames[index] != null) {
      return index;
    } else {
      // An entry that is no longer a String is already resolved, so nothing is decoded and the
      // index is returned as is.
      Object entry = cachedValues[index];
      if (entry instanceof String) {
        int offset;
        // Bits 42 to 47 pick one of 64 offsets; value 63 falls to the default.
        switch((int)(key >>> 42 & 63L)) {
        case 0:
          offset = 20;
          break;
        case 1:
          offset = 38;
          break;
        case 2:
          offset = 13;
          break;
        case 3:
          offset = 7;
          break;
        case 4:
          offset = 52;
          break;
        case 5:
          offset = 8;
          break;
        case 6:
          offset = 2;
          break;
        case 7:
          offset = 24;
          break;
        case 8:
          offset = 29;
          break;
        case 9:
          offset = 23;
          break;
        case 10:
          offset = 0;
          break;
        case 11:
          offset = 32;
          break;
        case 12:
          offset = 44;
          break;
        case 13:
          offset = 27;
          break;
        case 14:
          offset = 4;
          break;
        case 15:
          offset = 41;
          break;
        case 16:
          offset = 53;
          break;
        case 17:
          offset = 45;
          break;
        case 18:
          offset = 56;
          break;
        case 19:
          offset = 59;
          break;
        case 20:
          offset = 22;
          break;
        case 21:
          offset = 34;
          break;
        case 22:
          offset = 11;
          break;
        case 23:
          offset = 58;
          break;
        case 24:
          offset = 47;
          break;
        case 25:
          offset = 33;
          break;
        case 26:
          offset = 16;
          break;
        case 27:
          offset = 31;
          break;
        case 28:
          offset = 26;
          break;
        case 29:
          offset = 40;
          break;
        case 30:
          offset = 55;
          break;
        case 31:
          offset = 35;
          break;
        case 32:
          offset = 36;
          break;
        case 33:
          offset = 51;
          break;
        case 34:
          offset = 49;
          break;
        case 35:
          offset = 12;
          break;
        case 36:
          offset = 3;
          break;
        case 37:
          offset = 61;
          break;
        case 38:
          offset = 21;
          break;
        case 39:
          offset = 42;
          break;
        case 40:
          offset = 6;
          break;
        case 41:
          offset = 14;
          break;
        case 42:
          offset = 37;
          break;
        case 43:
          offset = 60;
          break;
        case 44:
          offset = 57;
          break;
        case 45:
          offset = 48;
          break;
        case 46:
          offset = 30;
          break;
        case 47:
          offset = 1;
          break;
        case 48:
          offset = 63;
          break;
        case 49:
          offset = 10;
          break;
        case 50:
          offset = 19;
          break;
        case 51:
          offset = 17;
          break;
        case 52:
          offset = 54;
          break;
        case 53:
          offset = 43;
          break;
        case 54:
          offset = 15;
          break;
        case 55:
          offset = 62;
          break;
        case 56:
          offset = 46;
          break;
        case 57:
          offset = 50;
          break;
        case 58:
          offset = 18;
          break;
        case 59:
          offset = 9;
          break;
        case 60:
          offset = 5;
          break;
        case 61:
          offset = 39;
          break;
        case 62:
          offset = 25;
          break;
        default:
          offset = 28;
          break;
        }

        int[] mask = new int[6];

        for(int i = 0; i < 6; ++i) {
          // Bits 35 to 41 give mask[0], down to bits 0 to 6 for mask[5]; each part is reduced by
          // offset modulo 128, e.g. a part of 10 with offset 20 gives 10 - 20 + 128 = 118.
          int part = (int)(key >>> 7 * (5 - i) & 127L);
          part -= offset;
          if (part < 0) {
            part += 128;
          }

          mask[i] = part;
        }

        char[] chars = ((String)entry).toCharArray();

        // The six mask values repeat across the text; a zero mask value ends decoding and leaves
        // the remaining characters as stored.
        for(int i = 0; i < chars.length; ++i) {
          int bits = mask[i % mask.length];
          if (bits == 0) {
            break;
          }

          chars[i] = (char)(chars[i] ^ bits);
        }

        // The encoded String stays in cachedValues, so the slot still reads as unresolved until a
        // resolver stores the loaded object.
        cachedNames[index] = new String(chars);
      }

      return index;
    }
  }

  /**
   * Reads the decoded text as fields separated by '\b': the owner class key in base 36, the method
   * name, then each parameter type key and last the return type key, each followed by '\b'. A
   * match is cached in the slot, and a miss throws a RuntimeException.
   */
  private static final Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object entry = cachedValues[index];
    if (entry instanceof String) {
      String descriptor = cachedNames[index];
      int start = descriptor.indexOf('\b');
      ++start;
      // The owner key is the base-36 text before the first separator, resolved through its own
      // table slot.
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start - 1), 36));
      int nameEnd = descriptor.indexOf('\b', start);
      String name = descriptor.substring(start, nameEnd);
      int typeCount = -1;
      start = nameEnd;

      // Counts the separators after the name, one per type; for types "A\bB\bR\b" typeCount ends
      // at 3, giving two parameters A, B and return type R.
      do {
        ++typeCount;
        ++start;
      } while((start = descriptor.indexOf('\b', start)) > -1);

      // The parameter types come first; the last type listed is the return type.
      Class returnType = null;
      // The text must list at least the return type, or the array size is negative.
      Class[] parameterTypes = new Class[typeCount - 1];
      int cursor = nameEnd + 1;

      for(int i = 0; i < typeCount; ++i) {
        int typeEnd = descriptor.indexOf('\b', cursor);
        returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, typeEnd), 36));
        if (i < typeCount - 1) {
          parameterTypes[i] = returnType;
        }

        cursor = typeEnd + 1;
      }

      // First pass: methods declared on the owner and each superclass, stopping at
      // java.lang.Object.
      Class current = owner;

      Method method;
      do {
        method = findDeclaredMethod(current, name, returnType, typeCount - 1, parameterTypes);
        if (method != null) {
          cachedValues[index] = method;
          return method;
        }

        if (current.getName().equals("java.lang.Object")) {
          break;
        }

        current = current.getSuperclass();
      } while(current != null);

      if (current == null) {
        // Reached when the superclass chain ends before java.lang.Object, as for an interface
        // owner; it loads and caches the class stored under this fixed key.
        resolveClass(249635399137001L);
      }

      // Second pass: interfaces of the owner and of each superclass, searched depth-first; where a
      // superclass is null the walk continues from the class under the fixed key.
      current = owner;

      while(true) {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for(int i = 0; i < interfaces.length; ++i) {
            method = findMethodInHierarchy(interfaces[i], name, returnType, typeCount - 1, parameterTypes);
            if (method != null) {
              cachedValues[index] = method;
              return method;
            }
          }
        }

        if (current.getName().equals("java.lang.Object")) {
          break;
        }

        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(249635399137001L);
        }
      }

      // The message lists owner, return type, name and parameter types; the slot keeps its String,
      // so a later call searches again.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

      int i = 0;
      while(i < typeCount - 1) {
        message.append(parameterTypes[i].getName());
        if (++i < typeCount - 1) {
          message.append(", ");
        }
      }

      message.append(')');
      throw new RuntimeException(message.toString());
    } else {
      return (Method)entry;
    }
  }

  /**
   * Reads owner key, field name and field type key separated by '\b'; the type key runs to the end
   * of the text. At each level the class's declared fields are checked, then its interfaces
   * depth-first, then its superclass.
   */
  private static final Field resolveField(long key) {
    int index = decodeIndex(key);
    Object entry = cachedValues[index];
    if (entry instanceof String) {
      String descriptor = cachedNames[index];
      int start = descriptor.indexOf('\b');
      ++start;
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start - 1), 36));
      int nameEnd = descriptor.indexOf('\b', start);
      String name = descriptor.substring(start, nameEnd);
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
      Class current = owner;

      while(true) {
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null) {
          cachedValues[index] = field;
          return field;
        }

        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for(int i = 0; i < interfaces.length; ++i) {
            Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
            if (inherited != null) {
              cachedValues[index] = inherited;
              return inherited;
            }
          }
        }

        // Reaching java.lang.Object with no match ends the search with a RuntimeException naming
        // owner, type and field.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
          throw new RuntimeException(message.toString());
        }

        Class superclass = current.getSuperclass();
        if (superclass == null) {
          superclass = resolveClass(249635399137001L);
        }

        current = superclass;
      }
    } else {
      return (Field)entry;
    }
  }

  /**
   * Matches by name, then requires the same Class objects for the return type and each parameter,
   * with no subtype or boxing leniency; the first match in getDeclaredMethods order wins.
   */
  private static final Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
    Method[] methods = type.getDeclaredMethods();

    for(int i = 0; i < methods.length; ++i) {
      Method method;
      if ((method = methods[i]).getName().equals(name)) {
        if (returnType == method.getReturnType()) {
          Class<?>[] actualTypes = method.getParameterTypes();
          if (actualTypes.length != parameterCount) {
            continue;
          }

          boolean matches = true;
          for(int j = 0; j < parameterCount; ++j) {
            if (actualTypes[j] != parameterTypes[j]) {
              matches = false;
              break;
            }
          }

          if (matches) {
            return method;
          }
        }
      }
    }

    return null;
  }

  private static final Class resolveClass(long key) {
    int index = decodeIndex(key);
    Object entry = cachedValues[index];
    Class type;

    try {
      if (entry instanceof String) {
        // Class.forName takes the decoded name and the result replaces the String, so each slot is
        // loaded once.
        type = Class.forName(cachedNames[index]);
        cachedValues[index] = type;
        return type;
      }
    } catch (Exception e) {
      // A load failure becomes a RuntimeException carrying only the exception's text, not the
      // original as cause.
      throw new RuntimeException(e.toString());
    }

    // A non-String entry is taken to be a Class; a slot already holding a Method or Field would
    // fail this cast.
    type = (Class)entry;
    return type;
  }

  // The first character of the call-site name selects which kind of member handle is built.
  private static final MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    // Char 228 builds an instance getter, 181 an instance setter, 99 a static getter and 213 a
    // static setter; any other char resolves a method, with 225 giving a virtual call, 69 a static
    // call and anything else findSpecial.
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;

    try {
      MethodHandle handle;
      if (kind != 228 && kind != 181 && kind != 99 && kind != 213) {
        method = resolveMethod(key);
        Class declaringClass = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 225) {
          handle = lookup.findVirtual(declaringClass, memberName, methodType);
        } else if (kind == 69) {
          handle = lookup.findStatic(declaringClass, memberName, methodType);
        } else {
          // findSpecial with the declaring class as caller binds that class's own implementation
          // without virtual dispatch.
          handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
        }
      } else {
        field = resolveField(key);
        Class<?> declaringClass = field.getDeclaringClass();
        String memberName = field.getName();
        Class<?> fieldType = field.getType();
        if (kind == 228) {
          handle = lookup.findGetter(declaringClass, memberName, fieldType);
        } else if (kind == 181) {
          handle = lookup.findSetter(declaringClass, memberName, fieldType);
        } else if (kind == 99) {
          handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
        }
      }

      // The call-site type ends with the long key, so an ignored long is added at that position; a
      // getter (Object)int under a site (Object,long)int becomes (Object,long)int.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
    } catch (Exception e) {
      // The message joins the exception class, the member (or " null " when none was resolved yet)
      // and the exception text.
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ");
      String member;
      if (field != null) {
        member = field.toString();
      } else {
        member = method != null ? method.toString() : " null ";
      }

      message.append(member).append(" : ");
      throw new RuntimeException(message.append(e.toString()).toString());
    }
  }

  // Binds the call site to the resolved member on first use; the last argument is the member key.
  private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
    try {
      // The call site's last argument is the member key and must be a boxed Long.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
      // Rebinding first sends every later call straight to the member; explicitCastArguments
      // adapts boxing and reference casts to the site's exact type.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The current call still needs a result, so the collected Object[] is spread back into
      // positional arguments for the new handle.
      return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Binds lookup, site, name and type as the first four arguments of the handle from
   * bootstrapInvokeHandle and collects all the site's own arguments into one Object[], then casts
   * the result to the site type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);

    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception e) {
      // Failure is reported with the site name and type, keeping the exception as cause.
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  /**
   * The unchecked cast to T lets any Throwable, checked ones included, leave without a throws
   * clause; the return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  /**
   * Requires both the name and the exact field type; the first match in getDeclaredFields order
   * wins.
   */
  private static final Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
    Field[] fields = type.getDeclaredFields();

    for(int i = 0; i < fields.length; ++i) {
      Field field;
      if ((field = fields[i]).getName().equals(name)) {
        if (field.getType() == fieldType) {
          return field;
        }
      }
    }

    return null;
  }

  /**
   * Checks the type's own fields, then each superinterface depth-first in getInterfaces order.
   */
  private static final Field findFieldInHierarchy(Class<?> type, String name, Class<?> fieldType) {
    Field field = null;
    if ((field = findDeclaredField(type, name, fieldType)) != null) {
      return field;
    } else {
      Class[] interfaces;
      if ((interfaces = type.getInterfaces()) != null) {
        for(int i = 0; i < interfaces.length; ++i) {
          if ((field = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
            return field;
          }
        }
      }

      return null;
    }
  }

  /**
   * Same depth-first order as findFieldInHierarchy, applied to methods with findDeclaredMethod's
   * exact matching.
   */
  private static final Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
    Method method = null;
    if ((method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes)) != null) {
      return method;
    } else {
      Class[] interfaces;
      if ((interfaces = type.getInterfaces()) != null) {
        for(int i = 0; i < interfaces.length; ++i) {
          if ((method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
            return method;
          }
        }
      }

      return null;
    }
  }

  static {
    // Both tables must exist before initTables writes into them, and every key's slot must fall in
    // 0 to 4.
    cachedNames = new String[5];
    cachedValues = new Object[5];
    initTables();
  }

  /**
   * The handle is looked up once and kept in cell 4; a lookup failure is kept as a LinkageError
   * and thrown again on every later call by get.
   */
  private static final MethodHandle bootstrapInvokeHandle() {
    CallSiteLinker linked = CallSiteLinker.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(4, MethodHandles.lookup().findStatic(ReflectBridge2.class, "", invokeSiteType()), (LinkageError)null);
      } catch (ReflectiveOperationException error) {
        // A reflective exception is first turned into the matching LinkageError by failure.
        linked = CallSiteLinker.keep(4, (Object)null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(4, (Object)null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static final MethodType invokeSiteType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Same caching as bootstrapInvokeHandle, in cell 1, for a handle of the bootstrap shape (Lookup,
   * String, MethodType) returning CallSite.
   */
  private static final MethodHandle bootstrapHandle() {
    CallSiteLinker linked = CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ReflectBridge2.class, "", callSiteType()), (LinkageError)null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, (Object)null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static final MethodType callSiteType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Links a call site once through the cell-1 handle with a fresh lookup and the (int,long)String
   * type, keeps it in cell 0, then calls its current target with id and key.
   */
  private static final String resolveString0(int id, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(0, (Object)null, error);
      }
    }

    try {
      // invokeExact needs the exact type (int,long)String, supplied by the cast and the int and
      // long arguments; site has already checked the target's type.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      // Any Throwable from the target passes on unchanged.
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Same pattern as resolveString0 but with its own cell 2, so it links and keeps a separate site.
   */
  private static final String resolveString1(int id, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(2, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Same pattern with cell 3 and a separate site.
   */
  private static final String resolveString2(int id, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(3, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static final MethodType stringSiteType() {
    Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Reads the int through the accessor built in the constructor.
   */
  public int getValue(Object target) {
    return this.accessor.getInt(target);
  }

  public void setValue(Object target, int value) {
    this.accessor.setInt(target, value);
  }

  /**
   * The invoker takes its arguments as an array, here one boxed int.
   */
  public Object invokeIntTarget(int value) {
    return this.invoker.invoke(new Object[]{Integer.valueOf(value)});
  }

  /**
   * On version 15 the accessor uses the cell-0 string with true; otherwise the cell-2 string with
   * false. Both use the same key with different ids.
   */
  public ReflectBridge2() {
    super(LinkConfig.TARGET);
    if (GameVersion.current() == 15) {
      this.accessor = this.newMethodRef(resolveString0(2984, 299408249321014L), true, Integer.TYPE);
    } else {
      this.accessor = this.newMethodRef(resolveString1(2985, 299408249321014L), false, Integer.TYPE);
    }

    // The invoker takes a string from the cell-3 site, with Void.TYPE and Integer.TYPE passed
    // along.
    this.invoker = this.newVarargsFieldRef(resolveString2(2986, 299408249321014L), false, Void.TYPE, Integer.TYPE);
  }

  /**
   * Holds either a value or the LinkageError raised while producing it; cells shares one holder
   * per slot across threads.
   */
  private static final class CallSiteLinker {
    final Object value;
    final LinkageError error;
    /**
     * Cells 0, 2 and 3 hold linked string sites, cell 1 the bootstrap handle and cell 4 the
     * dispatch-shaped handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty cell, so when threads race the first holder stored wins
     * and every caller gets that same holder.
     */
    static final CallSiteLinker keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown on every call, so a failed link keeps failing the same way.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target type
     * equals that type (arguments[2]); Errors pass through and other throwables become
     * BootstrapMethodError.
     */
    static final Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else {
          MethodHandle target = ((CallSite)made).getTarget();
          if (!target.type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          } else {
            return made;
          }
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters; its result goes
     * through an identity handle for the class in arguments[2], whose generic invoke converts it
     * to that type.
     */
    static final Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception becomes IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by its kind, and IncompatibleClassChangeError for any
     * other kind.
     */
    static final LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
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

        // Keeps the underlying cause when there is one, otherwise the reflective exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * The same unchecked rethrow as the outer rethrow, for callers in this nested class.
     */
    static final <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}

/*
 * Builds a layout widget that places a scorer above a highlight panel and resolves its runtime
 * linkage through per-slot cached call sites. The constructor gets its three label strings from
 * call sites that are linked on first use and then reused. A bootstrap routine gives each call
 * site a first target that resolves a field or method from a packed long key, rewires the site to
 * that handle and invokes it. Keys index two parallel static tables: one holds encoded or resolved
 * entries, the other holds decoded names. Linkage results and failures are kept once per slot in
 * an atomic array so later calls reuse them.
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

public class LayoutPanel3 extends Widget4 {
  /**
   * Decoded descriptor text per table index; a non-null slot means the index has already been
   * decoded.
   */
  private static final String[] names;
  private HighlightPanel panel;
  private Scorer columns;
  /**
   * Per-index entries, each of them first a String and later the Class, Method or Field resolved
   * from it, so each key resolves once.
   */
  private static final Object[] cache;

  static {
    // Both tables must be allocated before initTables fills them, and both must be ready before
    // any key is decoded.
    cache = new Object[5];
    names = new String[5];
    initTables();
  }

  /**
   * Searches the owner's own declared methods first, then each implemented interface depth-first
   * in declaration order, returning the first exact match on name, return type and parameter
   * types, or null when none matches.
   */
  private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method declared = declaredMethod(owner, name, returnType, parameterCount, parameterTypes);
    Method result;
    if(declared != null) {
      result = declared;
    } else {
      Class[] interfaces = owner.getInterfaces();
      if(interfaces == null) {
        result = null;
      } else {
        int i = 0;

        while(true) {
          if(i < interfaces.length) {
            // Recursion lets a match come from a super-interface at any depth.
            Method inherited = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if(inherited == null) {
              ++i;
              continue;
            }

            result = inherited;
            break;
          }

          result = null;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Index 1 starts out already resolved to the primitive int type, while its name slot is filled
   * so decodeIndex never rewrites it; the other indices start as String entries still waiting to
   * be decoded.
   */
  private static void initTables() {
    cache[0] = "";
    cache[1] = Integer.TYPE;
    names[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  public Scorer getColumns() {
    return this.columns;
  }

  /**
   * Decodes the key's entry if needed, loads the class named by the decoded text, and replaces the
   * String entry with the Class so later calls return it directly.
   */
  private static Class resolveClass(long key) {
    int index = decodeIndex(key);
    Object entry = cache[index];

    Class resolved;
    try {
      if(entry instanceof String) {
        String className = names[index];
        resolved = Class.forName(className);
        cache[index] = resolved;
        return resolved;
      }
    } catch (Exception e) {
      // Any loading failure is rethrown unchecked with only the original exception's text.
      throw new RuntimeException(e.toString());
    }

    resolved = (Class)entry;
    return resolved;
  }

  public LayoutPanel3() {
    // The three labels come from separate call sites, each called with its own id and the same
    // key.
    this.panel = new HighlightPanel(stringSite0(1898, 302169413655226L));
    this.columns = new Scorer(stringSite1(1899, 302169413655226L));
    // The listener keeps a reference to this widget, so it is created only after both children
    // exist.
    this.panel.setListener(new PanelListener(this));
    this.panel.setText(stringSite2(1900, 302169413655226L));
    // Children are added with the scorer first and the highlight panel second.
    this.addChildren(this.columns, this.panel);
  }

  /**
   * Field counterpart of findMethodDeep: declared fields first, then interfaces depth-first,
   * matching on exact name and type; returns null when nothing matches.
   */
  private static Field findFieldDeep(Class owner, String name, Class type) {
    Field declared = declaredField(owner, name, type);
    Field result;
    if(declared != null) {
      result = declared;
      return result;
    } else {
      Class[] interfaces = owner.getInterfaces();
      if(interfaces == null) {
        result = null;
        return result;
      } else {
        int i = 0;

        Field inherited;
        while(true) {
          if(i < interfaces.length) {
            inherited = findFieldDeep(interfaces[i], name, type);
            if(inherited == null) {
              ++i;
              continue;
            }
            break;
          }

          result = null;
          return result;
        }

        result = inherited;
        return result;
      }
    }
  }

  @Override
  public double getSpacing() {
    return 20.0D;
  }

  // The first character of the call site name selects the kind of handle: field getters and setters or method calls.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    // A name must have at least one character, otherwise charAt throws before any lookup.
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      Object handle;
      // Four kind codes select field access and every other code selects a method, so an unknown
      // code falls through to the special-invoke branch.
      if(kind != 219 && kind != 106 && kind != 77 && kind != 203) {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if(kind == 73) {
          handle = lookup.findVirtual(owner, methodName, methodType);
        } else if(kind == 120) {
          handle = lookup.findStatic(owner, methodName, methodType);
        } else {
          // Special lookup uses the owner as the caller class, which gives a non-virtual call on
          // that owner.
          handle = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      } else {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if(kind == 219) {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if(kind == 106) {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if(kind == 77) {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      }

      // The site type ends with the long key, which the resolved member does not take, so a long
      // parameter is inserted at that last position and ignored on each call.
      handle = MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, Long.TYPE);
      return (MethodHandle)handle;
    } catch (Exception e) {
      // The message names the exception class and whichever of field or method was resolved before
      // the failure, or " null " if neither was.
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ")
          .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
          .append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    }
  }

  @Override
  public double getPanelWidth() {
    return 110.0D;
  }

  // Decodes the table entry selected by the key in place and returns its index.
  private static int decodeIndex(long key) {
    // The top 18 bits of the key choose the table index.
    int index = (int)(key >>> 46);
    // Already decoded entries and entries whose table slot no longer holds a String are returned
    // untouched, so decoding happens at most once per index.
    if(names[index] != null) {
      return index;
    } else {
      Object entry = cache[index];
      if(!(entry instanceof String)) {
        return index;
      } else {
        // Bits 42 to 47 form a selector from 0 to 63 that chooses the subtraction offset below.
        long selector = key >>> 42 & 63L;
        byte offset;
        switch((int)selector) {
        case 0:
          offset = 39;
          break;
        case 1:
          offset = 56;
          break;
        case 2:
          offset = 22;
          break;
        case 3:
          offset = 62;
          break;
        case 4:
          offset = 23;
          break;
        case 5:
          offset = 32;
          break;
        case 6:
          offset = 33;
          break;
        case 7:
          offset = 46;
          break;
        case 8:
          offset = 48;
          break;
        case 9:
          offset = 24;
          break;
        case 10:
          offset = 10;
          break;
        case 11:
          offset = 57;
          break;
        case 12:
          offset = 63;
          break;
        case 13:
          offset = 21;
          break;
        case 14:
          offset = 31;
          break;
        case 15:
          offset = 54;
          break;
        case 16:
          offset = 12;
          break;
        case 17:
          offset = 16;
          break;
        case 18:
          offset = 17;
          break;
        case 19:
          offset = 44;
          break;
        case 20:
          offset = 53;
          break;
        case 21:
          offset = 13;
          break;
        case 22:
          offset = 34;
          break;
        case 23:
          offset = 19;
          break;
        case 24:
          offset = 47;
          break;
        case 25:
          offset = 28;
          break;
        case 26:
          offset = 18;
          break;
        case 27:
          offset = 58;
          break;
        case 28:
          offset = 40;
          break;
        case 29:
          offset = 11;
          break;
        case 30:
          offset = 41;
          break;
        case 31:
          offset = 51;
          break;
        case 32:
          offset = 43;
          break;
        case 33:
          offset = 45;
          break;
        case 34:
          offset = 4;
          break;
        case 35:
          offset = 52;
          break;
        case 36:
          offset = 6;
          break;
        case 37:
          offset = 30;
          break;
        case 38:
          offset = 1;
          break;
        case 39:
          offset = 20;
          break;
        case 40:
          offset = 5;
          break;
        case 41:
          offset = 3;
          break;
        case 42:
          offset = 35;
          break;
        case 43:
          offset = 25;
          break;
        case 44:
          offset = 50;
          break;
        case 45:
          offset = 29;
          break;
        case 46:
          offset = 14;
          break;
        case 47:
          offset = 38;
          break;
        case 48:
          offset = 42;
          break;
        case 49:
          offset = 27;
          break;
        case 50:
          offset = 49;
          break;
        case 51:
          offset = 9;
          break;
        case 52:
          offset = 8;
          break;
        case 53:
          offset = 60;
          break;
        case 54:
          offset = 2;
          break;
        case 55:
          offset = 7;
          break;
        case 56:
          offset = 0;
          break;
        case 57:
          offset = 36;
          break;
        case 58:
          offset = 61;
          break;
        case 59:
          offset = 55;
          break;
        case 60:
          offset = 15;
          break;
        case 61:
          offset = 59;
          break;
        case 62:
          offset = 37;
          break;
        default:
          offset = 26;
        }

        byte shift = offset;
        int[] mask = new int[6];

        for(int i = 0; i < 6; ++i) {
          // The low 42 bits hold six 7-bit groups, read from the highest group down; each has the
          // offset subtracted modulo 128, so a group of 10 with offset 39 gives 10 - 39 = -29,
          // wrapped to 99.
          int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
          if(part < 0) {
            part += 128;
          }

          mask[i] = part;
        }

        char[] chars = ((String)entry).toCharArray();

        // The six values are applied cyclically: character 7 uses mask[1].
        for(int i = 0; i < chars.length; ++i) {
          int value = mask[i % mask.length];
          // A zero mask value ends the pass, leaving the remaining characters as they were.
          if(value == 0) {
            break;
          }

          chars[i] = (char)(chars[i] ^ value);
        }

        String decoded = new String(chars);
        // Only the name table gets the decoded text; the cache slot keeps its String until a
        // resolver replaces it.
        names[index] = decoded;
        return index;
      }
    }
  }

  /**
   * Linear scan of the owner's own declared fields; inherited fields are not seen here.
   */
  private static Field declaredField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();
    int count = fields.length;

    for(int i = 0; i < count; ++i) {
      Field field = fields[i];
      if(field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }

    return null;
  }

  @Override
  public void onLayout() {
  }

  @Override
  public void layoutChildren() {
    // The height minus a fixed 10 is split into five units; a height of 60 gives a unit of 10.
    double unit = (this.getHeight() - 10.0D) / 5.0D;
    // With that height the scorer is 60 - 10 - 7.5 = 42.5 high, starting at the widget's top-left
    // corner.
    double columnsHeight = this.getHeight() - unit - 7.5D;
    this.columns.setX(this.getPosX());
    this.columns.setY(this.getPosY());
    this.columns.setHeight(columnsHeight);
    this.columns.setWidth(this.getWidth());
    this.panel.setY(this.getPosY() + 2.5D);
    // The panel starts four units plus 2.5 to the right, 42.5 in the example, and 2.5 below the
    // top, with a height of one unit plus 2.5, which is 12.5 there.
    this.panel.setX(this.getPosX() + unit * 4.0D + 2.5D);
    this.panel.setHeight(unit + 2.5D);
    this.panel.setWidth(this.getWidth() - 5.0D);
  }

  /**
   * Returns a mutable call site whose first target funnels every call into one generic resolver;
   * the resolver later replaces the target with a direct handle.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // The handle from invokeHandle has type (Lookup, MutableCallSite, String, MethodType,
      // Object[]) and must exist before any site can be linked; asCollector packs the site's
      // arguments into that trailing array.
      MethodHandle collector = invokeHandle().asCollector(Object[].class, type.parameterCount());
      // Binding the lookup, the site, the name and the type leaves only the packed arguments open.
      MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
      // Explicit casts let the generic Object-based handle take the site's exact type, including
      // primitives.
      site.setTarget(MethodHandles.explicitCastArguments(bound, type));
      return site;
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("").append(" : ").append(name).append(" : ").append(type.toString());
      throw new RuntimeException(message.toString(), e);
    }
  }

  @Override
  public void onEvent(Linker2 linker) {
  }

  /**
   * Matches by exact name, exact return type and exact parameter types in order; the first
   * declared method that passes all three checks is returned.
   */
  private static Method declaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method[] methods = owner.getDeclaredMethods();
    int count = methods.length;

    for(int i = 0; i < count; ++i) {
      Method method;
      if((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
        Class[] actualTypes = method.getParameterTypes();
        // The count is checked before the element loop, so parameterTypes only needs
        // parameterCount entries.
        if(actualTypes.length == parameterCount) {
          int position = 0;

          boolean matches;
          while(true) {
            if(position < parameterCount) {
              if(actualTypes[position] == parameterTypes[position]) {
                ++position;
                continue;
              }

              matches = false;
              break;
            }

            matches = true;
            break;
          }

          if(matches) {
            return method;
          }
        }
      }
    }

    return null;
  }

  @Override
  public void onStart() {
  }

  @Override
  public void onStop() {
  }

  /**
   * Resolves the real handle from the key passed as the last argument, installs it on the site so
   * later calls skip resolution, then runs this first call through it.
   */
  private static Object invokeWithBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
    try {
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The collected arguments are spread back into separate parameters, key included, which the
      // dropped parameter absorbs.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable thrown) {
      // Checked throwables from the target pass through unchanged instead of being wrapped.
      throw rethrow(thrown);
    }
  }

  /**
   * Resolves a method from a descriptor whose fields each end with character code 8: owner key,
   * method name, then one key per type; keys are base-36 numbers.
   */
  private static Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object entry = cache[index];
    if(entry instanceof String) {
      String descriptor = names[index];
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String methodName = descriptor.substring(nameStart, nameEnd);
      int typeCount = -1;
      int position = nameEnd;

      // Counts the separators after the name; the loop runs once for each found separator plus
      // one, and starting from -1 makes typeCount equal the number of type keys.
      do {
        ++typeCount;
        ++position;
      } while((position = descriptor.indexOf(8, position)) > -1);

      // For owner, name, A, B and R, each followed by a separator, typeCount is 3, so A and B are
      // the parameters and R is the return type.
      int parameterCount = typeCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      // The last listed type is the return type.
      Class returnType = null;
      int typeStart = nameEnd + 1;

      for(int i = 0; i < typeCount; ++i) {
        int typeEnd = descriptor.indexOf(8, typeStart);
        returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
        if(i < parameterCount) {
          parameterTypes[i] = returnType;
        }

        typeStart = typeEnd + 1;
      }

      // The first pass checks the declared methods of each class from the owner up to
      // java.lang.Object.
      Class current = owner;

      while(true) {
        Method method = declaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
        if(method != null) {
          cache[index] = method;
          return method;
        }

        if(current.getName().equals("java.lang.Object")) {
          break;
        }

        if((current = current.getSuperclass()) == null) {
          // A null superclass ends the class pass after one more resolveClass call on the fixed
          // key.
          resolveClass(275234071279688L);
          break;
        }
      }

      // The second pass repeats the walk but searches the interfaces of each class in the chain.
      current = owner;

      while(true) {
        Class[] interfaces;
        if((interfaces = current.getInterfaces()) != null) {
          for(int i = 0; i < interfaces.length; ++i) {
            Method method = findMethodDeep(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
            if(method != null) {
              cache[index] = method;
              return method;
            }
          }
        }

        if(current.getName().equals("java.lang.Object")) {
          break;
        }

        // For a null superclass the walk continues from the class resolved from the fixed key.
        if((current = current.getSuperclass()) == null) {
          current = resolveClass(275234071279688L);
        }
      }

      // When neither pass finds a match, an unchecked exception names the owner, the return type,
      // the name and the parameter list.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
          .append(methodName).append('(');

      int i = 0;
      while(i < parameterCount) {
        message.append(parameterTypes[i].getName());
        if(++i < parameterCount) {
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
   * Resolves a field from a descriptor of the form owner key, separator, name, separator, type
   * key, where the type key runs to the end of the text.
   */
  private static Field resolveField(long key) {
    int index = decodeIndex(key);
    Object entry = cache[index];
    if(entry instanceof String) {
      String descriptor = names[index];
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String fieldName = descriptor.substring(nameStart, nameEnd);
      int typeStart = nameEnd + 1;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
      Class current = owner;

      // At each level of the class chain the declared fields are checked first, then that level's
      // interfaces, so a nearer class beats an interface higher up.
      while(true) {
        Field field;
        if((field = declaredField(current, fieldName, fieldType)) != null) {
          cache[index] = field;
          return field;
        }

        Class[] interfaces = current.getInterfaces();
        if(interfaces != null) {
          for(int i = 0; i < interfaces.length; ++i) {
            Field inherited = findFieldDeep(interfaces[i], fieldName, fieldType);
            if(inherited != null) {
              cache[index] = inherited;
              return inherited;
            }
          }
        }

        // Reaching java.lang.Object without a match throws, naming the owner, the type and the
        // field name.
        if(current.getName().equals("java.lang.Object")) {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
              .append(' ').append(fieldName);
          throw new RuntimeException(message.toString());
        }

        if((current = current.getSuperclass()) == null) {
          current = resolveClass(275234071279688L);
        }
      }
    } else {
      return (Field)entry;
    }
  }

  // Throws any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  /**
   * Links slot 0 once through the bootstrap handle with type (int, long) String, then calls its
   * current target; a link error is stored and rethrown on every later call.
   */
  private static String stringSite0(int id, long key) {
    LinkageCell linked=LinkageCell.cells.get(0);
    if(linked==null)
      try {
        linked=LinkageCell.keep(0,LinkageCell.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
      } catch(LinkageError error) {
        linked=LinkageCell.keep(0,null,error);
      }
    try {
      // invokeExact needs the exact static type, so the cast to String and the int and long
      // arguments must match the site type.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id,key);
    } catch(Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Looks up a static method of this class with the bootstrap type once and keeps it in slot 1;
   * reflective failures are stored as matching linkage errors.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linked=LinkageCell.cells.get(1);
    if(linked==null)
      try {
        linked=LinkageCell.keep(1,MethodHandles.lookup().findStatic(LayoutPanel3.class,"",bootstrapType()),null);
      } catch(ReflectiveOperationException error) {
        linked=LinkageCell.keep(1,null,LinkageCell.failure(error));
      } catch(LinkageError error) {
        linked=LinkageCell.keep(1,null,error);
      }
    return (MethodHandle)linked.get();
  }

  /**
   * Call-site bootstrap shape: lookup, name and type, returning a CallSite.
   */
  private static MethodType bootstrapType() {
    Class[] parameters=new Class[3];
    parameters[0]=MethodHandles.Lookup.class;
    parameters[1]=String.class;
    parameters[2]=MethodType.class;
    return MethodType.methodType(CallSite.class,parameters);
  }

  /**
   * Shared type of the three string sites: an int id and a long key returning a String.
   */
  private static MethodType stringSiteType() {
    Class[] parameters=new Class[2];
    parameters[0]=int.class;
    parameters[1]=long.class;
    return MethodType.methodType(String.class,parameters);
  }

  /**
   * Same as stringSite0 but with its own slot 2, so each string site is linked separately.
   */
  private static String stringSite1(int id, long key) {
    LinkageCell linked=LinkageCell.cells.get(2);
    if(linked==null)
      try {
        linked=LinkageCell.keep(2,LinkageCell.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
      } catch(LinkageError error) {
        linked=LinkageCell.keep(2,null,error);
      }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id,key);
    } catch(Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same pattern on slot 3.
   */
  private static String stringSite2(int id, long key) {
    LinkageCell linked=LinkageCell.cells.get(3);
    if(linked==null)
      try {
        linked=LinkageCell.keep(3,LinkageCell.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
      } catch(LinkageError error) {
        linked=LinkageCell.keep(3,null,error);
      }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id,key);
    } catch(Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Looks up a static method of this class with the resolver type once and keeps it in slot 4.
   */
  private static MethodHandle invokeHandle() {
    LinkageCell linked=LinkageCell.cells.get(4);
    if(linked==null)
      try {
        linked=LinkageCell.keep(4,MethodHandles.lookup().findStatic(LayoutPanel3.class,"",invokeType()),null);
      } catch(ReflectiveOperationException error) {
        linked=LinkageCell.keep(4,null,LinkageCell.failure(error));
      } catch(LinkageError error) {
        linked=LinkageCell.keep(4,null,error);
      }
    return (MethodHandle)linked.get();
  }

  /**
   * Resolver shape: lookup, site, name, type and packed arguments, returning Object.
   */
  private static MethodType invokeType() {
    Class[] parameters=new Class[5];
    parameters[0]=MethodHandles.Lookup.class;
    parameters[1]=MutableCallSite.class;
    parameters[2]=String.class;
    parameters[3]=MethodType.class;
    parameters[4]=Object[].class;
    return MethodType.methodType(Object.class,parameters);
  }

  /**
   * Immutable holder for either a linked value or the LinkageError raised while linking it.
   */
  private static final class LinkageCell {
    /**
     * Five slots, 0 to 4, each filled at most once.
     */
    static final AtomicReferenceArray<LinkageCell> cells;

    final Object value;

    final LinkageError error;

    LinkageCell(Object value,LinkageError error) {
      this.value=value;
      this.error=error;
    }

    static LinkageCell keep(int cell,Object value,LinkageError error) {
      // compareAndSet keeps the first stored cell, so threads racing to link a slot all read back
      // the same value or error.
      cells.compareAndSet(cell,null,new LinkageCell(value,error));
      return cells.get(cell);
    }

    /**
     * A cell holding an error rethrows that same error on each call instead of relinking.
     */
    Object get() {
      if(error !=null)
        throw error;
      return value;
    }

    /**
     * Runs the bootstrap with the given arguments and rejects results that are not call sites or
     * whose target type differs from the requested type in arguments[2].
     */
    static Object site(MethodHandle bootstrap,Object... arguments) {
      try {
        Object made=bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite))
          throw new ClassCastException();
        if(!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch(Error error) {
        // Errors pass through as they are; any other throwable is wrapped in BootstrapMethodError.
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first, then converts its
     * result to the class given in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap,Object... arguments) {
      try {
        if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch(Error error) {
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to a linkage error: an existing LinkageError cause is returned
     * as is, otherwise access, missing-method and missing-field cases get their matching error and
     * anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if(thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause();
      Object error=new IncompatibleClassChangeError(thrown.getMessage());
      if(thrown instanceof IllegalAccessException)
        error=new IllegalAccessError(thrown.getMessage());
      if(thrown instanceof NoSuchMethodException)
        error=new NoSuchMethodError(thrown.getMessage());
      if(thrown instanceof NoSuchFieldException)
        error=new NoSuchFieldError(thrown.getMessage());
      ((LinkageError)error).initCause(thrown.getCause()==null?thrown:thrown.getCause());
      return (LinkageError)error;
    }

    /**
     * Throws any throwable without declaring it; callers write throw pass(...) only to satisfy
     * flow analysis.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }

    static {
      // Created in the static initializer, so the array exists before any slot is read.
      cells=new AtomicReferenceArray<LinkageCell>(5);
    }
  }
}

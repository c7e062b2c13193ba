/*
 * Links member accesses lazily at run time. createCallSite makes a MutableCallSite whose first
 * call is packed into an Object array and routed to an invoker, which reads the trailing long key,
 * resolves a Class, Method or Field from the values and classNames tables, and then retargets the
 * site straight at that member. A key picks a table slot with its top bits. decodeIndex turns that
 * slot's encoded String into a spec in classNames, and loadClass, loadMethod and loadField parse
 * the spec, search the type hierarchy and cache the found object back into values. LinkCell
 * stores, once per slot, the handles and call site that resolveString and createCallSite fetch, or
 * the LinkageError met while making them. The static initializer must fill the tables before any
 * key is looked up.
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

public class Bootstrap2 extends LinkBase
{
  /**
   * Set to true by the static initializer, because needsInit returns true while the flag still
   * holds its default false.
   */
  private static boolean ready;
  /**
   * Runs for every new instance right after the LinkBase constructor returns, so each construction
   * calls resolveString, which links LinkCell slot 0 on first use; createInvoker receives
   * Integer.TYPE twice, and invokeDelegate later passes two ints.
   */
  private MethodInvoker delegate = createInvoker(resolveString(1478, 287348732282980L), true, Settings3.delegateConfig, Integer.TYPE, Integer.TYPE);
  /**
   * One entry per key slot: a String until the slot is first resolved, then the resolved Class,
   * Method or Field, which the loaders return directly on later calls.
   */
  private static final Object[] values;
  /**
   * Decoded spec text, filled by decodeIndex at the same slot as values; a non-null entry marks
   * the slot as already decoded.
   */
  private static final String[] classNames;

  /**
   * Returns the inverse of isReady; a GameException raised inside is handed on unchanged through
   * passThrough.
   */
  public static boolean needsInit()
  {
    boolean isSet = isReady();
    try
    {
      if (!isSet)
        return true;
      return false;
    }
    catch (GameException e)
    {
      throw passThrough(e);
    }
  }

  /**
   * Depth-first over the superinterface graph: the given type's own declared methods come first,
   * then each direct superinterface in getInterfaces order, and the first match found anywhere is
   * returned; null means no type in that graph declares an exact match.
   */
  private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method declared = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
    Method inherited;
    if (declared != null)
      return declared;

    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null)
    {
      int index = 0;
      while (index < interfaces.length)
      {
        inherited = findMethodInInterfaces(interfaces[index], name, returnType, paramCount, paramTypes);
        if (inherited != null)
          return inherited;
        ++index;
      }
    }
    return null;
  }

  /**
   * Resolves the slot named by the key to a Class; a String entry is replaced by the loaded Class,
   * so later calls for that slot skip Class.forName. Slot 1 already holds Integer.TYPE and has
   * classNames[1] preset, so decodeIndex returns at once and the int class comes back unchanged.
   */
  private static Class loadClass(long key)
  {
    Object pending = null;
    int index = decodeIndex(key);
    Object entry = values[index];
    Class loaded;
    try
    {
      if (entry instanceof String)
      {
        // Class.forName uses this class's loader and initializes the loaded class; any failure
        // surfaces as a RuntimeException carrying only the original exception's text.
        loaded = Class.forName(classNames[index]);
        values[index] = loaded;
        return loaded;
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }

    loaded = (Class)entry;
    return loaded;
  }

  public Bootstrap2()
  {
    // The delegate field initializer runs after this super call returns.
    super(Settings3.defaultConfig);
  }

  /**
   * Same depth-first interface walk as findMethodInInterfaces, matching fields by exact name and
   * identical type.
   */
  private static Field findFieldInInterfaces(Class clazz, String name, Class type)
  {
    Field declared = findDeclaredField64(clazz, name, type);
    Field inherited;
    if (declared != null)
      return declared;

    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null)
    {
      int index = 0;
      while (index < interfaces.length)
      {
        inherited = findFieldInInterfaces(interfaces[index], name, type);
        if (inherited != null)
          return inherited;
        ++index;
      }
    }
    return null;
  }

  /**
   * Runs on the first call through a site made by createCallSite, with every call argument packed
   * in args. It builds the member handle, retargets the site so later calls reach the member
   * directly, then spreads args into that handle to finish this first call.
   */
  private static Object invokeBootstrap15(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args)
  {
    try
    {
      // The last argument carries the key of the member to link.
      MethodHandle handle = createHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
      // explicitCastArguments adapts the member handle's concrete types to the site's declared
      // type, which setTarget requires to match exactly.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // asSpreader unpacks the array back into positional arguments, including the trailing long
      // key that the handle accepts and ignores.
      return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  /**
   * Returns its argument unchanged so the caller can write throw passThrough(e).
   */
  private static GameException passThrough(GameException exception)
  {
    return exception;
  }

  static Object forwardCall(Bootstrap2 target, int first, int second)
  {
    return target.invokeDelegate(first, second);
  }

  /**
   * Scans only the fields declared by this exact class, private ones included, and returns the
   * first with the same name and a type compared by ==, so neither a subtype nor widening counts.
   */
  private static Field findDeclaredField64(Class clazz, String name, Class type)
  {
    Field[] fields = clazz.getDeclaredFields();
    Field[] candidates = fields;
    int count = fields.length;
    int index = 0;
    Field field;
    while (index < count)
    {
      field = candidates[index];
      if (field.getName().equals(name) && field.getType() == type)
        return field;
      ++index;
    }
    return null;
  }

  /**
   * Returns the first declared, non-inherited method of any access whose name, return type,
   * parameter count and each parameter type are identical; paramTypes must hold at least
   * paramCount entries.
   */
  private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method[] methods = clazz.getDeclaredMethods();
    Method[] candidates = methods;
    int count = methods.length;
    int index = 0;
    int paramIndex;
    Method method;
    while (index < count)
    {
      method = candidates[index];
      if (method.getName().equals(name) && method.getReturnType() == returnType)
      {
        Class[] actualTypes = method.getParameterTypes();
        if (actualTypes.length == paramCount)
        {
          paramIndex = 0;
          while (paramIndex < paramCount)
          {
            if (actualTypes[paramIndex] != paramTypes[paramIndex])
              break;
            ++paramIndex;
          }
          // paramIndex reaches paramCount only when no parameter mismatched; a break leaves it
          // below, and the scan moves on to the next method.
          if (paramIndex >= paramCount)
            return method;
        }
      }
      ++index;
    }
    return null;
  }

  private Object invokeDelegate(int first, int second)
  {
    // Passes null as the first argument to the MethodInvoker built by the field initializer,
    // followed by the two ints, and returns whatever it returns.
    return this.delegate.invokeAny((Object)null, first, second);
  }

  private static void initTables()
  {
    // Fills all five slots before any lookup. Slots 0, 2, 3 and 4 hold strings for decodeIndex to
    // turn into specs, while slot 1 is stored already resolved with its classNames entry preset,
    // so it is never decoded.
    Object[] table = values;
    table[0] = " 2=";
    table[1] = Integer.TYPE;
    classNames[1] = "java/lang/Integer";
    table[2] = "";
    table[3] = "";
    table[4] = "";
  }

  public static void setReady(boolean value)
  {
    ready = value;
  }

  // A decoded entry holds base-36 keys and the method name separated by '\b'; the last key is the return type.
  private static Method loadMethod(long key)
  {
    // A slot already holding a Method skips the parsing below and is returned by the cast at the
    // end.
    int index = decodeIndex(key);
    Object entry = values[index];
    Method method;
    if (entry instanceof String)
    {
      String spec = classNames[index];
      int separator = spec.indexOf(8);
      Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36));
      int nameStart = separator + 1;
      separator = spec.indexOf(8, nameStart);
      String methodName = spec.substring(nameStart, separator);
      // Counts the '\b' delimiters after the name, one per type key since each key is terminated
      // by '\b'. For a spec shaped owner\bname\bA\bB\bC\b the loop ends with tokenCount 3, giving
      // paramCount 2, parameters A and B, and return type C.
      int tokenCount = -1;
      int scan = separator;
      do
      {
        ++tokenCount;
        ++scan;
      }
      while ((scan = spec.indexOf(8, scan)) > -1);
      // A spec must carry at least the return-type key; with none, paramCount is -1 and the array
      // allocation throws NegativeArraySizeException.
      int paramCount = tokenCount - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      int tokenStart = separator + 1;
      int tokenIndex = 0;
      int tokenEnd;
      while (tokenIndex < tokenCount)
      {
        tokenEnd = spec.indexOf(8, tokenStart);
        // Every token passes through returnType, so after the loop it holds the last one, while
        // the earlier ones were also copied into paramTypes.
        returnType = loadClass(Long.parseLong(spec.substring(tokenStart, tokenEnd), 36));
        if (tokenIndex < paramCount)
          paramTypes[tokenIndex] = returnType;
        tokenStart = tokenEnd + 1;
        ++tokenIndex;
      }
      // First pass: the owner and each superclass up to java.lang.Object, declared methods only,
      // so a match in a subclass hides one in a superclass.
      Class current = owner;
      while (true)
      {
        method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
        if (method != null)
        {
          values[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object"))
          break;
        current = current.getSuperclass();
        // A null superclass, reached from an interface or a primitive type, ends this pass after
        // loading the class for a fixed key.
        if (current == null)
        {
          loadClass(271234927967853L);
          break;
        }
      }
      // Second pass, reached only when no class in the chain declares the method: the interface
      // graphs of the owner and of each class in its superclass chain.
      current = owner;
      while (true)
      {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
        {
          int interfaceIndex = 0;
          while (interfaceIndex < interfaces.length)
          {
            method = findMethodInInterfaces(interfaces[interfaceIndex], methodName, returnType, paramCount, paramTypes);
            if (method != null)
            {
              values[index] = method;
              return method;
            }
            ++interfaceIndex;
          }
        }
        if (current.getName().equals("java.lang.Object"))
          break;
        current = current.getSuperclass();
        // Where the chain has no superclass, the walk continues from the class loaded for that
        // fixed key and stops once it reaches java.lang.Object.
        if (current == null)
          current = loadClass(271234927967853L);
      }
      // No match: the message lists owner, return type, name and parameter types in order, and the
      // RuntimeException is thrown in place of a checked NoSuchMethodException.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      int listed = 0;
      while (listed < paramCount)
      {
        message.append(paramTypes[listed].getName());
        if (++listed < paramCount)
          message.append(", ");
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    method = (Method)entry;
    return method;
  }

  /**
   * Bootstrap for a dynamic call. The site starts at the handle from findInvokerHandle, typed like
   * invokeBootstrap15, adapted to collect all call arguments into one Object array, with lookup,
   * site, name and type bound in front; the site type must therefore end with the long key read
   * from the array's last slot.
   */
  private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try
    {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(findInvokerHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, site, name, type }), type));
      return site;
    }
    catch (Exception e)
    {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
  }

  // Decodes the table entry named by the key's top bits in place, XORing it with parts of the key's low bits.
  private static int decodeIndex(long key)
  {
    // Bits 46 and up select the slot, so the slot number must lie within the five-entry tables.
    int index = (int)(key >>> 46);
    // Already decoded, so repeat calls return without redoing the XOR below.
    if (classNames[index] != null)
      return index;

    Object encoded = values[index];
    int shift;
    // An entry that already holds a resolved object needs no decoding.
    if (!(encoded instanceof String))
      return index;

    int position = 0;
    // Bits 42 to 47 choose an offset from this fixed table; values 0 to 62 have their own case and
    // 63 falls to the default.
    switch ((int)(key >>> 42 & 63))
    {
      case 0:
        shift = 47;
        break;
      case 1:
        shift = 31;
        break;
      case 2:
        shift = 55;
        break;
      case 3:
        shift = 16;
        break;
      case 4:
        shift = 10;
        break;
      case 5:
        shift = 37;
        break;
      case 6:
        shift = 39;
        break;
      case 7:
        shift = 49;
        break;
      case 8:
        shift = 63;
        break;
      case 9:
        shift = 53;
        break;
      case 10:
        shift = 40;
        break;
      case 11:
        shift = 13;
        break;
      case 12:
        shift = 44;
        break;
      case 13:
        shift = 26;
        break;
      case 14:
        shift = 3;
        break;
      case 15:
        shift = 59;
        break;
      case 16:
        shift = 56;
        break;
      case 17:
        shift = 17;
        break;
      case 18:
        shift = 7;
        break;
      case 19:
        shift = 38;
        break;
      case 20:
        shift = 61;
        break;
      case 21:
        shift = 29;
        break;
      case 22:
        shift = 46;
        break;
      case 23:
        shift = 45;
        break;
      case 24:
        shift = 12;
        break;
      case 25:
        shift = 18;
        break;
      case 26:
        shift = 9;
        break;
      case 27:
        shift = 41;
        break;
      case 28:
        shift = 23;
        break;
      case 29:
        shift = 6;
        break;
      case 30:
        shift = 4;
        break;
      case 31:
        shift = 19;
        break;
      case 32:
        shift = 34;
        break;
      case 33:
        shift = 22;
        break;
      case 34:
        shift = 36;
        break;
      case 35:
        shift = 51;
        break;
      case 36:
        shift = 21;
        break;
      case 37:
        shift = 11;
        break;
      case 38:
        shift = 24;
        break;
      case 39:
        shift = 25;
        break;
      case 40:
        shift = 27;
        break;
      case 41:
        shift = 54;
        break;
      case 42:
        shift = 32;
        break;
      case 43:
        shift = 8;
        break;
      case 44:
        shift = 35;
        break;
      case 45:
        shift = 50;
        break;
      case 46:
        shift = 15;
        break;
      case 47:
        shift = 1;
        break;
      case 48:
        shift = 48;
        break;
      case 49:
        shift = 30;
        break;
      case 50:
        shift = 20;
        break;
      case 51:
        shift = 5;
        break;
      case 52:
        shift = 28;
        break;
      case 53:
        shift = 57;
        break;
      case 54:
        shift = 33;
        break;
      case 55:
        shift = 52;
        break;
      case 56:
        shift = 60;
        break;
      case 57:
        shift = 2;
        break;
      case 58:
        shift = 43;
        break;
      case 59:
        shift = 58;
        break;
      case 60:
        shift = 42;
        break;
      case 61:
        shift = 0;
        break;
      case 62:
        shift = 62;
        break;
      default:
        shift = 14;
    }

    int offset = shift;
    int[] keyParts = new int[6];

    int part;
    int value;
    // Splits bits 0 to 41 into six 7-bit parts, highest first (part 0 is bits 35 to 41, part 5 is
    // bits 0 to 6), subtracting the offset modulo 128. For example, a part of 5 with offset 10
    // gives -5, wrapped to 123, so each part lies in 0 to 127.
    for (part = 0; part < 6; ++part)
    {
      value = (int)(key >>> 7 * (5 - part) & 127) - offset;
      if (value < 0)
        value += 128;

      keyParts[part] = value;
    }

    char[] chars = ((String)encoded).toCharArray();

    // XORs each char with the parts in turn, repeating after six chars; a zero part ends the loop
    // and leaves that char and all later ones as stored.
    for (part = 0; part < chars.length; ++part)
    {
      value = keyParts[part % keyParts.length];
      if (value == 0)
        break;

      chars[part] = (char)(chars[part] ^ value);
    }

    // Only classNames receives the decoded text; values keeps the encoded String, which the
    // loaders read as not yet resolved.
    classNames[index] = new String(chars);
    return index;
  }

  public static boolean isReady()
  {
    return ready;
  }

  // The first character of the site name selects the kind of member handle to create.
  private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
  {
    char kind = name.charAt(0);
    Object target = null;
    Field field = null;
    Method method = null;
    try
    {
      Object handle;
      // Kinds 'r' and 'o' and the char codes 208 and 170 name fields; every other kind names a
      // method.
      if (kind != 'r' && kind != 'o' && kind != 208 && kind != 170)
      {
        method = loadMethod(key);
        Class owner = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // 'U' gives a virtual handle and code 224 a static one; any other method kind goes to
        // findSpecial with the owner as the special caller.
        if (kind == 'U')
          handle = lookup.findVirtual(owner, memberName, methodType);
        else if (kind == 224)
          handle = lookup.findStatic(owner, memberName, methodType);
        else
          handle = lookup.findSpecial(owner, memberName, methodType, owner);
      }
      else
      {
        field = loadField(key);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'r')
          handle = lookup.findGetter(owner, fieldName, fieldType);
        else if (kind == 'o')
          handle = lookup.findSetter(owner, fieldName, fieldType);
        else if (kind == 208)
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        else
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
      }
      // The site passes the key as its last, long argument, and dropping a long parameter there
      // makes the handle accept and ignore it. For a site typed (Object,int,long)Object the count
      // is 3, so the long goes in at position 2, after the handle's own two parameters.
      return MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    }
    catch (Exception e)
    {
      StringBuilder message = new StringBuilder();
      // The message names the exception class, the member found before failing (the field, else
      // the method, else " null "), and the exception text; no cause is attached.
      message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    }
  }

  /**
   * Resolves a field from a spec of owner key, '\b', name, '\b', type key, where the type key runs
   * to the end. Each class in the chain is checked for declared fields and then its interface
   * graph before moving up, so a subclass's interface field wins over a superclass field. A null
   * superclass continues from the class loaded for a fixed key, and reaching java.lang.Object
   * without a match throws.
   */
  private static Field loadField(long key)
  {
    int index = decodeIndex(key);
    Object entry = values[index];
    Field field;
    if (entry instanceof String)
    {
      String spec = classNames[index];
      int separator = spec.indexOf(8);
      Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36));
      int nameStart = separator + 1;
      separator = spec.indexOf(8, nameStart);
      String fieldName = spec.substring(nameStart, separator);
      int typeStart = separator + 1;
      Class fieldType = loadClass(Long.parseLong(spec.substring(typeStart), 36));
      Class current = owner;
      while (true)
      {
        field = findDeclaredField64(current, fieldName, fieldType);
        if (field != null)
        {
          values[index] = field;
          return field;
        }

        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
        {
          int interfaceIndex = 0;
          while (interfaceIndex < interfaces.length)
          {
            field = findFieldInInterfaces(interfaces[interfaceIndex], fieldName, fieldType);
            if (field != null)
            {
              values[index] = field;
              return field;
            }
            ++interfaceIndex;
          }
        }
        if (current.getName().equals("java.lang.Object"))
        {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(message.toString());
        }
        current = current.getSuperclass();
        if (current == null)
          current = loadClass(271234927967853L);
      }
    }
    else
    {
      field = (Field)entry;
    }
    return field;
  }

  /**
   * The cast to T is erased, so the original Throwable is thrown as it is, checked or not, without
   * being declared; the RuntimeException return type only lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }

  /**
   * Fetches a string through an (int,long)String call site held in LinkCell slot 0. The first
   * caller builds the site with the bootstrap handle from findCallSiteHandle, and a LinkageError
   * during that is cached too, so later calls rethrow the same error without retrying.
   */
  private static String resolveString(int id, long key)
  {
    LinkCell linked = (LinkCell)LinkCell.cells.get(0);

    if (linked == null)
    {
      try
      {
        linked = LinkCell.keep(0, LinkCell.site(findCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
      }
      catch (LinkageError error)
      {
        linked = LinkCell.keep(0, null, error);
      }
    }

    try
    {
      // invokeExact needs the String cast and the int and long arguments to match the site type
      // exactly, which LinkCell.site checked when the site was built.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      throw LinkCell.pass(thrown);
    }
  }

  /**
   * Looks up, once, a static method of this class typed (Lookup,String,MethodType)CallSite, the
   * shape of createCallSite, and caches it in slot 1; a reflective failure is cached as the
   * LinkageError chosen by LinkCell.failure.
   */
  private static MethodHandle findCallSiteHandle()
  {
    LinkCell linked = (LinkCell)LinkCell.cells.get(1);

    if (linked == null)
    {
      try
      {
        linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Bootstrap2.class, "", callSiteType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = LinkCell.keep(1, null, LinkCell.failure(error));
      }
      catch (LinkageError error)
      {
        linked = LinkCell.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType callSiteType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType stringType()
  {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }

  /**
   * Same caching in slot 2 for a static method typed like invokeBootstrap15, used by
   * createCallSite as each site's first target.
   */
  private static MethodHandle findInvokerHandle()
  {
    LinkCell linked = (LinkCell)LinkCell.cells.get(2);

    if (linked == null)
    {
      try
      {
        linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(Bootstrap2.class, "", invokerType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = LinkCell.keep(2, null, LinkCell.failure(error));
      }
      catch (LinkageError error)
      {
        linked = LinkCell.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType invokerType()
  {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  static
  {
    // Allocates both five-slot tables and fills them before anything can decode a key, then raises
    // the ready flag, which is still false here.
    values = new Object[5];
    classNames = new String[5];
    initTables();
    if (needsInit())
      setReady(true);
  }

  /**
   * One link result per slot: either a value or the LinkageError met while producing it.
   */
  private static final class LinkCell
  {
    /**
     * Slot 0 holds the string call site, slot 1 the call-site bootstrap handle, slot 2 the invoker
     * handle.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static LinkCell keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet from null lets the first stored cell win when threads race; the others get
      // that cell back and drop their own value or error.
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return (LinkCell)cells.get(cell);
    }

    Object get()
    {
      if (this.error != null)
        throw this.error;
      else
        return this.value;
    }

    /**
     * Invokes a bootstrap with lookup, name and type and requires a CallSite whose target type
     * equals the type in arguments[2]; Errors propagate unchanged and any other Throwable becomes
     * a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object[] arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first, then passes its result
     * through an identity handle for the class in arguments[2], which casts or converts it to that
     * type.
     */
    static Object constant(MethodHandle bootstrap, Object[] arguments)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to a LinkageError: a LinkageError cause is reused; otherwise
     * access, method and field misses become the matching Error and anything else an
     * IncompatibleClassChangeError, keeping the message and taking the original cause, or the
     * exception itself, as cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause();
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return (LinkageError)error;
    }

    /**
     * Same erased-cast throw as rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
}

/*
 * Shows a text element whose getText result depends on the state of the widget it was built with,
 * and links its own calls at run time. Encoded long keys select one of seven slots in two parallel
 * static tables. decodeIndex fills a slot's text on first use, and resolveClass, resolveMethod and
 * resolveField parse that text and cache the reflective result in the same slot. resolveHandle
 * turns a resolved member into a method handle whose kind is chosen by the first character of the
 * call-site name, and createCallSite installs a target that does this on first call and then
 * relinks the site. The link helpers keep their call sites and handles in LinkCell slots, so only
 * the first value stored in a slot is kept and reused.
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

class LinkedText extends TextElement
{
  /**
   * Widget read on every getText call; its type and state decide whether a fixed message replaces
   * the inherited text.
   */
  final Widget context;

  /**
   * Decoded spec text per slot, filled lazily by decodeIndex; null until that slot is decoded,
   * except the slots preset in initTables.
   */
  private static final String[] strings = new String[7];
  /**
   * Per-slot cache: a String entry means the slot is unresolved, and resolving replaces it with
   * the Class, Method or Field it names; any non-String entry is returned as is.
   */
  private static final Object[] resolved = new Object[7];

  static
  {
    // The tables have to be seeded before any resolver runs, since every lookup reads these slots
    // and branches on their type.
    initTables();
  }

  /**
   * Spec fields are separated by char 8: the owner class key in base 36, the method name, then
   * type keys each ended by char 8, parameter types first and the return type last; the result is
   * cached in the slot.
   */
  private static Method resolveMethod(long key)
  {
    int index = decodeIndex(key);
    Object cached = resolved[index];
    if(cached instanceof String)
    {
      String spec = strings[index];
      int split = spec.indexOf(8);
      Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
      int end = spec.indexOf(8, split + 1);
      String name = spec.substring(split + 1, end);
      // Counts the char-8 terminators after the name; with three type keys p1, p2 and ret each
      // ended by char 8, the loop exits with count 3.
      int count = -1;
      int pos = end;
      do
      {
        count++;
        pos++;
        pos = spec.indexOf(8, pos); 
      } while (pos > -1);
      // All but the last type are parameters, so a spec must carry at least the return type key.
      Class[] params = new Class[count - 1];
      Class retType = null;
      int offset = end + 1;
      // the last type in the spec is the return type, the ones before it are the parameters
      for(int i = 0; i < count; i++)
      {
        end = spec.indexOf(8, offset);
        retType = resolveClass(Long.parseLong(spec.substring(offset, end), 36));
        if(i < count - 1) params[i] = retType;
        offset = end + 1;
      }
      // Declared methods are searched up the superclass chain first, stopping after Object; a
      // class with no superclass is switched to the class resolved from the fixed key and the walk
      // ends.
      Class current = owner;
      while (true)
      {
        Method m = findDeclaredMethod(current, name, retType, count - 1, params);
        if(m != null)
        {
          resolved[index] = m;
          return m;
        }
        if(current.getName().equals("java.lang.Object"))
        {
          break;
        }
        current = current.getSuperclass();
        if (current == null)
        {
          current = resolveClass(350558093717762L);
          break;
        }
      }
      // If no class in the chain declares the method, each class's interfaces are searched
      // recursively, again walking superclasses until Object.
      Class iface = owner;
      while (true)
      {
        Class[] ifaces;
        if((ifaces = iface.getInterfaces()) != null)
        {
          for(int n = 0; n < ifaces.length; n++)
          {
            Method m = findMethodInInterfaces(ifaces[n], name, retType, count - 1, params);
            if(m != null)
            {
              resolved[index] = m;
              return m;
            }
          }
        }
        if(iface.getName().equals("java.lang.Object"))
        {
          break;
        }
        iface = iface.getSuperclass();
        if (iface == null) 
        {
          iface = resolveClass(350558093717762L);
        }
      }
      // No match: the error lists owner, return type, name and parameter types, and the slot keeps
      // its String, so a later call tries again.
      StringBuffer errMsg = new StringBuffer();
      errMsg.append("NoSuchMethodException in ");
      errMsg.append(owner.getName());
      errMsg.append(' ');
      errMsg.append(retType.getName());
      errMsg.append(' ');
      errMsg.append(name);
      errMsg.append('(');
      for(int k = 0; k < params.length; k++)
      {
        errMsg.append(params[k].getName());
        if(k + 1 < params.length)
        {
          errMsg.append(", ");
        }
      }
      errMsg.append(')');
      throw new RuntimeException(errMsg.toString());
    }
    return (Method)cached;
  }

  /**
   * source becomes the context that getText inspects; the other arguments go unchanged to
   * TextElement.
   */
  LinkedText(Widget source, String input, int schemeId, double ratio)
  {
    super(input, schemeId, ratio);
    this.context = source;
  }

  /**
   * Matches only fields declared directly on type, by name and by exact type identity rather than
   * assignability; returns null when none match.
   */
  private static Field findDeclaredField(Class type, String name, Class fieldType)
  {
    Field[] fields = type.getDeclaredFields();
    for(int i = 0; i < fields.length; i++)
    {
      Field f = fields[i];
      if(f.getName().equals(name) && f.getType() == fieldType)
      {
        return f;
      }
    }
    return null;
  }

  /**
   * Checks the type itself, then its superinterfaces depth first, returning the first match found.
   */
  private static Field findFieldInInterfaces(Class type, String name, Class fieldType)
  {
    Field f = findDeclaredField(type, name, fieldType);
    if(f != null)
    {
      return f;
    }
    Class[] ifaces = type.getInterfaces();
    if(ifaces != null)
    {
      for(int i = 0; i < ifaces.length; i++)
      {
        f = findFieldInInterfaces(ifaces[i], name, fieldType);
        if(f != null)
        {
          return f;
        }
      }
    }
    return null;
  }

  @Override
  public String getText()
  {
    // The flag is read once per call and suppresses the locked and blocked messages, but not the
    // empty-content one.
    boolean obf = linkBoolean(393390288595233L);
    // Checks run in order: a locked host, an active host with no content items, then a blocked
    // context; the first that holds returns its linked message, otherwise the inherited text is
    // used.
    if(context instanceof ClientSession)
    {
      ClientSession session = (ClientSession)context;
      try
      {
        if((session.getHost() != null) && session.getHost().isLocked() && !obf)
        {
          return linkString(5246, 473935490606478L);
        }
      }
      catch(GameException e)
      {
        // asThrowable hands back the same exception, so it is rethrown unchanged.
        throw asThrowable(e);
      }
      try
      {
        // Short-circuiting keeps getContent from running unless the host exists and is active.
        if((session.getHost() != null) && session.getHost().isActive()
            && session.getHost().getContent().getItems().isEmpty())
        {
          return linkStringSecond(5247, 473935490606478L);
        }
      }
      catch(GameException e)
      {
        throw asThrowable(e);
      }
    }
    try
    {
      if(context.isBlocked() && !obf)
      {
        return linkStringThird(5248, 473935490606478L);
      }
    }
    catch(GameException e)
    {
      throw asThrowable(e);
    }
    return super.getText();
  }

  /**
   * Runs on the first call through a site built by createCallSite: the trailing argument is the
   * long key, which resolves the real target. That target then replaces the site's target, so
   * later calls skip this step, and the current call is finished by spreading the collected
   * arguments into it.
   */
  private static Object bootstrapSpread(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType args, Object[] params)
  {
    try
    {
      MethodHandle methodHandle = resolveHandle(lookup, mcs, name, args, (Long)params[(params.length - 1)]);
      mcs.setTarget(MethodHandles.explicitCastArguments(methodHandle, args));
      return methodHandle.asSpreader(Object[].class, params.length).invoke(params);
    }
    catch(Throwable t) {
      // Checked throwables from invoke leave without being wrapped.
      throw rethrowUnchecked(t);
    }
  }

  // decodes the string slot selected by the key and returns its index
  private static int decodeIndex(long key)
  {
    // Bits 46 and up pick the slot; a slot whose text is already set, or whose cache entry is not
    // a String, needs no decoding.
    int index = (int)(key >>> 46);
    if(strings[index] != null)
    {
      return index;
    }
    Object cached = resolved[index];
    if(!(cached instanceof String))
    {
      return index;
    }
    int desain = 0;
    // Six bits starting at bit 42 select a shift through this table; the value 63 takes the
    // default branch.
    switch((int)(key >>> 42 & 0x3F))
    {
    case 0: 
      desain = 31;
      break;
    case 1: 
      desain = 43;
      break;
    case 2: 
      desain = 10;
      break;
    case 3: 
      desain = 33;
      break;
    case 4: 
      desain = 42;
      break;
    case 5: 
      desain = 23;
      break;
    case 6: 
      desain = 57;
      break;
    case 7: 
      desain = 35;
      break;
    case 8: 
      desain = 30;
      break;
    case 9: 
      desain = 34;
      break;
    case 10: 
      desain = 8;
      break;
    case 11: 
      desain = 63;
      break;
    case 12: 
      desain = 18;
      break;
    case 13: 
      desain = 13;
      break;
    case 14: 
      desain = 53;
      break;
    case 15: 
      desain = 62;
      break;
    case 16: 
      desain = 1;
      break;
    case 17: 
      desain = 58;
      break;
    case 18: 
      desain = 60;
      break;
    case 19: 
      desain = 39;
      break;
    case 20: 
      desain = 24;
      break;
    case 21: 
      desain = 61;
      break;
    case 22: 
      desain = 55;
      break;
    case 23: 
      desain = 56;
      break;
    case 24: 
      desain = 48;
      break;
    case 25: 
      desain = 12;
      break;
    case 26: 
      desain = 38;
      break;
    case 27: 
      desain = 52;
      break;
    case 28: 
      desain = 4;
      break;
    case 29: 
      desain = 50;
      break;
    case 30: 
      desain = 44;
      break;
    case 31: 
      desain = 5;
      break;
    case 32: 
      desain = 26;
      break;
    case 33: 
      desain = 2;
      break;
    case 34: 
      desain = 27;
      break;
    case 35: 
      desain = 59;
      break;
    case 36: 
      desain = 20;
      break;
    case 37: 
      desain = 6;
      break;
    case 38: 
      desain = 37;
      break;
    case 39: 
      desain = 21;
      break;
    case 40: 
      desain = 54;
      break;
    case 41: 
      desain = 22;
      break;
    case 42: 
      desain = 45;
      break;
    case 43: 
      desain = 7;
      break;
    case 44: 
      desain = 32;
      break;
    case 45: 
      desain = 41;
      break;
    case 46: 
      desain = 25;
      break;
    case 47: 
      desain = 3;
      break;
    case 48: 
      desain = 11;
      break;
    case 49: 
      desain = 0;
      break;
    case 50: 
      desain = 36;
      break;
    case 51: 
      desain = 28;
      break;
    case 52: 
      desain = 51;
      break;
    case 53: 
      desain = 14;
      break;
    case 54: 
      desain = 47;
      break;
    case 55: 
      desain = 17;
      break;
    case 56: 
      desain = 19;
      break;
    case 57: 
      desain = 16;
      break;
    case 58: 
      desain = 49;
      break;
    case 59: 
      desain = 40;
      break;
    case 60: 
      desain = 15;
      break;
    case 61: 
      desain = 9;
      break;
    case 62: 
      desain = 46;
      break;
    default: 
      desain = 29;
      break;
    }
    
    int shift = desain;
    int[] keys = new int[6];
    // The low 42 bits split into six 7-bit groups, highest first; each group minus the shift,
    // wrapped into 0 to 127, becomes one XOR key. For example, a group of 5 with shift 31 gives 5
    // - 31 + 128 = 102.
    for(int i = 0; i < 6; i++)
    {
      int k = (int)(key >>> 7 * (5 - i) & 0x7F) - shift;
      if(k < 0)
      {
        k += 128;
      }
      keys[i] = k;
    }
    char[] payload = ((String)cached).toCharArray();
    // Chars are XORed with the keys in rotation; a key of 0 stops the loop and leaves the
    // remaining chars unchanged.
    for(int i = 0; i < payload.length; i++)
    {
      int k = keys[(i % keys.length)];
      if(k == 0) break;
      payload[i] = ((char)(payload[i] ^ k));
    }
    // Only strings is written; the String in resolved stays, so the resolvers can still tell that
    // the slot is unresolved.
    strings[index] = new String(payload);
    return index;
  }

  /**
   * Same depth-first search as findFieldInInterfaces, but for a method with exactly this return
   * type and parameter types.
   */
  private static Method findMethodInInterfaces(Class type, String name, Class retType, int params, Class[] paramTypes)
  {
    Method m = findDeclaredMethod(type, name, retType, params, paramTypes);
    if(m != null)
    {
      return m;
    }
    Class[] ifaces = type.getInterfaces();
    if(ifaces != null)
    {
      for(int i = 0; i < ifaces.length; i++)
      {
        m = findMethodInInterfaces(ifaces[i], name, retType, params, paramTypes);
        if(m != null)
        {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * Returns its argument, so callers can write throw asThrowable(e).
   */
  private static GameException asThrowable(GameException e)
  {
    return e;
  }

  /**
   * Loads the class named by the decoded slot text on first use and caches it; a load failure
   * becomes a RuntimeException carrying only the exception's text.
   */
  private static Class resolveClass(long key)
  {
    int index = decodeIndex(key);
    Object cached = resolved[index];
    Class type;
    try
    {
      if(cached instanceof String)
      {
        type = Class.forName(strings[index]);
        resolved[index] = type;
        return type;
      }
    }
    catch(Exception e)
    {
      throw new RuntimeException(e.toString());
    }
    return (Class)cached;
  }

  /**
   * Seeds all seven slots: slots 1 and 3 are already resolved to the int and boolean primitive
   * types, so resolveClass returns them without loading, and the rest hold a String so they count
   * as unresolved.
   */
  private static void initTables()
  {
    resolved[0] = "";
    resolved[1] = Integer.TYPE;
    strings[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = Boolean.TYPE;
    strings[3] = "java/lang/Boolean";
    resolved[4] = "";
    resolved[5] = "";
    resolved[6] = "";
  }

  /**
   * Spec is the owner key, char 8, the field name, char 8, then the field type key with no
   * trailing separator.
   */
  private static Field resolveField(long key)
  {
    int index = decodeIndex(key);
    Object cached = resolved[index];
    if(cached instanceof String)
    {
      String spec = strings[index];
      int split = spec.indexOf(8);
      Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
      int end = spec.indexOf(8, split + 1);
      String name = spec.substring(split + 1, end);
      Class type = resolveClass(Long.parseLong(spec.substring(end + 1), 36));
      Class current = owner;
      // For each class, its declared fields are checked before its interfaces, and only then the
      // superclass, so a match lower in the hierarchy wins.
      while(true)
      {
        Field f = findDeclaredField(current, name, type);
        if(f != null)
        {
          resolved[index] = f;
          return f;
        }
        Class[] interfaces = current.getInterfaces();
        if(interfaces != null)
        {
          for(int i = 0; i < interfaces.length; i++)
          {
            f = findFieldInInterfaces(interfaces[i], name, type);
            if(f != null)
            {
              resolved[index] = f;
              return f;
            }
          }
        }
        // Reaching Object without a match ends the search with an error, and the slot keeps its
        // String.
        if(current.getName().equals("java.lang.Object"))
        {
          StringBuffer errMsg = new StringBuffer();
          errMsg.append("NoSuchFieldException in ");
          errMsg.append(owner.getName());
          errMsg.append(' ');
          errMsg.append(type.getName());
          errMsg.append(' ');
          errMsg.append(name);
          throw new RuntimeException(errMsg.toString());
        }
        current = current.getSuperclass();
        if(current == null)
        {
          // A class with no superclass continues the walk from the class resolved from the fixed
          // key.
          current = resolveClass(350558093717762L);
        }
      }
    }
    return (Field)cached;
  }

  /**
   * Each site starts out targeting bootstrapSpread, which relinks it on the first call; setup
   * failures are wrapped with the site name and type.
   */
  private static CallSite createCallSite(MethodHandles.Lookup caller, String name, MethodType type)
  {
    MutableCallSite cs = new MutableCallSite(type);
    try
    {
      // asCollector packs all of the site's arguments into one Object[], and insertArguments fixes
      // caller, site, name and type in front of it, leaving one array parameter that the cast then
      // adapts to the site's type.
      MethodHandle target = MethodHandles.insertArguments(spreadBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { caller, cs, name, type });
      cs.setTarget(MethodHandles.explicitCastArguments(target, type));
      return cs;
    }
    catch(Exception e)
    {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key)
  {
    // The first char of name selects the handle kind: four chars select field getter, setter,
    // static getter or static setter; 'l' selects virtual, 'ñ' static, and any other char
    // findSpecial with the declaring class as caller.
    char domain = name.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle;
      Class clazz;
      String identifier;
    	  if((domain == '£') || (domain == 'º') || (domain == 'd') || (domain == 'õ'))
    	  {
    		field = resolveField(key);
    		clazz = field.getDeclaringClass();
    		identifier = field.getName();
    		Class fieldType = field.getType();
    		if(domain == '£')
    	    {
    	      handle = caller.findGetter(clazz, identifier, fieldType);
    	    } else if(domain == 'º')
    	    {
    	      handle = caller.findSetter(clazz, identifier, fieldType);
    	    } else if(domain == 'd')
    	    {
    	      handle = caller.findStaticGetter(clazz, identifier, fieldType);
    	    } else
    	    {
    	      handle = caller.findStaticSetter(clazz, identifier, fieldType);
    	    }
    	  }
    	  else 
    	  {
    		method = resolveMethod(key);
    	    clazz = method.getDeclaringClass();
    	    identifier = method.getName();
    	    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
    	    if(domain == 'l')
    	    {
    	      handle = caller.findVirtual(clazz, identifier, methodType);
    	    } else if(domain == 'ñ')
    	    {
    	      handle = caller.findStatic(clazz, identifier, methodType);
    	    } else
    	    {
    	      handle = caller.findSpecial(clazz, identifier, methodType, clazz);
    	    }
    	  } 
      // The site's last parameter is the long key, which the target does not use; dropArguments
      // inserts a long parameter at that position. A site typed (Object, long)Object, for example,
      // drops at index 1.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    }
    catch(Exception e)
    {
    	// The message names the exception class, the member resolved so far, and the exception
    	// text; the exception itself is not attached as a cause.
    	StringBuilder errMsg = new StringBuilder();
      errMsg.append(e.getClass().getName());
      errMsg.append(" : ");
      errMsg.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
      errMsg.append(" : ");
      errMsg.append(e.toString());
      throw new RuntimeException(errMsg.toString());
    }
  }

  /**
   * Exact match on name and return type, then on parameter count before any element comparison,
   * then on each parameter type by identity.
   */
  private static Method findDeclaredMethod(Class type, String name, Class retType, int params, Class[] paramTypes)
  {
	  Method[] methods = type.getDeclaredMethods();
      for(int i = 0; i < methods.length; i++)
      {
        Method m = methods[i];
        if(m.getName().equals(name) && (m.getReturnType() == retType))
        {
          Class[] cArr = m.getParameterTypes();
          if(cArr.length == params)
          {
            boolean match = true;
            for(int j = 0; (match) && (j < params); j++)
            {
              match = cArr[j] == paramTypes[j];
            }
            if(match)
            {
              return m;
            }
          }
        }
      }
      return null;
    }

  /**
   * T is inferred as an unchecked type at call sites, and the cast is erased, so any throwable
   * leaves here unwrapped; nothing is ever returned.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
    throws T
  {
    throw (T)t;
  }

  /**
   * Builds the slot-0 call site once, with the (long)boolean type; a LinkageError from building is
   * stored instead, so every later call rethrows it rather than retrying.
   */
  private static boolean linkBoolean(long key)
  {
    LinkCell cell = LinkCell.cells.get(0);
    if(cell == null)
    {
      try
      {
        cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanLongType()), null);
      }
      catch(LinkageError error)
      {
        cell = LinkCell.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the target type to be exactly (long)boolean, which LinkCell.site checked
      // when the site was built.
      return (boolean)((CallSite)cell.get()).getTarget().invokeExact(key);
    }
    catch(Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Caches the static bootstrap lookup in slot 1; reflective failures are mapped to a LinkageError
   * by LinkCell.failure and kept, so get rethrows them on each use.
   */
  private static MethodHandle bootstrapHandle()
  {
    LinkCell cell = LinkCell.cells.get(1);
    if(cell == null)
    {
      try
      {
        cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(LinkedText.class, "", bootstrapType()), null);
      }
      catch(ReflectiveOperationException reflective)
      {
        cell = LinkCell.keep(1, null, LinkCell.failure(reflective));
      }
      catch(LinkageError error)
      {
        cell = LinkCell.keep(1, null, error);
      }
    }
    return (MethodHandle)cell.get();
  }

  /**
   * The standard invokedynamic bootstrap shape: (Lookup, String, MethodType)CallSite.
   */
  private static MethodType bootstrapType()
  {
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class }
    ;
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType booleanLongType()
  {
    Class<?>[] args = { Long.TYPE
    
    };
    return MethodType.methodType(Boolean.TYPE, args);
  }

  /**
   * Same pattern as linkBoolean, using slot 2 and an (int, long)String site.
   */
  private static String linkString(int value, long key)
  {
    LinkCell cell = LinkCell.cells.get(2);
    if(cell == null)
    {
      try
      {
        cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
      }
      catch(LinkageError error)
      {
        cell = LinkCell.keep(2, null, error);
      }
    }
    try
    {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(value, key);
    }
    catch(Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  private static MethodType stringIntLongType()
  {
    Class<?>[] args = { Integer.TYPE, Long.TYPE
    };
    return MethodType.methodType(String.class, args);
  }

  /**
   * Same as linkString but with its own slot 3, so this use has a separate call site.
   */
  private static String linkStringSecond(int value, long key)
  {
    LinkCell cell = LinkCell.cells.get(3);
    if(cell == null)
    {
      try
      {
        cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
      }
      catch(LinkageError error)
      {
        cell = LinkCell.keep(3, null, error);
      }
    }
    try
    {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(value, key);
    }
    catch(Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Same as linkString but with its own slot 4.
   */
  private static String linkStringThird(int value, long key)
  {
    LinkCell cell = LinkCell.cells.get(4);
    if(cell == null)
    {
      try
      {
        cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
      }
      catch(LinkageError error)
      {
        cell = LinkCell.keep(4, null, error);
      }
    }
    try
    {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(value, key);
    }
    catch(Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Slot 5 caches the handle that createCallSite uses as each site's first target.
   */
  private static MethodHandle spreadBootstrapHandle()
  {
    LinkCell cell = LinkCell.cells.get(5);
    if(cell == null)
    {
      try
      {
        cell = LinkCell.keep(5, MethodHandles.lookup().findStatic(LinkedText.class, "", spreadBootstrapType()), null);
      }
      catch(ReflectiveOperationException reflective)
      {
        cell = LinkCell.keep(5, null, LinkCell.failure(reflective));
      }
      catch(LinkageError error)
      {
        cell = LinkCell.keep(5, null, error);
      }
    }
    return (MethodHandle)cell.get();
  }

  /**
   * Matches bootstrapSpread's parameters: lookup, site, name, type, then the collected arguments.
   */
  private static MethodType spreadBootstrapType()
  {
    Class<?>[] args = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    };
    
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it, never read as both.
   */
  private static final class LinkCell
  {
    /**
     * One slot per link helper, indexes 0 to 5; null means not yet linked.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;
    
    LinkCell(Object value, LinkageError error) {
	  this.value = value;
      this.error = error;
	}

	static LinkCell keep(int index, Object value, LinkageError error) {
    	  // compareAndSet writes only into an empty slot, so when threads race, the first cell
    	  // stored wins and every caller gets that one back, not necessarily its own.
    	  cells.compareAndSet(index, null, new LinkCell(value, error));
        return cells.get(index);
      }

      Object get()
      {
        // A stored failure is rethrown on every access.
        if (this.error != null) throw this.error;
        return this.value;
      }

    	  /**
    	   * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target
    	   * type equals args[2], the requested type; an Error passes through and anything else is
    	   * wrapped in BootstrapMethodError.
    	   */
    	  static Object site(MethodHandle bootstrap, Object... args)
    	  {
    		try 
    		{
    			Object result = bootstrap.invokeWithArguments(args);
    			if((result instanceof CallSite) == false)
    				throw new ClassCastException();
    			
    			if(((CallSite)result).getTarget().type().equals(args[2]) == false)
    				throw new WrongMethodTypeException();
    			
    			return result;
    		} 
    		catch(Error error)
    		{
    			throw (Error)error;
    		}
    		catch(Throwable t) 
    		{
    			throw new BootstrapMethodError(t);
    		}
    	  }

      /**
       * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
       * result through an identity handle of the class in args[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
    	try 
		{
    		if(bootstrap.type().parameterCount() < 2 || 
    			bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
    			throw new BootstrapMethodError();
    		
    		return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
    	} 
    	catch(Error error) 
		{
    		throw (Error)error;
    	} 
		catch(Throwable t) 
    	{
    		throw new BootstrapMethodError(t);
    	}
      }

      /**
       * A LinkageError cause is returned as is; otherwise the reflective exception maps to the
       * matching Error subtype, defaulting to IncompatibleClassChangeError, with the cause, or the
       * exception itself, attached.
       */
      static LinkageError failure(ReflectiveOperationException source) 
      {
        if ((source.getCause() instanceof LinkageError)) {
          return (LinkageError)source.getCause();
        }

        LinkageError r = new IncompatibleClassChangeError(source.getMessage());
        if ((source instanceof IllegalAccessException)) {
          r = new IllegalAccessError(source.getMessage());
        }
        if ((source instanceof NoSuchMethodException)) {
          r = new NoSuchMethodError(source.getMessage());
        }
        if ((source instanceof NoSuchFieldException)) {
          r = new NoSuchFieldError(source.getMessage());
        }
        r.initCause(source.getCause() == null ? source : source.getCause());
        return r;
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked; callers write throw LinkCell.pass(t) so the
       * compiler sees the path end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T)thrown;
      }
  }
}

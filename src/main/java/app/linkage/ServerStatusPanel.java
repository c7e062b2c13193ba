/*
 * Builds a fixed-size status panel with an icon and two wrapped labels, and on each update
 * rewrites their text when the session reports an outdated server or an outdated client. Every
 * display string comes from one of the textN helpers; each helper lazily builds a call site, keeps
 * it in its own cell of Linkage.cells, and invokes it with a code and key. A site's first call
 * goes through bootstrapSpread and resolveHandle, which bind a reflected field or method and then
 * re-target the site. Class, method and field descriptors sit in the shared cache and strings
 * arrays, indexed by the high bits of a long site id, so the static initializer has to fill them
 * through initCache before any resolver runs.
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

public class ServerStatusPanel
  extends Panel
{
  /**
   * All three children are created once in the constructor; update only changes their label or
   * text and never replaces them.
   */
  private final ColoredShape statusIcon;
  private final WrappedText serverLabel;
  private final WrappedText messageLabel;
  
  public ServerStatusPanel()
  {
    // The panel has a fixed size of 104 by 130, and both labels wrap at 98 so their text fits
    // inside that width.
    super(104.0D, 130.0D);
    // The icon is a 10 by 10 shape whose initial label comes from the same text lookup that every
    // other display string uses.
    statusIcon = new ColoredShape(text0(5276, 290241423216945L), 10.0F, 10.0F);
    serverLabel = new WrappedText("", 0.9D, Defaults.PRIMARY_TEXT);
    messageLabel = new WrappedText("", 0.8D, Defaults.SECONDARY_TEXT);
    serverLabel.setWrapWidth(98.0D);
    messageLabel.setWrapWidth(98.0D);
    // Each child is added with a one-element argument array holding a looked-up string.
    addChild(statusIcon, new Object[] { text1(5277, 290241423216945L) });
    addChild(serverLabel, new Object[] { text2(5278, 290241423216945L) });
    addChild(messageLabel, new Object[] { text3(5279, 290241423216945L) });
  }
  
  @Override
  public void update()
  {
    // Base panel updating runs first, and any state other than the two outdated ones leaves the
    // labels exactly as they were.
    super.update();
    if (SessionManager.INSTANCE.getConnectionState() == ConnectionState.OUTDATED_SERVER)
    {
      statusIcon.setLabel(text4(5280, 290241423216945L));
      serverLabel.setText(text5(5281, 290241423216945L));
      
      long retryDeadline = SessionManager.INSTANCE.getRetryDeadline();
      String retryMessage;
      // A deadline of -1 means no retry time is known, so the fixed message from text10 is used
      // instead of a countdown.
      if (retryDeadline != -1L)
      {
        // Integer division truncates toward zero: a deadline 2500 ms ahead gives 2 seconds, and
        // one already 1500 ms past gives -1.
        int retrySeconds = (int)((retryDeadline - System.currentTimeMillis()) / 1000L);
        // The text8 suffix is appended for every count except exactly 1, where an empty string is
        // used, so 1 gets the singular form and 0, 2 or -1 get the other.
        retryMessage = text7(5282, 290241423216945L) + retrySeconds + text6(5283,290241423216945L) + (retrySeconds == 1 ? "" : text8(5284,290241423216945L)) + text9(5285,290241423216945L);
      }
      else
      {
        retryMessage = text10(5286,290241423216945L);
      }
      // The retry message always comes after the fixed prefix from text11, whichever branch built
      // it.
      messageLabel.setText(text11(5287,290241423216945L) + retryMessage);
    }
    else if (SessionManager.INSTANCE.getConnectionState() == ConnectionState.OUTDATED_CLIENT)
    {
      // In this state there is no countdown, so all three children get fixed strings.
      statusIcon.setLabel(text12(5288,290241423216945L));
      serverLabel.setText(text13(5289,290241423216945L));
      messageLabel.setText(text14(5290,290241423216945L));
    }
  }
  
  /**
   * Each cache entry stays a String until resolveClass, resolveMethod or resolveField replaces it
   * with the resolved Class, Method or Field, and resolution is skipped once that has happened.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Holds the decoded descriptor for each cache index; a non-null entry tells decodeIndex that
   * index needs no more work.
   */
  private static final String[] strings = new String[5];
  /**
   * Static widget array exposed through getSlots and setSlots, and set to a one-element array
   * during class initialization if nothing set it earlier.
   */
  private static Widget[] slots;
  
  static
  {
    // This runs before anything that reads the cache, so every resolver sees filled entries.
    initCache();
    if (getSlots() == null) {
      setSlots(new Widget[1]);
    }
  }
  
  private static void initCache()
  {
    // Local alias for the static cache array, used only to fill its entries.
    Object[] cache = ServerStatusPanel.cache;
    cache[0] = ".@3";
    // Entry 1 is already a Class, so resolveClass returns it directly without calling
    // Class.forName.
    cache[1] = int.class;
    // Filling strings[1] up front makes decodeIndex return at once for index 1 without
    // transforming the entry.
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  
  private static MethodHandle bootstrapHandle0()
  {
    // The handle is looked up by this name with the bootstrapType0 shape, which matches the
    // parameter and return types of bootstrap.
    String key = "";
    // Cell 1 holds this handle, or the error from failing to find it, so the lookup runs at most
    // once per successful store.
    Linkage cacheSlot = (Linkage)Linkage.cells.get(1);
    if (cacheSlot == null)
    {
      try
      {
        MethodHandle resolved = MethodHandles.lookup().findStatic(ServerStatusPanel.class, key, bootstrapType0());
        // keep uses compare-and-set, so when two threads race, both go on with whichever Linkage
        // was stored first.
        cacheSlot = Linkage.keep(1, resolved, null);
      }
      catch (ReflectiveOperationException failure)
      {
        // A reflective failure is stored as a LinkageError, so each later call rethrows the same
        // error from get instead of retrying the lookup.
        cacheSlot = Linkage.keep(1, null, Linkage.toLinkageError(failure));
      }
      catch (LinkageError failure)
      {
        cacheSlot = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle)cacheSlot.get();
  }
  
  private static MethodType bootstrapType0()
  {
    // The parameter list is (Lookup, String, MethodType) and the return type is CallSite.
    Class<?>[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;parameters[1] = String.class;parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType bootstrapType1()
  {
    // The (int, long) to String shape matches every textN method, and each one passes it as the
    // call site type.
    Class<?>[] parameters = new Class[2];
    parameters[0] = int.class;parameters[1] = long.class;
    return MethodType.methodType(String.class, parameters);
  }
  
  private static MethodHandle bootstrapHandle1()
  {
    String key = "";
    // Cell 2 is kept apart from cell 1 and the textN cells, so caching this handle never
    // overwrites theirs.
    Linkage cacheSlot = (Linkage)Linkage.cells.get(2);
    if (cacheSlot == null)
    {
      try
      {
        MethodHandle resolved = MethodHandles.lookup().findStatic(ServerStatusPanel.class, key, bootstrapType2());
        cacheSlot = Linkage.keep(2, resolved, null);
      }
      catch (ReflectiveOperationException failure)
      {
        cacheSlot = Linkage.keep(2, null, Linkage.toLinkageError(failure));
      }
      catch (LinkageError failure)
      {
        cacheSlot = Linkage.keep(2, null, failure);
      }
    }
    return (MethodHandle)cacheSlot.get();
  }
  
  private static MethodType bootstrapType2()
  {
    // The (Lookup, MutableCallSite, String, MethodType, Object[]) to Object shape matches
    // bootstrapSpread.
    Class<?>[] parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;parameters[1] = MutableCallSite.class;parameters[2] = String.class;parameters[3] = MethodType.class;parameters[4] = Object[].class;
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static CallSite bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType)
  {
    // A mutable site is needed because bootstrapSpread later swaps the first target for a direct
    // handle.
    MutableCallSite site = new MutableCallSite(invokedType);
    try
    {
      // The first four arguments are bound ahead of time and the call's own arguments are gathered
      // into one Object[]; for the (int, long) type that array holds two values.
      MethodHandle target = MethodHandles.insertArguments(bootstrapHandle1()
        .asCollector(Object[].class, invokedType.parameterCount()), 0, 
        new Object[] { caller, site, invokedName, invokedType });
      // Casting to the exact invoked type lets textN call the site target with invokeExact.
      target = MethodHandles.explicitCastArguments(target, invokedType);
      site.setTarget(target);
    }
    catch (Exception e)
    {
      // The message holds the invoked name and type, and the original exception is kept as the
      // cause.
      StringBuilder error = new StringBuilder();
      error.append("").append(" : ").append(invokedName).append(" : ").append(invokedType.toString())
        .toString();
      throw new RuntimeException(error.toString(), e);
    }
    return site;
  }
  
  private static Object bootstrapSpread(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args)
  {
    try
    {
      // The last call argument is taken to be the boxed long site id; for textN calls that is the
      // key argument.
      long completeSiteID = ((Long)args[(args.length - 1)]).longValue();
      MethodHandle boot = resolveHandle(caller, site, name, type, completeSiteID);
      // After re-targeting, later calls through this site go straight to the resolved handle and
      // skip this method.
      site.setTarget(MethodHandles.explicitCastArguments(boot, type));
      // The first call still needs a result, so the resolved handle is invoked here with the same
      // argument array spread back out.
      return boot.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable e)
    {
      // rethrow lets checked throwables leave this method without being declared or wrapped.
      throw rethrow(e);
    }
  }
  
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType typeDescriptor, long completeSiteID)
  {
    // The first character of the name picks the kind of access: four characters select field
    // getters and setters, 's' selects a static method, the character checked next selects a
    // virtual method, and any other character selects findSpecial.
    char opcode = name.charAt(0);
    Field field = null;Method method = null;
    MethodHandle boot;
    try
    {
      if ((opcode == 'n') || (opcode == '\u00cc') || (opcode == 'I') || (opcode == '\u00cd'))
      {
        // Field kinds resolve the member from the site id and look it up with its exact declaring
        // class, name and type.
        field = resolveField(completeSiteID);
        Class<?> owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        if (opcode == 'n') {
          boot = caller.findGetter(owner, fieldName, fieldType);
        } else if (opcode == '\u00cc') {
          boot = caller.findSetter(owner, fieldName, fieldType);
        } else if (opcode == 'I') {
          boot = caller.findStaticGetter(owner, fieldName, fieldType);
        } else {
          boot = caller.findStaticSetter(owner, fieldName, fieldType);
        }
      }
      else
      {
        method = resolveMethod(completeSiteID);
        Class<?> owner = method.getDeclaringClass();
        String methodName = method.getName();
        // The lookup type is rebuilt from the reflected method's return and parameter types, so it
        // matches the resolved Method exactly.
        MethodType methodDescriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (opcode == '\u00f1') {
          boot = caller.findVirtual(owner, methodName, methodDescriptor);
        } else if (opcode == 's') {
          boot = caller.findStatic(owner, methodName, methodDescriptor);
        } else {
          // findSpecial is given the owner as its special caller, so the call is bound to that
          // class's own implementation.
          boot = caller.findSpecial(owner, methodName, methodDescriptor, owner);
        }
      }
      // A long parameter is added at the last position, so the handle accepts the trailing site id
      // that call sites pass and then ignores it.
      boot = MethodHandles.dropArguments(boot, typeDescriptor.parameterCount() - 1, new Class[] { long.class });
    }
    catch (Exception e)
    {
      // Only the exception class, the member being resolved and the exception text go into this
      // message; the original exception is not attached as a cause.
      StringBuilder error = new StringBuilder();
      error.append(e.getClass().getName()).append(" : ")
        .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
        .append(" : ")
        .append(e.toString());
      throw new RuntimeException(error.toString());
    }
    return boot;
  }
  
  private static Class resolveClass(long completeSiteID)
  {
    Class<?> result = null;
    // decodeIndex must run first, because it fills strings[index] with the class name that
    // Class.forName reads.
    int index = decodeIndex(completeSiteID);
    if (cache[index] instanceof String) {
      try
      {
        result = Class.forName(strings[index]);
        // The resolved Class replaces the String, so later calls with any id that maps to this
        // index skip forName.
        cache[index] = result;
      }
      catch (Exception e)
      {
        // A lookup failure becomes a RuntimeException carrying only the exception text.
        throw new RuntimeException(e.toString());
      }
    } else {
      result = (Class)cache[index];
    }
    return result;
  }
  
  private static Method resolveMethod(long completeSiteID)
  {
    int index = decodeIndex(completeSiteID);
    Object cached = cache[index];
    if (cached instanceof String)
    {
      String info = strings[index];
      // Fields in the descriptor are separated by character code 8; the first field is the owner's
      // id in base 36, which is fed back into resolveClass.
      int start = 0;int stop = info.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(info.substring(start, stop), 36));
      start = stop + 1;
      int nameStop = info.indexOf(8, start);
      String name = info.substring(start, nameStop);
      // Each type entry after the name ends with a separator; the last entry is the return type.
      int typeCount = -1;
      // Each separator found after the name adds one to the count. For a descriptor shaped owner,
      // name, T1, R, each followed by a separator, the count is 2 and argc is 1.
      int next = nameStop;
      do
      {
        typeCount++;
        next++;
      } while ((next = info.indexOf(8, next)) > -1);
      int argc = typeCount - 1;
      Class<?>[] args = new Class[argc];
      Class<?> returnType = null;
      start = nameStop + 1;
      // Every entry is resolved into returnType, but only the first argc entries are copied into
      // args, so after the loop returnType holds the last entry.
      for (int entry = 0; entry < typeCount; entry++)
      {
        stop = info.indexOf(8, start);
        returnType = resolveClass(Long.parseLong(info.substring(start, stop), 36));
        if (entry < argc) {
          args[entry] = returnType;
        }
        start = stop + 1;
      }
      Class<?> current = owner;
      // First pass: look for a declared method in the owner and then in each superclass, up to
      // java.lang.Object.
      while (true)
      {
        Method method = findDeclaredMethod(current, name, returnType, argc, args);
        if (method != null)
        {
          cache[index] = method;
          return method;
        }
        String superName = current.getName();
        if (superName.equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        // A null superclass ends this pass after resolving a fixed class id, and the result of
        // that resolve is not used here.
        if (current == null)
        {
          resolveClass(270509054000657L);
          break;
        }
      }
      // Second pass: search the interfaces of the owner and of each superclass, including their
      // superinterfaces, through findMethod.
      current = owner;
      while (true)
      {
        Class<?>[] superInterfaces = current.getInterfaces();
        if (superInterfaces != null) {
          for (int iface = 0; iface < superInterfaces.length; iface++)
          {
            Method method = findMethod(superInterfaces[iface], name, returnType, argc, args);
            if (method != null)
            {
              cache[index] = method;
              return method;
            }
          }
        }
        String superName = current.getName();
        if (superName.equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          // Here a null superclass is replaced by the class resolved from the same fixed id, and
          // the walk goes on from that class.
          current = resolveClass(270509054000657L);
        }
      }
      // The message lists owner, return type, name and parameter types, for example
      // "NoSuchMethodException in A R m(P1, P2)".
      StringBuffer error = new StringBuffer();
      error.append("NoSuchMethodException in ").append(owner.getName());
      error.append(' ').append(returnType.getName());
      error.append(' ').append(name);
      error.append('(');
      for (int arg = 0; arg < argc;)
      {
        error.append(args[arg].getName());
        arg++;
        if (arg < argc) {
          error.append(", ");
        }
      }
      error.append(')');
      throw new RuntimeException(error.toString());
    }
    return (Method)cached;
  }
  
  private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int argc, Class<?>[] args)
  {
    // Only methods declared directly on this class are checked, matching on the exact name and on
    // identical Class objects for the return type and every parameter.
    for (Method method : owner.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        if (method.getReturnType() == returnType)
        {
          Class[] parameterTypes = method.getParameterTypes();
          if (parameterTypes.length == argc)
          {
            int parameterIndex = 0;
            while (parameterIndex < argc) {
              if (parameterTypes[parameterIndex] != args[parameterIndex]) {
                break;
              }
              parameterIndex++;
            }
            // The loop reaches argc only when no parameter differed, which also covers
            // zero-argument methods.
            if (parameterIndex == argc) {
              return method;
            }
          }
        }
      }
    }
    return null;
  }
  
  private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int argc, Class<?>[] args)
  {
    // Searches the class itself first, then each superinterface depth-first, and returns the first
    // match or null.
    Method declared = findDeclaredMethod(owner, name, returnType, argc, args);
    if (declared != null) {
      return declared;
    }
    Method found = null;
    Class<?>[] superClasses = owner.getInterfaces();
    if (superClasses != null)
    {
      for (int next = 0; next < superClasses.length; next++)
      {
        found = findMethod(superClasses[next], name, returnType, argc, args);
        if (found != null) {
          break;
        }
      }
      return found;
    }
    return found;
  }
  
  private static Field resolveField(long completeSiteID)
  {
    int index = decodeIndex(completeSiteID);
    Object cached = cache[index];
    if (cached instanceof String)
    {
      String info = strings[index];
      // Field descriptors have three parts: owner id, name, and type id, where the type id runs to
      // the end of the string with no trailing separator.
      int start = 0;int stop = info.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(info.substring(start, stop), 36));
      start = stop + 1;stop = info.indexOf(8, start);
      String name = info.substring(start, stop);
      start = stop + 1;
      Class<?> type = resolveClass(Long.parseLong(info.substring(start), 36));
      
      Class<?> current = owner;
      while (true)
      {
        // At each class, the declared fields are checked before that class's interfaces, so a
        // field declared on the class itself is found before an inherited constant.
        Field field = findDeclaredField(current, name, type);
        if (field != null)
        {
          cache[index] = field;
          return field;
        }
        Class[] superInterfaces = current.getInterfaces();
        if (superInterfaces != null) {
          for (int next = 0; next < superInterfaces.length; next++)
          {
            Field inherited = findField(superInterfaces[next], name, type);
            if (inherited != null)
            {
              cache[index] = inherited;
              return inherited;
            }
          }
        }
        String superName = current.getName();
        // Reaching java.lang.Object without a match throws, so this loop ends either with a result
        // or with an exception.
        if (superName.equals("java.lang.Object"))
        {
          StringBuffer error = new StringBuffer();
          error.append("NoSuchFieldException in ").append(owner.getName());
          error.append(' ').append(type.getName());
          error.append(' ').append(name);
          throw new RuntimeException(error.toString());
        }
        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(270509054000657L);
        }
      }
    }
    return (Field)cached;
  }
  
  private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType)
  {
    // A field matches only when both the name and the exact field type are the same.
    Field[] fields = owner.getDeclaredFields();
    for (Field field : fields) {
      if (field.getName().equals(name)) {
        if (field.getType() == fieldType) {
          return field;
        }
      }
    }
    return null;
  }
  
  private static Field findField(Class<?> owner, String name, Class<?> type)
  {
    // Mirrors findMethod: the class itself first, then superinterfaces depth-first, returning null
    // if nothing matches.
    Field declared = findDeclaredField(owner, name, type);
    if (declared != null) {
      return declared;
    }
    Field found = null;
    Class<?>[] superClasses = owner.getInterfaces();
    if (superClasses != null) {
      for (int next = 0; next < superClasses.length; next++)
      {
        found = findField(superClasses[next], name, type);
        if (found != null) {
          break;
        }
      }
    }
    return found;
  }
  
  // Decodes the string entry for this site id once and keeps the result in strings.
  private static int decodeIndex(long completeSiteID)
  {
    // The top 18 bits of the id select the cache slot.
    int index = (int)(completeSiteID >>> 46);
    if (strings[index] != null) {
      return index;
    }
    // Slots already resolved to a Class, Method or Field need no string, so they are returned
    // untouched.
    if (!(cache[index] instanceof String)) {
      return index;
    }
    // Bits 42 to 47 pick one entry of the fixed table below; any value the table does not list
    // leaves mapped at 19.
    int encoded = (int)(completeSiteID >>> 42 & 0x3F);
    int mapped = 19;
    switch (encoded)
    {
    case 0: 
      mapped = 51;
      break;
    case 1: 
      mapped = 11;
      break;
    case 2: 
      mapped = 46;
      break;
    case 3: 
      mapped = 57;
      break;
    case 4: 
      mapped = 40;
      break;
    case 5: 
      mapped = 7;
      break;
    case 6: 
      mapped = 45;
      break;
    case 7: 
      mapped = 38;
      break;
    case 8: 
      mapped = 0;
      break;
    case 9: 
      mapped = 26;
      break;
    case 10: 
      mapped = 44;
      break;
    case 11: 
      mapped = 6;
      break;
    case 12: 
      mapped = 29;
      break;
    case 13: 
      mapped = 13;
      break;
    case 14: 
      mapped = 59;
      break;
    case 15: 
      mapped = 55;
      break;
    case 16: 
      mapped = 63;
      break;
    case 17: 
      mapped = 3;
      break;
    case 18: 
      mapped = 32;
      break;
    case 19: 
      mapped = 42;
      break;
    case 20: 
      mapped = 47;
      break;
    case 21: 
      mapped = 23;
      break;
    case 22: 
      mapped = 22;
      break;
    case 23: 
      mapped = 52;
      break;
    case 24: 
      mapped = 1;
      break;
    case 25: 
      mapped = 4;
      break;
    case 26: 
      mapped = 14;
      break;
    case 27: 
      mapped = 12;
      break;
    case 28: 
      mapped = 39;
      break;
    case 29: 
      mapped = 28;
      break;
    case 30: 
      mapped = 16;
      break;
    case 31: 
      mapped = 9;
      break;
    case 32: 
      mapped = 30;
      break;
    case 33: 
      mapped = 5;
      break;
    case 34: 
      mapped = 33;
      break;
    case 35: 
      mapped = 21;
      break;
    case 36: 
      mapped = 34;
      break;
    case 37: 
      mapped = 25;
      break;
    case 38: 
      mapped = 27;
      break;
    case 39: 
      mapped = 54;
      break;
    case 40: 
      mapped = 41;
      break;
    case 41: 
      mapped = 58;
      break;
    case 42: 
      mapped = 8;
      break;
    case 43: 
      mapped = 48;
      break;
    case 44: 
      mapped = 36;
      break;
    case 45: 
      mapped = 2;
      break;
    case 46: 
      mapped = 24;
      break;
    case 47: 
      mapped = 18;
      break;
    case 48: 
      mapped = 10;
      break;
    case 49: 
      mapped = 17;
      break;
    case 50: 
      mapped = 15;
      break;
    case 51: 
      mapped = 43;
      break;
    case 52: 
      mapped = 60;
      break;
    case 53: 
      mapped = 35;
      break;
    case 54: 
      mapped = 62;
      break;
    case 55: 
      mapped = 50;
      break;
    case 56: 
      mapped = 31;
      break;
    case 57: 
      mapped = 53;
      break;
    case 58: 
      mapped = 61;
      break;
    case 59: 
      mapped = 49;
      break;
    case 60: 
      mapped = 37;
      break;
    case 61: 
      mapped = 20;
      break;
    case 62: 
      mapped = 56;
      break;
    default: 
      mapped = 19;
    }
    int key = mapped;
    int[] shift = new int[6];
    for (int i = 0; i < 6; i++)
    {
      // The low 42 bits split into six 7-bit groups, highest first; the key is subtracted from
      // each group modulo 128, so a group of 5 with a key of 9 gives 124.
      int b = (int)(completeSiteID >>> 7 * (5 - i) & 0x7F);
      b -= key;
      if (b < 0) {
        b += 128;
      }
      shift[i] = b;
    }
    char[] chars = ((String)cache[index]).toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      // The six shift values are applied cyclically, so character i is XORed with shift[i % 6].
      int selector = i % shift.length;
      int sh = shift[selector];
      // A zero shift stops the transform, and every character from that point on is kept
      // unchanged.
      if (sh == 0) {
        break;
      }
      chars[i] ^= sh;
    }
    // The result is stored in strings while the cache slot keeps its String, so resolveClass and
    // the other resolvers can still tell the slot is unresolved.
    strings[index] = new String(chars);
    return index;
  }
  
  public static void setSlots(Widget[] newSlots)
  {
    slots = newSlots;
  }
  
  public static Widget[] getSlots()
  {
    return slots;
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // The unchecked cast to T lets a checked throwable escape without a throws clause; the method
    // never returns normally, and its return type only lets callers write throw rethrow(e).
    throw (T)thrown;
  }
  
  private static final class Linkage
  {
    /**
     * There are 17 cells: 0 and 3 to 16 hold one call site each for the text helpers, and 1 and 2
     * hold the two bootstrap handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(17);
    /**
     * A Linkage holds either a resolved value or the error that resolving it produced, and that
     * outcome is final once stored.
     */
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // Only the first stored Linkage is kept, and every caller gets back the stored one, even if
      // its own attempt lost the race.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }
    
    Object get()
    {
      // A stored failure is thrown again on every access, so a link that failed once never
      // succeeds later.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals the MethodType passed
        // as the third argument; otherwise the call fails.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type()
          .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error failure)
      {
        throw failure;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The bootstrap handle must take at least two parameters, the first being a Lookup, before
        // it is invoked.
        if ((bootstrap.type().parameterCount() < 2) || 
          (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result is passed through an identity handle for the class given as the
        // third argument, which casts it to that class.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap
          .invokeWithArguments(arguments));
      }
      catch (Error failure)
      {
        throw failure;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static <T extends Throwable> RuntimeException sneak(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
    
    static LinkageError toLinkageError(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as it is; otherwise the exception is mapped to the
      // matching error type, with IncompatibleClassChangeError as the fallback.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      Object converted = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        converted = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        converted = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        converted = new NoSuchFieldError(thrown.getMessage());
      }
      ((LinkageError)converted).initCause(
        thrown.getCause() == null ? thrown : thrown
        .getCause());
      return (LinkageError)converted;
    }
  }
  
  private static String text0(int code, long key)
  {
    // Cell 0 belongs only to this helper; the first call builds and stores a call site, and later
    // calls reuse it or rethrow the stored error.
    Linkage linked = (Linkage)Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        // The site is built with this class's lookup, the name shown and the (int, long) to String
        // type; a LinkageError from the build is stored in the cell.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the int, long and String types exactly as written, and they match the
      // site's type.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      // sneak passes any throwable on unchanged, without wrapping it or declaring it.
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text1(int code, long key)
  {
    // Same pattern as text0, using cell 3.
    Linkage linked = (Linkage)Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text2(int code, long key)
  {
    // Same pattern as text0, using cell 4.
    Linkage linked = (Linkage)Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text3(int code, long key)
  {
    // Same pattern as text0, using cell 5.
    Linkage linked = (Linkage)Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text4(int code, long key)
  {
    // Same pattern as text0, using cell 6.
    Linkage linked = (Linkage)Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text5(int code, long key)
  {
    // Same pattern as text0, using cell 7.
    Linkage linked = (Linkage)Linkage.cells.get(7);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text6(int code, long key)
  {
    // Same pattern as text0, using cell 8.
    Linkage linked = (Linkage)Linkage.cells.get(8);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(8, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text7(int code, long key)
  {
    // Same pattern as text0, using cell 9.
    Linkage linked = (Linkage)Linkage.cells.get(9);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(9, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text8(int code, long key)
  {
    // Same pattern as text0, using cell 10.
    Linkage linked = (Linkage)Linkage.cells.get(10);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(10, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text9(int code, long key)
  {
    // Same pattern as text0, using cell 11.
    Linkage linked = (Linkage)Linkage.cells.get(11);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(11, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text10(int code, long key)
  {
    // Same pattern as text0, using cell 12.
    Linkage linked = (Linkage)Linkage.cells.get(12);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(12, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text11(int code, long key)
  {
    // Same pattern as text0, using cell 13.
    Linkage linked = (Linkage)Linkage.cells.get(13);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(13, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text12(int code, long key)
  {
    // Same pattern as text0, using cell 14.
    Linkage linked = (Linkage)Linkage.cells.get(14);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(14, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text13(int code, long key)
  {
    // Same pattern as text0, using cell 15.
    Linkage linked = (Linkage)Linkage.cells.get(15);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(15, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(15, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
  
  private static String text14(int code, long key)
  {
    // Same pattern as text0, using cell 16, the last index of the 17-cell array.
    Linkage linked = (Linkage)Linkage.cells.get(16);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(16, Linkage.site(bootstrapHandle0(), new Object[] { MethodHandles.lookup(), "", bootstrapType1() }), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(16, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.sneak(thrown);
    }
  }
}

/*
 * A hidden panel whose content is a ComponentBinder, plus static code that links dynamic call
 * sites to fields and methods found by reflection from long keys. bootstrapCallSite gives each new
 * MutableCallSite a first target that gathers the call's arguments into bootstrapInvoke. That
 * method reads the trailing long key, builds a handle through createHandle, relinks the site to it
 * and runs this first call. createHandle gets its targets from resolveField and resolveMethod,
 * which use decodeEntry and resolveClass over the shared resolvedCache and decodedNames arrays.
 * Label and header text come from string call sites kept in CallSiteLinkage.cells, linked on first
 * use.
 */
package app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Its static members are shared by every instance, so a slot resolved once stays resolved for the
 * whole class.
 */
public class ReflectiveLinker extends Actor {

  /**
   * Holds the decoded descriptor for each slot, at the same index as resolvedCache; a slot stays
   * null until decodeEntry fills it.
   */
  private static final String[] decodedNames;
  /**
   * A slot holds an encoded String until a resolver replaces it with the Class, Field or Method it
   * names; the resolvers treat instanceof String as "not yet resolved". With five slots, every
   * key's upper bits must give an index below 5.
   */
  private static final Object[] resolvedCache = new Object[5];
  /**
   * Computed per instance through call-site slot 0; configure hands this value to the binder, so a
   * later setLabel does not reach a binder that is already built.
   */
  private String label = labelString(942, 329843863404053L);

  static {
    // Static initializers run in text order, so resolvedCache already exists when initDecodedNames
    // writes to it.
    decodedNames = new String[5];
    initDecodedNames();
  }
  /**
   * An intentional no-op: the panel has nothing to refresh.
   */
  @Override
  public void refresh() {
  }

  private static MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite callSite, String type, java.lang.invoke.MethodType methodType, long encoded) {
    MethodHandle mh = null;
    Method method = null;
    Field field = null;
    try {
      // An empty type string throws here; the catch then reports " null ", because neither field
      // nor method has been set yet.
      char act =  type.charAt(0);
      if(act == 'N' ||
         act == '\u00e5' ||
         act == 'V' ||
         act == '\u00d0') {
        field = resolveField(encoded);
        Class clazz = field.getDeclaringClass();
        String name = field.getName();
        Class typ = field.getType();
        if (act == 'N') {
          mh = caller.findGetter(clazz, name, typ);
        } else if (act == '\u00e5'){
          mh = caller.findSetter(clazz, name, typ);
        } else if (act == 'V') {
          mh = caller.findStaticGetter(clazz, name, typ);
        } else {
          mh = caller.findStaticSetter(clazz, name, typ);
        }
      } else {
        method = resolveMethod(encoded);
        Class clazz = method.getDeclaringClass();
        String name = method.getName();
        MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (act == '\u00c9') {
          mh = caller.findVirtual(clazz, name, mt);
        }
        else if (act == '\u00a2'){
          mh = caller.findStatic(clazz, name, mt);
        }
        else {
          // findSpecial needs the caller lookup to have private access in clazz; otherwise the
          // lookup's IllegalAccessException ends in the catch below.
          mh = caller.findSpecial(clazz, name, mt, clazz);
        }
      }
      // Adds an ignored long parameter in the last position so that the handle accepts the
      // trailing key. For a site type (Object,long)Object and an instance getter (R)T, the drop
      // index is 1, which gives (R,long)T.
      mh = MethodHandles.dropArguments(mh, methodType.parameterCount()-1, long.class);
    }
    catch(Exception e) {
      // Only the exception's text is kept, together with whichever member was resolved before the
      // failure; the original exception is not chained.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ")
        .append( field != null ? field.toString() : ( method != null ? method.toString() : " null ") )
        .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
    return mh;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public void resetSize() {
    setWidth(238.0);
  }

  /**
   * Resolves the target named by the last argument, relinks the call site to it and invokes it.
   *
   * @param caller    The MethodHandles.Lookup instance representing the caller.
   * @param callSite  The MutableCallSite to be linked to the invocation.
   * @param type      A string indicating the type of invocation (e.g., field access or method invocation).
   * @param methodType The MethodType of the invocation.
   * @param args      The call arguments, the encoded target identifier last.
   * @return the result of the invocation
   */
  private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite callSite, String type, java.lang.invoke.MethodType methodType, Object[] args) {
    try {
      MethodHandle mh = null;
      // The key must be the last argument and must be a Long; anything else fails the cast, and
      // rethrow passes that failure up.
      long encoded = (Long)args[args.length - 1];
      mh = createHandle(caller, callSite, type, methodType, encoded);
      // explicitCastArguments adapts the handle's exact types, such as a primitive return or a
      // concrete receiver, to the site's type, which setTarget requires to match.
      callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType)); // later invocations go straight to the resolved handle
      // This first call arrives as one Object[] that holds every argument, the key included.
      // Spreading over args.length works because the handle already has the dropped long
      // parameter.
      mh = mh.asSpreader(Object[].class, args.length);
      // invoke, unlike invokeExact, lets the handle's return type be adapted to Object.
      return mh.invoke(args);
    }
    catch(Throwable e) {
      // Rethrows the original throwable unwrapped, checked ones included.
      throw rethrow(e);
    }
  }

  /**
   * Has the standard invokedynamic bootstrap shape. The site starts on a collector target, so its
   * first call reaches bootstrapInvoke, which then replaces that target.
   */
  private static CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup caller, String type,
                                            java.lang.invoke.MethodType methodType) {
    CallSite cs = new MutableCallSite(methodType);

    try {
      MethodHandle mh = invokeBootstrap();
      // Supply extra args: caller, callSite, type, methodType
      mh = MethodHandles.insertArguments(mh.asCollector(Object[].class, methodType.parameterCount()), 0, caller, cs, type, methodType);
      mh = (MethodHandles.explicitCastArguments(mh, methodType));
      cs.setTarget(mh);
      return cs;
    }
    catch(Exception ex) {
      // The cause is chained, so the underlying lookup failure stays visible.
      throw new RuntimeException(""+" : "+type +" : "+methodType.toString(), ex);
    }
  }

  /**
   * The decoded descriptor is a class key in base 36, then the method name, then one key per
   * parameter and finally the return type's key, each segment ending with the character code 8.
   * For "c\bn\bp\br\b", paramsCount counts two segments after the name; p becomes params[0] and r
   * becomes rv.
   */
  private static Method resolveMethod(long encoded) {
    int idx = decodeEntry(encoded);
    Object cacheItem = resolvedCache[idx];
    if (cacheItem instanceof String) {
      String desc = decodedNames[idx];
      int pos = desc.indexOf(8);
      Class clazz = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
      int lastPos = pos + 1;
      pos = desc.indexOf(8, lastPos);
      String name = desc.substring(lastPos, pos);
      // Starts at -1 because the do-while adds one before the first search. Each delimiter found
      // after the name's delimiter adds one more.
      int paramsCount = -1;
      int lastPos2 = pos;
      do {
        paramsCount++;
        lastPos2++;
      } while ((lastPos2 = desc.indexOf(8, lastPos2)) > -1);
      //Params minus return type
      Class[] params = new Class[paramsCount -1];
      Class rv = null;
      int l = pos + 1;
      for (int k = 0; k < paramsCount; k++) {
        pos = desc.indexOf(8, l);
        rv = resolveClass(Long.parseLong(desc.substring(l, pos), 36));
        if (k < paramsCount-1) {
          params[k] = rv;
        }
        l = pos + 1;
      }
      // The first pass checks only declared methods, walking up superclasses until it reaches a
      // class named java.lang.Object.
      Class curClass = clazz;
      do {
        Method m;
        if((m = findDeclaredMethod(curClass, name, rv, paramsCount-1, params)) != null) {
          resolvedCache[idx] = m;
          return m;
        }
        else if(curClass.getName().equals("java.lang.Object")){
          break;
        }
        else {
          curClass = curClass.getSuperclass();
          // A null superclass, such as for an interface, makes this pass resolve a fixed key and
          // give up; the result is discarded and the interface pass follows.
          if(curClass == null) {
            resolveClass(237663492189148L);
            break;
          }
        }
      } while(true);

      // The second pass searches each class's interfaces recursively. On a null superclass the
      // walk continues from the class behind the fixed key, and it stops only at a class named
      // java.lang.Object.
      curClass = clazz;
      do {
        Class interfaces[] = curClass.getInterfaces();
        Method method;
        if(interfaces != null) {
          for(int k = 0; k < interfaces.length; k++) {
            if((method = findMethod(interfaces[k], name, rv, paramsCount-1, params)) != null) {
              resolvedCache[idx] = method;
              return method;
            }
          }
        }
        if(curClass.getName().equals("java.lang.Object")) {
          break;
        }
        else {
          curClass = curClass.getSuperclass();
          if(curClass == null) {
            curClass = resolveClass(237663492189148L);
          }
        }
      } while(true);

      StringBuffer strbuf =  new StringBuffer();
      strbuf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(rv.getName()).append(' ').append(name).append('(');
      for(int i=0;i<paramsCount-1;) {
        strbuf.append(params[i].getName());
        if(++i<paramsCount-1) {
          strbuf.append(", ");
        }
      }
      strbuf.append(')');
      throw new RuntimeException(strbuf.toString());
    }
    else {
      // A resolved Method is returned directly, with no further decoding or parsing.
      return (Method) cacheItem;
    }
  }

  /**
   * The first use loads the class by its decoded name and caches it; later calls return the cached
   * Class. Slot 1 starts out resolved, so it is returned without being decoded.
   */
  private static Class resolveClass(long num) {
    Class clazz = null;
    int idx = decodeEntry(num);
    Object cacheItem = resolvedCache[idx];
    try {
      if (cacheItem instanceof String) {
        String className = decodedNames[idx];
        clazz = Class.forName(className);
        resolvedCache[idx] = clazz;
        return clazz;
      }
    }
    catch (Exception e) {
      // Only the text of a loading failure survives, for example a ClassNotFoundException.
      throw new RuntimeException(e.toString());
    }
    clazz = (Class) cacheItem;
    return clazz;
  }

  // Decodes the cached name at the index held in the upper bits of the key, once.
  private static int decodeEntry(long num) {
    // The top 18 bits select the slot; a key equal to 3L << 46 gives index 3.
    int idx = (int)(num >>> 46);
    if (decodedNames[idx] != null) return idx;
    Object cacheItem = resolvedCache[idx];
    // A slot that already holds a resolved object has nothing left to decode, so its decodedNames
    // entry can stay null.
    if (!(cacheItem instanceof String)) return idx;
    // Bits 42 to 47 give a selector from 0 to 63, which picks an offset from the table; 63 falls
    // to the default.
    int selector = (int)(num >>> 42 & 63L);
    int offset;
    switch (selector) {
    case 0:
      offset = 54;
      break;
    case 1:
      offset = 51;
      break;
    case 2:
      offset = 42;
      break;
    case 3:
      offset = 62;
      break;
    case 4:
      offset = 26;
      break;
    case 5:
      offset = 5;
      break;
    case 6:
      offset = 29;
      break;
    case 7:
      offset = 30;
      break;
    case 8:
      offset = 39;
      break;
    case 9:
      offset = 7;
      break;
    case 10:
      offset = 10;
      break;
    case 11:
      offset = 56;
      break;
    case 12:
      offset = 1;
      break;
    case 13:
      offset = 27;
      break;
    case 14:
      offset = 55;
      break;
    case 15:
      offset = 28;
      break;
    case 16:
      offset = 6;
      break;
    case 17:
      offset = 4;
      break;
    case 18:
      offset = 44;
      break;
    case 19:
      offset = 48;
      break;
    case 20:
      offset = 32;
      break;
    case 21:
      offset = 45;
      break;
    case 22:
      offset = 41;
      break;
    case 23:
      offset = 60;
      break;
    case 24:
      offset = 15;
      break;
    case 25:
      offset = 21;
      break;
    case 26:
      offset = 38;
      break;
    case 27:
      offset = 50;
      break;
    case 28:
      offset = 35;
      break;
    case 29:
      offset = 20;
      break;
    case 30:
      offset = 53;
      break;
    case 31:
      offset = 11;
      break;
    case 32:
      offset = 23;
      break;
    case 33:
      offset = 14;
      break;
    case 34:
      offset = 18;
      break;
    case 35:
      offset = 57;
      break;
    case 36:
      offset = 46;
      break;
    case 37:
      offset = 24;
      break;
    case 38:
      offset = 12;
      break;
    case 39:
      offset = 59;
      break;
    case 40:
      offset = 0;
      break;
    case 41:
      offset = 33;
      break;
    case 42:
      offset = 31;
      break;
    case 43:
      offset = 16;
      break;
    case 44:
      offset = 34;
      break;
    case 45:
      offset = 36;
      break;
    case 46:
      offset = 49;
      break;
    case 47:
      offset = 43;
      break;
    case 48:
      offset = 2;
      break;
    case 49:
      offset = 52;
      break;
    case 50:
      offset = 9;
      break;
    case 51:
      offset = 40;
      break;
    case 52:
      offset = 25;
      break;
    case 53:
      offset = 47;
      break;
    case 54:
      offset = 22;
      break;
    case 55:
      offset = 63;
      break;
    case 56:
      offset = 61;
      break;
    case 57:
      offset = 3;
      break;
    case 58:
      offset = 37;
      break;
    case 59:
      offset = 8;
      break;
    case 60:
      offset = 13;
      break;
    case 61:
      offset = 17;
      break;
    case 62:
      offset = 19;
      break;
    default:
      offset = 58;
      break;
    }
    char[] chars;
    int[] kint = new int[6];
    for (int k = 0; k < 6; k++) {
      // Takes six 7-bit groups from the low 42 bits, highest group first, and subtracts the offset
      // modulo 128. For example, a group of 10 with offset 54 gives -44, which wraps to 84.
      int key_k = (int)(num >>> 7 * (5 - k) & 0x7F) - offset;
      if (key_k < 0) key_k += 128;
      kint[k] = key_k;
    }
    chars = ((String)cacheItem).toCharArray();
    // Each character is XORed with the key values in turn, the sequence repeating every six
    // characters.
    for (int k = 0; k < chars.length; k++) {
      int k2 = k % kint.length;
      int key_k = kint[k2];
      // A zero key value ends the loop, so the characters from that position on stay as stored.
      if (key_k == 0) break;
      chars[k] = (char)(chars[k] ^ key_k);
    }
    String decoded = new String(chars);
    decodedNames[idx] = decoded;
    return idx;
  }

  /**
   * The descriptor holds the class key, the character 8, the field name, the character 8 and the
   * type key. The type key runs to the end of the string, so it has no trailing delimiter.
   */
  private static Field resolveField(long num) {
    int idx = decodeEntry(num);
    Object cacheItem = resolvedCache[idx];
    if (cacheItem instanceof String) {
      String desc = decodedNames[idx];
      int pos = desc.indexOf(8);
      Class clazz = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
      int lastPos = pos + 1;
      pos = desc.indexOf(8, lastPos);
      String name = desc.substring(lastPos, pos);
      Class type = resolveClass(Long.parseLong(desc.substring(pos+1), 36));
      // At each level of the class chain the search tries declared fields, then the interfaces
      // recursively, then the superclass, with the same fixed-key fallback on a null superclass as
      // resolveMethod uses.
      Class curClass = clazz;
      do {
        Field f;
        if ((f = findDeclaredField(curClass, name, type)) != null) {
          resolvedCache[idx] = f;
          return f;
        }
        Class interfaces[] = curClass.getInterfaces();
        if (interfaces != null) {
          for (int k = 0; k < interfaces.length; k++) {
            if ((f = findField(interfaces[k], name, type)) != null) {
              resolvedCache[idx] = f;
              return f;
            }
          }
        }
        if (curClass.getName().equals("java.lang.Object")) {
          break;
        }
        curClass = curClass.getSuperclass();
        if (curClass == null) {
          curClass = resolveClass(237663492189148L);
        }
      } while (true);
      StringBuffer strbuf = new StringBuffer();
      strbuf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
      throw new RuntimeException(strbuf.toString());
    }
    // A resolved Field is returned directly.
    return (Field) cacheItem;
  }

  /**
   * Slots that hold a String are unresolved and are decoded on first use. Slot 1 starts resolved
   * to int.class, so decodeEntry skips it.
   */
  private static void initDecodedNames() {
    Object[] cache = resolvedCache;
    cache[0] = "";
    cache[1] = int.class;
    decodedNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Searches depth-first through a type and its superinterfaces only; superclasses are handled by
   * the callers.
   */
  private static Field findField(Class clazz, String name, Class type) {
    Field f;
    if((f = findDeclaredField(clazz, name, type)) != null) {
      return f;
    }
    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null) {
      for (int k = 0; k < interfaces.length; k++) {
        if ((f = findField(interfaces[k], name, type)) != null) {
          return f;
        }
      }
    }
    return null;
  }

  /**
   * Generic erasure makes the cast unchecked, so a checked throwable escapes without a throws
   * clause. The return type only lets callers write "throw rethrow(e)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T{
      throw (T) e;
  }

  private static Method findMethod(Class clazz, String name, Class rv, int paramsCount, Class[] params) {
    Method m;
    if ((m = findDeclaredMethod(clazz, name, rv, paramsCount, params)) != null) {
      return m;
    }
    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null) {
      for (int k = 0; k < interfaces.length; k++) {
        if ((m = findMethod(interfaces[k], name, rv, paramsCount, params)) != null) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * A match needs the same name, the identical return class and an identical class in each
   * parameter position; subtypes do not match.
   */
  private static Method findDeclaredMethod(Class clazz, String name, Class rv, int paramsCount, Class[] params) {
    final Method[] declaredMethods = clazz.getDeclaredMethods();

    for (final Method m : declaredMethods) {
      if (m.getName().equals(name) && m.getReturnType() == rv) {
        Class<?>[] types = m.getParameterTypes();
        if (types.length != paramsCount) {
          continue;
        }
        // With no parameters, the name and return type decide the match, and the first such method
        // wins.
        if (paramsCount == 0) {
          return m;
        }
        // The loop stops at the first differing parameter and returns only once the last index has
        // matched.
        for (int i = 0; i < paramsCount; i++) {
          if (types[i] != params[i]) {
            break;
          }
          if (i + 1 == paramsCount) {
            return m;
          }
        }
      }
    }
    return null;
  }

  /**
   * Types are compared by identity, so a field declared with a supertype of type is not found.
   */
  private static Field findDeclaredField(Class clazz, String name, Class type) {
    for (final Field f : clazz.getDeclaredFields()) {
      if (f.getName().equals(name) && f.getType() == type) {
        return f;
      }
    }
    return null;
  }

  /**
   * Removes any existing content, treating it as a Cell, and installs a fresh binder. A repeated
   * call rebuilds the binder, which picks up the current label.
   */
  public void configure() {
    try {
      if (getContent() != null) {
        detachContent((Cell) getContent());
      }
    }
    catch(GameException exception) {
      // passThrough returns the same instance, so the exception is rethrown unchanged.
      throw passThrough(exception);
    }
    final ComponentBinder binder = new ComponentBinder(this, label);
    binder.addListener(new Listener(this));
    binder.addTask(new ClassLoadTask(this));
    setContent(binder);
  }

  private static GameException passThrough(GameException exception) {
    return exception;
  }

  /**
   * Copies its size from the ProjectView module and starts disabled and hidden. The header text
   * comes from call-site slot 3.
   */
  public ReflectiveLinker() {
    setStyle(Defaults.PANEL_STYLE);
    getHeader().setResizable(false);
    getHeader().setText(headerString(943, 329843863404053L));
    Actor project = Preferences.getModule(ProjectView.class);
    setWidth(project.getWidth());
    setHeight(project.getHeight());

    // Runs before setCells, so the binder is created before the marker cell is set.
    configure();

    Marker marker = new Marker(Defaults.MARKER_STYLE);

    setCells(new Cell[] {  marker });

    setEnabled(false);
    setVisible(false);
  }

  /**
   * Each of the four slots in cells keeps one linkage result, either a value or an error. Slot 0
   * holds the label site, 1 the string bootstrap handle, 2 the invoke bootstrap handle and 3 the
   * header site.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      // The first writer wins: compareAndSet only fills an empty slot, so concurrent callers all
      // read the same stored result.
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown again on every later call, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Requires the factory to return a CallSite whose target type equals the requested MethodType
     * in args[2]. Errors propagate unchanged; any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle factory, Object... args) {
      try {
        Object result = factory.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error exception) {
        throw exception;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      }
    }

    /**
     * Rejects factories that have fewer than two parameters or do not take a Lookup first. The
     * identity handle on args[2] then converts the result to the requested class.
     */
    static Object constant(MethodHandle factory, Object... args) {
      try {
        if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
      } catch (Error exception) {
        throw exception;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the later checks override the earlier
     * ones, so the most specific error type wins, and the error's cause is set to the exception's
     * cause or, if that is null, to the exception.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * Works like rethrow: the throwable leaves unwrapped whether it is checked or not.
     */
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      throw (T) exception;
    }
  }

  /**
   * Links slot 0 on first use. invokeExact needs exactly an int and a long, and the (String) cast
   * is what makes the call's return type match the site's (int,long)String type.
   */
  private static String labelString(int index, long encrypted) {
    CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
    if (callSite == null) {
      try {
        callSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError exception) {
        callSite = CallSiteLinkage.keep(0, null, exception);
      }
    }
    try {
      return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, encrypted);
    } catch (Throwable exception) {
      throw CallSiteLinkage.pass(exception);
    }
  }

  /**
   * A failed lookup is stored as an error in slot 1, so later calls throw it again without looking
   * it up again.
   */
  private static MethodHandle stringBootstrap() {
    CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
    if (cached != null) {
      return (MethodHandle) cached.get();
    }
    try {
      return (MethodHandle) CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", bootstrapType()), null).get();
    } catch (ReflectiveOperationException exception) {
      return (MethodHandle) CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception)).get();
    } catch (LinkageError exception) {
      return (MethodHandle) CallSiteLinkage.keep(1, null, exception).get();
    }
  }

  /**
   * Builds (Lookup,String,MethodType)CallSite, the parameter shape of a standard invokedynamic
   * bootstrap method.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parts = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parts);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parts = { int.class, long.class, };
    return MethodType.methodType(java.lang.String.class, parts);
  }

  /**
   * The handle from slot 2 is the first target that bootstrapCallSite installs; its type matches
   * bootstrapInvoke's parameter list.
   */
  private static MethodHandle invokeBootstrap() {
    CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
    if (cached != null) {
      return (MethodHandle) cached.get();
    }
    try {
      return (MethodHandle) CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", invokeBootstrapType()), null).get();
    } catch (ReflectiveOperationException exception) {
      return (MethodHandle) CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(exception)).get();
    } catch (LinkageError exception) {
      return (MethodHandle) CallSiteLinkage.keep(2, null, exception).get();
    }
  }

  private static MethodType invokeBootstrapType() {
    Class<?>[] parts = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class, };
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parts);
  }

  /**
   * Uses the same bootstrap as labelString but its own slot 3, so the header and label sites are
   * linked and cached separately.
   */
  private static String headerString(int index, long encrypted) {
    CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
    if (callSite == null) {
      try {
        callSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError exception) {
        callSite = CallSiteLinkage.keep(3, null, exception);
      }
    }
    try {
      return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, encrypted);
    } catch (Throwable exception) {
      throw CallSiteLinkage.pass(exception);
    }
  }

  /**
   * Returns this so that calls can be chained. It does not rebuild the binder; configure must run
   * again for the new label to be passed to it.
   */
  public ReflectiveLinker setLabel(String label) {
    this.label = label;
    return this;
  }

}

/*
 * ListSetting is a setting whose value is one choice from a fixed array of SettingValue objects,
 * and the current choice is always read back from its ChoicePanel. The create factories build the
 * panel, register each value, apply the default, and wire the settings of each ListSettingValue
 * group in as children that are accepted only while their value is selected. A static layer
 * resolves classes, fields, methods and call sites lazily from long keys. decodeKey fills strings
 * from encoded slots, resolveClass, resolveField and resolveMethod replace those slots in cache
 * with reflective objects, and LinkageCell keeps one linked result per cell. toJson gets its two
 * property keys through call sites linked this way.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ListSetting
  extends Rule<SettingValue, ChoicePanel<SettingValue>>
{
  /**
   * Decoded text per slot; a non-null entry tells decodeKey the slot is already decoded, so it
   * returns at once.
   */
  private static final String[] strings = new String[5];
  /**
   * Each slot holds either a still-encoded String or, once resolved, a Class, Field or Method;
   * resolve methods test for String to decide whether work remains.
   */
  private static final Object[] cache = new Object[5];
  private final String label;
  /**
   * Assigned in create after every value has been registered; null for an instance built only
   * through the constructor.
   */
  private SettingValue[] values;
  /**
   * When non-null this is returned by firstAvailable before any value in values is checked.
   */
  private SettingValue focus;
  /**
   * Maps a child setting to the values under which acceptsChild lets it through; one setting may
   * be tied to several values.
   */
  private final Map<Setting, ArrayList<SettingValue>> listeners = new HashMap<>();
  
  static
  {
    // Must run before any key is decoded, because decodeKey and the resolve methods read these
    // slots.
    initCache();
  }
  
  private static void initCache()
  {
    cache[0] = "";
    // Slot 1 is preset both ways: strings[1] is non-null, so decodeKey skips it, and cache[1] is
    // already a Class, so resolveClass returns int without calling Class.forName.
    cache[1] = Integer.TYPE;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  
  /**
   * Returns the same exception unchanged, so callers that throw its result propagate the original
   * GameException.
   */
  private static GameException wrapError(GameException e)
  {
    return e;
  }
  
  // Holds a lazily linked handle or call site, or the error raised while linking it
  private static final class LinkageCell
  {
    /**
     * Four cells: 0 holds the invoker handle, 2 the bootstrap handle, and 1 and 3 the call sites
     * used by firstPropertyKey and secondPropertyKey.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;
    
    LinkageCell(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet installs a cell only into an empty slot, so threads racing to link the same
     * cell all end up reading the first one stored, which need not be their own.
     */
    static LinkageCell keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return (LinkageCell)cells.get(cell);
    }
    
    /**
     * A stored linkage error is rethrown on every call, so a cell that failed once fails the same
     * way each time without retrying the lookup.
     */
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * Expects the bootstrap arguments (lookup, name, type) with arguments[2] the required
     * MethodType. A result that is not a CallSite, or whose target type differs, raises an
     * exception that the Throwable catch wraps into BootstrapMethodError; Errors pass through
     * unwrapped.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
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
     * Requires a bootstrap taking a Lookup first and at least two parameters; its result is passed
     * through an identity handle for the class in arguments[2], which converts it to that type,
     * and any non-Error failure becomes BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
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
     * Maps a reflective exception to the matching LinkageError: NoSuchMethodException becomes
     * NoSuchMethodError with the same message, IllegalAccessException becomes IllegalAccessError,
     * and other kinds become IncompatibleClassChangeError. A cause that is already a LinkageError
     * is returned as is, and otherwise the cause is set to the original cause or, if that is
     * absent, the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    /**
     * The unchecked generic cast lets any Throwable, checked or not, leave unwrapped; the
     * RuntimeException return type only lets callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
  
  /**
   * Binds lookup, site, name and type in front of the invoker handle and collects the call's own
   * arguments into an Object[], then casts the result to the site type. The first call through the
   * site therefore reaches invokeBootstrap, which rebinds the site.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try
    {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, site, name, type }), type));
      return site;
    }
    catch (Exception e)
    {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
  }
  
  /**
   * Has the same shape as invokeBootstrap's parameter list: four bound values followed by the
   * collected argument array.
   */
  private static MethodType invokerType()
  {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }
  
  // Resolves the real target on first call, rebinds the call site to it and invokes it
  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments)
  {
    try
    {
      // The last argument of every call is a long key naming the member; resolveHandle returns a
      // handle with a dropped trailing long, so once the site is rebound, later calls still pass
      // the key but the target ignores it.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[(arguments.length - 1)]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // Completes this first call by spreading the collected array, key included, into the
      // resolved handle, where the dropped parameter absorbs the key.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable thrown)
    {
      // rethrow passes any Throwable through unchanged, so callers see the target's own exception
      // rather than a wrapper.
      throw rethrow(thrown);
    }
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
  
  /**
   * Looks up the invoker once and stores either the handle or the failure in cell 0; later calls
   * reuse that cell, and a stored failure is rethrown by get.
   */
  private static MethodHandle invokerHandle()
  {
    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(0);
    if (cell == null) {
      try
      {
        cell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(ListSetting.class, "", invokerType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        cell = LinkageCell.keep(0, null, LinkageCell.failure(e));
      }
      catch (LinkageError e)
      {
        cell = LinkageCell.keep(0, null, e);
      }
    }
    return (MethodHandle)cell.get();
  }
  
  /**
   * Matches bootstrap's parameter list (Lookup, String, MethodType), returning CallSite.
   */
  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  /**
   * Same lazy pattern as invokerHandle, kept in cell 2.
   */
  private static MethodHandle bootstrapHandle()
  {
    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(2);
    if (cell == null) {
      try
      {
        cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ListSetting.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
      }
      catch (LinkageError e)
      {
        cell = LinkageCell.keep(2, null, e);
      }
    }
    return (MethodHandle)cell.get();
  }
  
  private static MethodType siteType()
  {
    // Call sites for the property keys take (int, long) and return String; invokeExact below
    // depends on this exact type.
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }
  
  /**
   * Links its call site in cell 3 on first use via bootstrapHandle; site() has already checked
   * that the target type equals siteType, which invokeExact needs.
   */
  private static String secondPropertyKey(int id, long key)
  {
    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(3);
    if (cell == null) {
      try
      {
        cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
      }
      catch (LinkageError e)
      {
        cell = LinkageCell.keep(3, null, e);
      }
    }
    try
    {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the target's Throwable unwrapped.
      throw LinkageCell.pass(thrown);
    }
  }
  
  /**
   * Same as secondPropertyKey but uses cell 1, so the two sites are linked and cached
   * independently.
   */
  private static String firstPropertyKey(int id, long key)
  {
    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(1);
    if (cell == null) {
      try
      {
        cell = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
      }
      catch (LinkageError e)
      {
        cell = LinkageCell.keep(1, null, e);
      }
    }
    try
    {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      throw LinkageCell.pass(thrown);
    }
  }
  
  // The first character of the name selects the kind of member handle to look up
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
  {
    // Four characters select field access (instance getter, instance setter, static getter, static
    // setter). Among the other characters 'Ï' means virtual, 'É' means static, and anything else
    // means a special invocation with the declaring class as caller.
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try
    {
      Class declaringClass;
      String memberName;
      MethodHandle handle;
      if ((kind != 'ù') && (kind != 'c') && (kind != 'å') && (kind != 'Ö'))
      {
        method = resolveMethod(key);
        declaringClass = method.getDeclaringClass();
        memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'Ï') {
          handle = lookup.findVirtual(declaringClass, memberName, methodType);
        } else if (kind == 'É') {
          handle = lookup.findStatic(declaringClass, memberName, methodType);
        } else {
          // findSpecial with the declaring class as special caller succeeds only if the lookup has
          // private access to that class.
          handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
        }
      }
      else
      {
        field = resolveField(key);
        declaringClass = field.getDeclaringClass();
        memberName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'ù') {
          handle = lookup.findGetter(declaringClass, memberName, fieldType);
        } else if (kind == 'c') {
          handle = lookup.findSetter(declaringClass, memberName, fieldType);
        } else if (kind == 'å') {
          handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
        }
      }
      // Inserts an ignored long at the last position of the site type. For example, a site of type
      // (int, long)String and a static method (int)String give (int, long)String, so the trailing
      // key is accepted and discarded.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    }
    catch (Exception e)
    {
      // The message names whichever member was resolved before the failure, or " null " if neither
      // was; only the exception's text is kept, not the exception itself as a cause.
      String message = e.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + e.toString();
      throw new RuntimeException(message);
    }
  }
  
  /**
   * focus starts null and values stays unset until create fills it.
   */
  public ListSetting(Object owner, String name, String label, ChoicePanel<SettingValue> panel)
  {
    super(owner, name, panel);
    focus = null;
    this.label = label;
  }
  
  public static ListSetting create(Object owner, String name, String label, String description, SettingValue defaultValue, SettingValue... values)
  {
    // Delegates with a single column.
    return create(owner, name, label, description, defaultValue, 1, values);
  }
  
  public static ListSetting create(Object owner, String name, String description, SettingValue defaultValue, SettingValue... values)
  {
    // The name also serves as the label.
    return create(owner, name, name, description, defaultValue, 1, values);
  }
  
  public static ListSetting create(Object owner, String name, SettingValue defaultValue, SettingValue... values)
  {
    // Resolves to the overload taking a description, with name passed there, so name becomes both
    // description and label.
    return create(owner, name, name, defaultValue, values);
  }
  
  public static ListSetting create(Object owner, String name, String description, SettingValue defaultValue, int columns, SettingValue... values)
  {
    // The name also serves as the label.
    return create(owner, name, name, description, defaultValue, columns, values);
  }
  
  /**
   * Builds the panel from the values, then the setting around it. Description and default are set
   * before panel.describe, and every value registers against the setting before values is stored.
   * The panel then selects the default. When the owner is a SettingOwner, each child of each
   * ListSettingValue group is added to the owner and tied to that value through addListener, so
   * acceptsChild admits it only while that value is selected.
   */
  public static ListSetting create(Object owner, String name, String label, String description, SettingValue defaultValue, int columns, SettingValue[] values)
  {
    ChoicePanel panel = new ChoicePanel(label, columns, values);
    panel.resize(10.0D);
    ListSetting setting = new ListSetting(owner, name, label, panel);
    setting.getPanel().setDescription(description);
    setting.setDefaultValue(defaultValue);
    panel.describe(setting);
    panel.getChildren().add(new DefaultSetting());
    for (SettingValue value : values) {
      value.register(setting);
    }
    setting.values = values;
    panel.setSelected(defaultValue);
    if ((owner instanceof SettingOwner))
    {
      SettingOwner settingOwner = (SettingOwner)owner;
      for (SettingValue value : values) {
        if ((value instanceof ListSettingValue))
        {
          ListSettingValue listValue = (ListSettingValue)value;
          for (Setting child : listValue.getGroup().getSettings())
          {
            settingOwner.addChildren(new Setting[] { child });
            setting.addListener(child, listValue);
          }
        }
      }
    }
    return setting;
  }
  
  /**
   * Checks declared fields only, not inherited ones, and requires the exact name and the identical
   * field type; returns the first match or null.
   */
  private static Field findField(Class type, String name, Class fieldType)
  {
    for (Field field : type.getDeclaredFields()) {
      if ((field.getName().equals(name)) && (field.getType() == fieldType)) {
        return field;
      }
    }
    return null;
  }
  
  /**
   * Searches the class, then its interfaces depth-first; superclasses are not walked here, so
   * callers walk them.
   */
  private static Field findFieldDeep(Class type, String name, Class fieldType)
  {
    Field field = findField(type, name, fieldType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++)
      {
        Field found = findFieldDeep(interfaces[i], name, fieldType);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
  
  /**
   * Matches name, identical return type and identical parameter types in order; parameterTypes
   * must hold at least parameterCount entries, and with zero parameters the inner loop returns at
   * once.
   */
  private static Method findMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    for (Method method : type.getDeclaredMethods()) {
      if ((method.getName().equals(name)) && (method.getReturnType() == returnType))
      {
        Class[] types = method.getParameterTypes();
        if (types.length == parameterCount)
        {
          int i = 0;
          while (true)
          {
            if (i >= parameterCount) {
              return method;
            }
            if (types[i] != parameterTypes[i]) {
              break;
            }
            i++;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Searches the class, then its interfaces depth-first, like findFieldDeep.
   */
  private static Method findMethodDeep(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    Method method = findMethod(type, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++)
      {
        Method found = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
  
  // The decoded descriptor holds owner class key, field name and field type key, separated by '\b'
  private static Field resolveField(long key)
  {
    // After decodeKey, strings[index] holds the descriptor; a String still in cache means the
    // field has not been resolved yet.
    int index = decodeKey(key);
    Object cached = cache[index];
    if ((cached instanceof String))
    {
      String descriptor = strings[index];
      int start = descriptor.indexOf('\b');
      // Class keys are written as base-36 text; each is parsed to a long and resolved through
      // resolveClass.
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int end = descriptor.indexOf('\b', start);
      String fieldName = descriptor.substring(start, end);
      end++;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
      // Each step tries the class's own fields, then its interfaces recursively, then moves to the
      // superclass; once Object has been checked without a match, a RuntimeException naming the
      // owner, type and field is thrown.
      Class current = owner;
      while (true)
      {
        Field field = findField(current, fieldName, fieldType);
        if (field != null)
        {
          cache[index] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++)
          {
            Field found = findFieldDeep(interfaces[i], fieldName, fieldType);
            if (found != null)
            {
              cache[index] = found;
              return found;
            }
          }
        }
        if (current.getName().equals("java.lang.Object"))
        {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(message.toString());
        }
        current = current.getSuperclass();
        if (current == null) {
          // A null superclass does not end the walk; it continues from the class resolved by a
          // fixed key.
          current = resolveClass(261344851631937L);
        }
      }
    }
    // Once resolved, the Field replaces the String in cache, so later calls skip parsing and
    // searching.
    return (Field)cached;
  }
  
  // The decoded descriptor holds owner class key, method name, parameter type keys and the return type key last
  private static Method resolveMethod(long key)
  {
    int index = decodeKey(key);
    Object cached = cache[index];
    if ((cached instanceof String))
    {
      String descriptor = strings[index];
      int start = descriptor.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int end = descriptor.indexOf('\b', start);
      String methodName = descriptor.substring(start, end);
      // Counts the separators after the name, one per type key, since each key is followed by
      // '\b'. For owner, name, key A and key R each followed by '\b', typeCount becomes 2, giving
      // one parameter A and return type R.
      int typeCount = -1;
      int position = end;
      do
      {
        typeCount++;
        position++;
      } while ((position = descriptor.indexOf('\b', position)) > -1);
      int parameterCount = typeCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      Class returnType = null;
      int next = end + 1;
      for (int i = 0; i < typeCount; i++)
      {
        int separator = descriptor.indexOf('\b', next);
        // Every key is resolved into returnType and the first parameterCount are also copied into
        // parameterTypes, so after the loop returnType holds the last key.
        returnType = resolveClass(Long.parseLong(descriptor.substring(next, separator), 36));
        if (i < parameterCount) {
          parameterTypes[i] = returnType;
        }
        next = separator + 1;
      }
      // First pass looks only at declared methods of the owner and each superclass up to Object,
      // so a method declared in the class chain wins over one from an interface.
      Class current = owner;
      while (true)
      {
        Method method = findMethod(current, methodName, returnType, parameterCount, parameterTypes);
        if (method != null)
        {
          cache[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        if ((current = current.getSuperclass()) == null)
        {
          // When the superclass is null, the fixed-key class is resolved, which fills its cache
          // slot, and the class walk stops.
          resolveClass(261344851631937L);
          break;
        }
      }
      // Second pass searches the interfaces of the owner and of each superclass depth-first,
      // continuing from the fixed-key class when a superclass is null, until Object is reached.
      Class searched = owner;
      while (true)
      {
        Class[] interfaces = searched.getInterfaces();
        if (interfaces != null) {
          for (int j = 0; j < interfaces.length; j++)
          {
            Method method = findMethodDeep(interfaces[j], methodName, returnType, parameterCount, parameterTypes);
            if (method != null)
            {
              cache[index] = method;
              return method;
            }
          }
        }
        if (searched.getName().equals("java.lang.Object")) {
          break;
        }
        if ((searched = searched.getSuperclass()) == null) {
          searched = resolveClass(261344851631937L);
        }
      }
      // The message gives owner, return type, name and a comma-separated parameter list.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      int i = 0;
      while (i < parameterCount)
      {
        message.append(parameterTypes[i].getName());
        if (++i < parameterCount) {
          message.append(", ");
        }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    return (Method)cached;
  }
  
  /**
   * On first use the decoded name is loaded with Class.forName and the Class replaces the String
   * in cache. Load failures become a RuntimeException carrying only the exception text. A slot
   * that is not a String is returned as is, for example int in slot 1.
   */
  private static Class resolveClass(long key)
  {
    int index = decodeKey(key);
    Object cached = cache[index];
    try
    {
      if ((cached instanceof String))
      {
        Class type = Class.forName(strings[index]);
        cache[index] = type;
        return type;
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
    return (Class)cached;
  }
  
  // Decodes the encoded string in the slot named by the key, once, and returns the slot index
  private static int decodeKey(long key)
  {
    // The top 18 bits select the slot, and the six bits starting at bit 42 select one of 64
    // offsets in the switch.
    int index = (int)(key >>> 46);
    if (strings[index] != null) {
      return index;
    }
    Object encoded = cache[index];
    // A slot that is no longer a String has already been resolved or was preset, so there is
    // nothing to decode.
    if (!(encoded instanceof String)) {
      return index;
    }
    int shift = 0;
    switch ((int)(key >>> 42) & 0x3F)
    {
    case 0: 
      shift = 38;
      break;
    case 1: 
      shift = 34;
      break;
    case 2: 
      shift = 1;
      break;
    case 3: 
      shift = 56;
      break;
    case 4: 
      shift = 49;
      break;
    case 5: 
      shift = 26;
      break;
    case 6: 
      shift = 20;
      break;
    case 7: 
      shift = 16;
      break;
    case 8: 
      shift = 43;
      break;
    case 9: 
      shift = 57;
      break;
    case 10: 
      shift = 13;
      break;
    case 11: 
      shift = 59;
      break;
    case 12: 
      shift = 33;
      break;
    case 13: 
      shift = 24;
      break;
    case 14: 
      shift = 27;
      break;
    case 15: 
      shift = 2;
      break;
    case 16: 
      shift = 48;
      break;
    case 17: 
      shift = 22;
      break;
    case 18: 
      shift = 60;
      break;
    case 19: 
      shift = 55;
      break;
    case 20: 
      shift = 3;
      break;
    case 21: 
      shift = 30;
      break;
    case 22: 
      shift = 8;
      break;
    case 23: 
      shift = 12;
      break;
    case 24: 
      shift = 25;
      break;
    case 25: 
      shift = 11;
      break;
    case 26: 
      shift = 18;
      break;
    case 27: 
      shift = 35;
      break;
    case 28: 
      shift = 51;
      break;
    case 29: 
      shift = 32;
      break;
    case 30: 
      shift = 6;
      break;
    case 31: 
      shift = 4;
      break;
    case 32: 
      shift = 28;
      break;
    case 33: 
      shift = 23;
      break;
    case 34: 
      shift = 0;
      break;
    case 35: 
      shift = 5;
      break;
    case 36: 
      shift = 47;
      break;
    case 37: 
      shift = 14;
      break;
    case 38: 
      shift = 29;
      break;
    case 39: 
      shift = 39;
      break;
    case 40: 
      shift = 62;
      break;
    case 41: 
      shift = 41;
      break;
    case 42: 
      shift = 46;
      break;
    case 43: 
      shift = 7;
      break;
    case 44: 
      shift = 52;
      break;
    case 45: 
      shift = 21;
      break;
    case 46: 
      shift = 54;
      break;
    case 47: 
      shift = 36;
      break;
    case 48: 
      shift = 42;
      break;
    case 49: 
      shift = 61;
      break;
    case 50: 
      shift = 63;
      break;
    case 51: 
      shift = 37;
      break;
    case 52: 
      shift = 44;
      break;
    case 53: 
      shift = 15;
      break;
    case 54: 
      shift = 50;
      break;
    case 55: 
      shift = 19;
      break;
    case 56: 
      shift = 9;
      break;
    case 57: 
      shift = 10;
      break;
    case 58: 
      shift = 17;
      break;
    case 59: 
      shift = 58;
      break;
    case 60: 
      shift = 40;
      break;
    case 61: 
      shift = 31;
      break;
    case 62: 
      shift = 53;
      break;
    default: 
      shift = 45;
    }
    int offset = shift;
    int[] mask = new int[6];
    for (int i = 0; i < 6; i++)
    {
      // The low 42 bits are read as six 7-bit groups, highest first, and each group minus the
      // offset wraps into 0 to 127. A group of 5 with offset 38 gives 5 - 38 = -33, then -33 + 128
      // = 95.
      int part = (int)(key >>> 7 * (5 - i)) & 0x7F;
      part -= offset;
      if (part < 0) {
        part += 128;
      }
      mask[i] = part;
    }
    char[] chars = ((String)encoded).toCharArray();
    int length = chars.length;
    // Each character is XORed with the mask entry at position i mod 6; a zero entry stops the
    // loop, leaving the remaining characters unchanged.
    for (int i = 0; i < length; i++)
    {
      int value = mask[(i % mask.length)];
      if (value == 0) {
        break;
      }
      chars[i] ^= value;
    }
    // The encoded String stays in cache, so the resolve methods can still tell that the slot is
    // unresolved.
    strings[index] = new String(chars);
    return index;
  }
  
  /**
   * Adds the setting as a child, creates its value list on first use and appends the value; adding
   * the same value twice stores it twice.
   */
  public void addListener(Setting setting, ResourceKey value)
  {
    try
    {
      addChildren(new Setting[] { setting });
      if (!listeners.containsKey(setting)) {
        listeners.put(setting, new ArrayList());
      }
    }
    catch (GameException e)
    {
      throw wrapError(e);
    }
    ((ArrayList)listeners.get(setting)).add(value);
  }
  
  /**
   * Registers all settings as children, then records the same value for each one through
   * addListener.
   */
  public void addListeners(ResourceKey value, Setting... settings)
  {
    addChildren(settings);
    for (Setting setting : settings) {
      addListener(setting, value);
    }
  }
  
  /**
   * A non-null focus takes precedence in firstAvailable.
   */
  public void setFocus(ResourceKey focus)
  {
    this.focus = focus;
  }
  
  @Override
  public void selectNode(SettingValue value)
  {
    try
    {
      if (compute().equals(value)) {
        return;
      }
      if (getDefaultValue() == null) {
        setDefaultValue(value);
      }
    }
    catch (GameException e)
    {
      throw wrapError(e);
    }
    ((ChoicePanel)getPanel()).setSelected(value);
  }
  
  /**
   * The index must lie within getValues(); an out-of-range index throws
   * ArrayIndexOutOfBoundsException.
   */
  public void selectIndex(int index)
  {
    selectNode(getValues()[index]);
  }
  
  /**
   * Compares the current selection with each value in order using equals; 0 is returned both for
   * the first value and when nothing matches, so 0 alone does not prove the first value is
   * selected.
   */
  public int indexOfSelected()
  {
    for (int i = 0; i < getValues().length; i++) {
      try
      {
        if (compute().equals(getValues()[i])) {
          return i;
        }
      }
      catch (GameException e)
      {
        throw wrapError(e);
      }
    }
    return 0;
  }
  
  @Override
  public boolean isExpandable()
  {
    return true;
  }
  
  @Override
  public void loadValue(String name)
  {
    ListSetting owner = compute().getOwner();
    try
    {
      if (owner == null) {
        return;
      }
      SettingValue value = ResourceKey.findByName(owner, name);
      if (value == null) {
        return;
      }
      selectNode(value);
    }
    catch (GameException e)
    {
      throw wrapError(e);
    }
  }
  
  @Override
  public JsonObject toJson()
  {
    JsonObject json = new JsonObject();
    try
    {
      json.addProperty(firstPropertyKey(6095, 342651627751186L), getName());
      if (compute() != null) {
        json.addProperty(secondPropertyKey(6096, 342651627751186L), compute().getName());
      }
    }
    catch (GameException e)
    {
      throw wrapError(e);
    }
    return json;
  }
  
  @Override
  public boolean acceptsChild(Setting setting)
  {
    if (listeners.containsKey(setting)) {
      return ((ArrayList)listeners.get(setting)).contains(compute());
    }
    return false;
  }
  
  @Override
  public SettingValue compute()
  {
    return ((ChoicePanel)getPanel()).getSelected();
  }
  
  public SettingValue[] getValues()
  {
    return values;
  }
  
  /**
   * Returns focus if set, otherwise the first value in array order that is not hidden, or null
   * when every value is hidden or the array is empty.
   */
  public SettingValue firstAvailable()
  {
    try
    {
      if (focus != null) {
        return focus;
      }
    }
    catch (GameException e)
    {
      throw wrapError(e);
    }
    for (SettingValue value : values) {
      try
      {
        if (!value.isHidden()) {
          return value;
        }
      }
      catch (GameException e)
      {
        throw wrapError(e);
      }
    }
    return null;
  }
  
  @Override
  public String getLabel()
  {
    return label;
  }
}

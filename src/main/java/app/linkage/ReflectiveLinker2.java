/*
 * Record that adds a rank count and a flag to SyncRecord and restores rank from JSON, backed by a
 * static linking runtime. Member references arrive as long keys. The top bits of a key pick a slot
 * in the parallel cache and stringTable arrays, and decodeEntry turns the slot's stored text into
 * a '\b'-separated entry. resolveClass, resolveField and resolveMethod then parse that entry and
 * replace the slot with the Class, Field or Method it names. bootstrap installs a MutableCallSite
 * whose first call runs a static method with linkCall's signature, and string lookups in fromJson
 * go through lazily built call sites kept in StringSiteLinker.linkCells.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveLinker2 extends SyncRecord
{
  private boolean flag = false;

  /**
   * Count returned by getCount and set only by fromJson.
   */
  private int rank;

  /**
   * Decoded text of each slot, written by decodeEntry. A non-null entry means the slot needs no
   * more decoding.
   */
  private static final String[] stringTable = new String[5];
  /**
   * Per-slot state shared with stringTable: a String while the slot is unresolved, then the Class,
   * Field or Method it names.
   */
  private static final Object[] cache = new Object[5];

  static
  {
    initTables();
  }

  /**
   * Matches name, and the field type by identity, among the fields declared directly on type.
   * Returns null when no field matches.
   */
  private static Field findDeclaredField(Class type, String name, Class<?> fieldType)
  {
    for (Field field : type.getDeclaredFields())
    {
      if ((field.getName().equals(name)) && (field.getType() == fieldType))
      {
        return field;
      }
    }

    return null;
  }

  @Override
  public int getCount()
  {
    return this.rank;
  }

  /**
   * Searches type's own fields first, then each superinterface depth-first in declaration order.
   * Superclasses are not searched here, because resolveField walks them itself.
   */
  private static Field findField(Class type, String name, Class<?> fieldType)
  {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++)
      {
        Field inherited = findField(interfaces[i], name, fieldType);
        if (inherited != null) {
          return inherited;
        }
      }
    }

    return null;
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // The collector gathers every argument of the call into one Object[], and insertArguments
      // puts lookup, site, name and type in front, so the bound method receives the five
      // parameters listed by bootstrapType0.
      MethodHandle handle = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, site, siteName, type });

      // explicitCastArguments adapts the Object-typed handle to the exact call site type. The
      // target is replaced again once the member is linked.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return site;
    }
    catch (Exception exception) {
      throw new RuntimeException("" + " : " + siteName + " : " + type.toString(), exception);
    }
  }

  public ReflectiveLinker2(String first, String second)
  {
    super(first, second);
  }

  // entry layout: owner class key, field name, field type key, separated by '\b'
  private static Field resolveField(long key)
  {
    // Decoding first fills stringTable for the parse. A slot that already holds a Field skips the
    // parse and returns it at the end.
    int i = decodeEntry(key);

    Object cached = cache[i];
    if ((cached instanceof String)) {
      String entry = stringTable[i];

      int j = entry.indexOf('\b');
      // Class segments are base-36 long keys passed to resolveClass, not class names.
      Class owner = resolveClass(Long.parseLong(entry.substring(0, j), 36));
      int k = j + 1;
      j = entry.indexOf('\b', k);
      String name = entry.substring(k, j);
      k = j + 1;
      Class fieldType = resolveClass(Long.parseLong(entry.substring(k), 36));

      Object current = owner;
      // Walks up the superclass chain, trying declared fields and then superinterfaces at each
      // level. The first hit is cached, so later calls return it directly.
      while (true) {
        Field field = findDeclaredField((Class)current, name, fieldType);
        if (field != null)
        {
          cache[i] = field;

          return field;
        }
        Class[] interfaces = ((Class)current).getInterfaces();
        if (interfaces != null) {
          for (int m = 0; m < interfaces.length; m++)
          {
            field = findField(interfaces[m], name, fieldType);
            if (field != null) {
              cache[i] = field;

              return field;
            }
          }
        }
        // Reaching java.lang.Object without a match ends the search with a RuntimeException that
        // names the owner, the field type and the field name.
        if (((Class)current).getName().equals("java.lang.Object"))
        {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);

          throw new RuntimeException(message.toString());
        }
        current = ((Class)current).getSuperclass();
        // A null superclass, as for an interface, continues the walk from the class resolved from
        // a fixed key.
        if (current == null) {
          current = resolveClass(213160389033894L);
        }
      }
    }
    return (Field)cached;
  }

  /**
   * Seeds the five slots. Slot 1 is preset to int.class with its text already in stringTable, so
   * decodeEntry and resolveClass return it without a lookup. The other slots hold String values,
   * which marks them unresolved.
   */
  private static void initTables()
  {
    Object[] table = cache;
    table[0] = "";
    table[1] = int.class;
    stringTable[1] = "java/lang/Integer";
    table[2] = "";
    table[3] = "";
    table[4] = "";
  }

  /**
   * Uses the same order as findField: methods declared on type first, then superinterfaces
   * recursively.
   */
  private static Method findMethod(Class type, String name, Class returnType, int count, Class[] parameterTypes)
  {
    Method method = findDeclaredMethod(type, name, returnType, count, parameterTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++)
      {
        Method inherited = findMethod(interfaces[i], name, returnType, count, parameterTypes);
        if (inherited != null) {
          return inherited;
        }
      }
    }

    return null;
  }

  @Override
  public JsonObject toJson()
  {
    return super.toJson();
  }

  public void setFlag(boolean flag)
  {
    this.flag = flag;
  }

  /**
   * A method matches only with an equal name, an identical return type, exactly count parameters
   * and an identical parameter class at each position. The first declared method that passes every
   * check wins.
   */
  private static Method findDeclaredMethod(Class type, String name, Class returnType, int count, Class[] parameterTypes)
  {
    for (Method method : type.getDeclaredMethods())
    {
      if ((method.getName().equals(name)) && (method.getReturnType() == returnType))
      {
        Class[] actualTypes = method.getParameterTypes();
        if (actualTypes.length == count)
        {
          // Returns once i reaches count, so with count 0 a match on name and return type is
          // enough. Any differing parameter breaks out to the next method.
          int i = 0; do { if (i >= count) return method; if (actualTypes[i] != parameterTypes[i]) {
              break;
            }

            i++; }
          while (true);
        }
      }
    }
    return null;
  }

  // entry layout: owner class key, method name, parameter type keys, return type key, each followed by '\b'
  private static Method resolveMethod(long key)
  {
    int i = decodeEntry(key);

    Object cached = cache[i];
    if ((cached instanceof String)) {
      String entry = stringTable[i];

      int j = entry.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(entry.substring(0, j), 36));
      int k = j + 1;
      j = entry.indexOf('\b', k);
      String name = entry.substring(k, j);
      k = j;
      // m counts the '\b' terminators after the name, one per type key. For an entry with an
      // owner, a name, two parameters and a return type, m ends at 3.
      int m = -1;

      while (true)
      {
        m++;
        k++;
        k = entry.indexOf('\b', k);

        if (k <= -1) {
          break;
        }
      }
      // The last key is the return type, so the parameter array holds m - 1 entries: 2 in the
      // example above.
      Class[] parameterTypes = new Class[m - 1];
      Object returnType = null;

      k = j + 1;
      // Each key is parsed in order. returnType keeps the last one, and only the first m - 1 keys
      // land in parameterTypes.
      for (int n = 0; n < m; n++) {
        j = entry.indexOf('\b', k);
        Class type = resolveClass(Long.parseLong(entry.substring(k, j), 36));
        returnType = type;

        if (n < parameterTypes.length) {
          parameterTypes[n] = (Class)returnType;
        }
        k = j + 1;
      }

      Object current = owner;

      // First pass checks only declared methods along the superclass chain, stopping at
      // java.lang.Object or at a null superclass.
      while (true)
      {
        Method method = findDeclaredMethod((Class)current, name, (Class<?>)returnType, parameterTypes.length, parameterTypes);
        if (method != null)
        {
          cache[i] = method;

          return (Method)method;
        }
        if (((Class)current).getName().equals("java.lang.Object"))
        {
          break;
        }
        current = ((Class)current).getSuperclass();
        if (current == null)
        {
          resolveClass(213160389033894L);
          break;
        }
      }
      // Second pass restarts at owner and checks the superinterfaces at each level, so a method
      // declared on owner or on any superclass is found before any interface method.
      current = owner;

      while (true) {
        Class[] interfaces;
        if ((interfaces = ((Class)current).getInterfaces()) != null)
        {
          for (int i1 = 0; i1 < interfaces.length; i1++) {
            Method method = findMethod(interfaces[i1], name, (Class<?>)returnType, parameterTypes.length, parameterTypes);
            if (method != null)
            {
              cache[i] = method;

              return method;
            }
          }
        }
        if (((Class)current).getName().equals("java.lang.Object"))
        {
          break;
        }
        current = ((Class)current).getSuperclass();
        if (current == null)
        {
          current = resolveClass(213160389033894L);
        }
      }

      // When neither pass finds a match, the method throws with the full signature, with the
      // parameter types joined by ", ".
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(((Class)returnType).getName()).append(' ').append(name);

      message.append('(');
      for (int i1 = 0; i1 < parameterTypes.length; i1++) {
        message.append(parameterTypes[i1].getName());
        if (i1 + 1 < parameterTypes.length) {
          message.append(", ");
        }
      }
      message.append(')');

      throw new RuntimeException(message.toString());
    }
    return (Method)cached;
  }

  @Override
  public SyncRecord fromJson(JsonObject json)
  {
    try {
      super.fromJson(json);

      // The field name comes through stringSite0 for the presence test and through stringSite1 for
      // the read. rank keeps its value when the field is absent.
      if (json.get(stringSite0(1550, 288587127795552L)) != null) {
        this.rank = json.get(stringSite1(1551, 288587127795552L)).getAsInt();
      }

      return this;
    }
    catch (GameException exception)
    {
      throw passThrough(exception);
    }
  }

  // decodes the table entry picked by the key's top bits in place and returns its index
  private static int decodeEntry(long key) {
    // The bits above bit 45 of the key select the slot, which must fall within the five table
    // entries.
    int i = (int)(key >>> 46);

    // Nothing is left to do when the slot's text is already decoded, or when the slot no longer
    // holds a String.
    if (stringTable[i] != null) {
      return i;
    }
    Object cached = cache[i];
    if (!(cached instanceof String)) {
      return i;
    }
    int j;

    // Six bits starting at bit 42 pick an offset j from a fixed table of 64 values.
    switch ((int)(key >>> 42 & 0x3F)) { case 0:
      j = 39; break;
    case 1:
      j = 35; break;
    case 2:
      j = 1; break;
    case 3:
      j = 34; break;
    case 4:
      j = 30; break;
    case 5:
      j = 61; break;
    case 6:
      j = 18; break;
    case 7:
      j = 43; break;
    case 8:
      j = 51; break;
    case 9:
      j = 9; break;
    case 10:
      j = 8; break;
    case 11:
      j = 31; break;
    case 12:
      j = 55; break;
    case 13:
      j = 16; break;
    case 14:
      j = 44; break;
    case 15:
      j = 27; break;
    case 16:
      j = 53; break;
    case 17:
      j = 58; break;
    case 18:
      j = 37; break;
    case 19:
      j = 38; break;
    case 20:
      j = 49; break;
    case 21:
      j = 60; break;
    case 22:
      j = 5; break;
    case 23:
      j = 21; break;
    case 24:
      j = 62; break;
    case 25:
      j = 12; break;
    case 26:
      j = 57; break;
    case 27:
      j = 7; break;
    case 28:
      j = 45; break;
    case 29:
      j = 40; break;
    case 30:
      j = 50; break;
    case 31:
      j = 47; break;
    case 32:
      j = 13; break;
    case 33:
      j = 23; break;
    case 34:
      j = 10; break;
    case 35:
      j = 26; break;
    case 36:
      j = 24; break;
    case 37:
      j = 48; break;
    case 38:
      j = 63; break;
    case 39:
      j = 29; break;
    case 40:
      j = 54; break;
    case 41:
      j = 3; break;
    case 42:
      j = 25; break;
    case 43:
      j = 46; break;
    case 44:
      j = 22; break;
    case 45:
      j = 6; break;
    case 46:
      j = 36; break;
    case 47:
      j = 56; break;
    case 48:
      j = 15; break;
    case 49:
      j = 32; break;
    case 50:
      j = 20; break;
    case 51:
      j = 59; break;
    case 52:
      j = 28; break;
    case 53:
      j = 4; break;
    case 54:
      j = 41; break;
    case 55:
      j = 19; break;
    case 56:
      j = 17; break;
    case 57:
      j = 11; break;
    case 58:
      j = 14; break;
    case 59:
      j = 0; break;
    case 60:
      j = 52; break;
    case 61:
      j = 42; break;
    case 62:
      j = 2; break;
    default:
      j = 33; }
    char[] chars = ((String)cached).toCharArray();
    int[] masks = new int[6];
    // Six 7-bit groups, taken from bits 35-41 down to bits 0-6, each minus j modulo 128, become
    // the masks. For example, a group of 5 with offset 12 gives -7, stored as 121.
    for (int k = 0; k < 6; k++) {
      int m = (int)(key >>> 7 * (5 - k) & 0x7F) - j;
      if (m < 0) m += 128;
      masks[k] = m;
    }
    // Characters are XORed with the masks in turn, cycling every six. A zero mask stops the loop
    // and leaves the remaining characters as they were.
    for (int k = 0; k < chars.length; k++) {
      int m = masks[(k % masks.length)];
      if (m == 0) break;
      chars[k] = (char)(chars[k] ^ m);
    }

    // Only stringTable receives the result. cache keeps its String until a resolve method replaces
    // it with the resolved member.
    stringTable[i] = new String(chars);
    return i;
  }

  // the first character of the site name selects the kind of member handle
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, long key)
  {
    char c = siteName.charAt(0);
    Field field = null;
    Method method = null;

    MethodHandle handle = null;
    try
    {
      // Four marker characters select field access: getter, setter, static getter and static
      // setter. Any other character resolves a method, with one marker for findVirtual, one for
      // findStatic and findSpecial for the rest.
      if ((c != 'Ù') && (c != 'v') && (c != 'È') && (c != 'ê')) {
        method = resolveMethod(key);

        Class owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (c == 'û') {
          handle = lookup.findVirtual(owner, name, methodType);
        }
        else if (c == 'ô') {
          handle = lookup.findStatic(owner, name, methodType);
        }
        else {
          // Binds the method without virtual dispatch, with owner as the special caller.
          handle = lookup.findSpecial(owner, name, methodType, owner);
        }
      }
      else
      {
        field = resolveField(key);

        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();

        if (c == 'Ù') {
          handle = lookup.findGetter(owner, name, fieldType);
        } else if (c == 'v') {
          handle = lookup.findSetter(owner, name, fieldType);
        } else if (c == 'È') {
          handle = lookup.findStaticGetter(owner, name, fieldType);
        }
        else {
          handle = lookup.findStaticSetter(owner, name, fieldType);
        }

      }

      // The call site passes the long key as its last argument. Dropping that parameter lets the
      // member handle accept the rest of the site's arguments unchanged.
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    }
    catch (Exception exception) {
      StringBuilder message = new StringBuilder();
      // The message names the field or method if resolution got that far, or else " null ",
      // followed by the exception's text. The exception itself is not attached as the cause.
      message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString()); throw new RuntimeException(message.toString());
    }

    return handle;
  }

  /**
   * Runs on the first call through a bootstrapped site. The key comes from the last collected
   * argument, and the site is retargeted so later calls skip linking. This first call is then
   * completed by spreading the collected arguments into the new handle.
   */
  private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, Object[] arguments)
  {
    try {
      MethodHandle handle = resolveHandle(lookup, site, siteName, type, ((Long)arguments[(arguments.length - 1)]).longValue());

      site.setTarget(MethodHandles.explicitCastArguments(handle, type));

      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable thrown) {
      // Checked throwables from the target leave through rethrow without being wrapped.
      throw rethrow(thrown);
    }
  }

  private static GameException passThrough(GameException exception) {
    return exception;
  }

  public boolean isFlag() {
    return this.flag;
  }

  /**
   * Class.forName loads the slot's decoded name once and caches the Class. A failure becomes a
   * RuntimeException that carries only the exception's text.
   */
  private static Class resolveClass(long key) {
    int i = decodeEntry(key);

    Object cached = cache[i];
    Class type;
    try {
      if ((cached instanceof String)) {
        type = Class.forName(stringTable[i]);
        cache[i] = type;
        return type;
      }
    }
    catch (Exception exception) {
      throw new RuntimeException(exception.toString());
    }
    type = (Class)cached;
    return type;
  }

  /**
   * The generic cast is erased, so any Throwable, checked or not, is thrown as it is. The
   * RuntimeException return type only lets callers write throw rethrow(thrown).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }

  /**
   * Looks up, once, a static method of this class with the bootstrapType0 type and keeps it in
   * linkCells slot 0. A lookup failure is stored as a LinkageError, which resolveValue rethrows on
   * every later call.
   */
  private static MethodHandle bootstrapHandle0()
  {
    StringSiteLinker cell = StringSiteLinker.linkCells.get(0);

    if (cell == null) {
      try
      {
        cell = StringSiteLinker.storeLinkCell(0, MethodHandles.lookup().findStatic(ReflectiveLinker2.class, "", bootstrapType0()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        cell = StringSiteLinker.storeLinkCell(0, null, StringSiteLinker.convertFailure(exception));
      }
      catch (LinkageError error) {
        cell = StringSiteLinker.storeLinkCell(0, null, error);
      }
    }

    return (MethodHandle)cell.resolveValue();
  }

  /**
   * The parameters are Lookup, MutableCallSite, String, MethodType and Object[], with an Object
   * return, the same as linkCall. The null at index 1 is filled in after the copy.
   */
  private static MethodType bootstrapType0() { Class[] parameterTypes = new Class[5];
    System.arraycopy(new Class[] { MethodHandles.Lookup.class, null, String.class, MethodType.class, Object[].class }, 0, parameterTypes, 0, 5);

    parameterTypes[1] = MutableCallSite.class;

    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * On first use, builds a call site of type (int, long) to String through bootstrapHandle1 and
   * caches it in slot 1. Each call then invokes the site's target with id and key. stringSite1
   * works the same way with slot 3.
   */
  private static String stringSite0(int id, long key) {
    StringSiteLinker cell = StringSiteLinker.linkCells.get(1);

    if (cell == null) {
      try {
        Object site = StringSiteLinker.bootstrapCall(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());

        cell = StringSiteLinker.storeLinkCell(1, site, null);
      }
      catch (LinkageError error) {
        cell = StringSiteLinker.storeLinkCell(1, null, error);
      }
    }

    Object site = (CallSite)cell.resolveValue();
    try {
      return (String)((CallSite)site).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw StringSiteLinker.propagate(thrown);
    }
  }

  private static MethodHandle bootstrapHandle1()
  {
    StringSiteLinker cell = StringSiteLinker.linkCells.get(2);

    if (cell == null) {
      try
      {
        cell = StringSiteLinker.storeLinkCell(2, MethodHandles.lookup().findStatic(ReflectiveLinker2.class, "", bootstrapType1()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        cell = StringSiteLinker.storeLinkCell(2, null, StringSiteLinker.convertFailure(exception));
      }
      catch (LinkageError error) {
        cell = StringSiteLinker.storeLinkCell(2, null, error);
      }
    }

    return (MethodHandle)cell.resolveValue();
  }

  /**
   * Signature required of the string bootstrap: Lookup, String and MethodType, returning CallSite.
   */
  private static MethodType bootstrapType1() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }

  private static String stringSite1(int id, long key) {
    StringSiteLinker cell = StringSiteLinker.linkCells.get(3);

    if (cell == null) {
      try {
        Object site = StringSiteLinker.bootstrapCall(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());

        cell = StringSiteLinker.storeLinkCell(3, site, null);
      }
      catch (LinkageError error) {
        cell = StringSiteLinker.storeLinkCell(3, null, error);
      }
    }

    Object site = (CallSite)cell.resolveValue();
    try {
      return (String)((CallSite)site).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw StringSiteLinker.propagate(thrown);
    }
  }

  // holds a lazily linked value, or the error met while linking it
  private static final class StringSiteLinker
  {
    /**
     * Slots 0 and 2 hold the two bootstrap handles, and slots 1 and 3 hold the call sites of
     * stringSite0 and stringSite1.
     */
    static final AtomicReferenceArray<StringSiteLinker> linkCells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    StringSiteLinker(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static StringSiteLinker storeLinkCell(int index, Object value, LinkageError error)
    {
      // compareAndSet keeps the first cell stored. When threads race, every caller gets the
      // winner's value or error.
      linkCells.compareAndSet(index, null, new StringSiteLinker(value, error));
      return linkCells.get(index);
    }

    Object resolveValue()
    {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Rejects a result that is not a CallSite, or whose target type differs from arguments[2], the
     * requested MethodType. Errors pass through, and any other Throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object bootstrapCall(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires at least two parameters, with Lookup first. Identity on the class in arguments[2]
     * casts the bootstrap's result to that type and fails if the result does not fit.
     */
    static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the exception's type picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
     * IncompatibleClassChangeError, and the original cause, or the exception itself, is attached.
     */
    static LinkageError convertFailure(ReflectiveOperationException thrown)
    {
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

    /**
     * Does the same unchecked rethrow as the outer rethrow method.
     */
    static <T extends Throwable> RuntimeException propagate(Throwable thrown) throws T
    {
      throw (T)thrown;
    }
  }
}

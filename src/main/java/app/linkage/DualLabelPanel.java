/*
 * Builds a fixed-width panel with a multiline title, a subtitle and two small hover-enabled bars,
 * and places them again on every step call relative to the panel's own position and size. The
 * hierarchy name and both bar texts come from call sites linked lazily through Linkage cells.
 * bootstrap creates a MutableCallSite whose first call goes through dispatch. dispatch decodes the
 * entry picked by the trailing long key, finds the class, method or field it names by reflection,
 * and relinks the site straight to that member. Decoded strings and resolved members are cached in
 * the two static arrays, so later calls reuse them.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DualLabelPanel
  extends ScrollPanel2
{
  /**
   * Per-entry slot that holds the stored string until the entry is resolved, then the Class,
   * Method or Field it names; the instanceof String checks elsewhere use this to tell pending
   * entries from resolved ones.
   */
  private static final Object[] references = new Object[5];
  /**
   * Decoded text for each entry, filled by decodeEntry; a non-null slot means the entry needs no
   * more decoding.
   */
  private static final String[] decoded = new String[5];
  private final TextLabel9 title;
  private final TextLabel9 subtitle;
  private final ColoredLabel topBar;
  private final StyledLabel bottomBar;
  
  static
  {
    initReferences();
  }
  
  private static void initReferences()
  {
    references[0] = "";
    // Entry 1 already holds a Class, so resolveClass returns it directly, and decodeEntry skips it
    // because decoded[1] is set.
    references[1] = Integer.TYPE;
    decoded[1] = "java/lang/Integer";
    references[2] = "";
    references[3] = "";
    references[4] = "";
  }
  
  public StyledLabel getBottomBar()
  {
    return this.bottomBar;
  }
  
  // Resolves the member behind a call site on first use and relinks the site to it.
  private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args)
  {
    try
    {
      // The key travels as the call's last argument, boxed to Long by the collector in bootstrap's
      // initial target.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
      // After relinking, later calls through this site invoke the member directly and no longer
      // pass through dispatch.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The current call still needs a result, so the resolved handle is invoked here with the
      // collected arguments spread back out, key included; the handle ignores the key because
      // resolveHandle dropped that parameter.
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable thrown)
    {
      // Rethrows the original throwable unwrapped, so checked exceptions from the target reach the
      // caller as thrown.
      throw sneakyThrow(thrown);
    }
  }
  
  private static Class resolveClass(long key)
  {
    // Decoding first makes decoded[i] available when the slot still holds a string.
    int i = decodeEntry(key);
    Object cached = references[i];
    Class resolved;
    try
    {
      // A string slot means the class is not loaded yet; once forName succeeds the Class replaces
      // it, so later calls take the cast path below.
      if (cached instanceof String)
      {
        resolved = Class.forName(decoded[i]);
        references[i] = resolved;
        return resolved;
      }
    }
    catch (Exception e)
    {
      // A failure, such as a class that cannot be found, surfaces as an unchecked exception
      // carrying only the original message text.
      throw new RuntimeException(e.toString());
    }
    resolved = (Class)cached;
    return resolved;
  }
  
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try
    {
      // The initial target gathers every call argument into an Object[] and prepends lookup, site,
      // name and type to match dispatch's five parameters; explicitCastArguments then adapts the
      // Object return to the site's type so setTarget accepts it.
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
        .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    }
    catch (Exception e)
    {
      // Wraps a failure to build the initial target, adding the site name and type to the message.
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
        .append(type.toString()).toString(), e);
    }
  }
  
  // The first character of the name selects the kind of member access.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
  {
    // Only the first character of name is read; which member is used comes from the key.
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try
    {
      MethodHandle handle;
      // Four kinds select field access; every other kind selects a method.
      if (kind != '\u00fc' && kind != 'M' && kind != '\u00f3' && kind != 'L')
      {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // Among methods, one kind means virtual, one means static, and any other kind gets a
        // special invocation with the owner as the caller class.
        if (kind == '\u00e1') {
          handle = lookup.findVirtual(owner, memberName, methodType);
        } else if (kind == '\u00ca') {
          handle = lookup.findStatic(owner, memberName, methodType);
        } else {
          handle = lookup.findSpecial(owner, memberName, methodType, owner);
        }
      }
      else
      {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        // Field kinds map, in order, to instance getter, instance setter, static getter and static
        // setter.
        if (kind == '\u00fc') {
          handle = lookup.findGetter(owner, memberName, fieldType);
        } else if (kind == 'M') {
          handle = lookup.findSetter(owner, memberName, fieldType);
        } else if (kind == '\u00f3') {
          handle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, memberName, fieldType);
        }
      }
      // The site passes the key as its final argument but the member does not take it, so an
      // ignored long parameter is inserted at that position; the handle's type then lines up with
      // the site type for the cast in dispatch.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    }
    catch (Exception e)
    {
      // The message names the exception class and the member resolved before the failure, or a
      // null marker when resolution itself failed.
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ")
        .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
        .append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }
  
  // Decodes the entry whose index sits in the key's top bits and caches the result.
  private static int decodeEntry(long key)
  {
    // The top 18 bits index the entry arrays, so a key must carry an index below 5 there.
    int i = (int)(key >>> 46);
    // Returns early when the entry is already decoded or already resolved to a Class, Method or
    // Field, since there is nothing left to decode.
    if (decoded[i] != null) {
      return i;
    }
    if (!(references[i] instanceof String)) {
      return i;
    }
    // Six bits starting at bit 42 pick an offset from the table below; for example j = 0 gives 58
    // and j = 1 gives 4.
    int j = (int)(key >>> 42 & 0x3F);
    
    int k = 0;
    switch (j)
    {
    case 0: 
      k = 58;
      break;
    case 1: 
      k = 4;
      break;
    case 2: 
      k = 16;
      break;
    case 3: 
      k = 26;
      break;
    case 4: 
      k = 59;
      break;
    case 5: 
      k = 29;
      break;
    case 6: 
      k = 17;
      break;
    case 7: 
      k = 42;
      break;
    case 8: 
      k = 57;
      break;
    case 9: 
      k = 25;
      break;
    case 10: 
      k = 44;
      break;
    case 11: 
      k = 33;
      break;
    case 12: 
      k = 34;
      break;
    case 13: 
      k = 21;
      break;
    case 14: 
      k = 10;
      break;
    case 15: 
      k = 51;
      break;
    case 16: 
      k = 15;
      break;
    case 17: 
      k = 9;
      break;
    case 18: 
      k = 6;
      break;
    case 19: 
      k = 14;
      break;
    case 20: 
      k = 3;
      break;
    case 21: 
      k = 13;
      break;
    case 22: 
      k = 0;
      break;
    case 23: 
      k = 62;
      break;
    case 24: 
      k = 2;
      break;
    case 25: 
      k = 18;
      break;
    case 26: 
      k = 35;
      break;
    case 27: 
      k = 48;
      break;
    case 28: 
      k = 39;
      break;
    case 29: 
      k = 43;
      break;
    case 30: 
      k = 37;
      break;
    case 31: 
      k = 55;
      break;
    case 32: 
      k = 40;
      break;
    case 33: 
      k = 23;
      break;
    case 34: 
      k = 32;
      break;
    case 35: 
      k = 7;
      break;
    case 36: 
      k = 41;
      break;
    case 37: 
      k = 30;
      break;
    case 38: 
      k = 8;
      break;
    case 39: 
      k = 56;
      break;
    case 40: 
      k = 27;
      break;
    case 41: 
      k = 1;
      break;
    case 42: 
      k = 24;
      break;
    case 43: 
      k = 60;
      break;
    case 44: 
      k = 11;
      break;
    case 45: 
      k = 63;
      break;
    case 46: 
      k = 5;
      break;
    case 47: 
      k = 53;
      break;
    case 48: 
      k = 22;
      break;
    case 49: 
      k = 52;
      break;
    case 50: 
      k = 31;
      break;
    case 51: 
      k = 54;
      break;
    case 52: 
      k = 45;
      break;
    case 53: 
      k = 28;
      break;
    case 54: 
      k = 61;
      break;
    case 55: 
      k = 38;
      break;
    case 56: 
      k = 12;
      break;
    case 57: 
      k = 50;
      break;
    case 58: 
      k = 36;
      break;
    case 59: 
      k = 46;
      break;
    case 60: 
      k = 49;
      break;
    case 61: 
      k = 47;
      break;
    case 62: 
      k = 20;
      break;
    default: 
      k = 19;
    }
    int m = k;
    
    // The low 42 bits hold six 7-bit fields, read most significant first: field 0 is bits 35 to 41
    // and field 5 is bits 0 to 6.
    int n = 6;
    int[] shifts = new int[6];
    for (int i1 = 0; i1 < n; i1++)
    {
      int i2 = 7 * (n - 1 - i1);
      int i3 = (int)(key >>> i2 & 0x7F);
      
      // Subtracting the offset modulo 128 gives each XOR value; with offset 58, a field of 60
      // gives 2 and a field of 10 gives 10 - 58 + 128 = 80.
      i3 -= m;
      if (i3 < 0) {
        i3 += 128;
      }
      shifts[i1] = i3;
    }
    char[] chars = ((String)references[i]).toCharArray();
    for (int i4 = 0; i4 < chars.length; i4++)
    {
      // The six XOR values repeat every six characters, so character 7 uses shifts[1].
      int i5 = shifts[(i4 % shifts.length)];
      // A zero value stops decoding and leaves the remaining characters as stored.
      if (i5 == 0) {
        break;
      }
      chars[i4] = ((char)(chars[i4] ^ i5));
    }
    // Stored before returning so the null check above returns early on later calls.
    decoded[i] = new String(chars);
    
    return i;
  }
  
  @Override
  public void onEvent(Linker2 event) {}
  
  public DualLabelPanel(String titleText, String subtitleText)
  {
    // The hierarchy node is named from the first string call site and then disabled; the int
    // argument differs per site, while all three sites share the same key.
    getHierarchy().setName(hierarchyNameSite(6529, 301895860917780L));
    getHierarchy().setEnabled(false);
    
    // Title and subtitle differ in scale, colour and the boolean flag, and both pass 6.0 as the
    // last argument.
    this.title = new TextBlock(titleText, 1.0D, new Color(209, 209, 209), true, 6.0D);
    this.subtitle = new TextBlock(subtitleText, 0.9D, new Color(140, 140, 140, 255), false, 6.0D);
    this.topBar = new ColoredLabel(topBarTextSite(6530, 301895860917780L));
    this.bottomBar = new StyledLabel(bottomBarTextSite(6531, 301895860917780L), Color.BLACK);
    // These initial bar sizes are replaced on every step call.
    this.topBar.setPreferredWidth(20.0D);
    this.topBar.setPreferredHeight(20.0D);
    this.topBar.setHoverEnabled(true);
    this.topBar.setHoverColor(Color.RED);
    this.bottomBar.setPreferredWidth(20.0D);
    this.bottomBar.setPreferredHeight(20.0D);
    this.bottomBar.setHoverEnabled(true);
    this.bottomBar.setHoverColor(Color.RED);
    
    setPreferredWidth(120.0D);
    this.title.setMultiline(true);
    this.title.setPreferredWidth(120.0D);
    this.subtitle.setMultiline(true);
    this.subtitle.setPreferredWidth(120.0D);
    this.subtitle.setPreferredHeight(0.0D);
    
    addChildren(new Widget4[] { this.title, this.subtitle, this.topBar, this.bottomBar });
    layout();
  }
  
  public void setTitle(String text)
  {
    this.title.setText(text);
  }
  
  public void setSubtitle(String text)
  {
    this.subtitle.setText(text);
  }
  
  @Override
  public double getPreferredHeight()
  {
    // Padding is 16, or 12 when the subtitle text is empty; for a title 30 high, the result is 30
    // plus subtitle.getPaddedWidth() plus 16 or 12.
    double d = 16.0D;
    if (this.subtitle.getText().equals("")) {
      d = 12.0D;
    }
    return this.title.getHeight() + this.subtitle.getPaddedWidth() + d;
  }
  
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method[] methods = owner.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Method method = methods[i];
      // Requires the exact name and an identical return Class, then the same count and an
      // identical Class for each parameter, so subtypes or boxed types never match; the first
      // match in getDeclaredMethods order wins, and null means none.
      if ((method.getName().equals(name)) && (method.getReturnType() == returnType))
      {
        Class[] types = method.getParameterTypes();
        if (types.length == paramCount)
        {
          // j stays 1 only when every parameter type is identical.
          int j = 1;
          for (int k = 0; k < paramCount; k++) {
            if (types[k] != paramTypes[k])
            {
              j = 0;
              break;
            }
          }
          if (j != 0) {
            return method;
          }
        }
      }
    }
    return null;
  }
  
  private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    // Checks the class itself, then each directly implemented interface depth-first through its
    // own superinterfaces; superclasses are not searched here.
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++)
      {
        Method inherited = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
        if (inherited != null) {
          return inherited;
        }
      }
    }
    return null;
  }
  
  @Override
  public void paint() {}
  
  private static GameException passException(GameException exception)
  {
    return exception;
  }
  
  public ColoredLabel getTopBar()
  {
    return this.topBar;
  }
  
  private static Method resolveMethod(long key)
  {
    int i = decodeEntry(key);
    Object cached = references[i];
    // A string slot means this entry is unresolved; otherwise the cached Method is returned at the
    // end.
    if ((cached instanceof String))
    {
      String str = decoded[i];
      // Parts are separated by char 8: first the owner's class key written in base 36, then the
      // method name, then the type keys.
      int j = str.indexOf(8);
      Class owner = resolveClass(Long.parseLong(str.substring(0, j), 36));
      
      int k = str.indexOf(8, j + 1);
      String name = str.substring(j + 1, k);
      
      // Counts the type entries after the name; the last one is the return type.
      int count = -1;
      int m = k;
      do
      {
        count++;
        m++;
      } while ((m = str.indexOf(8, m)) > -1);
      // Example: after the name, three entries A, B and R, each ending in char 8, give count 3 and
      // paramCount 2, with parameters A and B and return type R; each type entry therefore needs a
      // trailing separator.
      int paramCount = count - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      int start = k + 1;
      for (int i2 = 0; i2 < count; i2++)
      {
        int end = str.indexOf(8, start);
        // Each type key is itself resolved through resolveClass, so it is decoded and cached like
        // any other entry; returnType ends up holding the last one.
        returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));
        if (i2 < paramCount) {
          paramTypes[i2] = returnType;
        }
        start = end + 1;
      }
      // The first pass walks the owner and its superclasses for a declared method and stops at
      // java.lang.Object.
      Class current = owner;
      for (;;)
      {
        Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
        if (method != null)
        {
          references[i] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        // A null superclass, as with an interface owner, ends the pass after resolving the class
        // behind a fixed key.
        if ((current = current.getSuperclass()) == null)
        {
          resolveClass(247769830621572L);
          break;
        }
      }
      // The second pass checks the interfaces of each class in the same chain, so methods declared
      // in classes win over interface methods.
      Class searched = owner;
      for (;;)
      {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null) {
          for (int i2 = 0; i2 < interfaces.length; i2++)
          {
            Method inherited = findMethod(interfaces[i2], name, returnType, paramCount, paramTypes);
            if (inherited != null)
            {
              references[i] = inherited;
              return inherited;
            }
          }
        }
        if (searched.getName().equals("java.lang.Object")) {
          break;
        }
        // When the chain runs out, the search continues from the class behind the fixed key until
        // it reaches java.lang.Object.
        if ((searched = searched.getSuperclass()) == null) {
          searched = resolveClass(247769830621572L);
        }
      }
      // Getting here means neither pass matched; the message lists the owner, return type, name
      // and parameter types.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      for (int i2 = 0; i2 < paramCount; i2++)
      {
        buffer.append(paramTypes[i2].getName());
        if (i2 + 1 < paramCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method)cached;
  }
  
  @Override
  public double getPreferredWidth()
  {
    return 120.0D;
  }
  
  @Override
  public void step()
  {
    try
    {
      // Placement is recomputed each step: the title sits 3 below the panel's top and the subtitle
      // 2 below the title's bottom.
      this.title.setY(getY() + 3.0D);
      this.subtitle.setY(this.title.getY() + this.title.getHeight() + 2.0D);
      
      // The top bar is resized, dimmed and recoloured each step, then pinned to the panel's bottom
      // edge; its x is left unchanged.
      this.topBar.setPreferredHeight(12.0D);
      this.topBar.setPreferredWidth(40.0D);
      this.topBar.setOpacity(0.7D);
      this.topBar.setColor(new Color(90, 90, 90, 255));
      this.topBar.setY(getY() + getHeight() - this.topBar.getHeight());
      
      this.bottomBar.setPreferredHeight(12.0D);
      this.bottomBar.setPreferredWidth(32.0D);
      // The bottom bar sits 6 in from the right and 2 up from the bottom; with y 100, height 50
      // and bar height 12, its y becomes 136.
      this.bottomBar.setX(getX() + getWidth() - this.bottomBar.getWidth() - 6.0D);
      this.bottomBar.setY(getY() + getHeight() - this.bottomBar.getHeight() - 2.0D);
      // The shadow is reapplied only when the accent colour differs from the current shadow
      // colour, so an unchanged accent costs one comparison per step.
      if (!this.bottomBar.getShadowColor().equals(ModuleOverlay.instance.getAccentColor())) {
        this.bottomBar.withShadow(ModuleOverlay.instance.getAccentColor(), ModuleOverlay.instance.getAccentColor().brighter());
      }
    }
    catch (GameException exception)
    {
      // Passes the exception on unchanged.
      throw passException(exception);
    }
  }
  
  private static Field findDeclaredField(Class owner, String name, Class fieldType)
  {
    Field[] fields = owner.getDeclaredFields();
    for (int i = 0; i < fields.length; i++)
    {
      Field field = fields[i];
      // Requires the exact name and an identical type; the first declared match wins.
      if ((field.getName().equals(name)) && (field.getType() == fieldType)) {
        return field;
      }
    }
    return null;
  }
  
  private static Field findField(Class owner, String name, Class fieldType)
  {
    Field field = findDeclaredField(owner, name, fieldType);
    if (field != null) {
      return field;
    }
    // Interfaces are searched recursively, and superclasses are left to resolveField.
    Class[] interfaces = owner.getInterfaces();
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
  
  @Override
  public void initContent() {}
  
  private static Field resolveField(long key)
  {
    int i = decodeEntry(key);
    Object cached = references[i];
    if ((cached instanceof String))
    {
      // Field entries have three parts separated by char 8: owner key, name and type key; the type
      // key runs to the end of the string with no trailing separator.
      String str = decoded[i];
      int j = str.indexOf(8);
      Class owner = resolveClass(Long.parseLong(str.substring(0, j), 36));
      
      int k = str.indexOf(8, j + 1);
      String name = str.substring(j + 1, k);
      
      Class fieldType = resolveClass(Long.parseLong(str.substring(k + 1), 36));
      
      Class current = owner;
      for (;;)
      {
        // At each class in the chain, declared fields are checked before that class's interfaces,
        // so a match lower in the hierarchy wins.
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null)
        {
          references[i] = field;
          return field;
        }
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null) {
          for (int n = 0; n < interfaces.length; n++)
          {
            Field inherited = findField(interfaces[n], name, fieldType);
            if (inherited != null)
            {
              references[i] = inherited;
              return inherited;
            }
          }
        }
        // The search ends with an exception once java.lang.Object has been checked without a
        // match.
        if (current.getName().equals("java.lang.Object"))
        {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
          throw new RuntimeException(buffer.toString());
        }
        current = current.getSuperclass();
        // A null superclass, as with an interface, continues the walk from the class behind a
        // fixed key.
        if (current == null) {
          current = resolveClass(247769830621572L);
        }
      }
    }
    return (Field)cached;
  }
  
  /**
   * The unchecked cast lets T be inferred as an unchecked type at the call site, so any Throwable
   * leaves without being wrapped or declared; the return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
  
  /**
   * Links cell 0 on first use by running the bootstrap with site type (int, long) String, then
   * calls the current target with invokeExact, which needs exactly int and long arguments and the
   * String cast to match that type.
   */
  private static String hierarchyNameSite(int id, long key)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error)
      {
        // A linkage failure is stored in the cell, so every later call rethrows the same error
        // instead of retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      // Throwables from the target pass through unwrapped.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        // Cell 1 holds the bootstrap handle, looked up once as a static method of this class with
        // bootstrapType.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DualLabelPanel.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // A failed reflective lookup is turned into the matching LinkageError before it is stored.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType stringSiteType()
  {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  /**
   * Works like hierarchyNameSite but is cached in cell 2.
   */
  private static String topBarTextSite(int id, long key)
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Works like hierarchyNameSite but is cached in cell 3.
   */
  private static String bottomBarTextSite(int id, long key)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle dispatchHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        // Cell 4 holds the handle that bootstrap wraps as each site's initial target; its type
        // comes from dispatchType and must match dispatch's parameters.
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(DualLabelPanel.class, "", dispatchType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType dispatchType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
      Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Lazily linked call site targets and handles, one cell each.
  private static final class Linkage
  {
    /**
     * Cells 0, 2 and 3 hold the string call sites, cell 1 the bootstrap handle and cell 4 the
     * dispatch handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet keeps only the first Linkage stored in a cell, so threads racing to link the
      // same cell all get the winner's value or error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // A stored error is rethrown on each call, so a failed link never yields a value.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The arguments are lookup, name and type, so arguments[2] is the expected site type; the
        // result must be a CallSite whose target has exactly that type.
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
        // Errors pass through as they are; any other throwable from the bootstrap is wrapped in
        // BootstrapMethodError.
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The bootstrap must take at least two parameters with a Lookup first; its result then
        // goes through an identity handle of the class in arguments[2], which converts it to that
        // type or throws.
        if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is reused directly; otherwise the error type follows the exception:
      // illegal access, missing method, missing field, or IncompatibleClassChangeError for
      // anything else.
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
      // The cause is set to the original cause when there is one, and to the exception itself
      // otherwise.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // Uses the same unchecked rethrow as sneakyThrow.
      throw (T)thrown;
    }
  }
}

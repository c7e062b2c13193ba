/*
 * Draws a fixed 100-by-12 widget: a text label, then a small outlined box holding the number of
 * members in the current session's group. The widget is visible only when that group has more than
 * one member. The label and chart texts are fetched at construction through method-handle call
 * sites that are created lazily and stored in the four atomic cells of Linkage. A static group of
 * resolvers turns long keys into classes, fields and methods, caching each result in
 * resolvedCache. bootstrap builds call sites whose first call goes through dispatch, which
 * resolves the member and relinks the site so later calls go straight to it.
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

public class BadgeWidget extends Panel
{
   /**
    * title is never added as a child; the only use is in update, which clears its highlight flag.
    */
   private StyledLabel title = new StyledLabel("", 0.8, Defaults.accent, Defaults.background, 8.5, 8.5);
   /**
    * Returned by getAmount; nothing in this class assigns it again, so it stays 0.0.
    */
   double amount = 0.0D;
   /**
    * Produced once per instance by labelText, which goes through the call site stored in Linkage
    * cell 0.
    */
   String label = labelText(5308, 331100323784320L);
   Panel leftPanel;
   Panel rightPanel = new Panel(80.0D, 12.0D);
   /**
    * The text comes from chartText, which uses its own call site in Linkage cell 2, separate from
    * the label's.
    */
   private TextLabel4 chart = new TextLabel4(chartText(5309, 331100323784320L), 0.8D, false, 20.0D, 12.0D);
   /**
    * Set by init and read by update, both to draw the number and to choose the badge width.
    */
   int count = 0;

  @Override
  public void reload()
  {
    super.reload();
  }

  @Override
  public void onOpen()
  {
  }

  @Override
  public double getWidth() { return 100.0D; }

  @Override
  public void onClose()
  {
  }

  public BadgeWidget() {
    // The outer size is 100 by 12; the left panel is 26 wide and the right panel 80 wide, all 12
    // tall.
    super(100.0D, 12.0D);
    this.leftPanel = new Panel(26.0D, 12.0D);
    // All three backgrounds are hidden so only the text and the badge drawn in update show.
    setBackgroundVisible(false);
    this.rightPanel.setBackgroundVisible(false);
    this.leftPanel.setBackgroundVisible(false);
    this.leftPanel.getLayout().setCentered(true);

    // The listener gets this widget, so it can reach the widget's state when the chart fires.
    this.chart.setListener(new ChartListener(this));

    this.leftPanel.addChildren(new Widget4[] { this.chart });

    // Children are added right panel first, then left panel, in the order given in the array.
    addChildren(new Widget4[] { this.rightPanel, this.leftPanel });
  }

  @Override
  public double getAmount()
  {
    return this.amount;
  }

  public TextLabel4 getChart() {
    return this.chart;
  }

  @Override
  public void init() {
    try {
      // The count is taken once per init call, so it stays fixed until init runs again.
      this.count = Client.instance.getSession().getGroup().getMembers().size();
      // A group of 1 hides the widget and a group of 2 shows it; an empty group (count 0) also
      // hides it.
      setVisible(this.count > 1);
    } catch (GameException e) {
      // passThrough returns the same exception object, so the original GameException is rethrown
      // unchanged.
      throw passThrough(e);
    }
  }

  private static GameException passThrough(GameException e) {
    return e;
  }

  @Override
  public void onEvent(Linker2 event) {
  }

  @Override
  public void update() {
    this.title.setHighlighted(false);

    // The label is centred vertically: y + (height - textHeight) / 2, so a height of 12 and a text
    // height of 6 draw it at y + 3.
    TextRenderer3 r = getFont(0.7D);
    r.drawString(this.label, getX(), getY() + (getHeight() - r.getStringHeight(this.label)) / 2.0D, Defaults.text);

    // The box starts 3 units right of the label's end and 2 below the top, and is 7 high; it is 10
    // wide when count exceeds 99 (three or more digits), otherwise 7.
    BoundingBox2 b = new BoundingBox2(getX() + r.getStringWidth(this.label) + 3.0D, getY() + 2.0D, this.count > 99 ? 10 : 7, 7.0D);

    GlShapes.drawRect(b.getX(), b.getY(), b.getWidth(), b.getHeight(), Defaults.accent, false, 1.0F, 1.0F);

    String s = String.valueOf(this.count);
    // The number is centred in the box at boxX + boxWidth / 2 - textWidth / 2; a 7-wide box and a
    // 4-wide string place it at boxX + 1.5.
    r.drawString(s, b.getX() + b.getWidth() / 2.0D - r.getStringWidth(s) / 2.0D, getY() + 2.5D, Defaults.badgeText);
  }

  /**
   * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Field or
   * Method; both arrays are indexed by key >>> 46, so that value must be below 5.
   */
  private static final Object[] resolvedCache = new Object[5];
  /**
   * Holds the decoded descriptor for each slot; a non-null entry means decodeIndex has already run
   * for that slot.
   */
  private static final String[] resolvedNames = new String[5];

  static {
    // The table must be filled before any resolver runs, because every resolver reads these slots.
    initTable();
  }

  /**
   * Slot 1 starts out holding a Class rather than a String, so resolveClass returns int.class for
   * it without calling Class.forName.
   */
  private static void initTable() {
    Object[] cache = resolvedCache;
    cache[0] = "";
    cache[1] = int.class;
    resolvedNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * The descriptor has three parts split by '\b': the owner-class key in base 36, the field name,
   * and the field-type key in base 36. The owner is searched first by its declared fields, then
   * through its interfaces, then up the superclass chain; a match is cached in the slot so later
   * calls return at once.
   */
  private static Field resolveField(long key) {
    int index = decodeIndex(key);
    Object cached = resolvedCache[index];
    if ((cached instanceof String)) {
      String spec = resolvedNames[index];
      int sep = spec.indexOf('\b');
      Class ownerCls = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
      sep++;
      int sepIdx = spec.indexOf('\b', sep);
      String name = spec.substring(sep, sepIdx);
      sep = sepIdx + 1;
      Class fieldType = resolveClass(Long.parseLong(spec.substring(sep), 36));
      Class c = ownerCls;
      while (true) {
        Field f = findDeclaredField(c, name, fieldType);
        if (f != null) {
          resolvedCache[index] = f;
          return f;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field f_ = findField(interfaces[i], name, fieldType);
            if (f_ != null) {
              resolvedCache[index] = f_;
              return f_;
            }
          }
        }
        // The check follows the lookup, so the fields of java.lang.Object are also searched before
        // the exception is thrown.
        if (c.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(ownerCls.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
          throw new RuntimeException(sb.toString());
        }
        c = c.getSuperclass();
        // A null superclass is replaced by the class resolved from a fixed key, so the walk
        // continues instead of failing on null.
        if (c == null)
          c = resolveClass(280522635479560L);
      }
    }
    return (Field)cached;
  }

  private static Field findDeclaredField(Class c, String name, Class fieldType)
  {
    Field[] fields = c.getDeclaredFields();
    for (Field f : fields) {
      // The type must match exactly with ==; a field whose type is a subtype or supertype of the
      // requested one does not count.
      if ((f.getName().equals(name)) && (f.getType() == fieldType)) {
        return f;
      }
    }
    return null;
  }

  /**
   * The descriptor is owner key, name, then type keys, each type key followed by '\b'; the last is
   * the return type and the rest are parameters. With owner\bname\bA\bB\bR\b, the do-while finds
   * three separators after the name, so count is 3 and parmsL is 2: A and B become parameters and
   * R the return type.
   */
  private static Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object cached = resolvedCache[index];
    if ((cached instanceof String)) {
      String spec = resolvedNames[index];
      int sep = spec.indexOf('\b');
      Class ownerCls = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
      sep++;
      int sepIdx = spec.indexOf('\b', sep);
      String name = spec.substring(sep, sepIdx);
      int count = -1;
      int from = sepIdx;
      do {
        count++;
        from++; } while ((from = spec.indexOf('\b', from)) > -1);
      int parmsL = count - 1;
      Class parmsTypes = null;
      Class[] parms = new Class[parmsL];
      sep = sepIdx + 1;
      for (int i = 0; i < count; i++) {
        sepIdx = spec.indexOf('\b', sep);
        parmsTypes = resolveClass(Long.parseLong(spec.substring(sep, sepIdx), 36));
        if (i < parmsL) {
          parms[i] = parmsTypes;
        }
        sep = sepIdx + 1;
      }
      // First pass: declared methods up the superclass chain. A second pass then searches the
      // interfaces of each class in that chain.
      Class c = ownerCls;
      while (true) {
        Method m = findDeclaredMethod(c, name, parmsTypes, parmsL, parms);
        if (m != null) {
          resolvedCache[index] = m;
          return m;
        }
        if (c.getName().equals("java.lang.Object")) {
          break;
        }
        c = c.getSuperclass();
        if (c == null) {
          resolveClass(280522635479560L);
          break;
        }
      }
      c = ownerCls;
      while (true) {
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method m = findMethod(interfaces[i], name, parmsTypes, parmsL, parms);
            if (m != null) {
              resolvedCache[index] = m;
              return m;
            }
          }
        }
        if (c.getName().equals("java.lang.Object")) {
          break;
        }
        c = c.getSuperclass();
        if (c == null)
          c = resolveClass(280522635479560L);
      }
      StringBuffer sb = new StringBuffer();
      // The message lists owner, return type, name and parameter types, which is enough to tell
      // which overload was missing.
      sb.append("NoSuchMethodException in ").append(ownerCls.getName()).append(' ').append(parmsTypes.getName()).append(' ').append(name).append('(');
      for (int i1 = 0; i1 < parmsL; ) {
        sb.append(parms[i1].getName());
        i1++; if (i1 < parmsL)
          sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)cached;
  }

  /**
   * parmsTypes carries the return type here; a method matches only if its name, its exact return
   * type and its exact parameter list all match.
   */
  private static Method findDeclaredMethod(Class c, String name, Class parmsTypes, int parmsL, Class[] parms)
  {
    Method[] methods = c.getDeclaredMethods();
    for (Method m : methods) {
      if ((m.getName().equals(name)) && (m.getReturnType() == parmsTypes))
      {
        Class[] types = m.getParameterTypes();
        if (types.length == parmsL) {
          int i = 0;
          for (; i < parmsL; i++) {
            if (types[i] != parms[i])
              break;
          }
          if (i == parmsL)
            return m;
        }
      }
    }
    return null;
  }

  /**
   * The search is depth first: the interface's own methods, then each superinterface in
   * declaration order.
   */
  private static Method findMethod(Class c, String name, Class parmsTypes, int parmsL, Class[] parms) {
    Method m = findDeclaredMethod(c, name, parmsTypes, parmsL, parms);
    if (m != null) {
      return m;
    }
    Class[] interfaces = c.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method m_ = findMethod(interfaces[i], name, parmsTypes, parmsL, parms);
        if (m_ != null) {
          return m_;
        }
      }
    }
    return null;
  }

  private static Field findField(Class c, String name, Class fieldType) {
    Field f = findDeclaredField(c, name, fieldType);
    if (f != null) {
      return f;
    }
    Class[] interfaces = c.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Field f_ = findField(interfaces[i], name, fieldType);
        if (f_ != null) {
          return f_;
        }
      }
    }
    return null;
  }

  /**
   * A String in the slot means the class is not yet loaded; Class.forName uses the decoded name
   * and the Class replaces the String. Failures are rethrown with the exception's text only,
   * without the cause attached.
   */
  private static Class resolveClass(long key) {
    int index = decodeIndex(key);
    Object cached = resolvedCache[index];
    Class cls;
    try {
      if ((cached instanceof String)) {
        cls = Class.forName(resolvedNames[index]);
        resolvedCache[index] = cls;
        return cls;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    cls = (Class)cached;
    return cls;
  }

  // The first character of the call site name selects the member kind:
  // '\u00f0' getter, '\u00d0' setter, 'F' static getter, 'N' static setter,
  // 'u' virtual method, 'r' static method, anything else a special method.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      // The four field kinds resolve a Field; every other first character resolves a Method.
      if (kind != '\u00f0' && kind != '\u00d0' && kind != 'F' && kind != 'N') {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String memberName = method.getName();
        // The handle type is built from the reflected signature, so the lookup matches exactly the
        // overload that resolveMethod selected.
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'u') {
          handle = lookup.findVirtual(owner, memberName, methodType);
        } else if (kind == 'r') {
          handle = lookup.findStatic(owner, memberName, methodType);
        } else {
          // findSpecial is given the owner as the special caller, so the call binds to that
          // class's own implementation without virtual dispatch.
          handle = lookup.findSpecial(owner, memberName, methodType, owner);
        }
      } else {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        if (kind == '\u00f0') {
          handle = lookup.findGetter(owner, memberName, fieldType);
        } else if (kind == '\u00d0') {
          handle = lookup.findSetter(owner, memberName, fieldType);
        } else if (kind == 'F') {
          handle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, memberName, fieldType);
        }
      }
      // The trailing long argument is the lookup key and is not passed on.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message names the member when one was resolved, or " null " when resolution itself
      // failed.
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ")
          .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
          .append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  // Resolves the member on first use, relinks the site to it and performs the call.
  private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      // The key travels as the last argument and must arrive boxed as a Long, because asCollector
      // packs every argument as an Object.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
      // Relinking with a handle cast to the site's type means later calls through the site skip
      // dispatch and resolution entirely.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // This first call still goes through the spreader with all arguments, including the key,
      // which the handle drops.
      return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * lookup, site, name and type are bound in front of dispatch, and asCollector packs the call's
   * own arguments into the Object[]. explicitCastArguments adapts dispatch's Object return to the
   * site's declared type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  /**
   * The unchecked cast is erased, so any Throwable, checked or not, is rethrown as is; the
   * RuntimeException return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Decodes the descriptor stored at the key's index once and caches it.
  private static int decodeIndex(long key)
  {
    // The slot index is the top 18 bits of the key.
    int newIndex = (int)(key >>> 46);
    if (resolvedNames[newIndex] != null) {
      return newIndex;
    }

    Object cached = resolvedCache[newIndex];
    if ((cached instanceof String)) {
      String name = (String)cached;
      // Bits 42 to 47 select one of 64 base values from the table that follows.
      int mode = (int)(key >>> 42 & 0x3F);
      int base;
      switch (mode) { case 0:
        base = 3; break;
      case 1:
        base = 33; break;
      case 2:
        base = 15; break;
      case 3:
        base = 19; break;
      case 4:
        base = 21; break;
      case 5:
        base = 47; break;
      case 6:
        base = 8; break;
      case 7:
        base = 51; break;
      case 8:
        base = 4; break;
      case 9:
        base = 60; break;
      case 10:
        base = 12; break;
      case 11:
        base = 54; break;
      case 12:
        base = 44; break;
      case 13:
        base = 6; break;
      case 14:
        base = 42; break;
      case 15:
        base = 36; break;
      case 16:
        base = 62; break;
      case 17:
        base = 58; break;
      case 18:
        base = 7; break;
      case 19:
        base = 40; break;
      case 20:
        base = 28; break;
      case 21:
        base = 53; break;
      case 22:
        base = 14; break;
      case 23:
        base = 43; break;
      case 24:
        base = 34; break;
      case 25:
        base = 11; break;
      case 26:
        base = 38; break;
      case 27:
        base = 1; break;
      case 28:
        base = 29; break;
      case 29:
        base = 52; break;
      case 30:
        base = 13; break;
      case 31:
        base = 57; break;
      case 32:
        base = 61; break;
      case 33:
        base = 16; break;
      case 34:
        base = 22; break;
      case 35:
        base = 59; break;
      case 36:
        base = 49; break;
      case 37:
        base = 17; break;
      case 38:
        base = 20; break;
      case 39:
        base = 18; break;
      case 40:
        base = 23; break;
      case 41:
        base = 50; break;
      case 42:
        base = 55; break;
      case 43:
        base = 32; break;
      case 44:
        base = 45; break;
      case 45:
        base = 5; break;
      case 46:
        base = 31; break;
      case 47:
        base = 48; break;
      case 48:
        base = 24; break;
      case 49:
        base = 37; break;
      case 50:
        base = 25; break;
      case 51:
        base = 63; break;
      case 52:
        base = 46; break;
      case 53:
        base = 2; break;
      case 54:
        base = 39; break;
      case 55:
        base = 56; break;
      case 56:
        base = 9; break;
      case 57:
        base = 26; break;
      case 58:
        base = 0; break;
      case 59:
        base = 10; break;
      case 60:
        base = 41; break;
      case 61:
        base = 30; break;
      case 62:
        base = 27; break;
      default:
        base = 35; break; } int[] byteSeq = new int[6];
      for (int i = 0; i < byteSeq.length; i++) {
        // Six 7-bit groups are taken from bits 0 to 41, most significant first, and each is
        // reduced by the base, wrapping modulo 128; a group of 5 with base 12 gives -7, which
        // becomes 121.
        int n = (int)(key >>> 7 * (5 - i) & 127L) - base;
        if (n < 0) {
          n += 128;
        }
        byteSeq[i] = n;
      }

      char[] b = name.toCharArray();
      // Each character is XORed with the six values in turn; the first zero value stops the loop
      // and leaves the rest of the string unchanged.
      for (int i = 0; i < b.length; i++) {
        int n = byteSeq[(i % byteSeq.length)];
        if (n == 0) {
          break;
        }
        b[i] = ((char)(b[i] ^ n));
      }
      name = new String(b);
      // Storing the result makes every later call for this slot return at the early check above.
      resolvedNames[newIndex] = name;
    }
    return newIndex;
  }

  /**
   * The call site in cell 0 is created on first use; the invocation must match (int, long)String
   * exactly or invokeExact throws.
   */
  private static String labelText(int id, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Linkage.site checks that the bootstrap returned a CallSite whose type equals
        // textSiteType.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
      } catch (LinkageError error) {
        // A failed link is stored, so every later call rethrows the same error instead of
        // retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      // pass rethrows the throwable unchanged, whether it is checked or unchecked.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * The bootstrap handle is looked up once and kept in cell 1.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BadgeWidget.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflection failures are turned into the matching LinkageError so the cell can store
        // them.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * This type has to match the invokeExact calls in labelText and chartText, and it is checked
   * against the site's type in Linkage.site.
   */
  private static MethodType textSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String chartText(int id, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * The dispatch handle is kept in cell 3 and its type is dispatchType, the same signature that
   * bootstrap binds its first four arguments into.
   */
  private static MethodHandle dispatchHandle() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BadgeWidget.class, "", dispatchType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType dispatchType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
        Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Each cell holds either a value or the LinkageError that replaced it: cell 0 the label site, 1
   * the bootstrap handle, 2 the chart site, 3 the dispatch handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first value stored; under a race the loser's value is dropped and
      // the winner's is returned.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A stored error is thrown again on every call, so a failed link fails the same way each
        // time.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[2] is the MethodType, so the returned site's target must have exactly that
        // type.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors pass through as they are; any other throwable is wrapped in a
        // BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || 
          (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // identity on arguments[2], taken as a Class, checks and casts the bootstrap result to
        // that type.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as it is.
      Object result = thrown.getCause();
      if ((result instanceof LinkageError)) {
        return (LinkageError)result;
      }
      // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
      // NoSuchMethodError and NoSuchFieldException to NoSuchFieldError; any other type gives
      // IncompatibleClassChangeError. The cause is the original's cause if it has one, otherwise
      // the original itself.
      result = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        result = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        result = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        result = new NoSuchFieldError(thrown.getMessage());
      }
      ((LinkageError)result).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return (LinkageError)result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The same erased-cast rethrow as sneakyThrow, so callers can write throw
      // Linkage.pass(thrown).
      throw (T) thrown;
    }
  }
}

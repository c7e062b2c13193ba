/*
 * Draws a colored text label whose title may be cut to a fitted length and finished with a display
 * name, then rebuilds the label string from the title and an optional caption. The text data
 * (title, display name, weight, limit, enabled flag) lives in an IndyLinker, while color, wrap and
 * caption stay on the label; draw, measureText and measureWidth pick their Painter the same way,
 * from the enabled flag and the limit. The static part resolves classes, fields and methods from
 * packed long keys and caches each result in place of its String entry in the shared constants
 * array. Call sites built by bootstrapSite resolve their target on the first call and then rebind
 * to it, and CallLinkage caches each lazily linked handle or its failure.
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

public class TextLabel8
  extends Widget4
{
  /**
   * Parallel to decoded: each slot holds a String until it is replaced by the resolved Class,
   * Field or Method, so an entry that is not a String is already final.
   */
  private static final Object[] constants;
  /**
   * Decoded text per slot, filled on first use; a non-null entry makes decodeSlot return at once.
   */
  private static final String[] decoded;
  
  // Decodes the entry packed into the key once and returns its slot index.
  private static int decodeSlot(long key)
  {
    // The top 18 bits of the key select the slot, the 6 bits below them pick a shift from the
    // switch, and the low 42 bits hold six 7-bit mask groups.
    int i = (int)(key >>> 46);
    if (decoded[i] != null) {
      return i;
    }
    Object encoded = constants[i];
    // An entry already resolved to a Class, Field or Method needs no decoding.
    if (!(encoded instanceof String)) {
      return i;
    }
    int j = 0;
    switch ((int)(key >>> 42 & 0x3F))
    {
    case 0: 
      j = 18;
      break;
    case 1: 
      j = 19;
      break;
    case 2: 
      j = 40;
      break;
    case 3: 
      j = 56;
      break;
    case 4: 
      j = 6;
      break;
    case 5: 
      j = 28;
      break;
    case 6: 
      j = 13;
      break;
    case 7: 
      j = 31;
      break;
    case 8: 
      j = 24;
      break;
    case 9: 
      j = 15;
      break;
    case 10: 
      j = 4;
      break;
    case 11: 
      j = 5;
      break;
    case 12: 
      j = 52;
      break;
    case 13: 
      j = 3;
      break;
    case 14: 
      j = 7;
      break;
    case 15: 
      j = 54;
      break;
    case 16: 
      j = 1;
      break;
    case 17: 
      j = 38;
      break;
    case 18: 
      j = 46;
      break;
    case 19: 
      j = 10;
      break;
    case 20: 
      j = 25;
      break;
    case 21: 
      j = 39;
      break;
    case 22: 
      j = 21;
      break;
    case 23: 
      j = 37;
      break;
    case 24: 
      j = 2;
      break;
    case 25: 
      j = 42;
      break;
    case 26: 
      j = 20;
      break;
    case 27: 
      j = 9;
      break;
    case 28: 
      j = 41;
      break;
    case 29: 
      j = 48;
      break;
    case 30: 
      j = 43;
      break;
    case 31: 
      j = 32;
      break;
    case 32: 
      j = 58;
      break;
    case 33: 
      j = 44;
      break;
    case 34: 
      j = 45;
      break;
    case 35: 
      j = 27;
      break;
    case 36: 
      j = 59;
      break;
    case 37: 
      j = 26;
      break;
    case 38: 
      j = 49;
      break;
    case 39: 
      j = 51;
      break;
    case 40: 
      j = 62;
      break;
    case 41: 
      j = 8;
      break;
    case 42: 
      j = 14;
      break;
    case 43: 
      j = 60;
      break;
    case 44: 
      j = 36;
      break;
    case 45: 
      j = 11;
      break;
    case 46: 
      j = 53;
      break;
    case 47: 
      j = 55;
      break;
    case 48: 
      j = 47;
      break;
    case 49: 
      j = 0;
      break;
    case 50: 
      j = 12;
      break;
    case 51: 
      j = 50;
      break;
    case 52: 
      j = 29;
      break;
    case 53: 
      j = 34;
      break;
    case 54: 
      j = 63;
      break;
    case 55: 
      j = 30;
      break;
    case 56: 
      j = 35;
      break;
    case 57: 
      j = 61;
      break;
    case 58: 
      j = 16;
      break;
    case 59: 
      j = 17;
      break;
    case 60: 
      j = 23;
      break;
    case 61: 
      j = 33;
      break;
    case 62: 
      j = 57;
      break;
    default: 
      j = 22;
    }
    int shift = j;
    int[] mask = new int[6];
    for (int m = 0; m < mask.length; m++)
    {
      // Each 7-bit group, most significant first, minus the shift and wrapped into 0..127, becomes
      // one mask value; for example, a group of 5 with a shift of 18 gives 5 - 18 + 128 = 115.
      int n = (int)(key >>> 7 * (5 - m) & 0x7F) - shift;
      if (n < 0) {
        n += 128;
      }
      mask[m] = n;
    }
    char[] chars = ((String)encoded).toCharArray();
    // Characters are XORed with the mask values in turn, repeating every six characters; a mask
    // value of 0 stops the loop and leaves the remaining characters unchanged.
    for (int i1 = 0; i1 < chars.length; i1++)
    {
      int i2 = mask[(i1 % mask.length)];
      if (i2 == 0) {
        break;
      }
      chars[i1] = ((char)(chars[i1] ^ i2));
    }
    // Cached so later keys for the same slot skip the work; the String in constants stays for the
    // resolve methods to replace.
    decoded[i] = new String(chars);
    return i;
  }
  
  /**
   * Holds the title, display name, weight, limit and enabled flag; most accessors delegate to it,
   * so setContent changes all of them at once.
   */
  IndyLinker content;
  Color color;
  /**
   * Selects centered drawing in draw; separate from isWrapped, which reports content's enabled
   * flag.
   */
  boolean wrap;
  /**
   * Empty means no caption; draw compares it with equals, so it must not be null.
   */
  private String caption = "";
  private String tag;
  
  public void setWeight(double weight)
  {
    content.setWeight(weight);
  }
  
  /**
   * Delegates with wrap false and, through the next constructor, an empty caption.
   */
  public TextLabel8(java.lang.String title, java.lang.String displayName, double weight, double limit, Color color, boolean enabled)
  {
    this(title, displayName, weight, limit, color, enabled, false);
  }
  
  public TextLabel8(java.lang.String title, java.lang.String displayName, double weight, double limit, Color color, boolean enabled, boolean wrap)
  {
    this(title, displayName, "", weight, limit, color, enabled, wrap);
  }
  
  @Override
  public void onEvent(app.linkage.Event2 event) {}
  
  /**
   * Weight, limit and enabled go into a new IndyLinker rather than onto this label.
   */
  public TextLabel8(java.lang.String title, java.lang.String displayName, java.lang.String caption, double weight, double limit, Color color, boolean enabled, boolean wrap)
  {
    this.content = new IndyLinker(title, displayName, weight, limit, enabled);
    this.color = color;
    this.wrap = wrap;
    this.caption = caption;
  }
  
  public boolean isWrap()
  {
    return wrap;
  }
  
  /**
   * Returns the content's limit, the same value that selects the painter in draw and the measure
   * methods.
   */
  public double getPosition()
  {
    return content.getLimit();
  }
  
  public void setWrap(boolean wrap)
  {
    this.wrap = wrap;
  }
  
  public String getCaption()
  {
    return caption;
  }
  
  /**
   * Draws the fitted text at (x, y), then rewrites the label even when the fit is -1 and nothing
   * was drawn.
   */
  public void draw(double x, double y)
  {
    // Number of title characters that fit, or -1 when nothing is to be drawn.
    int fit = TextFitCache.instance.fitLength(content);
    try
    {
      if (fit != -1)
      {
        Painter painter;
        // Enabled content uses the first painter lookup, disabled content the second; both take
        // the limit.
        if (content.isEnabled()) {
          painter = rethrowUnwrapped(content.getLimit());
        } else {
          painter = rethrowUnwrapped2(content.getLimit());
        }
        String text;
        // The title is cut only when at least two characters are lost: for "Hello" (length 5), fit
        // 3 gives "Hel" plus the display name, while fit 4 draws "Hello" unchanged.
        if (fit < content.getTitle().length() - 1) {
          text = content.getTitle().substring(0, fit) + content.getDisplayName();
        } else {
          text = content.getTitle();
        }
        if (wrap) {
          painter.drawCenteredColoredText(text, x, y, this.color);
        } else {
          painter.drawColoredText(text, x, y, this.color);
        }
      }
      // Recomputed here because the label is built even when the drawing step was skipped.
      boolean truncated = fit < content.getTitle().length() - 1;
      boolean hasCaption = !caption.equals("");
      // Truncated with a caption gives the title, a linked separator string and the caption;
      // truncated without one gives the title; untruncated gives just the caption, or an empty
      // label.
      String prefix = truncated ? content.getTitle() : "";
      String suffix;
      if (!hasCaption) {
        suffix = "";
      } else if (truncated) {
        // The separator string comes from the lazily linked call site in bootstrapSite0, keyed by
        // these two constants.
        suffix = bootstrapSite0(1357, 339405870144849L) + caption;
      } else {
        suffix = caption;
      }
      setLabel(new StringBuilder().append(prefix).append(suffix).toString());
    }
    catch (GameException e)
    {
      // unwrapError returns the same exception, so it is rethrown unchanged.
      throw unwrapError(e);
    }
  }
  
  public IndyLinker getContent()
  {
    return content;
  }
  
  /**
   * Width of the fitted title prefix plus the display name, or 0 when the fit is -1; unlike draw,
   * the display name is appended even when the title is not cut, and the fit must not exceed the
   * title length.
   */
  public double measureText()
  {
    int i = TextFitCache.instance.fitLength(content);
    try
    {
      Painter painter;
      if (i == -1) {
        return 0.0D;
      }
      if (content.isEnabled()) {
        painter = rethrowUnwrapped(content.getLimit());
      } else {
        painter = rethrowUnwrapped2(content.getLimit());
      }
      double width = painter.getStringWidth(getRawText().substring(0, i) + getText());
      return width;
    }
    catch (GameException e)
    {
      throw unwrapError(e);
    }
  }
  
  public void setContent(IndyLinker content)
  {
    this.content = content;
  }
  
  public String getRawText()
  {
    return content.getTitle();
  }
  
  public String getText()
  {
    return content.getDisplayName();
  }
  
  public Color getColor()
  {
    return color;
  }
  
  /**
   * Reports content's enabled flag, which selects the painter, not the wrap field.
   */
  public boolean isWrapped()
  {
    return content.isEnabled();
  }
  
  public void setLimit(double limit)
  {
    content.setLimit(limit);
  }
  
  public void setWrapped(boolean wrapped)
  {
    content.setEnabled(wrapped);
  }
  
  /**
   * Sets the content's title, the text that fitting cuts.
   */
  public void setPrefix(java.lang.String title)
  {
    content.setTitle(title);
  }
  
  public void setDisplayName(java.lang.String displayName)
  {
    content.setDisplayName(displayName);
  }
  
  public void setCaption(java.lang.String caption)
  {
    this.caption = caption;
  }
  
  @Override
  public double getTextWidth()
  {
    return measureText();
  }
  
  @Override
  public double getContentWidth()
  {
    return measureWidth();
  }
  
  @Override
  public void onReset() {}
  
  @Override
  public void redraw()
  {
    // Redraws at the widget's stored position.
    draw(getPosX(), getPosY());
  }
  
  public double getHeight19()
  {
    return content.getWeight();
  }
  
  /**
   * Full width of the uncut title, with the painter chosen from the enabled flag and the limit as
   * in draw.
   */
  public double measureWidth()
  {
    double d = getPosition();
    try
    {
      if (isWrapped()) {
        return rethrowUnwrapped(d).getWidth(getRawText());
      }
    }
    catch (GameException e)
    {
      throw unwrapError(e);
    }
    return rethrowUnwrapped2(d).getWidth(getRawText());
  }
  
  @Override
  public void onUnload() {}
  
  @Override
  public void onLoad() {}
  
  public void setColor(Color color)
  {
    this.color = color;
  }
  
  /**
   * Loads the class named by the decoded slot on the first call and stores it in constants, so
   * later calls return the cached Class; a failure becomes a RuntimeException carrying only the
   * exception's text.
   */
  private static Class resolveClass(long key)
  {
    int slot = decodeSlot(key);
    Object cached = constants[slot];
    try
    {
      if ((cached instanceof String))
      {
        Class loaded = Class.forName(decoded[slot]);
        constants[slot] = loaded;
        return loaded;
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex.toString());
    }
    return (Class)cached;
  }
  
  private static Field resolveField(long key)
  {
    int slot = decodeSlot(key);
    Object cached = constants[slot];
    if ((cached instanceof String))
    {
      // The decoded entry is an owner class key in base 36, a backspace, the field name, a
      // backspace, and the field type key in base 36.
      String spec = decoded[slot];
      int j = spec.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(spec.substring(0, j), 36));
      int k;
      String name = spec.substring(j + 1, k = spec.indexOf('\b', j + 1));
      Class fieldType = resolveClass(Long.parseLong(spec.substring(k + 1), 36));
      Class current = owner;
      // For each class, the search checks its declared fields, then its interfaces depth-first,
      // then moves to its superclass; reaching java.lang.Object without a match throws.
      for (;;)
      {
        Field found = findField(current, name, fieldType);
        if (found != null)
        {
          constants[slot] = found;
          return found;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i1 = 0; i1 < interfaces.length; i1++)
          {
            Field inherited = findFieldInInterfaces(interfaces[i1], name, fieldType);
            if (inherited != null)
            {
              constants[slot] = inherited;
              return inherited;
            }
          }
        }
        if (current.getName().equals("java.lang.Object"))
        {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
          throw new RuntimeException(message.toString());
        }
        current = current.getSuperclass();
        // A null superclass, as for an interface owner, switches the walk to a class resolved from
        // a fixed key instead of failing on null.
        if (current == null) {
          current = resolveClass(228653758729756L);
        }
      }
    }
    return (Field)cached;
  }
  
  private static Method resolveMethod(long key)
  {
    int slot = decodeSlot(key);
    Object cached = constants[slot];
    if ((cached instanceof String))
    {
      // The decoded entry is the owner key, the name, then each type key followed by a backspace;
      // with keys P and R after the name, j becomes 2, giving one parameter P and return type R.
      String spec = decoded[slot];
      int m = spec.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(spec.substring(0, m), 36));
      int i;
      String name = spec.substring(m + 1, i = spec.indexOf('\b', m + 1));
      // j counts the backspaces after the name, which is the number of type keys that follow.
      int j = -1;
      int n = i;
      do
      {
        j++;
      } while ((n = spec.indexOf('\b', n + 1)) > -1);
      // the last listed class is the return type, the others are the parameter types
      Class[] parameterTypes = new Class[j - 1];
      Class returnType = null;
      int i1 = i + 1;
      // Each key is resolved in turn; returnType ends up holding the last one, and only the first
      // j - 1 fill parameterTypes.
      for (int i2 = 0; i2 < j; i2++)
      {
        int i3;
        returnType = resolveClass(Long.parseLong(spec.substring(i1, i3 = spec.indexOf('\b', i1)), 36));
        if (i2 < parameterTypes.length) {
          parameterTypes[i2] = returnType;
        }
        i1 = i3 + 1;
      }
      // First pass: declared methods of the owner and of each superclass up to java.lang.Object.
      Class current = owner;
      for (;;)
      {
        Method found = findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
        if (found != null)
        {
          constants[slot] = found;
          return found;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        // A class with no superclass ends the first pass after resolving the fixed-key class.
        if ((current = current.getSuperclass()) == null)
        {
          resolveClass(228653758729756L);
          break;
        }
      }
      // Second pass: the interfaces of the owner and of each superclass, each searched
      // depth-first.
      Class searched = owner;
      for (;;)
      {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null) {
          for (int i4 = 0; i4 < interfaces.length; i4++)
          {
            Method inherited = findMethodInInterfaces(interfaces[i4], name, returnType, parameterTypes.length, parameterTypes);
            if (inherited != null)
            {
              constants[slot] = inherited;
              return inherited;
            }
          }
        }
        if (searched.getName().equals("java.lang.Object")) {
          break;
        }
        if ((searched = searched.getSuperclass()) == null) {
          searched = resolveClass(228653758729756L);
        }
      }
      // When nothing matched, the message lists the owner, return type, name and parameter types.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      for (int i5 = 0; i5 < parameterTypes.length; i5++)
      {
        message.append(parameterTypes[i5].getName());
        if (i5 + 1 < parameterTypes.length) {
          message.append(", ");
        }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    return (Method)cached;
  }
  
  /**
   * Matches the name and the exact field type by identity, among the fields this class itself
   * declares.
   */
  private static Field findField(Class owner, java.lang.String name, Class fieldType)
  {
    Field[] fields = owner.getDeclaredFields();
    for (Field field : fields) {
      if ((field.getName().equals(name)) && (field.getType() == fieldType)) {
        return field;
      }
    }
    return null;
  }
  
  /**
   * Matches the name, the exact return type and each parameter type by identity; one mismatched
   * parameter skips to the next declared method.
   */
  private static Method findMethod(Class owner, java.lang.String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    Method[] methods = owner.getDeclaredMethods();
    l1:
    for (Method method : methods) {
      if ((method.getName().equals(name)) && (method.getReturnType() == returnType))
      {
        Class[] declared = method.getParameterTypes();
        if (declared.length == parameterCount)
        {
          for (int j = 0; j < parameterCount; j++) {
            if (declared[j] != parameterTypes[j]) {
              continue l1;
            }
          }
          return method;
        }
      }
    }
    return null;
  }
  
  /**
   * Checks the class itself, then each super-interface recursively; the first match in declaration
   * order wins.
   */
  private static Field findFieldInInterfaces(Class owner, java.lang.String name, Class fieldType)
  {
    Field field = findField(owner, name, fieldType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int j = 0; j < interfaces.length; j++)
      {
        Field inherited = findFieldInInterfaces(interfaces[j], name, fieldType);
        if (inherited != null) {
          return inherited;
        }
      }
    }
    return null;
  }
  
  /**
   * Same depth-first order as findFieldInInterfaces, applied to methods.
   */
  private static Method findMethodInInterfaces(Class owner, java.lang.String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int j = 0; j < interfaces.length; j++)
      {
        Method inherited = findMethodInInterfaces(interfaces[j], name, returnType, parameterCount, parameterTypes);
        if (inherited != null) {
          return inherited;
        }
      }
    }
    return null;
  }
  
  /**
   * Holds either a linked value or the LinkageError from linking it, so a failure is replayed on
   * every later use instead of being retried.
   */
  private static final class CallLinkage
  {
    final Object value;
    final LinkageError error;
    
    CallLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Slots 0 and 2 cache the two bootstrap handles; slot 1 caches the call site used by
     * bootstrapSite0.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
    
    /**
     * compareAndSet keeps only the first stored result; a thread that loses the race gets the
     * winner's entry back, so every caller shares one outcome.
     */
    static CallLinkage keep(int slot, Object value, LinkageError error)
    {
      cells.compareAndSet(slot, null, new CallLinkage(value, error));
      return (CallLinkage)cells.get(slot);
    }
    
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * Runs a bootstrap handle and requires a CallSite whose target type equals the requested type
     * in arguments[2]; Errors pass through, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... arguments)
    {
      try
      {
        Object site = handle.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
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
     * Requires a handle that takes at least two arguments with a Lookup first, then casts its
     * result to the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle handle, Object... arguments)
    {
      try
      {
        if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(handle.invokeWithArguments(arguments));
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
     * A LinkageError cause is returned as it is; otherwise IllegalAccess, NoSuchMethod and
     * NoSuchField exceptions map to the matching errors, anything else maps to
     * IncompatibleClassChangeError, and the original cause is attached.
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
     * Rethrows any Throwable, checked or not, without declaring it, since the cast to T is erased;
     * the RuntimeException return type lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
  
  /**
   * The call site's first target packs all call arguments into an Object[] and passes them, after
   * the lookup, site, host and type, to the handle from bootstrapHandle0.
   */
  private static CallSite bootstrapSite(MethodHandles.Lookup lookup, java.lang.String host, MethodType signature)
  {
    MutableCallSite site = new MutableCallSite(signature);
    try
    {
      MethodHandle target = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, signature.parameterCount()), 0, new Object[] { lookup, site, host, signature });
      // setTarget demands the site's exact type, so explicitCastArguments adapts the collector to
      // it first.
      site.setTarget(MethodHandles.explicitCastArguments(target, signature));
    }
    catch (Exception e)
    {
      throw new RuntimeException("" + " : " + host + " : " + signature.toString(), e);
    }
    return site;
  }
  
  /**
   * Runs on the first call through a site: the last argument is the long key, the resolved handle
   * replaces the site target so later calls go straight to it, and this first call is completed
   * with the same arguments.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, java.lang.String metadata, MethodType signature, Object[] arguments)
  {
    try
    {
      MethodHandle constant = resolveHandle(lookup, site, metadata, signature, ((Long)arguments[(arguments.length - 1)]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(constant, signature));
      return constant.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable error)
    {
      throw rethrow(error);
    }
  }
  
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, java.lang.String metadata, MethodType signature, long key)
  {
    // The first metadata character selects the handle: 'u' instance getter, 'h' instance setter,
    // 'G' static setter and the remaining field character a static getter; for methods 'Y' is
    // virtual, the second listed character static, and anything else a special call on the owner.
    char type = metadata.charAt(0);
    Field field = null;
    Method executable = null;
    try
    {
      MethodHandle target;
      if ((type == 'u') || (type == 'h') || (type == '\u00fb') || (type == 'G'))
      {
        field = resolveField(key);
        Class<?> owner = field.getDeclaringClass();
        java.lang.String name = field.getName();
        Class<?> kind = field.getType();
        if (type == 'u') {
          target = lookup.findGetter(owner, name, kind);
        } else if (type == 'h') {
          target = lookup.findSetter(owner, name, kind);
        } else if (type == '\u00fb') {
          target = lookup.findStaticGetter(owner, name, kind);
        } else {
          target = lookup.findStaticSetter(owner, name, kind);
        }
      }
      else
      {
        executable = resolveMethod(key);
        Class<?> owner = executable.getDeclaringClass();
        java.lang.String name = executable.getName();
        MethodType kind = MethodType.methodType(executable.getReturnType(), executable.getParameterTypes());
        if (type == 'Y') {
          target = lookup.findVirtual(owner, name, kind);
        } else if (type == '\u00f5') {
          target = lookup.findStatic(owner, name, kind);
        } else {
          target = lookup.findSpecial(owner, name, kind, owner);
        }
      }
      // Drops the trailing long key that every call site passes last, so the member handle accepts
      // the site's full argument list.
      return MethodHandles.dropArguments(target, signature.parameterCount() - 1, Long.TYPE);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : executable != null ? executable.toString() : " null ") + " : " + e.toString());
    }
  }
  
  /**
   * Same unchecked rethrow as CallLinkage.pass.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
    throws T
  {
    throw (T)t;
  }
  
  /**
   * Returns its argument, so callers rethrow the exception itself.
   */
  private static GameException unwrapError(GameException e)
  {
    return e;
  }
  
  /**
   * Links the slot-1 call site on first use; CallLinkage.site checks its type is (int, long) to
   * String, which invokeExact with these two arguments needs, and a linking failure is cached and
   * rethrown on every call.
   */
  private static String bootstrapSite0(int index, long key)
  {
    CallLinkage resolved = CallLinkage.cells.get(1);
    if (resolved == null) {
      try
      {
        resolved = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle1(), new Object[] { MethodHandles.lookup(), "", bootstrapType2() }), null);
      }
      catch (LinkageError error)
      {
        resolved = CallLinkage.keep(1, null, error);
      }
    }
    try
    {
      return (String)((CallSite)resolved.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable thrown)
    {
      throw CallLinkage.pass(thrown);
    }
  }
  
  /**
   * Looks up the static method of type bootstrapType0 in this class once, caching it or its
   * failure in slot 0.
   */
  private static MethodHandle bootstrapHandle0()
  {
    CallLinkage resolved = CallLinkage.cells.get(0);
    if (resolved == null) {
      try
      {
        resolved = CallLinkage.keep(0, MethodHandles.lookup().findStatic(TextLabel8.class, "", bootstrapType0()), null);
      }
      catch (ReflectiveOperationException failure)
      {
        resolved = CallLinkage.keep(0, null, CallLinkage.failure(failure));
      }
      catch (LinkageError error)
      {
        resolved = CallLinkage.keep(0, null, error);
      }
    }
    return (MethodHandle)resolved.get();
  }
  
  private static MethodType bootstrapType0()
  {
    // Matches invokeBootstrap's parameters: lookup, site, metadata, type and the collected
    // arguments.
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
  }
  
  private static MethodType bootstrapType2()
  {
    // Type of the call made in bootstrapSite0: an int and a long in, a String out.
    return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
  }
  
  private static MethodHandle bootstrapHandle1()
  {
    CallLinkage resolved = CallLinkage.cells.get(2);
    if (resolved == null) {
      try
      {
        // Looks up the static method of type bootstrapType1 once, caching it or its failure in
        // slot 2.
        resolved = CallLinkage.keep(2, MethodHandles.lookup().findStatic(TextLabel8.class, "", bootstrapType1()), null);
      }
      catch (ReflectiveOperationException failure)
      {
        resolved = CallLinkage.keep(2, null, CallLinkage.failure(failure));
      }
      catch (LinkageError error)
      {
        resolved = CallLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle)resolved.get();
  }
  
  private static MethodType bootstrapType1()
  {
    // The usual invokedynamic bootstrap shape: lookup, name and type in, a CallSite out.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }
  
  static
  {
    // Slot 1 already holds a Class and a non-null decoded entry, so resolveClass returns it
    // without decoding; the other slots hold String entries until resolved.
    constants = new Object[] { "", int.class, "", "", "" };
    decoded = new String[] { null, "java/lang/Integer", null, null, null };
  }
}

/*
 * Implements a checkbox-style toggle bound to a Profile: the constructor places the widget, a
 * 12x12 box carrying a ButtonListener and a narrow text spacer into the given container, draw
 * paints the label and an 8x8 square, and reset flips the selected flag and writes it to the
 * profile. Some drawn text comes from stringAt0, stringAt1 and stringAt2, which link a
 * MutableCallSite on first use through bootstrap. That site's first call lands in bootstrapInvoke,
 * which reads a long key from the last argument, reflectively resolves a field or method described
 * in the shared tables resolved and names, and relinks the site straight to that member.
 * decodeSlot, loadClass, resolveField and resolveMethod fill those tables lazily, while
 * LinkageCache keeps one handle, call site or linkage error per cell index.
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

public class ToggleWidget
  extends ShadowBox
  implements Activatable
{
  /**
   * Supplies the label, display name and detail text that draw shows; reset writes the new enabled
   * state back into it.
   */
  private final Profile model;
  /**
   * Starts true, so a new widget draws as selected; within this class only reset changes it.
   */
  private boolean selected = true;
  
  /**
   * Per-slot resolution state indexed by decodeSlot: an entry that is still a String is
   * unresolved, and loadClass, resolveField and resolveMethod replace it with the Class, Field or
   * Method they find, so later lookups of that slot skip the search. Slot 1 starts as
   * Integer.TYPE, already a Class.
   */
  private static final Object[] resolved = { "", Integer.TYPE, "", "", "" };
  /**
   * Decoded text per slot, filled lazily by decodeSlot; a non-null entry is never decoded again.
   * Both tables hold five entries, so every key's slot must be below 5.
   */
  private static final String[] names;
  
  @Override
  public void draw(boolean paramBoolean)
  {
    // The base drawing runs first, so the text and squares below are painted after it.
    super.draw(paramBoolean);
    String str = this.model.getLabel();
    // The text switches to a stringAt0 prefix plus the profile's detail only when the display name
    // differs from the label and the widget is not hidden; otherwise the plain label is drawn.
    if ((!this.model.getDisplayName().equals(this.model.getLabel())) && (!isHidden())) {
      str = stringAt0(117, 334277947949214L) + this.model.getDetail();
    }
    // Text starts 12 units right of the widget's x, clear of the square drawn from x+2 to x+10;
    // colour -1 has all 32 bits set.
    Client.app.getRenderer().getFont().drawString(str, getX() + 12.0D, getY() + 3.0D, -1);
    // Corners (x+2, y+2) and (x+10, y+10) give an 8x8 square; -16777216 is 0xFF000000.
    GlDraw.drawRect(getX() + 2.0D, getY() + 2.0D, getX() + 10.0D, getY() + 10.0D, -16777216);
    if (this.selected)
    {
      // When selected, the same square is repainted in the default colour and the texture is drawn
      // 8x8 at (x+2, y+2), covering it exactly.
      GlDraw.drawRect(getX() + 2.0D, getY() + 2.0D, getX() + 10.0D, getY() + 10.0D, ColorUtils.getDefaultColor());
      TextureDraw.drawTextureSized(Client.app.getScreen().skin.getAccentColor(), (float)getX() + 2.0F, (float)getY() + 2.0F, stringAt1(118, 334277947949214L), 8.0F, 8.0F, false);
    }
  }
  
  public ToggleWidget(Container3 paramContainer3, Profile paramProfile)
  {
    super("", true);
    this.model = paramProfile;
    setConstraints(new Constraints(2.0D, 10.0D, 1, 1, new Margins(0, 0, 0, 0)));
    setWidth(12.0D);
    // The widget takes the container's region rather than keeping its own.
    setRegion(paramContainer3.getRegion());
    addListener(new ZoneEventListener(this));
    // Clicks are handled by this separate 12x12 box, whose ButtonListener gets both this widget
    // and the profile.
    ShadowBox localShadowBox = new ShadowBox(stringAt2(116, 334277947949214L), true);
    localShadowBox.setWidth(12.0D);
    localShadowBox.setHeight(12.0D);
    localShadowBox.addListener(new ButtonListener(this, paramProfile));
    // Adds the widget, then the box, then a text element 2 wide, in that order.
    paramContainer3.add(this);
    paramContainer3.add(localShadowBox);
    TextElement localTextElement = new TextElement("", IntConstants.DEFAULT, 1.0D);
    localTextElement.setWidth(2.0D);
    paramContainer3.add(localTextElement);
  }
  
  @Override
  public boolean isActive()
  {
    return this.selected;
  }
  
  public String getTitle()
  {
    return this.model.getLabel();
  }
  
  @Override
  public void reset()
  {
    // Inverts rather than clears: true becomes false and back again, and setEnabled always
    // receives the new value so the profile stays in step with the flag.
    this.selected = (!this.selected);
    this.model.setEnabled(this.selected);
  }
  
  @Override
  public void setActive(boolean paramBoolean) {}
  
  private static CallSite bootstrap(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType)
  {
    // The site is created with the caller's type up front so it can be returned and later relinked
    // by bootstrapInvoke.
    MutableCallSite localMutableCallSite = new MutableCallSite(paramMethodType);
    try
    {
      // asCollector packs all call arguments into one Object[] of parameterCount entries;
      // insertArguments then prepends lookup, site, name and type, giving the five-parameter shape
      // of invokeType. For an (int,long)String site the first call arrives as (lookup, site, name,
      // type, [Integer, Long]).
      MethodHandle localMethodHandle = invokeHandle().asCollector(Object[].class, paramMethodType.parameterCount());
      localMethodHandle = MethodHandles.insertArguments(localMethodHandle, 0, new Object[] { paramLookup, localMutableCallSite, paramString, paramMethodType });
      // explicitCastArguments reshapes the generic handle back to the site's exact type, which
      // MutableCallSite.setTarget requires.
      localMethodHandle = MethodHandles.explicitCastArguments(localMethodHandle, paramMethodType);
      localMutableCallSite.setTarget(localMethodHandle);
      return localMutableCallSite;
    }
    catch (Exception localException)
    {
      // Any failure while building the target is rethrown with the name and type for context.
      throw new RuntimeException("" + " : " + paramString + " : " + paramMethodType.toString(), localException);
    }
  }
  
  static
  {
    names = new String[5];
    // Must run after the array is created, since initTables writes into it.
    initTables();
  }
  
  private static void initTables()
  {
    // A non-null entry makes decodeSlot return slot 1 at once without decoding it.
    names[1] = "java/lang/Integer";
  }
  
  private static Field resolveField(long paramLong)
  {
    // decodeSlot guarantees names[i] holds text before it is parsed here.
    int i = decodeSlot(paramLong);
    Object localObject = resolved[i];
    if ((localObject instanceof String))
    {
      // entry layout: owner class, field name and field type, separated by '\b'
      String str = names[i];
      // 8 is the '\b' separator; class tokens are base-36 longs that loadClass resolves through
      // their own slots, so one field entry depends on two other slots.
      int j = str.indexOf(8);
      Class localClass1 = loadClass(Long.parseLong(str.substring(0, j), 36));
      int k = j + 1;
      int m = str.indexOf(8, k);
      String str1 = str.substring(k, m);
      k = m + 1;
      Class localClass2 = loadClass(Long.parseLong(str.substring(k), 36));
      Class localClass3 = localClass1;
      Field localField;
      // Search order per class: its declared fields, then its interfaces depth-first, then its
      // superclass.
      for (;;)
      {
        if ((localField = findDeclaredField(localClass3, str1, localClass2)) != null)
        {
          resolved[i] = localField;
          return localField;
        }
        Class[] arrayOfClass = localClass3.getInterfaces();
        if (arrayOfClass != null)
        {
          for (int n = 0; n < arrayOfClass.length; n++)
          {
            localField = findFieldInInterfaces(arrayOfClass[n], str1, localClass2);
            if (localField != null)
            {
              resolved[i] = localField;
              return localField;
            }
          }
        }
        // Reaching Object with no match throws, naming owner class, field type and field name.
        if (localClass3.getName().equals("java.lang.Object"))
        {
          StringBuffer localStringBuffer = new StringBuffer();
          localStringBuffer.append("NoSuchFieldException in ").append(localClass1.getName()).append(' ').append(localClass2.getName()).append(' ').append(str1);
          throw new RuntimeException(localStringBuffer.toString());
        }
        localClass3 = localClass3.getSuperclass();
        // getSuperclass returns null when the walk starts at an interface or primitive; the walk
        // then continues from the class loaded for the fixed key.
        if (localClass3 == null) {
          localClass3 = loadClass(276802358812056L);
        }
      }
    }
    return (Field)localObject;
  }
  
  private static Field findDeclaredField(Class paramClass, String paramString, Class paramClass1)
  {
    Field[] arrayOfField = paramClass.getDeclaredFields();
    for (int i = 0; i < arrayOfField.length; i++) {
      if ((arrayOfField[i].getName().equals(paramString)) && (arrayOfField[i].getType() == paramClass1)) {
        return arrayOfField[i];
      }
    }
    return null;
  }
  
  private static Field findFieldInInterfaces(Class paramClass1, String paramString, Class paramClass2)
  {
    // Depth-first: the interface's own fields first, then each superinterface in declaration
    // order.
    Field localField = findDeclaredField(paramClass1, paramString, paramClass2);
    if (localField != null) {
      return localField;
    }
    Class[] arrayOfClass = paramClass1.getInterfaces();
    if (arrayOfClass != null) {
      for (int i = 0; i < arrayOfClass.length; i++)
      {
        localField = findFieldInInterfaces(arrayOfClass[i], paramString, paramClass2);
        if (localField != null) {
          return localField;
        }
      }
    }
    return null;
  }
  
  private static Method resolveMethod(long paramLong)
  {
    int i = decodeSlot(paramLong);
    Object localObject1 = resolved[i];
    if ((localObject1 instanceof String))
    {
      // entry layout: owner class, method name, parameter types and return type, each followed by '\b'
      String str = names[i];
      int j = str.indexOf(8);
      Class localClass1 = loadClass(Long.parseLong(str.substring(0, j), 36));
      int k = j + 1;
      int m = str.indexOf(8, k);
      String str1 = str.substring(k, m);
      // Counts separators after the one ending the name: for "owner\bname\bP1\bP2\bR\b" the loop
      // finds three, one per type token.
      int count = -1;
      int pos = m;
      do
      {
        count++;
        pos++;
      } while ((pos = str.indexOf(8, pos)) > -1);
      // The last token is the return type, so the example above gets a two-entry parameter array.
      Class[] arrayOfClass = new Class[count - 1];
      Class localClass2 = null;
      int n = m + 1;
      // Loads every token in order; the first count-1 fill the array and, once the loop ends,
      // localClass2 holds the last one, the return type.
      for (int i1 = 0; i1 < count; i1++)
      {
        k = str.indexOf(8, n);
        localClass2 = loadClass(Long.parseLong(str.substring(n, k), 36));
        if (i1 < arrayOfClass.length) {
          arrayOfClass[i1] = localClass2;
        }
        n = k + 1;
      }
      Class localClass3 = localClass1;
      Method localMethod1;
      // First pass searches only the declared methods of the class and its superclasses.
      for (;;)
      {
        if ((localMethod1 = findDeclaredMethod(localClass3, str1, localClass2, arrayOfClass.length, arrayOfClass)) != null)
        {
          resolved[i] = localMethod1;
          return localMethod1;
        }
        if (localClass3.getName().equals("java.lang.Object")) {
          break;
        }
        localClass3 = localClass3.getSuperclass();
        // A null superclass ends this pass; the loadClass call only resolves and caches that slot.
        if (localClass3 == null)
        {
          loadClass(276802358812056L);
          break;
        }
      }
      // Second pass restarts at the owner and checks every interface, including superinterfaces,
      // of each class in the chain.
      localClass3 = localClass1;
      for (;;)
      {
        Class[] arrayOfClass1 = localClass3.getInterfaces();
        if (arrayOfClass1 != null)
        {
          for (int i2 = 0; i2 < arrayOfClass1.length; i2++)
          {
            localMethod1 = findMethodInInterfaces(arrayOfClass1[i2], str1, localClass2, arrayOfClass.length, arrayOfClass);
            if (localMethod1 != null)
            {
              resolved[i] = localMethod1;
              return localMethod1;
            }
          }
        }
        if (localClass3.getName().equals("java.lang.Object")) {
          break;
        }
        localClass3 = localClass3.getSuperclass();
        if (localClass3 == null) {
          localClass3 = loadClass(276802358812056L);
        }
      }
      // Message lists owner, return type, name and parameter types, e.g. "name(int, long)".
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append("NoSuchMethodException in ").append(localClass1.getName()).append(' ').append(localClass2.getName()).append(' ').append(str1).append('(');
      int i3 = 0;
      while (i3 < arrayOfClass.length)
      {
        localStringBuffer.append(arrayOfClass[i3].getName());
        if (++i3 < arrayOfClass.length) {
          localStringBuffer.append(", ");
        }
      }
      localStringBuffer.append(')');
      throw new RuntimeException(localStringBuffer.toString());
    }
    return (Method)localObject1;
  }
  
  private static Method findDeclaredMethod(Class paramClass1, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass)
  {
    Method[] arrayOfMethod = paramClass1.getDeclaredMethods();
    for (int i = 0; i < arrayOfMethod.length; i++) {
      // Class identity is compared with ==, so a covariant return type or a subtype parameter
      // never matches; getDeclaredMethods lists only this class's own methods, which is why
      // callers walk the hierarchy.
      if ((arrayOfMethod[i].getName().equals(paramString)) && (arrayOfMethod[i].getReturnType() == paramClass2))
      {
        Class[] arrayOfClass = arrayOfMethod[i].getParameterTypes();
        // Lengths must agree before element checks; j reaching paramInt means every type matched,
        // and a zero-parameter method matches at once.
        if (arrayOfClass.length == paramInt)
        {
          int j = 0;
          while ((j < paramInt) && (arrayOfClass[j] == paramArrayOfClass[j])) {
            j++;
          }
          if (j >= paramInt) {
            return arrayOfMethod[i];
          }
        }
      }
    }
    return null;
  }
  
  private static Method findMethodInInterfaces(Class paramClass1, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass)
  {
    Method localMethod = findDeclaredMethod(paramClass1, paramString, paramClass2, paramInt, paramArrayOfClass);
    if (localMethod != null) {
      return localMethod;
    }
    Class[] arrayOfClass = paramClass1.getInterfaces();
    if (arrayOfClass != null) {
      for (int i = 0; i < arrayOfClass.length; i++)
      {
        localMethod = findMethodInInterfaces(arrayOfClass[i], paramString, paramClass2, paramInt, paramArrayOfClass);
        if (localMethod != null) {
          return localMethod;
        }
      }
    }
    return null;
  }
  
  // Decodes the table entry selected by the upper bits of the key in place and returns its index
  private static int decodeSlot(long paramLong)
  {
    // The slot is the top 18 bits: a key equal to 3L << 46 selects slot 3.
    int i = (int)(paramLong >>> 46);
    if (names[i] != null) {
      return i;
    }
    Object localObject1 = resolved[i];
    if (!(localObject1 instanceof String)) {
      return i;
    }
    int j;
    // Bits 42..47 pick one of 64 offsets: cases 0 to 62 are listed and 63 falls to the default.
    // Bits 46 and 47 also belong to the slot number.
    switch ((int)(paramLong >>> 42 & 0x3F))
    {
    case 0: 
      j = 6;
      break;
    case 1: 
      j = 22;
      break;
    case 2: 
      j = 10;
      break;
    case 3: 
      j = 30;
      break;
    case 4: 
      j = 57;
      break;
    case 5: 
      j = 53;
      break;
    case 6: 
      j = 1;
      break;
    case 7: 
      j = 28;
      break;
    case 8: 
      j = 23;
      break;
    case 9: 
      j = 15;
      break;
    case 10: 
      j = 14;
      break;
    case 11: 
      j = 48;
      break;
    case 12: 
      j = 31;
      break;
    case 13: 
      j = 9;
      break;
    case 14: 
      j = 4;
      break;
    case 15: 
      j = 11;
      break;
    case 16: 
      j = 56;
      break;
    case 17: 
      j = 63;
      break;
    case 18: 
      j = 21;
      break;
    case 19: 
      j = 61;
      break;
    case 20: 
      j = 43;
      break;
    case 21: 
      j = 19;
      break;
    case 22: 
      j = 35;
      break;
    case 23: 
      j = 0;
      break;
    case 24: 
      j = 8;
      break;
    case 25: 
      j = 24;
      break;
    case 26: 
      j = 34;
      break;
    case 27: 
      j = 17;
      break;
    case 28: 
      j = 27;
      break;
    case 29: 
      j = 46;
      break;
    case 30: 
      j = 59;
      break;
    case 31: 
      j = 44;
      break;
    case 32: 
      j = 13;
      break;
    case 33: 
      j = 60;
      break;
    case 34: 
      j = 16;
      break;
    case 35: 
      j = 38;
      break;
    case 36: 
      j = 42;
      break;
    case 37: 
      j = 47;
      break;
    case 38: 
      j = 41;
      break;
    case 39: 
      j = 7;
      break;
    case 40: 
      j = 50;
      break;
    case 41: 
      j = 12;
      break;
    case 42: 
      j = 54;
      break;
    case 43: 
      j = 39;
      break;
    case 44: 
      j = 3;
      break;
    case 45: 
      j = 62;
      break;
    case 46: 
      j = 36;
      break;
    case 47: 
      j = 26;
      break;
    case 48: 
      j = 45;
      break;
    case 49: 
      j = 58;
      break;
    case 50: 
      j = 2;
      break;
    case 51: 
      j = 25;
      break;
    case 52: 
      j = 32;
      break;
    case 53: 
      j = 37;
      break;
    case 54: 
      j = 40;
      break;
    case 55: 
      j = 52;
      break;
    case 56: 
      j = 55;
      break;
    case 57: 
      j = 20;
      break;
    case 58: 
      j = 5;
      break;
    case 59: 
      j = 29;
      break;
    case 60: 
      j = 51;
      break;
    case 61: 
      j = 18;
      break;
    case 62: 
      j = 33;
      break;
    default: 
      j = 49;
    }
    int[] arrayOfInt = new int[6];
    for (int k = 0; k < 6; k++)
    {
      // Six 7-bit groups are read, k=0 from bits 35..41 down to k=5 from bits 0..6, each minus the
      // offset modulo 128: a group of 5 with offset 10 gives -5, then 123.
      int m = (int)(paramLong >>> 7 * (5 - k) & 0x7F) - j;
      if (m < 0) {
        m += 128;
      }
      arrayOfInt[k] = m;
    }
    char[] arrayOfChar = ((String)localObject1).toCharArray();
    // The six values repeat every six characters and each is XORed into one character; the first
    // zero value stops decoding, so if arrayOfInt[2] is 0, only characters 0 and 1 change.
    for (int k = 0; k < arrayOfChar.length; k++)
    {
      int n = arrayOfInt[(k % arrayOfInt.length)];
      if (n == 0) {
        break;
      }
      arrayOfChar[k] = ((char)(arrayOfChar[k] ^ n));
    }
    // resolved[i] keeps its String until loadClass, resolveField or resolveMethod replaces it with
    // the member found.
    names[i] = new String(arrayOfChar);
    return i;
  }
  
  private static MethodHandle invokeHandle()
  {
    // Cell 4 holds the handle; a failed lookup is stored as a LinkageError, so later calls rethrow
    // that error rather than retrying.
    LinkageCache localLinkageCache = LinkageCache.cells.get(4);
    if (localLinkageCache == null) {
      try
      {
        localLinkageCache = LinkageCache.keep(4, MethodHandles.lookup().findStatic(ToggleWidget.class, "", invokeType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkageCache = LinkageCache.keep(4, null, LinkageCache.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkageCache = LinkageCache.keep(4, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkageCache.get();
  }
  
  private static Object bootstrapInvoke(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] paramArrayOfObject)
  {
    try
    {
      // The last packed argument must be the boxed long key; anything else throws
      // ClassCastException, passed on by rethrow.
      long l = ((Long)paramArrayOfObject[(paramArrayOfObject.length - 1)]).longValue();
      MethodHandle localMethodHandle = resolveHandle(paramLookup, paramMutableCallSite, paramString, paramMethodType, l);
      // Relinking sends later calls straight to the member, while this first call finishes by
      // spreading the packed arguments into the handle.
      paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(localMethodHandle, paramMethodType));
      return (Object)localMethodHandle.asSpreader(Object[].class, paramArrayOfObject.length).invoke(paramArrayOfObject);
    }
    catch (Throwable localThrowable)
    {
      // Checked exceptions pass through unchanged rather than wrapped.
      throw rethrow(localThrowable);
    }
  }
  
  private static MethodHandle resolveHandle(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, long paramLong)
  {
    // The first character of the site name picks the member kind: four characters mean field
    // getters and setters, 'E' a virtual method, 'l' a static method, and anything else
    // findSpecial.
    char c = paramString.charAt(0);
    Object localObject1 = null;
    Object localObject2 = null;
    try
    {
      if ((c == 'Ë') || (c == 'X') || (c == 'Q') || (c == 'T'))
      {
        Field localField = resolveField(paramLong);
        localObject2 = localField;
        Class localClass1 = localField.getDeclaringClass();
        String str1 = localField.getName();
        Class localClass2 = localField.getType();
        if (c == 'Ë') {
          localObject1 = paramLookup.findGetter(localClass1, str1, localClass2);
        } else if (c == 'X') {
          localObject1 = paramLookup.findSetter(localClass1, str1, localClass2);
        } else if (c == 'Q') {
          localObject1 = paramLookup.findStaticGetter(localClass1, str1, localClass2);
        } else {
          localObject1 = paramLookup.findStaticSetter(localClass1, str1, localClass2);
        }
      }
      else
      {
        Method localMethod = resolveMethod(paramLong);
        localObject2 = localMethod;
        Class localClass3 = localMethod.getDeclaringClass();
        String str2 = localMethod.getName();
        MethodType localMethodType = MethodType.methodType(localMethod.getReturnType(), localMethod.getParameterTypes());
        if (c == 'E') {
          localObject1 = paramLookup.findVirtual(localClass3, str2, localMethodType);
        } else if (c == 'l') {
          localObject1 = paramLookup.findStatic(localClass3, str2, localMethodType);
        } else {
          localObject1 = paramLookup.findSpecial(localClass3, str2, localMethodType, localClass3);
        }
      }
      int i = paramMethodType.parameterCount();
      // Every site passes the key last, so an ignored long is inserted there: a getter (Owner)T on
      // an (Owner,long) site, where i is 2, becomes (Owner,long)T.
      return MethodHandles.dropArguments((MethodHandle)localObject1, i - 1, long.class);
    }
    catch (Exception localException2)
    {
      // The message carries the exception class, the member (or " null " if resolution itself
      // failed) and the exception text.
      StringBuilder localStringBuilder = new StringBuilder();
      String str = localException2.getClass().getName();
      String str3 = localObject2 != null ? localObject2.toString() : " null ";
      localStringBuilder.append(str).append(" : ").append(str3).append(" : ").append(localException2.toString());
      throw new RuntimeException(localStringBuilder.toString());
    }
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
    throws T
  {
    // The cast to T is erased, so the Throwable is thrown as it is; the RuntimeException return
    // type lets callers write throw rethrow(...).
    throw (T)paramThrowable;
  }
  
  private static MethodType invokeType()
  {
    // Same parameter list and return type as bootstrapInvoke.
    Class[] arrayOfClass = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, arrayOfClass);
  }
  
  private static Class loadClass(long paramLong)
  {
    Object localObject2 = null;
    int i = decodeSlot(paramLong);
    Object localObject1 = resolved[i];
    try
    {
      if ((localObject1 instanceof String))
      {
        // The decoded text goes to Class.forName and the Class is cached; on failure only the
        // exception's text is kept in the new RuntimeException.
        localObject2 = Class.forName(names[i]);
        resolved[i] = localObject2;
        return (Class)localObject2;
      }
    }
    catch (Exception localException)
    {
      throw new RuntimeException(localException.toString());
    }
    localObject2 = (Class)localObject1;
    return (Class)localObject2;
  }
  
  private static String stringAt0(int paramInt, long paramLong)
  {
    // stringAt0, stringAt1 and stringAt2 use cells 0, 2 and 3, so each links and caches its own
    // call site.
    LinkageCache localLinkageCache = LinkageCache.cells.get(0);
    if (localLinkageCache == null) {
      try
      {
        localLinkageCache = LinkageCache.keep(0, LinkageCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError localLinkageError)
      {
        // makeSite turns non-Error failures into BootstrapMethodError, a LinkageError, so they are
        // cached here too.
        localLinkageCache = LinkageCache.keep(0, null, localLinkageError);
      }
    }
    try
    {
      CallSite localCallSite = (CallSite)localLinkageCache.get();
      // invokeExact needs a target of exactly (int,long)String; makeSite checked that type before
      // storing the site.
      return (String)localCallSite.getTarget().invokeExact(paramInt, paramLong);
    }
    catch (Throwable localThrowable)
    {
      throw LinkageCache.passThrough(localThrowable);
    }
  }
  
  private static String stringAt1(int paramInt, long paramLong)
  {
    LinkageCache localLinkageCache = LinkageCache.cells.get(2);
    if (localLinkageCache == null) {
      try
      {
        localLinkageCache = LinkageCache.keep(2, LinkageCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkageCache = LinkageCache.keep(2, null, localLinkageError);
      }
    }
    try
    {
      CallSite localCallSite = (CallSite)localLinkageCache.get();
      return (String)localCallSite.getTarget().invokeExact(paramInt, paramLong);
    }
    catch (Throwable localThrowable)
    {
      throw LinkageCache.passThrough(localThrowable);
    }
  }
  
  private static String stringAt2(int paramInt, long paramLong)
  {
    LinkageCache localLinkageCache = LinkageCache.cells.get(3);
    if (localLinkageCache == null) {
      try
      {
        localLinkageCache = LinkageCache.keep(3, LinkageCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkageCache = LinkageCache.keep(3, null, localLinkageError);
      }
    }
    try
    {
      CallSite localCallSite = (CallSite)localLinkageCache.get();
      return (String)localCallSite.getTarget().invokeExact(paramInt, paramLong);
    }
    catch (Throwable localThrowable)
    {
      throw LinkageCache.passThrough(localThrowable);
    }
  }
  
  private static MethodType stringType()
  {
    Class[] arrayOfClass = { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, arrayOfClass);
  }
  
  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 holds the bootstrap handle shared by all three stringAt methods.
    LinkageCache localLinkageCache = LinkageCache.cells.get(1);
    if (localLinkageCache == null) {
      try
      {
        localLinkageCache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ToggleWidget.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkageCache = LinkageCache.keep(1, null, LinkageCache.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkageCache = LinkageCache.keep(1, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkageCache.get();
  }
  
  private static MethodType bootstrapType()
  {
    // Same shape as bootstrap's signature.
    Class[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }
  
  /**
   * Holds either a linked value or the LinkageError raised while linking it, never changing once
   * stored.
   */
  private static final class LinkageCache
  {
    final Object value;
    final LinkageError error;
    /**
     * Five cells: 0, 2 and 3 for the stringAt sites, 1 for the bootstrap handle and 4 for the
     * invoke handle.
     */
    static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(5);
    
    LinkageCache(Object paramObject, LinkageError paramLinkageError)
    {
      this.value = paramObject;
      this.error = paramLinkageError;
    }
    
    static LinkageCache keep(int paramInt, Object paramObject, LinkageError paramLinkageError)
    {
      LinkageCache localLinkageCache = new LinkageCache(paramObject, paramLinkageError);
      // compareAndSet only fills an empty cell; racing threads may each build a holder, but all
      // return whichever one landed first.
      cells.compareAndSet(paramInt, null, localLinkageCache);
      return cells.get(paramInt);
    }
    
    Object get()
    {
      // A stored error is rethrown as the same instance on every call.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException)
    {
      // A cause that is already a LinkageError is returned as it is.
      Throwable localThrowable1 = paramReflectiveOperationException.getCause();
      if ((localThrowable1 instanceof LinkageError)) {
        return (LinkageError)localThrowable1;
      }
      // IncompatibleClassChangeError is the default; since the three checked exception types are
      // unrelated, at most one replaces it.
      Object localObject = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
      Throwable localThrowable2;
      if ((paramReflectiveOperationException instanceof IllegalAccessException)) {
        localObject = new IllegalAccessError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchMethodException)) {
        localObject = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchFieldException)) {
        localObject = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
      }
      // The original's cause is attached when present, otherwise the original exception itself.
      localThrowable2 = paramReflectiveOperationException.getCause();
      ((LinkageError)localObject).initCause(localThrowable2 == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
      return (LinkageError)localObject;
    }
    
    static Object makeSite(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        // Arguments are lookup, name and type in that order, so paramVarArgs[2] is the expected
        // MethodType.
        Object localObject = paramMethodHandle.invokeWithArguments(paramVarArgs);
        if (!(localObject instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The returned site's target type must equal the requested type exactly.
        if (!((CallSite)localObject).getTarget().type().equals(paramVarArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return localObject;
      }
      catch (Error localError)
      {
        // Errors pass through unchanged.
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        // Other failures, including the ClassCastException and WrongMethodTypeException above,
        // become BootstrapMethodError.
        throw new BootstrapMethodError(localThrowable);
      }
    }
    
    static Object constant(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        if ((paramMethodHandle.type().parameterCount() >= 2) && (paramMethodHandle.type().parameterType(0) == MethodHandles.Lookup.class)) {
          return MethodHandles.identity((Class)paramVarArgs[2]).invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
        }
        throw new BootstrapMethodError();
      }
      catch (Error localError)
      {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }
    
    static <T extends Throwable> RuntimeException passThrough(Throwable paramThrowable)
      throws T
    {
      // Works like rethrow: the erased cast throws any Throwable unchanged.
      throw (T)paramThrowable;
    }
  }
}

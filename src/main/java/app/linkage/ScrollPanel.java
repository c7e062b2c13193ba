/*
 * Builds a titled panel stacking an optional slider, a text input tied to a float setting, and a
 * scroll pane handed to that setting. The static members resolve call targets lazily: bootstrap
 * installs a call site whose first call runs dispatch, which reads a long key from the last
 * argument, gets a field or method handle from resolveHandle and rebinds the site so later calls
 * go straight to it. A key picks a slot shared by cache and stringCache; decodeIndex fills in the
 * slot's text, and the resolve methods swap the cache entry for the class, method or field found.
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

public class ScrollPanel extends OutlinedBox {
  /**
   * Created in the constructor and passed to the float setting through attachPane before its
   * alignment and size are set.
   */
  ScrollPane scrollPane;

  /**
   * Decoded text per slot, parallel to cache; a non-null entry tells decodeIndex that the slot is
   * already decoded.
   */
  private static final String[] stringCache;
  /**
   * Five slots shared by every lookup: each starts as entry text or a ready object, and the
   * resolve methods replace text with the Class, Method or Field it names.
   */
  private static final Object[] cache = new Object[5];

  /**
   * Built as an EditorKeyHandler in the constructor and always added as a child, unlike the
   * slider.
   */
  TextInput textInput;

  /**
   * Created for every instance but attached as a child only when the constructor flag is true.
   */
  SliderWidget slider;

  /**
   * Passes straight through, so the fixed child heights set in the constructor stay as they are.
   */
  @Override
  public void setHeight(double paramDouble) {
    super.setHeight(paramDouble);
  }

  /**
   * Only the panel's own width changes; the children keep the width they copied from getWidth() in
   * the constructor.
   */
  @Override
  public void setWidth(double paramDouble) {
    super.setWidth(paramDouble);
  }

  /**
   * paramString1 becomes the title and paramString2 the input's initial text; paramInt is the
   * slider's starting value, and paramBoolean decides whether the slider is shown and is also
   * handed to the text input.
   */
  public ScrollPanel(FloatSetting paramFloatSetting, String paramString1, String paramString2, int paramInt, boolean paramBoolean) {
    super(true);
    setTitle(paramString1);
    setSelectable(false);
    setAlignment(Widget.DEFAULT_ALIGNMENT);
    setConstraints(new Constraints(0.0D, 1.0D, 5000, 1, new Margins(0, 0, 0, 0)));
    // The width has to be set before the children are built, because each copies getWidth() as its
    // own width when it is created.
    setWidth(120.0D);
    setAutoSize(true);

    // decodeString0 and decodeString1 each link their own call site on first use; a linking error
    // is stored and so surfaces here again on every later construction.
    this.slider = new SliderWidget(10.0D, 1.0D, "", decodeString0(5423, 347818688965471L), decodeString1(5424, 347818688965471L));
    this.slider.setClampedValue(paramInt);
    this.slider.setWidth(getWidth());
    this.slider.setHeight(8.0D);
    if (paramBoolean) addChild(this.slider);

    // The input gets a back-reference to this panel, the slider flag and the setting.
    this.textInput = new EditorKeyHandler(this, 64, paramBoolean, paramFloatSetting);
    this.textInput.setText(paramString2);
    this.textInput.setWidth(getWidth());
    this.textInput.setHeight(12.0D);
    this.textInput.setAutoSize(true);
    addChild(this.textInput);

    this.scrollPane = new ScrollPane(true);
    paramFloatSetting.attachPane(this.scrollPane);
    this.scrollPane.setAlignment(Widget.FILL_ALIGNMENT);
    this.scrollPane.setWidth(getWidth());
    this.scrollPane.setHeight(60.0D);
    // Children are added slider, input, pane; with the flag false the input is the first child.
    addChild(this.scrollPane);

    setHandlers(getHandler(), null);
  }
  static {
    // stringCache must exist before initCache writes slot 1; cache is already built because its
    // initializer comes earlier in textual order.
    stringCache = new String[5];
    initCache();
  }

  /**
   * Slot 1 gets int.class with its name already in stringCache, so decodeIndex returns at once for
   * it and resolveClass finds a Class and skips Class.forName; the other slots keep String entries
   * that still need decoding.
   */
  private static void initCache() {
    Object[] entries = cache;
    entries[0] = "";
    entries[1] = int.class;
    stringCache[1] = "java/lang/Integer";
    entries[2] = "";
    entries[3] = "";
    entries[4] = "";
  }

  /**
   * Every call through the returned site first reaches the dispatcher: asCollector packs all call
   * arguments into one Object[], insertArguments binds lookup, site, name and type in front, and
   * explicitCastArguments adapts the result to the site's own type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatcherHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception e) {
      // A failure while building the target is rethrown with the call name and type in the
      // message, keeping the original as cause.
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  // Resolves the member on first call, rebinds the call site to it and runs it.
  private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      // The collector boxed the trailing long key, so it is read back as a Long from the final
      // array slot.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
      // After this rebinding, calls through the site skip dispatch and invoke the member handle
      // directly.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The first call still needs a result, so the handle is spread over the collected array and
      // invoked now; it accepts the key too, because resolveHandle appended an ignored long
      // parameter.
      return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown) {
      // rethrow lets checked throwables from the target escape unchanged without being declared.
      throw rethrow(thrown);
    }
  }

  // The first character of the call name selects the kind of handle to look up.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      // Four kind characters select field access; every other character leads to a method lookup.
      if (kind != '\u00da' && kind != 'A' && kind != 'h' && kind != '\u00a4') {
        method = resolveMethod(key);
        Class declaringClass = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // 'a' gives a virtual call, 'F' a static call, and any other method kind a special call
        // with the declaring class as the caller.
        if (kind == 'a') {
          handle = lookup.findVirtual(declaringClass, memberName, memberType);
        } else if (kind == 'F') {
          handle = lookup.findStatic(declaringClass, memberName, memberType);
        } else {
          handle = lookup.findSpecial(declaringClass, memberName, memberType, declaringClass);
        }
      } else {
        field = resolveField(key);
        Class declaringClass = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        // The field kinds map, in the order checked, to instance getter, instance setter, static
        // getter and static setter.
        if (kind == '\u00da') {
          handle = lookup.findGetter(declaringClass, memberName, fieldType);
        } else if (kind == 'A') {
          handle = lookup.findSetter(declaringClass, memberName, fieldType);
        } else if (kind == 'h') {
          handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
        }
      }
      // The member handle lacks the key, so a long parameter is inserted at the last position and
      // ignored, matching the site type that ends with the key. For a site (Object,long)Object and
      // a getter (Object)T, dropping at index 1 gives (Object,long)T, which dispatch then casts to
      // the site type.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message names the exception class, whichever of field or method was resolved before
      // the failure, and the exception text; the original is not attached as cause.
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ")
          .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
          .append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /**
   * The unchecked cast to T lets any throwable leave without a throws clause; the RuntimeException
   * return type lets callers write throw rethrow(...) so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static MethodHandle dispatcherHandle() {
    // Cell 0 holds the dispatcher handle or the error from finding it; the cell is never replaced
    // once set, so a failed lookup is rethrown by every later get().
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, MethodHandles.lookup().findStatic(ScrollPanel.class, "", dispatcherType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are converted to the matching LinkageError, so the cell stores only
        // handles or LinkageErrors.
        linked = Linkage.keep(0, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Has to match what bootstrap binds and collects: lookup, site, name, type and the packed
   * argument array, returning Object.
   */
  private static MethodType dispatcherType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
        Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cell 1 holds a call site built by the bootstrap handle with decoderType; invokeExact needs the
   * exact (int,long)String signature, which this method's parameter types provide.
   */
  private static String decodeString0(int p0, long p1) {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      // Linkage.pass rethrows whatever the target threw, checked or not, without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 2 is shared by both decoding methods; if several threads race, only the first stored
   * handle or error is kept.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ScrollPanel.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Lookup, name and type in, CallSite out, the shape Linkage.site passes its arguments in.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Linkage.site compares the built site's target type against this type and rejects a mismatch.
   */
  private static MethodType decoderType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same as decodeString0 but with its own cell 3, so each decoding method links a separate call
   * site.
   */
  private static String decodeString1(int p0, long p1) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Write-once holder for a lazily built value or the LinkageError from building it; the four
   * static cells, indices 0 to 3, serve the handle and call-site getters above.
   */
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);
    Linkage(Object paramObject, LinkageError paramLinkageError)
    {
      this.value = paramObject;
      this.error = paramLinkageError;
    }
    /**
     * compareAndSet keeps only the first result stored at an index; a thread that loses the race
     * gets the winner's entry back, so all callers see one value or one error.
     */
    static Linkage keep(int paramInt, Object paramObject, LinkageError paramLinkageError) {
      cells.compareAndSet(paramInt, null, new Linkage(paramObject, paramLinkageError));
      return (Linkage)cells.get(paramInt);
    }
    Object get() {
      // A stored error is rethrown on every access instead of retrying the build.
      if (this.error != null) throw this.error;
      return this.value;
    }
    /**
     * Invokes a bootstrap handle with lookup, name and type as arguments, then checks that the
     * result is a CallSite whose target type equals the requested type in argument position 2.
     */
    static Object site(MethodHandle paramMethodHandle, Object... paramArrayOfObject) {
      try {
        Object localObject = paramMethodHandle.invokeWithArguments(paramArrayOfObject);
        if (!(localObject instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)localObject).getTarget().type().equals(paramArrayOfObject[2]))
          throw new WrongMethodTypeException();
        return localObject;
      } catch (Error localError) {
        throw localError;
      } catch (Throwable localThrowable) {
        throw new BootstrapMethodError(localThrowable);
      }
    }
    /**
     * Requires a handle taking at least two parameters with a Lookup first; the identity handle
     * for the class in argument 2 casts the bootstrap result to it, so a mismatched result ends as
     * a wrapped ClassCastException.
     */
    static Object constant(MethodHandle paramMethodHandle, Object... paramArrayOfObject) {
      try {
        if (paramMethodHandle.type().parameterCount() < 2 || 
          paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)paramArrayOfObject[2]).invoke(paramMethodHandle.invokeWithArguments(paramArrayOfObject));
      } catch (Error localError) {
        throw localError;
      } catch (Throwable localThrowable) {
        throw new BootstrapMethodError(localThrowable);
      }
    }
    static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException) {
      // A cause that is already a LinkageError is returned as it is.
      if ((paramReflectiveOperationException.getCause() instanceof LinkageError)) {
        return (LinkageError)paramReflectiveOperationException.getCause();
      }
      // Starts from IncompatibleClassChangeError and narrows to the error matching
      // IllegalAccessException, NoSuchMethodException or NoSuchFieldException.
      LinkageError localLinkageError = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof IllegalAccessException))
        localLinkageError = new IllegalAccessError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof NoSuchMethodException))
        localLinkageError = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof NoSuchFieldException))
        localLinkageError = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
      // The cause becomes the exception's own cause when it has one, otherwise the exception
      // itself.
      localLinkageError.initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
      return localLinkageError;
    }
    /**
     * Same unchecked rethrow as the outer rethrow, used by the decoding methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable paramThrowable)
      throws T
    {
      throw (T) paramThrowable;
    }
  }

  // The top bits of the key select the cache slot, the next six bits select the key offset.
  private static int decodeIndex(long paramLong) {
    // Keys must keep this shifted value below 5, the length of both slot arrays.
    int i = (int)(paramLong >>> 46);
    // Slots already decoded, and slots holding a non-String object, return at once; text entries
    // are decoded only once.
    if (stringCache[i] != null) return i;
    Object localObject1 = cache[i];
    if (!(localObject1 instanceof String)) return i;
    char[] arrayOfChar = ((String)localObject1).toCharArray();
    // Maps the six-bit field to an offset through a fixed table.
    int j = switch ((int)(paramLong >>> 42 & 0x3F)) { case 0:  yield 17; case 1:  yield 32; case 2:  yield 14; case 3:  yield 31; case 4:  yield 0; case 5:  yield 3; case 6:  yield 33; case 7:  yield 29; case 8:  yield 45; case 9:  yield 57; case 10:  yield 36; case 11:  yield 39; case 12:  yield 50; case 13:  yield 42; case 14:  yield 15; case 15:  yield 58; case 16:  yield 61; case 17:  yield 37; case 18:  yield 27; case 19:  yield 62; case 20:  yield 47; case 21:  yield 23; case 22:  yield 18; case 23:  yield 4; case 24:  yield 19; case 25:  yield 56; case 26:  yield 24; case 27:  yield 7; case 28:  yield 12; case 29:  yield 53; case 30:  yield 26; case 31:  yield 63; case 32:  yield 1; case 33:  yield 30; case 34:  yield 52; case 35:  yield 35; case 36:  yield 21; case 37:  yield 9; case 38:  yield 20; case 39:  yield 55; case 40:  yield 16; case 41:  yield 41; case 42:  yield 34; case 43:  yield 22; case 44:  yield 43; case 45:  yield 38; case 46:  yield 48; case 47:  yield 2; case 48:  yield 11; case 49:  yield 5; case 50:  yield 60; case 51:  yield 59; case 52:  yield 46; case 53:  yield 10; case 54:  yield 8; case 55:  yield 51; case 56:  yield 40; case 57:  yield 49; case 58:  yield 44; case 59:  yield 54; case 60:  yield 25; case 61:  yield 6; case 62:  yield 13; default: yield 28; };
    int[] arrayOfInt = new int[6]; for (int k = 0; k < arrayOfInt.length; k++) {
      // Six 7-bit fields come from the low 42 bits, most significant first (k = 0 reads bits 35 to
      // 41); each is reduced by the offset and wrapped into 0..127, so a field of 10 with an
      // offset of 20 gives -10, which becomes 118.
      int m = arrayOfInt[k] = ((int)(paramLong >>> 7 * (5 - k) & 0x7F)) - j;
      if (m < 0) arrayOfInt[k] += 128;
    }
    // Characters are XORed with the six values in turn, cycling; a zero value ends the loop and
    // leaves the remaining characters unchanged.
    for (int i1 = 0; i1 < arrayOfChar.length; i1++) {
      int n = arrayOfInt[(i1 % arrayOfInt.length)];
      if (n == 0) break;
      arrayOfChar[i1] = ((char)(arrayOfChar[i1] ^ n));
    }
    // The result goes to stringCache while cache keeps its String, so the resolve methods still
    // see a String and know the slot is unresolved.
    stringCache[i] = new String(arrayOfChar);
    return i;
  }

  // Entry: owner class key, method name, parameter class keys and return class key, each ended by '\b'.
  private static Method resolveMethod(long paramLong) {
    int i = decodeIndex(paramLong);
    Object localObject1 = cache[i];
    // A String in the slot means the method is not resolved yet; after the first success the slot
    // holds the Method and the final return is taken directly.
    if ((localObject1 instanceof String)) {
      String localObject2 = stringCache[i];
      int j = localObject2.indexOf('\b');
      // Class keys are written in base 36 and are resolved through the same slot mechanism.
      Class ownerClass = resolveClass(Long.parseLong(localObject2.substring(0, j), 36));
      int k = j + 1;
      j = localObject2.indexOf('\b', k);
      String str = localObject2.substring(k, j);
      // Counts the separators after the name: with one parameter the rest of the text holds two
      // terminated tokens, so m ends at 2 and paramCount at 1.
      int m = -1;
      int n = j;
      do {
        m++;
        n++;
      } while ((n = localObject2.indexOf('\b', n)) > -1);
      int paramCount = m - 1;
      Class[] arrayOfClass = new Class[paramCount];
      Class localClass = null;
      j++;
      // Reads all m tokens; the last is not stored in the array and remains in localClass as the
      // return type.
      for (int i1 = 0; i1 < m; i1++) {
        n = localObject2.indexOf('\b', j);
        localClass = resolveClass(Long.parseLong(localObject2.substring(j, n), 36));
        if (i1 < paramCount)
        {
          arrayOfClass[i1] = localClass;
        }
        j = n + 1;
      }
      Class localClass1 = ownerClass;
      // Checks the declared methods of the owner, then of each superclass, stopping after the
      // class named java.lang.Object.
      while (true) {
        Method localMethod;
        if ((localMethod = findDeclaredMethod(localClass1, str, localClass, paramCount, arrayOfClass)) != null) {
          cache[i] = localMethod;
          return localMethod;
        }
        if (localClass1.getName().equals("java.lang.Object")) {
          break;
        }
        // A class with no superclass that is not Object, such as an interface or primitive type,
        // resolves a fixed class key and ends this walk.
        if ((localClass1 = localClass1.getSuperclass()) == null) {
          resolveClass(256736563539543L);
          break;
        }
      }
      // Second pass: the interfaces of the owner and of each superclass, each searched together
      // with its superinterfaces.
      Class localClass2 = ownerClass;
      while (true) {
        Class[] interfaces = localClass2.getInterfaces();
        if (interfaces != null) {
          for (int i1 = 0; i1 < interfaces.length; i1++) {
            Method localMethod;
            if ((localMethod = findMethodInHierarchy(interfaces[i1], str, localClass, paramCount, arrayOfClass)) != null) {
              cache[i] = localMethod;
              return localMethod;
            }
          }
        }
        if (localClass2.getName().equals("java.lang.Object")) {
          break;
        }
        // When the superclass chain ends before the Object check, the walk continues from the
        // class resolved from the fixed key.
        if ((localClass2 = localClass2.getSuperclass()) == null) {
          localClass2 = resolveClass(256736563539543L);
        }
      }
      // With nothing matched, the message lists owner, return type, name and parameter types, as
      // in "NoSuchMethodException in Owner Ret name(P1, P2)".
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(localClass.getName()).append(' ').append(str).append('(');
      for (int i1 = 0; i1 < paramCount; i1++) {
        localStringBuffer.append(arrayOfClass[i1].getName());
        if (i1 + 1 < paramCount)
          localStringBuffer.append(", ");
      }
      localStringBuffer.append(')');
      throw new RuntimeException(localStringBuffer.toString());
    }
    return (Method)localObject1;
  }


  /**
   * Loads the decoded name with Class.forName on first use and stores the Class in the slot; a
   * load failure becomes a RuntimeException carrying only the failure's text.
   */
  private static Class resolveClass(long paramLong)
  {
    int i = decodeIndex(paramLong);
    Object localObject1 = cache[i];
    try {
      if ((localObject1 instanceof String)) {
        localObject1 = Class.forName(stringCache[i]);
        cache[i] = localObject1;
      }
    } catch (Exception localException) {
      throw new RuntimeException(localException.toString());
    }
    return (Class)localObject1;
  }

  // Entry: owner class key, field name and field type key, separated by '\b'.
  private static Field resolveField(long paramLong)
  {
    int i = decodeIndex(paramLong);
    Object localObject1 = cache[i];
    if ((localObject1 instanceof String)) {
      String str1 = stringCache[i];
      int j = str1.indexOf('\b');
      localObject1 = resolveClass(Long.parseLong(str1.substring(0, j), 36));
      int k = j + 1;
      j = str1.indexOf('\b', k);
      String str2 = str1.substring(k, j);
      // The field type key runs to the end of the text, so no separator follows it.
      j++; Class localClass = resolveClass(Long.parseLong(str1.substring(j), 36));
      // At each class of the superclass chain its declared fields are checked first, then its
      // interfaces and their superinterfaces.
      for (Class localClass1 = (Class)localObject1; ; ) {
        Field localField1;
        if ((localField1 = findDeclaredField(localClass1, str2, localClass)) != null) {
          cache[i] = localField1;
          return localField1;
        }
        Class[] localObject2 = localClass1.getInterfaces();

        if (localObject2 != null)
        {
          for (int m = 0; m < localObject2.length; m++)
          {
            Field localField2;
            if ((localField2 = findFieldInHierarchy(localObject2[m], str2, localClass)) != null) {
              cache[i] = localField2;
              return localField2;
            }
          }

        }

        // Reaching the class named java.lang.Object without a match throws, after Object's own
        // fields and interfaces have been searched.
        if (localClass1.getName().equals("java.lang.Object")) {
          StringBuffer localStringBuffer = new StringBuffer();
          localStringBuffer.append("NoSuchFieldException in ").append(((Class)localObject1).getName()).append(' ').append(localClass.getName()).append(' ').append(str2);
          throw new RuntimeException(localStringBuffer.toString());
        }

        // A class with no superclass that is not Object continues from the class resolved from the
        // fixed key.
        if (((localClass1 = localClass1.getSuperclass()) == null))
          localClass1 = resolveClass(256736563539543L);
      }
    }
    // An already resolved slot returns the cached Field directly.
    return (Field)localObject1;
  }
  /**
   * Depth-first: the class's own declared methods, then each superinterface in getInterfaces
   * order, returning the first match.
   */
  private static Method findMethodInHierarchy(Class paramClass, String paramString, Class paramClass1, int paramInt, Class[] paramArrayOfClass) { Method localMethod;
    if ((localMethod = findDeclaredMethod(paramClass, paramString, paramClass1, paramInt, paramArrayOfClass)) != null) return localMethod;
    Class[] arrayOfClass = paramClass.getInterfaces();
    if (arrayOfClass != null)
      for (int i = 0; i < arrayOfClass.length; i++)
        if ((localMethod = findMethodInHierarchy(arrayOfClass[i], paramString, paramClass1, paramInt, paramArrayOfClass)) != null)
          return localMethod;
    return null; }

  /**
   * Same depth-first order as findMethodInHierarchy, for fields.
   */
  private static Field findFieldInHierarchy(Class paramClass, String paramString, Class paramClass1) { Field localField;
    if ((localField = findDeclaredField(paramClass, paramString, paramClass1)) != null) return localField;
    Class[] arrayOfClass = paramClass.getInterfaces();
    if (arrayOfClass != null)
      for (int i = 0; i < arrayOfClass.length; i++)
        if ((localField = findFieldInHierarchy(arrayOfClass[i], paramString, paramClass1)) != null)
          return localField;
    return null; }

  /**
   * Matches exact name, identical return type, parameter count and identical parameter types in
   * order; j counts the leading matching parameters and has to reach paramInt.
   */
  private static Method findDeclaredMethod(Class paramClass, String paramString, Class paramClass1, int paramInt, Class[] paramArrayOfClass) {
    Method[] arrayOfMethod = paramClass.getDeclaredMethods();
    for (int i = 0; i < arrayOfMethod.length; i++)
    {
      if (arrayOfMethod[i].getName().equals(paramString)) {
        if ((arrayOfMethod[i].getReturnType() == paramClass1) && (arrayOfMethod[i].getParameterTypes().length == paramInt)) {
          int j = 0;
          for (int k = 0; k < paramInt; k++) { if (arrayOfMethod[i].getParameterTypes()[k] != paramArrayOfClass[k]) break;
            j++; }
          if (j == paramInt) return arrayOfMethod[i] ; 
        } }
    }
    return null;
  }

  /**
   * The field type has to be the identical Class; a field of a subtype or supertype does not
   * match.
   */
  private static Field findDeclaredField(Class paramClass1, String paramString, Class paramClass2) {
    Field[] arrayOfField = paramClass1.getDeclaredFields();
    for (int i = 0; i < arrayOfField.length; i++) {
      if ((arrayOfField[i].getName().equals(paramString)) && (arrayOfField[i].getType() == paramClass2)) {
        return arrayOfField[i] ;
      }
    }
    return null;
  }
}

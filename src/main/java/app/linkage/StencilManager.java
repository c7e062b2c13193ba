/*
 * Manages nested stencil-buffer masking for OpenGL drawing through LWJGL, tracking a nesting depth
 * and a map of StencilState objects keyed by that depth. beginMask clears the stencil buffer at
 * the outermost level, enables the test and raises depth. The push methods set the stencil
 * function and ops and record the state at the current depth. endMask lowers depth and either
 * disables the test or re-applies the state saved for the outer level. Static helpers rebuild a
 * packed depth-stencil renderbuffer for the game's sampler view, and the remaining code links call
 * sites at run time: long keys pick slots in the shared cache and strings tables, which are
 * decoded and resolved lazily to classes, methods and fields.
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
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.EXTPackedDepthStencil;
import org.lwjgl.opengl.GL11;

public final class StencilManager {
  /**
   * When true, pushMask and pushStencilLayer use GL_ALWAYS instead of GL_NEVER, so fragments pass
   * the stencil test instead of failing it.
   */
  private boolean inverted;
  /**
   * Built at the end of static init, after the slot tables are filled; the public constructor
   * still allows separate instances with their own depth and states.
   */
  private static final StencilManager INSTANCE;
  /**
   * Decoded text per slot; a slot stays null until decodeEntry fills it from the matching cache
   * entry.
   */
  private static final String[] strings;
  /**
   * Current nesting level, where 1 means no mask is open; it is also the stencil reference value
   * and the key into states.
   */
  private int depth;
  /**
   * State applied at each depth, kept so endMask can re-apply the outer level's state after an
   * inner level closes.
   */
  private final HashMap<Integer, StencilState> states;
  /**
   * Per-slot value: a String still to be decoded and resolved, or the Class, Method or Field that
   * replaces it once resolved.
   */
  private static final Object[] cache;

  static {
    // Both tables are allocated and seeded before the shared instance is built, because the static
    // lookups below read them by slot.
    cache = new Object[5];
    strings = new String[5];
    initStrings();

    INSTANCE = new StencilManager();
  }

  public StencilManager() {
    this.states = new HashMap<Integer, StencilState>();
    depth = 1;
  }

  public static StencilManager getInstance() {
    return INSTANCE;
  }

  /**
   * Only the outermost call clears the stencil buffer to 0, so nested masks keep the values
   * written by outer ones. When depth passes the largest value the stencil bits can hold, a
   * message is printed and depth falls back to 1; with 8 stencil bits getMaxStencil is 255, so the
   * call that would raise depth to 256 resets it instead.
   */
  public void beginMask() {
    if (depth == 1) {
      GL11.glClearStencil(0);
      GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
    }

    GL11.glEnable(GL11.GL_STENCIL_TEST);
    depth += 1;

    if (depth > getMaxStencil()) {
      System.out.println(siteText0(4993, 347993761676481L));
      depth = 1;
    }
  }

  /**
   * At depth 1 nothing is open, so it prints a message and returns without touching GL state.
   * Returning to depth 1 turns the stencil test off; otherwise the state stored for the new, outer
   * depth is taken out of the map and re-applied. Example: depth 3 drops to 2, and the state saved
   * at 2 is restored and removed.
   */
  public void endMask() {
    if (depth == 1) {
      System.out.println(siteText1(4994, 347993761676481L));
      return;
    }

    depth -= 1;

    if (depth == 1) {
      GL11.glDisable(GL11.GL_STENCIL_TEST);
    }
    else {
      StencilState state = states.remove(depth);

      if (state != null) {
        state.restore();
      }
    }
  }

  /**
   * Reads the stencil bit count of the current framebuffer from GL, so a GL context must be
   * current.
   */
  public int getStencilBits() {
    return GL11.glGetInteger(GL11.GL_STENCIL_BITS);
  }

  /**
   * Fragments pass only where the stored stencil value equals the current depth, and all three ops
   * keep the buffer unchanged.
   */
  public void pushEqual() {
    applyState(new StencilState(this, GL11.GL_EQUAL, depth, getMaxStencil(), GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP));
  }

  /**
   * The test is GL_NOTEQUAL: fragments pass only where the stored value differs from the current
   * depth, again without writing the buffer.
   */
  public void pushGreater() {
    applyState(new StencilState(this, GL11.GL_NOTEQUAL, depth, getMaxStencil(), GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP));
  }

  /**
   * Returns null when nothing has been pushed at this depth.
   */
  public StencilState currentState() {
    return states.get(depth);
  }

  public int getDepth() {
    return depth;
  }

  /**
   * Computes 2^bits - 1, e.g. 255 for 8 bits; each pushed state uses it as the mask, so every
   * stencil bit takes part in the test.
   */
  public int getMaxStencil() {
    return (int)(Math.pow(2, getStencilBits()) - 1);
  }

  /**
   * Every op is GL_REPLACE, so the reference value is written whether the test fails or passes.
   * With inverted false, GL_NEVER discards colour output while the fail op still stores the
   * reference; with inverted true, GL_ALWAYS lets the shape draw too. reversed picks the
   * reference: depth itself, or depth - 1, e.g. at depth 3 it writes 2, the value pushEqual tests
   * for at depth 2.
   */
  public void pushStencilLayer(boolean reversed) {
    applyState(new StencilState(
        this,
        inverted ? GL11.GL_ALWAYS : GL11.GL_NEVER,
        reversed ? depth : depth - 1,
        getMaxStencil(),
        GL11.GL_REPLACE,
        GL11.GL_REPLACE,
        GL11.GL_REPLACE
    ));
  }

  /**
   * Only the stencil-fail op replaces; depth-fail and pass keep. With GL_NEVER every fragment
   * fails, so the shape stamps depth into the buffer without drawing colour; with GL_ALWAYS every
   * fragment passes, so the keep ops leave the buffer as it was.
   */
  public void pushMask() {
    applyState(new StencilState(
        this,
        inverted ? GL11.GL_ALWAYS : GL11.GL_NEVER,
        depth,
        getMaxStencil(),
        GL11.GL_REPLACE,
        GL11.GL_KEEP,
        GL11.GL_KEEP
    ));
  }

  /**
   * Sends the stencil function and ops to GL, then records state at the current depth, replacing
   * any state pushed earlier at the same depth; endMask reads this map when the level above
   * closes.
   */
  public void applyState(StencilState state) {
    GL11.glStencilFunc(StencilState.func, StencilState.ref, StencilState.mask);
    GL11.glStencilOp(StencilState.fail, StencilState.zFail, StencilState.zPass);
    states.put(depth, state);
  }

  /**
   * Immediate-mode quad spanning corner (x, y) to corner (width, height): the last two arguments
   * are used as the far corner's coordinates.
   */
  public void drawRect(double x, double y, double width, double height) {
    GL11.glBegin(GL11.GL_QUADS);
    GL11.glVertex2d(x, height);
    GL11.glVertex2d(width, height);
    GL11.glVertex2d(width, y);
    GL11.glVertex2d(x, y);
    GL11.glEnd();
  }

  public void setInverted(boolean value) {
    inverted = value;
  }

  /**
   * Rebuilds the attachment only when the view is enabled and its count is 0 or more, then sets
   * the view's mode to -1.
   */
  public static void resetFramebuffer() {
    Mesh view = Game.getSamplerView();
    if (!view.isEnabled() || view.getCount() <= -1) {
      return;
    }

    attachStencilBuffer(view);
    view.setMode(-1);
  }

  /**
   * Deletes the renderbuffer named by view.getCount(), makes a new packed depth-stencil
   * renderbuffer sized Game.getLength() by Game.getStride(), and attaches that one buffer to both
   * the stencil and depth points of the bound framebuffer.
   */
  public static void attachStencilBuffer(Mesh view) {
    EXTFramebufferObject.glDeleteRenderbuffersEXT(view.getCount());
    int renderbuffer = EXTFramebufferObject.glGenRenderbuffersEXT();
    EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, renderbuffer);
    EXTFramebufferObject.glRenderbufferStorageEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, EXTPackedDepthStencil.GL_DEPTH_STENCIL_EXT, Game.getLength(), Game.getStride());
    EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_STENCIL_ATTACHMENT_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, renderbuffer);
    EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_DEPTH_ATTACHMENT_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, renderbuffer);
  }

  /**
   * Emits 361 rim points, one per degree from 0 to 360 inclusive, so the last point repeats the
   * first and closes the shape; sin feeds x and cos feeds y, so the rim starts at (x, y + radius).
   */
  public void drawCircle(double x, double y, double radius) {
    GL11.glBegin(GL11.GL_TRIANGLE_FAN);

    for (int i = 0; i <= 360; i++) {
      GL11.glVertex2d(x + Math.sin((i * Math.PI) / 180) * radius, y + Math.cos((i * Math.PI) / 180) * radius);
    }

    GL11.glEnd();
  }

  /**
   * Clears the stencil buffer to 0, forgets every saved state and returns to depth 1; the enabled
   * state of the stencil test is left as it is.
   */
  public void reset() {
    GL11.glClearStencil(0);
    GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
    states.clear();
    depth = 1;
  }

  /**
   * A String in cache marks a slot still to be decoded and resolved, while a Class, as in slot 1,
   * is used as is. strings[1] is preset, so decodeEntry returns at once for that slot.
   */
  private static void initStrings() {
    cache[0] = "";
    cache[1] = Integer.TYPE;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Finds a static method of this class with the bootstrapType0 signature and keeps it in cell 0.
   * A lookup failure is turned into a LinkageError and stored in the cell as well, so later calls
   * rethrow that error from get instead of retrying.
   */
  private static MethodHandle bootstrapHandle0() {
    Linkage linked = Linkage.cells.get(0);

    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                MethodHandles.lookup().findStatic(StencilManager.class, "", bootstrapType0()),
                null
            );
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(0, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * The site's first target is the bootstrapHandle0 handle with lookup, site, name and type bound
   * in front and every call argument collected into one Object[], which matches linkCallSite's
   * parameters; the real target replaces it on the first call.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site;
    Exception exc;

    site = new MutableCallSite(type);

    try {
      site.setTarget(
          MethodHandles.explicitCastArguments(
              MethodHandles.insertArguments(
                  bootstrapHandle0().asCollector(Object[].class, type.parameterCount()),
                  0,
                  new Object[] {
                      lookup,
                      site,
                      name,
                      type
                  }
              ),
              type
          )
      );
    }
    catch (Exception exc2) {
      exc = exc2;

      // The message carries the site name and type so a failed link can be traced to its call
      // site.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), exc);
    }

    return site;
  }

  private static MethodType bootstrapType0() {
    Class<?>[] args;

    args = new Class<?>[] {
        MethodHandles.Lookup.class,
        MutableCallSite.class,
        String.class,
        MethodType.class,
        Object[].class,
    };

    return MethodType.methodType(Object.class, args);
  }

  /**
   * Runs on a site's first call. The last argument is the long key that selects the member; the
   * resolved handle becomes the site's target, so later calls go straight to it, and this first
   * call is finished by spreading args into the handle. Any throwable is rethrown unchanged,
   * checked or not.
   */
  private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      MethodHandle spreader;
      MethodHandle handle;

      handle =
          resolveHandle(
              lookup,
              site,
              name,
              type,
              ((Long) args[args.length - 1]).longValue()
          );

      // explicitCastArguments adapts the handle to the site's exact type, which setTarget
      // requires.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));

      spreader = handle.asSpreader(Object[].class, args.length);

      return (Object)spreader.invoke(args);
    }
    catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }

  /**
   * The generic cast makes the compiler treat any throwable as unchecked, so checked exceptions
   * pass through unwrapped; the RuntimeException return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
    throw (T) e;
  }

  /**
   * Fields and methods come from the same keyed tables as classes. Four characters select field
   * getter, setter, static getter or static setter; for methods one character selects virtual, one
   * static, and any other findSpecial with the declaring class as the caller.
   */
  private static MethodHandle resolveHandle(
      MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long constant) {

    Method method;
    Class<?> declaringClass;
    Field field;
    Class<?> fieldType;
    String fieldName;
    MethodType methodType;
    MethodHandle target;
    String methodName;
    char opcode;

    method = null;
    field = null;
    // the first letter of the call-site name selects the kind of member access
    opcode = name.charAt(0);

    try {
      if ('\u00d4' == opcode || 'c' == opcode ||
          'm' == opcode || 'z' == opcode) {
        field = resolveField(constant);
        declaringClass = field.getDeclaringClass();
        fieldName = field.getName();
        fieldType = field.getType();

        if ('\u00d4' == opcode) {
          target = lookup.findGetter(declaringClass, fieldName, fieldType);
        }
        else if ('c' == opcode) {
          target = lookup.findSetter(declaringClass, fieldName, fieldType);
        }
        else if ('m' == opcode) {
          target = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
        }
        else {
          target = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
        }
      }
      else {
        method = resolveMethod(constant);
        declaringClass = method.getDeclaringClass();
        methodName = method.getName();

        methodType = MethodType.methodType(
            method.getReturnType(), method.getParameterTypes());

        if ('\u00d8' == opcode) {
          target = lookup.findVirtual(declaringClass, methodName, methodType);
        }
        else if ('Y' == opcode) {
          target = lookup.findStatic(declaringClass, methodName, methodType);
        }
        else {
          target = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
        }
      }

      // The site's trailing long only carries the member key. Example: for a site typed (int,
      // long) returning String, 2 - 1 = 1, so an ignored long is added at position 1.
      return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
    }
    catch (Exception exc) {
      // Reports the exception class, the member being resolved if one was found, and the cause
      // text.
      StringBuilder buf;
      String text;

      buf = new StringBuilder();

      if (field != null) {
        text = field.toString();
      }
      else if (method != null) {
        text = method.toString();
      }
      else {
        text = " null ";
      }

      buf.append(exc.getClass().getName())
          .append(" : ")
          .append(text)
          .append(" : ")
          .append(exc.toString());

      throw new RuntimeException(buf.toString());
    }
  }

  /**
   * Type of both text call sites; invokeExact in siteText0 and siteText1 must match it exactly.
   */
  private static MethodType siteType() {
    return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
  }

  /**
   * The call site in cell 1 is built once by passing the lookup, an empty name and siteType to the
   * bootstrapHandle1 method through Linkage.site. A LinkageError during building is kept in the
   * cell and rethrown by get on every later call.
   */
  private static String siteText0(int testIndex, long testValue) {
    Linkage linked = Linkage.cells.get(1);

    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()),
                null
            );
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(testIndex, testValue);
    }
    catch (Throwable e) {
      // Throwables from the target are rethrown unchanged.
      throw Linkage.pass(e);
    }
  }

  /**
   * Same steps as siteText0 but with its own call site in cell 3, so each caller links and keeps a
   * separate target.
   */
  private static String siteText1(int testIndex, long testValue) {
    Linkage linked = Linkage.cells.get(3);

    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()),
            null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(testIndex, testValue);
    }
    catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  /**
   * Cell 2 holds the call-site factory used by both text sites; lookup failures are stored and
   * rethrown as in bootstrapHandle0.
   */
  private static MethodHandle bootstrapHandle1() {
    Linkage linked = Linkage.cells.get(2);

    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findStatic(StencilManager.class, "", bootstrapType1()),
            null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * Lookup, name and type in, CallSite out; Linkage.site checks the result against this shape.
   */
  private static MethodType bootstrapType1() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
    });
  }

  /**
   * Decodes the key to a slot. If the slot still holds a String, the class named by the decoded
   * text is loaded and cached; otherwise the cached Class is returned. A load failure becomes a
   * RuntimeException holding only the cause text.
   */
  private static Class resolveClass(long encoded) {
    int type;
    Class resolved = null;

    type = decodeEntry(encoded);
    Object obj = cache[type];

    try {
      if (obj instanceof String) {
        resolved = Class.forName(strings[type]);
        cache[type] = resolved;
        return resolved;
      }
    }
    catch (Exception err) {
      throw new RuntimeException(err.toString());
    }

    resolved = (Class) obj;
    return resolved;
  }

  /**
   * Decoded text holds fields separated by backspace: a base-36 class key, the method name, then a
   * base-36 key for each parameter type and lastly the return type, each type key followed by a
   * separator, the last one included. Example: key, name, A, B, R gives count 3, so argCount is 2
   * and R is the return type. A found method replaces the slot's String.
   */
  private static Method resolveMethod(long encoded) {
    String methodName;
    Class cls;
    Class c;
    String value;
    int start;
    int end;
    int scan;
    int count;
    int argCount;
    Class<?>[] args;
    Class<?> retn;

    int type = decodeEntry(encoded);
    Object obj = cache[type];

    if (!(obj instanceof String)) {
      return (Method) obj;
    }

    value = strings[type];
    end = value.indexOf('\b');
    cls = resolveClass(Long.parseLong(value.substring(0, end), 36));

    start = end + 1;
    end = value.indexOf('\b', start);
    methodName = value.substring(start, end);

    // counts the type entries after the name: parameter types followed by the return type
    count = -1;
    scan = end;

    do {
      count++;
      scan++;
    }
    while ((scan = value.indexOf('\b', scan)) > -1);

    argCount = count - 1;

    args = new Class[argCount];
    retn = null;

    start = end + 1;

    // The last key parsed stays in retn as the return type; earlier ones fill args in order.
    for (int i = 0; i < count; i++) {
      end = value.indexOf('\b', start);
      retn = resolveClass(Long.parseLong(value.substring(start, end), 36));

      if (i < argCount) {
        args[i] = retn;
      }

      start = end + 1;
    }

    c = cls;

    // First pass: the class and each superclass, by declared methods, stopping at
    // java.lang.Object.
    do {
      Method m;

      m = findMethod(c, methodName, retn, argCount, args);

      if (m != null) {
        cache[type] = m;
        return m;
      }
      else if (c.getName().equals("java.lang.Object")) {
        break;
      }
      else {
        // When the chain ends without reaching Object, a fixed class key is resolved and this pass
        // stops.
        if ((c = c.getSuperclass()) == null) {
          resolveClass(261097155416465L);
          break;
        }
      }
    }
    while (true);

    // Second pass: the interfaces of the class and of each superclass, each searched through its
    // superinterfaces.
    c = cls;

    do {
      Class[] ifcs;

      if ((ifcs = c.getInterfaces()) != null) {
        for (int i = 0; i < ifcs.length; i++) {
          Method m;

          m = findMethodRecursive(ifcs[i], methodName, retn, argCount, args);

          if (m != null) {
            cache[type] = m;
            return m;
          }
        }
      }

      if (c.getName().equals("java.lang.Object")) {
        break;
      }
      else {
        if ((c = c.getSuperclass()) == null) {
          // A null superclass continues the walk from the class behind the fixed key.
          c = resolveClass(261097155416465L);
        }
      }
    }
    while (true);

    // No match: the message lists the class, return type, name and parameter types.
    StringBuffer buf = new StringBuffer();
    buf.append("NoSuchMethodException in ");
    buf.append(cls.getName());
    buf.append(' ');
    buf.append(retn.getName());
    buf.append(' ');
    buf.append(methodName);
    buf.append('(');

    for (int i = 0; i < argCount; i++) {
      buf.append(args[i].getName());

      if (i + 1 < argCount) {
        buf.append(", ");
      }
    }

    buf.append(')');

    throw new RuntimeException(buf.toString());
  }

  /**
   * Decoded text is a class key, a field name and a type key separated by backspaces, with no
   * separator after the type key. Each class from the named one upward is checked for a declared
   * field with that name and exact type, then its interfaces recursively, before moving to the
   * superclass; the first hit replaces the slot's String.
   */
  private static Field resolveField(long encoded) {
    int type;
    String fieldName;
    String name;
    Class cls;
    Class c;
    Class field;
    String clsName;
    String fieldType;
    int start;
    int end;

    type = decodeEntry(encoded);

    Object obj = cache[type];

    if (obj instanceof String) {
      name = strings[type];

      end = name.indexOf('\b');
      clsName = name.substring(0, end);
      cls = resolveClass(Long.parseLong(clsName, 36));

      start = end + 1;
      end = name.indexOf('\b', start);
      fieldName = name.substring(start, end);

      start = end + 1;
      fieldType = name.substring(start);
      field = resolveClass(Long.parseLong(fieldType, 36));

      c = cls;

      Class[] ifcs;

      do {
        Field f;

        f = findField(c, fieldName, field);

        if (f != null) {
          cache[type] = f;
          return f;
        }
        else {
          ifcs = c.getInterfaces();
        }

        for (int i = 0; ifcs != null && i < ifcs.length; i++) {
          f = findFieldRecursive(ifcs[i], fieldName, field);

          if (f != null) {
            cache[type] = f;
            return f;
          }
        }

        if (c.getName().equals("java.lang.Object")) {
          break;
        }
        else {
          if ((c = c.getSuperclass()) == null) {
            c = resolveClass(261097155416465L);
          }
        }
      }
      while (true);

      // No match: the message lists the class, the field type and the field name.
      StringBuffer buf = new StringBuffer();
      buf.append("NoSuchFieldException in ")
          .append(cls.getName())
          .append(' ')
          .append(field.getName())
          .append(' ')
          .append(fieldName);

      throw new RuntimeException(buf.toString());
    }
    else {
      return (Field) obj;
    }
  }

  /**
   * Depth-first over an interface and its superinterfaces; returns the first match or null.
   */
  private static Field findFieldRecursive(Class c, String name, Class value) {
    Class[] ifcs;
    Field f;

    f = findField(c, name, value);

    if (f != null) {
      return f;
    }
    else {
      ifcs = c.getInterfaces();
    }

    for (int i = 0; ifcs != null && i < ifcs.length; i++) {
      f = findFieldRecursive(ifcs[i], name, value);

      if (f != null) {
        return f;
      }
    }

    return null;
  }

  /**
   * The top 18 bits of the key give the slot. A slot is decoded once: if strings already holds
   * text, or cache no longer holds a String, the slot is returned as is. Otherwise the six bits
   * starting at bit 42 pick a shift from the table, and the low 42 bits give six 7-bit parts that,
   * less that shift modulo 128, form a repeating XOR key over the slot's cache text; the result
   * goes into strings.
   */
  private static int decodeEntry(long encoded) {
    int opt;
    char[] c;
    int type = (int) (encoded >>> 46);

    if (strings[type] != null) {
      return type;
    }

    Object obj = cache[type];

    if (!(obj instanceof String)) {
      return type;
    }

    opt = (int) ((encoded >>> 42) & 63);

    switch (opt) {
      case 0:
        opt = 6;
        break;

      case 1:
        opt = 48;
        break;

      case 2:
        opt = 63;
        break;

      case 3:
        opt = 50;
        break;

      case 4:
        opt = 36;
        break;

      case 5:
        opt = 11;
        break;

      case 6:
        opt = 44;
        break;

      case 7:
        opt = 21;
        break;

      case 8:
        opt = 10;
        break;

      case 9:
        opt = 42;
        break;

      case 10:
        opt = 15;
        break;

      case 11:
        opt = 1;
        break;

      case 12:
        opt = 18;
        break;

      case 13:
        opt = 5;
        break;

      case 14:
        opt = 54;
        break;

      case 15:
        opt = 0;
        break;

      case 16:
        opt = 8;
        break;

      case 17:
        opt = 41;
        break;

      case 18:
        opt = 27;
        break;

      case 19:
        opt = 60;
        break;

      case 20:
        opt = 7;
        break;

      case 21:
        opt = 16;
        break;

      case 22:
        opt = 22;
        break;

      case 23:
        opt = 23;
        break;

      case 24:
        opt = 2;
        break;

      case 25:
        opt = 53;
        break;

      case 26:
        opt = 46;
        break;

      case 27:
        opt = 61;
        break;

      case 28:
        opt = 47;
        break;

      case 29:
        opt = 14;
        break;

      case 30:
        opt = 29;
        break;

      case 31:
        opt = 37;
        break;

      case 32:
        opt = 12;
        break;

      case 33:
        opt = 34;
        break;

      case 34:
        opt = 33;
        break;

      case 35:
        opt = 49;
        break;

      case 36:
        opt = 30;
        break;

      case 37:
        opt = 35;
        break;

      case 38:
        opt = 62;
        break;

      case 39:
        opt = 26;
        break;

      case 40:
        opt = 25;
        break;

      case 41:
        opt = 59;
        break;

      case 42:
        opt = 3;
        break;

      case 43:
        opt = 19;
        break;

      case 44:
        opt = 24;
        break;

      case 45:
        opt = 9;
        break;

      case 46:
        opt = 4;
        break;

      case 47:
        opt = 58;
        break;

      case 48:
        opt = 52;
        break;

      case 49:
        opt = 56;
        break;

      case 50:
        opt = 32;
        break;

      case 51:
        opt = 39;
        break;

      case 52:
        opt = 17;
        break;

      case 53:
        opt = 43;
        break;

      case 54:
        opt = 45;
        break;

      case 55:
        opt = 57;
        break;

      case 56:
        opt = 51;
        break;

      case 57:
        opt = 13;
        break;

      case 58:
        opt = 40;
        break;

      case 59:
        opt = 55;
        break;

      case 60:
        opt = 28;
        break;

      case 61:
        opt = 38;
        break;

      case 62:
        opt = 31;
        break;

      default:
        opt = 20;
        break;
    }

    int start = opt;
    int[] keys = new int[6];

    // six 7-bit key parts from the low bits, each shifted down by the table value
    for (int i = 0; i < 6; i++) {
      // Part 0 takes bits 35 to 41 and part 5 bits 0 to 6. Example: a part of 5 with a shift of 10
      // gives -5, wrapped to 123.
      opt = (int) ((encoded >>> (7 * (5 - i))) & 127) - start;
      if (opt < 0) {
        opt += 128;
      }
      keys[i] = opt;
    }

    c = ((String) obj).toCharArray();

    for (int index = 0; index < c.length; index++) {
      opt = keys[index % keys.length];

      // A zero key part stops the XOR, leaving the rest of the text as it was.
      if (opt == 0) {
        break;
      }

      c[index] ^= opt;
    }

    strings[type] = new String(c);

    return type;
  }

  /**
   * Checks only methods declared directly on cls; a match needs the same name, the identical
   * return class and identical parameter classes in order, with no subtype matching. Returns the
   * first match or null.
   */
  private static Method findMethod(Class cls, String name, Class retnType, int argsSize, Class[] argTypes) {
    Method[] methods;
    Method method;
    Class<?>[] args;

    methods = cls.getDeclaredMethods();

    for (Method m : methods) {
      if (m.getName().equals(name) && m.getReturnType() == retnType) {
        method = m;
      }
      else {
        continue;
      }

      args = method.getParameterTypes();

      if (args.length == argsSize) {
        for (int i = 0; i < argsSize; i++) {
          if (args[i] != argTypes[i]) {
            method = null;
            break;
          }
        }

        if (method != null) {
          return method;
        }
      }
    }

    return null;
  }

  /**
   * Declared fields of cls only, matched by name and identical type class.
   */
  private static Field findField(Class cls, String name, Class retnType) {
    Field[] fields;
    Field field;

    fields = cls.getDeclaredFields();

    for (Field f : fields) {
      if (f.getName().equals(name) && f.getType() == retnType) {
        field = f;
        return field;
      }
    }

    return null;
  }

  /**
   * Checks cls, then its interfaces depth-first in declaration order.
   */
  private static Method findMethodRecursive(Class cls, String name, Class retnType, int argsSize, Class[] argTypes) {
    Method method;
    Class[] ifcs;

    method = findMethod(cls, name, retnType, argsSize, argTypes);

    if (method != null) {
      return method;
    }
    else {
      ifcs = cls.getInterfaces();
    }

    Method m;

    for (int i = 0; ifcs != null && i < ifcs.length; i++) {
      m = findMethodRecursive(ifcs[i], name, retnType, argsSize, argTypes);

      if (m != null) {
        return m;
      }
    }

    return null;
  }

  /**
   * Write-once cells for linked values: each cell holds either a value or the LinkageError met
   * while producing it. keep uses compareAndSet, so when threads race the first stored result wins
   * and every caller gets that one.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;

    static {
      // Cells 0 and 2 hold the two bootstrap handles, 1 and 3 the two text call sites.
      cells = new AtomicReferenceArray<Linkage>(4);
    }

    Linkage(Object obj, LinkageError error2) {
      value = obj;
      error = error2;
    }

    static Linkage keep(int index, Object linked, LinkageError fault) {
      cells.compareAndSet(index, null, new Linkage(linked, fault));
      return cells.get(index);
    }

    /**
     * Rethrows the stored error on each call, so a failed link fails the same way every time.
     */
    Object get() {
      if (error == null) {
        return value;
      }
      else {
        throw error;
      }
    }

    /**
     * Runs a bootstrap method, then requires a CallSite whose target type equals args[2], the
     * requested type. Errors pass through; other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle factory, Object... args) {
      Object linked;

      try {
        linked = factory.invokeWithArguments(args);

        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite)linked).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return linked;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * The factory must take at least two parameters, the first a Lookup; its result is cast
     * through an identity handle to the class given in args[2].
     */
    static Object constant(MethodHandle factory, Object... args) {
      Object linked;

      try {
        if (factory.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }

        if (factory.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        linked = factory.invokeWithArguments(args);

        return MethodHandles.identity((Class<?>) args[2]).invoke(linked);
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and anything
     * else to IncompatibleClassChangeError, with the cause, or the exception itself, chained.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      LinkageError linked;

      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }

      linked = new IncompatibleClassChangeError(error.getMessage());

      if (error instanceof IllegalAccessException) {
        linked = new IllegalAccessError(error.getMessage());
      }

      if (error instanceof NoSuchMethodException) {
        linked = new NoSuchMethodError(error.getMessage());
      }

      if (error instanceof NoSuchFieldException) {
        linked = new NoSuchFieldError(error.getMessage());
      }

      linked.initCause(error.getCause() == null ? error : error.getCause());
      return linked;
    }

    /**
     * Rethrows unchanged, as rethrowUnchecked does.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}

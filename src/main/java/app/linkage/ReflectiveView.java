/*
 * Shows a fixed-size view on top of Actor2 that keeps a Recorder in step with its own size and
 * position, and gets its label through a call site that is linked at run time. The constructor
 * hides and disables the view, installs a Gauge listener and adds the recorder to the Preferences
 * modules, while register and the first tick register the recorder. Each tick then pushes width,
 * value and bounds to the recorder. The label goes through invokeSite, whose cached
 * MutableCallSite turns a key into a cached class, method or field on first use, links a method
 * handle to it and retargets itself. The static caches resolvedCache, names and Linkage.cells are
 * shared by all instances and filled lazily.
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

public class ReflectiveView extends Actor2
{
   /**
    * Created with this view as its owner. The same instance is added to the Preferences modules in
    * the constructor and is updated on every tick.
    */
   private Recorder recorder = new Recorder(this);
   /**
    * Guards the one-time recorder registration in tick. It is set only after super.tick has
    * returned without throwing.
    */
   private boolean initialized = false;

   @Override
   public void register()
   {
      // Registers the view before its recorder.
      super.register();
      recorder.register();
   }

   @Override
   public void tick()
   {
      // If super.tick throws a GameException, it goes out unchanged and the recorder updates below
      // are skipped for this tick. Because initialized stays false, the next tick tries the
      // registration again.
      try
      {
         super.tick();
         if (!this.initialized)
         {
            this.recorder.register();
            this.initialized = true;
         }
      }
      catch (GameException e)
      {
         throw passThrough(e);
      }
      // The recorder gets 137.5 as its width (275 / 2) and 50.0 as its value.
      this.recorder.setWidth(getPreferredWidth());
      this.recorder.setValue(getPreferredHeight());
      // The y coordinate is the view's y plus the scroll bar's width.
      this.recorder.setBounds(super.getPosX(), super.getPosY() + super.getScrollBar().getWidth());
   }

   @Override
   public double getPreferredWidth()
   {
      // Evaluates to 137.5.
      return 275.0 / 2.0;
   }

   @Override
   public double getPreferredHeight()
   {
      return 50.0;
   }

   @Override
   public double getMinimumHeight()
   {
      // At 20.0, the minimum sits below the preferred height of 50.0.
      return 20.0;
   }

   @Override
   public double getHeight()
   {
      // Reports the preferred width, 137.5.
      return getPreferredWidth();
   }

   /**
    * Overrides without calling super, so the base hide handling does not run.
    */
   @Override
   public void onHide()
   {
   }

   /**
    * Overrides without calling super, so the base layout handling does not run.
    */
   @Override
   public void onLayout()
   {
   }

   @Override
   public void applyVisibility(boolean arg0, boolean arg2)
   {
      // The recorder's flag mirrors only the first argument; the second goes only to the base
      // class.
      super.applyVisibility(arg0, arg2);
      this.recorder.setFlag(arg0);
   }

   public ReflectiveView()
   {
      // Clears every hierarchy flag. The view itself then ends up disabled and hidden but fixed,
      // which is the opposite of the hierarchy's fixed setting.
      super.getHierarchy().setFixed(false);
      super.getHierarchy().setVisible(false);
      super.getHierarchy().setEnabled(false);
      super.getHierarchy().setDrawEnabled(false);
      super.getHierarchy().setPinned(false);
      this.setLabel(Defaults.STANDARD);
      this.setListener(new Gauge(this));
      // The recorder joins the modules at construction, before register or tick run.
      Preferences.getModules().add(this.recorder);
      super.setEnabled(false);
      super.setVisible(false);
      super.setFixed(true);
   }

   /**
    * Returns the shared field instance that tick keeps updating.
    */
   public Recorder getRecorder()
   {
      return this.recorder;
  }

   @Override
   public String getLabel()
   {
      // The key selects a resolvedCache slot through decodeIndex, and the string returned is
      // whatever the linked target produces for this index and key.
      return invokeSite(2616, 318332184170172L);
   }

   /**
    * Each slot starts as a String, which marks it as unresolved. Once resolved, the slot is
    * replaced by a Class, Method or Field. Slot 1 holds the primitive int type from the start.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Holds the decoded descriptor of each slot. decodeIndex fills it lazily, except slot 1, which
    * is preset.
    */
   private static final String[] names = new String[5];

   static
   {
      // Runs at class initialization, before any call can reach decodeIndex, which reads both
      // arrays.
      initNames();
   }

   /**
    * Looks only at fields declared directly on cls. A match needs both the same name and the
    * identical type, so a subtype or supertype does not match. Returns null when nothing matches.
    */
   private static Field findDeclaredField(Class cls, String name, Class type)
   {
      Field[] fields = cls.getDeclaredFields();

      for (Field field : fields)
      {
         if (field.getName().equals(name)
         &&  field.getType() == type) return field;
      }

      return null;
   }

   /**
    * Checks the class's own fields first, then searches each superinterface depth-first in
    * getInterfaces order. It does not walk superclasses; resolveField does that.
    */
   private static Field findField(Class cls, String name, Class type)
   {
      Field field = findDeclaredField(cls, name, type);
      if (field != null)
      {
         return field;
      }

      // getInterfaces returns an empty array when there are none, so the loop is simply skipped.
      Class[] interfaces = cls.getInterfaces();
      if (interfaces != null)
      {
         for (int i = 0; i < interfaces.length; i++)
         {
            field = findField(interfaces[i], name, type);
            if (field != null)
            {
               return field;
            }
         }
      }

      return null;
   }

   /**
    * The return type and every parameter type are compared by identity. cparg must hold at least
    * args entries. The first match in getDeclaredMethods order wins.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class type, int args, Class[] cparg)
   {
      Method[] meths = cls.getDeclaredMethods();

      for (Method method : meths)
      {
         if (method.getName().equals(name)
         &&  method.getReturnType() == type)
         {
            Class[] margs = method.getParameterTypes();
            if (margs.length == args)
            {
               boolean test = true;

               // Example: with args 2 and cparg {int, String}, only an (int, String) method
               // matches; a (long, String) method fails at i = 0.
               for (int i = 0; i < args; i++)
               {
                  if (margs[i] != cparg[i])
                  {
                     test = false;
                     break;
                  }
               }

               if (test) return method;
            }
         }
      }

      return null;
   }

   /**
    * Works like findField but for methods: declared methods first, then each superinterface
    * recursively.
    */
   private static Method findMethod(Class cls, String name, Class type, int args, Class[] cparg)
   {
      Method method = findDeclaredMethod(cls, name, type, args, cparg);
      if (method != null)
      {
         return method;
      }

      Class[] interfaces = cls.getInterfaces();
      if (interfaces != null)
      {
         for (int i = 0; i < interfaces.length; i++)
         {
            method = findMethod(interfaces[i], name, type, args, cparg);
            if (method != null)
            {
               return method;
            }
         }
      }

      return null;
   }

   /**
    * Preloading slot 1 with int.class lets loadClass return it directly. The other slots stay
    * Strings until they are decoded.
    */
   private static void initNames()
   {
      resolvedCache[0] = "";
      resolvedCache[1] = java.lang.Integer.TYPE;
      names[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * If the slot is still a String, loads the class by the decoded name in names and caches the
    * Class, so later calls skip Class.forName. A load failure is rethrown with only its text.
    */
   private static Class loadClass(long key)
   {
      int idx = decodeIndex(key);
      Object obj = resolvedCache[idx];
      if (obj instanceof String)
      {
         String name = names[idx];
         try
         {
            Class res = Class.forName(name);
            resolvedCache[idx] = res;
            return res;
         }
         catch (Exception e)
         {
            throw new RuntimeException(e.toString());
         }
      }

      return (Class)obj;
   }

   /**
    * A descriptor is split by backspace characters: first the base-36 key of the owner class, then
    * the method name, then the base-36 keys of each parameter type and finally of the return type,
    * with every type token followed by a backspace.
    */
   private static Method resolveMethod(long key)
   {
      int idx = decodeIndex(key);
      Object obj = resolvedCache[idx];
      if (obj instanceof String)
      {
         String name = names[idx];

         int pos = name.indexOf('\b');
         String tmp = name.substring(0, pos);
         Class clz = loadClass(Long.parseLong(tmp, 36));
         int fst = pos + 1;

         pos = name.indexOf('\b', fst);
         String meth = name.substring(fst, pos);
         // Counts the backspaces after the name, which gives the number of type tokens. Example:
         // for "K\bm\bP\bR\b" the scan finds positions 5 and 7, then -1, so nargs = 2.
         int nargs = -1;
         int scan = pos;
         do
         {
        	 nargs++;
        	 scan++;
         }
         while ((scan = name.indexOf('\b', scan)) > -1);
         // One slot fewer than the token count, because the last token is the return type; in the
         // example, P is the single parameter and R the return type.
         Class[] cparg = new Class[nargs-1];
         Class ret = null;

         fst = pos + 1;
         for (int i = 0; i < nargs; i++)
         {
            pos = name.indexOf('\b', fst);
            tmp = name.substring(fst, pos);
            Class argType = loadClass(Long.parseLong(tmp, 36));
            fst = pos + 1;
            if (i < nargs-1)
            {
               cparg[i] = argType;
            }
            else
            {
               ret = argType;
            }
         }

         // First pass: looks for a declared method on each class up the superclass chain, stopping
         // at Object.
         Class current = clz;
         do
         {
            Method method = findDeclaredMethod(current, meth, ret, nargs-1, cparg);
            if (method != null)
            {
               resolvedCache[idx] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object"))
            {
               break;
            }
            current = current.getSuperclass();
            if (current == null)
            {
               // When there is no superclass, falls back to a class loaded from a fixed key and
               // ends the first pass.
               current = loadClass(265302915022532L);
               break;
            }
         }
         while (true);

         // Second pass: searches the interfaces of every class in the same chain, recursively.
         current = clz;
         do
         {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null)
            {
               for (int j = 0; j < interfaces.length; j++)
               {
                  Method found = findMethod(interfaces[j], meth, ret, nargs-1, cparg);
                  if (found != null)
                  {
                     resolvedCache[idx] = found;
                     return found;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object"))
            {
               break;
            }
            current = current.getSuperclass();
            if (current == null)
            {
               current = loadClass(265302915022532L);
            }
         }
         while (true);

         // Builds a message naming the owner, the return type, the name and the parameter list,
         // for example "(int, java.lang.String)".
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchMethodException in ")
            .append(clz.getName()).append(' ')
            .append(ret.getName()).append(' ')
            .append(meth).append('(');
         for (int i = 0; i < nargs-1; )
         {
            buf.append(cparg[i].getName());
            if (++i < nargs-1)
            {
               buf.append(", ");
            }
         }
         buf.append(')');
         throw new RuntimeException(buf.toString());
      }
      else
      {
         // A cached Method is returned without parsing the descriptor again.
         return (Method)obj;
      }
   }

   /**
    * The descriptor has three tokens: the owner key, the field name and the type key. The type
    * token runs to the end of the string.
    */
   private static Field resolveField(long key)
   {
      int idx = decodeIndex(key);
      Object obj = resolvedCache[idx];
      if (obj instanceof String)
      {
         String name = names[idx];

         int pos = name.indexOf('\b');
         String tmp = name.substring(0, pos);
         Class clz = loadClass(Long.parseLong(tmp, 36));
         int fst = pos + 1;

         pos = name.indexOf('\b', fst);
         String fld = name.substring(fst, pos);
         fst = pos + 1;
         tmp = name.substring(fst);
         Class type = loadClass(Long.parseLong(tmp, 36));

         // For each class in the superclass chain, checks its declared fields and then its
         // interfaces before moving on to the superclass.
         Class current = clz;
         do
         {
            Field field = findDeclaredField(current, fld, type);
            if (field != null)
            {
               resolvedCache[idx] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null)
            {
               for (int j = 0; j < interfaces.length; j++)
               {
                  Field found = findField(interfaces[j], fld, type);
                  if (found != null)
                  {
                     resolvedCache[idx] = found;
                     return found;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object"))
            {
               break;
            }
            current = current.getSuperclass();
            if (current == null)
            {
               current = loadClass(265302915022532L);
            }
         }
         while (true);
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchFieldException in ")
            .append(clz.getName()).append(' ')
            .append(type.getName()).append(' ')
            .append(fld);
         throw new RuntimeException(buf.toString());
      }
      else
      {
         return (Field)obj;
      }
   }

   /**
    * Returning the exception lets the caller write throw, and it keeps the GameException type
    * unchanged.
    */
   private static GameException passThrough(GameException e)
   {
      return e;
   }

   /**
    * The slot index is taken from the bits above bit 46. A slot that already has a name, or is no
    * longer a String, returns at once, so each slot is decoded at most once. Otherwise, the six
    * bits starting at bit 42 select a shift from the table below.
    */
   private static int decodeIndex(long key)
   {
      int idx = (int)(key >>> 46);
      if (names[idx] != null) return idx;

      Object obj = resolvedCache[idx];
      if (!(obj instanceof String)) return idx;

      int selector = (int)(key >>> 42) & 63;
      int shift;
      switch (selector)
      {
         case 0: shift = 36; break;
         case 1: shift = 22; break;
         case 2: shift = 48; break;
         case 3: shift = 49; break;
         case 4: shift = 13; break;
         case 5: shift = 29; break;
         case 6: shift = 9; break;
         case 7: shift = 25; break;
         case 8: shift = 38; break;
         case 9: shift = 12; break;
         case 10: shift = 57; break;
         case 11: shift = 39; break;
         case 12: shift = 10; break;
         case 13: shift = 47; break;
         case 14: shift = 40; break;
         case 15: shift = 44; break;
         case 16: shift = 19; break;
         case 17: shift = 62; break;
         case 18: shift = 3; break;
         case 19: shift = 21; break;
         case 20: shift = 17; break;
         case 21: shift = 11; break;
         case 22: shift = 2; break;
         case 23: shift = 16; break;
         case 24: shift = 33; break;
         case 25: shift = 37; break;
         case 26: shift = 20; break;
         case 27: shift = 45; break;
         case 28: shift = 24; break;
         case 29: shift = 8; break;
         case 30: shift = 53; break;
         case 31: shift = 55; break;
         case 32: shift = 34; break;
         case 33: shift = 0; break;
         case 34: shift = 7; break;
         case 35: shift = 43; break;
         case 36: shift = 54; break;
         case 37: shift = 30; break;
         case 38: shift = 56; break;
         case 39: shift = 18; break;
         case 40: shift = 59; break;
         case 41: shift = 50; break;
         case 42: shift = 58; break;
         case 43: shift = 15; break;
         case 44: shift = 60; break;
         case 45: shift = 28; break;
         case 46: shift = 52; break;
         case 47: shift = 35; break;
         case 48: shift = 1; break;
         case 49: shift = 5; break;
         case 50: shift = 27; break;
         case 51: shift = 61; break;
         case 52: shift = 6; break;
         case 53: shift = 63; break;
         case 54: shift = 23; break;
         case 55: shift = 26; break;
         case 56: shift = 32; break;
         case 57: shift = 42; break;
         case 58: shift = 46; break;
         case 59: shift = 31; break;
         case 60: shift = 51; break;
         case 61: shift = 14; break;
         case 62: shift = 4; break;
         default: shift = 41; break;
      }

      // Splits the low 42 bits into six 7-bit groups, highest group first, and subtracts shift
      // from each modulo 128. Example: with shift 22, a group of 30 gives 8 and a group of 10
      // gives 10 - 22 + 128 = 116.
      int[] masks = new int[6];

      for (int i = 0; i < 6; i++)
      {
         int bits = (int)(key >>> (7 * (5 - i))) & 127;
         int value = bits - shift;
         if (value < 0)
         {
            value += 128;
         }
         masks[i] = value;
      }

      // XORs each character with the masks, cycling every six characters. A zero mask stops the
      // loop and leaves the remaining characters as they were.
      char[] chars = ((String)obj).toCharArray();

      for (int i = 0; i < chars.length; i++)
      {
         int mask = masks[i % masks.length];
         if (mask == 0) break;
         chars[i] ^= (char)mask;
      }

      // Stored so that the next call returns at the names check.
      names[idx] = new String(chars);
      return idx;
   }

   /**
    * Runs as the call site's first target. The last argument is the key, boxed as a Long. The
    * method links a handle, retargets the site so later calls go straight to the linked member,
    * and then performs this first call itself.
    */
   private static Object invokeLinked(MethodHandles.Lookup lkp, MutableCallSite cs, String mode, MethodType mt, Object[] args)
   {
      try
      {
         long key = (Long)args[args.length - 1];
         MethodHandle mh = linkHandle(lkp, cs, mode, mt, key);
         cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
         // Spreads all arguments, key included. The handle accepts the key because linkHandle
         // appended a dropped long parameter.
         return mh.asSpreader(Object[].class, args.length).invoke(args);
      }
      catch (Throwable t)
      {
         // Lets checked throwables escape without wrapping, even though this method does not
         // declare them.
         throw rethrow(t);
      }
   }

   /**
    * The unchecked cast to T means the throwable is thrown as it is. The method never returns
    * normally, and its return type lets callers write throw.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
   {
      throw (T)t;
   }

   /**
    * The first character of mode picks the kind of handle. Four kinds are field accessors resolved
    * through resolveField: instance getter, instance setter, static getter and static setter. Any
    * other character resolves a method and links it as virtual, static or, by default, special.
    */
   private static MethodHandle linkHandle(MethodHandles.Lookup lkp, MutableCallSite cs, String mode, MethodType typ, long key)
   {
      Method method = null;
      Field field = null;
      MethodHandle handle = null;

      MethodHandle result;

      char kind = mode.charAt(0);
      try
      {
         if (kind == 'z' || kind == 'J' || kind == 'þ' || kind == 'Y')
         {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();

            if (kind == 'z')
            {
               handle = lkp.findGetter(owner, name, fieldType);
            }
            else
            if (kind == 'J')
            {
               handle = lkp.findSetter(owner, name, fieldType);
            }
            else
            if (kind == 'þ')
            {
               handle = lkp.findStaticGetter(owner, name, fieldType);
            }
            else
            {
               handle = lkp.findStaticSetter(owner, name, fieldType);
            }
         }
         else
         {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            // The type is rebuilt from the reflected Method so that the lookup matches it exactly.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

            if (kind == 'É')
            {
               handle = lkp.findVirtual(owner, name, methodType);
            }
            else
            if (kind == 'õ')
            {
               handle = lkp.findStatic(owner, name, methodType);
            }
            else
            {
               // The owner class itself is passed as the special caller.
               handle = lkp.findSpecial(owner, name, methodType, owner);
            }
         }

      // key should always go behind the variables !!
         result = MethodHandles.dropArguments(handle, typ.parameterCount()-1, long.class);
      }
      catch (Exception e)
      {
         // Only the text of the failure is kept, together with the field or method that was being
         // linked.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ")
           .append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ")
           .append(e.toString());
         throw new RuntimeException(sb.toString());
      }

      return result;
   }

   /**
    * Creates a site of the requested type. Its first target collects all call arguments into an
    * Object[], with the lookup, site, mode and type bound in front, so the first call reaches
    * invokeLinked, which replaces the target.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lkp, String mode, MethodType typ)
   {
      MutableCallSite cs = new MutableCallSite(typ);

      try
      {
         // The bindTo order must follow bootstrapType's parameters: Lookup, MutableCallSite,
         // String, MethodType, then Object[].
         MethodHandle handle = bootstrapHandle().asCollector(Object[].class, typ.parameterCount());
         handle = handle.bindTo(lkp);
         handle = handle.bindTo(cs);
         handle = handle.bindTo(mode);
         handle = handle.bindTo(typ);
         // setTarget requires the site's exact type, so the Object-typed handle is cast to it.
         handle = MethodHandles.explicitCastArguments(handle, typ);
         cs.setTarget(handle);
         return cs;
      }
      catch (Exception e)
      {
         StringBuilder sb = new StringBuilder();
         sb.append(" : ").append(mode).append(" : ").append(typ.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   /**
    * Each cell holds either a resolved value or a LinkageError. Cell 0 holds the bootstrap handle,
    * cell 1 the label call site and cell 2 the handle from bootstrapHandle2.
    */
   private static final class Linkage
   {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

      final Object value;
      final LinkageError error;

      Linkage(Object v, LinkageError e)
      {
         value = v;
         error = e;
      }

      static Linkage keep(int i, Object v, LinkageError e)
      {
         // Only the first result is stored. Racing threads all get the stored Linkage back and
         // drop their own.
         cells.compareAndSet(i, null, new Linkage(v, e));
         return cells.get(i);
      }

      /**
       * A stored error is thrown again on every call, so a failed link fails the same way each
       * time.
       */
      Object get()
      {
         if (error != null) {
             throw error;
         }
         return value;
      }

      /**
       * The bootstrap result must be a CallSite whose target type equals args[2]. A wrong type or
       * a non-CallSite result is thrown inside the try, and because neither is an Error, the catch
       * wraps it in a BootstrapMethodError.
       */
      static Object site(MethodHandle h, Object ... args)
      {
         try
         {
            Object r = h.invokeWithArguments(args);
            if (r instanceof CallSite)
            {
               if (((CallSite)r).getTarget().type().equals(args[2]))
               {
                  return r;
               }
               throw new WrongMethodTypeException();
            }

            throw new ClassCastException();
         }
         catch (Throwable t)
         {
            if (t instanceof Error)
            {
               throw (Error)t;
            }
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * The handle must take a Lookup first and at least two parameters. Its result is passed
       * through identity for the class in args[2], which casts it to that type.
       */
      static Object constant(MethodHandle h, Object ... args)
      {
         try
         {
            if (h.type().parameterCount() >= 2
             && h.type().parameterType(0) == MethodHandles.Lookup.class)
            {
               return MethodHandles.identity((Class)args[2])
                                   .invoke(h.invokeWithArguments(args));
            }
            throw new BootstrapMethodError();
         }
         catch (Throwable t)
         {
            if (t instanceof Error)
            {
               throw (Error)t;
            }
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Reuses the cause when it is already a LinkageError. Otherwise maps the exception to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and anything else to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException e)
      {
        if (e.getCause() instanceof LinkageError)
        {
          return (LinkageError)e.getCause();
        }
        LinkageError r = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException)
        {
           r = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException)
        {
          r = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException)
        {
          r = new NoSuchFieldError(e.getMessage());
        }
        // The cause is the original cause when there is one, otherwise the exception itself.
        r.initCause((e.getCause() == null) ? e : e.getCause());
        return r;
      }

      /**
       * Works like rethrow: it throws the given throwable unchanged.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T
      {
        throw (T)t;
      }
   }

   /**
    * Looks up a static method of this class with bootstrapType2's shape and caches it in cell 2.
    * Lookup failures are cached too, as LinkageErrors.
    */
   private static MethodHandle bootstrapHandle2()
   {
      Linkage l = Linkage.cells.get(2);
      if (l == null)
      {
         try {
          MethodHandles.Lookup lkp = MethodHandles.lookup();
          MethodHandle h = lkp.findStatic(ReflectiveView.class, "", bootstrapType2());
          l = Linkage.keep(2, h, null);
        } catch (ReflectiveOperationException e) {
          l = Linkage.keep(2, null, Linkage.failure(e));
        }
        catch (LinkageError e)
        {
          l = Linkage.keep(2, null, e);
        }
      }

      return (MethodHandle)l.get();
   }

   private static MethodType bootstrapType2()
   {
      Class<?>[] t = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, t);
   }

   /**
    * Builds the call site once, through bootstrapHandle2 and Linkage.site, and caches it in cell
    * 1. BootstrapMethodError is a LinkageError, so a failure there is cached as well.
    */
   private static String invokeSite(int index, long key)
   {
      Linkage l = Linkage.cells.get(1);
      if (l == null)
      {
         try {
          MethodHandle h = bootstrapHandle2();
          MethodHandles.Lookup lkp = MethodHandles.lookup();
          MethodType type = siteType();
          Object s = Linkage.site(h, lkp, "", type);
          l = Linkage.keep(1, s, null);
        }
        catch (LinkageError e)
        {
          l = Linkage.keep(1, null, e);
        }
      }

      try
      {
         // invokeExact needs the exact (int, long) String shape, which the int and long parameters
         // and the String cast supply.
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
      }
      catch (Throwable t)
      {
         // Any throwable from the target goes out unchanged.
         throw Linkage.pass(t);
      }
   }

   /**
    * The long comes last, which matches invokeLinked reading the key from the final argument.
    */
   private static MethodType siteType()
   {
      Class<?>[] a = { int.class, long.class };
      return MethodType.methodType(String.class, a);
   }

   /**
    * Caches the static handle used as each site's first target in cell 0, along with any lookup
    * failure.
    */
   private static MethodHandle bootstrapHandle()
   {
      Linkage l = Linkage.cells.get(0);
      if (l == null)
      {
         try
         {
          MethodHandles.Lookup lkp = MethodHandles.lookup();
          MethodHandle h = lkp.findStatic(ReflectiveView.class, "", bootstrapType());
          l = Linkage.keep(0, h, null);
         }
         catch (ReflectiveOperationException e)
         {
            l = Linkage.keep(0, null, Linkage.failure(e));
         }
         catch (LinkageError e)
         {
            l = Linkage.keep(0, null, e);
         }
      }

      return (MethodHandle)l.get();
   }

   /**
    * The shape must match invokeLinked's parameters and the bindTo order in bootstrap.
    */
   private static MethodType bootstrapType()
   {
      Class<?>[] t = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, t);
   }
}

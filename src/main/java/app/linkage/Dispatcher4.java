/*
 * Keeps an ordered list of screen components and tracks the current one, switching between them
 * with navigateTo and moving forward in restore. Alongside this it links member handles at run
 * time. bootstrap gives each call site a first target that bundles its arguments and hands them
 * on. invokeLinked, which takes that same parameter shape, resolves a field or method from an id,
 * installs the handle on the MutableCallSite so later calls go straight to the member, and runs it
 * once. Resolution shares the static cache array: decodeEntry turns an id into a slot index and
 * fills decodedStrings, then resolveClass, resolveField and resolveMethod replace the slot's text
 * with the Class, Field or Method found. LinkageCell slots store each bootstrap handle and string
 * call site, or its link failure, so the first result is reused.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Dispatcher4 {
   /**
    * Per-slot resolution cache: a slot holds a String until resolved, then the Class, Field or
    * Method found, which later lookups return directly.
    */
   private static final Object[] cache = new Object[5];
   private String name;
   /**
    * One array shared by all instances; setSlots replaces the reference as a whole.
    */
   private static Cell[] slots;
   /**
    * Null until the first navigateTo; resetCurrent clears it again so that restore starts over
    * from the first screen.
    */
   private Component current;
   /**
    * Optional; navigateTo skips its three renderer calls while this is null.
    */
   private SiteLinker4 renderer;
   /**
    * Index-aligned with cache; a non-null entry marks that slot as already decoded, so decodeEntry
    * returns early for it.
    */
   private static final String[] decodedStrings = new String[5];
   /**
    * Kept in attach order; restore advances through this order and uses index 0 when nothing is
    * current.
    */
   private List<Component> screens;

   // Decodes the cached string for the given entry in place and returns its slot index.
   private static int decodeEntry(long entry) {
      // The top 18 bits of the id select the slot, so the id must carry an index below 5, the
      // array length, or the lookup throws ArrayIndexOutOfBoundsException.
      int index = (int) (entry >>> 46);
      if (decodedStrings[index] != null) return index;
      Object src = cache[index];
      // A slot that already holds a resolved Class, Field or Method has no text to decode, so its
      // index is returned unchanged.
      if (!(src instanceof String)) return index;
      byte key = 0;
      // Bits 42 to 47 of the id, a value from 0 to 63, pick the key from this table; 63 falls
      // through to the default.
      switch ((int) (entry >>> 42 & 63L)) {
         case 0:
            key = 49;
            break;
         case 1:
            key = 34;
            break;
         case 2:
            key = 53;
            break;
         case 3:
            key = 24;
            break;
         case 4:
            key = 52;
            break;
         case 5:
            key = 37;
            break;
         case 6:
            key = 26;
            break;
         case 7:
            key = 33;
            break;
         case 8:
            key = 16;
            break;
         case 9:
            key = 7;
            break;
         case 10:
            key = 22;
            break;
         case 11:
            key = 13;
            break;
         case 12:
            key = 31;
            break;
         case 13:
            key = 61;
            break;
         case 14:
            key = 57;
            break;
         case 15:
            key = 62;
            break;
         case 16:
            key = 48;
            break;
         case 17:
            key = 5;
            break;
         case 18:
            key = 58;
            break;
         case 19:
            key = 42;
            break;
         case 20:
            key = 43;
            break;
         case 21:
            key = 30;
            break;
         case 22:
            key = 4;
            break;
         case 23:
            key = 60;
            break;
         case 24:
            key = 9;
            break;
         case 25:
            key = 17;
            break;
         case 26:
            key = 55;
            break;
         case 27:
            key = 1;
            break;
         case 28:
            key = 51;
            break;
         case 29:
            key = 56;
            break;
         case 30:
            key = 20;
            break;
         case 31:
            key = 46;
            break;
         case 32:
            key = 59;
            break;
         case 33:
            key = 29;
            break;
         case 34:
            key = 10;
            break;
         case 35:
            key = 28;
            break;
         case 36:
            key = 19;
            break;
         case 37:
            key = 40;
            break;
         case 38:
            key = 50;
            break;
         case 39:
            key = 47;
            break;
         case 40:
            key = 44;
            break;
         case 41:
            key = 21;
            break;
         case 42:
            key = 11;
            break;
         case 43:
            key = 35;
            break;
         case 44:
            key = 15;
            break;
         case 45:
            key = 12;
            break;
         case 46:
            key = 3;
            break;
         case 47:
            key = 63;
            break;
         case 48:
            key = 6;
            break;
         case 49:
            key = 54;
            break;
         case 50:
            key = 36;
            break;
         case 51:
            key = 45;
            break;
         case 52:
            key = 8;
            break;
         case 53:
            key = 25;
            break;
         case 54:
            key = 32;
            break;
         case 55:
            key = 38;
            break;
         case 56:
            key = 23;
            break;
         case 57:
            key = 18;
            break;
         case 58:
            key = 41;
            break;
         case 59:
            key = 14;
            break;
         case 60:
            key = 2;
            break;
         case 61:
            key = 0;
            break;
         case 62:
            key = 27;
            break;
         default:
            key = 39;
      }

      int[] keystream = new int[6];

      // Six 7-bit groups are taken from the low 42 bits of the id, highest group first, and each
      // is reduced by the key modulo 128; for example, a group of 5 with key 9 gives 5 - 9 = -4,
      // which wraps to 124.
      for (int i = 0; i < 6; i++) {
         int v = (int) (entry >>> 7 * (5 - i) & 127L) - key;
         if (v < 0) v += 128;
         keystream[i] = v;
      }

      char[] data = ((String) src).toCharArray();

      for (int i = 0; i < data.length; i++) {
         int v = keystream[i % keystream.length];
         // A zero keystream value stops decoding there, so the remaining characters stay as
         // stored.
         if (v == 0) break;
         // Each character is XORed with the keystream value at its position modulo six.
         data[i] ^= v;
      }

      decodedStrings[index] = new String(data);
      return index;
   }

   /**
    * Failures are wrapped in a RuntimeException whose message carries the site name and its type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);
      try {
         // asCollector gathers every site argument into one Object[], which becomes the fifth
         // parameter after the bound lookup, site, name and type.
         MethodHandle delegate = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type);
         // The bundled handle returns Object and takes an Object[], so explicitCastArguments
         // adapts it to the exact type the site was declared with.
         MethodHandle target = MethodHandles.explicitCastArguments(delegate, type);
         callSite.setTarget(target);
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   public Dispatcher4(String name) {
      this.screens = new ArrayList<>();
      this.name = name;
   }

   /**
    * Calls e on the outgoing component, if there is one, then makes target current and calls a on
    * it. With a renderer set, it then calls Z, passes target.c() with an empty argument array to
    * a, and calls ac, in that order.
    */
   public void navigateTo(Component target) {
      try {
         if (this.current != null) {
            this.current.e();
         }
      } catch (GameException b) {
         throw passThrough(b);
      }

      try {
         // current is replaced before a is called, so a null target leaves current null and throws
         // NullPointerException.
         this.current = target;
         this.current.a();
         if (this.renderer != null) {
            this.renderer.Z();
            this.renderer.a(target.c(), new Object[0]);
            this.renderer.ac();
         }
      } catch (GameException b) {
         throw passThrough(b);
      }
   }

   /**
    * Searches only the methods declared directly on classType. A match needs the same name, the
    * identical return type and identical parameter types in order; the first match is returned, or
    * null if none. types must hold at least length entries.
    */
   private static Method findMethod(Class classType, String methodName, Class returnType, int length, Class[] types) {
      Method[] methods = classType.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == length) {
               boolean match = true;

               for (int i = 0; i < length; i++) {
                  if (parameterTypes[i] != types[i]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   public static void setSlots(Cell[] slots) {
      Dispatcher4.slots = slots;
   }

   // The first character of the site name selects the kind of member handle to link.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long id) {
      char kind = name.charAt(0);
      Class klass = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle target;
         // Kinds 196, 118, 197 and 119 link an instance getter, instance setter, static getter and
         // static setter for the field resolved from the id.
         if (kind == 196 || kind == 118 || kind == 197 || kind == 119) {
            field = resolveField(id);
            klass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 196) {
               target = lookup.findGetter(klass, fieldName, fieldType);
            } else if (kind == 118) {
               target = lookup.findSetter(klass, fieldName, fieldType);
            } else if (kind == 197) {
               target = lookup.findStaticGetter(klass, fieldName, fieldType);
            } else {
               target = lookup.findStaticSetter(klass, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(id);
            klass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // For methods, 114 links a virtual call, 237 a static call, and any other kind a
            // special call that uses klass as the caller class.
            if (kind == 114) {
               target = lookup.findVirtual(klass, methodName, methodType);
            } else if (kind == 237) {
               target = lookup.findStatic(klass, methodName, methodType);
            } else {
               target = lookup.findSpecial(klass, methodName, methodType, klass);
            }
         }

         // The site's last parameter is the long id, which the member does not take; dropping a
         // long at that position lets the member handle accept the id and ignore it.
         return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message names the member being linked, or " null " when resolving it from the id
         // failed before a member was found.
         sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Throws IndexOutOfBoundsException if no screens were attached and nothing is current. When
    * current.f() is true, it moves to the screen after the current one in attach order. If the
    * current screen is last or not in the list, done stays false and Hq.E.n().i() is called
    * instead. When f() is false, nothing happens after the first Hq.e call.
    */
   public void restore() {
      try {
         // Each text argument comes from a separate stringSite call with its own index and id.
         Hq.e(stringSite0(1376, 294033034792017L));
         if (this.current == null) {
            this.navigateTo(this.screens.get(0));
         } else if (this.current.f()) {
            boolean found = false;
            boolean done = false;
            Hq.e(stringSite1(1377, 294033034792017L));

            // found is set on the match but only acted on in the next iteration, so the screen
            // after the matching one is chosen; a duplicate entry matches at its first copy.
            for (Component tab : this.screens) {
               if (found) {
                  this.navigateTo(tab);
                  done = true;
                  break;
               }

               if (tab.equals(this.current)) {
                  found = true;
               }
            }

            Hq.e(stringSite2(1378, 294033034792017L) + found + stringSite3(1379, 294033034792017L) + done);
            if (!done) {
               Hq.E.n().i();
            }
         }
      } catch (GameException b) {
         throw passThrough(b);
      }
   }

   public Component getCurrent() {
      return this.current;
   }

   /**
    * On this first call the site gets the handle cast to its own type, so later calls skip
    * resolution. The uncast handle then runs with the collected arguments spread back out. Any
    * Throwable, checked or not, leaves unchanged through rethrowUnchecked.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
      try {
         // The last argument must be a Long; otherwise the ClassCastException is caught and
         // rethrown as is.
         MethodHandle target = resolveHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
         MethodHandle casted = MethodHandles.explicitCastArguments(target, type);
         callSite.setTarget(casted);
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   /**
    * Appends screen to the navigation order. A DelegatingTask and a ShutdownTask2, each holding
    * this dispatcher, are registered through screen.c().l().b and screen.c().m().b, and then
    * screen.a(this) is called. Attaching the same screen twice adds it twice.
    */
   public void attach(Component screen) {
      this.screens.add(screen);
      screen.c().l().b(new DelegatingTask(this));
      screen.c().m().b(new ShutdownTask2(this));
      screen.a(this);
   }

   public void setRenderer(SiteLinker4 renderer) {
      this.renderer = renderer;
   }

   public String getName16() {
      return this.name;
   }

   /**
    * Checks only fields declared directly on classType, matched by name and identical type;
    * returns null when none match.
    */
   private static Field findField(Class classType, String fieldName, Class fieldType) {
      Field[] fields = classType.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(fieldName) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Clearing current first sends restore down its first branch, so it navigates to the first
    * attached screen; the previous component's e is still called, by navigateTo.
    */
   public void resetCurrent() {
      this.current = null;
      this.restore();
   }

   /**
    * Returns its argument, so throw passThrough(b) rethrows the same GameException object.
    */
   private static GameException passThrough(GameException exception) {
      return exception;
   }

   /**
    * Decodes the slot and loads the class named by its text with Class.forName. The Class is then
    * stored back into cache, so later calls skip loading. A slot already holding a non-String
    * value is returned cast to Class. A load failure becomes a RuntimeException carrying only the
    * exception's text.
    */
   private static Class resolveClass(long id) {
      Object src = null;
      int index = decodeEntry(id);
      src = cache[index];

      try {
         if (src instanceof String) {
            Class result = Class.forName(decodedStrings[index]);
            cache[index] = result;
            return result;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class) src;
   }

   /**
    * Tries classType's own declared methods first, then each superinterface depth-first in
    * declaration order; superclasses are not visited here.
    */
   private static Method findMethodDeep(Class classType, String methodName, Class returnType, int length, Class[] types) {
      Method method = findMethod(classType, methodName, returnType, length, types);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = classType.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodDeep(interfaces[i], methodName, returnType, length, types);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long id) {
      int index = decodeEntry(id);
      Object src = cache[index];
      if (src instanceof String) {
         // Owner class, method name, parameter types and finally the return type, each ended by char 8.
         String encoded = decodedStrings[index];
         int pos = encoded.indexOf(8);
         // Each class reference is an id written in base 36 and resolved through resolveClass,
         // which caches it in its own slot.
         long pack = Long.parseLong(encoded.substring(0, pos), 36);
         Class classType = resolveClass(pack);

         int start = ++pos;
         pos = encoded.indexOf(8, pos);
         String methodName = encoded.substring(start, pos);

         int args = -1;
         start = pos;

         // Counts the entries after the method name, each ended by char 8. With one parameter and
         // a return type, args ends at 2.
         do {
            args++;
            start++;
         } while ((start = encoded.indexOf(8, start)) > -1);

         // The last entry is the return type, so only args - 1 parameter classes are kept.
         Class[] types = new Class[args - 1];
         Class returnType = null;
         start = pos + 1;

         // Every entry is resolved in turn; returnType ends as the last one, and the earlier ones
         // fill types.
         for (int i = 0; i < args; i++) {
            pos = encoded.indexOf(8, start);
            pack = Long.parseLong(encoded.substring(start, pos), 36);
            returnType = resolveClass(pack);
            if (i < types.length) {
               types[i] = returnType;
            }

            start = pos + 1;
         }

         Class current = classType;

         // The first pass walks the superclass chain looking for a declared match, and stores the
         // Method in the slot when found.
         while (true) {
            Method method = findMethod(current, methodName, returnType, types.length, types);
            if (method != null) {
               cache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(223605035119940L);
               break;
            }
         }

         current = classType;

         // The second pass checks the interfaces of each class in the same chain, recursing into
         // their superinterfaces through findMethodDeep.
         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodDeep(interfaces[i], methodName, returnType, types.length, types);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            // Reaching Object with no match throws a RuntimeException naming the owner, return
            // type, method name and parameter types.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException").append(" in ").append(classType.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

               for (int i = 0; i < types.length; i++) {
                  sb.append(types[i].getName());
                  if (i + 1 < types.length) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(223605035119940L);
            }
         }
      } else {
         return (Method) src;
      }
   }

   /**
    * Checks the fields declared on classType, then recurses into each superinterface in order;
    * superclasses are left to the caller.
    */
   private static Field findFieldDeep(Class classType, String fieldName, Class fieldType) {
      Field field = findField(classType, fieldName, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = classType.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldDeep(interfaces[i], fieldName, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Fills all five slots before any lookup. Slot 1 starts out resolved to int.class with its text
    * already set, so decodeEntry returns early for it and resolveClass returns int.class.
    */
   private static void initStrings() {
      cache[0] = "";

      cache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";

      cache[2] = "";

      cache[3] = "";

      cache[4] = "";
   }

   static {
      // Runs at class load, before any bootstrap or resolve call can read cache.
      initStrings();

      if (getSlots() != null) {
         setSlots(new Cell[3]);
      }
   }

   public static Cell[] getSlots() {
      return slots;
   }

   private static Field resolveField(long id) {
      int index = decodeEntry(id);
      Object src = cache[index];
      if (src instanceof String) {
         // Owner class, field name and field type, separated by char 8.
         String encoded = decodedStrings[index];
         int pos = encoded.indexOf(8);
         long pack = Long.parseLong(encoded.substring(0, pos), 36);
         Class classType = resolveClass(pack);

         int start = ++pos;
         pos = encoded.indexOf(8, pos);
         String fieldName = encoded.substring(start, pos);

         start = ++pos;
         // The field type is the rest of the text after the second separator, so this entry has no
         // trailing char 8.
         pack = Long.parseLong(encoded.substring(start), 36);
         Class fieldType = resolveClass(pack);

         Class current = classType;

         // Each class in the chain is checked for a declared field and then through its interfaces
         // before moving to its superclass, so a match on a nearer class wins.
         while (true) {
            Field field = findField(current, fieldName, fieldType);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldDeep(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     cache[index] = field;
                     return field;
                  }
               }
            }

            // Reaching Object with no match throws a RuntimeException naming the owner, field type
            // and field name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException").append(" in ").append(classType.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(223605035119940L);
            }
         }
      } else {
         return (Field) src;
      }
   }

   /**
    * The generic cast lets any Throwable, checked ones included, be thrown without a throws
    * clause. It never returns; the RuntimeException return type only lets callers write throw.
    */
   @SuppressWarnings("all")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
      throw (T) e;
   }

   /**
    * Looks up a static handle on Dispatcher4 of type bootstrapType0 and stores it, or the
    * LinkageError for its failure, in cell 0. Later calls return that same handle or rethrow that
    * same error.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkageCell result = (LinkageCell) LinkageCell.cells.get(0);
      if (result == null) {
         try {
            MethodHandle h = MethodHandles.lookup().findStatic(Dispatcher4.class, "", bootstrapType0());
            result = LinkageCell.keep(0, h, null);
         } catch (ReflectiveOperationException e) {
            // Reflective failures become the matching LinkageError through failure before being
            // stored.
            result = LinkageCell.keep(0, null, LinkageCell.failure(e));
         } catch (LinkageError e) {
            result = LinkageCell.keep(0, null, e);
         }
      }

      return (MethodHandle) result.get();
   }

   /**
    * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same parameter
    * list as invokeLinked.
    */
   private static MethodType bootstrapType0() {
      Class<?>[] types = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, types);
   }

   /**
    * Links a call site once through the bootstrapHandle1 handle, typed (int, long) to String, and
    * keeps it in cell 1. Each call then invokes the site's current target with index and id. A
    * link error is stored and rethrown on every call.
    */
   private static String stringSite0(int index, long id) {
      LinkageCell result = (LinkageCell) LinkageCell.cells.get(1);
      if (result == null) {
         try {
            Object value = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2());
            result = LinkageCell.keep(1, value, null);
         } catch (LinkageError e) {
            result = LinkageCell.keep(1, null, e);
         }
      }

      try {
         CallSite site = (CallSite) result.get();
         // invokeExact needs a target typed exactly (int, long) returning String; LinkageCell.site
         // has already rejected any other target type.
         return (String) site.getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same memoizing pattern as bootstrapHandle0, with type bootstrapType1, kept in cell 2.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkageCell result = (LinkageCell) LinkageCell.cells.get(2);
      if (result == null) {
         try {
            MethodHandle h = MethodHandles.lookup().findStatic(Dispatcher4.class, "", bootstrapType1());
            result = LinkageCell.keep(2, h, null);
         } catch (ReflectiveOperationException e) {
            result = LinkageCell.keep(2, null, LinkageCell.failure(e));
         } catch (LinkageError e) {
            result = LinkageCell.keep(2, null, e);
         }
      }

      return (MethodHandle) result.get();
   }

   /**
    * (Lookup, String, MethodType) returning CallSite, the usual shape of a call-site bootstrap.
    */
   private static MethodType bootstrapType1() {
      Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, types);
   }

   private static MethodType bootstrapType2() {
      Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, types);
   }

   /**
    * Same as stringSite0, with its own call site kept in cell 3.
    */
   private static String stringSite1(int index, long id) {
      LinkageCell result = (LinkageCell) LinkageCell.cells.get(3);
      if (result == null) {
         try {
            Object value = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2());
            result = LinkageCell.keep(3, value, null);
         } catch (LinkageError e) {
            result = LinkageCell.keep(3, null, e);
         }
      }

      try {
         CallSite site = (CallSite) result.get();
         return (String) site.getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same as stringSite0, with its own call site kept in cell 4.
    */
   private static String stringSite2(int index, long id) {
      LinkageCell result = (LinkageCell) LinkageCell.cells.get(4);
      if (result == null) {
         try {
            Object value = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2());
            result = LinkageCell.keep(4, value, null);
         } catch (LinkageError e) {
            result = LinkageCell.keep(4, null, e);
         }
      }

      try {
         CallSite site = (CallSite) result.get();
         return (String) site.getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same as stringSite0, with its own call site kept in cell 5.
    */
   private static String stringSite3(int index, long id) {
      LinkageCell result = (LinkageCell) LinkageCell.cells.get(5);
      if (result == null) {
         try {
            Object value = LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2());
            result = LinkageCell.keep(5, value, null);
         } catch (LinkageError e) {
            result = LinkageCell.keep(5, null, e);
         }
      }

      try {
         CallSite site = (CallSite) result.get();
         return (String) site.getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it, and never changes after
    * creation.
    */
   private static final class LinkageCell {
      /**
       * Six slots: 0 and 2 hold bootstrap handles, and 1, 3, 4 and 5 hold the string call sites.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(6);

      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int slot, Object value, LinkageError error) {
         LinkageCell candidate = new LinkageCell(value, error);
         // If two threads race, the first stored cell wins; the other candidate is dropped, and
         // both callers get the winner's cell.
         cells.compareAndSet(slot, null, candidate);
         return (LinkageCell) cells.get(slot);
      }

      /**
       * Rethrows the stored error on every call, so a failed link fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The third argument must be the expected MethodType. A result that is not a CallSite, or
       * whose target type differs, is rejected. Errors pass through, and other throwables become a
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            CallSite site = (CallSite) result;
            if (!site.getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only bootstraps that take at least two parameters with a Lookup first. The result
       * goes through an identity handle for the Class given as third argument, which converts it
       * to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class) arguments[2]).invoke(value);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the cause when it is already a LinkageError. Otherwise it maps
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
       * Error, defaulting to IncompatibleClassChangeError. The original exception, or its cause if
       * it has one, is attached as cause.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         } else {
            LinkageError outward = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               outward = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               outward = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               outward = new NoSuchFieldError(e.getMessage());
            }

            outward.initCause(e.getCause() == null ? e : e.getCause());
            return outward;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, used by the stringSite methods.
       */
      @SuppressWarnings("all")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

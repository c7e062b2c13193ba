/*
 * Registers a render-category module holding one slider setting, and reports the slider's value as
 * its level while active and zero otherwise. Everything else is runtime linking support. A small
 * table of masked descriptors is decoded on demand into classes, fields and methods found by
 * reflection, and these become method handles installed on mutable call sites. Two string call
 * sites supply text arguments for the slider and share a lazily linked bootstrap handle. Each
 * linkage outcome, success or error, is stored once per cell in an atomic array and replayed on
 * later calls.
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

public class Gauge2 extends Module2 {

  /**
   * Decoded descriptor text per slot, null until decodeSlot fills it; initStrings sets slot 1
   * directly.
   */
  private static final String[] strings;

   // Per slot: the encoded descriptor until first use, then the resolved class, field or method
   private static final Object[] resolved;

   /**
    * Slot 1 starts resolved to int.class with its name already set, so decodeSlot and loadClass
    * return it without decoding; slots 0, 2, 3 and 4 hold String entries decoded on first use.
    */
   private static void initStrings() {
      Object[] table = resolved;
      table[0] = "";
      table[1] = int.class;
      strings[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   // Decodes the masked descriptor of a slot on first use and returns the slot index
   private static int decodeSlot(long key) {
      // The top 18 bits of the key pick the slot; a slot whose text is already decoded, or whose
      // entry is no longer a String, is returned untouched.
      int slot = (int)(key >>> 46);
      if(strings[slot] != null) {
         return slot;
      } else {
         Object raw = resolved[slot];
         if(!(raw instanceof String)) {
            return slot;
         } else {
            int shift;
            // Bits 42 to 47 of the key select one of 64 shift amounts, subtracted from every mask
            // part below.
            switch((int)(key >>> 42 & 63L)) {
               case 0: shift = 38; break;
               case 1: shift = 11; break;
               case 2: shift = 1; break;
               case 3: shift = 3; break;
               case 4: shift = 9; break;
               case 5: shift = 16; break;
               case 6: shift = 46; break;
               case 7: shift = 5; break;
               case 8: shift = 54; break;
               case 9: shift = 32; break;
               case 10: shift = 42; break;
               case 11: shift = 17; break;
               case 12: shift = 49; break;
               case 13: shift = 45; break;
               case 14: shift = 43; break;
               case 15: shift = 61; break;
               case 16: shift = 10; break;
               case 17: shift = 31; break;
               case 18: shift = 62; break;
               case 19: shift = 22; break;
               case 20: shift = 19; break;
               case 21: shift = 33; break;
               case 22: shift = 26; break;
               case 23: shift = 28; break;
               case 24: shift = 2; break;
               case 25: shift = 47; break;
               case 26: shift = 50; break;
               case 27: shift = 53; break;
               case 28: shift = 0; break;
               case 29: shift = 58; break;
               case 30: shift = 59; break;
               case 31: shift = 48; break;
               case 32: shift = 4; break;
               case 33: shift = 57; break;
               case 34: shift = 44; break;
               case 35: shift = 41; break;
               case 36: shift = 36; break;
               case 37: shift = 12; break;
               case 38: shift = 52; break;
               case 39: shift = 21; break;
               case 40: shift = 25; break;
               case 41: shift = 40; break;
               case 42: shift = 24; break;
               case 43: shift = 8; break;
               case 44: shift = 13; break;
               case 45: shift = 15; break;
               case 46: shift = 39; break;
               case 47: shift = 51; break;
               case 48: shift = 35; break;
               case 49: shift = 23; break;
               case 50: shift = 20; break;
               case 51: shift = 14; break;
               case 52: shift = 6; break;
               case 53: shift = 27; break;
               case 54: shift = 56; break;
               case 55: shift = 29; break;
               case 56: shift = 18; break;
               case 57: shift = 63; break;
               case 58: shift = 7; break;
               case 59: shift = 37; break;
               case 60: shift = 30; break;
               case 61: shift = 34; break;
               case 62: shift = 55; break;
               default: shift = 60; break;
            }

            int[] mask = new int[6];

            int part;
            int index;
            // The low 42 bits hold six 7-bit parts, most significant first; each part minus the
            // shift, wrapped into 0..127, becomes a mask value, e.g. part 10 with shift 38 gives
            // 10 - 38 + 128 = 100.
            for(index = 0; index < 6; ++index) {
               part = (int)(key >>> 7 * (5 - index) & 127L) - shift;
               if(part < 0) {
                  part += 128;
               }

               mask[index] = part;
            }

            char[] chars = ((String)raw).toCharArray();

            // Characters are XORed with the mask values in turn, cycling every six; a zero mask
            // value ends the loop and leaves the remaining characters as they were.
            for(index = 0; index < chars.length; ++index) {
               part = mask[index % mask.length];
               if(part == 0) {
                  break;
               }

               chars[index] ^= part;
            }

            // Only the text is stored here; resolved[slot] keeps its String until a loader
            // replaces it with the reflected class or member.
            strings[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Resolves a slot to a Class through Class.forName on its decoded name and caches it in
    * resolved; any failure becomes a RuntimeException carrying only the original exception's text.
    */
   private static Class loadClass(long key) {
      int slot = decodeSlot(key);
      Object entry = resolved[slot];

      try {
         if(entry instanceof String) {
            Class loaded = Class.forName(strings[slot]);
            resolved[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   private static Field loadField(long key) {
      int slot = decodeSlot(key);
      Object entry = resolved[slot];
      if(entry instanceof String) {
         String descriptor = strings[slot];
         // The descriptor holds an owner key, the name and a type key separated by character 8,
         // with both keys in base 36 and themselves naming other slots.
         int start = descriptor.indexOf(8);
         Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         ++nameEnd;
         Class fieldType = loadClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         // Each round checks the class's declared fields, then its interfaces depth first, then
         // moves to the superclass; after java.lang.Object is checked without success it throws. A
         // null superclass is replaced by the class under a fixed slot key.
         while(true) {
            Field field = matchField(current, name, fieldType);
            if(field != null) {
               resolved[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldRecursive(interfaces[i], name, fieldType);
                  if(inherited != null) {
                     resolved[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = loadClass(271948635313582L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   private static Method loadMethod(long key) {
      int slot = decodeSlot(key);
      Object entry = resolved[slot];
      if(entry instanceof String) {
         String descriptor = strings[slot];
         int start = descriptor.indexOf(8);
         Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;

         // Counts the separators after the name, so with type keys A, B and R each followed by a
         // separator, typeCount is 3, paramCount 2, paramTypes becomes {A, B} and returnType R.
         do {
            ++typeCount;
            ++cursor;
         } while((cursor = descriptor.indexOf(8, cursor)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // The last type in the descriptor is the return type, the ones before it are the parameters
         for(int i = 0; i < typeCount; ++i) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = loadClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if(i < paramCount) {
               paramTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         // The first pass walks the owner and its superclasses, matching declared methods by name,
         // exact return type and exact parameter types.
         while(true) {
            Method method = matchMethod(current, name, returnType, paramCount, paramTypes);
            if(method != null) {
               resolved[slot] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               loadClass(271948635313582L);
               break;
            }
         }

         // The second pass searches the interfaces of the owner and of each superclass, depth
         // first; if nothing matches, the message lists owner, return type, name and parameter
         // types.
         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method inherited = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
                  if(inherited != null) {
                     resolved[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if(searched == null) {
               searched = loadClass(271948635313582L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;

         while(index < paramCount) {
            message.append(paramTypes[index].getName());
            ++index;
            if(index < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   /**
    * Types are compared with ==, so a boxed type never matches its primitive and a subclass never
    * matches its parent; returns null when nothing fits.
    */
   private static Method matchMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      int index;
      for(int i = 0; i < methods.length; ++i) {
         if(methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
            Class[] declared = methods[i].getParameterTypes();
            if(declared.length == paramCount) {
               for(index = 0; index < paramCount && declared[index] == paramTypes[index]; ++index) {
                  ;
               }

               if(index == paramCount) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Only declared fields of this exact class are checked, with the name and an identical type
    * both required.
    */
   private static Field matchField(Class owner, String name, Class fieldType) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         if(fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
            return fields[i];
         }
      }

      return null;
   }

   /**
    * Depth first over superinterfaces, so the first match in getInterfaces order wins.
    */
   private static Field findFieldRecursive(Class owner, String name, Class fieldType) {
      Field field = matchField(owner, name, fieldType);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldRecursive(interfaces[i], name, fieldType);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * The method counterpart of findFieldRecursive, with the same depth-first order and first-match
    * rule.
    */
   private static Method findMethodRecursive(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = matchMethod(owner, name, returnType, paramCount, paramTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   // The first character of the call-site name selects which kind of member handle is built
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Kinds 68, 235, 216 and 111 build field handles as getter, setter, static getter and
         // static setter in that order; kind 162 builds a virtual handle, 250 a static one, and
         // any other first character a special handle on the declaring class.
         if(kind != 68 && kind != 235 && kind != 216 && kind != 111) {
            method = loadMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 162) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if(kind == 250) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = loadField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if(kind == 68) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if(kind == 235) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if(kind == 216) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Adds an ignored trailing long parameter so the handle's type lines up with the call
         // site, whose last argument is the lookup key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The first target collects all call arguments into an array and passes them, together with
    * lookup, site, name and type, to the handle from bootstrapHandle1, so the first invocation
    * performs resolution.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The key is the call's last argument and must be a Long, or the cast throws.
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, name, type, key);
         // Relinks the site so later calls go straight to the member handle; this first call still
         // invokes the handle by spreading the collected arguments.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The generic cast lets checked throwables propagate unchanged, without declaring or wrapping
    * them.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
      throw (T)error;
   }

   private static GameException unwrap(GameException error) {
      return error;
   }

   /**
    * Built during field initialisation, before the constructor body runs; the two text arguments
    * come from the string call sites, and the four numbers are 0.0, 0.35, 1.0 and 0.01.
    */
   private final SliderSetting dial = SliderSetting.createWithStep(this, stringSite0(5338, 314736348946487L), stringSite1(5339, 314736348946487L), "", 0.0D, 0.35D, 1.0D, 0.01D);

   public Gauge2() {
      super(Strings.decode(5336), -16711707, Category.RENDER, Strings.decode(5337));
      // Registering dial makes it one of the module's settings, and getLevel reads it.
      this.addSettings(new Setting[]{this.dial});
   }

   public float getLevel() {
      try {
         // Returns 0 when inactive regardless of the slider; otherwise returns the slider's
         // computed value narrowed to float.
         return !this.isActive() ? 0.0F : this.dial.compute().floatValue();
      } catch (GameException e) {
         throw unwrap(e);
      }
   }

   static {
       // Both arrays have five slots, so slot indices taken from keys must stay below 5.
       strings = new String[5];
       resolved = new Object[5];
      initStrings();
   }

   /**
    * Holds the one-time outcome of linking a cell: either a value, or the LinkageError that get
    * rethrows.
    */
   private static final class Linkage {

      final Object value;

      final LinkageError error;

      /**
       * Four cells: 0 and 2 hold the string call sites, 1 and 3 the bootstrap handles.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(4);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty cell, so when threads race the first stored outcome
         // wins and every caller receives that one.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap and requires a CallSite whose target type equals the requested type in
       * arguments[2]; Errors pass through, and other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise the checks run in order, so the last
       * matching type wins, defaulting to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         // The cause is the exception's own cause when there is one, else the reflective exception
         // itself.
         error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * Links cell 0 once, then calls its target with (id, key); a stored link failure is rethrown on
    * every call.
    */
   private static String stringSite0(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the static types (int, long) and a String result to match the site's
         // type exactly.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up a static method of Gauge2 with the standard bootstrap signature, caching the handle
    * or the mapped error in cell 1.
    */
   private static MethodHandle bootstrapHandle0() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if(linked == null) {
         try {
            MethodType bootstrapType = bootstrapType0();
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Gauge2.class, "", bootstrapType), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Matches the (int, long) arguments and String result that stringSite0 and stringSite1 invoke
    * with.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like stringSite0 but caches in cell 2, so the two sites link independently while
    * sharing the bootstrap handle from cell 1.
    */
   private static String stringSite1(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Like bootstrapHandle0 but with bootstrapType1's signature and cell 3; bootstrap uses this
    * handle as the first target of each member call site.
    */
   private static MethodHandle bootstrapHandle1() {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if(linked == null) {
         try {
            MethodType bootstrapType = bootstrapType1();
            linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Gauge2.class, "", bootstrapType), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(3, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The parameter and return types are those of invokeLinked.
    */
   private static MethodType bootstrapType1() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }
}

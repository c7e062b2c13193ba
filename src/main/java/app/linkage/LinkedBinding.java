/*
 * Holds a movement module that, around each update, may force the player's range object active and
 * then puts it back. It also holds the static linking machinery the module uses to load its label
 * strings and to reach members reflectively. Long keys select a slot in two parallel tables:
 * decodeNameSlot unmasks a slot's stored text, and resolveClass, resolveMethod and resolveField
 * parse that text and replace the slot entry with the Class, Method or Field they find. Call sites
 * built by bootstrapCallSite first route through a collector handle that resolves the member from
 * the trailing key, rebinds the site and invokes the member. CallSiteCell keeps each lazily linked
 * handle, or its linkage error, in an atomic array so later calls reuse it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkedBinding extends Module2 {
   /**
    * Per-slot table shared by all resolvers. An entry that is still a String is unresolved; once
    * resolved it is replaced by the Class, Method or Field, so later lookups with the same key
    * skip parsing and searching.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * The update logic reads this option through compute(). Its label and description come from the
    * two string call sites, so building this field links those sites during construction, after
    * the static initializer has filled the tables.
    */
   private final BooleanSetting linkage = BooleanSetting.createLabeled(this, stringSiteA(3237, 293573494695394L), true, stringSiteB(3238, 293573494695394L));
   /**
    * Decoded text per slot, parallel to resolved; decodeNameSlot fills an empty entry and then
    * leaves it, so a non-null entry means that slot's text is ready.
    */
   private static final String[] decodedNames = new String[5];
   /**
    * Range flag as it was in the pre phase of the current update, restored in the post phase.
    */
   private boolean savedState;

   static {
      // Must run before any key is resolved, because every resolver reads the slot entries placed
      // here.
      initTables();
   }

   public LinkedBinding() {
      super(ModuleInfo.getString(3235), -9176515, Category.MOVEMENT, ModuleInfo.getString(3236));
      this.getSettings().add(this.linkage);
   }

   // Resolves the method described by the decoded descriptor "owner\bname\bparameter types...\breturn type\b".
   private static Method resolveMethod(long key) {
      // A slot whose entry is no longer a String already holds the Method from an earlier call and
      // is returned directly by the else branch. The owner and every type below are base-36 class
      // keys resolved through resolveClass.
      int slot = decodeNameSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         String descriptor = decodedNames[slot];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         // Counts the separators after the name, since each type, including the return type, is
         // closed by one. For two parameters and a return type this gives typeCount 3 and
         // parameterCount 2.
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         // Every type is stored into returnType as it is parsed, so after the loop it holds the
         // last one; only the first parameterCount types go into the parameter array.
         for(int index = 0; index < typeCount; ++index) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            start = end + 1;
         }

         // First pass: declared methods of the owner and each superclass, up to and including
         // java.lang.Object. A null superclass ends this pass after resolving a fixed class key.
         Class current = owner;
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolved[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(257324613009504L);
               break;
            }
         }

         // Second pass: the interfaces of each class in the same chain, searched depth first
         // through their own superinterfaces. Here a null superclass is replaced by the class from
         // the fixed key and the walk continues.
         Class searched = owner;
         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Method method = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     resolved[slot] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(257324613009504L);
            }
         }

         // Reached only when neither pass matched; the message lists owner, return type, name and
         // parameter types in declaration form.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int index = 0;
         while(index < parameterCount) {
            message.append(parameterTypes[index].getName());
            if (++index < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * Depth-first search of an interface and its superinterfaces for a declared method with the
    * exact signature; returns the first hit in getInterfaces order, or null.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Method found;
               if ((found = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first search as findMethodInInterfaces, but for a declared field with the given
    * name and exact type.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Field found;
               if ((found = findFieldInInterfaces(interfaces[index], name, type)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   @Override
   public boolean isVisible() {
      return true;
   }

   /**
    * In the pre phase, records whether the player's range is active, then forces it active unless
    * the option is on and the player moves straight forward without sneaking. The post phase puts
    * the recorded value back, so the forced state lasts only between the two phases of one update.
    */
   @Override
   public void onUpdate(Event2 event) {
      LocalPlayer player = GameContext.getPlayer();

      try {
         if (event.isPre()) {
            this.savedState = player.getRange().isActive();

            // The XOR with true negates the condition. For example, with the option on, forward
            // 1.0, strafe 0 and no sneaking, the result is false and nothing is forced; any
            // strafe, sneaking, a zero forward value or the option off gives true.
            boolean force = (this.linkage.compute() && !player.isSneaking() && player.getForward() > 0.0F && player.getStrafe() == 0.0F) ^ true;

            if (force) {
               player.getRange().setActive(true);
            }
         } else {
            player.getRange().setActive(this.savedState);
         }
      } catch (GameException e) {
         throw wrapError(e);
      }
   }

   /**
    * Creates a call site whose first target gathers all call arguments into an Object[] and
    * prepends the lookup, the site itself, the call name and the type. It then hands them to the
    * handle from bootstrapHandleB, and explicitCastArguments adapts that generic handle to the
    * site's exact type. Any failure is wrapped with the name and type in its message.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleB().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   // The first character of the call name selects which kind of member handle is looked up.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Any kind other than the four field kinds resolves a method: 'u' gives a virtual handle,
      // 'P' a static one, and every other character a special handle with the owner as caller
      // class. Among fields, the final else covers 'Y' and gives a static setter.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != '\u00ba' && kind != '\u00f6' && kind != 'g' && kind != 'Y') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'u') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'P') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00ba') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00f6') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'g') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The call type ends with the long key that located the member, which the member handle
         // does not take; dropping a long at the last position makes the handle accept and ignore
         // it. For a type (Object, long) the key is parameter 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, the member if one was resolved, and the
         // exception text; the original exception is not attached as cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The last collected argument is the boxed key. After resolving, the site target is replaced so
    * later calls reach the member handle directly; this first call spreads the same arguments into
    * the handle, including the key it ignores.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the exception unchanged, so callers rethrow the original GameException.
    */
   private static GameException wrapError(GameException ex) {
      return ex;
   }

   /**
    * Matches by exact name, identical return type and identical parameter classes in order, so a
    * subtype or boxed type does not match. Only methods declared on this one class are checked,
    * whatever their access.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for(int index = 0; index < count; ++index) {
         Method method = methods[index];

         Class[] declaredTypes;
         if (method.getName().equals(name) && method.getReturnType() == returnType && (declaredTypes = method.getParameterTypes()).length == parameterCount) {
            int position = 0;

            while(true) {
               if (position >= parameterCount) {
                  return method;
               }

               if (declaredTypes[position] != parameterTypes[position]) {
                  break;
               }

               ++position;
            }
         }
      }

      return null;
   }

   // Resolves the field described by the decoded descriptor "owner\bname\btype".
   private static Field resolveField(long key) {
      // Unlike the method descriptor, this one has no trailing separator: the type key runs to the
      // end of the text. Each class in the chain is checked for a declared field and then through
      // its interfaces before moving to the superclass. Reaching java.lang.Object without a match
      // throws, and a null superclass is replaced by the class from the fixed key.
      int slot = decodeNameSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         String descriptor = decodedNames[slot];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         ++nameEnd;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               resolved[slot] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Field found;
                  if ((found = findFieldInInterfaces(interfaces[index], name, fieldType)) != null) {
                     resolved[slot] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(257324613009504L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Returns the first field declared on this class alone with the exact name and identical type,
    * or null.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for(int index = 0; index < count; ++index) {
         Field field;
         if ((field = fields[index]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   // Takes the slot from the key's top bits and unmasks the stored name once, using a shift picked by the next six bits.
   private static int decodeNameSlot(long key) {
      // Already decoded text returns early. A slot whose entry is no longer a String is returned
      // without decoding, since its member is already resolved.
      int slot = (int)(key >>> 46);
      if (decodedNames[slot] != null) {
         return slot;
      } else {
         Object stored;
         if (!((stored = resolved[slot]) instanceof String)) {
            return slot;
         } else {
            int shift;
            // Bits 42 to 47 pick one of 64 shift values; 63 falls through to the default.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 5;
               break;
            case 1:
               shift = 41;
               break;
            case 2:
               shift = 44;
               break;
            case 3:
               shift = 48;
               break;
            case 4:
               shift = 11;
               break;
            case 5:
               shift = 2;
               break;
            case 6:
               shift = 7;
               break;
            case 7:
               shift = 51;
               break;
            case 8:
               shift = 3;
               break;
            case 9:
               shift = 26;
               break;
            case 10:
               shift = 43;
               break;
            case 11:
               shift = 42;
               break;
            case 12:
               shift = 27;
               break;
            case 13:
               shift = 60;
               break;
            case 14:
               shift = 21;
               break;
            case 15:
               shift = 28;
               break;
            case 16:
               shift = 49;
               break;
            case 17:
               shift = 35;
               break;
            case 18:
               shift = 16;
               break;
            case 19:
               shift = 1;
               break;
            case 20:
               shift = 31;
               break;
            case 21:
               shift = 34;
               break;
            case 22:
               shift = 32;
               break;
            case 23:
               shift = 58;
               break;
            case 24:
               shift = 4;
               break;
            case 25:
               shift = 25;
               break;
            case 26:
               shift = 57;
               break;
            case 27:
               shift = 54;
               break;
            case 28:
               shift = 29;
               break;
            case 29:
               shift = 10;
               break;
            case 30:
               shift = 8;
               break;
            case 31:
               shift = 20;
               break;
            case 32:
               shift = 50;
               break;
            case 33:
               shift = 61;
               break;
            case 34:
               shift = 45;
               break;
            case 35:
               shift = 63;
               break;
            case 36:
               shift = 23;
               break;
            case 37:
               shift = 37;
               break;
            case 38:
               shift = 52;
               break;
            case 39:
               shift = 0;
               break;
            case 40:
               shift = 47;
               break;
            case 41:
               shift = 33;
               break;
            case 42:
               shift = 36;
               break;
            case 43:
               shift = 12;
               break;
            case 44:
               shift = 39;
               break;
            case 45:
               shift = 18;
               break;
            case 46:
               shift = 59;
               break;
            case 47:
               shift = 55;
               break;
            case 48:
               shift = 19;
               break;
            case 49:
               shift = 17;
               break;
            case 50:
               shift = 14;
               break;
            case 51:
               shift = 53;
               break;
            case 52:
               shift = 6;
               break;
            case 53:
               shift = 15;
               break;
            case 54:
               shift = 24;
               break;
            case 55:
               shift = 40;
               break;
            case 56:
               shift = 22;
               break;
            case 57:
               shift = 62;
               break;
            case 58:
               shift = 38;
               break;
            case 59:
               shift = 56;
               break;
            case 60:
               shift = 30;
               break;
            case 61:
               shift = 46;
               break;
            case 62:
               shift = 13;
               break;
            default:
               shift = 9;
               break;
            }

            // Builds six mask values from the low 42 bits, seven bits each, highest group first,
            // each minus the shift and wrapped into 0 to 127. For example, a group of 3 with shift
            // 5 gives -2, then 126.
            int[] mask = new int[6];

            for(int index = 0; index < 6; ++index) {
               int value;
               if ((value = (int)(key >>> 7 * (5 - index) & 127L) - shift) < 0) {
                  value += 128;
               }

               mask[index] = value;
            }

            char[] chars = ((String)stored).toCharArray();

            // XORs each character with the mask value for its position modulo six; a zero mask
            // value stops the loop and leaves the remaining characters as stored.
            for(int index = 0; index < chars.length; ++index) {
               int value;
               if ((value = mask[index % mask.length]) == 0) {
                  break;
               }

               chars[index] = (char)(chars[index] ^ value);
            }

            decodedNames[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * On first use, loads the class named by the decoded text with Class.forName and replaces the
    * slot entry with it; later calls return the stored Class. A load failure becomes a
    * RuntimeException carrying only the exception's string form.
    */
   private static Class resolveClass(long key) {
      int slot = decodeNameSlot(key);
      Object stored = resolved[slot];
      Class type;

      try {
         if (stored instanceof String) {
            type = Class.forName(decodedNames[slot]);
            resolved[slot] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)stored;
      return type;
   }

   /**
    * Seeds the slot table. Slot 1 is preset to the primitive int class with its text already
    * filled in, so resolveClass returns it without decoding or loading.
    */
   private static void initTables() {
      Object[] resolved = LinkedBinding.resolved;
      resolved[0] = "";
      resolved[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   /**
    * Throws the given throwable unchecked through a generic cast, so checked exceptions pass out
    * unwrapped; the declared return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Returns a label string for the given id and key through a call site that is linked on first
    * use and kept in cell 0. A linkage failure is cached as well, so every later call rethrows the
    * same error.
    */
   private static String stringSiteA(int id, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Looks up a static method of this class with the bootstrap type once, and keeps the handle or
    * the mapped linkage error in cell 1; in a race, whichever was stored first is kept.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCell linked = CallSiteCell.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(LinkedBinding.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Shape site() invokes with: Lookup, String and MethodType, returning a CallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Takes int and long and returns String; site() checks the linked target against it, so
    * invokeExact in the string sites matches exactly.
    */
   private static MethodType stringType() {
      return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
   }

   /**
    * Same as stringSiteA but with its own call site, kept in cell 2.
    */
   private static String stringSiteB(int id, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Like bootstrapHandle but for the collector type from invokeType, stored in cell 3;
    * bootstrapCallSite uses it for every site it creates.
    */
   private static MethodHandle bootstrapHandleB() {
      CallSiteCell linked = CallSiteCell.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(LinkedBinding.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCell.keep(3, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the argument order bootstrapCallSite inserts: lookup, site, name, type, then the
    * collected Object[].
    */
   private static MethodType invokeType() {
      Class<?>[] parameters = {Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds a linked value or the LinkageError from linking it; get() rethrows the error, so a
    * failed link fails the same way on every call.
    */
   private static final class CallSiteCell {
      /**
       * One cell per lazily linked item, indices 0 to 3, null until linked.
       */
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null keeps the first value stored for a cell; a losing thread gets the
       * winner's cell back, so all callers share one result.
       */
      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap handle with lookup, name and type, then requires a CallSite whose
       * target type equals the type at argument index 2. Errors pass through unchanged; any other
       * throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle callSiteCondy, Object... callSiteTypeParameterTypes) {
         try {
            Object args = callSiteCondy.invokeWithArguments(callSiteTypeParameterTypes);
            if (!(args instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               MethodType type = ((CallSite)args).getTarget().type();
               if (!type.equals(callSiteTypeParameterTypes[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return args;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a handle with at least two parameters whose first is Lookup. Its result goes
       * through an identity handle for the class at argument index 2, which casts it to that type.
       */
      static Object constant(MethodHandle enumDesc, Object... enumConstantCondy) {
         try {
            if (enumDesc.type().parameterCount() >= 2 && enumDesc.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class<?>)enumConstantCondy[2]).invoke(enumDesc.invokeWithArguments(enumConstantCondy));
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
       * Uses the cause directly when it is already a LinkageError. Otherwise it picks the error
       * type from the exception class, with later checks overriding the generic
       * IncompatibleClassChangeError, and sets the cause to the underlying cause or to the
       * exception itself.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         Object error;
         if (cause.getCause() instanceof LinkageError) {
            error = (LinkageError)cause.getCause();
         } else {
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            ((LinkageError)error).initCause(cause.getCause() == null ? cause : cause.getCause());
         }

         return (LinkageError)error;
      }

      /**
       * Same unchecked rethrow as rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

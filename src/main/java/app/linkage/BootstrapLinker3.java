/*
 * Handles an event by enabling a choice panel and selecting a stored setting when the mode is 0
 * and either a flag check passes or the state is inactive. The flag check runs through a call site
 * that is linked lazily: the bootstrap builds a MutableCallSite whose first call decodes a long
 * key, reflectively finds the Method or Field named by a decoded descriptor, relinks the site
 * straight to that member's handle and invokes it. The static tables decoded and resolved are
 * shared by every lookup and are filled per slot on first use. LinkageCell caches the bootstrap
 * handles and the site in an atomic array, so each is linked only once.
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

class BootstrapLinker3 implements EventListener {
   /**
    * Per-slot cache of decoded descriptor text; a non-null entry makes decodeIndex return at once
    * for that slot, as slot 1 does from the start.
    */
   private static final String[] decoded = new String[4];
   /**
    * Each slot holds either still-encoded String text or the Class, Method or Field it resolved
    * to; replacing the String with the member is what lets later lookups skip decoding and
    * reflection.
    */
   private static final Object[] resolved = new Object[4];
   final ResourceKey state;
   final SettingValue config;
   final ChoicePanel resolver;

   static {
      initConstants();
   }

   private static void initConstants() {
      // Slot 1 holds boolean.class directly, so resolveClass returns it without Class.forName,
      // while slots 0, 2 and 3 are decoded on first use.
      resolved[0] = "";
      resolved[1] = boolean.class;
      decoded[1] = "java/lang/Boolean";
      resolved[2] = "";
      resolved[3] = "";
   }

   /**
    * Keeps the panel, the state and the setting that onEvent works with.
    */
   BootstrapLinker3(ChoicePanel resolver, ResourceKey state, SettingValue config) {
      this.resolver = resolver;
      this.state = state;
      this.config = config;
   }

   /**
    * Only mode 0 does anything; because of short-circuiting, isActive is asked only when checkFlag
    * returns false, and the panel is enabled before the setting is selected.
    */
   @Override
   public void onEvent(int first, int second, int mode) {
      try {
         if (mode == 0 && (checkFlag(229799208686667L) || !this.state.isActive())) {
            try {
               this.resolver.setEnabled(true);
               this.resolver.setSelected(this.config);
            } catch (GameException e) {
               // wrapThrowable returns its argument, so the same GameException propagates
               // unchanged.
               throw wrapThrowable(e);
            }
         }
      } catch (GameException e) {
         throw wrapThrowable(e);
      }
   }

   private static GameException wrapThrowable(GameException exception) {
      return exception;
   }

   /**
    * Has the bootstrap shape (Lookup, String, MethodType) returning a CallSite; the initial target
    * is invokeLinked with lookup, site, name and type bound in front and the call's own arguments
    * collected into an Object[]. For the site type (long)boolean the collector takes one argument,
    * boxing the key into an Object[1], and explicitCastArguments casts the Object result back to
    * boolean.
    */
   private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(lookupCollector().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         // The failure message carries the member name and the site type so the broken site can be
         // found.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Runs on the first call through a site: it links the member, swaps it in as the site's target
    * so later calls bypass this method, then performs this one call with the collected arguments.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The key travels as the last call argument; anything other than a Long there throws
         // ClassCastException, which is rethrown below.
         long key = (Long)arguments[arguments.length - 1];
         MethodHandle handle = resolveHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // asSpreader turns the collected array back into positional arguments, the key included,
         // which the dropped trailing long parameter then discards.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow throws the original Throwable as it is, without wrapping it.
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the kind of member access to link.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // 'Ä' links a virtual method, 'q' a static method and any other method kind uses findSpecial
      // with the owner as caller; 'Z', 'Ç', 'M' and 'r' link an instance getter, instance setter,
      // static getter and static setter.
      char kind = name.charAt(0);
      Class owner = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'Z' && kind != '\u00c7' && kind != 'M' && kind != 'r') {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00c4') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'q') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'Z') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00c7') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'M') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Adds a long parameter at the last position so the handle matches the site, which
         // carries the key last; a getter (Owner)T becomes (Owner,long)T, and with a site type
         // (Owner,long)T the drop position is 2 - 1 = 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // Names whichever member was found before the failure, or " null " when neither was.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Links slot 0 once through the bootstrap, then calls the site with the key; invokeExact needs
    * the exact (long)boolean type that siteType supplies.
    */
   private static boolean checkFlag(long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            MethodHandle bootstrap = lookupBootstrap();
            // When threads race, keep stores only the first cell and every caller continues with
            // that one.
            cell = LinkageCell.keep(0, LinkageCell.site(bootstrap, MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so every later call rethrows the same error
            // from get.
            cell = LinkageCell.keep(0, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)cell.get()).getTarget().invokeExact(key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, checked or not, without wrapping it.
         throw LinkageCell.pass(thrown);
      }
   }

   // The key's top bits give the slot; the next six bits choose the shift that builds the XOR key for that slot's string.
   private static int decodeIndex(long key) {
      // The slot must fall within the four-entry tables, or the array access throws.
      int index = (int)(key >>> 46);
      if (decoded[index] != null) {
         return index;
      }

      Object entry = resolved[index];
      // A slot already holding a Class, Method or Field has nothing left to decode.
      if (!(entry instanceof String)) {
         return index;
      }

      int shift;
      // Six bits give 64 choices, and 63 falls to the default; for example, bits 42 to 47 equal to
      // 3 select shift 7.
      switch ((int)(key >>> 42 & 63L)) {
         case 0: shift = 17; break;
         case 1: shift = 15; break;
         case 2: shift = 20; break;
         case 3: shift = 7; break;
         case 4: shift = 63; break;
         case 5: shift = 11; break;
         case 6: shift = 46; break;
         case 7: shift = 13; break;
         case 8: shift = 48; break;
         case 9: shift = 23; break;
         case 10: shift = 4; break;
         case 11: shift = 57; break;
         case 12: shift = 12; break;
         case 13: shift = 18; break;
         case 14: shift = 30; break;
         case 15: shift = 50; break;
         case 16: shift = 33; break;
         case 17: shift = 25; break;
         case 18: shift = 61; break;
         case 19: shift = 38; break;
         case 20: shift = 35; break;
         case 21: shift = 49; break;
         case 22: shift = 5; break;
         case 23: shift = 29; break;
         case 24: shift = 51; break;
         case 25: shift = 0; break;
         case 26: shift = 40; break;
         case 27: shift = 59; break;
         case 28: shift = 32; break;
         case 29: shift = 19; break;
         case 30: shift = 44; break;
         case 31: shift = 55; break;
         case 32: shift = 8; break;
         case 33: shift = 14; break;
         case 34: shift = 9; break;
         case 35: shift = 2; break;
         case 36: shift = 27; break;
         case 37: shift = 34; break;
         case 38: shift = 52; break;
         case 39: shift = 36; break;
         case 40: shift = 56; break;
         case 41: shift = 39; break;
         case 42: shift = 10; break;
         case 43: shift = 6; break;
         case 44: shift = 26; break;
         case 45: shift = 16; break;
         case 46: shift = 3; break;
         case 47: shift = 21; break;
         case 48: shift = 37; break;
         case 49: shift = 22; break;
         case 50: shift = 60; break;
         case 51: shift = 31; break;
         case 52: shift = 54; break;
         case 53: shift = 41; break;
         case 54: shift = 42; break;
         case 55: shift = 53; break;
         case 56: shift = 62; break;
         case 57: shift = 45; break;
         case 58: shift = 58; break;
         case 59: shift = 47; break;
         case 60: shift = 1; break;
         case 61: shift = 43; break;
         case 62: shift = 28; break;
         default: shift = 24; break;
      }

      int offset = shift;
      int[] mask = new int[6];

      for(int i = 0; i < mask.length; ++i) {
         // The low 42 bits split into six 7-bit groups, most significant first, so i = 0 reads
         // bits 35 to 41; each group minus the offset wraps modulo 128, so a group of 10 with
         // offset 17 gives -7 + 128 = 121.
         int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
         if (value < 0) {
            value += 128;
         }

         mask[i] = value;
      }

      char[] chars = ((String)entry).toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int value = mask[i % mask.length];
         // A zero mask value stops the XOR there, leaving the rest of the text as stored.
         if (value == 0) {
            break;
         }

         // The six mask values repeat, so character 6 uses mask[0] again.
         chars[i] ^= value;
      }

      decoded[index] = new String(chars);
      return index;
   }

   /**
    * Descriptor fields end in char 8: owner key, name, then one key per type, each terminated, the
    * last one being the return type. For "O\bN\bA\bR\b" the count is 2, giving one parameter A and
    * return type R; keys are base-36 text fed back through resolveClass, so resolving a method can
    * decode other slots.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         int count = -1;
         int position = end;

         do {
            ++count;
         } while((position = descriptor.indexOf(8, position + 1)) > -1);

         Class[] parameterTypes = new Class[count - 1];
         Class returnType = null;
         int offset = end + 1;

         // The last class in the list is the return type, the ones before it are the parameters.
         for(int i = 0; i < count; ++i) {
            start = descriptor.indexOf(8, offset);
            returnType = resolveClass(Long.parseLong(descriptor.substring(offset, start), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            offset = start + 1;
         }

         Class current = owner;

         // The first pass looks only at methods declared on the owner and its superclasses,
         // matching the name, the exact return type and the parameter types.
         Method method;
         do {
            method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               resolved[index] = method;
               return method;
            }

            // The walk ends at java.lang.Object.
            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
         } while(current != null);

         // When the superclass chain runs out before Object, resolveClass is called with a fixed
         // key and its result is unused.
         if (current == null) {
            resolveClass(196494067598966L);
         }

         // The second pass searches the interfaces of each class in the chain, depth-first through
         // their superinterfaces.
         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  method = findInterfaceMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                  if (method != null) {
                     resolved[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               // A class with no superclass continues the walk from the class that the fixed key
               // resolves to; the loop only ends on java.lang.Object.
               current = resolveClass(196494067598966L);
            }
         }

         // When neither pass finds a match, the error spells out the owner, the return type, the
         // name and the parameter list.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < parameterTypes.length; ++i) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         // Once a slot is resolved it returns the cached Method with no decoding.
         return (Method)entry;
      }
   }

   /**
    * Field descriptors have three parts: owner key, name and type key. Each level of the
    * superclass walk checks the declared fields first, then the interfaces of that class.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end = end + 1;
         // The type key runs to the end of the text, so unlike method descriptors it has no
         // trailing separator.
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         Field field;
         while(true) {
            field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               resolved[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findInterfaceField(interfaces[i], name, fieldType);
                  if (field != null) {
                     resolved[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(196494067598966L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)entry;
      }
   }

   /**
    * Loads the class named by the decoded slot text; a failure becomes a RuntimeException carrying
    * only the original exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      if (!(entry instanceof String)) {
         return (Class)entry;
      } else {
         try {
            entry = Class.forName(decoded[index]);
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }

         // Caching the Class means Class.forName runs at most once per slot after a success.
         resolved[index] = entry;
         return (Class)entry;
      }
   }

   /**
    * Compares only methods declared directly on owner, checking Class identity, so a subtype or
    * supertype never matches; the first match in getDeclaredMethods order is returned.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               boolean matches = true;

               for(int i = 0; i < parameterCount; ++i) {
                  if (types[i] != parameterTypes[i]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Checks owner itself, then recurses into each superinterface in order and returns the first
    * hit.
    */
   private static Method findInterfaceMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Requires both the name and the exact declared type to match.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findInterfaceField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findInterfaceField(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The cast to T is erased, so the original Throwable is thrown unchanged; the RuntimeException
    * return type is never produced and only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Caches in cell 1 a static method handle of this class with the bootstrap signature; a
    * reflective failure is turned into a LinkageError by failure and cached.
    */
   private static MethodHandle lookupBootstrap() {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(BootstrapLinker3.class, "", bootstrapType());
            cell = LinkageCell.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkageCell.keep(1, (Object)null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, (Object)null, error);
         }
      }

      // get throws the cached error on every call when linking failed.
      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Matches the long-to-boolean invokeExact in checkFlag.
    */
   private static MethodType siteType() {
      Class[] parameters = new Class[]{Long.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   /**
    * Same caching scheme in cell 2, for a handle with invokeLinked's signature, which makeCallSite
    * wraps as the initial site target.
    */
   private static MethodHandle lookupCollector() {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(BootstrapLinker3.class, "", collectorType());
            cell = LinkageCell.keep(2, handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkageCell.keep(2, (Object)null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType collectorType() {
      // The trailing Object[] is the array that asCollector fills in makeCallSite.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError from linking it; cell 0 is the flag site, 1
    * the bootstrap handle and 2 the collector handle.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets only the first writer win, and reading back returns the
         // winner's cell even to a thread that lost.
         cells.compareAndSet(cell, (Object)null, new LinkageCell(value, error));
         return (LinkageCell)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and accepts only a CallSite whose target type equals the MethodType
       * passed as arguments[2]; Errors pass through and any other Throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first, or
            // BootstrapMethodError is thrown.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object result = bootstrap.invokeWithArguments(arguments);
               // An identity handle typed by the Class in arguments[2] adapts the result to that
               // type through invoke.
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               return identity.invoke(result);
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
       * A LinkageError cause is returned as is; otherwise the result defaults to
       * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
       * NoSuchFieldError to match the exception's type, with the exception's cause, or the
       * exception itself, as its cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

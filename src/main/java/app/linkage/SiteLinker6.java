/*
 * Toggles a module's expanded bar or its session's active state when the action runs, and resolves
 * class members through keyed descriptors for dynamically linked call sites. Each key picks a slot
 * in the shared names and cache arrays. decodeSlot unmasks the slot's descriptor once. loadClass,
 * resolveField and resolveMethod then replace the pending String in cache with the resolved Class,
 * Field or Method. bootstrap gives each site a first target that collects its arguments and routes
 * them through a handle typed like invokeLinked. invokeLinked then swaps in a direct handle for
 * the resolved member, so only a site's first call pays for the lookup.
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

/**
 * Acts on the module entry it was built for, using the paired session for active, pending and
 * authorization state.
 */
class SiteLinker6 implements ActionHandler {
   final ModuleEntry host;
   /**
    * Decoded descriptors, indexed by slot. A non-null entry tells decodeSlot the slot is already
    * unmasked.
    */
   private static final String[] names = new String[5];
   final Module2 session;
   /**
    * Per-slot state: a String while the slot is unresolved, then the Class, Field or Method it
    * resolved to. The instanceof String checks elsewhere rely on this split.
    */
   private static final Object[] cache = new Object[5];

   static {
      // Seeds the tables before any static lookup can run, since every resolver reads cache by
      // slot.
      initTables();
   }

   /**
    * Looks only at methods declared directly on owner, not inherited ones. A match needs the same
    * name, the identical return type, the same parameter count and identical parameter types in
    * order. Returns null if none fits.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods;
      int methodCount = (methods = owner.getDeclaredMethods()).length;

      for (int methodIndex = 0; methodIndex < methodCount; methodIndex++) {
         Method method;
         if ((method = methods[methodIndex]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes;
            if ((parameterTypes = method.getParameterTypes()).length == paramCount) {
               int index = 0;

               // Compares parameter types pairwise. It returns once every index matched and breaks
               // on the first mismatch to try the next candidate.
               while (true) {
                  if (index < paramCount) {
                     if (parameterTypes[index] == paramTypes[index]) {
                        index++;
                        continue;
                     }
                  } else {
                     return method;
                  }

                  break;
               }
            }
         }
      }

      return null;
   }

   /**
    * Matches a field declared directly on owner by name and exact type identity, returning null
    * when none matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields;
      int fieldCount = (fields = owner.getDeclaredFields()).length;

      for (int index = 0; index < fieldCount; index++) {
         Field field;
         if ((field = fields[index]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   SiteLinker6(ModuleEntry host, Module2 session) {
      this.host = host;
      this.session = session;
   }

   // The descriptor holds owner class key, field name and field type key, separated by '\b'.
   private static Field resolveField(long key) {
      // For example, with a descriptor "a\bfoo\bc", the first separator gives owner key "a" and
      // the second ends the name "foo". The rest, "c", is the type key. Each key is parsed in base
      // 36 before loadClass.
      int slot = decodeSlot(key);
      Object cached = cache[slot];
      if (cached instanceof String) {
         String spec = names[slot];
         int separator = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36));
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String fieldName = spec.substring(separator, nameEnd);
         nameEnd++;
         Class fieldType = loadClass(Long.parseLong(spec.substring(nameEnd), 36));
         Class current = owner;

         // Walks the class chain upward. At each level it checks declared fields first, then every
         // interface recursively, so the first declaration found wins. The walk ends with an
         // exception once java.lang.Object has been searched.
         while (true) {
            if (current == null) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            Field field;
            if ((field = findDeclaredField(current, fieldName, fieldType)) != null) {
               // Replacing the String in cache with the Field makes later calls for this slot skip
               // parsing and searching.
               cache[slot] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               int index = 0;

               while (true) {
                  if (index >= interfaces.length) {
                     break;
                  }

                  if ((field = findFieldDeep(interfaces[index], fieldName, fieldType)) != null) {
                     cache[slot] = field;
                     return field;
                  }

                  index++;
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               current = null;
            } else {
               current = current.getSuperclass();
               // A null superclass comes from an interface or a primitive owner. The walk then
               // continues from the class loaded by that fixed key, rather than ending early.
               if (current == null) {
                  current = loadClass(229462680295644L);
               }
            }
         }
      } else {
         return (Field)cached;
      }
   }

   // Decodes the masked descriptor of the slot named by the key's upper bits, once per slot.
   private static int decodeSlot(long key) {
      int slot;
      // The slot is the key's top 18 bits. Decoding runs only when names is still empty and cache
      // still holds the masked String, so pre-resolved slots return at once.
      if (names[slot = (int)(key >>> 46)] != null) {
         return slot;
      } else {
         Object encoded;
         if (!((encoded = cache[slot]) instanceof String)) {
            return slot;
         } else {
            int shift;
            // Bits 42 to 47 of the key choose a shift amount from this table. Those bits overlap
            // the slot bits taken above.
            switch((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 42;
                  break;
               case 1:
                  shift = 61;
                  break;
               case 2:
                  shift = 55;
                  break;
               case 3:
                  shift = 31;
                  break;
               case 4:
                  shift = 53;
                  break;
               case 5:
                  shift = 25;
                  break;
               case 6:
                  shift = 43;
                  break;
               case 7:
                  shift = 23;
                  break;
               case 8:
                  shift = 22;
                  break;
               case 9:
                  shift = 18;
                  break;
               case 10:
                  shift = 58;
                  break;
               case 11:
                  shift = 21;
                  break;
               case 12:
                  shift = 12;
                  break;
               case 13:
                  shift = 15;
                  break;
               case 14:
                  shift = 29;
                  break;
               case 15:
                  shift = 16;
                  break;
               case 16:
                  shift = 33;
                  break;
               case 17:
                  shift = 51;
                  break;
               case 18:
                  shift = 0;
                  break;
               case 19:
                  shift = 62;
                  break;
               case 20:
                  shift = 3;
                  break;
               case 21:
                  shift = 54;
                  break;
               case 22:
                  shift = 4;
                  break;
               case 23:
                  shift = 19;
                  break;
               case 24:
                  shift = 24;
                  break;
               case 25:
                  shift = 44;
                  break;
               case 26:
                  shift = 27;
                  break;
               case 27:
                  shift = 14;
                  break;
               case 28:
                  shift = 41;
                  break;
               case 29:
                  shift = 46;
                  break;
               case 30:
                  shift = 7;
                  break;
               case 31:
                  shift = 36;
                  break;
               case 32:
                  shift = 17;
                  break;
               case 33:
                  shift = 35;
                  break;
               case 34:
                  shift = 20;
                  break;
               case 35:
                  shift = 57;
                  break;
               case 36:
                  shift = 10;
                  break;
               case 37:
                  shift = 5;
                  break;
               case 38:
                  shift = 40;
                  break;
               case 39:
                  shift = 32;
                  break;
               case 40:
                  shift = 13;
                  break;
               case 41:
                  shift = 26;
                  break;
               case 42:
                  shift = 34;
                  break;
               case 43:
                  shift = 45;
                  break;
               case 44:
                  shift = 60;
                  break;
               case 45:
                  shift = 39;
                  break;
               case 46:
                  shift = 56;
                  break;
               case 47:
                  shift = 30;
                  break;
               case 48:
                  shift = 11;
                  break;
               case 49:
                  shift = 9;
                  break;
               case 50:
                  shift = 1;
                  break;
               case 51:
                  shift = 52;
                  break;
               case 52:
                  shift = 63;
                  break;
               case 53:
                  shift = 49;
                  break;
               case 54:
                  shift = 47;
                  break;
               case 55:
                  shift = 2;
                  break;
               case 56:
                  shift = 59;
                  break;
               case 57:
                  shift = 8;
                  break;
               case 58:
                  shift = 6;
                  break;
               case 59:
                  shift = 48;
                  break;
               case 60:
                  shift = 28;
                  break;
               case 61:
                  shift = 50;
                  break;
               case 62:
                  shift = 37;
                  break;
               default:
                  shift = 38;
            }

            int[] masks = new int[6];

            // The low 42 bits hold six 7-bit groups, with index 0 taking bits 35 to 41. Each group
            // minus the shift, wrapped into 0 to 127, becomes one mask. A group of 10 with a shift
            // of 42 gives -32, which wraps to 96.
            for (int index = 0; index < 6; index++) {
               int mask;
               if ((mask = (int)(key >>> 7 * (5 - index) & 127L) - shift) < 0) {
                  mask += 128;
               }

               masks[index] = mask;
            }

            char[] chars = ((String)encoded).toCharArray();

            // Masks repeat every six characters. The first zero mask stops the XOR, leaving the
            // remaining characters as stored.
            for (int index = 0; index < chars.length; index++) {
               int mask = masks[index % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[index] ^= mask;
            }

            names[slot] = new String(chars);
            return slot;
         }
      }
   }

   // The descriptor holds owner class key, method name, then the parameter type keys and the
   // return type key, each entry terminated by '\b'.
   private static Method resolveMethod(long key) {
      // After the name, each '\b'-terminated entry is a type key. All but the last are parameters,
      // and the last is the return type.
      int slot = decodeSlot(key);
      Object cached = cache[slot];
      if (cached instanceof String) {
         String spec = names[slot];
         int separator = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36));
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String methodName = spec.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the name's terminator. For "o\bm\bp\br\b" the loop ends
         // with typeCount 2, giving one parameter, p, and return type r.
         do {
            typeCount++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);

         int paramCount;
         Class[] paramTypes = new Class[paramCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         // returnType is overwritten on each pass, so it ends holding the last key's class. Only
         // earlier keys are stored as parameters.
         for (int index = 0; index < typeCount; index++) {
            int end = spec.indexOf(8, start);
            returnType = loadClass(Long.parseLong(spec.substring(start, end), 36));
            if (index < paramCount) {
               paramTypes[index] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // First pass: declared methods on the class and its superclasses only. Interfaces are
         // left to the second walk, so a class method shadows an interface method with the same
         // signature.
         while (true) {
            Method method;
            if ((method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes)) != null) {
               cache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               loadClass(229462680295644L);
               break;
            }
         }

         Class searched = owner;

         // Second pass: for the owner and each of its superclasses, every interface is searched
         // recursively through findMethodDeep. As in resolveField, a null superclass continues
         // from the class loaded by the fixed key.
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Method method;
                  if ((method = findMethodDeep(interfaces[index], methodName, returnType, paramCount, paramTypes)) != null) {
                     cache[slot] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = loadClass(229462680295644L);
            }
         }

         // Reached only when neither pass finds a match. The message lists owner, return type,
         // name and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
         int index = 0;

         while (index < paramCount) {
            message.append(paramTypes[index].getName());
            if (++index < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   @Override
   public void finish() {
      // Completing the action signals the host's name box through notifyPrimary.
      ModuleEntry.getNameBoxOf(this.host).notifyPrimary();
   }

   /**
    * The first character of kind picks the access. Codes 162, 83 and 100 give an instance getter,
    * an instance setter and a static getter, while 'A' gives a static setter. Any other code
    * resolves a method: 246 binds it virtually, 213 statically, and anything else through
    * findSpecial with owner as the caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (tag != '¢' && tag != 'S' && tag != 'd' && tag != 'A') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            handle = !(tag == 246) ? (!(tag == 213) ? lookup.findSpecial(owner, name, methodType, owner) : lookup.findStatic(owner, name, methodType)) : lookup.findVirtual(owner, name, methodType);
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == 162) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == 83) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == 100) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // Adds a long parameter at the call type's last position and ignores it. That lets the
         // handle accept the trailing key each call site passes.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // Any lookup failure becomes a RuntimeException naming the exception class, the member
         // resolved so far and the cause's text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs on a site's first call. The last collected argument is the member key.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long)arguments[arguments.length - 1]).longValue());
         // Retargeting makes later calls through this site invoke the member directly. The
         // explicit cast adapts the handle to the site's declared type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // This first call still has to be served, so the collected arguments are spread back onto
         // the new handle.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Checks owner's own fields, then each superinterface depth-first in declaration order.
    */
   private static Field findFieldDeep(Class owner, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int index = 0; index < interfaces.length; index++) {
               Field inherited;
               if ((inherited = findFieldDeep(interfaces[index], name, type)) != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Hands back the same exception, so the callers' throw rethrows it unchanged.
    */
   private static GameException wrapError(GameException error) {
      return error;
   }

   @Override
   public void execute() {
      // The loop body always breaks or returns, so it runs once. With forceRender off it breaks to
      // the session handling below, and with it on it never reaches that code.
      while (true) {
         try {
            if (!Preferences.forceRender) {
               break;
            }

            // The bar toggle applies only when the host isn't compact and the scaled mouse
            // position is inside the host's bar.
            if (ModuleEntry.isCompact(this.host)) {
               return;
            }

            if (!ModuleEntry.getBarOf(this.host).contains(Input.getScaledMousePos())) {
               return;
            }

            AnimatedBar bar;
            bar = this.session.getPanel().getAnimatedBar();
            boolean expanded = this.session.getPanel().getAnimatedBar().isExpanded();
            // Flips expansion from the state read just before. After that it deactivates an
            // active, unpinned session and clears the host's selection, then refreshes color
            // settings.
            bar.setExpanded(!expanded);
            if (this.session.isActive() && !this.session.isPinned()) {
               this.session.setActive(false);
            }

            if (ModuleEntry.isSelectedOf(this.host)) {
               ModuleEntry.setSelectedOf(this.host, false);
            }

            Preferences.updateColorSettings();
            return;
         } catch (GameException e) {
            throw wrapError(e);
         }
      }

      try {
         Module2 current;
         // A pending session only updates the label and shows the progress indicator. The label
         // differs by whether its task is done, and the active state is left alone either way.
         if (this.session.isPending()) {
            if (!this.session.getTask().isDone()) {
               this.host.setLabel3(lookupString0(6596, 346923919968837L));
               ModuleEntry.getProgressOf(this.host).setShown(true);
               return;
            }

            this.host.setLabel3(lookupString1(6597, 346923919968837L));
            ModuleEntry.getProgressOf(this.host).setShown(true);
            return;
         }

         // Without client authorization, a session that requires it gets a highlighted header, a
         // label and state 1 instead of being toggled.
         if (this.session.needsAuthorization() && !Client.authorized) {
            ModuleEntry.getHeaderOf(this.host).setHighlighted(true);
            this.host.setLabel3(lookupString2(6598, 346923919968837L));
            this.host.setState(1);
            return;
         }

         current = this.session;
         // Requests the opposite of the current active state.
         boolean active = !this.session.isActive();
         current.updateActive(active, true);
      } catch (GameException e) {
         throw wrapError(e);
      }
   }

   /**
    * Class keys use the same slots as descriptors. The first call loads the class by its decoded
    * name and caches it. Later calls, and slots seeded with a Class, return the cached value
    * without decoding.
    */
   private static Class loadClass(long key) {
      Class type;
      int slot = decodeSlot(key);
      Object cached = cache[slot];

      try {
         if (cached instanceof String) {
            type = Class.forName(names[slot]);
            cache[slot] = type;
            return type;
         }
      } catch (Exception e) {
         // Loading failures, such as a missing class, surface as a RuntimeException carrying only
         // the cause's text.
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   /**
    * Method counterpart of findFieldDeep: it checks owner's declared methods, then recurses
    * through each superinterface in order.
    */
   private static Method findMethodDeep(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int index = 0; index < interfaces.length; index++) {
               Method inherited;
               if ((inherited = findMethodDeep(interfaces[index], name, returnType, paramCount, paramTypes)) != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Slot 1 starts resolved to the primitive int type, so loadClass returns it directly. Its names
    * entry also makes decodeSlot return immediately. The other slots hold Strings, marking them as
    * pending.
    */
   private static void initTables() {
      Object[] table = cache;
      table[0] = "";
      table[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   /**
    * Each site starts with a target bound to this call's lookup, the new site, kind and type. Its
    * remaining arguments are collected into one Object[], so linkerHandle must accept exactly that
    * shape.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception e) {
         // A failure to build the initial target is wrapped with kind and type to identify the
         // site.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   /**
    * Erasure makes the cast to T unchecked, so any Throwable, checked ones included, is rethrown
    * as it is. The return type lets callers write throw so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0. The first call builds a call site of type (int, long) String and stores it, or
    * stores the LinkageError. Every later call reuses that result, rethrowing the stored error if
    * there is one.
    */
   private static String lookupString0(int code, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the cast to String and the int and long arguments to match the site
         // type exactly. Any other static types throw WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds a handle typed like bootstrap. Reflective failures are stored as their
    * LinkageError equivalents, so each later call throws the same error.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SiteLinker6.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Lookup, String and MethodType returning CallSite: the shape Linkage.site expects when it
    * invokes the handle.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringLookupType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as lookupString0, but in cell 2, so it links its own site.
    */
   private static String lookupString1(int code, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme as lookupString0, but in cell 3.
    */
   private static String lookupString2(int code, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 4 holds the handle that bootstrap places behind every new site, resolved once and shared
    * by all sites.
    */
   private static MethodHandle linkerHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findStatic(SiteLinker6.class, "", linkerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Matches the signature of invokeLinked: the four bound values plus the collected arguments,
    * returning Object.
    */
   private static MethodType linkerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown.
   private static final class Linkage {
      /**
       * Cells 0 to 4 are used by lookupString0, bootstrapHandle, lookupString1, lookupString2 and
       * linkerHandle respectively.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The compare-and-set keeps only the first result stored. A thread that loses the race
       * returns the winner's entry, so all threads share one value or error per cell.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored failure is thrown on every access, not only the first.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * The third argument is the expected MethodType. A result that isn't a CallSite, or whose
       * target type differs, is rejected. Errors pass through unchanged, and other throwables
       * become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause as it is. Otherwise it maps the exception type to the matching
       * error, falling back to IncompatibleClassChangeError, and keeps the underlying cause
       * attached.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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

      /**
       * Same unchecked rethrow as rethrowUnchecked, so callers of the lookupString methods can
       * rethrow any Throwable without declaring it.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

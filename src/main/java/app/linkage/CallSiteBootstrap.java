/*
 * Builds a set of labelled settings for one owner object, fetching every label through dynamically
 * linked call sites keyed by an int id and a long key. Each stringSite method creates its call
 * site once, caches it in a LinkCell slot, and calls the site's target with its id and key. Keys
 * pick a slot in the shared resolvedEntries and decodedStrings tables: decodeString unmasks the
 * slot's text once, and resolveClass, resolveMethod and resolveField turn decoded descriptors into
 * reflective objects that replace the text in the same slot. bootstrap gives each new site a
 * target that collects its arguments for a linking step; linkMethodHandle chooses a method or
 * field handle from the first character of the site name, and invokeLinked installs that handle so
 * later calls skip linking. The static initializer fills slot 1 of the tables during class
 * initialization, so it is in place before any key is looked up.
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

/**
 * Instances hold the settings created below, and each setting receives this instance as its owner;
 * the static members form the linking and lookup machinery that produces the setting labels.
 */
public class CallSiteBootstrap {
   // Encoded strings, replaced by the resolved Class, Method or Field once looked up
   private static final Object[] resolvedEntries = new Object[5];
   // Decoded form of the strings in resolvedEntries
   private static final String[] decodedStrings = new String[5];
   /**
    * Runs before the constructor body, because field initializers precede it; this ordering lets
    * the constructor attach a notifier to this toggle.
    */
   public BooleanSetting notifiedToggle  = BooleanSetting.createWithLabel(
         this,
         stringSite135(135, 339906364412632L),
         false,
         stringSite136(136, 339906364412632L)
      );
   /**
    * These settings are assigned only in the constructor, in the order they appear there.
    */
   public PanelSetting dialSetting;
   public BooleanSetting plainToggle;
   public PanelSetting scrollSetting;
   public PanelSetting panelSetting;
   public BooleanSetting defaultOnToggle;
   public BooleanSetting extraToggle;
   public NumberSetting numberSetting;
   public BooleanSetting lastToggle;

   /**
    * Searches only the given type's declared fields and then, depth first, the interfaces it
    * extends; superclasses are not visited here because resolveField walks the superclass chain
    * itself and calls this for each interface it finds.
    */
   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
               Field inherited = findFieldInHierarchy(interfaces[index], name, fieldType);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   // Decodes the string selected by the key with a XOR mask derived from the key's bits
   private static int decodeString(long key) {
      // The top 18 bits of the key choose the table slot; an index outside 0..4 fails with an
      // array index exception.
      int index = (int)(key >>> 46);
      // A slot that was already decoded returns at once, so each string is unmasked at most once
      // and later calls cost one array read.
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object entry = resolvedEntries[index];
         // A slot whose entry has already become a Class, Method or Field has nothing left to
         // decode, so only its index is returned.
         if (!(entry instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 of the key select one of 64 offsets; bits 46 and 47 are also the
            // lowest two bits of the slot index, so the index and the choice of offset are not
            // independent.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 26;
                  break;
               case 1:
                  shift = 13;
                  break;
               case 2:
                  shift = 14;
                  break;
               case 3:
                  shift = 41;
                  break;
               case 4:
                  shift = 25;
                  break;
               case 5:
                  shift = 52;
                  break;
               case 6:
                  shift = 3;
                  break;
               case 7:
                  shift = 63;
                  break;
               case 8:
                  shift = 29;
                  break;
               case 9:
                  shift = 60;
                  break;
               case 10:
                  shift = 31;
                  break;
               case 11:
                  shift = 16;
                  break;
               case 12:
                  shift = 43;
                  break;
               case 13:
                  shift = 32;
                  break;
               case 14:
                  shift = 42;
                  break;
               case 15:
                  shift = 47;
                  break;
               case 16:
                  shift = 19;
                  break;
               case 17:
                  shift = 45;
                  break;
               case 18:
                  shift = 10;
                  break;
               case 19:
                  shift = 21;
                  break;
               case 20:
                  shift = 33;
                  break;
               case 21:
                  shift = 8;
                  break;
               case 22:
                  shift = 46;
                  break;
               case 23:
                  shift = 35;
                  break;
               case 24:
                  shift = 12;
                  break;
               case 25:
                  shift = 15;
                  break;
               case 26:
                  shift = 22;
                  break;
               case 27:
                  shift = 54;
                  break;
               case 28:
                  shift = 40;
                  break;
               case 29:
                  shift = 39;
                  break;
               case 30:
                  shift = 61;
                  break;
               case 31:
                  shift = 48;
                  break;
               case 32:
                  shift = 2;
                  break;
               case 33:
                  shift = 53;
                  break;
               case 34:
                  shift = 28;
                  break;
               case 35:
                  shift = 62;
                  break;
               case 36:
                  shift = 34;
                  break;
               case 37:
                  shift = 7;
                  break;
               case 38:
                  shift = 17;
                  break;
               case 39:
                  shift = 18;
                  break;
               case 40:
                  shift = 51;
                  break;
               case 41:
                  shift = 55;
                  break;
               case 42:
                  shift = 30;
                  break;
               case 43:
                  shift = 58;
                  break;
               case 44:
                  shift = 36;
                  break;
               case 45:
                  shift = 0;
                  break;
               case 46:
                  shift = 56;
                  break;
               case 47:
                  shift = 24;
                  break;
               case 48:
                  shift = 1;
                  break;
               case 49:
                  shift = 4;
                  break;
               case 50:
                  shift = 11;
                  break;
               case 51:
                  shift = 9;
                  break;
               case 52:
                  shift = 23;
                  break;
               case 53:
                  shift = 49;
                  break;
               case 54:
                  shift = 20;
                  break;
               case 55:
                  shift = 44;
                  break;
               case 56:
                  shift = 57;
                  break;
               case 57:
                  shift = 6;
                  break;
               case 58:
                  shift = 59;
                  break;
               case 59:
                  shift = 38;
                  break;
               case 60:
                  shift = 37;
                  break;
               case 61:
                  shift = 27;
                  break;
               case 62:
                  shift = 50;
                  break;
               default:
                  shift = 5;
            }

            // The chosen offset is subtracted from each mask byte below, so a different offset
            // yields a completely different mask from the same key bits.
            int offset = shift;
            int[] mask = new int[6];

            for (int position = 0; position < 6; position++) {
               // Position 0 reads bits 35 to 41 and position 5 reads bits 0 to 6, so the six 7-bit
               // groups are read from high to low. For example, a group value of 10 with offset 26
               // gives 10 - 26 = -16, and the next step adds 128 to give 112.
               int value = (int)(key >>> 7 * (5 - position) & 127L) - offset;
               // Adding 128 keeps every mask value in 0..127, turning the subtraction into
               // subtraction modulo 128.
               if (value < 0) {
                  value += 128;
               }

               mask[position] = value;
            }

            // toCharArray gives a fresh array, so XORing its characters leaves the text held in
            // resolvedEntries unchanged.
            char[] chars = ((String)entry).toCharArray();

            // The mask repeats every six characters, so character 7 uses mask[1] again.
            for (int position = 0; position < chars.length; position++) {
               int maskValue = mask[position % mask.length];
               // A zero mask value ends decoding at that position, leaving it and every later
               // character exactly as stored.
               if (maskValue == 0) {
                  break;
               }

               chars[position] = (char)(chars[position] ^ maskValue);
            }

            // The decoded text goes into a separate table while the encoded text stays in
            // resolvedEntries until a resolve method replaces it with the reflective object.
            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   // The descriptor holds owner, name and types separated by '\b'; the last type is the return type
   private static Method resolveMethod(long key) {
      // Decoding fills decodedStrings for this slot, and the check below then distinguishes a
      // descriptor not yet resolved from a cached Method.
      int index = decodeString(key);
      Object entry = resolvedEntries[index];
      if (entry instanceof String) {
         String descriptor = decodedStrings[index];
         // Separators are the character with code 8, the backspace character named in the comment
         // above.
         int separator = descriptor.indexOf(8);
         // The owner is stored as a base-36 number that is itself another key, so the class name
         // comes from a second table slot rather than from this descriptor.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         // The loop counts separators from nameEnd onward, minus one. For owner, name and the
         // types A, B, R, each followed by a separator, it finds four separators and yields
         // typeCount 3, giving two parameter types and R as the return type.
         int typeCount = -1;
         separator = nameEnd;

         do {
            separator++;
            typeCount++;
         } while ((separator = descriptor.indexOf(8, separator)) > -1);

         // Every type entry, including the last, must end with a separator, because the parsing
         // loop below looks for a separator after each type.
         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // Each type is resolved in turn; returnType ends up holding the last one, and only the
         // earlier ones are copied into parameterTypes.
         for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
            separator = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, separator), 36));
            if (typeIndex < parameterTypes.length) {
               parameterTypes[typeIndex] = returnType;
            }

            typeStart = separator + 1;
         }

         // The first pass checks methods declared by the owner and then by each superclass in
         // turn, matching the name, the return type and the parameter types exactly.
         Class current = owner;

         while (true) {
            Method found = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (found != null) {
               resolvedEntries[index] = found;
               return found;
            }

            // Stopping at java.lang.Object ends the walk for ordinary classes before getSuperclass
            // would return null.
            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(246109997247222L);
               break;
            }
         }

         // The second pass starts again from the owner and, for each class in the chain, searches
         // the interfaces it implements along with their super-interfaces.
         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                  Method found = findMethodInHierarchy(interfaces[interfaceIndex], name, returnType, parameterTypes.length, parameterTypes);
                  if (found != null) {
                     resolvedEntries[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(246109997247222L);
            }
         }

         // Reaching this point means neither pass found a match; the message lists the owner,
         // return type, name and parameter types that were searched for.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
         message.append(returnType.getName()).append(' ').append(name).append('(');

         for (int parameterIndex = 0; parameterIndex < parameterTypes.length; parameterIndex++) {
            message.append(parameterTypes[parameterIndex].getName());
            if (parameterIndex + 1 < parameterTypes.length) {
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
    * On first use, Class.forName loads the class whose name is the decoded text in this slot, and
    * the Class then replaces that text in resolvedEntries. Later calls return the cached Class
    * without loading it again.
    */
   private static Class resolveClass(long key) {
      int index = decodeString(key);
      Object entry = resolvedEntries[index];

      try {
         if (entry instanceof String) {
            Class loaded = Class.forName(decodedStrings[index]);
            resolvedEntries[index] = loaded;
            return loaded;
         }
      } catch (Exception exception) {
         // Any load failure, such as ClassNotFoundException, is rethrown as an unchecked
         // RuntimeException that carries only the exception's text.
         throw new RuntimeException(exception.toString());
      }

      Class cached = (Class)entry;
      return cached;
   }

   /**
    * Gives every new site a temporary target. The first call on the site runs the linking handle,
    * which is expected to install a direct target on the same site.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The collector packs all of the call's arguments into a single Object[] array, matching
         // the final parameter of the handle's type built by invokeType.
         MethodHandle collector = bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
         // Binds lookup, site, name and type as the first four arguments, so the remaining handle
         // takes only the call's own arguments.
         MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
         // explicitCastArguments converts between the call-site types and the Object-based handle,
         // including boxing and unboxing, so setTarget accepts a handle of exactly the site's
         // type.
         site.setTarget(MethodHandles.explicitCastArguments(bound, type));
         return site;
      } catch (Exception exception) {
         // The message joins the site name and type, and the original exception is kept as the
         // cause.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
      }
   }

   /**
    * Matches only by identity: the name must be equal and every type must be the same Class
    * object, so a subtype or a boxed type never matches. The first match in declaration order is
    * returned.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               boolean matches = true;

               for (int parameterIndex = 0; parameterIndex < parameterCount; parameterIndex++) {
                  if (declaredTypes[parameterIndex] != parameterTypes[parameterIndex]) {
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
    * Each label argument is produced by a different stringSite method, so each creates and caches
    * its own call site the first time the constructor runs.
    */
   public CallSiteBootstrap() {
      // The owning instance is passed twice here, in the same way for ScrollSetting below.
      this.dialSetting = new DialSetting(this, this, stringSite137(137, 339906364412632L));
      this.plainToggle = BooleanSetting.createWithLabel(
         this,
         stringSite138(138, 339906364412632L),
         false,
         stringSite139(139, 339906364412632L)
      );
      this.scrollSetting = new ScrollSetting(this, this, stringSite140(140, 339906364412632L));
      // The cast is applied to whatever setEnabled returns, so the field holds that returned
      // object typed as PanelSetting.
      this.panelSetting = (PanelSetting)new PanelSetting(this, stringSite141(141, 339906364412632L)).setEnabled(true);
      // notifiedToggle is already set by its field initializer at this point, so the notifier is
      // attached to a constructed setting.
      this.notifiedToggle.addNotifier(new ConditionalNotifier(this));
      this.defaultOnToggle = BooleanSetting.createWithLabel(
         this,
         stringSite142(142, 339906364412632L),
         true,
         stringSite143(143, 339906364412632L)
      );
      this.extraToggle = BooleanSetting.createWithLabel(
         this,
         stringSite144(144, 339906364412632L),
         false,
         stringSite145(145, 339906364412632L)
      );
      // Takes three labels followed by the values 0.0, 50.0 and 100.0, in that order.
      this.numberSetting = NumberSetting.createBasic(
         this,
         stringSite146(146, 339906364412632L),
         stringSite147(147, 339906364412632L),
         stringSite148(148, 339906364412632L),
         0.0,
         50.0,
         100.0
      );
      this.lastToggle = BooleanSetting.createWithLabel(
         this,
         stringSite149(149, 339906364412632L),
         false,
         stringSite150(150, 339906364412632L)
      );
   }

   /**
    * Only slot 1 is given both a resolved entry and a decoded text; every other slot holds a
    * String and must be decoded before use.
    */
   private static void initConstants() {
      resolvedEntries[0] = "";
      // Class.forName cannot load a primitive type, so the Class for int is stored directly;
      // resolveClass then returns it from the cache, and decodeString returns early because the
      // slot's decoded text is already set.
      resolvedEntries[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      resolvedEntries[2] = "";
      resolvedEntries[3] = "";
      resolvedEntries[4] = "";
   }

   /**
    * Returns the first declared field whose name matches and whose type is the same Class object;
    * inherited fields are not examined here.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   // The first character of the name selects the kind of member access
   private static MethodHandle linkMethodHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The site name must be at least one character long, or charAt throws before any lookup
      // happens.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         // Four character codes pick the field cases; every other first character is treated as a
         // method reference and resolved as a Method.
         if (kind != 251 && kind != 119 && kind != 220 && kind != 194) {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // A method handle is created as a virtual, static or special lookup depending on the
            // first character, with every other character using the special lookup.
            if (kind == 'e') {
               handle = lookup.findVirtual(declaringClass, methodName, methodType);
            } else if (kind == 73) {
               handle = lookup.findStatic(declaringClass, methodName, methodType);
            } else {
               // findSpecial is given the declaring class as the caller, so the lookup must have
               // private access to that class or the call fails with IllegalAccessException.
               handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
         } else {
            // The four field cases resolve to an instance getter, an instance setter, a static
            // getter or a static setter, in that order.
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 251) {
               handle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (kind == 119) {
               handle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (kind == 220) {
               handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         }

         // The call site passes the long key as its last argument, but the target member does not
         // take it, so this adds a parameter that is ignored to make the handle match the site's
         // parameter count.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception exception) {
         // The message names the exception class, then the Method or Field if one was resolved
         // before the failure, then the exception's own text.
         StringBuilder message = new StringBuilder();
         message.append(exception.getClass().getName()).append(" : ");
         if (field != null) {
            message.append(field.toString());
         } else if (method != null) {
            message.append(method.toString());
         } else {
            message.append(" null ");
         }

         message.append(" : ").append(exception.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Depth-first search over the type's declared methods and then the interfaces it extends, with
    * the same exact-type matching as findDeclaredMethod.
    */
   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
               Method inherited = findMethodInHierarchy(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   // The descriptor holds owner, name and field type separated by '\b'
   private static Field resolveField(long key) {
      // Uses the same slot caching as resolveMethod: the Field replaces the descriptor text on
      // success, so resolution runs once per slot.
      int index = decodeString(key);
      Object entry = resolvedEntries[index];
      if (entry instanceof String) {
         String descriptor = decodedStrings[index];
         // Owner, name and field type are separated by code-8 characters; unlike method
         // descriptors, the field type runs to the end of the text with no trailing separator.
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int start = separator + 1;
         separator = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, separator);
         start = separator + 1;
         // The field type is also stored as a base-36 key, so resolving a field can decode up to
         // two more slots.
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(start), 36));
         Class current = owner;

         // Each class in the chain is checked first for its own declared field, and then for
         // fields of its interfaces and their super-interfaces, before moving on to its
         // superclass.
         while (true) {
            Field found = findDeclaredField(current, name, fieldType);
            if (found != null) {
               resolvedEntries[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                  found = findFieldInHierarchy(interfaces[interfaceIndex], name, fieldType);
                  if (found != null) {
                     resolvedEntries[index] = found;
                     return found;
                  }
               }
            }

            // java.lang.Object is checked for the field before this test, so the walk fails only
            // after every class up to Object has been searched.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ');
               message.append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(246109997247222L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Runs on the first call of each site: it links the real member, installs it, and performs this
    * first call itself, so the caller's result is produced without a second trip through the site.
    */
   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The key is taken from the last call argument, so every site handled this way must pass
         // its long key last.
         MethodHandle handle = linkMethodHandle(
            lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue()
         );
         MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
         // After setTarget, later calls go straight to the linked member, without collecting
         // arguments or looking anything up again.
         site.setTarget(target);
         // The handle still carries the ignored key parameter, so spreading every collected
         // argument, including the key, matches its arity exactly.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Any exception, including a checked one thrown by the target, reaches the caller
         // unchanged instead of being wrapped.
         throw rethrow(thrown);
      }
   }

   /**
    * Because of erasure, the cast to T is not checked at run time, so this throws the given
    * throwable as is while the compiler treats the call as throwing only T; the declared
    * RuntimeException return type is never produced.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Each stringSite method follows this pattern with its own cell slot: 135 uses slot 0, 136 slot
    * 2, and 137 through 150 slots 4 through 17. Slots 1 and 3 hold the two bootstrap handles.
    */
   private static String stringSite135(int id, long key) {
      // A null slot means no attempt has yet been made to create this site; once filled, the slot
      // keeps either the site or the linkage error.
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            // The site is checked against the type (int, long) returning String, which must match
            // the signature of the invokeExact call below.
            cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so later calls throw the same error again
            // without retrying the bootstrap.
            cell = LinkCell.keep(0, null, error);
         }
      }

      String result;
      try {
         // get throws the cached error if linking failed, so that failure surfaces again on every
         // use of the site.
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         // invokeExact needs the exact static types int and long with a String result; the cast
         // and the argument types here produce that call type.
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   /**
    * Caches, in slot 1, a handle to a static method of this class with the (Lookup, String,
    * MethodType) to CallSite type used for every string site.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkCell.keep(
               1, MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "", bootstrapType0()), null
            );
         } catch (ReflectiveOperationException exception) {
            // Reflective failures are turned into the matching LinkageError before being cached,
            // so callers see the kind of error that failed linking normally raises.
            cell = LinkCell.keep(1, null, LinkCell.failure(exception));
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Follows the standard bootstrap method shape: a lookup, a name and a call-site type, returning
    * a CallSite.
    */
   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Call type for every string site: an int id and a long key, returning the label text.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Identical in shape to stringSite135, using cell slot 2.
    */
   private static String stringSite136(int id, long key) {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   /**
    * Caches, in slot 3, the handle that bootstrap places at the start of each new site's temporary
    * target, with the parameters built by invokeType.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkCell cell = LinkCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkCell.keep(
               3,
               MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "", invokeType()),
               null
            );
         } catch (ReflectiveOperationException exception) {
            cell = LinkCell.keep(3, null, LinkCell.failure(exception));
         } catch (LinkageError error) {
            cell = LinkCell.keep(3, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * The parameters match invokeLinked in order, with the call's own arguments gathered into the
    * final Object[].
    */
   private static MethodType invokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same pattern, using cell slot 4; the remaining string sites continue through slot 17.
    */
   private static String stringSite137(int id, long key) {
      LinkCell cell = LinkCell.cells.get(4);
      if (cell == null) {
         try {
            cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(4, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite138(int id, long key) {
      LinkCell cell = LinkCell.cells.get(5);
      if (cell == null) {
         try {
            cell = LinkCell.keep(5, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(5, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite139(int id, long key) {
      LinkCell cell = LinkCell.cells.get(6);
      if (cell == null) {
         try {
            cell = LinkCell.keep(6, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(6, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite140(int id, long key) {
      LinkCell cell = LinkCell.cells.get(7);
      if (cell == null) {
         try {
            cell = LinkCell.keep(7, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(7, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite141(int id, long key) {
      LinkCell cell = LinkCell.cells.get(8);
      if (cell == null) {
         try {
            cell = LinkCell.keep(8, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(8, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite142(int id, long key) {
      LinkCell cell = LinkCell.cells.get(9);
      if (cell == null) {
         try {
            cell = LinkCell.keep(9, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(9, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite143(int id, long key) {
      LinkCell cell = LinkCell.cells.get(10);
      if (cell == null) {
         try {
            cell = LinkCell.keep(10, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(10, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite144(int id, long key) {
      LinkCell cell = LinkCell.cells.get(11);
      if (cell == null) {
         try {
            cell = LinkCell.keep(11, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(11, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite145(int id, long key) {
      LinkCell cell = LinkCell.cells.get(12);
      if (cell == null) {
         try {
            cell = LinkCell.keep(12, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(12, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite146(int id, long key) {
      LinkCell cell = LinkCell.cells.get(13);
      if (cell == null) {
         try {
            cell = LinkCell.keep(13, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(13, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite147(int id, long key) {
      LinkCell cell = LinkCell.cells.get(14);
      if (cell == null) {
         try {
            cell = LinkCell.keep(14, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(14, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite148(int id, long key) {
      LinkCell cell = LinkCell.cells.get(15);
      if (cell == null) {
         try {
            cell = LinkCell.keep(15, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(15, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite149(int id, long key) {
      LinkCell cell = LinkCell.cells.get(16);
      if (cell == null) {
         try {
            cell = LinkCell.keep(16, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(16, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   private static String stringSite150(int id, long key) {
      LinkCell cell = LinkCell.cells.get(17);
      if (cell == null) {
         try {
            cell = LinkCell.keep(17, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(17, null, error);
         }
      }

      String result;
      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site != null ? site.getTarget() : null;
         result = (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }

      return result;
   }

   static {
      // Runs during class initialization, before any static method of this class can look up a
      // key.
      initConstants();
   }

   /**
    * One slot of a shared, fixed-size table, holding either a created value or the LinkageError
    * raised while trying to create it.
    */
   private static final class LinkCell {
      /**
       * Eighteen slots, one for each stringSite method plus the two bootstrap handles;
       * AtomicReferenceArray lets threads fill slots concurrently without locking.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(18);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores the new cell only if the slot is still empty, and the slot is then
       * read back, so threads that race to fill a slot all end up using the first cell stored,
       * even if their own attempt differed.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return (LinkCell)cells.get(cell);
      }

      /**
       * The error is thrown again unchanged on every call, so one failed creation keeps failing
       * the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the call-site MethodType, so a site whose target type differs from the
       * type requested is rejected with WrongMethodTypeException.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return (CallSite)made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            // Errors such as LinkageError pass through unchanged; every other throwable, including
            // the ClassCastException raised for a non-CallSite result, is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup; the result is
       * passed through an identity handle for the class given as arguments[2], which casts it to
       * that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * A LinkageError already present as the cause is returned as is; otherwise the error kind
       * follows the exception type, and any other reflective exception becomes
       * IncompatibleClassChangeError.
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

            // The cause becomes the original exception's cause when it has one, and otherwise the
            // exception itself, so the stack of the first failure is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Uses the same erasure-based throw as rethrow, so stringSite methods can propagate any
       * throwable from invokeExact without declaring it.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

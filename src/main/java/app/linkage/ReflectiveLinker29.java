/*
 * Links member accesses at run time from packed long keys: each key selects a slot in the
 * four-element names and cache arrays, whose encoded text slotIndex decodes once into a descriptor
 * made of an owner class, a member name and types. resolveMethod, resolveField and loadClass turn
 * these descriptors into reflective objects and overwrite the slot's String with the result, so
 * later lookups reuse it. bootstrap builds a MutableCallSite whose first call runs a handle of
 * linkInvoke's shape; that handle picks a field or method handle from the first character of the
 * call-site name, installs it as the site's target and runs it. callSite and the two handle
 * getters keep their lazily built objects, or the LinkageError from building them, in Linkage's
 * three atomic cells. emit reaches this machinery only for mode 0.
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

class ReflectiveLinker29 implements EventListener {
   final ThemeSwitcher target;
   /**
    * Decoded descriptor text for each slot, indexed like cache; an entry stays null until
    * slotIndex first decodes that slot, and fillCache presets slot 1.
    */
   private static final String[] names = new String[4];
   /**
    * For each slot, either the still-encoded String or, once resolved, the Class, Method or Field
    * it names; the resolvers overwrite the String so later calls return the stored object
    * directly.
    */
   private static final Object[] cache = new Object[4];

   static {
      // Runs fillCache before any static method can read the arrays, so every slot starts
      // populated.
      fillCache();
   }

   // Resolves a method from its encoded descriptor (owner, name, parameter types, return type) and caches it.
   private static Method resolveMethod(long key) {
      int slot = slotIndex(key);
      Object cached = cache[slot];
      // Only a String in the slot means the method is not resolved yet; anything else is returned
      // as the stored Method.
      if (cached instanceof String) {
         String spec = names[slot];
         // Descriptor fields are separated by the character with code 8: owner key, name, then
         // each type key followed by its own separator.
         int sep = spec.indexOf(8);
         // The owner field is a key written in base 36; parsing it gives a long that loadClass
         // resolves through its own slot.
         Class owner = loadClass(Long.parseLong(spec.substring(0, sep), 36));
         int nameStart = sep + 1;
         sep = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, sep);
         // Counts the separators after the one that ends the name, which equals the number of type
         // fields because each type field ends with a separator; for types A, B and R the loop
         // runs four times and leaves typeCount at 3.
         int typeCount = -1;
         int pos = sep;

         do {
            typeCount++;
            pos++;
         } while ((pos = spec.indexOf(8, pos)) > -1);

         // The last type field is the return type, so three type fields give two parameters, and a
         // descriptor with one type field describes a method with no parameters.
         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int start = sep + 1;

         // Each field is parsed into returnType in turn, so after the loop it holds the last one,
         // while the first paramCount values are also copied into paramTypes.
         for (int t = 0; t < typeCount; t++) {
            int end = spec.indexOf(8, start);
            returnType = loadClass(Long.parseLong(spec.substring(start, end), 36));
            if (t < paramCount) {
               paramTypes[t] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         Method method;
         // First pass: the declared methods of the owner and then of each superclass, up to and
         // including java.lang.Object; a match needs the exact name, return type and parameter
         // classes.
         while (true) {
            if ((method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes)) != null) {
               cache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // A null superclass, as for an interface or primitive owner, loads the class for a
            // fixed key and ends this pass without searching that class.
            if ((current = current.getSuperclass()) == null) {
               loadClass(168669404381397L);
               break;
            }
         }

         // Second pass: walks the same chain again, searching the interfaces of each class
         // depth-first; an interface owner has its own superinterfaces searched first, after which
         // the walk continues from the class for the fixed key.
         current = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int k = 0; k < interfaces.length; k++) {
                  if ((method = findMethodInHierarchy(interfaces[k], name, returnType, paramCount, paramTypes)) != null) {
                     cache[slot] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = loadClass(168669404381397L);
            }
         }

         // Neither pass matched; the message lists owner, return type, name and comma-separated
         // parameter classes, such as "NoSuchMethodException in Owner int run(java.lang.String,
         // long)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         int index = 0;

         while (index < paramCount) {
            message.append(paramTypes[index].getName());
            index += 1;
            if (index < paramCount) {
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
    * Depth-first search of one interface: its own declared methods first, then each superinterface
    * in getInterfaces order, returning the first exact match or null.
    */
   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method found;
      if ((found = findDeclaredMethod(type, name, returnType, paramCount, paramTypes)) != null) {
         return found;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method inherited;
               if ((inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   // Resolves a field from its encoded descriptor (owner, name, type) and caches it.
   private static Field resolveField(long key) {
      int slot = slotIndex(key);
      Object cached = cache[slot];
      if (cached instanceof String) {
         String spec = names[slot];
         // Field descriptors have three parts: owner key, name, and a type key that runs to the
         // end of the text with no trailing separator.
         int sep = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, sep), 36));
         int nameStart = sep + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         Class fieldType = loadClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
         Class current = owner;

         // At each class the declared fields are checked before that class's interfaces, then the
         // walk moves to the superclass; java.lang.Object is itself searched before the
         // missing-field exception is thrown.
         while (true) {
            Field field;
            if ((field = findDeclaredField(current, name, fieldType)) != null) {
               cache[slot] = field;
               return field;
            } else {
               Class[] interfaces;
               Field inherited;
               if ((interfaces = current.getInterfaces()) != null) {
                  for (int i = 0; i < interfaces.length; i++) {
                     if ((inherited = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                        cache[slot] = inherited;
                        return inherited;
                     }
                  }
               }

               if (current.getName().equals("java.lang.Object")) {
                  StringBuffer message = new StringBuffer();
                  message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                  throw new RuntimeException(message.toString());
               }

               // A null superclass, as for an interface owner, continues the walk from the class
               // for a fixed key.
               current = current.getSuperclass();
               if (current == null) {
                  current = loadClass(168669404381397L);
               }
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Only mode 0 reaches the linked call, passing a fixed key; first and second are not read, and
    * any other mode returns at once.
    */
   @Override
   public void emit(int first, int second, int mode) {
      if (mode == 0) {
         callSite(259794820092606L);
      }
   }

   ReflectiveLinker29(ThemeSwitcher target) {
      this.target = target;
   }

   /**
    * Bootstrap for dynamic call sites: the returned MutableCallSite starts with a target that
    * sends its first call to the linker handle, which then replaces that target.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector packs all call arguments into one Object[], insertArguments fixes lookup,
         // site, name and type as the leading four, and explicitCastArguments adapts the result
         // back to the call-site type so setTarget accepts it.
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type
            )
         );
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static GameException passThrough(GameException e) {
      return e;
   }

   /**
    * Seeds the four slots: slots 0, 2 and 3 hold String entries that slotIndex decodes on first
    * use, while slot 1 already holds Void.TYPE with its name set, so loadClass returns it without
    * calling Class.forName.
    */
   private static void fillCache() {
      Object[] table = cache;
      table[0] = "";
      table[1] = Void.TYPE;
      names[1] = "java/lang/Void";
      table[2] = "";
      table[3] = "";
   }

   /**
    * Returns the first declared field, in getDeclaredFields order, whose name matches and whose
    * type is the identical Class; inherited fields are not seen here.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields;
      int total = (fields = type.getDeclaredFields()).length;
      int index = 0;

      Field field;
      do {
         if (index >= total) {
            return null;
         }

         field = fields[index];
         index++;
      } while (!field.getName().equals(name) || field.getType() != fieldType);

      return field;
   }

   // Decodes the string stored in the key's slot on first use and returns the slot index.
   private static int slotIndex(long key) {
      // The bits from 46 upward select the slot, so keys used here need them to come out between 0
      // and 3, the length of both arrays.
      int slot = (int)(key >>> 46);
      // A slot whose name is already decoded, or whose cache entry is already resolved, needs no
      // decoding.
      if (names[slot] != null) {
         return slot;
      } else {
         Object encoded = cache[slot];
         if (!(encoded instanceof String)) {
            return slot;
         } else {
            int offset;
            // Bits 42 to 47 pick one of 64 cases; the switch maps each to an offset, and every
            // offset in the table lies between 0 and 63.
            switch ((int)(key >>> 42 & 0x3fL)) {
               case 0:
                  offset = 60;
                  break;
               case 1:
                  offset = 52;
                  break;
               case 2:
                  offset = 9;
                  break;
               case 3:
                  offset = 45;
                  break;
               case 4:
                  offset = 50;
                  break;
               case 5:
                  offset = 31;
                  break;
               case 6:
                  offset = 32;
                  break;
               case 7:
                  offset = 43;
                  break;
               case 8:
                  offset = 56;
                  break;
               case 9:
                  offset = 21;
                  break;
               case 10:
                  offset = 24;
                  break;
               case 11:
                  offset = 55;
                  break;
               case 12:
                  offset = 11;
                  break;
               case 13:
                  offset = 58;
                  break;
               case 14:
                  offset = 12;
                  break;
               case 15:
                  offset = 36;
                  break;
               case 16:
                  offset = 4;
                  break;
               case 17:
                  offset = 41;
                  break;
               case 18:
                  offset = 59;
                  break;
               case 19:
                  offset = 26;
                  break;
               case 20:
                  offset = 0;
                  break;
               case 21:
                  offset = 14;
                  break;
               case 22:
                  offset = 6;
                  break;
               case 23:
                  offset = 13;
                  break;
               case 24:
                  offset = 29;
                  break;
               case 25:
                  offset = 18;
                  break;
               case 26:
                  offset = 15;
                  break;
               case 27:
                  offset = 61;
                  break;
               case 28:
                  offset = 47;
                  break;
               case 29:
                  offset = 62;
                  break;
               case 30:
                  offset = 20;
                  break;
               case 31:
                  offset = 53;
                  break;
               case 32:
                  offset = 16;
                  break;
               case 33:
                  offset = 38;
                  break;
               case 34:
                  offset = 19;
                  break;
               case 35:
                  offset = 33;
                  break;
               case 36:
                  offset = 39;
                  break;
               case 37:
                  offset = 51;
                  break;
               case 38:
                  offset = 23;
                  break;
               case 39:
                  offset = 22;
                  break;
               case 40:
                  offset = 25;
                  break;
               case 41:
                  offset = 10;
                  break;
               case 42:
                  offset = 5;
                  break;
               case 43:
                  offset = 42;
                  break;
               case 44:
                  offset = 1;
                  break;
               case 45:
                  offset = 49;
                  break;
               case 46:
                  offset = 3;
                  break;
               case 47:
                  offset = 44;
                  break;
               case 48:
                  offset = 34;
                  break;
               case 49:
                  offset = 40;
                  break;
               case 50:
                  offset = 57;
                  break;
               case 51:
                  offset = 8;
                  break;
               case 52:
                  offset = 46;
                  break;
               case 53:
                  offset = 37;
                  break;
               case 54:
                  offset = 28;
                  break;
               case 55:
                  offset = 30;
                  break;
               case 56:
                  offset = 2;
                  break;
               case 57:
                  offset = 17;
                  break;
               case 58:
                  offset = 63;
                  break;
               case 59:
                  offset = 48;
                  break;
               case 60:
                  offset = 27;
                  break;
               case 61:
                  offset = 54;
                  break;
               case 62:
                  offset = 7;
                  break;
               default:
                  offset = 35;
                  break;
            }

            // The low 42 bits hold six 7-bit groups, most significant first; each group minus the
            // offset, wrapped into 0 to 127, becomes one mask value.
            int[] mask = new int[6];

            for (int i = 0; i < 6; i++) {
               // Example: a group of 5 with offset 9 gives -4, which wraps to 124; a group of 20
               // with offset 9 gives 11.
               int part = (int)(key >>> 7 * (5 - i) & 0x7fL) - offset;
               if (part < 0) {
                  part += 128;
               }

               mask[i] = part;
            }

            char[] chars = ((String)encoded).toCharArray();

            // The text is XORed with the mask, which repeats every six characters; the first zero
            // mask value stops decoding and leaves that character and all later ones unchanged.
            for (int i = 0; i < chars.length; i++) {
               int bits = mask[i % mask.length];
               if (bits == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ bits);
            }

            // The decoded copy goes to names while cache keeps the encoded String, which the
            // resolvers read as the sign that the slot is still unresolved.
            names[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Chooses a MethodHandle for the member named by key from the first character of the call-site
    * name: codes 107, 77, 108 and 162 select field access, any other code a method.
    */
   private static MethodHandle linkMember(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'k' && kind != 'M' && kind != 'l' && kind != 162) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // Method kinds: 122 ('z') is a virtual lookup, 205 a static one, and anything else
            // uses findSpecial with the declaring class as caller, which needs the lookup to have
            // private access to that class.
            if (kind == 122) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 205) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            // Field kinds: 107 ('k') instance getter, 77 ('M') instance setter, 108 ('l') static
            // getter, and 162 static setter.
            if (kind == 107) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 77) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 108) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The call site passes the member key as its last argument; dropArguments adds an ignored
         // long parameter at that position so the handle accepts the full argument list, turning a
         // getter (Owner)int into (Owner,long)int.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // Lookup failures become a RuntimeException naming the exception class, the resolved
         // member if one was found, and the exception's own text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs on the first call through a call site: args holds every call argument, with the member
    * key last as a boxed Long.
    */
   private static Object linkInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = linkMember(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         // Once the linked handle is installed, later calls through this site go straight to the
         // member without linking again.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call is still pending, so the same args are spread into the new handle and
         // its result is returned.
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // Any Throwable, checked or not, leaves unchanged through rethrow.
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the Class for the slot of key, calling Class.forName on the decoded name only while
    * the slot still holds a String and then storing the Class there.
    */
   private static Class loadClass(long key) {
      int slot = slotIndex(key);
      Object cached = cache[slot];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(names[slot]);
            cache[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         // Load failures such as ClassNotFoundException surface as a RuntimeException carrying
         // only the failure's text.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Linear scan in getDeclaredMethods order; a candidate needs the same name, the identical
    * return type, the same parameter count and identical parameter classes, so a subtype parameter
    * does not match.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods;
      int total = (methods = type.getDeclaredMethods()).length;
      int index = 0;

      do {
         if (index >= total) {
            return null;
         }

         Method method = methods[index];
         index++;
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] params;
            // state first holds the candidate's parameter count, then serves as a flag: 1 when
            // every parameter matched, 0 on the first mismatch, which sends the scan on to the
            // next method.
            int state = (params = method.getParameterTypes()).length;
            if (state == paramCount) {
               int p = 0;

               while (true) {
                  if (p < paramCount) {
                     if (params[p] == paramTypes[p]) {
                        p++;
                        continue;
                     }

                     state = 0;
                  } else {
                     state = 1;
                  }

                  if (state != 0) {
                     return method;
                  }
                  break;
               }
            }
         }
      } while (true);
   }

   /**
    * The depth-first interface search of findMethodInHierarchy, applied to fields.
    */
   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field found;
      if ((found = findDeclaredField(type, name, fieldType)) != null) {
         return found;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited;
               if ((inherited = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Throws any Throwable without declaring it: T is inferred as RuntimeException at call sites,
    * and the declared return type lets callers write "throw rethrow(t)" so the compiler sees the
    * branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Runs the dynamic call for key through the call site in cell 0, building it on first use from
    * the bootstrap handle, this class's lookup and the type (long)void.
    */
   private static void callSite(long key) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(invokeHandle0(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            // A LinkageError from bootstrapping is stored in the cell, so every later call throws
            // that same error instead of trying again.
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs the exact static type (long)void, which matches callSiteType.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Finds on first use a static method of this class with bootstrap's type and keeps it in cell
    * 1; lookup failures are kept as a LinkageError.
    */
   private static MethodHandle invokeHandle0() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker29.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // ReflectiveOperationException is checked, so failure translates it into the matching
            // LinkageError before it is stored.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType) to CallSite, the shape of bootstrap and of invokedynamic
    * bootstrap methods.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * (long) to void: the call site takes only the member key.
    */
   private static MethodType callSiteType() {
      Class[] parameters = new Class[]{Long.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Works like invokeHandle0, but keeps in cell 2 a static method of the type from invokeType.
    */
   private static MethodHandle invokeHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker29.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, MutableCallSite, String, MethodType, Object[]) to Object, matching linkInvoke;
    * bootstrap fills in the first four parameters.
    */
   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds one lazily built object or the LinkageError from building it; the three cells are used
    * by callSite (0), invokeHandle0 (1) and invokeHandle (2).
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets only the first result stick when threads race; the cell is
         // then read again, so a losing thread gets the winner's value or error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * A stored error is thrown again on each access, so a failed link keeps failing the same
       * way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes a bootstrap handle and checks its result as invokedynamic linking does: it must be
       * a CallSite whose target type equals arguments[2], the requested MethodType.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            CallSite site = (CallSite) result;
            if (!site.getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            // Errors pass unchanged; anything else, including the ClassCastException and
            // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError.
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
            MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
            Object value = bootstrap.invokeWithArguments(arguments);
            return identity.invoke(value);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to the like-named Error and anything
       * else to IncompatibleClassChangeError, so a NoSuchMethodException without a cause becomes a
       * NoSuchMethodError whose cause is that exception.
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
       * The same unchecked rethrow as rethrow, used by callSite.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

/*
 * Holds an inventory snapshot (the held slot and a map from slot number to an optional ItemStack)
 * and reads or writes it on a PacketBuffer in a fixed field order. A static reflective layer sits
 * beside it: decodeSlot maps a long key to one of five table slots and decodes that slot's text
 * once, and resolveClass, resolveField and resolveMethod parse the text and replace the slot's
 * entry with the resolved Class, Field or Method. Bootstrap methods create MutableCallSites whose
 * first call resolves a MethodHandle from the call-site name and key, then retargets the site.
 * Linkage stores each lazily built handle or call site, or the error that building it raised, in
 * one of three atomic cells.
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class ItemContainer implements PacketListener {
   /**
    * Each slot starts as a String placeholder (slot 1 as a Class) and holds the resolved Class,
    * Field or Method once that slot has been looked up; keys select slots with key >>> 46, so only
    * 0 to 4 are valid.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Read first and written first by the packet methods.
    */
   private int itemHeldSlot;
   /**
    * A null value marks a slot that was sent as empty.
    */
   private Map<Integer, @Nullable ItemStack> items;
   /**
    * Decoded descriptor text per slot, filled by decodeSlot on first use; slot 1 is set directly
    * by initTables.
    */
   private static final String[] decodedNames = new String[5];

   /**
    * Returns the live map, so changes made by callers show up in the next onAdd.
    */
   public Map<Integer, ItemStack> getItems() {
      return this.items;
   }

   public int getItemHeldSlot() {
      return this.itemHeldSlot;
   }

   // Loads the class named in the given slot and caches it in place of the name
   private static Class resolveClass(long key) {
      // Also decodes the slot's text if that has not happened yet.
      int slot = decodeSlot(key);
      Object cached = resolvedCache[slot];
      Class type;

      try {
         // Only a String entry triggers Class.forName; after the first load the cached Class is
         // returned directly.
         if (cached instanceof String) {
            type = Class.forName(decodedNames[slot]);
            resolvedCache[slot] = type;
            return type;
         }
      } catch (Exception e) {
         // Only the exception's text is kept; the original exception is not attached as a cause.
         throw new RuntimeException(e.toString());
      }

      // The entry must already be a Class; a slot holding a Field or Method throws
      // ClassCastException here.
      type = (Class)cached;
      return type;
   }

   private static Field resolveField(long key) {
      int slot = decodeSlot(key);

      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         // owner key, field name and type key, separated by char 8
         String descriptor = decodedNames[slot];
         // Descriptor parts are separated by the char with code 8, and class keys are written as
         // base-36 longs.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // Search order per class: its declared fields, then its interfaces recursively, then the
         // superclass, until java.lang.Object has been searched.
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolvedCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if (inherited != null) {
                     resolvedCache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // java.lang.Object is searched before this check, so the error is raised only after
            // the whole chain has been tried.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // getSuperclass returns null for interfaces and primitives; the walk then continues
            // from the class resolved from a fixed key instead of failing.
            if (current == null) {
               current = resolveClass(243851779255787L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Depth-first: declared methods of owner first, then each superinterface in declaration order;
    * returns the first match, or null when none exists.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same search as findMethodInHierarchy, for fields: declared fields first, then superinterfaces
    * depth-first.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Runs on the first call through a site: the last argument is the Long key, the resolved handle
    * becomes the site's new target so later calls skip this method, and the handle is invoked for
    * this call with every argument spread, the key included, since resolveMethodHandle adds a
    * parameter that ignores it.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveMethodHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow lets checked throwables from the target escape unchanged without being
         // declared.
         throw rethrow(thrown);
      }
   }

   public ItemContainer() {
   }

   @Override
   public void onRemove(PacketBuffer buffer) {
      // The read order (int held slot, varint count, then per entry varint slot, boolean flag and
      // stack) must match what onAdd writes.
      this.itemHeldSlot = buffer.readInt();
      int count = buffer.readVarInt();

      try {
         // More than 40 entries is rejected before anything is stored; exactly 40 is accepted. The
         // message text comes from invokeLinked.
         if (count > 40) {
            throw new RuntimeException(invokeLinked(5557, 330556033528397L));
         }
      } catch (RuntimeException e) {
         throw passThrough(e);
      }

      // A fresh map replaces whatever was held before, so a failed read can leave a partly filled
      // map.
      this.items = new HashMap<>();

      for (int i = 0; i < count; i++) {
         int slot = buffer.readVarInt();
         boolean present = buffer.readBoolean();

         try {
            Map<Integer, ItemStack> target = this.items;
            Integer key = (Integer)slot;
            ItemStack stack;
            if (present) {
               // ItemStack reads its own bytes, so it must consume exactly what ItemStack.write
               // produced.
               stack = new ItemStack(buffer);
            } else {
               stack = null;
            }

            // A repeated slot number overwrites the earlier entry, so the map can end up smaller
            // than count.
            target.put(key, stack);
         } catch (RuntimeException e) {
            throw passThrough(e);
         }
      }
   }

   /**
    * Matches only on exact name, identical return type and identical parameter classes compared
    * with ==, so a subtype never matches a declared supertype.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               int matched = 0;

               // Counts leading parameters that match; the method is accepted only when all
               // parameterCount of them match.
               while (matched < parameterCount) {
                  if (declaredTypes[matched] == parameterTypes[matched]) {
                     matched++;
                     continue;
                  }
                  break;
               }

               if (matched >= parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * The site's first target gathers every call argument into an Object[] and prepends lookup,
    * site, name and type, so a call lands in the collector method with invokeBootstrap's shape;
    * explicitCastArguments fits the Object return to the site's type.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type
            )
         );
         return site;
      } catch (Exception e) {
         // The failure message carries the call-site name and type, with the original exception as
         // cause.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   // Decrypts the name held in the slot selected by the key's top bits
   private static int decodeSlot(long key) {
      // The top 18 bits choose the slot; a value above 4 throws ArrayIndexOutOfBoundsException.
      int slot = (int)(key >>> 46);
      // Text is decoded at most once per slot; later calls return at once.
      if (decodedNames[slot] != null) {
         return slot;
      } else {
         Object cached = resolvedCache[slot];
         // Entries that are not Strings, such as slot 1's Class, need no decoding.
         if (cached instanceof String) {
            String encoded = (String)cached;
            // Bits 42 to 47 choose one of 64 shift amounts from the table below; selector 63 takes
            // the default branch.
            int selector = (int)(key >>> 42 & 63L);
            int offset;
            switch (selector) {
               case 0:
                  offset = 52;
                  break;
               case 1:
                  offset = 13;
                  break;
               case 2:
                  offset = 29;
                  break;
               case 3:
                  offset = 58;
                  break;
               case 4:
                  offset = 28;
                  break;
               case 5:
                  offset = 36;
                  break;
               case 6:
                  offset = 25;
                  break;
               case 7:
                  offset = 24;
                  break;
               case 8:
                  offset = 48;
                  break;
               case 9:
                  offset = 34;
                  break;
               case 10:
                  offset = 53;
                  break;
               case 11:
                  offset = 47;
                  break;
               case 12:
                  offset = 7;
                  break;
               case 13:
                  offset = 12;
                  break;
               case 14:
                  offset = 3;
                  break;
               case 15:
                  offset = 9;
                  break;
               case 16:
                  offset = 27;
                  break;
               case 17:
                  offset = 38;
                  break;
               case 18:
                  offset = 37;
                  break;
               case 19:
                  offset = 54;
                  break;
               case 20:
                  offset = 55;
                  break;
               case 21:
                  offset = 43;
                  break;
               case 22:
                  offset = 4;
                  break;
               case 23:
                  offset = 2;
                  break;
               case 24:
                  offset = 51;
                  break;
               case 25:
                  offset = 20;
                  break;
               case 26:
                  offset = 21;
                  break;
               case 27:
                  offset = 61;
                  break;
               case 28:
                  offset = 63;
                  break;
               case 29:
                  offset = 0;
                  break;
               case 30:
                  offset = 50;
                  break;
               case 31:
                  offset = 59;
                  break;
               case 32:
                  offset = 41;
                  break;
               case 33:
                  offset = 39;
                  break;
               case 34:
                  offset = 1;
                  break;
               case 35:
                  offset = 16;
                  break;
               case 36:
                  offset = 6;
                  break;
               case 37:
                  offset = 26;
                  break;
               case 38:
                  offset = 8;
                  break;
               case 39:
                  offset = 18;
                  break;
               case 40:
                  offset = 57;
                  break;
               case 41:
                  offset = 33;
                  break;
               case 42:
                  offset = 11;
                  break;
               case 43:
                  offset = 42;
                  break;
               case 44:
                  offset = 56;
                  break;
               case 45:
                  offset = 62;
                  break;
               case 46:
                  offset = 17;
                  break;
               case 47:
                  offset = 49;
                  break;
               case 48:
                  offset = 60;
                  break;
               case 49:
                  offset = 5;
                  break;
               case 50:
                  offset = 10;
                  break;
               case 51:
                  offset = 30;
                  break;
               case 52:
                  offset = 23;
                  break;
               case 53:
                  offset = 35;
                  break;
               case 54:
                  offset = 15;
                  break;
               case 55:
                  offset = 32;
                  break;
               case 56:
                  offset = 19;
                  break;
               case 57:
                  offset = 14;
                  break;
               case 58:
                  offset = 31;
                  break;
               case 59:
                  offset = 44;
                  break;
               case 60:
                  offset = 46;
                  break;
               case 61:
                  offset = 45;
                  break;
               case 62:
                  offset = 40;
                  break;
               default:
                  offset = 22;
            }

            int shift = offset;
            int[] mask = new int[6];

            // six 7-bit groups of the key, shifted down by the selected offset
            for (int i = 0; i < mask.length; i++) {
               // Group i comes from bits 7*(5-i) upward, so i = 0 reads bits 35 to 41 and i = 5
               // reads bits 0 to 6; subtracting the shift wraps modulo 128, so a group of 10 with
               // a shift of 20 becomes 118.
               int part = (int)(key >>> 7 * (5 - i) & 127L);
               part -= shift;
               if (part < 0) {
                  part += 128;
               }

               mask[i] = part;
            }

            char[] chars = encoded.toCharArray();

            // Each char is XORed with the mask entry at i modulo 6; a zero mask entry stops
            // decoding there and leaves the remaining chars as they are.
            for (int i = 0; i < chars.length; i++) {
               int value = mask[i % mask.length];
               if (value == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value);
            }

            // Storing the result lets the early check above skip decoding on later calls.
            decodedNames[slot] = new String(chars);
            return slot;
         } else {
            return slot;
         }
      }
   }

   // The first character of the call site name selects the kind of handle
   private static MethodHandle resolveMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      MethodHandle handle = null;
      Field field = null;
      Method method = null;

      try {
         if (kind != 'T' && kind != '\u00f5' && kind != 'i' && kind != '\u00d5') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00ba') {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == '\u00ce') {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               // findSpecial uses the owner as the special caller, so the lookup must have private
               // access to that class.
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'T') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == '\u00f5') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 'i') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         }

         // Inserts an ignored long parameter at the last position of the site type, so the handle
         // accepts the key that every call passes last.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         // Names the field or method being bound when the failure is known, otherwise " null ".
         throw new RuntimeException(message.toString());
      }
   }

   @Override
   public void onAdd(PacketBuffer buffer) {
      // Mirrors onRemove's read order; items must not be null, which the no-argument constructor
      // leaves it until onRemove runs.
      buffer.writeInt(this.itemHeldSlot);
      buffer.writeVarInt(this.items.size());

      for (Map.Entry entry : this.items.entrySet()) {
         boolean present;
         try {
            buffer.writeVarInt(((Integer)entry.getKey()).intValue());
            present = entry.getValue() != null;
         } catch (RuntimeException e) {
            throw passThrough(e);
         }

         try {
            buffer.writeBoolean(present);
            // A null stack is written as just the false flag, with no stack bytes.
            if (entry.getValue() != null) {
               ((ItemStack)entry.getValue()).write(buffer);
            }
         } catch (RuntimeException e) {
            throw passThrough(e);
         }
      }
   }

   /**
    * Keeps the given map itself, not a copy.
    */
   public ItemContainer(int itemHeldSlot, Map<Integer, @Nullable ItemStack> items) {
      this.itemHeldSlot = itemHeldSlot;
      this.items = items;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         Field field = fields[i];
         // The field type must be the identical class; a subtype or supertype does not match.
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);

      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         // owner key, method name, then parameter type keys and the return type key, separated by char 8
         String descriptor = decodedNames[slot];
         // Layout: owner key, method name, then parameter type keys and the return type key, each
         // followed by a char-8 separator.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the name, one per type key: three separators mean three
         // types, two parameters and a return type.
         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            // Every type is parsed into returnType; the first parameterCount are also copied as
            // parameters, so after the loop returnType holds the last key.
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         // First pass: declared methods only, walking superclasses up to java.lang.Object.
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolvedCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               // Here the fixed-key class is only resolved, and the first pass ends.
               resolveClass(243851779255787L);
               break;
            }
         }

         // Second pass: the interfaces of owner and of each superclass, each searched depth-first.
         current = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     resolvedCache[slot] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(243851779255787L);
            }
         }

         // Reached only when neither pass found a match; the message lists owner, return type,
         // name and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for (int i = 0; i < parameterCount; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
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
    * Returns its argument unchanged so catch blocks can write "throw passThrough(e)".
    */
   private static RuntimeException passThrough(RuntimeException e) {
      return e;
   }

   static {
      // Seeds both tables before any key is resolved.
      initTables();
   }

   /**
    * T is inferred as an unchecked type at call sites, so any Throwable is thrown without a throws
    * clause; the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String invokeLinked(int id, long key) {
      // Cell 0 holds the linked call site; a LinkageError raised while linking is stored too and
      // rethrown by every later get.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", linkedType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly (int, long) returning String, the type linkedType describes.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static void initTables() {
      // String entries mark slots 0, 2, 3 and 4 as unresolved; slot 1 starts as int.class, so the
      // resolvers return it without loading.
      Object[] cache = resolvedCache;
      cache[0] = "";
      cache[1] = int.class;
      decodedNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the static bootstrap handle of bootstrapType; a reflective failure is turned
      // into a LinkageError by failure and stored.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ItemContainer.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType linkedType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle collectorHandle() {
      // Cell 2 holds the handle that receives the gathered call arguments in the shape of
      // collectorType.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ItemContainer.class, "", collectorType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType collectorType() {
      Class<?>[] parameters = new Class<?>[]{
         MethodHandles.Lookup.class,
         MutableCallSite.class,
         String.class,
         MethodType.class,
         Object[].class
      };
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a value or the LinkageError raised while producing it; cells 0, 1 and 2 hold the
    * call site, the bootstrap handle and the collector handle.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result stored in a cell; a thread that loses the race
         // gets the winner's result back.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed link never retries.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object bindSite(MethodHandle bootstrap, Object... arguments) {
         try {
            // Arguments are (lookup, name, type); the result must be a CallSite whose target type
            // equals the requested type in arguments[2].
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable becomes a BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object bindConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Needs a bootstrap taking at least two parameters with a Lookup first; its result is
            // then cast through an identity handle for the class in arguments[2].
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as it is; otherwise the exception type picks
         // the matching error, with IncompatibleClassChangeError as the default.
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

            // Uses the exception's own cause when it has one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-rethrow device as ItemContainer.rethrow, returning nothing.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

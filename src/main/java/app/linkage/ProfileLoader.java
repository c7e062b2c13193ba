/*
 * Loads profile entries from client storage as JSON into a sorted static list, re-sorts that list
 * on request, and merges one exported profile into the storage's sync records. Log messages and
 * JSON keys are not literals. Each comes from a stringSite method that links a MutableCallSite
 * once through bootstrap and LinkageCell; invokeLinked then retargets the site to a handle that
 * createHandle builds from a long key. That key picks a slot shared by resolved and decodeCache.
 * decodeSlot turns the slot's String into a descriptor, and resolveClass, resolveField or
 * resolveMethod parse it, search the class hierarchy and cache the result back in resolved.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * All state is static, so every caller shares one entry list and one loading flag. initStrings
 * runs in the static initializer, before any stringSite call can reach the slot tables.
 */
public class ProfileLoader {
   /**
    * Stays null until loadEntries runs, and is set back to null when storage returns empty text,
    * so the next getEntries call loads again.
    */
   private static List<ReflectiveLinker2> entries;
   /**
    * True only while loadEntries is between its start and one of its exits; getEntries checks it
    * so that it does not start a second load or hand out a half-built list.
    */
   private static boolean loading;
   /**
    * Slot table indexed by decodeSlot. A String entry marks a slot that is not resolved yet;
    * resolveClass, resolveField and resolveMethod replace it with the Class, Field or Method they
    * find, so each slot is searched once.
    */
   private static final Object[] resolved = new Object[5];
   private static String[] cachedStrings;
   /**
    * Same five slots as resolved, holding the plain descriptor text once decodeSlot has produced
    * it; a non-null entry makes decodeSlot return at once.
    */
   private static final String[] decodeCache = new String[5];

   static {
      // Fills the slot tables first, since every later stringSite call depends on them.
      initStrings();
      if (getCachedStrings() != null) {
         setCachedStrings(new String[1]);
      }
   }

   /**
    * Hands out the shared list itself, so callers see later re-sorts. When storage is not ready or
    * a load is in progress, it returns a fresh empty list instead. If a load finds empty data,
    * this call returns null, because loadEntries leaves entries null.
    */
   public static List<ReflectiveLinker2> getEntries() {
      if (!Client.storage.isReady()) {
         return new ArrayList<>();
      } else {
         // The fetch result is discarded here; the call is made on every invocation, before the
         // loading check.
         Client.storage.fetch(true);
         if (loading) {
            Client.log(stringSite10(5019, 282588446153590L));
            return new ArrayList<>();
         } else {
            // Loads lazily, so the first caller after storage becomes ready pays for parsing.
            if (entries == null) {
               loadEntries();
            }

            return entries;
         }
      }
   }

   public static void loadEntries() {
      // The new empty list is assigned before the flag is raised, so any entries added before a
      // failure remain visible afterwards.
      entries = new ArrayList<>();
      loading = true;
      Client.log(stringSite4(5020, 282588446153590L));
      // The false argument returns the raw stored text that is parsed below.
      String data = Client.storage.fetch(false);

      try {
         if (data.length() == 0) {
            Client.log(stringSite5(5021, 282588446153590L));
            // Null rather than an empty list, so getEntries treats the data as not loaded and
            // retries on its next call.
            entries = null;
            loading = false;
            return;
         }

         Client.log(stringSite6(5022, 282588446153590L));
         JsonReader reader = new JsonReader(new StringReader(data));
         // Lenient mode lets Gson accept input that strict JSON would reject, such as unquoted
         // names.
         reader.setLenient(true);
         Gson gson = new Gson();
         JsonObject root = gson.fromJson(reader, JsonObject.class);
         if (root.has(stringSite7(5023, 282588446153590L))) {
            // Each child of the named object is one entry, keyed by its UUID string.
            Iterator<Map.Entry<String, JsonElement>> iterator = root.get(stringSite8(5024, 282588446153590L))
               .getAsJsonObject()
               .entrySet()
               .iterator();

            while (iterator.hasNext()) {
               Map.Entry<String, JsonElement> entry = iterator.next();

               try {
                  // Children that are not JSON objects, such as nulls or primitives, are skipped
                  // without error.
                  if (entry.getValue().isJsonObject()) {
                     JsonObject json = entry.getValue().getAsJsonObject();
                     // Built empty and then filled from the JSON; the id is set afterwards because
                     // it comes from the map key, not the value.
                     ReflectiveLinker2 linker = new ReflectiveLinker2("", "");
                     linker.fromJson(json);
                     // UUID.fromString throws IllegalArgumentException on a malformed key. The
                     // rethrow below sends it to the outer catch, which stops the loop, so later
                     // children are not read and the list is never sorted.
                     linker.setId(UUID.fromString(entry.getKey()));
                     entries.add(linker);
                  }
               } catch (Exception e) {
                  // unwrapException returns its argument unchanged, so this rethrows the same
                  // exception to the outer handler.
                  throw unwrapException(e);
               }
            }

            // Sorted once after all entries are added; sortEntries can later replace this order.
            entries.sort(new RecentFirstComparator());
         }

         loading = false;
         Client.log(stringSite9(5025, 282588446153590L));
      } catch (Exception e) {
         Client.logError(e);
         System.out.println(data);
         loading = false;
      }
   }

   /**
    * Requires entries to be loaded; a null list throws here. The item's ordinal is mapped through
    * SortOrderSwitchMap. Mapped value 1 sorts newest first and 2 applies ReverseFkComparator; any
    * other value leaves the order as it is. The panel is refreshed in every case.
    */
   public static void sortEntries(ItemType item) {
      try {
         switch (SortOrderSwitchMap.ordinals[item.ordinal()]) {
            case 1:
               entries.sort(new NewestFirstComparator());
               break;
            case 2:
               entries.sort(new ReverseFkComparator());
         }
      } catch (GameException exception) {
         throw exception;
      }

      // Scroll goes back to the top before reset and refreshList, so the rebuilt list is shown
      // from its first row.
      Preferences.getModule(FilterListPanel.class).setScrollOffset(0.0);
      Preferences.getModule(FilterListPanel.class).reset();
      Preferences.getModule(FilterListPanel.class).refreshList();
   }

   public static boolean isLoading() {
      return loading;
   }

   /**
    * profileId must be a UUID string. A malformed one throws from UUID.fromString before any try
    * block, so the error reaches the caller instead of being logged.
    */
   public static void saveProfile(String profileId) {
      UUID id = UUID.fromString(profileId);
      SyncRecord existing = Client.storage.getRecords().find(id);

      String json;
      try {
         // Profile data is passed through ByteDecoder.encodeAlphabet, and the resulting bytes
         // become a String in the platform's default charset.
         json = new String(ByteDecoder.encodeAlphabet(ModuleInfo.getData(profileId)));
      } catch (Exception e) {
         // rethrowUnchecked throws the original exception as is, checked or not, without wrapping
         // it.
         throw rethrowUnchecked(e);
      }

      try {
         // Empty text means there is nothing to merge, and the method returns without logging.
         if (json.length() == 0) {
            return;
         }

         JsonReader reader = new JsonReader(new StringReader(json));
         reader.setLenient(true);
         Gson gson = new Gson();
         JsonObject root = gson.fromJson(reader, JsonObject.class);
         JsonObject profiles = root.get(stringSite0(5026, 282588446153590L)).getAsJsonObject();
         // Only the first child of the named object is used. An empty object makes next() throw
         // NoSuchElementException, which the outer catch logs.
         String key = profiles.entrySet().iterator().next().getKey();
         JsonObject profile = profiles.get(key).getAsJsonObject();

         try {
            // Three properties are written onto the profile before merging: a false flag, a new
            // random UUID that differs on every save, and the profile's own key from the map.
            profile.addProperty(stringSite1(5027, 282588446153590L), Boolean.valueOf(false));
            profile.addProperty(stringSite2(5028, 282588446153590L), UUID.randomUUID().toString());
            profile.addProperty(stringSite3(5029, 282588446153590L), key);
         } catch (Exception e) {
            throw unwrapException(e);
         }

         // A record already stored under this id is updated in place; otherwise a new record is
         // filled from the profile and added, so one id never gets two records from this method.
         if (existing != null) {
            existing.fromJson(profile);
         } else {
            SyncRecord record = new SyncRecord("", "");
            record.fromJson(profile);
            Client.storage.getRecords().add(record);
         }
      } catch (Exception e) {
         Client.logError(e);
      }
   }

   /**
    * Returns a MutableCallSite whose first target routes every call into invokeLinked, carrying
    * the lookup, the site itself, the name and the type. That lets the first call replace the
    * target with a direct handle.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector packs all call arguments into one Object array, and insertArguments fixes
         // the first four parameters, leaving only the array. explicitCastArguments then reshapes
         // the Object-typed result to the site's own type.
         MethodHandle handle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         StringBuilder message = (new StringBuilder()).append("").append(" : ").append(name).append(" : ").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   /**
    * Runs on the first call through a site. It builds the real handle from the trailing long key,
    * installs it so later calls skip this method, then completes the current call by spreading the
    * same arguments, key included, into the new handle.
    */
   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The last call argument must be a boxed Long; the stringSite sites always pass their key
         // there.
         MethodHandle handle = createHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The spreader takes the full argument array. The key is accepted and ignored, because
         // createHandle appended a dropped long parameter.
         MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
         return (Object)spreader.invoke(arguments);
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // the first character of the name selects the kind of handle: field accessors or method invokers
      char kind = name.charAt(0);
      MethodHandle handle = null;
      Field field = null;
      Method method = null;

      try {
         // Codes 221, 165, 76 and 196 resolve a Field and choose getter, setter, static getter or
         // static setter. Every other code resolves a Method: 230 binds a virtual handle, 181 a
         // static one, and the rest use findSpecial.
         if (kind != 221 && kind != 165 && kind != 76 && kind != 196) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 230) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 181) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 221) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 165) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 76) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         }

         // Adds an ignored long parameter at the last position of the site type so the handle
         // matches it. For a site typed (int,long)String, parameterCount is 2, so a method taking
         // one int gains a long at index 1 and becomes (int,long).
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
         return handle;
      } catch (Exception e) {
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
    * Slot 1 gets int.class and its decodeCache entry directly, so decodeSlot returns at once for
    * it and resolveClass returns the stored Class without calling Class.forName. The other slots
    * hold Strings, which mark them as still to be decoded.
    */
   private static void initStrings() {
      Object[] slots = resolved;
      slots[0] = "";
      slots[1] = int.class;
      decodeCache[1] = "java/lang/Integer";
      slots[2] = "";
      slots[3] = "";
      slots[4] = "";
   }

   public static String[] getCachedStrings() {
      return cachedStrings;
   }

   public static void setCachedStrings(String[] strings) {
      cachedStrings = strings;
   }

   /**
    * Decodes the slot if needed. Only while it still holds a String does this parse the descriptor
    * and search owner, its interfaces and its superclasses; the Field found is cached in resolved,
    * so repeated keys return at once.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         // descriptor: owner class key, field name and field type key separated by '\b'
         String descriptor = decodeCache[slot];
         char separator = '\b';
         int start = descriptor.indexOf(separator);
         String ownerKey = descriptor.substring(0, start);
         // Class keys are written in base 36; for example "z" parses to 35 and "10" to 36. Each is
         // resolved through its own slot.
         long ownerId = Long.parseLong(ownerKey, 36);
         Class owner = resolveClass(ownerId);
         // Steps past the first separator so the name starts at the next character.
         ++start;
         int end = descriptor.indexOf(separator, start);
         String name = descriptor.substring(start, end);
         start = end + 1;
         String typeKey = descriptor.substring(start);
         long typeId = Long.parseLong(typeKey, 36);
         Class type = resolveClass(typeId);

         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolved[slot] = field;
               return field;
            }

            // Interfaces are searched depth-first after the class's own declared fields, at each
            // level of the superclass chain.
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                  if (inherited != null) {
                     resolved[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // The walk stops once java.lang.Object has been checked, so a missing field ends in
            // the exception below instead of looping.
            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // getSuperclass returns null for interfaces, primitives and Object; the walk then
            // continues from the class resolved by the fixed key.
            if (current == null) {
               current = resolveClass(277362594208071L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         // Non-String slots were already resolved, so the cached Field is returned without
         // decoding or searching.
         return (Field)cached;
      }
   }

   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         // descriptor: owner class key, method name, parameter type keys and return type key separated by '\b'
         String descriptor = decodeCache[slot];
         char separator = '\b';
         int start = descriptor.indexOf(separator);
         long classId = Long.parseLong(descriptor.substring(0, start), 36);
         Class owner = resolveClass(classId);
         ++start;
         int end = descriptor.indexOf(separator, start);
         String name = descriptor.substring(start, end);
         // Counts the separators after the name; each class in the descriptor must be followed by
         // one. For example, a name followed by \bA\bB\bR\b gives classCount 3: parameter types A
         // and B, return type R.
         int classCount = -1;
         int position = end;

         do {
            ++classCount;
            ++position;
         } while((position = descriptor.indexOf(separator, position)) > -1);

         int parameterCount = classCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         // the last class in the descriptor is the return type
         Class returnType = null;
         position = end + 1;

         // Every class is assigned to returnType in turn, so after the loop it holds the last one,
         // while the earlier ones are also copied into parameterTypes.
         for (int i = 0; i < classCount; ++i) {
            int next = descriptor.indexOf(separator, position);
            classId = Long.parseLong(descriptor.substring(position, next), 36);
            returnType = resolveClass(classId);
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            position = next + 1;
         }

         // The first pass checks only declared methods up the superclass chain. A null superclass
         // ends this pass; the resolveClass call there is made, but its result is not used.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolved[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(277362594208071L);
               break;
            }
         }

         // The second pass checks the interfaces of owner and of each superclass, recursing into
         // superinterfaces, so interface methods are found only when no class in the chain
         // declares a match.
         Class searched = owner;

         while (true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (inherited != null) {
                     resolved[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(277362594208071L);
            }
         }

         // The message lists owner, return type, name and parameter types, which pins down the
         // descriptor that failed to match.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for (int i = 0; i < parameterCount; ++i) {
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
    * Loads the class by its decoded binary name on first use and stores it in the slot.
    * Class.forName uses this class's loader and initializes the loaded class. A failure becomes a
    * RuntimeException carrying only the original exception's text.
    */
   private static Class resolveClass(long key) {
      int slot = decodeSlot(key);
      Object cached = resolved[slot];

      try {
         if (cached instanceof String) {
            cached = Class.forName(decodeCache[slot]);
            resolved[slot] = cached;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // Decodes the encrypted descriptor of the slot selected by the key and caches the plain text.
   private static int decodeSlot(long key) {
      // The bits above 46 give the slot index, which must fall within the five-slot tables or the
      // array access throws.
      int slot = (int)(key >>> 46);
      if (decodeCache[slot] != null) {
         return slot;
      } else {
         Object encrypted = resolved[slot];
         // A slot already replaced by a Class, Field or Method needs no text, so it is returned
         // without filling decodeCache.
         if (!(encrypted instanceof String)) {
            return slot;
         } else {
            byte offset = 0;
            // Six bits of the key, bits 42 to 47, pick one shift value from this table; they
            // overlap the low two slot bits.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 2;
                  break;
               case 1:
                  offset = 5;
                  break;
               case 2:
                  offset = 62;
                  break;
               case 3:
                  offset = 14;
                  break;
               case 4:
                  offset = 15;
                  break;
               case 5:
                  offset = 54;
                  break;
               case 6:
                  offset = 61;
                  break;
               case 7:
                  offset = 6;
                  break;
               case 8:
                  offset = 23;
                  break;
               case 9:
                  offset = 25;
                  break;
               case 10:
                  offset = 55;
                  break;
               case 11:
                  offset = 45;
                  break;
               case 12:
                  offset = 43;
                  break;
               case 13:
                  offset = 18;
                  break;
               case 14:
                  offset = 51;
                  break;
               case 15:
                  offset = 49;
                  break;
               case 16:
                  offset = 60;
                  break;
               case 17:
                  offset = 17;
                  break;
               case 18:
                  offset = 39;
                  break;
               case 19:
                  offset = 8;
                  break;
               case 20:
                  offset = 33;
                  break;
               case 21:
                  offset = 46;
                  break;
               case 22:
                  offset = 32;
                  break;
               case 23:
                  offset = 16;
                  break;
               case 24:
                  offset = 21;
                  break;
               case 25:
                  offset = 44;
                  break;
               case 26:
                  offset = 19;
                  break;
               case 27:
                  offset = 57;
                  break;
               case 28:
                  offset = 10;
                  break;
               case 29:
                  offset = 52;
                  break;
               case 30:
                  offset = 7;
                  break;
               case 31:
                  offset = 63;
                  break;
               case 32:
                  offset = 4;
                  break;
               case 33:
                  offset = 27;
                  break;
               case 34:
                  offset = 38;
                  break;
               case 35:
                  offset = 22;
                  break;
               case 36:
                  offset = 50;
                  break;
               case 37:
                  offset = 34;
                  break;
               case 38:
                  offset = 12;
                  break;
               case 39:
                  offset = 53;
                  break;
               case 40:
                  offset = 35;
                  break;
               case 41:
                  offset = 11;
                  break;
               case 42:
                  offset = 29;
                  break;
               case 43:
                  offset = 47;
                  break;
               case 44:
                  offset = 0;
                  break;
               case 45:
                  offset = 59;
                  break;
               case 46:
                  offset = 3;
                  break;
               case 47:
                  offset = 36;
                  break;
               case 48:
                  offset = 42;
                  break;
               case 49:
                  offset = 30;
                  break;
               case 50:
                  offset = 40;
                  break;
               case 51:
                  offset = 1;
                  break;
               case 52:
                  offset = 26;
                  break;
               case 53:
                  offset = 24;
                  break;
               case 54:
                  offset = 41;
                  break;
               case 55:
                  offset = 37;
                  break;
               case 56:
                  offset = 20;
                  break;
               case 57:
                  offset = 13;
                  break;
               case 58:
                  offset = 48;
                  break;
               case 59:
                  offset = 9;
                  break;
               case 60:
                  offset = 31;
                  break;
               case 61:
                  offset = 58;
                  break;
               case 62:
                  offset = 28;
                  break;
               case 63:
                  offset = 56;
            }

            // The low 42 bits split into six 7-bit groups, from bits 35-41 down to 0-6. Each group
            // minus the shift, wrapped into 0..127, becomes one mask; for example, group 3 with
            // shift 5 gives -2, then 126.
            byte shift = offset;
            int[] keyParts = new int[6];

            for (int i = 0; i < keyParts.length; ++i) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (part < 0) {
                  part += 128;
               }

               keyParts[i] = part;
            }

            char[] chars = ((String)encrypted).toCharArray();

            // Characters are XORed with the masks in turn, repeating every six characters. A zero
            // mask ends the loop and leaves the remaining characters as stored.
            for (int i = 0; i < chars.length; ++i) {
               char mask = (char)keyParts[i % keyParts.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // Only the plain text is cached here; resolved still holds the String until a resolve
            // method replaces it with the member.
            decodeCache[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Matching needs an exact name and the identical Class object for the type, so a subtype or
    * boxed type does not match. Declared fields of any access level are included.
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

   /**
    * Checks the interface's own fields, then its superinterfaces depth-first, and returns the
    * first match.
    */
   private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               field = findFieldInInterfaces(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches on name, the identical return type, and each parameter type by identity, in order.
    * Assignable types do not count, and any access level is accepted.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               boolean matches = true;

               for (int i = 0; i < parameterCount; ++i) {
                  if (actualTypes[i] != parameterTypes[i]) {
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
    * Same depth-first walk over superinterfaces as findFieldInInterfaces, applied to methods.
    */
   private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Links its call site once, in cell 0. A LinkageError from linking is stored in the cell, so
    * every later call rethrows it. The call then invokes the site with exactly (int,long)String,
    * and any throwable is passed on unwrapped by LinkageCell.pass.
    */
   private static String stringSite0(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern as stringSite0, using cell 2; cell 1 belongs to bootstrapHandle.
    */
   private static String stringSite1(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 3.
    */
   private static String stringSite2(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 4; cell 5 belongs to invokeHandle.
    */
   private static String stringSite3(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(4);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 6.
    */
   private static String stringSite4(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(6);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 7.
    */
   private static String stringSite5(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(7);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 8.
    */
   private static String stringSite6(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(8);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 9.
    */
   private static String stringSite7(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(9);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 10.
    */
   private static String stringSite8(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(10);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 11.
    */
   private static String stringSite9(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(11);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 12, the last of the thirteen cells.
    */
   private static String stringSite10(int id, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(12);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Caches the bootstrap MethodHandle in cell 1. A ReflectiveOperationException is turned into a
    * LinkageError by failure and stored, so every later call rethrows that same error instead of
    * retrying the lookup.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ProfileLoader.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Matches the bootstrap signature: a Lookup, a name and a call site type, returning a CallSite.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The type every string site is linked with; LinkageCell.site checks the built site against it.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Caches the handle to invokeLinked's signature in cell 5, with the same failure handling as
    * bootstrapHandle.
    */
   private static MethodHandle invokeHandle() {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(5);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(5, MethodHandles.lookup().findStatic(ProfileLoader.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(5, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(5, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Matches invokeLinked's parameters, the last being the collected argument array.
    */
   private static MethodType invokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static Exception unwrapException(Exception exception) {
      return exception;
   }

   /**
    * The cast to T is erased at run time, so any Throwable, checked or not, propagates unwrapped;
    * the declared return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it. Cells are set once
    * and never cleared, so a failure is permanent for that slot.
    */
   private static final class LinkageCell {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(13);

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell, so when threads race, the first value wins
       * and every caller gets back the cell that is actually stored.
       */
      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return (LinkageCell)cells.get(cell);
      }

      /**
       * Throws the stored error on every call, so a failed link fails the same way each time it is
       * used.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The bootstrap must take at least two parameters, the first a Lookup. Its result goes
       * through an identity handle typed by arguments[2], which casts it to that class. Errors
       * pass through unchanged; other throwables become BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
               return (Object)identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts the bootstrap result only when it is a CallSite whose target type equals
       * arguments[2], the requested type. Otherwise it throws ClassCastException or
       * WrongMethodTypeException, which then reach the caller wrapped in BootstrapMethodError.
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

      /**
       * A LinkageError cause is returned directly. Otherwise the exception class picks the error:
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for anything else. The cause is the exception's own cause, or
       * the exception itself when it has none.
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
            return (LinkageError)error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, so stringSite callers see the invoked code's
       * own exception type.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

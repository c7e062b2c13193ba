/*
 * Gives typed access to members of game classes, choosing which member to bind by game version,
 * and links member references at run time from packed long keys. The constructor asks GameVersion
 * for the running version and binds each MemberRef and Invoker once, and the accessors then read
 * ints and objects or invoke through them. Every string passed to those bindings comes from its
 * own call site, built once and kept in a CallSiteCache cell. For member linking, bootstrap builds
 * a MutableCallSite whose first call goes to bootstrapLinked, which uses decodeIndex and the
 * resolve methods to find the Field or Method by walking superclasses and interfaces, then points
 * the site straight at the member. The static cache and decoded arrays are shared by all calls and
 * are filled lazily, without locking.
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
 * Extends LinkBase with GameTypes.bridged; newFieldRefOfType, newMethodRef and newVarargsFieldRef,
 * used in the constructor, are inherited rather than declared here.
 */
public class ReflectiveBridge3 extends LinkBase {

   /**
    * Its name and flag depend on whether the version is exactly 13, at least 23, or another value;
    * currentValue reads it with a null target.
    */
   private final MemberRef current;
   /**
    * The four int references share one flag and int.class as their type, and are read only through
    * readFirstInt to readFourthInt and the static firstIntOf to fourthIntOf wrappers.
    */
   private final MemberRef firstInt;
   private final MemberRef secondInt;
   private final MemberRef thirdInt;
   private final MemberRef fourthInt;
   /**
    * Bound by version range: below 23, 23 to 34, or 35 and up; only the 23 to 34 branch takes its
    * flag from Features.available instead of true.
    */
   private final MemberRef mapper;
   /**
    * Bound with GameTypes.wrappedType under a name that differs on either side of version 35.
    */
   private final MemberRef wrapper;
   /**
    * Its last parameter is int below version 23 and GameTypes.storeArgType from 23 on, so callers
    * must use storeInt or storeObject to match the running version.
    */
   private final Invoker storer;
   /**
    * Assigned only when the version is at least 35 and otherwise left null, so transform works
    * only on those versions.
    */
   private MemberRef transformer;
   /**
    * Takes a pair of doubles from version 35 and a pair of ints before that; applyPair converts
    * its arguments to match.
    */
   private Invoker applier;
   /**
    * Static, so one value is shared by all instances; only getKey, setKey and the static
    * initializer touch it.
    */
   private static String key;
   // Decoded table entries, filled on first use
   private static final String[] decoded;
   // Encoded entries, replaced by the resolved class, field or method
   private static final Object[] cache = new Object[5];

   static {
      // Must be allocated before initTables runs, because initTables writes decoded[1]; cache is
      // already set by its field initializer, which runs earlier in textual order.
      decoded = new String[5];
      initTables();
      // Replaces key only when it already holds a value.
      if (getKey() != null) {
         setKey("");
      }
   }

   /**
    * Checks fields declared on owner itself, then searches each interface and its superinterfaces
    * depth-first in the order getInterfaces lists them, returning the first match or null.
    * Superclasses are not walked here; resolveField does that.
    */
   private static Field findFieldDeep(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field found = findFieldDeep(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Package-level entry to the private reader, taking the instance explicitly; firstIntOf,
    * thirdIntOf, fourthIntOf, mapValueOf and applyPairOn have the same shape.
    */
   static int secondIntOf(ReflectiveBridge3 bridge, Object target) {
      return bridge.readSecondInt(target);
   }

   // Decodes the table entry selected by the packed key and returns its index
   private static int decodeIndex(long packed) {
      // The top 18 bits select the slot; only five slots exist, so any value of 5 or more throws
      // ArrayIndexOutOfBoundsException.
      int index = (int)(packed >>> 46);
      Object entry = cache[index];
      // Returns at once when the slot is already decoded or no longer holds a String, for example
      // after resolveClass replaced it with a Class, so each slot is decoded at most once unless
      // two threads reach it together.
      if (decoded[index] != null || !(entry instanceof String)) {
         return index;
      } else {
         byte shift;
         // Bits 42 to 47 form a 6-bit selector from 0 to 63, which the switch maps to an offset;
         // selector 63 takes the default branch, and selector 0 gives offset 25.
         switch ((int)(packed >>> 42 & 63L)) {
            case 0:
               shift = 25;
               break;
            case 1:
               shift = 24;
               break;
            case 2:
               shift = 2;
               break;
            case 3:
               shift = 45;
               break;
            case 4:
               shift = 30;
               break;
            case 5:
               shift = 6;
               break;
            case 6:
               shift = 52;
               break;
            case 7:
               shift = 29;
               break;
            case 8:
               shift = 15;
               break;
            case 9:
               shift = 48;
               break;
            case 10:
               shift = 22;
               break;
            case 11:
               shift = 49;
               break;
            case 12:
               shift = 11;
               break;
            case 13:
               shift = 8;
               break;
            case 14:
               shift = 27;
               break;
            case 15:
               shift = 47;
               break;
            case 16:
               shift = 54;
               break;
            case 17:
               shift = 37;
               break;
            case 18:
               shift = 63;
               break;
            case 19:
               shift = 53;
               break;
            case 20:
               shift = 36;
               break;
            case 21:
               shift = 4;
               break;
            case 22:
               shift = 43;
               break;
            case 23:
               shift = 19;
               break;
            case 24:
               shift = 38;
               break;
            case 25:
               shift = 7;
               break;
            case 26:
               shift = 21;
               break;
            case 27:
               shift = 10;
               break;
            case 28:
               shift = 58;
               break;
            case 29:
               shift = 50;
               break;
            case 30:
               shift = 31;
               break;
            case 31:
               shift = 51;
               break;
            case 32:
               shift = 57;
               break;
            case 33:
               shift = 5;
               break;
            case 34:
               shift = 34;
               break;
            case 35:
               shift = 33;
               break;
            case 36:
               shift = 18;
               break;
            case 37:
               shift = 40;
               break;
            case 38:
               shift = 20;
               break;
            case 39:
               shift = 0;
               break;
            case 40:
               shift = 17;
               break;
            case 41:
               shift = 3;
               break;
            case 42:
               shift = 44;
               break;
            case 43:
               shift = 26;
               break;
            case 44:
               shift = 46;
               break;
            case 45:
               shift = 16;
               break;
            case 46:
               shift = 35;
               break;
            case 47:
               shift = 41;
               break;
            case 48:
               shift = 56;
               break;
            case 49:
               shift = 42;
               break;
            case 50:
               shift = 13;
               break;
            case 51:
               shift = 32;
               break;
            case 52:
               shift = 12;
               break;
            case 53:
               shift = 59;
               break;
            case 54:
               shift = 23;
               break;
            case 55:
               shift = 55;
               break;
            case 56:
               shift = 61;
               break;
            case 57:
               shift = 9;
               break;
            case 58:
               shift = 60;
               break;
            case 59:
               shift = 1;
               break;
            case 60:
               shift = 62;
               break;
            case 61:
               shift = 14;
               break;
            case 62:
               shift = 39;
               break;
            default:
               shift = 28;
         }

         byte offset = shift;
         // Six 7-bit groups are read from bit 35 down to bit 0, each minus the offset and wrapped
         // into 0..127; with offset 25, a group of 10 gives 10 - 25 = -15, then -15 + 128 = 113.
         int[] keys = new int[6];

         for (int i = 0; i < 6; i++) {
            keys[i] = (int)(packed >>> 7 * (5 - i) & 127L) - offset;
            if (keys[i] < 0) {
               keys[i] += 128;
            }
         }

         // Each char is XORed with the key at its position modulo 6; the first zero key met ends
         // the loop, and the chars from that position on stay as they were.
         char[] chars = ((String)entry).toCharArray();

         for (int i = 0; i < chars.length; i++) {
            int mask = keys[i % keys.length];
            if (mask == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ mask);
         }

         // Only decoded is written here; cache keeps the encoded String until resolveClass,
         // resolveField or resolveMethod puts the resolved member in its place.
         decoded[index] = new String(chars);
         return index;
      }
   }

   /**
    * Converts the arguments to the types the applier was bound with: from version 35 the ints
    * become doubles, so first 3 and second 4 go in as 3.0 and 4.0; below 35 they pass unchanged.
    */
   private Object applyPair(Object target, int first, int second) {
      try {
         if (GameVersion.current() >= 35) {
            return this.applier.invokeAny(target, (double)first, (double)second);
         }
      } catch (GameException e) {
         // passError returns its argument as is, so this rethrows the same GameException raised in
         // the try block.
         throw passError(e);
      }

      return this.applier.invokeAny(target, first, second);
   }

   static Object applyPairOn(ReflectiveBridge3 bridge, Object target, int first, int second) {
      return bridge.applyPair(target, first, second);
   }

   /**
    * Reads through wrapper, whose binding depends on which side of version 35 the game is on.
    */
   public Object wrapValue(Object target) {
      return this.wrapper.getObject(target);
   }

   /**
    * Overwrites the static key shared by every instance.
    */
   public static void setKey(String value) {
      key = value;
   }

   /**
    * Builds a call site whose first target collects all call arguments into an Object[] and passes
    * them, with the lookup, the site itself, the name and the type, to the method bootstrapHandle
    * finds. That method retargets the site on the first call, so this target serves only that
    * call.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // explicitCastArguments turns the Object-typed collector back into the call site's exact
         // type, which setTarget requires.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
               bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type
            ), type));
         return site;
      } catch (Exception e) {
         // Any failure while building the target is wrapped, with the site name and type in the
         // message.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   // Resolves an encoded field reference, searching superclasses and interfaces
   private static Field resolveField(long packed) {
      int index = decodeIndex(packed);
      Object entry = cache[index];
      // A String entry is still unresolved; its decoded form has three parts split by char 8: the
      // owner class key, the field name and the field type key, both keys being base-36 longs.
      // After a hit the slot holds the Field, and later calls return it straight away.
      if (entry instanceof String) {
         String spec = decoded[index];
         int start = spec.indexOf(8);
         // The part before the first separator is parsed in base 36 and resolved as a class key;
         // for example "zz" parses to 35 * 36 + 35 = 1295.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         end++;
         // The type part runs to the end of the spec with no trailing separator, unlike the type
         // parts of a method spec.
         Class type = resolveClass(Long.parseLong(spec.substring(end), 36));
         Class searched = owner;

         // Each class in the chain is checked for a declared field, then for one in its interfaces
         // depth-first, before moving up to the superclass; a match needs the same name and
         // exactly the same type.
         while (true) {
            Field field = findDeclaredField(searched, name, type);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldDeep(interfaces[i], name, type);
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // that names the owner, the type and the field.
            if (searched.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            searched = searched.getSuperclass();
            // When getSuperclass returns null, as it does for an interface, the walk continues
            // with the class resolved from a fixed key instead.
            if (searched == null) {
               searched = resolveClass(252871845764309L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Loads the class named by the decoded slot with Class.forName once and stores the Class in the
    * slot, so later calls return it from cache. A load failure becomes a RuntimeException that
    * carries only the text of the original exception.
    */
   private static Class resolveClass(long packed) {
      int index = decodeIndex(packed);
      Object entry = cache[index];

      try {
         if (entry instanceof String) {
            Class resolved = Class.forName(decoded[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   /**
    * Each private reader passes the target to its MemberRef's getInt and returns the result.
    */
   private int readFourthInt(Object target) {
      return this.fourthInt.getInt(target);
   }

   private int readSecondInt(Object target) {
      return this.secondInt.getInt(target);
   }

   private int readThirdInt(Object target) {
      return this.thirdInt.getInt(target);
   }

   static int thirdIntOf(ReflectiveBridge3 bridge, Object target) {
      return bridge.readThirdInt(target);
   }

   /**
    * Fills the five slots; slot 1 starts as a resolved Class, so decodeIndex returns at once for
    * it and resolveClass hands back int.class directly.
    */
   private static void initTables() {
      Object[] table = cache;
      table[0] = "";
      table[1] = int.class;
      decoded[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   static int firstIntOf(ReflectiveBridge3 bridge, Object target) {
      return bridge.readFirstInt(target);
   }

   /**
    * Reads through mapper; from outside the class it is reached only through mapValueOf.
    */
   private Object mapValue(Object target) {
      return this.mapper.getObject(target);
   }

   /**
    * Binds every reference once, by version, before any accessor can use it. The version checks
    * sit in try blocks that catch GameException and rethrow it unchanged through passError.
    */
   public ReflectiveBridge3() {
      super(GameTypes.bridged);
      // Only version 13 binds current with the flag false; all other versions pass true and choose
      // between two names at version 23.
      if (GameVersion.current() == 13) {
         this.current = this.newFieldRefOfType(stringSite0(1109, 345670851699750L), false, GameTypes.currentType);
      } else {
         String name;
         label: {
            try {
               if (GameVersion.current() >= 23) {
                  name = stringSite1(1110, 345670851699750L);
                  break label;
               }
            } catch (GameException e) {
               throw passError(e);
            }

            name = stringSite2(1111, 345670851699750L);
         }

         this.current = this.newFieldRefOfType(name, true, GameTypes.currentType);
      }

      try {
         // The four int references differ only in the name they are bound to.
         this.firstInt = this.newMethodRef(stringSite3(1112, 345670851699750L), true, int.class);
         this.secondInt = this.newMethodRef(stringSite4(1113, 345670851699750L), true, int.class);
         this.thirdInt = this.newMethodRef(stringSite5(1114, 345670851699750L), true, int.class);
         this.fourthInt = this.newMethodRef(stringSite6(1115, 345670851699750L), true, int.class);
      } catch (GameException e) {
         throw passError(e);
      }

      // Three version ranges decide mapper and storer: below 23, 23 to 34, and 35 and up; only the
      // last one sets transformer.
      if (GameVersion.current() < 23) {
         this.mapper = this.newMethodRef(stringSite11(1120, 345670851699750L), true, GameTypes.mappedType);
         this.storer = this.newVarargsFieldRef(stringSite12(1121, 345670851699750L), true, void.class, GameTypes.mappedType, int.class, int.class, int.class);
      } else {
         if (GameVersion.current() < 35) {
            this.mapper = this.newMethodRef(stringSite9(1118, 345670851699750L), Features.available, GameTypes.mappedType);
         } else {
            this.mapper = this.newMethodRef(stringSite7(1116, 345670851699750L), true, GameTypes.mappedType);
            this.transformer = this.newMethodRef(stringSite8(1117, 345670851699750L), false, GameTypes.wrappedType);
         }

         // From version 23, storer ends in GameTypes.storeArgType instead of int, which matches
         // storeObject.
         this.storer = this.newVarargsFieldRef(stringSite10(1119, 345670851699750L), true, void.class, GameTypes.mappedType, int.class, int.class, GameTypes.storeArgType);
      }

      try {
         // From version 35, wrapper and applier use double pairs, and the early return skips the
         // int-pair bindings below.
         if (GameVersion.current() >= 35) {
            this.wrapper = this.newMethodRef(stringSite13(1122, 345670851699750L), true, GameTypes.wrappedType);
            this.applier = this.newVarargsFieldRef(stringSite14(1123, 345670851699750L), true, GameTypes.mappedType, new Class[]{double.class, double.class});
            return;
         }
      } catch (GameException e) {
         throw passError(e);
      }

      this.wrapper = this.newMethodRef(stringSite15(1124, 345670851699750L), true, GameTypes.wrappedType);
      this.applier = this.newVarargsFieldRef(stringSite16(1125, 345670851699750L), true, GameTypes.mappedType, new Class[]{int.class, int.class});
   }

   /**
    * Matches only methods declared on owner itself, with an equal name, an identical return type,
    * exactly count parameters and each parameter type identical to parameters[i], so inherited
    * methods and subtypes never match. Returns the first match in getDeclaredMethods order, or
    * null.
    */
   private static Method findMethodExact(Class owner, String name, Class returnType, int count, Class[] parameters) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == count) {
               int i = 0;

               while (true) {
                  if (i >= count) {
                     return method;
                  }

                  if (types[i] != parameters[i]) {
                     break;
                  }

                  i++;
               }
            }
         }
      }

      return null;
   }

   public static String getKey() {
      return key;
   }

   /**
    * Runs on the first call through a site. The last argument must be the packed Long key, which
    * linkHandle resolves; the site is then retargeted so that later calls skip this method, and
    * the handle runs once on the collected arguments to produce this call's result. Any Throwable
    * is rethrown unchanged through sneakyThrow.
    */
   private static Object bootstrapLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         long packed = (Long)arguments[arguments.length - 1];
         MethodHandle handle = linkHandle(lookup, site, name, type, packed);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The resolved handle still takes the trailing long, so spreading all the arguments, key
         // included, matches its arity.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns the same exception so callers can write throw passError(e).
    */
   private static GameException passError(GameException error) {
      return error;
   }

   static Object mapValueOf(ReflectiveBridge3 bridge, Object target) {
      return bridge.mapValue(target);
   }

   // Resolves an encoded method reference: owner, name, parameter types and return type last
   private static Method resolveMethod(long packed) {
      int index = decodeIndex(packed);
      Object entry = cache[index];
      if (entry instanceof String) {
         String spec = decoded[index];
         int start = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         // Counts the separators after the name, since each type part, parameters first and the
         // return type last, ends with char 8; for owner, name, A, B, R the loop finds three, so
         // typeCount is 3 and there are two parameters.
         int typeCount = -1;
         int position = end;

         do {
            typeCount++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);

         int parameterCount;
         // One type part is the return type, so parameterCount is typeCount - 1; a spec with no
         // type parts gives -1, and the allocation throws NegativeArraySizeException.
         Class[] parameters = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int from = end + 1;

         // returnType takes each resolved type in turn, so after the loop it holds the last one,
         // the return type, while the earlier ones fill parameters.
         for (int i = 0; i < typeCount; i++) {
            int to = spec.indexOf(8, from);
            returnType = resolveClass(Long.parseLong(spec.substring(from, to), 36));
            if (i < parameterCount) {
               parameters[i] = returnType;
            }

            from = to + 1;
         }

         Class searched = owner;

         // The first pass walks the superclass chain and looks only at declared methods.
         while (true) {
            Method method = findMethodExact(searched, name, returnType, parameterCount, parameters);
            if (method != null) {
               cache[index] = method;
               return method;
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            // If the chain ends in null, the fixed-key class is resolved and the first pass stops.
            if ((searched = searched.getSuperclass()) == null) {
               resolveClass(252871845764309L);
               break;
            }
         }

         // The second pass walks the chain again and searches each class's interfaces depth-first,
         // so a method declared on a class is always found before one from an interface.
         searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameters);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            // As in resolveField, a null superclass is replaced by the fixed-key class.
            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(252871845764309L);
            }
         }

         // With no match anywhere, the message gives the owner, the return type, the name and the
         // parameter types separated by commas, such as Owner void m(int, long).
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while (i < parameterCount) {
            message.append(parameters[i].getName());
            if (++i < parameterCount) {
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
    * Reads current with a null target.
    */
   public Object currentValue() {
      return this.current.getObject(null);
   }

   /**
    * Checks only fields declared on owner itself, requiring the same name and an identical type,
    * and returns null when none match.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private int readFirstInt(Object target) {
      return this.firstInt.getInt(target);
   }

   /**
    * Uses the same depth-first walk as findFieldDeep: owner's own declared methods first, then
    * each interface recursively.
    */
   private static Method findMethodDeep(Class owner, String name, Class returnType, int count, Class[] parameters) {
      Method method = findMethodExact(owner, name, returnType, count, parameters);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method found = findMethodDeep(interfaces[i], name, returnType, count, parameters);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Uses transformer, which is set only from version 35, so on lower versions it is still null
    * when this runs.
    */
   public Object transform(Object target) {
      return this.transformer.getObject(target);
   }

   // The first character of the call site name selects the kind of member handle
   private static MethodHandle linkHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long packed) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // 'E', 'õ', '¥' and 'ñ' mark field kinds; any other first character is treated as a
         // method kind.
         if (kind != 'E' && kind != '\u00f5' && kind != '\u00a5' && kind != '\u00f1') {
            method = resolveMethod(packed);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // 'L' gives a virtual handle and 'Ø' a static one; any other method kind gives a
            // special handle with owner as the special caller, which needs private access to owner
            // from the lookup.
            if (kind == 'L') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == '\u00d8') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(packed);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            // 'E' gives an instance getter, 'õ' an instance setter, '¥' a static getter and 'ñ' a
            // static setter.
            if (kind == 'E') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00f5') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00a5') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The call site type ends with the packed long key, which the member does not take, so an
         // ignored long parameter is added at the last position to match the site.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, then the resolved field or method if one was
         // found, otherwise " null ", then the exception text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
            .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   static int fourthIntOf(ReflectiveBridge3 bridge, Object target) {
      return bridge.readFourthInt(target);
   }

   /**
    * Passes an Object as the last argument, which matches the storer bound from version 23 with
    * GameTypes.storeArgType.
    */
   private void storeObject(Object target, Object value, int first, int second, Object extra) {
      this.storer.invokeVoid(target, value, first, second, extra);
   }

   /**
    * Passes an int as the last argument, which matches the storer bound below version 23.
    */
   private void storeInt(Object target, Object value, int first, int second, int extra) {
      this.storer.invokeVoid(target, value, first, second, extra);
   }

   /**
    * The cast to T is erased, so any Throwable, checked ones included, leaves without being
    * declared; the RuntimeException return type lets callers write throw sneakyThrow(...), though
    * the method never returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Looks up, once, the static method of this class with bootstrapType's signature and keeps it
    * in cell 0; a failed lookup is stored as a LinkageError and rethrown on this call and every
    * later one.
    */
   private static MethodHandle bootstrapHandle() {
      int cell = 0;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, MethodHandles.lookup().findStatic(ReflectiveBridge3.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(cell, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches bootstrapLinked's parameters: Lookup, MutableCallSite, String, MethodType and the
      // collected Object[] arguments, with an Object result.
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Builds, once, a call site of type (int, long) to String through the string bootstrap and
    * keeps it in cell 1; each call then runs the site with the id and key. The constructor uses it
    * for current on version 13, and a failure to build the site is rethrown by get on every call.
    */
   private static String stringSite0(int id, long packed) {
      int cell = 1;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            // CallSiteCache.site checks that the result is a CallSite with exactly
            // stringSiteType's type before it is kept.
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which the String cast and the
         // int and long arguments supply.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, without wrapping it.
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Shared by every stringSite method through cell 2; found once by the signature (Lookup,
    * String, MethodType) returning CallSite.
    */
   private static MethodHandle stringBootstrapHandle() {
      int cell = 2;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, MethodHandles.lookup().findStatic(ReflectiveBridge3.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(cell, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType stringBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works as stringSite0 does but uses cell 3; cells 3 to 18 belong to stringSite1 to
    * stringSite16 in order, so each method caches its own site. Used for current from version 23.
    */
   private static String stringSite1(int id, long packed) {
      int cell = 3;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 4; used for current on versions below 23 other than 13.
    */
   private static String stringSite2(int id, long packed) {
      int cell = 4;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 5; used for firstInt.
    */
   private static String stringSite3(int id, long packed) {
      int cell = 5;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 6; used for secondInt.
    */
   private static String stringSite4(int id, long packed) {
      int cell = 6;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7; used for thirdInt.
    */
   private static String stringSite5(int id, long packed) {
      int cell = 7;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 8; used for fourthInt.
    */
   private static String stringSite6(int id, long packed) {
      int cell = 8;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 9; used for mapper from version 35.
    */
   private static String stringSite7(int id, long packed) {
      int cell = 9;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 10; used for transformer from version 35.
    */
   private static String stringSite8(int id, long packed) {
      int cell = 10;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 11; used for mapper on versions 23 to 34.
    */
   private static String stringSite9(int id, long packed) {
      int cell = 11;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 12; used for storer from version 23.
    */
   private static String stringSite10(int id, long packed) {
      int cell = 12;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 13; used for mapper below version 23.
    */
   private static String stringSite11(int id, long packed) {
      int cell = 13;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 14; used for storer below version 23.
    */
   private static String stringSite12(int id, long packed) {
      int cell = 14;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 15; used for wrapper from version 35.
    */
   private static String stringSite13(int id, long packed) {
      int cell = 15;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 16; used for applier from version 35.
    */
   private static String stringSite14(int id, long packed) {
      int cell = 16;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 17; used for wrapper below version 35.
    */
   private static String stringSite15(int id, long packed) {
      int cell = 17;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 18; used for applier below version 35.
    */
   private static String stringSite16(int id, long packed) {
      int cell = 18;
      CallSiteCache linked = CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(cell, CallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, packed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * One write-once slot per cell index, holding either the linked value or the LinkageError
    * raised while linking it. The 19 cells cover index 0 for bootstrapHandle, index 2 for
    * stringBootstrapHandle, and indexes 1 and 3 to 18 for the string sites, so a new site needs an
    * unused index and a larger array.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<ReflectiveBridge3.CallSiteCache> cells = new AtomicReferenceArray<ReflectiveBridge3.CallSiteCache>(19);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store into an empty cell takes effect; two racing threads may each build an
       * entry, but both return the one that was stored.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed link stays failed for the life of
       * the class.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with the lookup, name and type, and rejects a result that is not a
       * CallSite or whose target type differs from arguments[2]. Errors pass through unchanged;
       * any other Throwable is wrapped in BootstrapMethodError.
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
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup, then casts
       * its result to the class in arguments[2] through an identity handle; a failed cast throws
       * ClassCastException, which is wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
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

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception type picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for any other type, and the cause is set to the original
       * cause, or to the exception itself when it has none.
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

      /**
       * Uses the same erasure as sneakyThrow: throws its argument as it is, whether checked or
       * not.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

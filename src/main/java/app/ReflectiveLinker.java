/*
 * Resolves classes, fields and methods at run time from compact long indices and links them into
 * mutable call sites. A long index selects a slot in two shared static tables: decodeIndex fills
 * the slot's text spec once, then resolveClass, resolveField or resolveMethod parses that spec,
 * searches the class hierarchy and replaces the slot's cache entry with the Class, Field or Method
 * it found. bootstrap builds a MutableCallSite whose first call resolves a handle through
 * resolveHandle and then relinks the site to that handle. The stringSite and bootstrapHandle
 * methods create call sites and handles lazily and keep them in LinkageCell slots, which keep the
 * first result or linkage error. Instances hold accessors for a short, an object and a Map,
 * reached through static bridge methods.
 */
package app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Extends DynamicLinker with three accessors built from spec strings, and also holds the static
 * resolution and linking helpers.
 */
public class ReflectiveLinker extends DynamicLinker {
   /**
    * Decoded spec text for each slot, parallel to cache. A null entry means decodeIndex has not
    * yet filled that slot.
    */
   private static final String[] stringTable;

   /**
    * Resolution state for each slot. A String entry marks a slot that is still unresolved, and it
    * is overwritten with the resolved Class, Field or Method on first use. Only slots 0 to 4
    * exist, so an index whose top bits exceed 4 throws ArrayIndexOutOfBoundsException.
    */
   private static final Object[] cache = new Object[5];

   private final DynamicMember shortAccessor;

   private final DynamicMember objectAccessor;

   /**
    * Instance initializers run after the super constructor returns and before the constructor
    * body, so this accessor exists before shortAccessor and objectAccessor are assigned.
    */
   private final MemberAccessor mapAccessor = newMethodRef(stringSite0(1621, 343615959838436L), true, Map.class);

   static {
      // The table must be allocated before initTables runs, because initTables writes
      // stringTable[1] directly.
      stringTable = new String[5];
      initTables();
   }

   public ReflectiveLinker() {
      super(Settings.targetType);
      shortAccessor = newVarargsFieldRef(stringSite1(1622, 343615959838436L), true,
         short.class, String.class);
      // The accessor spec depends on the running version: from 35 upward one name is used, and
      // below that another, both with the same value and parameter types.
      if (VersionInfo.current() >= 35) objectAccessor = newVarargsFieldRef(
         stringSite2(1623, 343615959838436L), true, Settings.valueType,
         String.class);
      else objectAccessor = newVarargsFieldRef(
         stringSite3(1624, 343615959838436L), true, Settings.valueType,
         String.class);
   }

   /**
    * Parses the slot's spec as owner id, field name and type id, separated by char 8, and searches
    * for a field with that exact name and type. Search order for each class is declared fields,
    * then its interfaces depth-first, then the superclass. A hit is cached in the slot, so later
    * calls return it directly.
    */
   private static Field resolveField(long index) {
      int slot = decodeIndex(index);
      Object entry = cache[slot];
      if (entry instanceof String) {
         String spec = stringTable[slot];
         int sep = spec.indexOf(8);
         // Class ids are base-36 text that is parsed into a long and resolved as another table
         // index, so a field spec depends on the slots of its owner and type. For example, "zz"
         // parses to 35*36+35 = 1295.
         Class owner = resolveClass(Long.parseLong(
            spec.substring(0, sep), 36));
         // The pre-increment skips the first separator so that the name starts just after it, and
         // second++ below does the same for the type id.
         int second = spec.indexOf(8, ++sep);
         String fieldName = spec.substring(sep, second++);
         Class cursor = owner;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(
            second), 36));
         while (true) {
            Field field = findFieldIn(cursor, fieldName, fieldType);
            if (field != null) {
               cache[slot] = field;
               return field;
            }
            Class[] typeSet = cursor.getInterfaces();
            for (int k = 0; typeSet != null && k < typeSet.length; k++) {
               field = findFieldInHierarchy(typeSet[k], fieldName,
                  fieldType);
               if (field != null) {
                  cache[slot] = field;
                  return field;
               }
            }
            // The walk ends only once java.lang.Object has been searched without a hit. A null
            // superclass, which getSuperclass returns for an interface, switches the cursor to the
            // class held at a fixed index and keeps searching.
            if (!cursor.getName().equals("java.lang.Object")) {
               cursor = cursor.getSuperclass();
               if (cursor == null) {
                  cursor = resolveClass(237938501728961L);
                  continue;
               }
               continue;
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(
               owner.getName()).append(' ').append(
               fieldType.getName()).append(' ').append(fieldName);
            // The message lists the owner, type and name. It is thrown as an unchecked
            // RuntimeException, not as NoSuchFieldException.
            throw new RuntimeException(buf.toString());
         }
      }
      return (Field) entry;
   }

   static short shortFor(ReflectiveLinker linker, Object target,
         String name) {
      return linker.getShort(target, name);
   }

   /**
    * Parses owner id, method name, then one or more type ids, each followed by char 8, and finds
    * the method whose name, return type and parameter types all match exactly. Two passes run:
    * first the superclass chain using declared methods only, then the interfaces of each class in
    * that chain. A hit is cached in the slot.
    */
   private static Method resolveMethod(long index) {
      int slot = decodeIndex(index);
      Object entry = cache[slot];
      if (entry instanceof String) {
         String spec = stringTable[slot];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(
            spec.substring(0, sep), 36));
         int second = spec.indexOf(8, ++sep);
         String methodName = spec.substring(sep, second);
         int end = -1;
         int cursor = second;
         // Counts the separators after the name, and the decrement below leaves the parameter
         // count. Trace for spec "o␈n␈A␈B␈R␈": three separators follow the name, the loop body
         // runs four times, end reaches 3 and ends at 2, so A and B are parameters and R is the
         // return type.
         do {
            end++;
            cursor++;
         } while ((cursor = spec.indexOf(8, cursor)) > -1);
         --end;
         Class returnType = null;
         // Sized by the parameter count alone. The loop below runs one extra time, so returnType
         // is left holding the final id, and only the first end ids are stored here.
         Class[] extraTypes = new Class[end];
         cursor = second + 1;
         // The last type in the spec is the return type, the ones before it are the parameters.
         for (int k = 0; k < end + 1; k++) {
            second = spec.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(spec.substring(
               cursor, second), 36));
            if (k < end) extraTypes[k] = returnType;
            cursor = second + 1;
         }
         // The first pass checks only getDeclaredMethods of each class from the owner up to
         // java.lang.Object.
         Class current = owner;
         while (true) {
            Method method = findMethodIn(current, methodName,
               returnType, end, extraTypes);
            if (method != null) {
               cache[slot] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current == null) {
               resolveClass(237938501728961L);
               break;
            }
         }
         // The second pass walks the same chain again, trying each class's superinterfaces
         // recursively. Once Object's own interfaces have been tried, the loop breaks.
         current = owner;
         while (true) {
            Class[] parents = current.getInterfaces();
            for (int k = 0; parents != null && k < parents.length; k++) {
               Method method = findMethodInHierarchy(parents[k],
                  methodName, returnType, end, extraTypes);
               if (method != null) {
                  cache[slot] = method;
                  return method;
               }
            }
            if (!current.getName().equals("java.lang.Object")) {
               current = current.getSuperclass();
               if (current == null) current = resolveClass(
                  237938501728961L);
            } else break;
         }
         // When both passes miss, the message gives owner, return type, name and the
         // comma-separated parameter list.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchMethodException in ").append(
            owner.getName()).append(' ').append(
            returnType.getName()).append(' ').append(
            methodName).append('(');
         for (int k = 0; k < end; k++) {
            buf.append(extraTypes[k].getName());
            if (k + 1 < end) buf.append(", ");
         }
         buf.append(')');
         throw new RuntimeException(buf.toString());
      }
      return (Method) entry;
   }

   /**
    * Creates a call site of the requested type whose target starts as a linking stub. The first
    * invocation collects its arguments, resolves the real handle and relinks the site.
    */
   private static CallSite bootstrap(Lookup caller, String name,
         MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         // bootstrapHandle1 yields a static handle of type (Lookup, MutableCallSite, String,
         // MethodType, Object[])Object. asCollector packs all of the site's arguments into the
         // Object[]. insertArguments binds the caller, this site, the name and the type, and
         // explicitCastArguments adapts the Object return and parameters to the site type.
         site.setTarget(MethodHandles.explicitCastArguments(
            MethodHandles.insertArguments(
               bootstrapHandle1().asCollector(Object[].class,
                  type.parameterCount()), 0, caller, site, name,
               type), type));
      } catch (Exception ex) {
         StringBuilder builder = new StringBuilder();
         builder.append("").append(" : ").append(name)
            .append(" : ").append(type.toString());
         // Any failure while building the stub is wrapped with the name and type in the message
         // and the original exception as its cause.
         throw new RuntimeException(builder.toString(), ex);
      }
      return site;
   }

   // Decodes the table entry for the slot in the index's top bits once, using a key taken from its lower bits.
   private static int decodeIndex(long index) {
      // The top 18 bits pick the slot. Two early returns make this idempotent: a slot whose text
      // is already filled, or whose cache entry is no longer a String, is returned unchanged.
      int dimension = (int) (index >>> 46);
      if (stringTable[dimension] != null) return dimension;
      Object entry = cache[dimension];
      if (!(entry instanceof String)) return dimension;
      int shift;
      // Bits 42 to 47 select, through this table, a shift value that is subtracted from each key
      // byte below.
      switch ((int) (index >>> 42 & 63)) {
      case 0:
         shift = 62;
         break;
      case 1:
         shift = 43;
         break;
      case 2:
         shift = 11;
         break;
      case 3:
         shift = 24;
         break;
      case 4:
         shift = 39;
         break;
      case 5:
         shift = 45;
         break;
      case 6:
         shift = 58;
         break;
      case 7:
         shift = 18;
         break;
      case 8:
         shift = 37;
         break;
      case 9:
         shift = 13;
         break;
      case 10:
         shift = 36;
         break;
      case 11:
         shift = 17;
         break;
      case 12:
         shift = 41;
         break;
      case 13:
         shift = 14;
         break;
      case 14:
         shift = 5;
         break;
      case 15:
         shift = 46;
         break;
      case 16:
         shift = 20;
         break;
      case 17:
         shift = 16;
         break;
      case 18:
         shift = 3;
         break;
      case 19:
         shift = 54;
         break;
      case 20:
         shift = 12;
         break;
      case 21:
         shift = 7;
         break;
      case 22:
         shift = 53;
         break;
      case 23:
         shift = 42;
         break;
      case 24:
         shift = 0;
         break;
      case 25:
         shift = 38;
         break;
      case 26:
         shift = 63;
         break;
      case 27:
         shift = 21;
         break;
      case 28:
         shift = 6;
         break;
      case 29:
         shift = 49;
         break;
      case 30:
         shift = 1;
         break;
      case 31:
         shift = 9;
         break;
      case 32:
         shift = 34;
         break;
      case 33:
         shift = 52;
         break;
      case 34:
         shift = 50;
         break;
      case 35:
         shift = 61;
         break;
      case 36:
         shift = 56;
         break;
      case 37:
         shift = 4;
         break;
      case 38:
         shift = 30;
         break;
      case 39:
         shift = 60;
         break;
      case 40:
         shift = 28;
         break;
      case 41:
         shift = 10;
         break;
      case 42:
         shift = 57;
         break;
      case 43:
         shift = 44;
         break;
      case 44:
         shift = 23;
         break;
      case 45:
         shift = 40;
         break;
      case 46:
         shift = 15;
         break;
      case 47:
         shift = 2;
         break;
      case 48:
         shift = 48;
         break;
      case 49:
         shift = 26;
         break;
      case 50:
         shift = 19;
         break;
      case 51:
         shift = 27;
         break;
      case 52:
         shift = 22;
         break;
      case 53:
         shift = 33;
         break;
      case 54:
         shift = 35;
         break;
      case 55:
         shift = 59;
         break;
      case 56:
         shift = 25;
         break;
      case 57:
         shift = 47;
         break;
      case 58:
         shift = 29;
         break;
      case 59:
         shift = 32;
         break;
      case 60:
         shift = 8;
         break;
      case 61:
         shift = 51;
         break;
      case 62:
         shift = 55;
         break;
      default:
         shift = 31;
         break;
      }
      // Builds six key values from the low 42 bits, seven bits each, with group 0 taken from bits
      // 35 to 41. Each value has the shift subtracted modulo 128: a group of 5 with shift 11 gives
      // -6, which wraps to 122.
      int[] shiftIndex = new int[6];
      for (int k = 0; k < 6; k++) {
         int shiftValue = (int) (index >>> 7 * (5 - k) & 127)
            - shift;
         if (shiftValue < 0) shiftValue += 128;
         shiftIndex[k] = shiftValue;
      }
      char[] chars = ((String) entry).toCharArray();
      // XORs the characters with the key values in turn, cycling every six characters, so
      // character 7 uses key value 1. A key value of zero stops the pass, and the remaining
      // characters stay as they are.
      for (int k = 0; k < chars.length; k++) {
         int shiftValue = shiftIndex[k % shiftIndex.length];
         if (shiftValue == 0) break;
         chars[k] ^= shiftValue;
      }
      // Only the decoded text is stored. cache still holds the String marker, which the resolvers
      // test to decide whether to resolve.
      stringTable[dimension] = new String(chars);
      return dimension;
   }

   /**
    * Reads a Map through the accessor built at construction. The cast fails with
    * ClassCastException if the stored value is not a Map.
    */
   private Map getMap(Object target) {
      return (Map) mapAccessor.getObject(target);
   }

   /**
    * Static bridge to the private instance method, so callers outside this class can reach it with
    * an explicit linker.
    */
   static Object objectFor(ReflectiveLinker linker, Object target,
         String name) {
      return linker.getObject(target, name);
   }

   /**
    * Static bridge for getMap, taking the linker explicitly.
    */
   static Map mapFor(ReflectiveLinker linker, Object target) {
      return linker.getMap(target);
   }

   /**
    * Delegates to whichever object accessor the constructor picked for the running version.
    */
   private Object getObject(Object target, String name) {
      return objectAccessor.invokeAny(target, name);
   }

   /**
    * Searches only methods declared directly on owner. The return type and each parameter type are
    * compared by identity, so a subtype or a boxed type never matches. The labelled continue
    * abandons a candidate on its first mismatched parameter.
    */
   private static Method findMethodIn(Class owner, String name,
         Class returnType, int argCount, Class[] argTypes) {
      Method methods[] = owner.getDeclaredMethods();
    miloop:
      for (int i = 0; i < methods.length; i++) {
         if (!methods[i].getName().equals(name)) continue;
         if (methods[i].getReturnType() != returnType) continue;
         Class typeSet[] = methods[i].getParameterTypes();
         if (typeSet.length != argCount) continue;
         for (int j = 0; j < argCount; j++) if (typeSet[j] != argTypes[j]) continue miloop;
         return methods[i];
      }
      return null;
   }

   /**
    * Seeds the tables. Slots 0, 2, 3 and 4 hold String markers and stay unresolved until first
    * use. Slot 1 starts resolved as int.class with its text filled in, so decodeIndex and
    * resolveClass return it without lookup.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = int.class;
      stringTable[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Matches a field declared directly on owner by name and exact type identity. Inherited fields
    * are left to the callers' hierarchy walks.
    */
   private static Field findFieldIn(Class owner, String name,
         Class returnType) {
      Field fields[] = owner.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
         if (!fields[i].getName().equals(name)) continue;
         if (fields[i].getType() != returnType) continue;
         return fields[i];
      }
      return null;
   }

   /**
    * Delegates to the short accessor, passing the name through unchanged.
    */
   private short getShort(Object target, String name) {
      return shortAccessor.invokeShort(target, name);
   }

   /**
    * Loads the slot's decoded text with Class.forName on first use and caches the Class. Later
    * calls, and slots seeded with a Class, return the cached entry.
    */
   private static Class resolveClass(long index) {
      Class cls = null;
      int slot = decodeIndex(index);
      Object entry = cache[slot];
      try {
         if (entry instanceof String) {
            cls = Class.forName((String) stringTable[slot]);
            cache[slot] = cls;
            return cls;
         }
      } catch (Exception e) {
         // Only the exception's text is kept in the new RuntimeException, so the original stack
         // trace is not attached as a cause.
         throw new RuntimeException(e.toString());
      }
      return (Class) entry;
   }

   /**
    * Chooses the lookup kind from the first character of mode. Four values select field access and
    * resolve a Field, and every other value resolves a Method.
    */
   private static MethodHandle resolveHandle(Lookup caller,
         MutableCallSite context, String mode, MethodType type,
         long index) {
      char opcode = mode.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle = null;
         String name;
         Class owner;
         // Values 233 and 110 give an instance getter and setter, 194 a static getter, and 202 a
         // static setter, each found through the caller's Lookup so its access rules apply.
         if (opcode == 233 || opcode == 110 || opcode == 194
               || opcode == 202) {
            field = resolveField(index);
            owner = field.getDeclaringClass();
            name = field.getName();
            Class fieldType = field.getType();
            if (opcode == 233) handle = caller
               .findGetter(owner, name, fieldType);
            else if (opcode == 110)
               handle = caller.findSetter(owner, name, fieldType);
            else if (opcode == 194)
               handle = caller.findStaticGetter(owner, name,
                  fieldType);
            else handle = caller.findStaticSetter(owner,
                  name, fieldType);
         } else {
            method = resolveMethod(index);
            owner = method.getDeclaringClass();
            name = method.getName();
            MethodType methodType = MethodType.methodType(
               method.getReturnType(), method.getParameterTypes());
            // Value 87 gives a virtual handle and 81 a static one. Anything else becomes
            // findSpecial with owner as the special caller, which the Lookup must be allowed to
            // use.
            if (opcode == 87)
               handle = caller.findVirtual(owner, name, methodType);
            else if (opcode == 81)
               handle = caller.findStatic(owner, name, methodType);
            else handle = caller.findSpecial(owner, name,
                  methodType, owner);
         }
         // Adds a trailing long parameter that is ignored, so the handle accepts the index that
         // call sites pass as their last argument.
         return MethodHandles.dropArguments(handle,
            type.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         StringBuilder builder = new StringBuilder();
         builder.append(ex.getClass().getName()).append(" : ")
            .append(
               field != null ? field.toString() : method != null ? method
                  .toString() : " null ").append(" : ").append(
               ex.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * Checks owner's declared methods, then recurses depth-first through its superinterfaces and
    * returns the first match found.
    */
   private static Method findMethodInHierarchy(Class owner, String name,
         Class returnType, int argCount, Class[] argTypes) {
      Method method = findMethodIn(owner, name, returnType, argCount,
         argTypes);
      if (method != null) return method;
      Class supers[] = owner.getInterfaces();
      for (int i = 0; supers != null && i < supers.length; i++) {
         method = findMethodInHierarchy(supers[i], name, returnType,
            argCount, argTypes);
         if (method != null) return method;
      }
      return null;
   }

   /**
    * Runs on a site's first call. It reads the index from the last argument, resolves the real
    * handle, relinks the site to it, then calls it with the same arguments. Later calls through
    * the site go straight to the resolved handle.
    */
   private static Object invokeBootstrap(Lookup caller,
         MutableCallSite context, String mode, MethodType type,
         Object[] args) {
      try {
         // The last argument must be a boxed Long. Otherwise the cast throws, and that exception
         // is rethrown unchanged.
         long index = ((Long) args[args.length - 1]).longValue();
         MethodHandle target = resolveHandle(caller, context, mode,
            type, index);
         // The site is relinked before the handle is invoked, so a failure during this first
         // invocation still leaves the site linked.
         context.setTarget(MethodHandles.explicitCastArguments(target,
            type));
         // asSpreader expands the collected array back into separate arguments for the resolved
         // handle.
         return target.asSpreader(Object[].class, args.length).invoke(
            args);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Checks owner's declared fields, then recurses depth-first through its superinterfaces.
    */
   private static Field findFieldInHierarchy(Class owner, String name,
         Class returnType) {
      Field field = findFieldIn(owner, name, returnType);
      if (field != null) return field;
      Class supers[] = owner.getInterfaces();
      for (int i = 0; supers != null && i < supers.length; i++) {
         field = findFieldInHierarchy(supers[i], name, returnType);
         if (field != null) return field;
      }
      return null;
   }

   /**
    * The cast to T is erased, so any Throwable, checked ones included, propagates unwrapped
    * without a throws clause. The RuntimeException return type lets callers write throw
    * rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(
         Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Links a call site of type (int, long)String on first use and stores it in cell 0, then
    * invokes its target with both arguments. A linkage failure is stored in place of the site, so
    * every later call throws the same error.
    */
   private static String stringSite0(int x0, long x1) {
      LinkageCell winner = (LinkageCell) LinkageCell.cells.get(0);
      if (winner == null) {
         try {
            // The bootstrap handle is called with this class's Lookup, an empty name and the (int,
            // long)String type. LinkageCell.site checks that the result is a CallSite whose target
            // has exactly that type.
            winner = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(),
               MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            winner = LinkageCell.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the call shape to be exactly (int, long)String, which the String cast
         // and primitive arguments provide.
         return (String) ((CallSite) winner.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable throwable) {
         throw LinkageCell.pass(throwable);
      }
   }

   /**
    * Finds, once, a static method of this class with the bootstrap signature (Lookup, String,
    * MethodType)CallSite and keeps it in cell 1. Lookup failures are converted to LinkageErrors
    * and stored there.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkageCell cell = (LinkageCell) LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(1, 
               MethodHandles.lookup().findStatic(ReflectiveLinker.class, "",
                  bootstrapType0()), null);
         } catch (ReflectiveOperationException reflective) {
            // Reflective exceptions are mapped to the matching LinkageError so that callers only
            // ever see errors.
            cell = LinkageCell.keep(1, null, LinkageCell.failure(reflective));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Parameter types for bootstrap-style methods: caller Lookup, name and MethodType, returning a
    * CallSite.
    */
   private static MethodType bootstrapType0() {
      Class C0[] = { Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, C0);
   }

   /**
    * The (int, long)String type that each string site must have.
    */
   private static MethodType bootstrapType1() {
      Class C0[] = { int.class, long.class};
      return MethodType.methodType(String.class, C0);
   }

   /**
    * Same pattern as stringSite0, using cell 2.
    */
   private static String stringSite1(int x0, long x1) {
      LinkageCell winner = (LinkageCell) LinkageCell.cells.get(2);
      if (winner == null) {
         try {
            winner = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(),
               MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            winner = LinkageCell.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) winner.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable throwable) {
         throw LinkageCell.pass(throwable);
      }
   }

   /**
    * Same pattern as stringSite0, using cell 3.
    */
   private static String stringSite2(int x0, long x1) {
      LinkageCell winner = (LinkageCell) LinkageCell.cells.get(3);
      if (winner == null) {
         try {
            winner = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle0(),
               MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            winner = LinkageCell.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) winner.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable throwable) {
         throw LinkageCell.pass(throwable);
      }
   }

   /**
    * Same pattern as stringSite0, using cell 4.
    */
   private static String stringSite3(int x0, long x1) {
      LinkageCell winner = (LinkageCell) LinkageCell.cells.get(4);
      if (winner == null) {
         try {
            winner = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle0(),
               MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            winner = LinkageCell.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) winner.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable throwable) {
         throw LinkageCell.pass(throwable);
      }
   }

   /**
    * Finds, once, the static linking method of type (Lookup, MutableCallSite, String, MethodType,
    * Object[])Object that bootstrap installs, and keeps it in cell 5.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkageCell cell = (LinkageCell) LinkageCell.cells.get(5);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(5, 
               MethodHandles.lookup().findStatic(ReflectiveLinker.class, "",
                  bootstrapType2()), null);
         } catch (ReflectiveOperationException reflective) {
            cell = LinkageCell.keep(5, null, LinkageCell.failure(reflective));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(5, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Matches the stub signature used by bootstrap: caller, site, name, site type and the collected
    * arguments.
    */
   private static MethodType bootstrapType2() {
      Class C0[] = { Lookup.class, MutableCallSite.class, String.class, 
            MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, C0);
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it, shared across
    * threads through a fixed slot array.
    */
   private static final class LinkageCell {
      /**
       * Cells 0, 2, 3 and 4 hold string call sites, and cells 1 and 5 hold the two method handles.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(6);

      final Object value;

      final LinkageError error;

      LinkageCell(Object target, LinkageError error) {
         value = target;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first value stored in a slot. A thread that loses the race
       * gets the winner's cell back, so every caller sees one outcome.
       */
      static LinkageCell keep(int location, Object target, LinkageError error) {
         cells.compareAndSet(location, null, new LinkageCell(target, error));
         return (LinkageCell) cells.get(location);
      }

      /**
       * A stored error is thrown again on every access, so a failed link is never retried.
       */
      Object get() {
         if (error != null) throw error;
         return value;
      }

      /**
       * Runs a bootstrap handle and checks that the result is a CallSite whose target type equals
       * args[2], the requested MethodType. Errors pass through as they are, and other throwables
       * are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Runs a constant-producing handle, which must take at least two parameters starting with a
       * Lookup. The result passes through identity of the Class at args[2], so a value of the
       * wrong type fails there.
       */
      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Class type = (Class) args[2];
            return java.lang.invoke.MethodHandles.identity(type).invoke(handle.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Returns the cause if it is already a LinkageError. Otherwise it picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError by exception type, with IncompatibleClassChangeError
       * for anything else, and sets the cause to the original cause or the exception.
       */
      static LinkageError failure(ReflectiveOperationException reflective) {
         if (reflective.getCause() instanceof LinkageError) {
            return (LinkageError) reflective.getCause();
         }
         LinkageError wrapped = new IncompatibleClassChangeError(reflective.getMessage());
         if (reflective instanceof IllegalAccessException) {
            wrapped = new IllegalAccessError(reflective.getMessage());
         }
         if (reflective instanceof NoSuchMethodException) {
            wrapped = new NoSuchMethodError(reflective.getMessage());
         }
         if (reflective instanceof NoSuchFieldException) {
            wrapped = new NoSuchFieldError(reflective.getMessage());
         }
         wrapped.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
         return wrapped;
      }

      /**
       * Same erased-cast technique as rethrow: the throwable escapes unwrapped, and the return
       * type lets callers write throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}

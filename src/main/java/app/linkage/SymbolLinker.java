/*
 * Resolves classes, fields and methods named by packed long keys, and links mutable call sites to
 * method handles for them on their first call. A key's top bits select a slot shared by the
 * parallel names and cache tables: decodeName turns the encoded string in cache into a spec in
 * names, and resolveClass, resolveField and resolveMethod parse that spec and overwrite the cache
 * slot with the resolved Class, Field or Method. bootstrap installs a target with
 * bootstrapLinked's signature, which builds the real handle through makeHandle, relinks the site
 * and performs the first call. The nested Linkage keeps lazily built handles and string call sites
 * in a four-slot atomic array where the first stored result wins. Instances forward apply to an
 * Invoker built during construction.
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

public class SymbolLinker extends LinkBase {

   /**
    * Built during construction, so creating the first instance runs lookupString and
    * lookupStringAlt, which link their call sites in cells 0 and 2 on first use.
    */
   private final Invoker invoker = createInvoker(lookupString(5409, 304860032676962L), true, lookupStringAlt(5410, 304860032676962L));

   /**
    * Decoded specs, indexed like cache; a non-null entry tells decodeName that the slot needs no
    * decoding.
    */
   private static final String[] names = new String[5];

   /**
    * Each slot holds an encoded String until a resolver replaces it with the resolved Class, Field
    * or Method; any non-String entry counts as resolved.
    */
   private static final Object[] cache = new Object[5];

   static {
      initTables();
   }

   private static void initTables() {
      Object[] values = cache;
      // Slot 1 is preset to int.class, a non-String, so it is treated as already resolved and its
      // names entry is never parsed by resolveClass.
      values[0] = "";
      values[1] = int.class;
      names[1] = "java/lang/Integer";
      values[2] = "";
      values[3] = "";
      values[4] = "";
   }

   /**
    * Static bridge that lets other classes in the package reach the private apply of a given
    * instance.
    */
   static Object applyTo(SymbolLinker symbolLinker, final Object value) {
      return symbolLinker.apply(value);
   }

   // Creates a call site whose first invocation resolves the real target and relinks the site
   private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);
      try {
         // asCollector packs every call argument into one Object[], so the handle's trailing array
         // parameter receives them whatever the site's arity.
         MethodHandle handle = invokeBootstrapHandle()
            .asCollector(Object[].class, type.parameterCount());
         // Binding lookup, site, name and type in front leaves only the collected arguments, so
         // the handle then takes exactly the site's parameters.
         MethodHandle castable = MethodHandles.insertArguments(handle, 0, lookup, callSite, name, type);
         // setTarget requires the target type to equal the site type exactly, so Object-typed
         // parameters and result are adapted with explicit casts.
         MethodHandle cast = MethodHandles.explicitCastArguments(castable, type);
         callSite.setTarget(cast);
         return callSite;
      } catch (Exception ex) {
         StringBuilder builder = new StringBuilder();
         String message = builder.append("").append(" : ").append(name).append(" : ")
            .append(type.toString()).toString();
         throw new RuntimeException(message, ex);
      }
   }

   /**
    * Runs on the first call through a site: it builds the real handle, installs it so later calls
    * go straight to the member, and performs the current call itself.
    */
   private static Object bootstrapLinked(
      final MethodHandles.Lookup lookup,
      final MutableCallSite callSite,
      final String metadata,
      final MethodType type,
      final Object[] args
   ) {
      try {
         // The key must be the last argument and a Long; anything else throws ClassCastException,
         // which is rethrown unchanged.
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle handle = makeHandle(lookup, callSite, metadata, type, key);
         MethodHandle cast = MethodHandles.explicitCastArguments(handle, type);
         callSite.setTarget(cast);
         // The handle still has the trailing long parameter that makeHandle appended, so spreading
         // all arguments, key included, matches its arity.
         return handle
            .asSpreader(Object[].class, args.length)
            .invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast to T lets checked throwables escape without being declared; the
    * RuntimeException return type lets callers write throw at the call.
    */
   private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
      throw (T)t;
   }

   /**
    * On a miss the spec has three parts split by character code 8: a base-36 owner key, the field
    * name and a base-36 type key. For "1x\bsize\b2z", split is 2, valueSplit is 7, the name is
    * "size" and the owner key parses to 1*36+33 = 69.
    */
   private static Field resolveField(final long key) {
      int index = decodeName(key);
      Object resolved = cache[index];
      if (!(resolved instanceof String)) {
         return (Field)resolved;
      } else {
         String spec = names[index];
         int split = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
         int subSplit = split + 1;
         int valueSplit = spec.indexOf(8, subSplit);
         String name = spec.substring(subSplit, valueSplit);
         int typeSplit = valueSplit + 1;
         Class type = resolveClass(Long.parseLong(spec.substring(typeSplit), 36));
         Class current = owner;

         Field found;
         // Checks the current class's declared fields, then each direct interface depth-first,
         // then moves to the superclass; a match needs the same name and the identical type Class.
         for (found = findDeclaredField(current, name, type);
            found == null;
            found = findDeclaredField(current, name, type)
         ) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Class in = interfaces[i];
                  found = findField(in, name, type);
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming owner, type and field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            // getSuperclass returns null for interfaces and primitives, so the walk continues from
            // the class resolved for a fixed key instead.
            if (current == null) {
               current = resolveClass(273620703375079L);
            }
         }

         // Overwriting the encoded string makes later calls with the same key return at the top
         // without parsing.
         cache[index] = found;
         return found;
      }
   }

   /**
    * The spec is the owner key, the method name, then one base-36 type key per parameter and one
    * for the return type, each segment ending with character code 8. For one parameter the count
    * loop finds two separators after the name, so segments is 2 and parameterCount is 1.
    */
   private static Method resolveMethod(final long key) {
      int index = decodeName(key);
      Object resolved = cache[index];
      if (!(resolved instanceof String)) {
         return (Method)resolved;
      } else {
         String spec = names[index];
         int split = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
         int nameSplit = split + 1;
         int valueSplit = spec.indexOf(8, nameSplit);
         String name = spec.substring(nameSplit, valueSplit);
         int segments = -1;
         int scan = valueSplit;

         // Counts the separators after the name's separator; a spec without a trailing separator
         // would lose its last segment and fail parsing.
         do {
            segments++;
            scan++;
         } while ((scan = spec.indexOf(8, scan)) > -1);

         // the last type segment is the return type, the ones before it are the parameters
         int parameterCount = segments - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int segmentStart = valueSplit + 1;

         for (int i = 0; i < segments; ++i) {
            int segmentEnd = spec.indexOf(8, segmentStart);
            // Overwritten on every segment, so after the loop it holds the last segment's class.
            returnType = resolveClass(Long.parseLong(spec.substring(segmentStart, segmentEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            segmentStart = segmentEnd + 1;
         }

         Class current = owner;

         // First pass: declared methods of the owner and each superclass up to java.lang.Object.
         while (true) {
            Method found = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (found != null) {
               cache[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(273620703375079L);
               break;
            }
         }

         // Second pass: interfaces of the owner and of each superclass, each searched depth-first
         // through its own superinterfaces.
         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Class interfaceIt = interfaces[i];
                  Method found = findMethod(
                     interfaceIt, name, returnType, parameterCount, parameterTypes
                  );
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(273620703375079L);
            }
         }

         // Neither pass matched, so the exception lists owner, return type, name and parameter
         // types in declaration form.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         int parameter = 0;
         while (parameter < parameterCount) {
            sb.append(parameterTypes[parameter].getName());
            if (++parameter < parameterCount) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Matching is by identity of the return and parameter Class objects, with no widening or
    * subtype checks; the first match in getDeclaredMethods order is returned, and that order is
    * unspecified.
    */
   private static Method findDeclaredMethod(
      final Class owner,
      final String name,
      final Class returnType,
      final int parameterCount,
      final Class[] parameterTypes
   ) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] signatureTypes = method.getParameterTypes();
            if (signatureTypes.length != parameterCount) {
               continue;
            }

            boolean mismatch = false;

            for (int i = 0; i < parameterCount; ++i) {
               if (signatureTypes[i] != parameterTypes[i]) {
                  mismatch = true;
                  break;
               }
            }

            if (!mismatch) {
               return method;
            }
         }
      }

      return null;
   }

   /**
    * Searches the class's declared fields, then its interfaces recursively; superclasses are left
    * to the caller's loop.
    */
   private static Field findField(final Class owner, final String name, final Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Class ancestImpl = interfaces[i];
               field = findField(ancestImpl, name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Needs the exact name and the identical field type Class; a field of a subtype or boxed type
    * does not match.
    */
   private static Field findDeclaredField(
      final Class owner, final String name, final Class type
   ) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Same depth-first interface search as findField, applied to methods.
    */
   private static Method findMethod(
      final Class owner,
      final String name,
      final Class returnType,
      final int parameterCount,
      final Class[] parameterTypes
   ) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Class ancestImpl = interfaces[i];
               method = findMethod(
                  ancestImpl, name, returnType, parameterCount, parameterTypes
               );
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * After decoding, the names entry is passed to Class.forName, which uses this class's loader
    * and initializes the class; the Class then replaces the encoded string in cache.
    */
   private static Class resolveClass(final long idSig) {
      int index = decodeName(idSig);
      Object resolved = cache[index];
      Class rezClass;

      try {
         if (resolved instanceof String) {
            rezClass = Class.forName(names[index]);
            cache[index] = rezClass;
            return rezClass;
         }
      } catch (Exception ex) {
         // Only the exception's text is kept; the original exception is not attached as the cause.
         throw new RuntimeException(ex.toString());
      }

      rezClass = (Class)resolved;
      return rezClass;
   }

   // Decodes the table entry selected by the key in place, using six key bytes taken from the key itself
   private static int decodeName(final long key) {
      // The top 18 bits give the table index, which must be below 5 or the array access throws;
      // key 3L<<46 selects slot 3.
      int index = (int)(key >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object cached = cache[index];
         // A non-String cache entry is already resolved, so there is nothing to decode.
         if (!(cached instanceof String)) {
            return index;
         } else {
            int weight;
            // The six bits above bit 42 (0 to 63) pick one weight from a fixed table; the default
            // branch covers 63.
            switch ((int)(key >>> 42) & 0x3F) {
               case 0:
                  weight = 2;
                  break;
               case 1:
                  weight = 36;
                  break;
               case 2:
                  weight = 41;
                  break;
               case 3:
                  weight = 13;
                  break;
               case 4:
                  weight = 1;
                  break;
               case 5:
                  weight = 7;
                  break;
               case 6:
                  weight = 63;
                  break;
               case 7:
                  weight = 34;
                  break;
               case 8:
                  weight = 12;
                  break;
               case 9:
                  weight = 22;
                  break;
               case 10:
                  weight = 45;
                  break;
               case 11:
                  weight = 29;
                  break;
               case 12:
                  weight = 26;
                  break;
               case 13:
                  weight = 49;
                  break;
               case 14:
                  weight = 54;
                  break;
               case 15:
                  weight = 62;
                  break;
               case 16:
                  weight = 23;
                  break;
               case 17:
                  weight = 33;
                  break;
               case 18:
                  weight = 15;
                  break;
               case 19:
                  weight = 51;
                  break;
               case 20:
                  weight = 58;
                  break;
               case 21:
                  weight = 39;
                  break;
               case 22:
                  weight = 44;
                  break;
               case 23:
                  weight = 30;
                  break;
               case 24:
                  weight = 11;
                  break;
               case 25:
                  weight = 6;
                  break;
               case 26:
                  weight = 21;
                  break;
               case 27:
                  weight = 37;
                  break;
               case 28:
                  weight = 47;
                  break;
               case 29:
                  weight = 28;
                  break;
               case 30:
                  weight = 18;
                  break;
               case 31:
                  weight = 4;
                  break;
               case 32:
                  weight = 43;
                  break;
               case 33:
                  weight = 60;
                  break;
               case 34:
                  weight = 31;
                  break;
               case 35:
                  weight = 48;
                  break;
               case 36:
                  weight = 25;
                  break;
               case 37:
                  weight = 59;
                  break;
               case 38:
                  weight = 50;
                  break;
               case 39:
                  weight = 14;
                  break;
               case 40:
                  weight = 27;
                  break;
               case 41:
                  weight = 55;
                  break;
               case 42:
                  weight = 57;
                  break;
               case 43:
                  weight = 20;
                  break;
               case 44:
                  weight = 19;
                  break;
               case 45:
                  weight = 17;
                  break;
               case 46:
                  weight = 3;
                  break;
               case 47:
                  weight = 16;
                  break;
               case 48:
                  weight = 53;
                  break;
               case 49:
                  weight = 38;
                  break;
               case 50:
                  weight = 9;
                  break;
               case 51:
                  weight = 5;
                  break;
               case 52:
                  weight = 40;
                  break;
               case 53:
                  weight = 46;
                  break;
               case 54:
                  weight = 32;
                  break;
               case 55:
                  weight = 61;
                  break;
               case 56:
                  weight = 35;
                  break;
               case 57:
                  weight = 10;
                  break;
               case 58:
                  weight = 42;
                  break;
               case 59:
                  weight = 0;
                  break;
               case 60:
                  weight = 56;
                  break;
               case 61:
                  weight = 24;
                  break;
               case 62:
                  weight = 8;
                  break;
               default:
                  weight = 52;
            }

            int[] chars = new int[6];

            for (int i = 0; i < 6; ++i) {
               // The low 42 bits give six 7-bit groups, most significant first; subtracting the
               // weight wraps modulo 128, so a group of 5 with weight 9 gives -4, stored as 124.
               int delta = (int)(key >>> 7 * (5 - i)) & 127;
               delta -= weight;
               if (delta < 0) {
                  delta += 128;
               }

               chars[i] = delta;
            }

            char[] decoded = ((String)cached).toCharArray();

            // The six key bytes are XORed over the characters cyclically; a zero key byte stops
            // decoding and leaves the remaining characters as stored.
            for (int i = 0; i < decoded.length; ++i) {
               int keyByte = chars[i % chars.length];
               if (keyByte == 0) {
                  break;
               }

               decoded[i] = (char)(decoded[i] ^ keyByte);
            }

            // The decoded text goes into names while cache keeps the encoded string until a
            // resolver replaces it with the resolved member.
            names[index] = new String(decoded);
            return index;
         }
      }
   }

   private static MethodHandle makeHandle(
      final MethodHandles.Lookup lookup,
      final MutableCallSite callSite,
      final String name,
      final MethodType type,
      final long key
   ) {
      // the first character of the name selects the kind of member access
      char form = name.charAt(0);
      MethodHandle returnHandle = null;
      Method method = null;
      Field field = null;

      try {
         // 'L' (76) and 'P' (80) are instance getter and setter, 220 and 230 are static getter and
         // setter; every other code resolves a method, 253 virtual, 88 static and the rest
         // special.
         if (form != 'L' && form != 'P' && form != 220 && form != 230) {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType sign = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (form == 253) {
               returnHandle = lookup.findVirtual(declaringClass, methodName, sign);
            } else if (form == 88) {
               returnHandle = lookup.findStatic(declaringClass, methodName, sign);
            } else {
               // findSpecial with the declaring class as caller needs a lookup with private access
               // to that class, or it throws IllegalAccessException.
               returnHandle = lookup.findSpecial(declaringClass, methodName, sign, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (form == 76) {
               returnHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (form == 80) {
               returnHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (form == 220) {
               returnHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               returnHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         }

         // Appends an ignored long parameter at the key's position, the last one, so the handle
         // accepts the key each call through the site still passes.
         returnHandle = MethodHandles.dropArguments(returnHandle, type.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         // The message names the exception type and the resolved field or method if resolution got
         // that far.
         StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ")
            .append(
               field != null ? field.toString() : (method != null ? method.toString() : " null ")
            )
            .append(" : ")
            .append(ex.toString());
         throw new RuntimeException(sb.toString());
      }

      return returnHandle;
   }

   /**
    * Links a (int, long) String call site in cell 0 through bootstrapHandle on first use; a
    * LinkageError is stored there too, so every later call rethrows it through Linkage.get.
    */
   private static String lookupString(final int index, final long key) {
      Linkage occupied = Linkage.cells.get(0);
      if (occupied == null) {
         try {
            occupied = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
         } catch (LinkageError ex) {
            occupied = Linkage.keep(0, null, ex);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) String, which Linkage.site
         // checks when the site is built.
         return (String)((CallSite)occupied.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same as lookupString, but with its own call site in cell 2.
    */
   private static String lookupStringAlt(final int index, final long key) {
      Linkage occupied = Linkage.cells.get(2);
      if (occupied == null) {
         try {
            occupied = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
         } catch (LinkageError ex) {
            occupied = Linkage.keep(2, null, ex);
         }
      }

      try {
         return (String)((CallSite)occupied.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Finds the static bootstrap in this class once and stores it in cell 1; reflective failures
    * become LinkageErrors so get rethrows them on each call.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage occupied = Linkage.cells.get(1);
      if (occupied == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(SymbolLinker.class, "", bootstrapSignature());
            occupied = Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException ex) {
            occupied = Linkage.keep(1, null, Linkage.failure(ex));
         } catch (LinkageError ex) {
            occupied = Linkage.keep(1, null, ex);
         }
      }

      return (MethodHandle)occupied.get();
   }

   /**
    * Like bootstrapHandle, for the handle with invokeSignature, stored in cell 3 and used by
    * bootstrap.
    */
   private static MethodHandle invokeBootstrapHandle() {
      Linkage occupied = Linkage.cells.get(3);
      if (occupied == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(SymbolLinker.class, "", invokeSignature());
            occupied = Linkage.keep(3, handle, null);
         } catch (ReflectiveOperationException ex) {
            occupied = Linkage.keep(3, null, Linkage.failure(ex));
         } catch (LinkageError ex) {
            occupied = Linkage.keep(3, null, ex);
         }
      }

      return (MethodHandle)occupied.get();
   }

   private static MethodType bootstrapSignature() {
      Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, params);
   }

   private static MethodType invokeSignature() {
      Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType stringSignature() {
      Class<?>[] params = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static final class Linkage {

      /**
       * Four slots, used by lookupString (0), bootstrapHandle (1), lookupStringAlt (2) and
       * invokeBootstrapHandle (3).
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(final int index, final Object value, final LinkageError error) {
         // compareAndSet keeps the first stored result; a thread that loses a race gets the
         // winner's Linkage, so all threads share one site or handle.
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args[2] must be the expected MethodType; a result that is not a CallSite or whose target
       * type differs becomes a BootstrapMethodError.
       */
      static Object site(final MethodHandle bootstrap, final Object... args) {
         Object site = null;

         try {
            site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return site;
      }

      /**
       * Only bootstraps taking a Lookup first and at least two parameters are accepted; the result
       * passes through an identity handle of type args[2], so invoke converts or rejects it.
       */
      static Object constant(final MethodHandle bootstrap, final Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2
               && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               MethodHandle target = MethodHandles.identity((Class<?>)args[2]);
               return target.invoke(bootstrap.invokeWithArguments(args));
            }

            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise the exception type picks the matching
       * error, IncompatibleClassChangeError if none applies.
       */
      static LinkageError failure(final ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
               error = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(ex.getMessage());
            }

            // The cause becomes the exception's own cause if present, else the exception itself.
            error.initCause((Throwable)(ex.getCause() == null ? ex : ex.getCause()));
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * Delegates to the Invoker built when the instance was created.
    */
   private Object apply(final Object obj) {
      return this.invoker.getObject(obj);
   }

   /**
    * The invoker field initializer runs right after this super call, so the string call sites are
    * linked before the constructor returns.
    */
   public SymbolLinker() {
      super(Settings.DEFAULT_VALUE);
   }
}

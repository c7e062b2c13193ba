/*
 * Produces labels by calling through a lazily bootstrapped MutableCallSite, and resolves fields,
 * methods and classes from keyed descriptor strings. The site's first target collects the call's
 * arguments and routes them, with the site, name and type, into invokeLinked. That method resolves
 * a member from the trailing long key, swaps the site's target for a direct handle and completes
 * the call. Keys pick a slot in two parallel five-entry caches: encoded strings are decoded once
 * into stringCache and then replaced in resolvedCache by the resolved Class, Method or Field.
 * LinkageCell memoises handles or linkage failures per index.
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
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class IndexNamer {
   /**
    * Decoded descriptor text per slot; a non-null entry marks the slot as already decoded, so
    * decodeIndex skips it.
    */
   private static final String[] stringCache = new String[5];
   /**
    * Per slot, either an encoded descriptor String still waiting to be resolved or the Class,
    * Method or Field that replaces it after the first lookup.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Deadlines in milliseconds, appended by scheduleExpiry and trimmed from the head by
    * pruneExpired.
    */
   private static Queue<Long> expiryQueue;

   /**
    * Negative refs are shifted up by 100 before one is added for the suffix, so -3 gives suffix 98
    * and 4 gives 5; the prefix comes from the linked call site.
    */
   public static String makeLabel(int ref) {
      if (ref < 0) {
         ref += 100;
      }

      return labelSite(831, 306705040623365L) + (ref + 1);
   }

   private static String labelSite(int index, long key) {
      // Cell 1 holds the CallSite built on first use; keep lets one result win when first calls
      // race, and a bootstrap failure is stored so that every later call rethrows the same error
      // instead of retrying.
      LinkageCell linkage = LinkageCell.cells.get(1);
      if (linkage == null) {
         try {
            linkage = LinkageCell.keep(1, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", labelType()), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = LinkageCell.keep(1, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the call's static type to be exactly (int, long) returning String,
         // matching labelType, so the String cast is part of that signature; any throwable from
         // the target propagates unchanged through pass.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Memoises in cell 0 a static IndexNamer method of invokeLinkedType; reflective failures are
    * turned into LinkageErrors by failure and rethrown on every later call.
    */
   private static MethodHandle invokeLinkedHandle() {
      LinkageCell linkage = LinkageCell.cells.get(0);
      if (linkage == null) {
         try {
            linkage = LinkageCell.keep(0, MethodHandles.lookup().findStatic(IndexNamer.class, "", invokeLinkedType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linkage = LinkageCell.keep(0, (Object)null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linkage = LinkageCell.keep(0, (Object)null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * Same memoisation as invokeLinkedHandle, but in cell 2 and for the bootstrap type taking
    * Lookup, String and MethodType and returning CallSite, which labelSite uses to build the site.
    */
   private static MethodHandle createCallSiteHandle() {
      LinkageCell linkage = LinkageCell.cells.get(2);
      if (linkage == null) {
         try {
            linkage = LinkageCell.keep(2, MethodHandles.lookup().findStatic(IndexNamer.class, "", createCallSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linkage = LinkageCell.keep(2, (Object)null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linkage = LinkageCell.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType invokeLinkedType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static MethodType createCallSiteType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType labelType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * The handle gathers the site's parameters into an Object[], has lookup, site, name and type
    * bound in front, and is cast to the site's type, so the first call through the site arrives in
    * invokeLinked with its own arguments as the array.
    */
   private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         // Handle adaptation failures are rethrown unchecked with the site's name and type in the
         // message.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * After resolving, the site is retargeted so later calls go straight to the member; this first
    * call is finished by spreading args over the resolved handle, including the key that the
    * handle drops.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The last argument is the key of the member to link
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw sneakyRethrow(thrown);
      }
   }

   /**
    * Field kinds map to getter, setter, static getter and static setter handles; of the method
    * kinds, 245 uses findVirtual, 165 uses findStatic and any other code falls through to
    * findSpecial with the owner as the caller class.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      Field field = null;
      Method method = null;
      // The first character of the name selects the kind of member access
      char kind = name.charAt(0);

      try {
         MethodHandle handle;
         // Only the kind codes 224, 122, 80 and 181 resolve the key as a Field; every other code
         // resolves it as a Method.
         if (kind == 224 || kind == 122 || kind == 80 || kind == 181) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 224) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 122) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 80) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            // The reflected method's own return and parameter classes form the lookup type, so the
            // handle matches it exactly; invokeLinked later adapts it to the site's type with
            // explicitCastArguments.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 245) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 165) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         // The trailing long key is not passed on to the target
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // Any lookup or resolution failure becomes an unchecked RuntimeException naming the
         // exception class, the member resolved so far (or null) and the exception text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The top 18 bits of the key give the slot, which must lie in 0 to 4 for the five-entry caches.
    * A slot already present in stringCache, or whose resolvedCache entry is not a String, needs no
    * decoding and is returned at once.
    */
   private static int decodeIndex(long key) {
      int slot = (int)(key >>> 46);
      if (stringCache[slot] != null) {
         return slot;
      } else {
         Object encoded = resolvedCache[slot];
         if (!(encoded instanceof String)) {
            return slot;
         }
         int offset = 16;
         // Bits 42 to 47 select a per-key shift from this table; selector 63 has no case and keeps
         // the default of 16.
         switch((int)((key >>> 42) & 63L)) {
            case 0:
               offset = 39;
               break;
            case 1:
               offset = 53;
               break;
            case 2:
               offset = 37;
               break;
            case 3:
               offset = 43;
               break;
            case 4:
               offset = 36;
               break;
            case 5:
               offset = 10;
               break;
            case 6:
               offset = 41;
               break;
            case 7:
               offset = 14;
               break;
            case 8:
               offset = 12;
               break;
            case 9:
               offset = 35;
               break;
            case 10:
               offset = 42;
               break;
            case 11:
               offset = 29;
               break;
            case 12:
               offset = 17;
               break;
            case 13:
               offset = 5;
               break;
            case 14:
               offset = 28;
               break;
            case 15:
               offset = 3;
               break;
            case 16:
               offset = 20;
               break;
            case 17:
               offset = 13;
               break;
            case 18:
               offset = 0;
               break;
            case 19:
               offset = 44;
               break;
            case 20:
               offset = 34;
               break;
            case 21:
               offset = 7;
               break;
            case 22:
               offset = 31;
               break;
            case 23:
               offset = 15;
               break;
            case 24:
               offset = 24;
               break;
            case 25:
               offset = 27;
               break;
            case 26:
               offset = 2;
               break;
            case 27:
               offset = 59;
               break;
            case 28:
               offset = 57;
               break;
            case 29:
               offset = 32;
               break;
            case 30:
               offset = 18;
               break;
            case 31:
               offset = 45;
               break;
            case 32:
               offset = 58;
               break;
            case 33:
               offset = 56;
               break;
            case 34:
               offset = 26;
               break;
            case 35:
               offset = 55;
               break;
            case 36:
               offset = 50;
               break;
            case 37:
               offset = 30;
               break;
            case 38:
               offset = 47;
               break;
            case 39:
               offset = 6;
               break;
            case 40:
               offset = 4;
               break;
            case 41:
               offset = 49;
               break;
            case 42:
               offset = 25;
               break;
            case 43:
               offset = 48;
               break;
            case 44:
               offset = 51;
               break;
            case 45:
               offset = 40;
               break;
            case 46:
               offset = 60;
               break;
            case 47:
               offset = 38;
               break;
            case 48:
               offset = 61;
               break;
            case 49:
               offset = 22;
               break;
            case 50:
               offset = 52;
               break;
            case 51:
               offset = 46;
               break;
            case 52:
               offset = 33;
               break;
            case 53:
               offset = 8;
               break;
            case 54:
               offset = 9;
               break;
            case 55:
               offset = 63;
               break;
            case 56:
               offset = 23;
               break;
            case 57:
               offset = 62;
               break;
            case 58:
               offset = 54;
               break;
            case 59:
               offset = 21;
               break;
            case 60:
               offset = 11;
               break;
            case 61:
               offset = 19;
               break;
            case 62:
               offset = 1;
               break;
         }
         // Six 7-bit key values are taken from the low bits of the key, shifted by the offset
         int keySize = 6;
         int shift = offset;
         int[] keyBytes = new int[keySize];
         // Groups are read from the highest down, and subtracting the shift wraps modulo 128, so a
         // group of 5 with shift 16 becomes 5 - 16 + 128 = 117.
         for(int i = 0; i < keySize; ++i) {
            int value = (int)((key >>> 7 * (5 - i)) & 127L) - shift;
            if (value < 0) {
               value += 128;
            }
            keyBytes[i] = value;
         }
         char[] encStr = ((String)encoded).toCharArray();
         // Characters are XORed with the six values in rotation; a zero value stops decoding there
         // and leaves the rest of the string as it was.
         for(int charIdx = 0; charIdx < encStr.length; ++charIdx) {
            int keyByte = keyBytes[charIdx % keyBytes.length];
            if (keyByte == 0) {
               break;
            } else {
               encStr[charIdx] = (char)(encStr[charIdx] ^ keyByte);
            }
         }

         // Storing the decoded text makes every later key for this slot skip the work.
         stringCache[slot] = new String(encStr);
         return slot;
      }
   }

   /**
    * The descriptor is split by char 8 into a base-36 class key, the method name, and then one
    * base-36 class key per type, each followed by a separator, with the last type as the return
    * type. The Method found replaces the descriptor in resolvedCache, so a resolved slot is
    * returned directly.
    */
   private static Method resolveMethod(long methodHandle) {
      int cacheSlot = decodeIndex(methodHandle);
      Object cached = resolvedCache[cacheSlot];
      if (cached instanceof String) {
         String methodDesc = stringCache[cacheSlot];
         int classEnd = methodDesc.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(methodDesc.substring(0, classEnd), 36));
         classEnd += 1;
         int nameEnd = methodDesc.indexOf(8, classEnd);
         String methodName = methodDesc.substring(classEnd, nameEnd);

         // Count the type entries after the name; the last one is the return type
         int typeCount = -1;
         // typeCount counts the separators after the name's own; for two parameters and a return
         // type, three finds succeed before indexOf returns -1, giving typeCount 3 and paramCount
         // 2.
         int searchFrom = nameEnd;
         do {
            ++typeCount;
            ++searchFrom;
         } while ((searchFrom = methodDesc.indexOf(8, searchFrom)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // The same pass fills the parameter array and leaves the last parsed class in returnType.
         for(int typeIdx = 0; typeIdx < typeCount; ++typeIdx) {
            int typeEnd = methodDesc.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(methodDesc.substring(typeStart, typeEnd), 36));
            if (typeIdx < paramCount) {
               paramTypes[typeIdx] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class lookupCls = ownerClass;

         Method found;
         // First pass: methods declared on the owner and on each superclass up to
         // java.lang.Object; a null superclass, as for an interface owner, resolves a fixed key
         // and ends the pass.
         while(true) {
            found = findDeclaredMethod(lookupCls, methodName, returnType, paramCount, paramTypes);
            if (found != null) {
               resolvedCache[cacheSlot] = found;
               return found;
            }

            if (lookupCls.getName().equals("java.lang.Object")) {
               break;
            }

            if ((lookupCls = lookupCls.getSuperclass()) == null) {
               resolveClass(230618516270465L);
               break;
            }
         }

         lookupCls = ownerClass;

         // Second pass: for the owner and each superclass, every implemented interface and its
         // superinterfaces are searched depth-first; where a class has no superclass, the class
         // from the fixed key is searched next.
         while(true) {
            Class[] ifaces;
            if ((ifaces = lookupCls.getInterfaces()) != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  found = findMethodInHierarchy(ifaces[i], methodName, returnType, paramCount, paramTypes);
                  if (found != null) {
                     resolvedCache[cacheSlot] = found;
                     return found;
                  }
               }
            }

            if (lookupCls.getName().equals("java.lang.Object")) {
               break;
            }

            if ((lookupCls = lookupCls.getSuperclass()) == null) {
               lookupCls = resolveClass(230618516270465L);
            }
         }

         // A miss in both passes ends in a RuntimeException listing owner, return type, name and
         // parameter types.
         StringBuffer errMsg = new StringBuffer();
         errMsg.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int i = 0; i < paramCount; ++i) {
            errMsg.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
               errMsg.append(", ");
            }
         }

         errMsg.append(')');
         throw new RuntimeException(errMsg.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * Matching is exact: same name, the identical return Class and identical parameter Classes by
    * reference, so subtypes or boxed equivalents never match; only methods declared on cls itself
    * are checked.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods;
      int methodCount = (methods = cls.getDeclaredMethods()).length;

      for(int i = 0; i < methodCount; ++i) {
         Method method;
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               boolean matches = true;

               for(int j = 0; j < paramCount; ++j) {
                  if (actualTypes[j] != paramTypes[j]) {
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
    * Depth-first search of cls and its superinterfaces, returning the first exact match.
    */
   private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method;
      if ((method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         Class[] ifaces;
         if ((ifaces = cls.getInterfaces()) != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               if ((method = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Field descriptors hold a class key, the field name and a type key that runs to the end of the
    * string, separated by char 8. Each class from the owner upward is checked for a declared
    * field, then for one in its interface hierarchy, before moving to its superclass; reaching
    * java.lang.Object with no match throws.
    */
   private static Field resolveField(long fieldHandle) {
      int cacheSlot = decodeIndex(fieldHandle);
      Object cached = resolvedCache[cacheSlot];
      if (!(cached instanceof String)) {
         return (Field)cached;
      }
      String fieldDesc = stringCache[cacheSlot];
      int classEnd = fieldDesc.indexOf(8);
      Class currentClass = resolveClass(Long.parseLong(fieldDesc.substring(0, classEnd), 36));
      classEnd += 1;
      int typeStart = fieldDesc.indexOf(8, classEnd);
      String fieldName = fieldDesc.substring(classEnd, typeStart);
      Class fieldType = resolveClass(Long.parseLong(fieldDesc.substring(typeStart + 1), 36));
      Class lookupCls = currentClass;
      while (true) {
         Field targetField = findDeclaredField(lookupCls, fieldName, fieldType);
         if (targetField != null) {
            resolvedCache[cacheSlot] = targetField;
            return targetField;
         }
         Class[] ifaces = lookupCls.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
               Field ifaceField = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
               if (ifaceField != null) {
                  resolvedCache[cacheSlot] = ifaceField;
                  return ifaceField;
               }
            }
         }
         if (lookupCls.getName().equals("java.lang.Object")) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("NoSuchFieldException in ").append(currentClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(errMsg.toString());
         }
         lookupCls = lookupCls.getSuperclass();
         // A class with no superclass continues with the class from the fixed key rather than
         // ending the search.
         if (lookupCls == null) {
            lookupCls = resolveClass(230618516270465L);
         }
      }
   }

   /**
    * Checks only fields declared on cls, requiring an equal name and the identical type Class.
    */
   private static Field findDeclaredField(Class cls, String name, Class type) {
      Field[] fields;
      int fieldCount = (fields = cls.getDeclaredFields()).length;

      for(int i = 0; i < fieldCount; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Depth-first search of cls and its superinterfaces for the first exact field match.
    */
   private static Field findFieldInHierarchy(Class cls, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(cls, name, type)) != null) {
         return field;
      } else {
         Class[] ifaces;
         if ((ifaces = cls.getInterfaces()) != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               if ((field = findFieldInHierarchy(ifaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Loads the decoded name with Class.forName on first use and caches the Class in place of the
    * string; entries that already hold a Class, such as the preseeded int type, are returned
    * directly.
    */
   private static Class resolveClass(long key) {
      int slot = decodeIndex(key);
      Object cached = resolvedCache[slot];

      try {
         if (cached instanceof String) {
            Class cls = Class.forName(stringCache[slot]);
            resolvedCache[slot] = cls;
            return cls;
         }
      } catch (Exception e) {
         // Load failures such as ClassNotFoundException are rethrown unchecked, carrying only
         // their text.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Slot 1 is preseeded with the primitive int class, which Class.forName cannot load, and its
    * stringCache entry makes decodeIndex treat the slot as done; the other slots start as strings
    * to be decoded.
    */
   private static void initCaches() {
      resolvedCache[0] = "}=)";
      resolvedCache[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Each call records a deadline one second ahead of now.
    */
   public static void scheduleExpiry() {
      expiryQueue.add(System.currentTimeMillis() + 1000L);
   }

   /**
    * Drops head entries whose deadline has passed and returns how many remain, roughly the calls
    * made within the last second. The scan stops at the first live entry, so it depends on
    * deadlines being appended in time order.
    */
   public static int pruneExpired() {
      long now = System.currentTimeMillis();

      while(!expiryQueue.isEmpty() && ((Long)expiryQueue.peek()).longValue() < now) {
         expiryQueue.remove();
      }

      return expiryQueue.size();
   }

   /**
    * The generic cast is erased, so any Throwable, checked or not, propagates unchanged; the
    * RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Runs at class initialisation, before any key lookup can reach the caches.
      initCaches();
      expiryQueue = new LinkedList<>();
   }

   /**
    * Memoises one outcome per index: either a value or the LinkageError raised while producing it.
    */
   private static final class LinkageCell {
      /**
       * Cell 0 holds the invokeLinkedType handle, cell 1 the label call site and cell 2 the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<IndexNamer.LinkageCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell, so when threads race the first stored cell
       * wins and every caller gets that same cell back.
       */
      static IndexNamer.LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (IndexNamer.LinkageCell)null, new IndexNamer.LinkageCell(value, error));
         return (IndexNamer.LinkageCell)cells.get(cell);
      }

      /**
       * A stored error is thrown on every access, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and requires a CallSite whose target type equals arguments[2]; Errors
       * pass through and any other throwable is wrapped in BootstrapMethodError.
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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException get their matching errors, anything else
       * becomes IncompatibleClassChangeError, and the original cause, or the exception itself, is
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
       * Same erased-cast rethrow as sneakyRethrow, used by labelSite.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

/*
 * Resolves classes, methods and fields at run time from packed long keys, then links them into
 * mutable call sites as method handles. Each key picks a slot in resolvedCache. decodeIndex turns
 * the slot's stored text into decodedStrings. resolveClass, resolveMethod and resolveField parse
 * that text, search the type hierarchy and replace the slot with the reflective object, so later
 * lookups return it directly. bootstrap builds a call site whose first call collects its arguments
 * for a target shaped like bootstrapInvoke, which calls createHandle, retargets the site and runs
 * the real member. LinkageCell keeps the first linked value or error stored at each of its
 * indexes.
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
 * A ModelBehavior whose constructor sets superclass data and a label; everything else in the class
 * is static linking support.
 */
public class CoreModuleB extends ModelBehavior {

   /**
    * Slot table shared by every resolver. A slot holds either pending text (a String) or, once
    * resolved, a Class, Method or Field, and the instanceof String checks tell the two states
    * apart.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded text for each slot, filled lazily by decodeIndex. A non-null entry means that slot is
    * never decoded again.
    */
   private static final String[] decodedStrings = new String[5];

   static {
      // Must run before any resolver is called, since every lookup reads the slots that
      // initStrings fills.
      initStrings();
   }

   /**
    * Checks the type's own declared fields, then each superinterface recursively, depth-first in
    * declaration order, and returns the first field with the exact name and exact type, or null.
    * Superclasses are not visited here; callers walk those themselves.
    */
   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldInHierarchy(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Looks only at methods declared directly on the type, at any access level. Name, return type
    * and every parameter class must match exactly, compared with ==, so a subtype or a
    * boxed-versus-primitive difference does not match. paramTypes must hold at least paramCount
    * entries. Returns the first match in getDeclaredMethods order, or null.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = type.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredParams = method.getParameterTypes();
            if (declaredParams.length == paramCount) {
               boolean matches = true;

               for (int i = 0; i < paramCount; i++) {
                  if (declaredParams[i] != paramTypes[i]) {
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
    * Runs on the first call through a site made by bootstrap. args holds that call's arguments,
    * with the member key as the last element. It installs the real handle as the site's target so
    * later calls skip this path, then invokes the handle once so this first call still gets its
    * result.
    */
   static private Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The trailing Long is the key naming the member. It is unboxed here because createHandle
         // takes a primitive long.
         MethodHandle handle = createHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         // explicitCastArguments adapts the handle to the site's exact type, which setTarget
         // demands. Without it, a type that differs only by reference casts or boxing would throw
         // WrongMethodTypeException.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // asSpreader splits the collected array back into separate arguments for this one call.
         // args.length equals the handle's parameter count because the handle keeps the trailing
         // key parameter.
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow lets the member's own exception, checked or not, escape without wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * Same depth-first search as findFieldInHierarchy, applied to methods: the type's declared
    * methods first, then each superinterface recursively. resolveMethod uses it for its interface
    * pass.
    */
   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   // The top bits of the key select the table slot, the next six bits a shift,
   // and the low 42 bits hold six 7-bit XOR values for decoding the slot's string.
   private static int decodeIndex(long key) {
      // The unsigned shift leaves the top 18 bits as the slot number. Both tables have five slots,
      // so a key must keep this value between 0 and 4.
      int index = (int)(key >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         // A slot that already holds a Class, Method, Field or null has no text to decode and is
         // returned as is.
         if (!(cached instanceof String)) {
            return index;
         } else {
            // Only the low six bits survive the switch's mask, which are bits 42 to 47 of the key.
            // The switch maps each of those 64 values to an offset from 0 to 63.
            int selector = (int)(key >>> 42);
            byte shift;
            switch (selector & 63) {
               case 0:
                  shift = 13;
                  break;
               case 1:
                  shift = 18;
                  break;
               case 2:
                  shift = 43;
                  break;
               case 3:
                  shift = 53;
                  break;
               case 4:
                  shift = 56;
                  break;
               case 5:
                  shift = 61;
                  break;
               case 6:
                  shift = 24;
                  break;
               case 7:
                  shift = 50;
                  break;
               case 8:
                  shift = 54;
                  break;
               case 9:
                  shift = 48;
                  break;
               case 10:
                  shift = 10;
                  break;
               case 11:
                  shift = 4;
                  break;
               case 12:
                  shift = 34;
                  break;
               case 13:
                  shift = 25;
                  break;
               case 14:
                  shift = 28;
                  break;
               case 15:
                  shift = 29;
                  break;
               case 16:
                  shift = 36;
                  break;
               case 17:
                  shift = 11;
                  break;
               case 18:
                  shift = 38;
                  break;
               case 19:
                  shift = 3;
                  break;
               case 20:
                  shift = 45;
                  break;
               case 21:
                  shift = 17;
                  break;
               case 22:
                  shift = 26;
                  break;
               case 23:
                  shift = 49;
                  break;
               case 24:
                  shift = 16;
                  break;
               case 25:
                  shift = 62;
                  break;
               case 26:
                  shift = 30;
                  break;
               case 27:
                  shift = 9;
                  break;
               case 28:
                  shift = 41;
                  break;
               case 29:
                  shift = 42;
                  break;
               case 30:
                  shift = 12;
                  break;
               case 31:
                  shift = 1;
                  break;
               case 32:
                  shift = 2;
                  break;
               case 33:
                  shift = 6;
                  break;
               case 34:
                  shift = 44;
                  break;
               case 35:
                  shift = 37;
                  break;
               case 36:
                  shift = 23;
                  break;
               case 37:
                  shift = 46;
                  break;
               case 38:
                  shift = 21;
                  break;
               case 39:
                  shift = 27;
                  break;
               case 40:
                  shift = 39;
                  break;
               case 41:
                  shift = 60;
                  break;
               case 42:
                  shift = 55;
                  break;
               case 43:
                  shift = 47;
                  break;
               case 44:
                  shift = 33;
                  break;
               case 45:
                  shift = 22;
                  break;
               case 46:
                  shift = 52;
                  break;
               case 47:
                  shift = 57;
                  break;
               case 48:
                  shift = 15;
                  break;
               case 49:
                  shift = 19;
                  break;
               case 50:
                  shift = 51;
                  break;
               case 51:
                  shift = 58;
                  break;
               case 52:
                  shift = 5;
                  break;
               case 53:
                  shift = 0;
                  break;
               case 54:
                  shift = 31;
                  break;
               case 55:
                  shift = 40;
                  break;
               case 56:
                  shift = 14;
                  break;
               case 57:
                  shift = 35;
                  break;
               case 58:
                  shift = 59;
                  break;
               case 59:
                  shift = 32;
                  break;
               case 60:
                  shift = 8;
                  break;
               case 61:
                  shift = 20;
                  break;
               case 62:
                  shift = 7;
                  break;
               default:
                  shift = 63;
            }

            // Each of the six 7-bit groups, taken from bits 35-41 down to bits 0-6, has the offset
            // subtracted modulo 128. For example, a group of 5 with offset 13 gives 5 - 13 = -8,
            // and -8 + 128 = 120.
            int offset = shift;
            byte keyLength = 6;
            int[] xorKey = new int[keyLength];

            for (int i = 0; i < keyLength; i++) {
               int part = (int)(key >>> 7 * (5 - i)) & 127;
               part -= offset;
               if (part < 0) {
                  part += 128;
               }

               xorKey[i] = part;
            }

            char[] chars = ((String)cached).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               // The six masks repeat over the text, so character i uses mask i % 6; character 7
               // uses mask 1.
               int mask = xorKey[i % xorKey.length];
               // A zero mask ends decoding at that character, leaving it and every later character
               // exactly as stored.
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // Storing the result marks the slot as decoded. resolvedCache keeps the stored text
            // until a resolver replaces it with the resolved object.
            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Seeds the five slots. Slot 1 already holds int's Class object, so resolveClass returns it
    * without decoding or Class.forName.
    */
   private static void initStrings() {
      resolvedCache[0] = "7>;";
      resolvedCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   // The decoded entry lists the owner class key, the method name and the type keys,
   // separated by '\b'; the last type key is the return type.
   private static Method resolveMethod(long key) {
      // After this call decodedStrings[index] is set whenever the slot still holds text.
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         // Keys passed here must name method slots, because an already resolved slot is cast to
         // Method.
         return (Method)cached;
      } else {
         String spec = decodedStrings[index];
         // Character 8 is the '\b' separator. The owner part is a base-36 class key that
         // resolveClass resolves in turn.
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String methodName = spec.substring(separator, nameEnd);
         // Counts the separators from the one ending the name onward. For a spec
         // "O\bN\bA\bB\bR\b", the loop finds the '\b' after A, B and R, so typeCount is 3: two
         // parameters and one return type. Every type key, the last included, must end with '\b',
         // or the end lookup in the parse loop fails.
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);

         // One slot fewer than the type count, because the last type key is the return type. At
         // least one type key is required, or the array size is negative.
         Class[] paramTypes = new Class[typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int end = spec.indexOf(8, start);
            // Every parsed type passes through returnType, so after the loop it holds the last
            // one, the return type. The earlier types also land in paramTypes.
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         // First pass: declared methods of the owner, then of each superclass in turn, stopping
         // after java.lang.Object. A method declared on a class therefore wins over any interface
         // method.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface owner, ends this pass. The value resolveClass
            // returns here is not kept.
            if (current == null) {
               resolveClass(224651827928847L);
               break;
            }
         }

         // Second pass: for the owner and then each superclass, search every superinterface
         // recursively, so interface-declared methods are found only when no class declares a
         // match.
         current = owner;
         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // The walk continues from the class that resolveClass returns for this fixed key. The
            // loop ends only on reaching a class named java.lang.Object.
            if (current == null) {
               current = resolveClass(224651827928847L);
            }
         }

         // Neither pass matched. The message lists the owner, return type, name and parameter
         // class names, separated by ", ".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(methodName)
            .append('(');

         for (int i = 0; i < paramTypes.length; i++) {
            message.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   // The decoded entry lists the owner class key, the field name and the field type key,
   // separated by '\b'.
   private static Field resolveField(long key) {
      // The key must name a field slot, because an already resolved slot is cast to Field.
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String spec = decodedStrings[index];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         int nameStart = separator + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String fieldName = spec.substring(nameStart, nameEnd);
         // The field type key runs to the end of the text, so unlike the method form it needs no
         // trailing '\b'.
         Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));

         // One walk finds the first match in this order: the owner's declared fields, the owner's
         // interfaces, then the superclass and its interfaces, and so on.
         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     resolvedCache[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(224651827928847L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ")
            .append(owner.getName())
            .append(' ')
            .append(fieldType.getName())
            .append(' ')
            .append(fieldName);
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Exact name and exact type (compared with ==) among the type's own declared fields. Inherited
    * fields are not seen. Returns the first match or null.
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
    * Makes a site of the requested type whose initial target funnels every call into the bootstrap
    * target. The site's last parameter must be the long member key that bootstrapInvoke reads.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type
            )
         );
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   public CoreModuleB() {
      super(ModuleInfo.get(2181), Palette.FOURTH, ModuleInfo.get(2182));
      // decodeString links its call site on first use, so only the first constructed instance pays
      // that linking cost.
      setLabel(decodeString(2183, 294877514990623L));
   }

   /**
    * A slot holding text is loaded once with Class.forName and replaced by the Class. A slot
    * already holding an object is returned through a cast, so it must be a Class or null.
    */
   private static Class resolveClass(long key) {
      Object resolved = null;
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];

      try {
         if (cached instanceof String) {
            resolved = Class.forName(decodedStrings[index]);
            resolvedCache[index] = resolved;
            return (Class)resolved;
         }
      } catch (Exception e) {
         // Checked and runtime failures from loading become a RuntimeException carrying only the
         // original exception's text.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // The first character of the name selects the kind of member handle to build.
   static private MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The four characters tested next select field handles: instance getter, instance setter,
      // static getter and static setter, in that order. Any other character selects a method: one
      // for virtual, one for static, and all others for findSpecial.
      char kind = name.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != '\u00d3' && kind != '\u00d2' && kind != '\u00a4' && kind != '\u00cb') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00cd') {
               handle = lookup.findVirtual(declaringClass, methodName, methodType);
            } else if (kind == '\u00e0') {
               handle = lookup.findStatic(declaringClass, methodName, methodType);
            } else {
               // findSpecial, with the declaring class as the special caller, calls that exact
               // implementation without virtual dispatch. The lookup must be allowed to act as
               // that class.
               handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00d3') {
               handle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (kind == '\u00d2') {
               handle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (kind == '\u00a4') {
               handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         }

         // A long parameter is added at the site's last position so the handle accepts and ignores
         // the key. For a site (Object,long)String, a getter (Decl)String becomes
         // (Decl,long)String.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the resolved field or method when resolution got that far, and " null
         // " when the failure came before either was found.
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
    * T is erased by the unchecked cast, so any throwable, checked ones included, is thrown
    * unchanged. The RuntimeException return type only lets callers write throw rethrow(...).
    */
   static private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links cell 0 once. A lookup failure is stored as well, so every later call rethrows the same
    * LinkageError instead of retrying the lookup.
    */
   static private MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            // A ReflectiveOperationException from the lookup is mapped to a matching LinkageError
            // by failure before it is stored.
            linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(CoreModuleB.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(0, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object. It matches
    * bootstrapInvoke, and the argument insertion and collection in bootstrap depend on this exact
    * order.
    */
   static private MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Links cell 1 to a call site of type (int,long)String built through the site bootstrap, then
    * calls the site's current target with id and key. LinkageCell.site has already checked that
    * target type, which invokeExact requires.
    */
   static private String decodeString(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target throws, unchanged.
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same once-only linking as bootstrapHandle, stored in cell 2, for the standard (Lookup,
    * String, MethodType) bootstrap that decodeString uses.
    */
   static private MethodHandle siteBootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CoreModuleB.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   static private MethodType siteBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   static private MethodType decodeStringType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError that linking raised. The shared array has
    * three cells: 0 for the bootstrap target, 1 for decodeString's call site and 2 for the site
    * bootstrap.
    */
   static final private class LinkageCell {

      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<CoreModuleB.LinkageCell>(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets only the first stored cell win when threads race. Reading
         // the cell back makes every racer use that winner, even if its own attempt produced
         // something else.
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // Throwing the stored error makes a failed link fail identically on every use.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals arguments[2]. Errors pass through unchanged; any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * Requires a bootstrap taking at least two parameters with Lookup first. It calls the
       * bootstrap, then passes the result through an identity handle for the class in
       * arguments[2], which converts it to that type or fails.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         Object result;
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }

            result = MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return result;
      }

      /**
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException become the matching Error, anything else
       * becomes IncompatibleClassChangeError, and the original cause, or the exception itself, is
       * attached.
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
       * The same erased-cast rethrow as rethrow, so invokeExact's throwables reach the caller
       * unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

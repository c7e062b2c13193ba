/*
 * Handles an event by writing a status line into two panels and their labels. The line is built
 * from the first active layer's label name, a string returned by a lazily linked call site, and
 * the layer count. The rest is a linking runtime: invokeSite bootstraps a MutableCallSite from
 * handles cached in Linkage cells, and bootstrap points each site at dispatch. Dispatch uses the
 * trailing long key to resolve a method or field through the cache and decodedNames tables,
 * relinks the site directly to that member and invokes it. Both tables share their indexes and are
 * created and seeded by the static initializer.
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ReflectiveDispatcher4 implements Handler {
   /**
    * Decoded descriptor text for each table slot; a null slot means decodeEntry has not yet
    * processed that index.
    */
   private static final String[] decodedNames;
   /**
    * Per-slot state shared with decodedNames: a String marks an unresolved entry, which is later
    * replaced in place by the resolved Class, Method or Field so that repeat lookups skip the
    * reflective search.
    */
   private static final Object[] cache;

   final Panel primary;
   /**
    * Raw list whose elements are cast to Panel in propagate; its size is reported in the status
    * text.
    */
   final List layers;
   final Window config;
   final Panel secondary;

   ReflectiveDispatcher4(Window window, List layerList, Panel primaryPanel, Panel secondaryPanel) {
      config = window;
      layers = layerList;
      primary = primaryPanel;
      secondary = secondaryPanel;
   }

   @Override
   public void propagate(Event5 event) {
      // Scans layers in order and stops at the first panel whose label is active; if none is
      // active, the loop reaches the null check with active still null and returns without
      // touching either panel.
      Panel active = null;
      Iterator iterator = layers.iterator();
      Panel candidate = null;

      while(true) {
         if(iterator.hasNext()) {
            candidate = (Panel)iterator.next();
            if(!candidate.getLabel().isActive()) {
               continue;
            }

            active = candidate;
         }

         try {
            if(active == null) {
               return;
            }
            break;
         } catch (GameException e) {
            throw unwrap(e);
         }
      }

      String name = active.getLabel().getName();
      int count = layers.size();
      // Status text is the active name, then the call-site string for this id and key, then the
      // layer count; with name A and three layers it is A, the site string, then 3.
      String text = name + invokeSite(1625, 307884858134291L) + count;
      // The same text goes to both panels and to each panel's label, so all four show identical
      // content.
      primary.setText(text);
      primary.getLabel().setText(text);
      secondary.setText(text);
      secondary.getLabel().setText(text);
   }

   // Target of every linked call site: resolves the member, relinks the site and invokes it.
   private static Object dispatch(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         // The key must be the last site argument; for the (int,long) site type the arguments
         // arrive as [id, key], and arguments[1] is unboxed here.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
         // Relinking first means later calls through this site go straight to the member handle
         // and skip this method; the cast adapts the handle to the site's exact type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call still needs a result, so the freshly resolved handle is spread over the
         // collected arguments and invoked here; the handle keeps the trailing long parameter, so
         // the array length matches its arity.
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Any Throwable, checked ones included, escapes unchanged through rethrow instead of
         // being wrapped.
         throw rethrow(thrown);
      }
   }

   /**
    * Slots holding a String start out unresolved; slot 1 is preset with int.class and a ready
    * name, so decodeEntry and resolveClass return it without further work.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = int.class;
      decodedNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Builds a site whose target collects every call argument into an Object array and prepends
    * lookup, site, name and type, so each call reaches dispatch with the five parameters of
    * dispatchType.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      String prefix = "";

      try {
         MethodHandle handle = dispatchHandle();
         // asCollector must come before insertArguments: it turns the trailing parameterCount
         // arguments into the Object array while the four leading dispatch parameters are still
         // open.
         handle = handle.asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
         // explicitCastArguments converts the collected Object parameters and the Object return to
         // the site type, such as (int,long)String, which setTarget requires to match exactly.
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         StringBuilder message = (new StringBuilder()).append(prefix).append(" : ").append(name).append(" : ");
         message.append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   /**
    * Searches the owner's declared fields, then each implemented interface depth first and
    * recursively; superclasses are not visited here, because resolveField walks them.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field found = findDeclaredField(owner, name, type);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findField(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches on exact name and an identical field type, so a field of a subtype or supertype does
    * not match; returns null when nothing matches, including for an owner with no fields.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int length = fields.length;

      for(int i = 0; i < length; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Resolves and caches a Method from the descriptor in the key's slot: base-36 class keys and a
    * name, each segment ended by the character with code 8, in the order owner, name, parameter
    * types, then return type.
    */
   private static Method resolveMethod(long entryKey) {
      int index = decodeEntry(entryKey);
      Object cached = cache[index];
      if(cached instanceof String) {
         String descriptor = decodedNames[index];
         // The owner segment is parsed as a base-36 long and resolved through the same table, so
         // owner classes are cached like any other entry.
         Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, descriptor.indexOf(8)), 36));
         int nameStart = descriptor.indexOf(8) + 1;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String methodName = descriptor.substring(nameStart, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the name, one per type segment; for the layout owner, name,
         // A, B, each followed by a separator, typeCount ends at 2, giving one parameter A and
         // return type B.
         do {
            ++typeCount;
         } while((position = descriptor.indexOf(8, position + 1)) > -1);

         // The descriptor must hold at least the return type, or this array length is negative.
         Class[] parameterTypes = new Class[typeCount - 1];
         // the last type in the descriptor is the return type
         Class type = null;
         position = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int typeEnd = descriptor.indexOf(8, position);
            type = resolveClass(Long.parseLong(descriptor.substring(position, typeEnd), 36));
            if(i < typeCount - 1) {
               parameterTypes[i] = type;
            }

            position = typeEnd + 1;
         }

         // The first pass walks declared methods from the owner up the superclass chain and stops
         // after java.lang.Object; a null superclass, as for an interface owner, triggers
         // resolveClass on a fixed entry and ends this pass.
         Class current = ownerClass;
         while(true) {
            Method found = findDeclaredMethod(current, methodName, type, typeCount - 1, parameterTypes);
            if(found != null) {
               cache[index] = found;
               return found;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(232199655161260L);
               break;
            }
         }

         // The second pass checks the interfaces of the owner and of each superclass, searching
         // each one recursively; the first exact match found is cached.
         Class searched = ownerClass;
         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found = findMethodInInterfaces(interfaces[i], methodName, type, typeCount - 1, parameterTypes);
                  if(found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               // When the superclass chain runs out before java.lang.Object, the walk resumes from
               // a class taken from a fixed table entry.
               searched = resolveClass(232199655161260L);
            }
         }

         // Nothing matched: the error names the owner, return type, method name and
         // comma-separated parameter types, and is thrown unchecked.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ');
         message.append(type.getName()).append(' ');
         message.append(methodName).append('(');

         for(int i = 0; i < typeCount - 1; ++i) {
            message.append(parameterTypes[i].getName());
            if(i + 1 < typeCount - 1) {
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
    * Checks the declared methods of this interface first, then its superinterfaces depth first;
    * returns the first exact match or null.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method found = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The first character of the site name selects the kind of member handle.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long entryKey) {
      char selector = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Selectors Ø, F, B and i pick field handles (getter, setter, static getter, static
         // setter); for methods, Ô picks a virtual handle, j a static one, and any other character
         // a special one.
         if(selector != '\u00d8' && selector != 'F' && selector != 'B' && selector != 'i') {
            method = resolveMethod(entryKey);
            Class declaringClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(selector == '\u00d4') {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if(selector == 'j') {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               // findSpecial with the declaring class as the special caller binds to that exact
               // implementation without virtual dispatch.
               handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
            }
         } else {
            field = resolveField(entryKey);
            Class declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(selector == '\u00d8') {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if(selector == 'F') {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if(selector == 'B') {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         }

         // Every member handle gains an ignored trailing long at the site's last position to match
         // the key each site call carries; without it, the cast to the site type in dispatch would
         // fail on arity.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class and the member if one was resolved, otherwise "
         // null "; the original exception is not attached as the cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Returns the Class for the key's slot: it is loaded by name with Class.forName on first use
    * and stored over the String, and later calls return the cached Class directly.
    */
   private static Class resolveClass(long entryKey) {
      int index = decodeEntry(entryKey);
      Object cached = cache[index];
      Class resolved;

      try {
         if(cached instanceof String) {
            resolved = Class.forName(decodedNames[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // Loading failures become unchecked and carry only the original toString text.
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   /**
    * Resolves and caches a Field from a descriptor of owner key, name and type key; the owner and
    * name segments end with the code-8 separator, while the type key runs to the end of the text.
    */
   private static Field resolveField(long entryKey) {
      int index = decodeEntry(entryKey);
      Object cached = cache[index];
      if(cached instanceof String) {
         String descriptor = decodedNames[index];
         Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, descriptor.indexOf(8)), 36));
         int nameStart = descriptor.indexOf(8) + 1;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String fieldName = descriptor.substring(nameStart, nameEnd);
         int typeStart = nameEnd + 1;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));

         // At each class from the owner upward, the search checks declared fields, then each
         // interface's field tree via findField, then the superclass; a null superclass resumes
         // the search from a class in a fixed table entry.
         Class current = ownerClass;
         while(true) {
            Field found = findDeclaredField(current, fieldName, fieldType);
            if(found != null) {
               cache[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  found = findField(interfaces[i], fieldName, fieldType);
                  if(found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(232199655161260L);
            }
         }

         // Error text lists the owner, field type and field name.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ');
         message.append(fieldType.getName()).append(' ');
         message.append(fieldName);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)cached;
      }
   }

   /**
    * Returns its argument unchanged, so the throw in propagate rethrows the same GameException.
    */
   private static GameException unwrap(GameException e) {
      return e;
   }

   // Decodes the table entry selected by the key once and returns its index.
   private static int decodeEntry(long entryKey) {
      // The top 18 bits of the key select the slot; a key holding 3 in those bits addresses
      // cache[3] and decodedNames[3], and the index must stay below 5, the array length.
      int index = (int)(entryKey >>> 46);
      // A slot that is already decoded, or already resolved to a non-String, needs no decoding, so
      // its index is returned as is.
      if(decodedNames[index] != null) {
         return index;
      } else {
         Object encoded = cache[index];
         if(!(encoded instanceof String)) {
            return index;
         } else {
            byte offset = 37;
            // Bits 42 to 47 pick a per-key offset from this table; the value 63 matches no case
            // and keeps the default of 37.
            switch((int)(entryKey >>> 42 & 63L)) {
            case 0:
               offset = 2;
               break;
            case 1:
               offset = 44;
               break;
            case 2:
               offset = 5;
               break;
            case 3:
               offset = 36;
               break;
            case 4:
               offset = 46;
               break;
            case 5:
               offset = 59;
               break;
            case 6:
               offset = 26;
               break;
            case 7:
               offset = 56;
               break;
            case 8:
               offset = 50;
               break;
            case 9:
               offset = 27;
               break;
            case 10:
               offset = 54;
               break;
            case 11:
               offset = 53;
               break;
            case 12:
               offset = 42;
               break;
            case 13:
               offset = 6;
               break;
            case 14:
               offset = 16;
               break;
            case 15:
               offset = 17;
               break;
            case 16:
               offset = 20;
               break;
            case 17:
               offset = 38;
               break;
            case 18:
               offset = 55;
               break;
            case 19:
               offset = 61;
               break;
            case 20:
               offset = 57;
               break;
            case 21:
               offset = 12;
               break;
            case 22:
               offset = 47;
               break;
            case 23:
               offset = 29;
               break;
            case 24:
               offset = 18;
               break;
            case 25:
               offset = 25;
               break;
            case 26:
               offset = 11;
               break;
            case 27:
               offset = 60;
               break;
            case 28:
               offset = 62;
               break;
            case 29:
               offset = 32;
               break;
            case 30:
               offset = 15;
               break;
            case 31:
               offset = 19;
               break;
            case 32:
               offset = 13;
               break;
            case 33:
               offset = 34;
               break;
            case 34:
               offset = 28;
               break;
            case 35:
               offset = 52;
               break;
            case 36:
               offset = 21;
               break;
            case 37:
               offset = 1;
               break;
            case 38:
               offset = 51;
               break;
            case 39:
               offset = 8;
               break;
            case 40:
               offset = 35;
               break;
            case 41:
               offset = 39;
               break;
            case 42:
               offset = 43;
               break;
            case 43:
               offset = 31;
               break;
            case 44:
               offset = 45;
               break;
            case 45:
               offset = 3;
               break;
            case 46:
               offset = 22;
               break;
            case 47:
               offset = 48;
               break;
            case 48:
               offset = 23;
               break;
            case 49:
               offset = 49;
               break;
            case 50:
               offset = 4;
               break;
            case 51:
               offset = 41;
               break;
            case 52:
               offset = 24;
               break;
            case 53:
               offset = 30;
               break;
            case 54:
               offset = 7;
               break;
            case 55:
               offset = 9;
               break;
            case 56:
               offset = 58;
               break;
            case 57:
               offset = 33;
               break;
            case 58:
               offset = 0;
               break;
            case 59:
               offset = 63;
               break;
            case 60:
               offset = 40;
               break;
            case 61:
               offset = 14;
               break;
            case 62:
               offset = 10;
            }

            // Six 7-bit groups, taken from bit 35 down to bit 0 in steps of 7, each have the
            // offset subtracted and are wrapped into 0..127 to form the key parts; a group of 3
            // with offset 5 gives -2, then 126.
            int first = (int)(entryKey >>> 7 * 5 & 127L) - offset;
            if(first < 0) {
               first += 128;
            }

            int[] keyParts = new int[6];
            keyParts[0] = first;
            int part = 1;

            while(true) {
               int value;
               int position;
               while(part < 6) {
                  position = 5 - part;
                  value = (int)(entryKey >>> 7 * position & 127L) - offset;
                  if(value < 0) {
                     value += 128;
                     keyParts[part] = value;
                  } else {
                     keyParts[part] = value;
                  }

                  ++part;
               }

               // Each character of the cached String is XORed with the key part at its position
               // modulo 6, so the seventh character (position 6) uses part 0.
               char[] chars = ((String)encoded).toCharArray();

               for(position = 0; position < chars.length; ++position) {
                  value = keyParts[position % keyParts.length];
                  // A zero key part ends decoding early and stores the text with only the
                  // characters before it changed.
                  if(value == 0) {
                     decodedNames[index] = new String(chars);
                     return index;
                  }

                  chars[position] ^= value;
               }

               // The decoded text is kept in decodedNames while cache still holds the String,
               // which resolveClass, resolveMethod and resolveField read as the unresolved marker.
               decodedNames[index] = new String(chars);
               return index;
            }
         }
      }
   }

   /**
    * Requires an exact match on name, return type identity, parameter count and each parameter
    * class by identity, so boxed versus primitive or subtype parameters never match; returns the
    * first such declared method, or null.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int length = methods.length;

      for(int i = 0; i < length; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if(declaredTypes.length == parameterCount) {
               int j = 0;

               while(true) {
                  if(j >= parameterCount) {
                     return method;
                  }

                  if(declaredTypes[j] != parameterTypes[j]) {
                     break;
                  }

                  ++j;
               }
            }
         }
      }

      return null;
   }

   /**
    * Throws any Throwable unchecked by casting it to an inferred type variable; the
    * RuntimeException return type lets callers write throw rethrow(x) so the compiler sees that
    * the branch ends.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Returns the string produced by the lazily linked call site for the given id and key.
   private static String invokeSite(int id, long key) {
      // Cell 0 caches the linked call site; on a race, keep lets only the first stored Linkage
      // win, so all threads use one site.
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            // The site is bootstrapped with this class's lookup, an empty name and the
            // (int,long)String type; Linkage.site checks the result's type against that type.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            // A LinkageError is stored in the cell, so every later call rethrows it from get
            // instead of retrying the bootstrap.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call shape to be exactly (int,long)String, which the String cast
         // and the int and long arguments supply.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches a handle to a static method of this class with the bootstrap signature;
    * reflective failures are mapped to a LinkageError and cached just as a success would be.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveDispatcher4.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Standard bootstrap signature: Lookup, name and MethodType in, CallSite out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of the site used by invokeSite; the long key comes last, as dispatch expects.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Cell 2 caches the handle to the static dispatch target, found with dispatchType and cached
    * with the same error handling as cell 1.
    */
   private static MethodHandle dispatchHandle() {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveDispatcher4.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType dispatchType() {
      Class<?>[] parameters = {Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Immutable holder for one lazily computed linkage value or its failure, plus helpers for
    * running bootstraps and converting failures.
    */
   private static final class Linkage {
      /**
       * Three cells: 0 holds the call site, 1 the bootstrap handle and 2 the dispatch handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell; the return reads the cell back, so a losing
       * thread gets the winner's Linkage rather than its own.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every call, so a failed linkage stays failed.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap and accepts only a CallSite whose target type equals the requested type
       * in arguments[2]; Errors pass through unchanged, and any other Throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments)  {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               }

               throw new WrongMethodTypeException();
            }

            throw new ClassCastException();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and Lookup first, runs it, and passes
       * the result through an identity handle of the class in arguments[2], which casts it to that
       * type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class)
            {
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
       * Maps a reflective exception to a LinkageError: an existing LinkageError cause is returned
       * as is; IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, and anything
       * else maps to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original exception's cause when present, otherwise the original
            // exception itself.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used for failures raised while invoking the
       * linked site.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
       // Both five-slot arrays are created and seeded here during class initialization, before any
       // resolve method can read them.
       cache = new Object[5];
      decodedNames = new String[5];
      initTables();
   }
}

/*
 * A panel that places a gauge and a summary side by side and resizes itself from their widths on
 * each tick, alongside static machinery that links call sites at run time. bootstrap installs a
 * MutableCallSite whose first call goes through dispatch, which takes the long key passed as the
 * last argument, resolves a field or method through decode and the resolve methods, rebinds the
 * site to a direct handle and performs the call. entries and decoded are shared tables: decode
 * fills decoded from encoded entries, and resolution replaces each entry with its Class, Field or
 * Method so later lookups return the cached object. Linkage keeps one lazily created handle or
 * call site per slot, together with any linking error.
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

public class Dashboard2 extends Panel {
   /**
    * Plain text for each slot of entries, filled by decode or by fillEntries; a non-null slot
    * needs no further decoding.
    */
   private static final String[] decoded;
   private OverlayWidget summary;
   /**
    * Shared five-slot table: a slot holds an encoded String until first use, then the resolved
    * Class, Field or Method, which later lookups return directly.
    */
   private static final Object[] entries = new Object[5];
   private LinkedPanel gauge = new LinkedPanel(99.0D, 80.0D);

   static {
      // decoded must exist before fillEntries runs, because fillEntries writes into it.
      decoded = new String[5];
      fillEntries();
   }

   // Resolves the target for a call site on first use, rebinds the site and performs the call.
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The site type's last argument is the long key, boxed to Long by the collector that
         // bootstrap installs; it selects which member gets linked.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         // After rebinding, later calls through this site go straight to the resolved handle and
         // skip dispatch; explicitCastArguments adapts the handle to the site's exact type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // This first call still has its arguments packed in an array, so the handle is spread
         // over them to run it once now.
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow passes any Throwable on unchanged, checked exceptions included, rather than
         // wrapping it.
         throw rethrow(thrown);
      }
   }

   /**
    * Checks only fields declared directly on owner, requiring both the name and the exact field
    * type to match; returns null when none matches, leaving superclass and interface search to the
    * callers.
    */
   private static Field findField(Class owner, String name, Class fieldType) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < count; ++i) {
         Field field;
         if((field = fields[i]).getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Slot 1 starts as int.class with its text already set in decoded, so decode and resolveClass
    * return it without work; the other slots hold String entries that decode and resolution
    * replace later.
    */
   private static void fillEntries() {
      Object[] table = entries;
      table[0] = "";
      table[1] = int.class;
      decoded[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   @Override
   public void tick() {
      super.tick();
      // The width is the sum of the gauge and summary widths and is recomputed every tick; for
      // widths 99 and 40 it becomes 139 and the view height 140.
      double width = this.gauge.getWidth() + this.summary.getWidth();
      this.setMinWidth(width);
      this.setWidth(width);
      this.setViewHeight(width + 1.0D);
      this.setDrawEnabled(false);
   }

   /**
    * Matches methods declared on owner only, by name, identical return type and identical
    * parameter types in order; the inner loop returns once all parameterCount types match and
    * breaks at the first mismatch, so parameterTypes needs at least parameterCount elements.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for(Method method : owner.getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if(declaredTypes.length == parameterCount) {
               int i = 0;
               while(true) {
                  if(i >= parameterCount) {
                     return method;
                  }
                  if(declaredTypes[i] != parameterTypes[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches owner, then each of its interfaces depth-first in declaration order, but not its
    * superclasses; the first match wins.
    */
   private static Field findFieldDeep(Class owner, String name, Class fieldType) {
      Field field;
      if((field = findField(owner, name, fieldType)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if((field = findFieldDeep(interfaces[i], name, fieldType)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   // Looks up a field described by an encoded "owner\bname\btype" entry and caches the result.
   private static Field resolveField(long key) {
      // Entries already resolved to a Field skip parsing and are returned directly at the end.
      int index = decode(key);
      Object entry = entries[index];
      if(entry instanceof String) {
         String descriptor = decoded[index];
         // Parts are separated by character 8; the owner and type parts are base-36 keys that
         // resolveClass turns into classes, while the name part is used as text.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         // The type part runs to the end of the descriptor, with no trailing separator.
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // Walks up from owner: first each class's own fields, then its interfaces searched
         // deeply, then its superclass, caching the first match in the shared table.
         while(true) {
            Field field = findField(current, name, fieldType);
            if(field != null) {
               entries[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldDeep(interfaces[i], name, fieldType);
                  if(found != null) {
                     entries[index] = found;
                     return found;
                  }
               }
            }

            // Once java.lang.Object has been checked without a match, the search ends with an
            // exception.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            // A class with no superclass, such as an interface, continues the walk with the class
            // resolved from a fixed key.
            if(current == null) {
               current = resolveClass(246294908425684L);
            }
         }
      }

      return (Field) entry;
   }

   public LinkedPanel getGauge() {
      return this.gauge;
   }

   /**
    * The site's first target collects every call argument into an Object[] and prepends lookup,
    * site, name and type, which matches dispatch's parameter list, so the first call resolves and
    * rebinds the site.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         // A linking failure is reported with the site name and type.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   public Dashboard2(DashboardModel model) {
      super(99.0D, 100.0D);
      // The summary receives this panel and the model; it must be assigned before any tick, which
      // reads its width.
      this.summary = new OverlayWidget(this, model);
      // The title text comes from the call site kept in Linkage slot 1, keyed by these two
      // arguments.
      this.getHeader().setTitle(lookupString(740, 310554958909705L));
      this.addChildren(new Widget4[]{this.gauge, this.summary});
   }

   // The first character of the site name selects the kind of handle: field access or method call.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Only 219, 's', 'c' and 'N' select fields; every other first character selects a method, so
      // a site name must have at least one character.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 219 && kind != 's' && kind != 'c' && kind != 'N') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // 'w' binds a virtual call and 'b' a static one; any other method kind binds a special
            // call with the declaring class as caller.
            if (kind == 'w') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == 'b') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            // 219 reads an instance field, 's' writes one, 'c' reads a static field, and 'N'
            // writes a static field.
            if (kind == 219) {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == 's') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 'c') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         // The site passes the long key as its last argument and the member does not take it, so a
         // long parameter that the handle ignores is inserted at that position.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // Any lookup failure becomes a RuntimeException naming the exception class, the member
         // being bound if it was found, and the exception text.
         throw new RuntimeException(new StringBuilder().append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString()).toString());
      }
   }

   /**
    * Same search order as findFieldDeep: owner first, then its interfaces depth-first, with no
    * superclass search.
    */
   private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if((method = findMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if((method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Class resolveClass(long key) {
      // decode runs first so that decoded holds the class name; a String entry is then loaded with
      // Class.forName and the Class is cached in its place.
      int index = decode(key);
      Object entry = entries[index];
      Class resolved;

      try {
         if(entry instanceof String) {
            resolved = Class.forName(decoded[index]);
            entries[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // A loading failure is rethrown as a RuntimeException carrying the exception text.
         throw new RuntimeException(e.toString());
      }

      // An entry that is no longer a String is taken to be a Class already.
      resolved = (Class) entry;
      return resolved;
   }

   // Looks up a method described by an encoded "owner\bname\bparameters...\breturn" entry and caches the result.
   private static Method resolveMethod(long key) {
      int index = decode(key);
      Object entry = entries[index];
      if(entry instanceof String) {
         String descriptor = decoded[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         // The name runs up to the second separator.
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         // Counts the separators after the name. Each type part ends with one, so the count equals
         // the number of types; for parts P1, P2 and R it is 3, which gives 2 parameters and
         // return type R.
         int typeCount = -1;
         int position = end;

         do {
            typeCount++;
            position++;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int cursor = end + 1;

         // Every part is resolved in turn; returnType holds the last one when the loop ends, while
         // the earlier parts fill parameterTypes.
         for(int i = 0; i < typeCount; i++) {
            int next = descriptor.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
            if(i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            cursor = next + 1;
         }

         // The first pass walks the superclass chain and checks the methods declared on each
         // class.
         Class current = owner;

         while(true) {
            Method method = findMethod(current, name, returnType, parameterCount, parameterTypes);
            if(method != null) {
               entries[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            // Reaching a class with no superclass resolves the fixed-key entry and ends the first
            // pass.
            if((current = current.getSuperclass()) == null) {
               resolveClass(246294908425684L);
               break;
            }
         }

         // The second pass walks the chain again and searches each class's interfaces deeply; a
         // class with no superclass continues from the class resolved by the fixed key.
         Class searched = owner;

         while(true) {
            Class[] interfaces;
            if((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if(method != null) {
                     entries[index] = method;
                     return method;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(246294908425684L);
            }
         }

         // When neither pass finds a match, the message lists the owner, return type, name and the
         // comma-separated parameter types.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(name).append('(');
         int i = 0;

         while(i < parameterCount) {
            buffer.append(parameterTypes[i].getName());
            if(++i < parameterCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method) entry;
      }
   }

   public OverlayWidget getSummary() {
      return this.summary;
   }

   // Decodes the table entry selected by the upper bits of the key and returns its index.
   private static int decode(long key) {
      // The top 18 bits choose the slot; a slot whose text is already in decoded, or whose entry
      // is no longer a String, is returned without further work.
      int index = (int) (key >>> 46);
      if(decoded[index] != null) {
         return index;
      }

      Object entry = entries[index];
      if(!(entry instanceof String)) {
         return index;
      }

      int offset;
      // Bits 42 to 47 pick one of 64 offsets from a fixed table; selector 0 gives 4, and 63 falls
      // to the default of 18.
      switch((int) (key >>> 42 & 0x3fL)) {
         case 0: offset = 4; break;
         case 1: offset = 55; break;
         case 2: offset = 12; break;
         case 3: offset = 56; break;
         case 4: offset = 52; break;
         case 5: offset = 61; break;
         case 6: offset = 62; break;
         case 7: offset = 22; break;
         case 8: offset = 7; break;
         case 9: offset = 39; break;
         case 10: offset = 17; break;
         case 11: offset = 38; break;
         case 12: offset = 59; break;
         case 13: offset = 49; break;
         case 14: offset = 6; break;
         case 15: offset = 29; break;
         case 16: offset = 28; break;
         case 17: offset = 15; break;
         case 18: offset = 25; break;
         case 19: offset = 40; break;
         case 20: offset = 47; break;
         case 21: offset = 46; break;
         case 22: offset = 27; break;
         case 23: offset = 1; break;
         case 24: offset = 34; break;
         case 25: offset = 9; break;
         case 26: offset = 48; break;
         case 27: offset = 35; break;
         case 28: offset = 36; break;
         case 29: offset = 10; break;
         case 30: offset = 14; break;
         case 31: offset = 51; break;
         case 32: offset = 60; break;
         case 33: offset = 33; break;
         case 34: offset = 0; break;
         case 35: offset = 45; break;
         case 36: offset = 5; break;
         case 37: offset = 20; break;
         case 38: offset = 53; break;
         case 39: offset = 13; break;
         case 40: offset = 26; break;
         case 41: offset = 31; break;
         case 42: offset = 8; break;
         case 43: offset = 44; break;
         case 44: offset = 11; break;
         case 45: offset = 43; break;
         case 46: offset = 3; break;
         case 47: offset = 19; break;
         case 48: offset = 63; break;
         case 49: offset = 23; break;
         case 50: offset = 42; break;
         case 51: offset = 24; break;
         case 52: offset = 16; break;
         case 53: offset = 37; break;
         case 54: offset = 21; break;
         case 55: offset = 54; break;
         case 56: offset = 32; break;
         case 57: offset = 57; break;
         case 58: offset = 30; break;
         case 59: offset = 41; break;
         case 60: offset = 2; break;
         case 61: offset = 50; break;
         case 62: offset = 58; break;
         default: offset = 18; break;
      }

      int[] mask = new int[6];
      for(int i = 0; i < 6; i++) {
         // The low 42 bits hold six 7-bit groups, most significant first, and the offset is
         // subtracted from each modulo 128: a group of 10 with offset 4 gives 6, and a group of 2
         // with offset 55 gives -53, wrapped to 75.
         int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
         if(value < 0) {
            value += 128;
         }

         mask[i] = value;
      }

      char[] chars = ((String) entry).toCharArray();
      // The six values are XORed onto the characters cyclically; a zero value stops decoding at
      // that point and leaves the remaining characters unchanged.
      for(int i = 0; i < chars.length; i++) {
         int value = mask[i % mask.length];
         if(value == 0) {
            break;
         }

         chars[i] ^= value;
      }

      // Storing the text makes later calls for this slot return at the first check.
      decoded[index] = new String(chars);
      return index;
   }

   /**
    * Casting to the inferred type parameter lets a checked Throwable be thrown from a method that
    * declares none; the RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodHandle dispatchHandle() {
      // Slot 0 caches the handle that bootstrap collects arguments into; a reflective failure is
      // stored as the matching LinkageError, which get then throws on this call and every later
      // one.
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, MethodHandles.lookup().findStatic(Dashboard2.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(0, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType dispatchType() {
      // The types mirror dispatch's parameters: lookup, site, name, type and the packed argument
      // array.
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String lookupString(int index, long key) {
      // Slot 1 holds a call site built once by invoking the bootstrap handle with a lookup, a name
      // and the (int, long) to String type; each call then invokes the site's current target
      // exactly.
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Any throwable from the target passes through unchanged.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 2 caches the handle used to build call sites, with the same failure handling as slot
      // 0.
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Dashboard2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The types mirror bootstrap's parameters, lookup, name and type, and the result is a
      // CallSite.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it.
    */
   private static final class Linkage {
      /**
       * One slot per lazily linked value: 0 the dispatch handle, 1 the string call site, 2 the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only the first record stored in a slot is kept, so threads racing to link all end up
         // with the same result.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on every access rather than retried.
         if(error != null) {
            throw error;
         }

         return value;
      }

      /**
       * Invokes the bootstrap with the given arguments and requires a CallSite whose target type
       * equals arguments[2], the requested type; errors pass through, and any other throwable
       * becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
       * result to the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned as is; otherwise the exception kind
         // is mapped to the matching error, defaulting to IncompatibleClassChangeError, and later
         // checks take precedence over earlier ones.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }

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

         // The error's cause is the original cause when there is one, otherwise the exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * The same unchecked rethrow as the outer rethrow, used by the linking code.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

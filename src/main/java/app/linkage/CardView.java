/*
 * A fixed-size panel that shows a settings-sync widget above a content widget panel, with its
 * label text produced by a lazily linked call site. Its statics link members at run time.
 * stringSite and the handle getters cache their CallSite or MethodHandle, or the LinkageError that
 * blocked it, in Link cells. bootstrap builds MutableCallSites that send their first call to
 * invokeBootstrap, where createHandle turns an encoded long key into a field or method handle and
 * relinks the site. decodeIndex, resolveClass, resolveField and resolveMethod share the two
 * five-slot tables, which the static initializer fills through initTables before any lookup.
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

public class CardView extends Panel {
   private final SettingsSync settingsSync = new SettingsSync();
   private final WidgetPanel content = new WidgetPanel();

   public CardView() {
      // Fixed dimensions 104 and 135 go to the Panel constructor, so the card does not size itself
      // from its children.
      super(104.0D, 135.0D);
      // The label text comes from stringSite. The first call links call-site cell 0, and every
      // later call reuses it, or rethrows the LinkageError stored there.
      this.getLabel().setText(stringSite(6699, 294379642693555L));
      // Both children are added in one call, settingsSync first and content second.
      this.addChildren(new Widget[]{this.settingsSync, this.content});
   }

   public WidgetPanel getContent() {
      return this.content;
   }

   @Override
   public void tick() {
      // Only delegates, so the card does no per-tick work beyond what Panel does.
      super.tick();
   }

   // Decrypts the cached descriptor in the slot selected by the key's top bits, once
   private static int decodeIndex(long key) {
      // The top 18 bits of the key pick the table slot. Both tables have five entries, so any key
      // whose index is 5 or more throws ArrayIndexOutOfBoundsException.
      int index = (int)(key >>> 46);
      // A slot that already has decoded text returns at once, so the decoding below runs at most
      // once per slot as long as calls are not concurrent.
      if(decodedNames[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         // A slot that already holds a resolved Class, Field or Method has nothing to decode. Slot
         // 1 starts in this state with the int type.
         if(!(cached instanceof String)) {
            return index;
         } else {
            char[] chars = ((String)cached).toCharArray();
            int[] keys = new int[6];
            // Bits 42 to 47 pick one of 64 offsets from the table below, and the default branch
            // covers value 63.
            int shift = (int)(key >>> 42 & 63L);
            switch(shift) {
            case 0:
               shift = 23;
               break;
            case 1:
               shift = 31;
               break;
            case 2:
               shift = 36;
               break;
            case 3:
               shift = 0;
               break;
            case 4:
               shift = 48;
               break;
            case 5:
               shift = 17;
               break;
            case 6:
               shift = 45;
               break;
            case 7:
               shift = 37;
               break;
            case 8:
               shift = 22;
               break;
            case 9:
               shift = 28;
               break;
            case 10:
               shift = 39;
               break;
            case 11:
               shift = 44;
               break;
            case 12:
               shift = 12;
               break;
            case 13:
               shift = 55;
               break;
            case 14:
               shift = 7;
               break;
            case 15:
               shift = 49;
               break;
            case 16:
               shift = 21;
               break;
            case 17:
               shift = 14;
               break;
            case 18:
               shift = 34;
               break;
            case 19:
               shift = 60;
               break;
            case 20:
               shift = 58;
               break;
            case 21:
               shift = 8;
               break;
            case 22:
               shift = 24;
               break;
            case 23:
               shift = 50;
               break;
            case 24:
               shift = 63;
               break;
            case 25:
               shift = 52;
               break;
            case 26:
               shift = 3;
               break;
            case 27:
               shift = 15;
               break;
            case 28:
               shift = 53;
               break;
            case 29:
               shift = 20;
               break;
            case 30:
               shift = 32;
               break;
            case 31:
               shift = 11;
               break;
            case 32:
               shift = 33;
               break;
            case 33:
               shift = 27;
               break;
            case 34:
               shift = 54;
               break;
            case 35:
               shift = 51;
               break;
            case 36:
               shift = 61;
               break;
            case 37:
               shift = 42;
               break;
            case 38:
               shift = 25;
               break;
            case 39:
               shift = 16;
               break;
            case 40:
               shift = 5;
               break;
            case 41:
               shift = 56;
               break;
            case 42:
               shift = 2;
               break;
            case 43:
               shift = 13;
               break;
            case 44:
               shift = 59;
               break;
            case 45:
               shift = 40;
               break;
            case 46:
               shift = 9;
               break;
            case 47:
               shift = 30;
               break;
            case 48:
               shift = 18;
               break;
            case 49:
               shift = 1;
               break;
            case 50:
               shift = 47;
               break;
            case 51:
               shift = 38;
               break;
            case 52:
               shift = 41;
               break;
            case 53:
               shift = 19;
               break;
            case 54:
               shift = 29;
               break;
            case 55:
               shift = 26;
               break;
            case 56:
               shift = 35;
               break;
            case 57:
               shift = 46;
               break;
            case 58:
               shift = 57;
               break;
            case 59:
               shift = 10;
               break;
            case 60:
               shift = 6;
               break;
            case 61:
               shift = 4;
               break;
            case 62:
               shift = 43;
               break;
            default:
               shift = 62;
            }

            int offset = shift;

            int i;
            for(i = 0; i < 6; ++i) {
               // The low 42 bits split into six 7-bit fields, most significant first. The offset
               // is subtracted from each and the result wrapped into 0..127. For example, a field
               // of 5 with offset 23 gives -18, which becomes 110.
               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if(part < 0) {
                  part += 128;
               }

               keys[i] = part;
            }

            // The six keys are XORed over the characters in rotation. A zero key stops decoding at
            // that character and leaves the rest of the string as stored.
            for(i = 0; i < chars.length; ++i) {
               int mask = keys[i % keys.length];
               if(mask == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            // Storing the text makes every later call take the early return above.
            decodedNames[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Turns a slot's decoded name into a Class through Class.forName and replaces the cached string
    * with that Class, so the load happens only once. Any failure is rethrown as a RuntimeException
    * that carries only the original exception's text, not the exception itself.
    */
   private static Class resolveClass(long key) {
      Class resolved = null;
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];

      try {
         if(cached instanceof String) {
            cached = Class.forName(decodedNames[index]);
            resolvedCache[index] = cached;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   /**
    * Matches one class's own declared fields only, never inherited ones. The name must be equal
    * and the type must be the identical Class object. Returns null when nothing matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         if(fields[i].getName().equals(name) && fields[i].getType() == type) {
            return fields[i];
         }
      }

      return null;
   }

   /**
    * Searches the class first, then each superinterface recursively in declaration order, and
    * returns the first match.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findFieldInInterfaces(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // Descriptor layout: owner class key, field name, field type key, separated by '\b'
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      // A slot already replaced by a Field is returned without parsing again.
      if(!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String[] names = decodedNames;
         String descriptor = names[index];
         // Character 8 is the '\b' separator. The owner and type keys are base-36 longs fed back
         // into resolveClass. For example, an owner part "abc" parses to 10*1296 + 11*36 + 12 =
         // 13368.
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, end);
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end + 1), 36));
         Class current = owner;

         // Each level checks declared fields, then that level's interfaces, then moves to the
         // superclass. The first hit is cached in the slot.
         while(true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if(field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                  if(field != null) {
                     resolvedCache[index] = field;
                     return field;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming the owner, the field type and the field name.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // When getSuperclass gives null, as it does for interfaces, the walk continues from
            // the class resolved by a fixed key instead of stopping.
            if(current == null) {
               current = resolveClass(236969804070014L);
            }
         }
      }
   }

   /**
    * Parallel five-slot tables. resolvedCache holds either a string still to be decoded or the
    * resolved Class, Field or Method, and decodedNames holds the decoded descriptor text for the
    * same slot.
    */
   private static final String[] decodedNames = new String[5];
   private static final Object[] resolvedCache = new Object[5];

   /**
    * Creates a site whose starting target is the invoke handle, with lookup, site, name and type
    * bound in front and every call argument collected into an Object[]. That is the shape
    * invokeBootstrap takes, cast to the site's own type.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type});
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   // Links the call site on first use; the last argument carries the member key
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The caller must pass a boxed Long as the final argument. Anything else fails the cast,
         // and rethrow passes that failure on.
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = createHandle(lookup, site, name, type, key);
         // Retargeting first means later calls go straight to the resolved member and skip this
         // linking step.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The current call is still completed here by spreading the collected arguments back onto
         // the new handle.
         MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
         return spreader.invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      Field field = null;
      Method method = null;
      char kind = name.charAt(0);

      MethodHandle handle;
      try {
         switch(kind) {
         case 'r':
         case '\u00a2':
         case '\u00ea':
         case 'O':
            field = resolveField(key);
            Class fieldOwner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            switch(kind) {
            case 'r':
               handle = lookup.findGetter(fieldOwner, fieldName, fieldType);
               break;
            case '\u00a2':
               handle = lookup.findSetter(fieldOwner, fieldName, fieldType);
               break;
            case '\u00ea':
               handle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
               break;
            default:
               handle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
            }
            break;
         default:
            method = resolveMethod(key);
            Class methodOwner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            switch(kind) {
            case 'j':
               handle = lookup.findVirtual(methodOwner, methodName, methodType);
               break;
            case '\u00c6':
               handle = lookup.findStatic(methodOwner, methodName, methodType);
               break;
            default:
               handle = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
            }
         }

         // The trailing long key parameter is dropped so the handle accepts the site's full type.
         // For example, a getter (Owner)Type becomes (Owner,long)Type.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // The message records the exception class, the member if one was resolved or " null ",
         // and the exception text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * A method matches only if its name is equal, its return type is the identical Class, it has
    * the same parameter count and each parameter type is identical. Setting j past parameterCount
    * marks a mismatch so the check below fails.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         if(methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
            Class[] declared = methods[i].getParameterTypes();
            if(declared.length == parameterCount) {
               int j;
               for(j = 0; j < parameterCount; ++j) {
                  if(declared[j] != parameterTypes[j]) {
                     j = parameterCount + 1;
                     break;
                  }
               }

               if(j == parameterCount) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   // Descriptor layout: owner class key, method name, parameter type keys, return type key, separated by '\b'
   private static Method resolveMethod(long key) {
      Class returnType = null;
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if(!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String[] names = decodedNames;
         String descriptor = names[index];
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, end);
         // Counts separators after the method name. Every type key must end with '\b', and the
         // last key is the return type. For "o\bm\bA\bB\bR\b" the count is 3, giving two
         // parameters A and B and return type R. For "o\bm\bR\b" the count is 1, giving no
         // parameters.
         int count = -1;
         int position = end;

         do {
            ++count;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         Class[] parameterTypes = new Class[count - 1];
         int parameterCount = count - 1;
         int offset = end + 1;

         int i;
         for(i = 0; i < count; ++i) {
            position = descriptor.indexOf(8, offset);
            // Each key is loaded in turn into returnType. After the loop it holds the last key,
            // which the check below keeps out of parameterTypes.
            returnType = resolveClass(Long.parseLong(descriptor.substring(offset, position), 36));
            if(i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            offset = position + 1;
         }

         // The first pass checks only declared methods along the superclass chain. Interfaces are
         // searched in a second pass, so a class method always wins over an interface method with
         // the same signature.
         Class current = owner;

         while(true) {
            Method found = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
            if(found != null) {
               resolvedCache[index] = found;
               return found;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // A null superclass ends the first pass after resolving the fixed-key class, whose
            // result is not used.
            if(current == null) {
               resolveClass(236969804070014L);
               break;
            }
         }

         // The second pass checks every superclass level's interfaces depth-first, and the first
         // hit is cached.
         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(i = 0; i < interfaces.length; ++i) {
                  Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                  if(found != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(236969804070014L);
            }
         }

         // When neither pass finds the method, the message lists the owner, the return type, the
         // name and the parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(i = 0; i < parameterCount; ++i) {
            message.append(parameterTypes[i].getName());
            if(i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Throws any Throwable unchanged, checked exceptions included. The declared return type only
    * lets callers write "throw rethrow(...)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Slot 1 starts already resolved to the primitive int type with a decoded name, so decodeIndex
    * and resolveClass return it without decoding or calling Class.forName. The other slots start
    * as strings and go through decoding on first use.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   private static String stringSite(int id, long key) {
      // Cell 0 holds the linked CallSite or the LinkageError that stopped linking. Either way,
      // linking is tried only once.
      Link linked = (Link)Link.cells.get(0);
      if(linked == null) {
         try {
            linked = Link.keep(0, Link.site(stringBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Link.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int,long)String. Link.site has checked
         // this against stringSiteType before the site was stored.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Link.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrapHandle() {
      // Cell 1 caches the bootstrap handle. A ReflectiveOperationException is converted by
      // Link.failure, so every failure is stored as a LinkageError.
      Link linked = (Link)Link.cells.get(1);
      if(linked == null) {
         try {
            linked = Link.keep(1, MethodHandles.lookup().findStatic(CardView.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Link.keep(1, (Object)null, Link.failure(error));
         } catch (LinkageError error) {
            linked = Link.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle invokeHandle() {
      // Cell 2 caches the handle that bootstrap binds into each new site, with the same conversion
      // and storing of failures as cell 1.
      Link linked = (Link)Link.cells.get(2);
      if(linked == null) {
         try {
            linked = Link.keep(2, MethodHandles.lookup().findStatic(CardView.class, "", invokeType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Link.keep(2, (Object)null, Link.failure(error));
         } catch (LinkageError error) {
            linked = Link.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      initTables();
   }

   /**
    * Holds one linkage result, a value or an error. The shared cells array keeps one Link for each
    * of the three cached links.
    */
   private static final class Link {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      Link(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Link keep(int cell, Object value, LinkageError error) {
         // compareAndSet makes the first stored Link win when threads race. keep returns whatever
         // ended up in the cell, which may be another thread's result.
         cells.compareAndSet(cell, null, new Link(value, error));
         return (Link)cells.get(cell);
      }

      Object get() {
         // A stored error is thrown on every access, so a failed link keeps failing the same way.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               // The result must be a CallSite whose target type equals the expected type passed
               // as arguments[2]. Errors pass through unchanged, and any other Throwable is
               // wrapped in BootstrapMethodError.
               if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            // Requires a bootstrap with at least two parameters and a Lookup first. The result is
            // passed through an identity handle of the Class in arguments[2], which checks or
            // converts it to that type.
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         // A LinkageError cause is returned as it is. Otherwise the later checks overwrite the
         // default IncompatibleClassChangeError with a matching subclass, and the cause is set to
         // the original cause or, if there is none, to the exception itself.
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

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, for use by the linking code.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

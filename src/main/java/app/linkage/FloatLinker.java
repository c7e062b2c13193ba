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

public class FloatLinker extends DynamicLinker5 {
   private final MemberAccessor accessor;
   // Decoded member descriptors, filled lazily by decode()
   private static final String[] descriptors;
   // Encoded descriptors, replaced by the resolved Class, Field or Method once looked up
   private static final Object[] members;
   private static boolean ready;

   public FloatLinker() {
      super(Settings3.FLOAT_ENTRY);
      this.accessor = this.bindAccessor(stringSite(859, 317947418535542L), false, Float.TYPE);
   }

   public static boolean isReady() {
      return ready;
   }

   public static void setReady(boolean value) {
      ready = value;
   }

   public static boolean needsInit() {
      try {
         if(!isReady()) {
            return true;
         }
      } catch(GameException exception) {
         throw unwrap(exception);
      }

      return false;
   }

   private static GameException unwrap(GameException exception) {
      return exception;
   }

   private static Object link(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle handle = resolve(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   static float floatOf(FloatLinker linker) {
      return linker.readFloat();
   }

   private float readFloat() {
      return this.accessor.getFloat(null);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static Class classFor(long key) {
      int index = decode(key);
      Object cached = members[index];
      Class loaded;

      try {
         if(cached instanceof String) {
            loaded = Class.forName(descriptors[index]);
            members[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      loaded = (Class)cached;
      return loaded;
   }

   private static Field fieldFor(long key) {
      int index = decode(key);
      Object cached = members[index];
      if(cached instanceof String) {
         // Descriptor: owner key, field name and field type key, separated by '\b'
         String spec = descriptors[index];
         int separator = spec.indexOf(8);
         Class owner = classFor(Long.parseLong(spec.substring(0, separator), 36));
         separator = separator + 1;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         nameEnd = nameEnd + 1;
         Class fieldType = classFor(Long.parseLong(spec.substring(nameEnd), 36));
         Class current = owner;

         while(true) {
            Field field = findField(current, name, fieldType);
            if(field != null) {
               members[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if(inherited != null) {
                     members[index] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = classFor(252255174997825L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method methodFor(long key) {
      int index = decode(key);
      Object cached = members[index];
      if(cached instanceof String) {
         // Descriptor: owner key, method name, then parameter type keys and the return type key, separated by '\b'
         String spec = descriptors[index];
         int separator = spec.indexOf(8);
         Class owner = classFor(Long.parseLong(spec.substring(0, separator), 36));
         separator = separator + 1;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = spec.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int start = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf(8, start);
            returnType = classFor(Long.parseLong(spec.substring(start, end), 36));
            if(i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findMethod(current, name, returnType, paramCount, paramTypes);
            if(method != null) {
               members[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               classFor(252255174997825L);
               break;
            }
         }

         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                  if(inherited != null) {
                     members[index] = inherited;
                     return inherited;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = classFor(252255174997825L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < paramCount; ++i) {
            message.append(paramTypes[i].getName());
            if(i + 1 < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters = method.getParameterTypes();
            if(parameters.length == paramCount) {
               int matched = 0;

               while(true) {
                  if(matched >= paramCount) {
                     return method;
                  }

                  if(parameters[matched] != paramTypes[matched]) {
                     break;
                  }

                  ++matched;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findMethod(owner, name, returnType, paramCount, paramTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static MethodHandle resolve(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The first character selects the kind of handle: 'V', 'b', 'K' and '\u00f9' are field
      // getter, setter, static getter and static setter; '\u00f0' and '\u00a4' are virtual and static methods
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         Class owner;
         String memberName;
         Class memberType;
         if(kind != 86 && kind != 98 && kind != 75 && kind != 249) {
            method = methodFor(key);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            memberType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();
            MethodType methodType = MethodType.methodType(memberType, paramTypes);
            if(kind == 240) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if(kind == 164) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = fieldFor(key);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            memberType = field.getType();
            if(kind == 86) {
               handle = lookup.findGetter(owner, memberName, memberType);
            } else if(kind == 98) {
               handle = lookup.findSetter(owner, memberName, memberType);
            } else if(kind == 75) {
               handle = lookup.findStaticGetter(owner, memberName, memberType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, memberType);
            }
         }

         int paramCount = type.parameterCount();
         return MethodHandles.dropArguments(handle, paramCount - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static String stringSite(int id, long key) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FloatLinker.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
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

   private static MethodHandle linkHandle() {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(FloatLinker.class, "", linkType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Unmasks the descriptor at the key's slot once, using a 6-entry XOR key derived from the key bits
   private static int decode(long key) {
      int index = (int)(key >>> 46);
      if(descriptors[index] != null) {
         return index;
      } else {
         Object encoded = members[index];
         if(!(encoded instanceof String)) {
            return index;
         } else {
            byte shift;
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 24;
               break;
            case 1:
               shift = 36;
               break;
            case 2:
               shift = 51;
               break;
            case 3:
               shift = 25;
               break;
            case 4:
               shift = 23;
               break;
            case 5:
               shift = 34;
               break;
            case 6:
               shift = 13;
               break;
            case 7:
               shift = 58;
               break;
            case 8:
               shift = 2;
               break;
            case 9:
               shift = 60;
               break;
            case 10:
               shift = 41;
               break;
            case 11:
               shift = 57;
               break;
            case 12:
               shift = 42;
               break;
            case 13:
               shift = 11;
               break;
            case 14:
               shift = 0;
               break;
            case 15:
               shift = 52;
               break;
            case 16:
               shift = 62;
               break;
            case 17:
               shift = 20;
               break;
            case 18:
               shift = 47;
               break;
            case 19:
               shift = 63;
               break;
            case 20:
               shift = 1;
               break;
            case 21:
               shift = 37;
               break;
            case 22:
               shift = 44;
               break;
            case 23:
               shift = 50;
               break;
            case 24:
               shift = 26;
               break;
            case 25:
               shift = 56;
               break;
            case 26:
               shift = 12;
               break;
            case 27:
               shift = 49;
               break;
            case 28:
               shift = 15;
               break;
            case 29:
               shift = 5;
               break;
            case 30:
               shift = 55;
               break;
            case 31:
               shift = 18;
               break;
            case 32:
               shift = 9;
               break;
            case 33:
               shift = 38;
               break;
            case 34:
               shift = 3;
               break;
            case 35:
               shift = 4;
               break;
            case 36:
               shift = 48;
               break;
            case 37:
               shift = 16;
               break;
            case 38:
               shift = 61;
               break;
            case 39:
               shift = 6;
               break;
            case 40:
               shift = 30;
               break;
            case 41:
               shift = 35;
               break;
            case 42:
               shift = 7;
               break;
            case 43:
               shift = 45;
               break;
            case 44:
               shift = 54;
               break;
            case 45:
               shift = 43;
               break;
            case 46:
               shift = 17;
               break;
            case 47:
               shift = 8;
               break;
            case 48:
               shift = 32;
               break;
            case 49:
               shift = 21;
               break;
            case 50:
               shift = 10;
               break;
            case 51:
               shift = 28;
               break;
            case 52:
               shift = 27;
               break;
            case 53:
               shift = 39;
               break;
            case 54:
               shift = 33;
               break;
            case 55:
               shift = 29;
               break;
            case 56:
               shift = 22;
               break;
            case 57:
               shift = 19;
               break;
            case 58:
               shift = 53;
               break;
            case 59:
               shift = 14;
               break;
            case 60:
               shift = 40;
               break;
            case 61:
               shift = 31;
               break;
            case 62:
               shift = 46;
               break;
            default:
               shift = 59;
            }

            int[] mask = new int[6];

            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L);
               value -= shift;
               if(value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)encoded).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int bits = mask[i % mask.length];
               if(bits == '\u0000') {
                  break;
               }

               chars[i] ^= bits;
            }

            descriptors[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initTables() {
      Object[] table = members;
      table[0] = "";
      table[1] = Integer.TYPE;
      descriptors[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   static {
      descriptors = new String[5];
      members = new Object[5];
      initTables();
      if(!isReady()) {
         setReady(true);
      }

   }

   private static final class Linkage {
      static final AtomicReferenceArray<FloatLinker.Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static FloatLinker.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new FloatLinker.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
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

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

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

public class MethodLinker2 extends DynamicLinker5 {
   public MethodInvoker primary;
   private static final Object[] resolved = new Object[5];
   public MethodInvoker fallback;
   private static final String[] encodedNames = new String[5];

   static {
      initTables();
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(bootstrapAndInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type),
               type
            )
         );
      } catch (Exception ex) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
      }

      return site;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static GameException asRuntime(GameException exception) {
      return exception;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field found = findFieldInHierarchy(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The first character of the call site name selects the kind of member handle to build.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (kind != 162 && kind != 241 && kind != 253 && kind != 76) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 79) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 84) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 162) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 241) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 253) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         StringBuilder message = new StringBuilder()
            .append(ex.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(ex.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object bootstrapAndInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
         return spreader.invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public boolean invokeWithFlags(
      Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, boolean flag, long value
   ) {
      try {
         if (VersionInfo.level() >= 23) {
            return this.primary.invoke(arg1, arg2, arg3, arg5, arg6, arg7, flag, value);
         }
      } catch (GameException ex) {
         throw asRuntime(ex);
      }

      try {
         if (ReflectiveBridge.available) {
            return this.primary.invoke(arg1, arg2, arg3, arg4, arg6, arg7, flag);
         }
      } catch (GameException ex) {
         throw asRuntime(ex);
      }

      return this.primary.invoke(arg1, arg2, arg3, arg4, arg6, arg7, flag);
   }

   public MethodLinker2() {
      super(Settings3.ownerType);
      if (VersionInfo.level() >= 23) {
         try {
            if (VersionInfo.level() < 35) {
               this.fallback = this.newVarargsFieldRef(
                  decodeString0(598, 282967177425161L),
                  ReflectiveBridge.available,
                  boolean.class,
                  Settings3.firstParamType,
                  Settings3.secondParamType,
                  Settings3.thirdParamType,
                  Settings3.fourthParamType,
                  Settings3.fifthParamType,
                  boolean.class,
                  long.class
               );
               this.primary = this.newVarargsFieldRef(
                  decodeString1(599, 282967177425161L),
                  ReflectiveBridge.available,
                  boolean.class,
                  Settings3.firstParamType,
                  Settings3.secondParamType,
                  Settings3.thirdParamType,
                  Settings3.fourthParamType,
                  Settings3.fifthParamType,
                  boolean.class,
                  long.class
               );
            }
         } catch (GameException ex) {
            throw asRuntime(ex);
         }
      } else {
         // Older versions link the variant without the trailing long parameter.
         label319: {
            try {
               if (Client.instance.isActive()) {
                  this.fallback = this.newVarargsFieldRef(
                     decodeString2(600, 282967177425161L),
                     true,
                     boolean.class,
                     new Class[]{Settings3.firstParamType, Settings3.secondParamType, Settings3.thirdParamType, Settings3.fourthParamType, Settings3.fifthParamType, boolean.class}
                  );
                  break label319;
               }
            } catch (GameException ex) {
               throw asRuntime(ex);
            }

            this.fallback = this.newVarargsFieldRef(
               decodeString3(601, 282967177425161L),
               ReflectiveBridge.available,
               boolean.class,
               new Class[]{Settings3.firstParamType, Settings3.secondParamType, Settings3.thirdParamType, Settings3.fourthParamType, Settings3.fifthParamType, boolean.class}
            );
         }

         try {
            if (ReflectiveBridge.available && !Client.instance.isActive()) {
               this.primary = this.newVarargsFieldRef(
                  decodeString4(602, 282967177425161L),
                  false,
                  boolean.class,
                  new Class[]{Settings3.firstParamType, Settings3.secondParamType, Settings3.legacyThirdParamType, Settings3.fourthParamType, Settings3.fifthParamType, boolean.class}
               );
               return;
            }
         } catch (GameException ex) {
            throw asRuntime(ex);
         }

         this.primary = this.newVarargsFieldRef(
            decodeString5(603, 282967177425161L),
            true,
            boolean.class,
            new Class[]{Settings3.firstParamType, Settings3.secondParamType, Settings3.legacyThirdParamType, Settings3.fourthParamType, Settings3.fifthParamType, boolean.class}
         );
      }
   }

   // Decodes the table entry addressed by the upper bits of the key, XOR-ing it with a key-derived mask.
   private static int decodeEntry(long key) {
      int index = (int)(key >>> 46);
      if (encodedNames[index] != null) {
         return index;
      } else {
         Object entry = resolved[index];
         if (!(entry instanceof String)) {
            return index;
         } else {
            int offset;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 6;
                  break;
               case 1:
                  offset = 37;
                  break;
               case 2:
                  offset = 41;
                  break;
               case 3:
                  offset = 26;
                  break;
               case 4:
                  offset = 57;
                  break;
               case 5:
                  offset = 39;
                  break;
               case 6:
                  offset = 60;
                  break;
               case 7:
                  offset = 1;
                  break;
               case 8:
                  offset = 62;
                  break;
               case 9:
                  offset = 35;
                  break;
               case 10:
                  offset = 45;
                  break;
               case 11:
                  offset = 28;
                  break;
               case 12:
                  offset = 30;
                  break;
               case 13:
                  offset = 47;
                  break;
               case 14:
                  offset = 17;
                  break;
               case 15:
                  offset = 42;
                  break;
               case 16:
                  offset = 52;
                  break;
               case 17:
                  offset = 38;
                  break;
               case 18:
                  offset = 0;
                  break;
               case 19:
                  offset = 19;
                  break;
               case 20:
                  offset = 44;
                  break;
               case 21:
                  offset = 58;
                  break;
               case 22:
                  offset = 11;
                  break;
               case 23:
                  offset = 32;
                  break;
               case 24:
                  offset = 33;
                  break;
               case 25:
                  offset = 54;
                  break;
               case 26:
                  offset = 20;
                  break;
               case 27:
                  offset = 7;
                  break;
               case 28:
                  offset = 49;
                  break;
               case 29:
                  offset = 56;
                  break;
               case 30:
                  offset = 63;
                  break;
               case 31:
                  offset = 40;
                  break;
               case 32:
                  offset = 46;
                  break;
               case 33:
                  offset = 23;
                  break;
               case 34:
                  offset = 22;
                  break;
               case 35:
                  offset = 43;
                  break;
               case 36:
                  offset = 36;
                  break;
               case 37:
                  offset = 55;
                  break;
               case 38:
                  offset = 53;
                  break;
               case 39:
                  offset = 4;
                  break;
               case 40:
                  offset = 14;
                  break;
               case 41:
                  offset = 27;
                  break;
               case 42:
                  offset = 59;
                  break;
               case 43:
                  offset = 3;
                  break;
               case 44:
                  offset = 34;
                  break;
               case 45:
                  offset = 51;
                  break;
               case 46:
                  offset = 5;
                  break;
               case 47:
                  offset = 24;
                  break;
               case 48:
                  offset = 16;
                  break;
               case 49:
                  offset = 29;
                  break;
               case 50:
                  offset = 2;
                  break;
               case 51:
                  offset = 12;
                  break;
               case 52:
                  offset = 25;
                  break;
               case 53:
                  offset = 21;
                  break;
               case 54:
                  offset = 48;
                  break;
               case 55:
                  offset = 13;
                  break;
               case 56:
                  offset = 9;
                  break;
               case 57:
                  offset = 18;
                  break;
               case 58:
                  offset = 61;
                  break;
               case 59:
                  offset = 50;
                  break;
               case 60:
                  offset = 15;
                  break;
               case 61:
                  offset = 10;
                  break;
               case 62:
                  offset = 31;
                  break;
               default:
                  offset = 8;
            }

            int base = offset;
            int[] masks = new int[6];

            for (int i = 0; i < 6; i++) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - base;
               if (value < 0) {
                  value += 128;
               }

               masks[i] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            encodedNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static Class resolveClass(long key) {
      Object loaded = null;
      int index = decodeEntry(key);
      Object entry = resolved[index];

      try {
         if (entry instanceof String) {
            loaded = Class.forName(encodedNames[index]);
            resolved[index] = loaded;
            return (Class)loaded;
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }

      return (Class)entry;
   }

   private static Field resolveField(long key) {
      int index = decodeEntry(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String spec = encodedNames[index];
         int start = 0;
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(start, end), 36));
         start = ++end;
         end = spec.indexOf(8, end);
         String fieldName = spec.substring(start, end);
         start = ++end;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(start), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               resolved[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (found != null) {
                     resolved[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(246886537251774L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeEntry(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String spec = encodedNames[index];
         int start = 0;
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(start, end), 36));
         start = ++end;
         end = spec.indexOf(8, end);
         String methodName = spec.substring(start, end);
         int count = -1;
         int position = end;

         // Counts the type entries after the name; the last one is the return type.
         do {
            count++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);

         Class[] paramTypes = new Class[count - 1];
         Class returnType = null;
         start = end + 1;

         for (int i = 0; i < count; i++) {
            end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (method != null) {
               resolved[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(246886537251774L);
               break;
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (found != null) {
                     resolved[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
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

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(246886537251774L);
            }
         }
      } else {
         return (Method)entry;
      }
   }

   private static void initTables() {
      resolved[0] = "";
      resolved[1] = Integer.TYPE;
      encodedNames[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if (declared.length == paramCount) {
               int i = 0;

               while (true) {
                  if (i < paramCount) {
                     if (declared[i] == paramTypes[i]) {
                        i++;
                        continue;
                     }
                     break;
                  }

                  return method;
               }
            }
         }
      }

      return null;
   }

   private static MethodHandle bootstrapAndInvokeHandle() {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(MethodLinker2.class, "", bootstrapAndInvokeType());
            linked = Linkage.keep(0, handle, (LinkageError)noError);
         } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(0, (Object)null, Linkage.failure(ex));
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapAndInvokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeString0(int id, long key) {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Object site = Linkage.site(bootstrapHandle(), lookup, "", stringDecodeType());
            linked = Linkage.keep(1, site, (LinkageError)noError);
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(MethodLinker2.class, "", bootstrapType());
            linked = Linkage.keep(2, handle, (LinkageError)noError);
         } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(2, (Object)null, Linkage.failure(ex));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringDecodeType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeString1(int id, long key) {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Object site = Linkage.site(bootstrapHandle(), lookup, "", stringDecodeType());
            linked = Linkage.keep(3, site, (LinkageError)noError);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString2(int id, long key) {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Object site = Linkage.site(bootstrapHandle(), lookup, "", stringDecodeType());
            linked = Linkage.keep(4, site, (LinkageError)noError);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString3(int id, long key) {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Object site = Linkage.site(bootstrapHandle(), lookup, "", stringDecodeType());
            linked = Linkage.keep(5, site, (LinkageError)noError);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString4(int id, long key) {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Object site = Linkage.site(bootstrapHandle(), lookup, "", stringDecodeType());
            linked = Linkage.keep(6, site, (LinkageError)noError);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString5(int id, long key) {
      LinkageError noError = null;
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Object site = Linkage.site(bootstrapHandle(), lookup, "", stringDecodeType());
            linked = Linkage.keep(7, site, (LinkageError)noError);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Linkage)null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }

            Object made = bootstrap.invokeWithArguments(arguments);
            Object result = MethodHandles.identity((Class)arguments[2]).invoke(made);
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

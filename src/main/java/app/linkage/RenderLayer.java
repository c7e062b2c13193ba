/*
 * A toggle button bound to a ToggleModel: clicks flip the model's enabled flag, and each render
 * shows either the model's label or, when that label differs from its default and the button is
 * not pressed, a decoded prefix followed by the model's value. Text constants and member
 * references go through a runtime linkage layer. A long key picks a slot in two shared five-entry
 * tables; decodeIndex unmasks the slot's text once, and resolveClass, resolveField and
 * resolveMethod turn that text into reflective objects cached back into the same slot. Call-site
 * bootstrap methods map those members to method handles and relink the site, while CallLinkage
 * keeps each bootstrap handle or its linkage error in one of three atomic cells.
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

public class RenderLayer extends ToggleWidget {
   /**
    * Every read of the enabled state and the label goes through this model; the widget keeps no
    * copy of the flag.
    */
   private ToggleModel model;

   /**
    * Active state mirrors the model, so a change made elsewhere shows up on the next query.
    */
   @Override
   public boolean isActive() {
      return this.model.isEnabled();
   }

   public ToggleModel getTarget() {
      return this.model;
   }

   @Override
   public void render() {
      String text = this.model.getLabel();

      try {
         // The value-based text replaces the label only when the model's label has moved away from
         // its default and the button is not held down; otherwise the plain label is shown.
         if (!this.model.getDefaultLabel().equals(this.model.getLabel()) && !this.isPressed()) {
            text = decodeString(784, 303996764503249L) + this.model.getValue();
         }
      } catch (GameException e) {
         // unwrap hands back the same exception, so the GameException propagates unchanged.
         throw unwrap(e);
      }

      // Text is set before super.render so the parent draws the text chosen here.
      this.setText(text);
      super.render();
   }

   @Override
   public void onClick(ClickEvent event) {
      try {
         // Flips the flag on the model itself; the shown text catches up on the next render call.
         this.model.setEnabled(!this.model.isEnabled());
      } catch (GameException e) {
         throw unwrap(e);
      }
   }

   private static GameException unwrap(GameException exception) {
      return exception;
   }

   public RenderLayer(ToggleModel model) {
      // The initial button text is the model's label, so model must be non-null because it is read
      // before it is stored.
      super(Defaults.TOGGLE, model.getLabel());
      this.model = model;
   }

   /**
    * Per-slot storage: a masked String until first use, then the Class, Field or Method it names.
    * Any index produced by decodeIndex must be below 5.
    */
   private static final Object[] cellValues = new Object[5];
   /**
    * Unmasked text for each slot, null until decodeIndex fills it; a non-null entry marks the slot
    * as already decoded.
    */
   private static final String[] cellNames = new String[5];

   static {
      initTables();
   }

   // Decodes the masked table entry selected by the key once and caches the plain text.
   private static int decodeIndex(long key) {
      // The key's bits above 45 select the slot, e.g. a key whose top bits equal 3 reads slot 3.
      int index = (int) (key >>> 46);
      if (cellNames[index] != null) {
         return index;
      }

      Object encoded = cellValues[index];
      // A slot that already holds a resolved Class, Field or Method has nothing to unmask.
      if (!(encoded instanceof String)) {
         return index;
      }

      int cursor = 0;
      int offset;
      // Bits 42 to 47 pick a shift from 0 to 63 through a fixed permutation; the value 63 falls to
      // the default.
      switch ((int) (key >>> 42 & 63L)) {
      case 0:
         offset = 43;
         break;
      case 1:
         offset = 61;
         break;
      case 2:
         offset = 12;
         break;
      case 3:
         offset = 1;
         break;
      case 4:
         offset = 5;
         break;
      case 5:
         offset = 62;
         break;
      case 6:
         offset = 37;
         break;
      case 7:
         offset = 23;
         break;
      case 8:
         offset = 38;
         break;
      case 9:
         offset = 56;
         break;
      case 10:
         offset = 11;
         break;
      case 11:
         offset = 48;
         break;
      case 12:
         offset = 40;
         break;
      case 13:
         offset = 22;
         break;
      case 14:
         offset = 55;
         break;
      case 15:
         offset = 36;
         break;
      case 16:
         offset = 42;
         break;
      case 17:
         offset = 16;
         break;
      case 18:
         offset = 28;
         break;
      case 19:
         offset = 24;
         break;
      case 20:
         offset = 57;
         break;
      case 21:
         offset = 33;
         break;
      case 22:
         offset = 19;
         break;
      case 23:
         offset = 51;
         break;
      case 24:
         offset = 32;
         break;
      case 25:
         offset = 20;
         break;
      case 26:
         offset = 27;
         break;
      case 27:
         offset = 26;
         break;
      case 28:
         offset = 46;
         break;
      case 29:
         offset = 45;
         break;
      case 30:
         offset = 34;
         break;
      case 31:
         offset = 35;
         break;
      case 32:
         offset = 2;
         break;
      case 33:
         offset = 6;
         break;
      case 34:
         offset = 25;
         break;
      case 35:
         offset = 29;
         break;
      case 36:
         offset = 63;
         break;
      case 37:
         offset = 3;
         break;
      case 38:
         offset = 17;
         break;
      case 39:
         offset = 18;
         break;
      case 40:
         offset = 58;
         break;
      case 41:
         offset = 53;
         break;
      case 42:
         offset = 60;
         break;
      case 43:
         offset = 14;
         break;
      case 44:
         offset = 41;
         break;
      case 45:
         offset = 31;
         break;
      case 46:
         offset = 49;
         break;
      case 47:
         offset = 50;
         break;
      case 48:
         offset = 47;
         break;
      case 49:
         offset = 44;
         break;
      case 50:
         offset = 13;
         break;
      case 51:
         offset = 7;
         break;
      case 52:
         offset = 21;
         break;
      case 53:
         offset = 8;
         break;
      case 54:
         offset = 54;
         break;
      case 55:
         offset = 39;
         break;
      case 56:
         offset = 4;
         break;
      case 57:
         offset = 9;
         break;
      case 58:
         offset = 52;
         break;
      case 59:
         offset = 10;
         break;
      case 60:
         offset = 15;
         break;
      case 61:
         offset = 30;
         break;
      case 62:
         offset = 0;
         break;
      default:
         offset = 59;
      }

      int shift = offset;
      int[] masks = new int[6];

      for (int i = 0; i < 6; i++) {
         // The low 42 bits form six 7-bit groups, highest first; each group minus the shift,
         // wrapped into 0..127, is one mask. Example: a group of 10 with shift 43 gives -33,
         // wrapped to 95.
         int mask = (int) (key >>> 7 * (5 - i) & 127L) - shift;
         if (mask < 0) {
            mask += 128;
         }

         masks[i] = mask;
      }

      char[] chars = ((String) encoded).toCharArray();

      for (int i = 0; i < chars.length; i++) {
         int mask = masks[i % masks.length];
         // Masks repeat every six characters; a zero mask ends unmasking and leaves the remaining
         // characters as they are.
         if (mask == 0) {
            break;
         }

         chars[i] = (char) (chars[i] ^ mask);
      }

      // Caching the text here makes later calls for the same slot return at the early check.
      cellNames[index] = new String(chars);
      return index;
   }

   /**
    * Matches only fields declared directly on owner, by exact name and exact type; returns null if
    * none.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         if (fields[i].getName().equals(name) && fields[i].getType() == type) {
            return fields[i];
         }
      }

      return null;
   }

   /**
    * Tries owner's own fields, then each superinterface recursively, depth-first in declaration
    * order.
    */
   private static Field findFieldDeep(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldDeep(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = cellValues[index];
      if (!(cached instanceof String)) {
         return (Field) cached;
      } else {
         // Slot text is the owner key, a separator, the field name, a separator, then the type
         // key; the separator is char code 8 and both keys are written in base 36.
         String descriptor = cellNames[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         // Searches each class from owner upward, first its declared fields and then its
         // interfaces deeply. The first match is cached into the slot so later lookups return it
         // directly.
         while (true) {
            Field field = findField(current, name, type);
            if (field != null) {
               cellValues[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findFieldDeep(interfaces[i], name, type);
                  if (inherited != null) {
                     cellValues[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming owner, type and name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface, is replaced by the class resolved from a
            // fixed key and the walk continues.
            if (current == null) {
               current = resolveClass(249907096481439L);
            }
         }
      }
   }

   /**
    * Requires exact name, identical return type and identical parameter types in order; only
    * methods declared on owner itself are checked.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (int i = 0; i < methods.length; i++) {
         if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
            Class[] candidateTypes = methods[i].getParameterTypes();
            if (candidateTypes.length == parameterCount) {
               boolean matches = true;

               for (int j = 0; j < parameterCount; j++) {
                  if (candidateTypes[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cellValues[index];
      if (!(cached instanceof String)) {
         return (Method) cached;
      } else {
         // Slot text is the owner key, the method name, then one or more type keys each followed
         // by separator char 8, with keys in base 36.
         String descriptor = cellNames[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators from the one after the name; e.g. a name followed by three
         // terminated type keys gives typeCount 3 and so two parameters.
         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         // the last type listed is the return type, the ones before it are the parameters
         for (int i = 0; i < typeCount; i++) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         // The first pass walks the superclass chain checking only declared methods, so a class
         // method wins over an interface method with the same signature.
         Class current = owner;

         while (true) {
            Method method = findMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cellValues[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(249907096481439L);
               break;
            }
         }

         // The second pass restarts at owner and checks each class's interfaces deeply before
         // moving to its superclass.
         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     cellValues[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(249907096481439L);
            }
         }

         // Neither pass found a match: the message lists owner, return type, name and the
         // comma-separated parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while (i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   private static void initTables() {
      // Slot 1 starts resolved to int.class, and its name entry is set too, so decodeIndex returns
      // early for it. The other slots start as strings awaiting unmasking.
      cellValues[0] = "";
      cellValues[1] = int.class;
      cellNames[1] = "java/lang/Integer";
      cellValues[2] = "";
      cellValues[3] = "";
      cellValues[4] = "";
   }

   /**
    * Runs on the first call through a site made by createCallSite, whose last argument is the
    * member key. The site is relinked to the resolved handle, cast to the site type, so later
    * calls skip this method; this first call is completed by spreading all arguments, key
    * included, into the handle.
    */
   private static Object bootstrapSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long) arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   // The first character of the call-site name selects the kind of member access.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Four field kinds map to instance getter, instance setter, static getter and static setter;
      // of the rest, one kind gives a virtual call, one a static call, and any other a special
      // call with owner as caller.
      char kind = name.charAt(0);
      Object resolved = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != '\u00f8' && kind != '\u00ca' && kind != '\u00e9' && kind != '\u00d6') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00e0') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == '\u00fb') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00f8') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00ca') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00e9') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Appends an ignored long parameter so the handle takes the key as its last argument,
         // matching the site type.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // Failures become a RuntimeException naming the exception class, the member if it was
         // resolved so far, and the exception text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The generic cast lets any Throwable, checked or not, leave without a throws clause; the
    * RuntimeException return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodType bootstrapType() {
      // Parameter list of bootstrapSite as bound by createCallSite: lookup, site, name, type, then
      // the call's arguments collected into an array.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 0 caches the bootstrap handle; a reflective failure is stored as a LinkageError, so
      // every later call rethrows the same error.
      CallLinkage linkage = CallLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(RenderLayer.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linkage = CallLinkage.keep(0, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle) linkage.get();
   }

   private static String decodeString(int id, long key) {
      // Cell 1 holds the call site built through siteHandle; invokeExact needs the exact (int,
      // long)String type from decodeType.
      CallLinkage linkage = CallLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(1, CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(1, null, error);
         }
      }

      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Any failure, checked or not, is rethrown as is.
         throw CallLinkage.pass(thrown);
      }
   }

   private static Class resolveClass(long key) {
      Class type = null;
      // Loads the class named by the unmasked slot text once and caches the Class in the slot; a
      // load failure becomes a RuntimeException that carries only the exception's text.
      int index = decodeIndex(key);
      Object cached = cellValues[index];

      try {
         if (cached instanceof String) {
            type = Class.forName(cellNames[index]);
            cellValues[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class) cached;
      return type;
   }

   private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The initial target collects all call arguments into an array and calls the bootstrap
      // handle with lookup, site, name and type bound first; explicitCastArguments adapts its
      // Object result and parameters to the site type.
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static MethodType siteBootstrapType() {
      // Same signature as createCallSite, the shape a call-site bootstrap method takes.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodHandle siteHandle() {
      // Cell 2 caches the handle used to build decodeString's call site, with the same error
      // caching as cell 0.
      CallLinkage linkage = CallLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(RenderLayer.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linkage = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle) linkage.get();
   }

   private static MethodType decodeType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static final class CallLinkage {
      /**
       * Three cells, one per cached linkage: 0 for the bootstrap handle, 1 for the decode call
       * site, 2 for the site bootstrap handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result, so under a race every thread gets the same
         // value or error back.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is rethrown on each access instead of running the lookup again.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               // arguments[2] is the requested MethodType; a site whose target type differs is
               // rejected.
               if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The handle must take at least two parameters with a Lookup first; its result is
            // passed through the identity handle of the class in arguments[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the error,
         // with IncompatibleClassChangeError as the fallback.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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

            // The cause is the original exception's cause if present, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

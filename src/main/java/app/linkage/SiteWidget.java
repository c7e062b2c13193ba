/*
 * Builds a shadowed widget that holds a text-label model and a controller layout. It also carries
 * its own runtime linker, which resolves encoded strings, classes, fields and methods. Two static
 * slot caches back this: constantCache holds either a String placeholder (unresolved) or the
 * resolved reflective object, and stringCache holds the decoded text for the slot. A long
 * "informer" carries the slot in its top bits and decoding keys in its lower bits: decodeIndex
 * fills stringCache, then resolveClass, resolveField and resolveMethod parse that text and replace
 * the cache entry. bootstrap creates call sites whose first call goes through invokeBootstrap,
 * which resolves the real handle, relinks the site and completes the call. Linkage cells memoise
 * the handles and the string call site, failures included.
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

public class SiteWidget extends ShadowBox {

   /**
    * Five slots. A String entry marks a slot as unresolved; once looked up, the slot holds the
    * resolved Class, Field or Method. initCache fills it from the static initializer.
    */
   private static final Object[] constantCache = new Object[5];
   /**
    * Decoded text per slot, written by decodeIndex. A non-null entry means the slot needs no
    * further decoding.
    */
   private static final String[] stringCache = new String[5];
   private Component controller;
   private final TextLabel model;

   public TextLabel getModel() {
      return this.model;
   }

   static Component controllerOf(SiteWidget sw) {
      return sw.controller;
   }

   /**
    * Decodes the slot first. If the cache still holds a String, it loads the class named in
    * stringCache and stores the Class, so later calls take the direct cast at the end. A loading
    * failure becomes a RuntimeException carrying only the message text.
    */
   private static Class resolveClass(long informer) {
      Object none = null;
      int index = decodeIndex(informer);
      Object cached = constantCache[index];

      Class cls;
      try {
         if (cached instanceof String) {
            String className = stringCache[index];
            cls = Class.forName(className);
            constantCache[index] = cls;
            return cls;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      cls = (Class)cached;
      return cls;
   }

   static TextLabel modelOf(SiteWidget sw) {
      return sw.model;
   }

   /**
    * Lazily creates a call site in Linkage cell 0, typed (int, long) -> String, then invokes its
    * target with the given pair. A LinkageError during creation is stored in the cell, so every
    * later call rethrows it instead of retrying.
    */
   private static String decodeStringSite(int i, long bits) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(i, bits);
      } catch (Throwable thrown) {
         // Linkage.pass throws any Throwable unwrapped, so checked exceptions from invokeExact
         // reach the caller unchanged.
         throw Linkage.pass(thrown);
      }
   }

   static {
      // The caches must be seeded before any resolver runs.
      initCache();
   }

   // The first character of the call-site name selects field getter/setter or method lookup.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long informer) {
      char tag = kind.charAt(0);
      Object none = null;
      Field field = null;
      Method method = null;

      MethodHandle found;
      try {
         Class owner;
         String name;
         Class fieldType;
         // Tag 232 is an instance getter, 237 an instance setter, 104 a static getter and 222 a
         // static setter. Otherwise 195 is a virtual call, 67 a static call, and any other tag
         // uses findSpecial with the owner as caller.
         if (tag == 232 || tag == 237 || tag == 104 || tag == 222) {
            field = resolveField(informer);
            owner = field.getDeclaringClass();
            name = field.getName();
            fieldType = field.getType();
            if (tag == 232) {
               found = lookup.findGetter(owner, name, fieldType);
            } else if (tag == 237) {
               found = lookup.findSetter(owner, name, fieldType);
            } else if (tag == 104) {
               found = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               found = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(informer);
            owner = method.getDeclaringClass();
            name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 195) {
               found = lookup.findVirtual(owner, name, methodType);
            } else if (tag == 67) {
               found = lookup.findStatic(owner, name, methodType);
            } else {
               found = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         MethodHandle handle = found;
         // Call sites pass the informer as their last argument, so a long parameter is inserted
         // there and ignored. For example, a site typed (Object, long) turns a getter (Object)X
         // into (Object, long)X.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         // The message combines the exception class, the member being resolved (or " null " before
         // resolution), and the exception text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   public Component getController() {
      return this.controller;
   }

   /**
    * Linear scan of the declared fields only. The name must match and the type must be the
    * identical Class; returns null if nothing matches.
    */
   private static Field findDeclaredField(Class cls, String name, Class type) {
      Field[] fields = cls.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   // Decodes the cached string of the slot encoded in the top bits, using a key derived from the lower bits.
   private static int decodeIndex(long bits) {
      // The top 18 bits select the slot, so bits equal to 3L << 46 give index 3. The result must
      // stay below 5, the cache length.
      int index = (int)(bits >>> 46);
      if(stringCache[index] != null) {
         return index;
      } else {
         Object raw = constantCache[index];
         // A slot that is already resolved (not a String) needs no decoding either.
         if(!(raw instanceof String)) {
            return index;
         } else {
            // Bits 42–47 give a selector from 0 to 63. The switch maps each selector to a fixed
            // offset, and 63 falls to the default.
            int selector = (int)(bits >>> 42) & 63;
            int step = 0;
            int offset;
            switch(selector) {
            case 0:
               offset = 7;
               break;
            case 1:
               offset = 48;
               break;
            case 2:
               offset = 49;
               break;
            case 3:
               offset = 58;
               break;
            case 4:
               offset = 46;
               break;
            case 5:
               offset = 1;
               break;
            case 6:
               offset = 15;
               break;
            case 7:
               offset = 13;
               break;
            case 8:
               offset = 10;
               break;
            case 9:
               offset = 32;
               break;
            case 10:
               offset = 20;
               break;
            case 11:
               offset = 33;
               break;
            case 12:
               offset = 8;
               break;
            case 13:
               offset = 39;
               break;
            case 14:
               offset = 16;
               break;
            case 15:
               offset = 12;
               break;
            case 16:
               offset = 5;
               break;
            case 17:
               offset = 41;
               break;
            case 18:
               offset = 51;
               break;
            case 19:
               offset = 43;
               break;
            case 20:
               offset = 42;
               break;
            case 21:
               offset = 23;
               break;
            case 22:
               offset = 47;
               break;
            case 23:
               offset = 4;
               break;
            case 24:
               offset = 59;
               break;
            case 25:
               offset = 17;
               break;
            case 26:
               offset = 62;
               break;
            case 27:
               offset = 14;
               break;
            case 28:
               offset = 25;
               break;
            case 29:
               offset = 37;
               break;
            case 30:
               offset = 30;
               break;
            case 31:
               offset = 61;
               break;
            case 32:
               offset = 35;
               break;
            case 33:
               offset = 6;
               break;
            case 34:
               offset = 18;
               break;
            case 35:
               offset = 11;
               break;
            case 36:
               offset = 36;
               break;
            case 37:
               offset = 40;
               break;
            case 38:
               offset = 22;
               break;
            case 39:
               offset = 50;
               break;
            case 40:
               offset = 45;
               break;
            case 41:
               offset = 27;
               break;
            case 42:
               offset = 9;
               break;
            case 43:
               offset = 54;
               break;
            case 44:
               offset = 55;
               break;
            case 45:
               offset = 0;
               break;
            case 46:
               offset = 60;
               break;
            case 47:
               offset = 44;
               break;
            case 48:
               offset = 29;
               break;
            case 49:
               offset = 3;
               break;
            case 50:
               offset = 31;
               break;
            case 51:
               offset = 21;
               break;
            case 52:
               offset = 34;
               break;
            case 53:
               offset = 52;
               break;
            case 54:
               offset = 38;
               break;
            case 55:
               offset = 19;
               break;
            case 56:
               offset = 57;
               break;
            case 57:
               offset = 53;
               break;
            case 58:
               offset = 2;
               break;
            case 59:
               offset = 28;
               break;
            case 60:
               offset = 56;
               break;
            case 61:
               offset = 24;
               break;
            case 62:
               offset = 26;
               break;
            default:
               offset = 63;
            }

            // Six 7-bit groups are taken from the low 42 bits, most significant first, and each is
            // reduced by offset modulo 128. For example, group 10 with offset 15 gives -5, and
            // adding 128 gives 123.
            int[] keys = new int[6];
            for(; step < 6; ++step) {
               int key = (int)(bits >>> 7 * (5 - step) & 127L) - offset;
               if(key < 0) {
                  key += 128;
               }

               keys[step] = key;
            }

            char[] chars = ((String)raw).toCharArray();

            // Each char is XORed with the keys in rotation, every six positions. A zero key stops
            // the loop, leaving the remaining chars as they were.
            for(step = 0; step < chars.length; ++step) {
               int key = keys[step % keys.length];
               if(key == 0) {
                  break;
               }

               chars[step] = (char)(chars[step] ^ key);
            }

            String decoded = new String(chars);
            // Caching here lets later calls return early. constantCache still holds a String,
            // which tells the resolvers that the slot has not been resolved yet.
            stringCache[index] = decoded;
            return index;
         }
      }
   }

   /**
    * The decoded spec is the owner's informer in base 36, then the name, then one informer per
    * type. Each of these ends with char 8 except the owner, which is followed directly by char 8
    * before the name. For "k\bname\bp\bq\br\b", three separators follow the name, so typeCount is
    * 3, params are [p, q] and the return type is r. A resolved Method is cached in the slot.
    */
   private static Method resolveMethod(long informer) {
      int index = decodeIndex(informer);
      Object cached = constantCache[index];
      if(cached instanceof String) {
         String spec = stringCache[index];
         int ownerEnd = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
         int nameStart = ownerEnd + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;

         do {
            ++typeCount;
            ++cursor;
         } while((cursor = spec.indexOf(8, cursor)) > -1);

         // The final type entry is the return type, so it is left out of params.
         Class[] params = new Class[typeCount - 1];
         Class returnType = null;
         int from = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf(8, from);
            // Every entry passes through returnType, so after the loop it holds the last one.
            returnType = resolveClass(Long.parseLong(spec.substring(from, end), 36));
            if(i < params.length) {
               params[i] = returnType;
            }

            from = end + 1;
         }

         // First walks the declared methods of each superclass up to java.lang.Object, then walks
         // each class's interfaces recursively.
         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, params.length, params);
            if(method != null) {
               constantCache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               // With no superclass, it resolves the class for a fixed informer and leaves this
               // loop.
               resolveClass(258299955978778L);
               break;
            }
         }

         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, params.length, params);
                  if(method != null) {
                     constantCache[index] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               // The interface walk continues from the class resolved for that fixed informer.
               current = resolveClass(258299955978778L);
            }
         }

         StringBuffer message = new StringBuffer();
         // The message lists owner, return type, name and parameter types, separated by ", ".
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < params.length; ++i) {
            message.append(params[i].getName());
            if(i + 1 < params.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         // A cached Method is returned without parsing the spec again.
         return (Method)cached;
      }
   }

   /**
    * Returns the first declared method that matches on name, identical return type, parameter
    * count and each identical parameter type, in getDeclaredMethods order.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class returnType, int count, Class[] params) {
      Method[] methods = cls.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if(types.length == count) {
               int j = 0;
               while(true) {
                  if(j >= count) {
                     return method;
                  }
                  if(types[j] != params[j]) {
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
    * Depth-first search: the declared methods first, then each superinterface in turn.
    */
   private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int count, Class[] params) {
      Method method = findDeclaredMethod(cls, name, returnType, count, params);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethodInHierarchy(interfaces[i], name, returnType, count, params);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The spec is the owner's informer, char 8, the name, char 8, and the type's informer up to the
    * end. Each class in the chain checks its declared fields, then its interface fields, before
    * moving to the superclass. Reaching java.lang.Object without a match throws.
    */
   private static Field resolveField(long informer) {
      int index = decodeIndex(informer);
      Object cached = constantCache[index];
      if(cached instanceof String) {
         String spec = stringCache[index];
         int ownerEnd = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
         int nameStart = ownerEnd + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         // ownerEnd is reused here as the start of the type's informer.
         ownerEnd = nameEnd + 1;
         Class type = resolveClass(Long.parseLong(spec.substring(ownerEnd), 36));

         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, type);
            if(field != null) {
               constantCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  if((field = findFieldInHierarchy(interfaces[i], name, type)) != null) {
                     constantCache[index] = field;
                     return field;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(258299955978778L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Slot 1 already holds int.class and a stringCache entry, so it is never decoded or loaded. The
    * other slots hold String placeholders.
    */
   private static void initCache() {
      Object[] cache = constantCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      constantCache[2] = "";
      constantCache[3] = "";
      constantCache[4] = "";
   }

   /**
    * The generic cast is erased, so any Throwable, checked or not, is thrown unwrapped. The return
    * type lets callers write "throw rethrowChecked(...)".
    */
   private static <T extends Throwable> RuntimeException rethrowChecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Depth-first search through the declared fields and then each superinterface.
    */
   private static Field findFieldInHierarchy(Class cls, String name, Class type) {
      Field field = findDeclaredField(cls, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInHierarchy(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The site's initial target is invokeBootstrap with lookup, site, kind and type bound in front,
    * and the call's own arguments collected into an Object[]. explicitCastArguments makes the
    * handle fit the exact site type. The last argument of every call must be the long informer.
    */
   private static CallSite bootstrap(Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapHandle();
         handle = handle.asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, kind, type});
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * On the first call this resolves the member from the trailing informer and relinks the site,
    * so later calls go straight to it. It then spreads this call's arguments to complete the
    * current invocation.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long)args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The handle accepts args.length arguments because resolveHandle appended the ignored
         // long parameter.
         MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
         return spreader.invoke(args);
      } catch (Throwable thrown) {
         throw rethrowChecked(thrown);
      }
   }

   public void setController(Component controller) {
      this.controller = controller;
   }

   /**
    * The controller is set first. The model is built from a decoded string and added as a child
    * before the label is given value ZERO and a ShapeAdjuster. DrawStep and ModelWatcher then
    * register on the widget.
    */
   public SiteWidget(String name) {
      super(name, true);
      this.setController(new CellLayout2(0.0D, 0.0D, 3, 1, new Insets(0, 0, 0, 0)));
      this.model = new TextLabel(decodeStringSite(427, 314618547198718L), 0.2F, true);
      this.addChild(this.model);
      this.getLabel().setValue(IntConstants.ZERO);
      this.getLabel().addElement(new ShapeAdjuster(this));
      this.addElement(new DrawStep(this));
      this.addElement(new ModelWatcher(this));
   }

   /**
    * Memoised in cell 1. Reflective failures are turned into a LinkageError by Linkage.failure and
    * stored, so every later get rethrows the same error.
    */
   private static MethodHandle callSiteBootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SiteWidget.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   /**
    * Same memoisation in cell 2, for the handle typed like invokeBootstrap.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(SiteWidget.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
   	Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
   	return MethodType.methodType(CallSite.class, parameters);
   }
   
   /**
    * Matches the (int, long) -> String call made through invokeExact in decodeStringSite.
    */
   private static MethodType decodeType() {
   	Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
   	return MethodType.methodType(String.class, parameters);
   }
   
   private static MethodType invokeBootstrapType() {
   	Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
   	return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Immutable holder for either a value or a LinkageError. cells has three slots: the string call
    * site and two bootstrap handles.
    */
   private static final class Linkage {
	   static final AtomicReferenceArray<Linkage> cells;
	   final Object value;
	   final LinkageError error;
	
	   Linkage(Object value, LinkageError error) {
	      this.value = value;
	      this.error = error;
	   }
	
	   /**
	    * Invokes the bootstrap only when its first parameter is Lookup, then casts the result to
	    * the class in arguments[2]. Errors pass through and other throwables are wrapped in
	    * BootstrapMethodError.
	    */
	   static Object constant(MethodHandle bootstrap, Object... arguments) {
	      try {
	         if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
	            Object made = bootstrap.invokeWithArguments(arguments);
	            return MethodHandles.identity((Class)arguments[2]).invoke(made);
	         } else {
	            throw new BootstrapMethodError();
	         }
	      } catch (Error error) {
	         throw error;
	      } catch (Throwable thrown) {
	         throw new BootstrapMethodError(thrown);
	      }
	   }
	
	   /**
	    * compareAndSet installs a value only into an empty cell, so racing threads all return
	    * whichever Linkage was stored first.
	    */
	   static Linkage keep(int cell, Object value, LinkageError error) {
	      cells.compareAndSet(cell, null, new Linkage(value, error));
	      return (Linkage)cells.get(cell);
	   }
	
	   /**
	    * Accepts the result only if it is a CallSite whose target type equals arguments[2].
	    */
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
	
	   Object get() {
	      // A stored failure is rethrown on every access.
	      if(this.error != null) {
	         throw this.error;
	      } else {
	         return this.value;
	      }
	   }
	
	   static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	      throw (T)thrown;
	   }
	
	   /**
	    * Reuses an existing LinkageError cause if there is one. Otherwise it picks the error type
	    * from the exception kind, defaulting to IncompatibleClassChangeError, and chains the
	    * original cause (or the exception itself when it has none).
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
	
	         error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
	         return error;
	      }
	   }
	
	   static {
	      cells = new AtomicReferenceArray(3);
	   }
	}
}

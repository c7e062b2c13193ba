/*
 * Draws a 110 by 20 outlined button whose outline color comes from a ColorFade that activate and
 * deactivate toggle, with a centered label obtained through a lazily linked call site. On first
 * use, linkedText creates a MutableCallSite through a static method of this class looked up by the
 * bootstrap type. The site's first target collects the call's arguments and passes them to a
 * static method looked up by the dispatch type. Dispatch resolves a class member from the trailing
 * long key through decode and the cache, installs that member's handle as the new target, and
 * invokes it. The static cache and decoded arrays share indexes, and each cache slot changes from
 * an encoded String to a resolved Class, Method or Field once it is looked up.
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

public class HudWidget extends ClickHandler2 {
   // Decoded descriptors, indexed like the cache below
   private static final String[] decoded;
   /**
    * Its current value colors the outer rectangle in draw; its direction stays in step with
    * running because both activate and deactivate check that flag before toggling.
    */
   private ColorFade shape = new ColorFade(0.15D, Defaults.fadeStart, Defaults.fadeEnd);
   /**
    * True from an activate until the deactivate that toggles back, so the fade flips once per
    * transition.
    */
   protected boolean running;
   // Encoded descriptors, replaced by the resolved class, method or field once looked up
   private static final Object[] cache = new Object[5];

   static {
      // decoded must exist before initCache runs, because initCache writes decoded[1].
      decoded = new String[5];
      initCache();
   }

   /**
    * Loads the slot's class with Class.forName on the first call and stores it in the cache, so
    * later calls take the cast path; any load failure becomes a RuntimeException carrying the
    * exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decode(key);
      Object entry = cache[index];
      Class type;
      try {
         if (entry instanceof String) {
            // decode has already filled decoded[index], so the name loaded here is the decoded
            // text, not the raw cache string.
            type = Class.forName(decoded[index]);
            cache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class)entry;
      return type;
   }

   /**
    * Builds a handle for the member the key names, choosing the kind of lookup from the first
    * character of kind. The four field tags select getter, setter, static getter or static setter.
    * Otherwise 'R' means a virtual method, 'w' a static method, and any other character a special
    * call with the owner as the caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // Any tag outside the four field tags is treated as a method, so an unexpected tag
         // reaches findSpecial instead of failing here.
         if (tag != '\u00d0' && tag != 'b' && tag != '\u00db' && tag != 's') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 'R') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == 'w') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == '\u00d0') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == 'b') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == '\u00db') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }
         // The site type ends with the long key, which the member does not take, so that last
         // position is dropped; for (int,long)String the parameter count is 2, position 1 is
         // dropped, and the member receives only the int.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names whichever field or method was resolved before the failure, or " null
         // " when resolving it threw.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   // Decodes the cache entry selected by the key once and returns its index
   private static int decode(long key) {
      // The top 18 bits of the key select the slot; only 0 to 4 fit the five slots.
      int index = (int)(key >>> 46);
      // A slot decoded earlier, including slot 1, which initCache seeds, is returned without
      // touching its text.
      if (decoded[index] != null) {
         return index;
      }
      Object entry = cache[index];
      // A slot already resolved to a Class, Method or Field has no text left to decode.
      if (!(entry instanceof String)) {
         return index;
      }
      int shift;
      // Bits 42 to 47 of the key select one of 64 shift values; the default branch covers selector
      // 63.
      switch ((int)(key >>> 42 & 0x3fL)) {
         case 0:
            shift = 55;
            break;
         case 1:
            shift = 29;
            break;
         case 2:
            shift = 27;
            break;
         case 3:
            shift = 33;
            break;
         case 4:
            shift = 2;
            break;
         case 5:
            shift = 50;
            break;
         case 6:
            shift = 52;
            break;
         case 7:
            shift = 60;
            break;
         case 8:
            shift = 17;
            break;
         case 9:
            shift = 12;
            break;
         case 10:
            shift = 16;
            break;
         case 11:
            shift = 45;
            break;
         case 12:
            shift = 31;
            break;
         case 13:
            shift = 19;
            break;
         case 14:
            shift = 35;
            break;
         case 15:
            shift = 42;
            break;
         case 16:
            shift = 38;
            break;
         case 17:
            shift = 58;
            break;
         case 18:
            shift = 48;
            break;
         case 19:
            shift = 23;
            break;
         case 20:
            shift = 37;
            break;
         case 21:
            shift = 39;
            break;
         case 22:
            shift = 21;
            break;
         case 23:
            shift = 44;
            break;
         case 24:
            shift = 8;
            break;
         case 25:
            shift = 63;
            break;
         case 26:
            shift = 30;
            break;
         case 27:
            shift = 10;
            break;
         case 28:
            shift = 46;
            break;
         case 29:
            shift = 3;
            break;
         case 30:
            shift = 25;
            break;
         case 31:
            shift = 9;
            break;
         case 32:
            shift = 7;
            break;
         case 33:
            shift = 6;
            break;
         case 34:
            shift = 57;
            break;
         case 35:
            shift = 15;
            break;
         case 36:
            shift = 54;
            break;
         case 37:
            shift = 53;
            break;
         case 38:
            shift = 62;
            break;
         case 39:
            shift = 49;
            break;
         case 40:
            shift = 11;
            break;
         case 41:
            shift = 24;
            break;
         case 42:
            shift = 36;
            break;
         case 43:
            shift = 18;
            break;
         case 44:
            shift = 40;
            break;
         case 45:
            shift = 20;
            break;
         case 46:
            shift = 43;
            break;
         case 47:
            shift = 41;
            break;
         case 48:
            shift = 59;
            break;
         case 49:
            shift = 4;
            break;
         case 50:
            shift = 22;
            break;
         case 51:
            shift = 34;
            break;
         case 52:
            shift = 56;
            break;
         case 53:
            shift = 51;
            break;
         case 54:
            shift = 61;
            break;
         case 55:
            shift = 5;
            break;
         case 56:
            shift = 1;
            break;
         case 57:
            shift = 28;
            break;
         case 58:
            shift = 47;
            break;
         case 59:
            shift = 13;
            break;
         case 60:
            shift = 32;
            break;
         case 61:
            shift = 26;
            break;
         case 62:
            shift = 0;
            break;
         default:
            shift = 14;
            break;
      }
      // Takes the six 7-bit groups of the low 42 bits, highest group first, and reduces each by
      // the shift modulo 128; for example, a group of 10 with shift 55 gives 10 - 55 + 128 = 83.
      int[] masks = new int[6];
      for (int i = 0; i < 6; i++) {
         int part = (int)(key >>> 7 * (5 - i) & 0x7fL) - shift;
         if (part < 0) {
            part += 128;
         }
         masks[i] = part;
      }
      // XORs the masks onto the characters in turn, repeating every six; a zero mask stops the
      // loop and leaves that character and all later ones unchanged. Because toCharArray gives a
      // copy, the cache keeps the String that marks the slot as unresolved.
      char[] chars = ((String)entry).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask = masks[i % masks.length];
         if (mask == 0) {
            break;
         }
         chars[i] ^= mask;
      }
      decoded[index] = new String(chars);
      return index;
   }

   /**
    * Slot 1 starts already resolved to int.class with its decoded name set, so decode and
    * resolveClass return it without loading anything; the other four slots start as strings.
    */
   private static void initCache() {
      Object[] entries = cache;
      entries[0] = "";
      entries[1] = int.class;
      decoded[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   /**
    * Matches an exact name and the identical type object, returning the first match in
    * getDeclaredFields order or null; inherited fields are not examined here.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   @Override
   public double getPreferredWidth() {
      // The fixed size of 110 by 20 is what draw insets by 5 horizontally and 2.5 vertically.
      return 110.0D;
   }

   /**
    * Checks the type's own fields, then each interface depth-first in declaration order, recursing
    * through superinterfaces; superclasses are left to the caller.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findField(interfaces[i], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   @Override
   public void activate() {
      try {
         // Toggles the fade only on the first activation; repeated calls while running leave it
         // alone, and running is set either way.
         if (!this.running) {
            this.shape.toggle();
         }
      } catch (GameException e) {
         // passThrough returns its argument unchanged, so the same exception is rethrown.
         throw passThrough(e);
      }
      this.running = true;
   }

   @Override
   public void deactivate() {
      try {
         // Nothing happens unless running is set, and the widget stays running while still
         // pressed, so the fade reverses only after release. running is cleared before toggling so
         // the next activate toggles again.
         if (!this.running) {
            return;
         }

         if (this.isPressed()) {
            return;
         }

         this.running = false;
         this.shape.toggle();
      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   private static GameException passThrough(GameException e) {
      return e;
   }

   /**
    * Requires the same name, the same return type object and identical parameter classes in each
    * position up to count; it returns the first declared method that passes, otherwise null.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] params) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == count) {
               int i = 0;
               while (true) {
                  if (i >= count) {
                     return method;
                  }
                  if (parameterTypes[i] != params[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }
      return null;
   }

   // Descriptor layout: owner, name, parameter types and return type, separated by '\b'
   private static Method resolveMethod(long key) {
      // Every type segment, including the last, ends with '\b' and holds a base-36 key for
      // resolveClass; the final segment is the return type.
      int index = decode(key);
      Object entry = cache[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         // Counts the separators after the name, which equals the number of type segments; with
         // two parameters there are three segments, so count is 3 and paramCount is 2.
         int count = -1;
         int pos = nameEnd;
         do {
            count++;
            pos++;
         } while ((pos = descriptor.indexOf(8, pos)) > -1);
         int paramCount;
         Class[] params = new Class[paramCount = count - 1];
         Class returnType = null;
         int from = nameEnd + 1;
         for (int i = 0; i < count; i++) {
            int end = descriptor.indexOf(8, from);
            // Each segment overwrites returnType, so after the loop it holds the last segment,
            // while the first paramCount segments also fill params.
            returnType = resolveClass(Long.parseLong(descriptor.substring(from, end), 36));
            if (i < paramCount) {
               params[i] = returnType;
            }
            from = end + 1;
         }
         // First walks the superclass chain, checking only declared methods, until
         // java.lang.Object.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
            if (method != null) {
               cache[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               resolveClass(247091907347769L);
               break;
            }
         }
         // Then checks the interfaces of each class in the chain, recursing into superinterfaces
         // through findMethod.
         Class search = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = search.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethod(interfaces[i], name, returnType, paramCount, params);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }
            if (search.getName().equals("java.lang.Object")) {
               break;
            }
            if ((search = search.getSuperclass()) == null) {
               search = resolveClass(247091907347769L);
            }
         }
         // With no match anywhere, the message lists the owner, return type, name and parameter
         // class names; the slot stays a String, so a later call searches again.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(name).append('(');
         int i = 0;
         while (i < paramCount) {
            buffer.append(params[i].getName());
            if (++i < paramCount) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }
      return (Method)entry;
   }

   @Override
   public double getPreferredHeight() {
      return 20.0D;
   }

   @Override
   public void tick() {
   }

   @Override
   public void draw() {
      // For bounds of 110 by 20, the outer rectangle is 100 by 15 in the fade color and the inner
      // one is 99 by 14 in the accent color, shifted by 0.5, leaving a half-unit fade outline.
      Draw.drawRect(this.getX() + 5.0D, this.getY() + 2.5D, this.getWidth() - 10.0D, this.getHeight() - 5.0D, this.shape.getValue());
      Draw.drawRect(this.getX() + 5.0D + 0.5D, this.getY() + 2.5D + 0.5D, this.getWidth() - 10.0D - 1.0D, this.getHeight() - 1.0D - 5.0D, Defaults.accent);
      // The key selects the linked member, and 3095 is the only argument that member receives once
      // the key is dropped.
      Draw.drawText(linkedText(3095, 294663661145807L), this.getX() + this.getWidth() / 2.0D, this.getY() + this.getHeight() / 2.0D, 6.0D, 6.0D, Defaults.labelColor);
   }

   // Descriptor layout: owner, name and type, separated by '\b'
   private static Field resolveField(long key) {
      // Unlike the method layout, the type segment has no trailing separator and runs to the end
      // of the descriptor.
      int index = decode(key);
      Object entry = cache[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;
         // At each level the class's own fields are checked before its interfaces, then the walk
         // moves to the superclass; reaching java.lang.Object without a match throws and leaves
         // the slot unresolved.
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               cache[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findField(interfaces[i], name, type);
                  if (inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(247091907347769L);
            }
         }
      }
      return (Field)entry;
   }

   /**
    * Runs on the first call through a site, where the last collected argument is the boxed long
    * key. The new target is cast to the site type, so later calls go straight to the member. This
    * first call completes by spreading the array back into the resolved handle, which still
    * accepts the key and drops it.
    */
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long)args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // Failures reach the caller unchanged, checked exceptions included.
         throw rethrow(thrown);
      }
   }

   /**
    * Searches the same way as findField but for methods: the type's own declared methods, then its
    * interfaces depth-first.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] params) {
      Method method = findDeclaredMethod(owner, name, returnType, count, params);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method inherited = findMethod(interfaces[i], name, returnType, count, params);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * The first target is the dispatch handle, with lookup, site, name and type bound in front and
    * an array collector for the call's own arguments; for (int,long)String, the int and long are
    * boxed into an Object[2]. explicitCastArguments turns dispatch's Object result into the site's
    * return type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   /**
    * Throws any Throwable without declaring it, because the cast to T is erased; the return type
    * only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Links the shared call site once and resolves the text through it
   private static String linkedText(int id, long key) {
      // Cell 0 holds the one call site shared by every label lookup; a LinkageError from linking
      // is stored too, so every later call rethrows it instead of retrying.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires exactly (int,long)String, the type textType supplies and
         // Linkage.site verifies.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches this class's static method with the bootstrap type; a reflective failure is
      // converted to the matching LinkageError and kept.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HudWidget.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType textType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle dispatchHandle() {
      // Cell 2 caches the dispatch handle the same way; bootstrap asks for it each time it builds
      // a site.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(HudWidget.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType dispatchType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Write-once holder for a linked value or the error that linking raised, kept in three shared
    * cells: 0 for the call site, 1 for the bootstrap handle and 2 for the dispatch handle.
    */
   private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			super();
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first store into an empty cell succeeds, and every caller returns what the
			// cell then holds, so racing threads share one result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored error is thrown on every get, so a failed link stays failed.
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// Accepts only a CallSite whose target type equals the requested type at argument
				// index 2; Errors pass through, and anything else thrown is wrapped in a
				// BootstrapMethodError.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
				// Requires at least two parameters starting with a Lookup, then passes the
				// bootstrap's result through an identity handle of the class at argument index 2,
				// which casts it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) arguments[2])
							.invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			// Reuses a LinkageError cause as is. Otherwise it picks the error class by exception
			// type, with later checks taking precedence and IncompatibleClassChangeError as the
			// default, and sets the original cause, or the exception itself, as the new error's
			// cause.
			if (thrown.getCause() instanceof LinkageError) {
				error = (LinkageError) thrown.getCause();
			} else {
				error = new IncompatibleClassChangeError(thrown.getMessage());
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
			}

			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

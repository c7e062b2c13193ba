/*
 * A menu entry widget draws a title and subtitle over a background rectangle and owns a
 * RoundedShape child that it repositions on every paint; select and deselect drive the highlight,
 * and actions added through addComponent go to that child. The child's constructor argument comes
 * from linkSite, which calls through a call site cached in CallLinkage. That call site's target
 * comes from createCallSite and invokeBootstrap, which turn a long key into a method or field
 * handle with createHandle. createHandle resolves members through resolveMethod, resolveField and
 * resolveClass, which decode a slot with decodeIndex and cache the Class, Field or Method in the
 * shared static tables decodedStrings and resolvedCache. The static initializer fills those
 * tables, so it must run before any lookup.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MenuItem extends Widget {
   private String title;
   private String subtitle;
   private RoundedShape panel;
   private int padding = 5;
   private boolean selected;
   private boolean enabled = true;
   /**
    * Holds the decoded text for each slot; a null entry means decodeIndex has not yet processed
    * that slot.
    */
   private static final String[] decodedStrings = new String[5];
   /**
    * Each slot holds either a String, which marks it as not yet resolved, or the resolved Class,
    * Field or Method; every resolve method branches on the instanceof String check.
    */
   private static final Object[] resolvedCache = new Object[5];

   public MenuItem(String title, String subtitle) {
      // The panel is created before addChildren so it can be registered as a child; its argument
      // is the String returned by the call site behind linkSite.
      this.panel = new RoundedShape(linkSite(244, 283250649237704L));
      this.title = title;
      this.subtitle = subtitle;
      this.addChildren(new Widget[]{this.panel});
   }

   /**
    * Returns this so several actions can be chained onto one item.
    */
   public MenuItem addComponent(Action component) {
      this.panel.addAction(component);
      return this;
   }

   public String getTitle() {
      return title;
   }

   public boolean isSelected() {
      return this.selected;
   }

   @Override
   public void select() {
      this.selected = true;
   }

   @Override
   public void deselect() {
      // Selection survives deselect while the pointer is over the item; the flag clears only when
      // the item is selected and the mouse is elsewhere.
      try {
         if (!this.selected) {
            return;
         }

         if (this.isMouseOver()) {
            return;
         }

         this.selected = false;
      } catch (GameException e) {
         throw wrapThrowable(e);
      }

   }

   public void setEnabled(boolean value) {
      this.enabled = value;
   }

   @Override
   public double getPreferredWidth() {
      return 110.0D;
   }

   @Override
   public double getPreferredHeight() {
      return 17.5D;
   }

   @Override
   public void release() {
   }

   public RoundedShape getPanel() {
      return this.panel;
   }

   @Override
   public void handleEvent(UiEvent event) {
      try {
         // Every event flips the enabled flag, whatever kind of event it is.
         this.enabled = !this.enabled;
      } catch (GameException e) {
         throw wrapThrowable(e);
      }
   }

   @Override
   public void paint() {
      // A text renderer is obtained on each paint call, with 0.8 passed to createSurface.
      TextRenderer textRenderer = createSurface(0.8D);
      // The subtitle later uses color.darker(), so both lines follow the selected or idle colour
      // together.
      Color color = this.selected ? Palette.selectedColor : Palette.idleColor;

      try {
         // The background is inset by 2 on the left and 1 on top; when selected, a second
         // rectangle half a unit lower and one unit smaller is drawn over it in the border colour.
         GlShapes.drawRect(this.getPosX() + 2.0D, this.getPosY() + 1.0D, this.getHeight() - 10.0D, this.getWidth() - 2.0D, Palette.backgroundColor);
         if (this.selected) {
            GlShapes.drawRect(this.getPosX() + 2.0D, this.getPosY() + 1.5D, this.getHeight() - 10.0D - 1.0D, this.getWidth() - 3.0D, Palette.borderColor);
         }
      } catch (GameException e) {
         throw wrapThrowable(e);
      }

      textRenderer.drawCenteredColoredText(this.title, this.getPosX() + 8.0D, this.getPosY() + 3.0D, color);
      textRenderer.drawCenteredColoredText(this.subtitle, this.getPosX() + 8.0D, this.getPosY() + 9.0D, color.darker());
      // The panel is placed only here, so it follows the item's position after each paint; for
      // example, with posX 100 and height 60 it lands at x 138.
      this.panel.setPosX(this.getPosX() + this.getHeight() - 22.0D);
      this.panel.setPosY(this.getPosY());
      this.panel.setWidth(this.getWidth());
   }

   /**
    * Builds a call site whose first target is the bootstrap handle. The handle collects every call
    * argument into an Object[] and has the lookup, the site, the name and the type prepended,
    * which matches bootstrapType.
    */
   private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapMethodHandle().asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
         // explicitCastArguments adapts the Object-returning bootstrap to the call site's exact
         // type, so invokeExact on the site succeeds.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   // The first character of the name selects the kind of member handle to build
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Kinds 204, 236, 107 and 111 select field getters and setters. Kind 162 selects a virtual
      // method, kind 86 a static method, and any other method kind uses findSpecial with the owner
      // as caller.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 204 && kind != 236 && kind != 107 && kind != 111) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 162) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 86) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 204) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 236) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 107) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The call site's type carries the long key as its last parameter; dropping it lets the
         // member handle accept and ignore the key.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         // The message names the member that was resolved before the failure, or " null " if
         // resolution itself threw.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName());
         message.append(" : ");
         message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         message.append(" : ");
         message.append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   // Returns the slot encoded in the key, decoding the slot's string on first use
   private static int decodeIndex(long index) {
      // The slot number is taken from bits 46 and up, so it must stay below the table length of 5.
      int result = (int)(index >>> 46);
      if (decodedStrings[result] != null) {
         return result;
      } else {
         Object encoded = resolvedCache[result];
         // A non-String entry is already a resolved object, so there is nothing left to decode.
         if (!(encoded instanceof String)) {
            return result;
         } else {
            // Bits 42 to 47 pick a seed from the table below, and any value not listed falls to
            // the default.
            int key = (int)(index >>> 42 & 63L);
            byte seed;
            switch(key) {
               case 0:
                  seed = 14;
                  break;
               case 1:
                  seed = 17;
                  break;
               case 2:
                  seed = 44;
                  break;
               case 3:
                  seed = 58;
                  break;
               case 4:
                  seed = 30;
                  break;
               case 5:
                  seed = 12;
                  break;
               case 6:
                  seed = 56;
                  break;
               case 7:
                  seed = 51;
                  break;
               case 8:
                  seed = 11;
                  break;
               case 9:
                  seed = 33;
                  break;
               case 10:
                  seed = 61;
                  break;
               case 11:
                  seed = 9;
                  break;
               case 12:
                  seed = 10;
                  break;
               case 13:
                  seed = 24;
                  break;
               case 14:
                  seed = 28;
                  break;
               case 15:
                  seed = 57;
                  break;
               case 16:
                  seed = 26;
                  break;
               case 17:
                  seed = 54;
                  break;
               case 18:
                  seed = 8;
                  break;
               case 19:
                  seed = 36;
                  break;
               case 20:
                  seed = 4;
                  break;
               case 21:
                  seed = 50;
                  break;
               case 22:
                  seed = 23;
                  break;
               case 23:
                  seed = 3;
                  break;
               case 24:
                  seed = 32;
                  break;
               case 25:
                  seed = 59;
                  break;
               case 26:
                  seed = 18;
                  break;
               case 27:
                  seed = 55;
                  break;
               case 28:
                  seed = 47;
                  break;
               case 29:
                  seed = 37;
                  break;
               case 30:
                  seed = 52;
                  break;
               case 31:
                  seed = 63;
                  break;
               case 32:
                  seed = 29;
                  break;
               case 33:
                  seed = 13;
                  break;
               case 34:
                  seed = 39;
                  break;
               case 35:
                  seed = 27;
                  break;
               case 36:
                  seed = 5;
                  break;
               case 37:
                  seed = 25;
                  break;
               case 38:
                  seed = 31;
                  break;
               case 39:
                  seed = 43;
                  break;
               case 40:
                  seed = 46;
                  break;
               case 41:
                  seed = 21;
                  break;
               case 42:
                  seed = 20;
                  break;
               case 43:
                  seed = 35;
                  break;
               case 44:
                  seed = 40;
                  break;
               case 45:
                  seed = 22;
                  break;
               case 46:
                  seed = 48;
                  break;
               case 47:
                  seed = 2;
                  break;
               case 48:
                  seed = 19;
                  break;
               case 49:
                  seed = 62;
                  break;
               case 50:
                  seed = 34;
                  break;
               case 51:
                  seed = 15;
                  break;
               case 52:
                  seed = 7;
                  break;
               case 53:
                  seed = 49;
                  break;
               case 54:
                  seed = 38;
                  break;
               case 55:
                  seed = 6;
                  break;
               case 56:
                  seed = 41;
                  break;
               case 57:
                  seed = 53;
                  break;
               case 58:
                  seed = 1;
                  break;
               case 59:
                  seed = 45;
                  break;
               case 60:
                  seed = 42;
                  break;
               case 61:
                  seed = 60;
                  break;
               case 62:
                  seed = 0;
                  break;
               default:
                  seed = 16;
            }

            int k = seed;
            int[] keys = new int[6];

            // Bits 0 to 41 form six 7-bit groups, taken from the highest group down. Each group
            // minus the seed, wrapped into 0 to 127, becomes one key; for example, group 5 with
            // seed 9 gives 5 - 9 + 128 = 124.
            for(int i = 0; i < 6; ++i) {
               int offset = 7 * (5 - i);
               int code = (int)(index >>> offset & 127L);
               int key2 = code - k;
               if (key2 < 0) {
                  key2 += 128;
               }

               keys[i] = key2;
            }

            char[] chars = ((String)encoded).toCharArray();

            // Characters are XORed with the six keys in turn. A zero key ends the loop early and
            // leaves the remaining characters unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int key3 = keys[i % keys.length];
               if (key3 == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ key3);
            }

            decodedStrings[result] = new String(chars);
            return result;
         }
      }
   }

   /**
    * Slot 1 is preset with both its Class object and its name, so resolveClass returns it without
    * a Class.forName call. The other slots start as String entries and wait to be decoded.
    */
   private static void initStrings() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   static {
      // Runs once when the class loads, before any call site or resolve method can read the
      // tables.
      initStrings();
   }

   /**
    * Loads the class by its decoded name only the first time, then stores the Class object in the
    * slot. Any failure becomes a RuntimeException that carries only the original exception's text.
    */
   private static Class resolveClass(long index) {
      int slot = decodeIndex(index);
      Object cached = resolvedCache[slot];
      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(decodedStrings[slot]);
            resolvedCache[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   /**
    * The decoded entry is the owner's key in base 36, a '\b', the field name, another '\b', and
    * the type's key in base 36. The lookup checks each class up the superclass chain and that
    * class's interfaces, and fails once java.lang.Object has been searched.
    */
   private static Field resolveField(long index) {
      int slot = decodeIndex(index);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String data = decodedStrings[slot];
         int b0 = data.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(data.substring(0, b0), 36));
         b0++;
         int b1 = data.indexOf('\b', b0);
         String name = data.substring(b0, b1);
         b1++;
         Class type = resolveClass(Long.parseLong(data.substring(b1), 36));
         Class cursor = owner;

         while(true) {
            Field found = findDeclaredField(cursor, name, type);
            if (found != null) {
               resolvedCache[slot] = found;
               return found;
            }

            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findField(interfaces[i], name, type);
                  if (inherited != null) {
                     resolvedCache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if (cursor.getName().equals("java.lang.Object")) {
               StringBuffer error = new StringBuffer();
               error.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(error.toString());
            }

            cursor = cursor.getSuperclass();
            // A class with no superclass continues the search from the class resolved by a fixed
            // key.
            if (cursor == null) {
               cursor = resolveClass(230063501395901L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Matches only fields declared directly on the class, with an exact name and the identical type
    * object.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Searches the class, then its superinterfaces depth first in declaration order, returning the
    * first match.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field found = findDeclaredField(owner, name, type);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findField(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * The decoded entry is the owner key, the name, and then type keys, each ended by '\b'; the
    * last type key is the return type.
    */
   private static Method resolveMethod(long index) {
      int slot = decodeIndex(index);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String data = decodedStrings[slot];
         int b0 = data.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(data.substring(0, b0), 36));
         b0++;
         int b1 = data.indexOf('\b', b0);
         String name = data.substring(b0, b1);
         // Counts the type entries after the name: the parameter types followed by the return type
         int typeCount = -1;
         // The count is the number of '\b' characters after the one that ends the name. For
         // "o\bn\bA\bB\bR\b" it is 3, giving parameters A and B and return type R. Each entry
         // needs its trailing '\b' because the loop below looks for it.
         int scan = b1;

         do {
            ++typeCount;
            ++scan;
         } while((scan = data.indexOf('\b', scan)) > -1);

         Class[] paramTypes = new Class[typeCount - 1];
         Class returnType = null;
         b0 = b1 + 1;

         // Every resolved type is stored in returnType, so after the loop it holds the last entry,
         // while the earlier entries also fill paramTypes.
         for(int i = 0; i < typeCount; ++i) {
            b1 = data.indexOf('\b', b0);
            returnType = resolveClass(Long.parseLong(data.substring(b0, b1), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            b0 = b1 + 1;
         }

         // The superclass chain is searched first for a declared method that matches exactly.
         Class cursor = owner;

         while(true) {
            Method found = findDeclaredMethod(cursor, name, returnType, paramTypes.length, paramTypes);
            if (found != null) {
               resolvedCache[slot] = found;
               return found;
            }

            if (cursor.getName().equals("java.lang.Object")) {
               break;
            }

            if ((cursor = cursor.getSuperclass()) == null) {
               // A class with no superclass resolves the fixed-key class, which caches it, and
               // then stops the class search.
               resolveClass(230063501395901L);
               break;
            }
         }

         // Only if no class declares the method are the interfaces of each class in the chain
         // searched, starting at the owner.
         Class holder = owner;

         while(true) {
            Class[] interfaces = holder.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found = findMethod(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                  if (found != null) {
                     resolvedCache[slot] = found;
                     return found;
                  }
               }
            }

            if (holder.getName().equals("java.lang.Object")) {
               break;
            }

            if ((holder = holder.getSuperclass()) == null) {
               holder = resolveClass(230063501395901L);
            }
         }

         StringBuffer error = new StringBuffer();
         // The message lists the owner, the return type, the name and the parameter types, for
         // example "NoSuchMethodException in A R n(P, Q)".
         error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < paramTypes.length; ++i) {
            error.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
               error.append(", ");
            }
         }

         error.append(')');
         throw new RuntimeException(error.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * A method matches only when its name, return type and each parameter type are identical and
    * the parameter counts are equal.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] candidateParams = method.getParameterTypes();
            if (candidateParams.length == paramCount) {
               boolean matches = true;

               for(int paramIndex = 0; paramIndex < paramCount; ++paramIndex) {
                  if (candidateParams[paramIndex] != paramTypes[paramIndex]) {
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

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns its argument unchanged, so callers can write throw wrapThrowable(e).
    */
   private static GameException wrapThrowable(GameException t) {
      return t;
   }

   /**
    * Cell 0 caches the bootstrap handle. A lookup failure is stored as a LinkageError, and every
    * later call rethrows it from get() without trying again.
    */
   private static MethodHandle bootstrapMethodHandle() {
      CallLinkage cached = CallLinkage.cells.get(0);
      if (cached == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(MenuItem.class, "", bootstrapType());
            cached = CallLinkage.keep(0, handle, null);
         } catch (ReflectiveOperationException error) {
            cached = CallLinkage.keep(0, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            cached = CallLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, params);
   }

   /**
    * The key is the last argument. The built handle becomes the site's target, so later calls go
    * straight to the member, and this first call is completed by spreading the collected arguments
    * into it.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         long key = (Long)args[args.length - 1];
         MethodHandle handle = createHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * The unchecked generic cast lets any Throwable, checked ones included, leave without a throws
    * clause; the return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 2 caches this handle the same way cell 0 caches the bootstrap handle, failures included.
    */
   private static MethodHandle linkHandle() {
      CallLinkage cached = CallLinkage.cells.get(2);
      if (cached == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(MenuItem.class, "", linkSiteType());
            cached = CallLinkage.keep(2, handle, null);
         } catch (ReflectiveOperationException error) {
            cached = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            cached = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType linkSiteType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, params);
   }

   /**
    * Matches linkSite's signature, so invokeExact with an int and a long returning String fits the
    * site's target.
    */
   private static MethodType linkCallType() {
      Class[] params = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, params);
   }

   /**
    * Cell 1 caches the call site, which is built once by invoking the handle from linkHandle with
    * a lookup, a name and linkCallType. Every call then invokes the site's current target with the
    * id and key.
    */
   private static String linkSite(int id, long key) {
      CallLinkage cached = CallLinkage.cells.get(1);
      if (cached == null) {
         try {
            MethodHandle bootstrap = linkHandle();
            Object callSite = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", linkCallType());
            cached = CallLinkage.keep(1, callSite, null);
         } catch (LinkageError error) {
            cached = CallLinkage.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Each of the three cells holds either a value or a LinkageError for one lazily built linkage
    * object: the bootstrap handle, the link call site and the link handle.
    */
   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first entry stored, so when threads race every caller gets the
       * same entry, which may have been built by another thread.
       */
      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The result must be a CallSite whose target type equals arguments[2], the requested
       * MethodType. Errors pass through unchanged and other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup, then casts its
       * result through an identity handle for the class in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is reused directly. Otherwise the exception type is mapped to a
       * matching error, IncompatibleClassChangeError being the default, and the original cause is
       * kept.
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
       * Same unchecked rethrow as rethrowUnchecked, used by linkSite so the target's throwables
       * propagate unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

/*
 * Lays out a friend entry as a panel made of a labelled lane and a footer holding the friend's
 * avatar, and styles the given Screen to match; whether the entry is a LocalFriend picks the
 * style, the label and the child order. Label texts come from siteString0, siteString1 and
 * siteString2, each of which builds a call site once through CallLinkage and then invokes its
 * target with an id and a packed key. The rest is a lazy resolver: decodeIndex maps a packed long
 * to a slot of the parallel cache and names arrays and decodes that slot's spec once, then
 * classOf, findField and methodOf turn the spec into a Class, Field or Method and store it back in
 * the slot. bootstrap and bootstrapMember build method handles from those members for mutable call
 * sites and relink each site on its first call.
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

public class Stage2 extends Panel {
   /**
    * Created in the constructor and placed in the footer; whether it is expanded sets the footer
    * height in tick.
    */
   private Avatar cursor;
   /**
    * Each slot holds either a string entry that is still unresolved or the resolved Class, Field
    * or Method; the slot index comes from decodeIndex and the array holds five slots.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded spec text for each slot, parallel to cache; a non-null entry tells decodeIndex that
    * the slot needs no decoding.
    */
   private static final String[] names = new String[5];
   private final Screen screen;
   private static boolean ready;
   /**
    * Badge showing the friend's display name; it is added to the lane only on the faded path for a
    * non-windowed entry.
    */
   private TextLabel8 slider;
   private final FriendEntry context;
   private TotalCalculator lane;
   /**
    * True when the entry is a LocalFriend; it selects the style, the lane label, the footer indent
    * and the child order.
    */
   private boolean windowed;
   private Panel footer;

   @Override
   public double getHeight() {
      // Adds the two heights whichever child comes first, so the panel reports room for both.
      return this.lane.getHeight() + this.footer.getHeight();
   }

   /**
    * Slot 1 holds Integer.TYPE already resolved, and its names entry is set so that decodeIndex
    * skips it; the other slots hold string entries, which mark them as still to be resolved.
    */
   private static void initCache() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Splits names[index] at characters with code 8 into an owner key in base 36, a field name and
    * a field-type key in base 36. It then searches the owner's declared fields, then its
    * interfaces, then each superclass in the same way up to java.lang.Object, caching the first
    * match in the slot. If nothing matches it throws a RuntimeException that names the owner, type
    * and field.
    */
   private static Field findField(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      if (entry instanceof String) {
         String spec = names[index];
         // indexOf(8) looks for the character with code 8, not the digit '8'.
         int sep = spec.indexOf(8);
         Class owner = classOf(Long.parseLong(spec.substring(0, sep), 36));
         int sep2 = spec.indexOf(8, ++sep);
         String name = spec.substring(sep, sep2);
         Class fieldType = classOf(Long.parseLong(spec.substring(++sep2), 36));
         Class current = owner;

         while(true) {
            Field found = findDeclaredField(current, name, fieldType);
            if (found != null) {
               cache[index] = found;
               return found;
            }

            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for(int j = 0; j < ifaces.length; ++j) {
                  Field found2 = findFieldIn(ifaces[j], name, fieldType);
                  if (found2 != null) {
                     cache[index] = found2;
                     return found2;
                  }
               }
            }

            // java.lang.Object is the last class checked, so a field missing all the way up ends
            // here rather than looping.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer msg = new StringBuffer();
               msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(msg.toString());
            }

            current = current.getSuperclass();
            // When the superclass chain ends without reaching java.lang.Object, for example from
            // an interface owner, the walk continues from the class resolved by this fixed key.
            if (current == null) {
               current = classOf(216415106757038L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Checks the owner's own declared methods and then, depth first, each of its interfaces and
    * their superinterfaces; superclasses are not searched here, and it returns null when nothing
    * matches.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] params) {
      Method method = findDeclaredMethod(owner, name, returnType, count, params);
      if (method != null) {
         return method;
      } else {
         Class[] ifaces = owner.getInterfaces();
         if (ifaces != null) {
            for(int k = 0; k < ifaces.length; ++k) {
               Method method1 = findMethod(ifaces[k], name, returnType, count, params);
               if (method1 != null) {
                  return method1;
               }
            }
         }

         return null;
      }
   }

   /**
    * Linear scan of the declared fields that returns the first one whose name matches and whose
    * type is the same Class object, or null when none does.
    */
   private static Field findDeclaredField(Class owner, String name, Class fieldType) {
      Field[] fields = owner.getDeclaredFields();
      int length = fields.length;
      int position = 0;

      Field field;
      do {
         if (position >= length) {
            return null;
         }

         field = fields[position];
         ++position;
      } while(!field.getName().equals(name) || field.getType() != fieldType);

      return field;
   }

   private static GameException rethrow(GameException exception) {
      return exception;
   }

   /**
    * Returns the cached Class when the slot is already resolved; otherwise it loads the class
    * named by the decoded spec and caches it. Any failure is rethrown as a RuntimeException that
    * carries only the message text and drops the original cause.
    */
   private static Class classOf(long key) {
      Object placeholder = null;
      int index = decodeIndex(key);
      Object entry = cache[index];

      try {
         if (!(entry instanceof String)) {
            return (Class)entry;
         } else {
            // decodeIndex has already filled names[index], so the decoded spec is used here as the
            // class name.
            Class c = Class.forName(names[index]);
            cache[index] = c;
            return c;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * The spec is an owner key, a name, and then type keys in base 36, each followed by a character
    * with code 8. For the layout O,name,A,B,R with a separator after every type key, count comes
    * out as 3, so A and B become the parameters and R the return type. A spec without a separator
    * after its last key miscounts. The search tries the owner and each superclass first, then the
    * interfaces of each, caches the first match and otherwise throws with the full signature.
    */
   private static Method methodOf(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      if (entry instanceof String) {
         String spec = names[index];
         int sep1 = spec.indexOf(8);
         Class owner = classOf(Long.parseLong(spec.substring(0, sep1), 36));
         int sep2 = spec.indexOf(8, ++sep1);
         String name = spec.substring(sep1, sep2);
         int count = -1;
         int scan = sep2;

         // Counts the separators after the name; it starts at -1 so that count ends equal to the
         // number of type keys.
         do {
            ++count;
            ++scan;
         } while((scan = spec.indexOf(8, scan)) > -1);

         // the last type in the spec is the return type, the ones before it are the parameters
         Class[] paramTypes = new Class[count - 1];
         Class returnType = null;
         int pos = sep2 + 1;

         for(int k = 0; k < count; ++k) {
            int sep3 = spec.indexOf(8, pos);
            // Every key is assigned to returnType, so after the loop it holds the last one, and
            // the earlier keys are also copied into paramTypes.
            returnType = classOf(Long.parseLong(spec.substring(pos, sep3), 36));
            if (k < paramTypes.length) {
               paramTypes[k] = returnType;
            }

            pos = sep3 + 1;
         }

         Class cls = owner;

         while(true) {
            Method found = findDeclaredMethod(cls, name, returnType, paramTypes.length, paramTypes);
            if (found != null) {
               cache[index] = found;
               return found;
            }

            if (cls.getName().equals("java.lang.Object")) {
               break;
            }

            cls = cls.getSuperclass();
            // A null superclass ends the class walk before the interface walk begins.
            if (cls == null) {
               classOf(216415106757038L);
               break;
            }
         }

         // Second pass over the same chain, this time through each class's interfaces, for methods
         // that the class walk did not find.
         Class current = owner;

         while(true) {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for(int m = 0; m < ifaces.length; ++m) {
                  Method found2 = findMethod(ifaces[m], name, returnType, paramTypes.length, paramTypes);
                  if (found2 != null) {
                     cache[index] = found2;
                     return found2;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = classOf(216415106757038L);
            }
         }

         StringBuffer msg = new StringBuffer();
         msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int param = 0;

         while(param < paramTypes.length) {
            msg.append(paramTypes[param].getName());
            if (++param < paramTypes.length) {
               msg.append(", ");
            }
         }

         msg.append(')');
         throw new RuntimeException(msg.toString());
      } else {
         return (Method)entry;
      }
   }

   /**
    * The first character of s picks the kind of handle. Codes 's', 229, 80 and 83 resolve a field
    * and give a getter, setter, static getter or static setter. Any other code resolves a method,
    * where 118 gives a virtual handle, 255 a static one, and anything else a special handle with
    * the declaring class as the caller. Failures become a RuntimeException that names the
    * exception class, the member found so far and the message.
    */
   private static MethodHandle bootstrapMember(Lookup lookup, MutableCallSite site, String s, MethodType type, long key) {
      char kind = s.charAt(0);
      Object placeholder = null;
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         Class dc;
         String name;
         MethodType t;
         if (kind != 's' && kind != 229 && kind != 80 && kind != 83) {
            method = methodOf(key);
            dc = method.getDeclaringClass();
            name = method.getName();
            t = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 118) {
               handle = lookup.findVirtual(dc, name, t);
            } else if (kind == 255) {
               handle = lookup.findStatic(dc, name, t);
            } else {
               handle = lookup.findSpecial(dc, name, t, dc);
            }
         } else {
            field = findField(key);
            dc = field.getDeclaringClass();
            name = field.getName();
            Class fieldType = field.getType();
            if (kind == 's') {
               handle = lookup.findGetter(dc, name, fieldType);
            } else if (kind == 229) {
               handle = lookup.findSetter(dc, name, fieldType);
            } else if (kind == 80) {
               handle = lookup.findStaticGetter(dc, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(dc, name, fieldType);
            }
         }

         // The call site's last parameter is the packed long key, which the member does not take,
         // so it is dropped; for a getter site typed (Foo,long)Object the long is dropped at
         // position 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * The site's first target binds lookup, site, s and type in front of the handle from
    * bootstrapHandle and collects the call's arguments into an Object[]. explicitCastArguments
    * then adapts that target to the site's own type, so the first call reaches that handle with
    * all of its arguments.
    */
   private static CallSite bootstrap(Lookup lookup, String s, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, s, type}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + s + " : " + type.toString(), e);
      }
   }

   /**
    * Inverse of ready, which the static initializer sets to true, so this returns false after
    * class loading.
    */
   public static boolean isDisabled() {
      boolean ready = isReady();

      try {
         return !ready;
      } catch (GameException e) {
         throw rethrow(e);
      }
   }

   /**
    * Runs on a site's first call. The last collected argument must be the Long key, which selects
    * the member. The site is retargeted to the direct handle so that later calls skip this step,
    * and the handle is then invoked here on the collected arguments to answer the current call.
    * Any throwable passes through unchanged, checked or not.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] args) {
      try {
         MethodHandle handle = bootstrapMember(lookup, site, s, type, (Long)args[args.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Same depth-first search as findMethod but for fields: the declared fields first, then each
    * interface recursively, or null.
    */
   private static Field findFieldIn(Class owner, String name, Class fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field field1 = findFieldIn(interfaces[i], name, fieldType);
               if (field1 != null) {
                  return field1;
               }
            }
         }

         return null;
      }
   }

   public Panel getFooter() {
      return this.footer;
   }

   public static void setReady(boolean val) {
      ready = val;
   }

   /**
    * lane and footer must exist before any children are added or styles set. A windowed
    * (LocalFriend) entry gets the LOCAL style, a marked screen, a replaced lane label, a footer
    * indent of 3 and the lane placed before the footer. Any other entry gets the REMOTE style, an
    * indent of 6 and the footer first. The minimum size is copied from the screen, so the screen
    * must be sized before this call.
    */
   public Stage2(FriendEntry f, Screen s, boolean faded) {
      super(0.0, 0.0);
      this.lane = new TotalCalculator(100.0);
      this.footer = new Panel(18.0, 16.0);
      this.setDrawEnabled(false);
      this.screen = s;
      this.windowed = f instanceof LocalFriend;
      this.context = f;
      // The badge text comes from the call site in siteString0, using id 232 and the packed key.
      this.slider = new TinyBadge(this, f.getDisplayName(), siteString0(232, 324717839214671L), 74.0, 0.75, Defaults.LABEL, false);
      // This label is replaced by siteString2's text when the entry is windowed.
      this.lane.getLabel().setText(siteString1(233, 324717839214671L));
      this.lane.setDrawEnabled(false);
      this.setMinHeight(s.getHeight());
      this.setMinWidth(s.getPreferredWidth());
      this.cursor = new Avatar(f, 8.0, 8.0);
      this.footer.setDrawEnabled(false);
      if (this.windowed) {
         s.setStyle(Defaults.LOCAL);
         s.setMarked(true);
         this.lane.getLabel().setText(siteString2(234, 324717839214671L));
         this.footer.addChildren(new Widget4[]{new FixedBox(3.0, 1.0), this.cursor});
         this.addChildren(new Widget4[]{this.lane, this.footer});
      } else {
         s.setStyle(Defaults.REMOTE);
         this.footer.addChildren(new Widget4[]{new FixedBox(6.0, 1.0), this.cursor});
         this.addChildren(new Widget4[]{this.footer, this.lane});
      }

      TotalCalculator target;
      Widget4[] children;
      try {
         // With faded set, the lane gets one extra child: a 1 by 8 spacer for a windowed entry, or
         // the name badge otherwise.
         if (faded) {
            target = this.lane;
            children = new Widget4[1];

            children[0] = this.isWindowed() ? new FixedBox(1.0, 8.0) : this.slider;

            target.addChildren(children);
         }

         // Runs after all children are attached, so the update sees the final tree; a false result
         // from the screen's refresh then disables the footer.
         this.lane.update(s, new Object[0]);
         if (!s.refresh()) {
            this.footer.setEnabled(false);
         }

      } catch (GameException e) {
         throw rethrow(e);
      }
   }

   @Override
   public double getWidth() {
      // The lane gets 3 extra units: with a lane of 50 and a footer of 60 this returns 60, and
      // with a lane of 70 it returns 73.
      return Math.max(this.lane.getWidth() + 3.0, this.footer.getWidth());
   }

   /**
    * Matches the name, the same return-type Class, the parameter count and each parameter type by
    * identity, and returns the first such declared method or null; params must hold at least count
    * entries.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] params) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == count) {
               int idx = 0;
               while (true) {
                  if (idx >= count) {
                     return method;
                  }

                  if (parameterTypes[idx] != params[idx]) {
                     break;
                  }

                  idx++;
               }
            }
         }
      }

      return null;
   }

   public Avatar getCursor() {
      return this.cursor;
   }

   public static boolean isReady() {
      return ready;
   }

   @Override
   public void tick() {
      try {
         super.tick();
         Panel target = this.footer;
         // Runs after the parent's tick so that the cursor's current state is used: 18 when
         // expanded, 6 otherwise.
         double height = this.cursor.isExpanded() ? 18.0 : 6.0D;

         target.setMinHeight(height);
      } catch (GameException e) {
         throw rethrow(e);
      }
   }

   public boolean isWindowed() {
      return this.windowed;
   }

   // Maps a packed key to its table slot and decodes the stored spec on first use.
   private static int decodeIndex(long key) {
      // The top 18 bits are the slot index, which must be below 5 to fit the arrays.
      int index = (int)(key >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object entry = cache[index];
         // A slot that is already resolved to a Class, Field or Method has nothing left to decode.
         if (!(entry instanceof String)) {
            return index;
         } else {
            byte seed;
            // A six-bit selector in bits 42 to 47 picks a base value from this fixed table.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  seed = 24;
                  break;
               case 1:
                  seed = 27;
                  break;
               case 2:
                  seed = 54;
                  break;
               case 3:
                  seed = 55;
                  break;
               case 4:
                  seed = 49;
                  break;
               case 5:
                  seed = 32;
                  break;
               case 6:
                  seed = 26;
                  break;
               case 7:
                  seed = 63;
                  break;
               case 8:
                  seed = 44;
                  break;
               case 9:
                  seed = 0;
                  break;
               case 10:
                  seed = 8;
                  break;
               case 11:
                  seed = 7;
                  break;
               case 12:
                  seed = 16;
                  break;
               case 13:
                  seed = 58;
                  break;
               case 14:
                  seed = 2;
                  break;
               case 15:
                  seed = 15;
                  break;
               case 16:
                  seed = 23;
                  break;
               case 17:
                  seed = 29;
                  break;
               case 18:
                  seed = 10;
                  break;
               case 19:
                  seed = 28;
                  break;
               case 20:
                  seed = 6;
                  break;
               case 21:
                  seed = 56;
                  break;
               case 22:
                  seed = 41;
                  break;
               case 23:
                  seed = 4;
                  break;
               case 24:
                  seed = 45;
                  break;
               case 25:
                  seed = 18;
                  break;
               case 26:
                  seed = 46;
                  break;
               case 27:
                  seed = 61;
                  break;
               case 28:
                  seed = 52;
                  break;
               case 29:
                  seed = 48;
                  break;
               case 30:
                  seed = 12;
                  break;
               case 31:
                  seed = 43;
                  break;
               case 32:
                  seed = 33;
                  break;
               case 33:
                  seed = 60;
                  break;
               case 34:
                  seed = 20;
                  break;
               case 35:
                  seed = 35;
                  break;
               case 36:
                  seed = 31;
                  break;
               case 37:
                  seed = 39;
                  break;
               case 38:
                  seed = 62;
                  break;
               case 39:
                  seed = 22;
                  break;
               case 40:
                  seed = 30;
                  break;
               case 41:
                  seed = 14;
                  break;
               case 42:
                  seed = 53;
                  break;
               case 43:
                  seed = 40;
                  break;
               case 44:
                  seed = 59;
                  break;
               case 45:
                  seed = 37;
                  break;
               case 46:
                  seed = 36;
                  break;
               case 47:
                  seed = 13;
                  break;
               case 48:
                  seed = 19;
                  break;
               case 49:
                  seed = 47;
                  break;
               case 50:
                  seed = 11;
                  break;
               case 51:
                  seed = 25;
                  break;
               case 52:
                  seed = 38;
                  break;
               case 53:
                  seed = 21;
                  break;
               case 54:
                  seed = 57;
                  break;
               case 55:
                  seed = 9;
                  break;
               case 56:
                  seed = 17;
                  break;
               case 57:
                  seed = 3;
                  break;
               case 58:
                  seed = 51;
                  break;
               case 59:
                  seed = 42;
                  break;
               case 60:
                  seed = 1;
                  break;
               case 61:
                  seed = 34;
                  break;
               case 62:
                  seed = 5;
                  break;
               default:
                  seed = 50;
            }

            int base = seed;
            int[] offsets = new int[6];

            for(int k = 0; k < 6; ++k) {
               // Splits bits 0 to 41 into six 7-bit fields, highest first, and subtracts the base
               // modulo 128; a field of 10 with a base of 30 gives 108.
               int offset = (int)(key >>> 7 * (5 - k) & 127L) - base;
               if (offset < 0) {
                  offset += 128;
               }

               offsets[k] = offset;
            }

            char[] chars = ((String)entry).toCharArray();

            // Each character is XORed with the offsets in turn, cycling every six characters; an
            // offset of zero stops the loop and leaves the remaining characters unchanged.
            for(int k = 0; k < chars.length; ++k) {
               int offset = offsets[k % offsets.length];
               if (offset == 0) {
                  break;
               }

               chars[k] ^= (char)offset;
            }

            // Only the decoded text is stored; the cache entry stays a string until classOf,
            // findField or methodOf resolves it.
            names[index] = new String(chars);
            return index;
         }
      }
   }

   public Stage2(FriendEntry f, Screen s) {
      // The short form always takes the faded path.
      this(f, s, true);
   }

   /**
    * The generic cast lets a checked throwable leave without a throws clause; the method never
    * returns, and its return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Cell 0 holds either the handle or the failure from the first lookup, and a reflective
    * exception is converted to a LinkageError first. Every later call reuses that cell, so a
    * failed lookup throws the same error again and is not retried.
    */
   private static MethodHandle bootstrapHandle() {
      Stage2.CallLinkage v = (Stage2.CallLinkage)Stage2.CallLinkage.cells.get(0);
      if (v == null) {
         try {
            v = Stage2.CallLinkage.keep(0, MethodHandles.lookup().findStatic(Stage2.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            v = Stage2.CallLinkage.keep(0, (Object)null, Stage2.CallLinkage.failure(e));
         } catch (LinkageError e) {
            v = Stage2.CallLinkage.keep(0, (Object)null, e);
         }
      }

      return (MethodHandle)v.get();
   }

   private static MethodType bootstrapType() {
      // The same parameter list and return type as invokeBootstrap.
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 1 holds the call site built on the first call. invokeExact needs the target to be
    * exactly (int,long)String, which CallLinkage.site checks when it builds the site.
    */
   private static String siteString0(int id, long key) {
      Stage2.CallLinkage v = (Stage2.CallLinkage)Stage2.CallLinkage.cells.get(1);
      if (v == null) {
         try {
            v = Stage2.CallLinkage.keep(1, Stage2.CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), (LinkageError)null);
         } catch (LinkageError e) {
            v = Stage2.CallLinkage.keep(1, (Object)null, e);
         }
      }

      try {
         return (String)((CallSite)v.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Stage2.CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 2 holds a handle shaped like bootstrap, (Lookup,String,MethodType)CallSite, which
    * siteString0, siteString1 and siteString2 all share to build their sites.
    */
   private static MethodHandle siteBootstrapHandle() {
      Stage2.CallLinkage v = (Stage2.CallLinkage)Stage2.CallLinkage.cells.get(2);
      if (v == null) {
         try {
            v = Stage2.CallLinkage.keep(2, MethodHandles.lookup().findStatic(Stage2.class, "", siteBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            v = Stage2.CallLinkage.keep(2, (Object)null, Stage2.CallLinkage.failure(e));
         } catch (LinkageError e) {
            v = Stage2.CallLinkage.keep(2, (Object)null, e);
         }
      }

      return (MethodHandle)v.get();
   }

   private static MethodType siteBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType siteStringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as siteString0, but it keeps its own call site in cell 3.
    */
   private static String siteString1(int id, long key) {
      Stage2.CallLinkage v = (Stage2.CallLinkage)Stage2.CallLinkage.cells.get(3);
      if (v == null) {
         try {
            v = Stage2.CallLinkage.keep(3, Stage2.CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), (LinkageError)null);
         } catch (LinkageError e) {
            v = Stage2.CallLinkage.keep(3, (Object)null, e);
         }
      }

      try {
         return (String)((CallSite)v.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Stage2.CallLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern as siteString0, but it keeps its own call site in cell 4.
    */
   private static String siteString2(int id, long key) {
      Stage2.CallLinkage v = (Stage2.CallLinkage)Stage2.CallLinkage.cells.get(4);
      if (v == null) {
         try {
            v = Stage2.CallLinkage.keep(4, Stage2.CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), (LinkageError)null);
         } catch (LinkageError e) {
            v = Stage2.CallLinkage.keep(4, (Object)null, e);
         }
      }

      try {
         return (String)((CallSite)v.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Stage2.CallLinkage.pass(thrown);
      }
   }

   static {
      // Must run before any key is resolved, because decodeIndex and classOf read these slots.
      initCache();
      if (!isReady()) {
         setReady(true);
      }

   }

   /**
    * A write-once record of either a linked value or the LinkageError from linking it. Once a cell
    * is set it never changes, so threads that race to link the same cell all see the first result.
    */
   private static final class CallLinkage {
      /**
       * Cells 0 to 4 belong to bootstrapHandle, siteString0, siteBootstrapHandle, siteString1 and
       * siteString2 in that order.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first writer wins; a later caller gets back the value already stored, not its
         // own.
         cells.compareAndSet(cell, (CallLinkage)null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call rather than only once.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap handle and accepts only a CallSite whose target type equals
       * arguments[2], the requested type. Errors pass through as they are, and any other throwable
       * is wrapped in a BootstrapMethodError.
       */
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

      /**
       * Accepts only a bootstrap handle with at least two parameters whose first is a Lookup; the
       * result is converted to the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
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

      /**
       * A cause that is already a LinkageError is returned as it is. Otherwise the error starts as
       * an IncompatibleClassChangeError and is replaced by the matching illegal-access,
       * no-such-method or no-such-field error, keeping the underlying cause where there is one.
       */
      static LinkageError failure(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
         }
      }

      /**
       * Same unchecked throw as rethrowUnchecked, so siteString0, siteString1 and siteString2 can
       * pass along any throwable from invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T) failure;
      }
   }
}

/*
 * Represents an axis-aligned rectangle by its corner (x, y) and its width and height, with copy,
 * shift, grow, containment and overlap operations, and gets its toString format text through a
 * method-handle call site. The geometry methods read the four mutable fields through the getters,
 * and inflate, translate and copy return new boxes without changing this one. The static tables
 * cache and typeNames run in parallel over five slots: decodeEntry turns a slot's encoded string
 * into plain text once, and resolveClass, resolveField and resolveMethod then replace that string
 * with the reflected object it names. resolveHandle and the bootstrap methods turn those members
 * into method handles installed on a MutableCallSite, while the Linkage cells compute and keep the
 * bootstrap handles and the format call site on first use.
 */
package app.linkage;

import java.awt.Point;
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

public class BoundingBox2 {
   /**
    * Corner with the smallest coordinates; containsPoint treats [x, x + width] and [y, y + height]
    * as the box's extent, edges included.
    */
   private double x;
   private double y;
   private double width;
   private double height;

   public BoundingBox2(double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public double getX() {
      return this.x;
   }

   public double getY() {
      return this.y;
   }

   public double getWidth() {
      return this.width;
   }

   public double getHeight() {
      return this.height;
   }

   public void setX(double x) {
      this.x = x;
   }

   public void setY(double y) {
      this.y = y;
   }

   public void setWidth(double width) {
      this.width = width;
   }

   public void setHeight(double height) {
      this.height = height;
   }

   /**
    * Moves each edge outward by the given amount, so the centre stays put and each size grows by
    * twice the amount. Example: (10, 10, 4, 4) inflated by (1, 2) gives (9, 8, 6, 8). Negative
    * amounts shrink the box, and a width that drops below zero leaves it containing no point.
    */
   public BoundingBox2 inflate(double inflateX, double inflateY) {
      return new BoundingBox2(this.getX() - inflateX, this.getY() - inflateY, this.getWidth() + inflateX * 2.0, this.getHeight() + inflateY * 2.0);
   }

   /**
    * Shifts only the corner; the size is carried over unchanged.
    */
   public BoundingBox2 translate(double dx, double dy) {
      return new BoundingBox2(dx + this.getX(), dy + this.getY(), this.getWidth(), this.getHeight());
   }

   public BoundingBox2 copy() {
      return new BoundingBox2(this.getX(), this.getY(), this.getWidth(), this.getHeight());
   }

   @Override
   public String toString() {
      // The format text comes from formatSite, and the four values are passed in the order x, y,
      // width, height.
      return String.format(formatSite(5967, 286276054748658L), this.getX(), this.getY(), this.getWidth(), this.getHeight());
   }

   /**
    * Delegates to containsPoint, using the argument's x and y fields.
    */
   public boolean contains(Layout2 vec) {
      return this.containsPoint(vec.x, vec.y);
   }

   public boolean containsPoint(double x, double y) {
      try {
         // The nested checks form a closed interval test on both axes. For a box (0, 0, 10, 5),
         // the point (10, 5) is inside and (10.1, 5) is not.
         if (x >= this.getX()) if (x <= this.getX() + this.getWidth()) if (y >= this.getY()) {
            return y <= this.getY() + this.getHeight();
         }

         return false;
      } catch (GameException e) {
         // passThrough returns the same exception, so it is rethrown unchanged.
         throw passThrough(e);
      }
   }

   public boolean contains(Point point) {
      return this.containsPoint((double)point.x, (double)point.y);
   }

   public boolean intersects(BoundingBox2 other) {
      try {
         // Needs a strictly positive overlap area, so boxes that share only an edge or a corner do
         // not intersect, even though containsPoint counts that shared edge.
         return this.intersectionArea(other) > 0.0;
      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   public double intersectionArea(BoundingBox2 other) {
      // Overlap on each axis is the nearer far edge minus the farther near edge, clamped to zero.
      // Example: A = (0, 0, 4, 4) and B = (2, 1, 4, 4) give w = min(4, 6) - max(0, 2) = 2 and h =
      // min(4, 5) - max(0, 1) = 3, so the area is 6. Boxes apart on either axis get a negative
      // difference, which is clamped to 0.
      double w = Math.max(0.0, Math.min(this.getX() + this.getWidth(), other.getX() + other.getWidth()) - Math.max(this.getX(), other.getX()));
      double h = Math.max(0.0, Math.min(this.getY() + this.getHeight(), other.getY() + other.getHeight()) - Math.max(this.getY(), other.getY()));
      return w * h;
   }

   // True only when at least one corner passes each of the two side tests.
   public boolean crossesSegment(double startX, double startY, double endX) {
      try {
         // The corners are tested in the order (x, y), (x + width, y), (x + width, y + height),
         // (x, y + height), all against the same three line arguments. The first test that passes
         // stops the chain, and no later MathUtil call is made.
         if (!MathUtil.isBelowLine(startX, startY, endX, this.x, this.y)
               && !MathUtil.isBelowLine(startX, startY, endX, this.x + this.width, this.y)
               && !MathUtil.isBelowLine(startX, startY, endX, this.x + this.width, this.y + this.height)
               && !MathUtil.isBelowLine(startX, startY, endX, this.x, this.y + this.height)) {
            return false;
         }

         // Reached only when some corner passed the isBelowLine test; the result is then whether
         // any corner passes isAboveLine.
         return MathUtil.isAboveLine(startX, startY, endX, this.x, this.y)
               || MathUtil.isAboveLine(startX, startY, endX, this.x + this.width, this.y)
               || MathUtil.isAboveLine(startX, startY, endX, this.x + this.width, this.y + this.height)
               || MathUtil.isAboveLine(startX, startY, endX, this.x, this.y + this.height);
      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   /**
    * Slot 1 starts as the int primitive class with its name already filled in, so decodeEntry and
    * resolveClass return it without decoding. Slots 0, 2, 3 and 4 start as strings, which are
    * decoded and resolved on first use.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      typeNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   // Decodes the table entry selected by the token once, XOR-ing it with a key derived from the token.
   private static int decodeEntry(long token) {
      // The token's bits from 46 upward select the slot, and bits 42 to 47 select the seed below.
      // The low 42 bits, read as six 7-bit groups, supply the key values.
      int idx = (int)(token >>> 46);
      // A slot that already has a decoded name is returned at once, so each entry is decoded only
      // once.
      if(typeNames[idx] != null) {
         return idx;
      } else {
         Object payload = cache[idx];
         // A slot whose payload is no longer a string already holds its resolved Class, Field or
         // Method.
         if(!(payload instanceof String)) {
            return idx;
         } else {
            int seed;
            // Maps the six-bit selector to a base value that is subtracted from each 7-bit key
            // group below.
            switch((int)(token >>> 42 & 63L)) {
            case 0:
               seed = 44;
               break;
            case 1:
               seed = 60;
               break;
            case 2:
               seed = 58;
               break;
            case 3:
               seed = 57;
               break;
            case 4:
               seed = 39;
               break;
            case 5:
               seed = 0;
               break;
            case 6:
               seed = 8;
               break;
            case 7:
               seed = 46;
               break;
            case 8:
               seed = 45;
               break;
            case 9:
               seed = 21;
               break;
            case 10:
               seed = 2;
               break;
            case 11:
               seed = 16;
               break;
            case 12:
               seed = 61;
               break;
            case 13:
               seed = 15;
               break;
            case 14:
               seed = 47;
               break;
            case 15:
               seed = 9;
               break;
            case 16:
               seed = 48;
               break;
            case 17:
               seed = 53;
               break;
            case 18:
               seed = 22;
               break;
            case 19:
               seed = 35;
               break;
            case 20:
               seed = 18;
               break;
            case 21:
               seed = 30;
               break;
            case 22:
               seed = 14;
               break;
            case 23:
               seed = 56;
               break;
            case 24:
               seed = 37;
               break;
            case 25:
               seed = 43;
               break;
            case 26:
               seed = 55;
               break;
            case 27:
               seed = 5;
               break;
            case 28:
               seed = 36;
               break;
            case 29:
               seed = 12;
               break;
            case 30:
               seed = 38;
               break;
            case 31:
               seed = 63;
               break;
            case 32:
               seed = 34;
               break;
            case 33:
               seed = 10;
               break;
            case 34:
               seed = 1;
               break;
            case 35:
               seed = 54;
               break;
            case 36:
               seed = 11;
               break;
            case 37:
               seed = 19;
               break;
            case 38:
               seed = 7;
               break;
            case 39:
               seed = 50;
               break;
            case 40:
               seed = 33;
               break;
            case 41:
               seed = 31;
               break;
            case 42:
               seed = 6;
               break;
            case 43:
               seed = 24;
               break;
            case 44:
               seed = 62;
               break;
            case 45:
               seed = 3;
               break;
            case 46:
               seed = 52;
               break;
            case 47:
               seed = 4;
               break;
            case 48:
               seed = 29;
               break;
            case 49:
               seed = 32;
               break;
            case 50:
               seed = 27;
               break;
            case 51:
               seed = 51;
               break;
            case 52:
               seed = 41;
               break;
            case 53:
               seed = 23;
               break;
            case 54:
               seed = 42;
               break;
            case 55:
               seed = 59;
               break;
            case 56:
               seed = 13;
               break;
            case 57:
               seed = 40;
               break;
            case 58:
               seed = 28;
               break;
            case 59:
               seed = 25;
               break;
            case 60:
               seed = 20;
               break;
            case 61:
               seed = 49;
               break;
            case 62:
               seed = 17;
               break;
            default:
               seed = 26;
            }

            int base = seed;
            int[] keys = new int[6];

            for(int ch = 0; ch < 6; ++ch) {
               // Group ch is read from bit (5 - ch) * 7, so ch 0 takes the highest of the six
               // groups. Subtracting the base wraps modulo 128, which keeps each key in 0..127.
               // For example, a group value of 3 with base 5 becomes 3 - 5 + 128 = 126.
               int idx2 = (int)(token >>> (5 - ch) * 7 & 127L) - base;
               if(idx2 < 0) {
                  idx2 += 128;
               }

               keys[ch] = idx2;
            }

            char[] chars = ((String)payload).toCharArray();

            // The six keys repeat across the text. A key of zero stops the loop and leaves the
            // rest of the characters unchanged.
            for(int pos = 0; pos < chars.length; ++pos) {
               int key = keys[pos % keys.length];
               if(key == 0) {
                  break;
               }

               chars[pos] = (char)(chars[pos] ^ key);
            }

            // Only typeNames is updated here. cache still holds the string, which is how the
            // resolvers recognise an entry they have not yet resolved.
            typeNames[idx] = new String(chars);
            return idx;
         }
      }
   }

   /**
    * Loads the decoded name with Class.forName and stores the Class in place of the string, so
    * later calls return it from the cache. A load failure becomes a RuntimeException that carries
    * only the text of the original exception.
    */
   private static Class resolveClass(long token) {
      Object unused = null;
      int idx = decodeEntry(token);
      Object payload = cache[idx];

      try {
         if(payload instanceof String) {
            Class type = Class.forName(typeNames[idx]);
            cache[idx] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)payload;
   }

   /**
    * Matches on the exact name and the exact field type, among fields declared directly on owner.
    * Returns null when nothing matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] declared = owner.getDeclaredFields();

      for(int idx = 0; idx < declared.length; ++idx) {
         Field field = declared[idx];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Falls back to the interfaces of owner, recursively and depth-first. Superclasses are not
    * searched here; resolveField walks those itself.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] inter = owner.getInterfaces();
         if(inter != null) {
            for(int idx = 0; idx < inter.length; ++idx) {
               field = findField(inter[idx], name, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long token) {
      int idx = decodeEntry(token);
      Object payload = cache[idx];
      if(!(payload instanceof String)) {
         return (Field)payload;
      } else {
         // The spec has three parts separated by char code 8: the owner's token in base 36, the
         // field name, and the field type's token in base 36. Each token is resolved through
         // resolveClass, which may decode further slots.
         String spec = typeNames[idx];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         int start = sep + 1;
         sep = spec.indexOf(8, start);
         String name = spec.substring(start, sep);
         start = sep + 1;
         Class type = resolveClass(Long.parseLong(spec.substring(start), 36));
         Class current = owner;

         // At each class level this checks declared fields first, then the interfaces, and climbs
         // until java.lang.Object has been searched. After that it throws a RuntimeException
         // naming the owner, type and name.
         while(true) {
            Field field = findDeclaredField(current, name, type);
            if(field != null) {
               cache[idx] = field;
               return field;
            }

            Class[] list = current.getInterfaces();
            if(list != null) {
               for(int i = 0; i < list.length; ++i) {
                  field = findField(list[i], name, type);
                  if(field != null) {
                     cache[idx] = field;
                     return field;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // When getSuperclass returns null, the walk continues from the class resolved from a
            // fixed token.
            if(current == null) {
               current = resolveClass(265610912551048L);
            }
         }
      }
   }

   /**
    * A method matches only when its name, its exact return type, its parameter count and every
    * parameter type are all identical.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class type, int params, Class[] args) {
      Method[] declared = owner.getDeclaredMethods();

      for(int idx = 0; idx < declared.length; ++idx) {
         Method method = declared[idx];
         if(method.getName().equals(name)) {
            if(method.getReturnType() == type) {
               Class[] sig = method.getParameterTypes();
               if(sig.length == params) {
                  int i = 0;

                  while(true) {
                     if(i >= params) {
                        return method;
                     }

                     // One differing parameter rejects this candidate, and the outer loop moves on
                     // to the next declared method.
                     if(sig[i] != args[i]) {
                        break;
                     }

                     ++i;
                  }
               }
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class owner, String name, Class type, int params, Class[] args) {
      Method method = findDeclaredMethod(owner, name, type, params, args);
      if(method != null) {
         return method;
      } else {
         Class[] inter = owner.getInterfaces();
         if(inter != null) {
            for(int i = 0; i < inter.length; ++i) {
               method = findMethod(inter[i], name, type, params, args);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long token) {
      int idx = decodeEntry(token);
      Object payload = cache[idx];
      if(!(payload instanceof String)) {
         return (Method)payload;
      } else {
         // The spec is the owner's token, the name, then each type token followed by a separator.
         // The loop below counts the separators after the name, so count equals the number of
         // listed types. For "P␈n␈A␈B␈R␈", count is 3, giving two parameters A and B and the
         // return type R.
         String spec = typeNames[idx];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         int pos = sep + 1;
         sep = spec.indexOf(8, pos);
         String name = spec.substring(pos, sep);
         int count = -1;
         pos = sep;

         do {
            ++count;
            ++pos;
         } while((pos = spec.indexOf(8, pos)) > -1);

         Class[] args = new Class[count - 1];
         Class type = null;
         pos = sep + 1;

         // The last listed type is the return type, the ones before it the parameters.
         for(int i = 0; i < count; ++i) {
            sep = spec.indexOf(8, pos);
            type = resolveClass(Long.parseLong(spec.substring(pos, sep), 36));
            if(i < args.length) {
               args[i] = type;
            }

            pos = sep + 1;
         }

         // The first pass looks only at declared methods, from owner up through its superclasses.
         // It ends after java.lang.Object or when a superclass is null.
         Class current = owner;

         Class inter;
         while(true) {
            Method method = findDeclaredMethod(current, name, type, args.length, args);
            if(method != null) {
               cache[idx] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(265610912551048L);
               break;
            }
         }

         // The second pass searches the interfaces of owner and of each superclass, recursively. A
         // null superclass is replaced by the fallback class so that the walk can reach
         // java.lang.Object.
         inter = owner;

         while(true) {
            Class[] list;
            if((list = inter.getInterfaces()) != null) {
               for(int i = 0; i < list.length; ++i) {
                  Method method = findMethod(list[i], name, type, args.length, args);
                  if(method != null) {
                     cache[idx] = method;
                     return method;
                  }
               }
            }

            if(inter.getName().equals("java.lang.Object")) {
               break;
            }

            inter = inter.getSuperclass();
            if(inter == null) {
               inter = resolveClass(265610912551048L);
            }
         }

         // The message lists the owner, the return type, the name and the parameter types.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');

         for(int j = 0; j < args.length; ++j) {
            buf.append(args[j].getName());
            if(j + 1 < args.length) {
               buf.append(", ");
            }
         }

         buf.append(')');
         throw new RuntimeException(buf.toString());
      }
   }

   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String type, MethodType descriptor, long token) {
      Field field = null;
      Method method = null;
      // The first character of type selects the kind of handle. Four codes mean a field getter, a
      // field setter, a static getter or a static setter. Among methods, 118 means virtual, 197
      // means static, and any other code means findSpecial with owner as the caller.
      char kind = type.charAt(0);

      try {
         MethodHandle handle;
         if(kind == 216 || kind == 204 || kind == 186 || kind == 88) {
            Field resolvedField = resolveField(token);
            field = resolvedField;
            Class owner = resolvedField.getDeclaringClass();
            String name = resolvedField.getName();
            Class fieldType = resolvedField.getType();
            if(kind == 216) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if(kind == 204) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if(kind == 186) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            Method resolvedMethod = resolveMethod(token);
            method = resolvedMethod;
            Class owner = resolvedMethod.getDeclaringClass();
            String name = resolvedMethod.getName();
            MethodType methodType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
            if(kind == 118) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if(kind == 197) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         // Adds an ignored long parameter at the last position of the call descriptor. This
         // matches the token that each call passes as its final argument, so the handle can take
         // the call's full argument list.
         return MethodHandles.dropArguments(handle, descriptor.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names whichever member had been resolved before the failure, or " null " if
         // neither had.
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object bootstrapCall(Lookup lookup, MutableCallSite site, String type, MethodType descriptor, Object[] raw) {
      try {
         // The token travels as the last call argument and is boxed inside the collected array.
         long token = ((Long)raw[raw.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, type, descriptor, token);
         // Installs the resolved handle on the site, cast to the descriptor, so later calls go to
         // it directly. The current call still goes through the handle once with the collected
         // arguments.
         site.setTarget(MethodHandles.explicitCastArguments(handle, descriptor));
         return handle.asSpreader(Object[].class, raw.length).invoke(raw);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   private static CallSite bootstrapSite(Lookup lookup, String type, MethodType descriptor) {
      MutableCallSite site = new MutableCallSite(descriptor);

      try {
         // The initial target collects every call argument into an Object[] and gets lookup, site,
         // type and descriptor prepended. That gives it bootstrapCall's five-parameter shape, and
         // explicitCastArguments adapts it to the site's descriptor.
         MethodHandle target = bootstrapHandle().asCollector(Object[].class, descriptor.parameterCount());
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(target, 0, new Object[]{lookup, site, type, descriptor}), descriptor));
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("").append(" : ").append(type).append(" : ").append(descriptor.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   private static final Object[] cache;
   private static final String[] typeNames;

   static {
      // Both tables have five slots, so a token whose slot bits exceed 4 fails with an index
      // error.
      cache = new Object[5];
      typeNames = new String[5];
      initTables();
   }

   private static GameException passThrough(GameException e) {
      return e;
   }

   /**
    * At the call sites T is inferred as an unchecked type, so the compiler needs no throws clause.
    * The cast is erased at runtime, so any Throwable, checked ones included, propagates unchanged.
    * The return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
      throw (T)error;
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 0 keeps either the looked-up handle or the LinkageError from the lookup. A stored
      // error is rethrown by get on every later call.
      Linkage visit = (Linkage)Linkage.cells.get(0);
      if(visit == null) {
         try {
            // keep uses compareAndSet, so if threads race, only the first stored result survives
            // and every caller receives that one.
            visit = Linkage.keep(0, MethodHandles.lookup().findStatic(BoundingBox2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            visit = Linkage.keep(0, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            visit = Linkage.keep(0, (Object)null, error);
         }
      }

      return (MethodHandle)visit.get();
   }

   private static MethodType bootstrapType() {
      Class[] value = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, value);
   }

   private static String formatSite(int cacheIndex, long decodeKey) {
      // Cell 1 keeps the CallSite built by Linkage.site from the site bootstrap handle, with
      // arguments lookup, name and the (int, long) -> String type.
      Linkage anchor = (Linkage)Linkage.cells.get(1);
      if(anchor == null) {
         try {
            anchor = Linkage.keep(1, Linkage.site(siteBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", formatType()}), null);
         } catch (LinkageError error) {
            anchor = Linkage.keep(1, (Object)null, error);
         }
      }

      try {
         CallSite target = (CallSite)anchor.get();
         // invokeExact needs the argument and return types to match the site's type exactly, which
         // is why the result is cast to String.
         return (String)target.getTarget().invokeExact(cacheIndex, decodeKey);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle siteBootstrapHandle() {
      // Same memoizing pattern as bootstrapHandle, using cell 2.
      Linkage visit = (Linkage)Linkage.cells.get(2);
      if(visit == null) {
         try {
            visit = Linkage.keep(2, MethodHandles.lookup().findStatic(BoundingBox2.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            visit = Linkage.keep(2, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            visit = Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)visit.get();
   }

   private static MethodType siteBootstrapType() {
      Class[] value = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, value);
   }

   private static MethodType formatType() {
      Class[] value = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, value);
   }

   /**
    * Holds a computed value or the LinkageError that computing it produced. cells is shared: slot
    * 0 is the call bootstrap handle, slot 1 the format call site, and slot 2 the site bootstrap
    * handle.
    */
   private static final class Linkage {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Fills the cell only if it is still empty, then reads it back, so the caller gets whichever
       * Linkage was stored first.
       */
      static Linkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, (Object)null, new Linkage(value, error));
         return (Linkage)cells.get(index);
      }

      /**
       * A stored error is thrown again on each call, so a failed link is never retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap handle and accepts only a CallSite whose target type equals args[2],
       * the requested MethodType. Errors pass through unchanged, and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object target = handle.invokeWithArguments(args);
            if(!(target instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!(((CallSite)target).getTarget().type()).equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return target;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a handle with at least two parameters, the first being Lookup. The value is
       * passed through an identity handle for the class in args[2], which converts it to that type
       * or throws.
       */
      static Object constant(MethodHandle handle, Object... args) {
         try {
            if(handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == Lookup.class) {
               Object value = handle.invokeWithArguments(args);
               return MethodHandles.identity((Class)args[2]).invoke(value);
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
       * A cause that is already a LinkageError is returned directly. Otherwise the exception type
       * picks the Error subclass: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for any other type. The new error's cause is the original
       * cause, or the exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if(error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError value = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException) {
               value = new IllegalAccessError(error.getMessage());
            }

            if(error instanceof NoSuchMethodException) {
               value = new NoSuchMethodError(error.getMessage());
            }

            if(error instanceof NoSuchFieldException) {
               value = new NoSuchFieldError(error.getMessage());
            }

            value.initCause(error.getCause() == null?error:error.getCause());
            return (LinkageError)value;
         }
      }

      /**
       * Uses the same erased-cast rethrow as rethrowUnchecked, so checked throwables escape
       * without a declaration.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}

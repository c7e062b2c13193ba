/*
 * Draws a text label for a color slider and supplies that text through a self-linking call-site
 * chain. drawIndicators asks lookupString for its string; lookupString builds a CallSite once,
 * through getSiteBootstrap, and keeps it in LinkCell slot 0. Each MutableCallSite made by
 * bootstrapCallSite first routes calls to invokeBootstrap. invokeBootstrap resolves a Field or
 * Method from the packed long key that ends every argument list, rebinds the site to a direct
 * handle, and invokes it. Reflection results are memoized in the static resolved array, and
 * decodeIndex fills names with decoded spec text.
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

/**
 * A ColorSlider that draws text at its indicator position and reports itself as never settled.
 */
class TextSprite extends ColorSlider {

   /**
    * PaletteView passed at construction and fixed for the sprite's lifetime.
    */
   final PaletteView host;
   /**
    * Per-index cache. Each slot starts as an encoded String or a preset Class, and a resolver
    * replaces it with the Class, Method or Field once looked up. The index always comes from
    * decodeIndex, so it must stay within 0..4.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Decoded spec text per index, filled lazily by decodeIndex. A non-null entry means that slot
    * has already been decoded.
    */
   private static final String[] names = new String[5];
   static { initNames(); }
   /**
    * Looks only at fields declared directly on cls and needs both the exact name and the identical
    * type object. It does not search superclasses and returns null on no match.
    */
   private static Field findDeclaredField(Class cls, String name, Class type) {
      for (Field field : cls.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }
   /**
    * Passes name, slider and colors to ColorSlider and then keeps the host.
    */
   TextSprite(PaletteView host, String name, ColorSlider2 slider, Color[] down) {
      super(name, slider, down);
      this.host = host;
   }
   /**
    * Entered on a site's first invocation. payload holds that call's actual arguments, with the
    * long key last. The resolved handle is installed into the site, so later calls go straight to
    * it. It is then invoked with the same arguments so the first call also gets its result. Any
    * throwable escapes unwrapped through sneakyThrow.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String tag, MethodType type, Object[] payload) {
      try {
         // createMethodHandle appends an ignored long parameter, so the target accepts the full
         // argument list including the key.
         MethodHandle target = createMethodHandle(caller, site, tag, type, (Long)payload[payload.length - 1]);
         // explicitCastArguments adapts the member's exact signature to the site's declared type
         // before rebinding.
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         // asSpreader turns the collected Object[] back into positional arguments for this one
         // direct call.
         return (Object)target.asSpreader(Object[].class, payload.length).invoke(payload);
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }
   /**
    * Checks cls's own declared fields first, then recurses depth-first through its
    * superinterfaces. Superclasses are not walked here; resolveField does that.
    */
   private static Field findFieldInHierarchy(Class cls, String name, Class type) {
      Field field = findDeclaredField(cls, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = cls.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; index++) {
            Field candidate = findFieldInHierarchy(interfaces[index], name, type);
            if (candidate != null) {
               return candidate;
            }
         }
      }
      return null;
   }
   @Override  // ColorSlider
   protected void drawIndicators() {
      // The x value is the sprite's x plus the top indicator value. The y value is the vertical
      // centre of bounds: for example, bounds y 10 and height 20 give 20.0. The full bounds width
      // and height and the highlight color are passed along.
      GlShapes.drawText(lookupString(2847, 292363975038717L), this.getX() + this.getTopIndicator().getValue(), this.bounds.getY() + this.bounds.getHeight() / (double)2.0f, this.bounds.getWidth(), this.bounds.getHeight(), this.getHighlight().getValue());
   }
   /**
    * Makes a MutableCallSite whose first target collects every call argument into an Object[] and
    * prepends caller, site, tag and type. That matches invokeBootstrap's five parameters. Any
    * failure is wrapped with the tag and the type in the message.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String tag, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(getInvokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { caller, site, tag, type }), type));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException(new StringBuilder().append(" : ").append(tag).append(" : ").append(type.toString()).toString(), exception);
      }
   }
   @Override  // ColorSlider
   public boolean isSettled() {
      // Unconditional, so no state of this sprite ever counts as settled.
      return false;
   }
   /**
    * decodeIndex runs first so that names[idx] is filled. If the slot is still a String, the class
    * is loaded by that name and cached. Otherwise the cached slot is returned as a Class.
    */
   private static Class resolveClass(long key) {
      Object entry = null;
      int idx = decodeIndex(key);
      Object slot = resolved[idx];
      try {
         if (slot instanceof String) {
            entry = Class.forName(names[idx]);
            resolved[idx] = entry;
            return (Class)entry;
         }
      } catch (Exception ex) {
         // Only the exception text survives; the original exception is not chained as the cause.
         throw new RuntimeException(ex.toString());
      }
      return (Class)slot;
   }
   private static Method resolveMethod(long key) {
      int idx = decodeIndex(key);
      Object slot = resolved[idx];
      if (!(slot instanceof String)) {
         return (Method)slot;
      }
      // Spec layout: owner, name, then parameter types and return type, each terminated by '\b'
      String spec = names[idx];
      // Character 8 ('\b') ends the owner entry. The owner is a base-36 key that is resolved
      // recursively through resolveClass.
      int end = spec.indexOf(8);
      Class cls = resolveClass(Long.parseLong(spec.substring(0, end), 36));
      int start = end + 1;
      int next = spec.indexOf(8, start);
      String name = spec.substring(start, next);
      // Counts the '\b' terminators after the name. With three type entries after the name, end
      // ends at 3, count at 2, and the third entry becomes the return type.
      end = -1;
      int cursor = next;
      do {
         end++;
         cursor++;
      } while ((cursor = spec.indexOf(8, cursor)) > -1);
      int count = end - 1;
      Class<?>[] params = new Class<?>[count];
      Class retType = null;
      start = next + 1;
      // retType is overwritten on every pass, so it ends up as the last entry. Only the first
      // count entries go into params.
      for (int j = 0; j < end; j++) {
         next = spec.indexOf(8, start);
         Class candidate = resolveClass(Long.parseLong(spec.substring(start, next), 36));
         retType = candidate;
         if (j < count) {
            params[j] = candidate;
         }
         start = next + 1;
      }
      // First pass walks the superclass chain and checks only the methods each class declares
      // itself.
      Class scan = cls;
      do {
         Method found = findDeclaredMethod(scan, name, retType, count, params);
         if (found != null) {
            resolved[idx] = found;
            return found;
         }
         if (scan.getName().equals("java.lang.Object")) {
            break;
         }
         scan = scan.getSuperclass();
         if (scan == null) {
            resolveClass(262423611083763L);
            break;
         }
      } while (true);
      // Second pass searches the superinterfaces of each class in the chain, depth-first, for the
      // same exact signature.
      scan = cls;
      do {
         Class[] interfaces = scan.getInterfaces();
         if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
               Method match = findMethodInHierarchy(interfaces[k], name, retType, count, params);
               if (match != null) {
                  resolved[idx] = match;
                  return match;
               }
            }
         }
         if (scan.getName().equals("java.lang.Object")) {
            break;
         }
         scan = scan.getSuperclass();
         if (scan == null) {
            scan = resolveClass(262423611083763L);
         }
      } while (true);
      // Reached only when both passes fail. The message lists owner, return type, name and
      // parameters separated by commas.
      StringBuffer msg = new StringBuffer();
      msg.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
      int k = 0;
      while (k < count) {
         msg.append(params[k].getName());
         if (++k < count) {
            msg.append(", ");
         }
      }
      msg.append(')');
      throw new RuntimeException(msg.toString());
   }
   /**
    * The index is the key's bits from 46 upward. It returns early when names is already filled or
    * the slot no longer holds a String. Otherwise it decodes the slot's String in place into
    * names.
    */
   private static int decodeIndex(long key) {
      int idx = (int)(key >>> 46);
      if (names[idx] != null) {
         return idx;
      }
      Object slot = resolved[idx];
      if (!(slot instanceof String)) {
         return idx;
      }
      int seed;
      // Bits 42 to 47 pick a seed from this fixed table. The default arm covers the value 63.
      switch ((int)(key >>> 42) & 63) {
         case 0:  seed = 36; break;
         case 1:  seed = 52; break;
         case 2:  seed = 7; break;
         case 3:  seed = 37; break;
         case 4:  seed = 47; break;
         case 5:  seed = 50; break;
         case 6:  seed = 38; break;
         case 7:  seed = 40; break;
         case 8:  seed = 49; break;
         case 9:  seed = 31; break;
         case 10:  seed = 33; break;
         case 11:  seed = 3; break;
         case 12:  seed = 1; break;
         case 13:  seed = 51; break;
         case 14:  seed = 60; break;
         case 15:  seed = 35; break;
         case 16:  seed = 27; break;
         case 17:  seed = 59; break;
         case 18:  seed = 6; break;
         case 19:  seed = 61; break;
         case 20:  seed = 22; break;
         case 21:  seed = 26; break;
         case 22:  seed = 48; break;
         case 23:  seed = 12; break;
         case 24:  seed = 45; break;
         case 25:  seed = 10; break;
         case 26:  seed = 24; break;
         case 27:  seed = 18; break;
         case 28:  seed = 42; break;
         case 29:  seed = 14; break;
         case 30:  seed = 5; break;
         case 31:  seed = 29; break;
         case 32:  seed = 62; break;
         case 33:  seed = 23; break;
         case 34:  seed = 30; break;
         case 35:  seed = 9; break;
         case 36:  seed = 19; break;
         case 37:  seed = 41; break;
         case 38:  seed = 53; break;
         case 39:  seed = 34; break;
         case 40:  seed = 0; break;
         case 41:  seed = 63; break;
         case 42:  seed = 32; break;
         case 43:  seed = 39; break;
         case 44:  seed = 56; break;
         case 45:  seed = 11; break;
         case 46:  seed = 13; break;
         case 47:  seed = 15; break;
         case 48:  seed = 17; break;
         case 49:  seed = 20; break;
         case 50:  seed = 44; break;
         case 51:  seed = 28; break;
         case 52:  seed = 2; break;
         case 53:  seed = 57; break;
         case 54:  seed = 25; break;
         case 55:  seed = 55; break;
         case 56:  seed = 21; break;
         case 57:  seed = 8; break;
         case 58:  seed = 46; break;
         case 59:  seed = 4; break;
         case 60:  seed = 43; break;
         case 61:  seed = 16; break;
         case 62:  seed = 54; break;
         default:  seed = 58; break;
      }
      // Six 7-bit XOR keys taken from the lookup key, offset by the seed
      int[] keys = new int[6];
      for (int p = 0; p < 6; p++) {
         // Takes six 7-bit groups, from bit 35 down to bit 0, and subtracts the seed, wrapping
         // into 0..127. For example, a group of 10 with seed 36 gives -26 + 128 = 102.
         int part = (int)(key >>> 7 * (5 - p) & 127L) - seed;
         if (part < 0) {
            part += 128;
         }
         keys[p] = part;
      }
      char[] chars = ((String)slot).toCharArray();
      // Keys are applied in turn, repeating every six characters. A zero key stops decoding at
      // that character and leaves the rest unchanged.
      for (int ch = 0; ch < chars.length; ch++) {
         int part = keys[ch % keys.length];
         if (part == 0) {
            break;
         }
         chars[ch] = (char)(chars[ch] ^ part);
      }
      // resolved[idx] still holds the encoded String, which tells the resolvers that lookup is
      // still pending.
      names[idx] = new String(chars);
      return idx;
   }
   /**
    * The spec is owner, name and type. The type entry runs to the end of the string with no
    * terminator. Results are cached in resolved like methods.
    */
   private static Field resolveField(long key) {
      int idx = decodeIndex(key);
      Object slot = resolved[idx];
      if (!(slot instanceof String)) {
         return (Field)slot;
      }
      String spec = names[idx];
      int end = spec.indexOf(8);
      Class cls = resolveClass(Long.parseLong(spec.substring(0, end), 36));
      int start = end + 1;
      end = spec.indexOf(8, start);
      String name = spec.substring(start, end);
      Class fieldType = resolveClass(Long.parseLong(spec.substring(end + 1), 36));
      Class scan = cls;
      // At each level it checks declared fields, then the superinterfaces, then moves to the
      // superclass. Reaching Object without a match throws.
      do {
         Field direct = findDeclaredField(scan, name, fieldType);
         if (direct != null) {
            resolved[idx] = direct;
            return direct;
         }
         Class[] interfaces = scan.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
               if (inherited != null) {
                  resolved[idx] = inherited;
                  return inherited;
               }
            }
         }
         if (scan.getName().equals("java.lang.Object")) {
            StringBuffer detail = new StringBuffer();
            detail.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(detail.toString());
         }
         scan = scan.getSuperclass();
         if (scan == null) {
            scan = resolveClass(262423611083763L);
         }
      } while (true);
   }
   /**
    * Needs an identical name, an identical return type object, an equal parameter count and
    * identical parameter types in order. No widening or boxing is allowed, and the first match in
    * declared order wins.
    */
   private static Method findDeclaredMethod(Class target, String name, Class retType, int paramCount, Class[] params) {
      Method[] declared = target.getDeclaredMethods();
      for (Method candidate : declared) {
         if (candidate.getName().equals(name) && candidate.getReturnType() == retType) {
            Class<?>[] candidateParams = candidate.getParameterTypes();
            if (candidateParams.length == paramCount) {
               int d = 0;
               boolean matched = true;
               while (d < paramCount) {
                  if (candidateParams[d] != params[d]) {
                     matched = false;
                     break;
                  }
                  d++;
               }
               if (matched) {
                  return candidate;
               }
            }
         }
      }
      return null;
   }
   /**
    * The tag's first character picks the lookup. Four codes select a getter, setter, static getter
    * or static setter. For methods, 254 gives findVirtual, 230 gives findStatic, and any other
    * character gives findSpecial with the declaring class as the special caller.
    */
   private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite site, String tag, MethodType type, long key) {
      char sort = tag.charAt(0);
      Method method = null;
      Field field = null;
      try {
         MethodHandle result;
         if (sort == 'T' || sort == 226 || sort == 193 || sort == 89) {
            field = resolveField(key);
            Class cls = field.getDeclaringClass();
            String name = field.getName();
            Class<?> fieldType = field.getType();
            if (sort == 'T') {
               result = caller.findGetter(cls, name, fieldType);
            } else if (sort == 226) {
               result = caller.findSetter(cls, name, fieldType);
            } else if (sort == 193) {
               result = caller.findStaticGetter(cls, name, fieldType);
            } else {
               result = caller.findStaticSetter(cls, name, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class cls = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (sort == 254) {
               result = caller.findVirtual(cls, name, methodType);
            } else if (sort == 230) {
               result = caller.findStatic(cls, name, methodType);
            } else {
               result = caller.findSpecial(cls, name, methodType, cls);
            }
         }
         // Inserts an ignored long at the site's last parameter position. For a site type of
         // (Object,int,long), that is index 2, so the key argument is accepted and discarded.
         return MethodHandles.dropArguments(result, type.parameterCount() - 1, new Class[] { Long.TYPE });
      } catch (Exception exception) {
         // The message combines the exception class, the member involved (or " null " if none was
         // resolved yet) and the exception text. No cause is attached.
         StringBuilder sb = new StringBuilder();
         sb.append(exception.getClass().getName()).append(" : ");
         sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
         sb.append(exception.toString());
         throw new RuntimeException(sb.toString());
      }
   }
   /**
    * Seeds the cache before any lookup. Slot 1 starts as the primitive int Class with its names
    * entry already set, so resolveClass returns it with no decoding.
    */
   private static void initNames() {
      Object[] tmp = resolved;
      tmp[0] = "";
      tmp[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      tmp[2] = "";
      tmp[3] = "";
      tmp[4] = "";
   }
   /**
    * Checks the methods declared on the type itself, then recurses depth-first through
    * superinterfaces, returning the first match or null.
    */
   private static Method findMethodInHierarchy(Class cls, String name, Class type, int count, Class[] params) {
      Method direct = findDeclaredMethod(cls, name, type, count, params);
      if (direct != null) {
         return direct;
      }
      Class[] interfaces = cls.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; index++) {
            Method inherited = findMethodInHierarchy(interfaces[index], name, type, count, params);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }
   /**
    * The unchecked cast to T lets a checked throwable escape without being declared. It never
    * returns; the return type lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;
   }
   /**
    * The call site is created once and kept in LinkCell slot 0; a LinkageError is kept there too
    * and rethrown on every later call. The target is invoked with branch and key and must return a
    * String.
    */
   private static String lookupString(int branch, long key) {
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            // keep uses compareAndSet, so callers racing on the first call all end up with the
            // same cell.
            cell = LinkCell.keep(0, LinkCell.createCallSite(getSiteBootstrap(), new Object[] { MethodHandles.lookup(), "", lookupStringType() }), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact type (int,long)String, which lookupStringType supplies when
         // the site is created.
         return (String)((CallSite)cell.resolve()).getTarget().invokeExact(branch, key);
      } catch (Throwable throwable) {
         throw LinkCell.rethrowUnchecked(throwable);
      }
   }
   /**
    * Looks up the site bootstrap handle once and caches it in LinkCell slot 1. Reflective failures
    * are stored as the matching LinkageError.
    */
   private static MethodHandle getSiteBootstrap() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(TextSprite.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            cell = LinkCell.keep(1, null, LinkCell.toLinkageError(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(1, null, linkageError);
         }
      }
      return (MethodHandle)cell.resolve();
   }
   /**
    * Builds the type (Lookup,String,MethodType)CallSite, which bootstrapCallSite matches.
    */
   private static MethodType siteBootstrapType() {
      Class[] parameters = new Class[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, parameters);
   }
   /**
    * Builds the type (int,long)String that lookupString's call site must have.
    */
   private static MethodType lookupStringType() {
      Class[] parameters = new Class[2];
      parameters[0] = Integer.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }
   /**
    * Caches the handle for invokeBootstrap's signature in slot 2, the same way as
    * getSiteBootstrap.
    */
   private static MethodHandle getInvokeBootstrap() {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(TextSprite.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            cell = LinkCell.keep(2, null, LinkCell.toLinkageError(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(2, null, linkageError);
         }
      }
      return (MethodHandle)cell.resolve();
   }
   /**
    * Builds the type (Lookup,MutableCallSite,String,MethodType,Object[])Object, which
    * invokeBootstrap matches.
    */
   private static MethodType invokeBootstrapType() {
      Class[] parameters = new Class[5];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = MutableCallSite.class;
      parameters[2] = String.class;
      parameters[3] = MethodType.class;
      parameters[4] = Object[].class;
      return MethodType.methodType(Object.class, parameters);
   }

    /**
     * Immutable pair holding either a linked value or the LinkageError from linking it. cells has
     * exactly three slots, indexed 0 to 2.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. The returned cell may be one another thread stored first.
         */
        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link never retries.
         */
        Object resolve() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Makes the same checks as JVM bootstrap linking: the result must be a CallSite whose
         * target type equals arguments[2]. Errors pass through unchanged and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrapMethod, Object ... arguments) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error any) {
                throw any;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters and a Lookup first. The result goes
         * through identity on the class in arguments[2], which casts it to that type.
         */
        static Object createConstant(MethodHandle bootstrapMethod, Object ... arguments) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
            } catch (Error any) {
                throw any;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type maps to the
         * matching error, defaulting to IncompatibleClassChangeError, and the cause is set to ex's
         * cause or to ex itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            LinkageError error;
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return error;
        }

        /**
         * Uses the same unchecked-cast rethrow as sneakyThrow, so lookupString can write throw
         * rethrowUnchecked(...).
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}

/*
 * Runs a render module that clears status entries from a cached handle before each frame, then
 * overrides fog colour and density while a fog entry's indexF is above 1. Four boolean settings,
 * whose labels are read through lazily built call sites, decide which of these steps run. The rest
 * of the class is a linkage layer. A long token selects a slot in constantCache and constantNames,
 * the slot's text is decoded once, and the result is resolved to a Class, Method or Field and
 * cached in place. resolveHandle turns such members into method handles that relink a
 * MutableCallSite on its first call. LinkCell keeps one-time lookups per index, so a success or a
 * LinkageError is fixed after the first attempt.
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

import org.lwjgl.opengl.GL11;

public class FogEffect extends Module2 {
   /**
    * savedRed, savedGreen and savedBlue hold the fog colour from the most recent call that did not
    * override it, and they fill zero channels while the override is active.
    */
   private float savedGreen;
   
   /**
    * Needed together with enabledGate for removing entry 15, and it also decides whether attribute
    * modifiers are removed in the glslGate block.
    */
   private final BooleanSetting versionGate;
   /**
    * Gates both fog hooks and, together with versionGate, the removal of entry 15.
    */
   private final BooleanSetting enabledGate;
   /**
    * Five slots, each read through a token; a String entry is still unresolved, and resolveClass,
    * resolveMethod or resolveField later replaces it with the Class, Method or Field it names.
    */
   private static final Object[] constantCache = new Object[5];
   /**
    * Decoded text for each slot; a non-null value marks the slot as already decoded, which stops
    * decodeSlot from XOR-ing it a second time.
    */
   private static final String[] constantNames = new String[5];
   /**
    * Gates the whole removableAttribute block in onPreRender.
    */
   private final BooleanSetting glslGate;
   private float savedBlue;
   /**
    * Built in the field initializer, so it exists before the constructor body runs and is added
    * first by addSettings; it defaults to true.
    */
   private final BooleanSetting activeGate = BooleanSetting.create(this, decodeString0(4971, 301892157085400L), true);
   private float savedRed;

   /**
    * Scans only the declared methods of owner, without inherited ones, and returns the first whose
    * name is equal and whose return and parameter types are identical by reference, or null. The
    * caller must pass a params array with at least count elements.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] params) {
      Method[] methods = owner.getDeclaredMethods();
      int index = 0;

      while(true) {
         Method method;
         Class[] types;
         // The two loops skip methods until both the name and the exact return type match, and
         // they return null once the array is used up.
         do {
            do {
               if (index >= methods.length) {
                  return null;
               }

               method = methods[index++];
            } while(!method.getName().equals(name));
         } while(method.getReturnType() != returnType);

         types = method.getParameterTypes();
         // A method with a different parameter count is skipped, and control returns to the outer
         // loop for the next candidate.
         if (types.length == count) {
            int j = 0;

            while(true) {
               if (j >= count) {
                  return method;
               }

               // A single mismatched parameter type ends this comparison and the scan goes on with
               // the next method.
               if (types[j] != params[j]) {
                  break;
               }

               ++j;
            }
         }
      }
   }

   @Override
   public void onPreRender(final UpdateEvent updateEvent) {
      // Each of the three blocks is checked separately on every call, so any combination of
      // settings can apply in the same frame.
      if (this.activeGate.compute()) {
         StateFacade.getCachedHandle().removeEntry(9);
      }

      // Entry 15 is removed only when enabledGate and versionGate are both on.
      if (this.enabledGate.compute() && this.versionGate.compute()) {
         StateFacade.getCachedHandle().removeEntry(15);
      }

      if (this.glslGate.compute()) {
         // The handle is fetched once here and reused for both version branches below.
         Parameter player = StateFacade.getCachedHandle();
         if (player.hasEntry(Attribute.removableAttribute())) {
            Entry effect;
            // Below version 35 the stored entry's indexH is passed to removeModifiers, and this
            // lookup happens before removeEntry(2) runs on the next step.
            if (VersionInfo.getVersion() < 35 && this.versionGate.compute()) {
               effect = StateFacade.getCachedHandle().getEntry(Attribute.removableAttribute());
               Attribute.removableAttribute().removeModifiers(player, player.getAttributeMap(), effect.indexH());
            }

            player.removeEntry(2);
         }

         // From version 35 on, this runs even when hasEntry returned false, and it passes 0
         // instead of a value read from an entry.
         if (VersionInfo.getVersion() >= 35 && this.versionGate.compute()) {
            Attribute.removableAttribute().removeModifiers(player, player.getAttributeMap(), 0);
         }
      }

   }
   static {
          // Runs before any token can be decoded, so every slot already holds its starting entry.
          initConstants();
       }
   /**
    * Slot 1 is filled with int.class and given a name at once, so decodeSlot returns it unchanged
    * and resolveClass returns int.class without calling Class.forName. Slots 0, 2, 3 and 4 hold
    * String entries that are decoded on first use.
    */
   private static void initConstants() {
          constantCache[0] = "";
          constantCache[1] = int.class;
          constantNames[1] = "java/lang/Integer";
          constantCache[2] = "";
          constantCache[3] = "";
          constantCache[4] = "";
       }
   // Decodes the cached entry at the slot in the token's top bits, XOR-ing it with a key taken from the token.
   private static int decodeSlot(long token) {
          // The top 18 bits pick the slot, so a valid token must yield a value from 0 to 4.
          int slot = (int)(token >>> 46);
          if (constantNames[slot] != null) {
             return slot;
          } else {
             Object slotValue = constantCache[slot];
             // A non-String entry has already been resolved or was set at start-up, so there is
             // nothing to decode.
             if (!(slotValue instanceof String)) {
                return slot;
             } else {
                short offset;
                // Bits 42 to 47 form a six-bit selector that picks a base from the table; selector
                // 63 has no case and takes the default.
                switch((int)(token >>> 42 & 63L)) {
                   default:
                      offset = 27;
                      break;
                   case 0:
                      offset = 16;
                      break;
                   case 1:
                      offset = 61;
                      break;
                   case 2:
                      offset = 41;
                      break;
                   case 3:
                      offset = 6;
                      break;
                   case 4:
                      offset = 63;
                      break;
                   case 5:
                      offset = 1;
                      break;
                   case 6:
                      offset = 49;
                      break;
                   case 7:
                      offset = 5;
                      break;
                   case 8:
                      offset = 50;
                      break;
                   case 9:
                      offset = 34;
                      break;
                   case 10:
                      offset = 9;
                      break;
                   case 11:
                      offset = 47;
                      break;
                   case 12:
                      offset = 20;
                      break;
                   case 13:
                      offset = 57;
                      break;
                   case 14:
                      offset = 13;
                      break;
                   case 15:
                      offset = 2;
                      break;
                   case 16:
                      offset = 35;
                      break;
                   case 17:
                      offset = 19;
                      break;
                   case 18:
                      offset = 22;
                      break;
                   case 19:
                      offset = 56;
                      break;
                   case 20:
                      offset = 38;
                      break;
                   case 21:
                      offset = 32;
                      break;
                   case 22:
                      offset = 14;
                      break;
                   case 23:
                      offset = 18;
                      break;
                   case 24:
                      offset = 39;
                      break;
                   case 25:
                      offset = 3;
                      break;
                   case 26:
                      offset = 62;
                      break;
                   case 27:
                      offset = 25;
                      break;
                   case 28:
                      offset = 59;
                      break;
                   case 29:
                      offset = 0;
                      break;
                   case 30:
                      offset = 31;
                      break;
                   case 31:
                      offset = 24;
                      break;
                   case 32:
                      offset = 29;
                      break;
                   case 33:
                      offset = 54;
                      break;
                   case 34:
                      offset = 8;
                      break;
                   case 35:
                      offset = 55;
                      break;
                   case 36:
                      offset = 11;
                      break;
                   case 37:
                      offset = 26;
                      break;
                   case 38:
                      offset = 53;
                      break;
                   case 39:
                      offset = 60;
                      break;
                   case 40:
                      offset = 43;
                      break;
                   case 41:
                      offset = 48;
                      break;
                   case 42:
                      offset = 37;
                      break;
                   case 43:
                      offset = 15;
                      break;
                   case 44:
                      offset = 4;
                      break;
                   case 45:
                      offset = 52;
                      break;
                   case 46:
                      offset = 45;
                      break;
                   case 47:
                      offset = 7;
                      break;
                   case 48:
                      offset = 12;
                      break;
                   case 49:
                      offset = 58;
                      break;
                   case 50:
                      offset = 33;
                      break;
                   case 51:
                      offset = 10;
                      break;
                   case 52:
                      offset = 40;
                      break;
                   case 53:
                      offset = 23;
                      break;
                   case 54:
                      offset = 21;
                      break;
                   case 55:
                      offset = 17;
                      break;
                   case 56:
                      offset = 44;
                      break;
                   case 57:
                      offset = 30;
                      break;
                   case 58:
                      offset = 42;
                      break;
                   case 59:
                      offset = 51;
                      break;
                   case 60:
                      offset = 46;
                      break;
                   case 61:
                      offset = 28;
                      break;
                   case 62:
                      offset = 36;
                }

                short base = offset;
                int[] shifts = new int[6];

                // The low 42 bits are split into six 7-bit groups, most significant first (m = 0
                // reads bits 35 to 41). The base is subtracted from each group and the result
                // wrapped into 0 to 127; for example, group 10 with base 16 gives -6, which
                // becomes 122.
                for(int m = 0; m < 6; ++m) {
                   int part = (int)(token >>> 7 * (5 - m) & 127L) - base;
                   if (part < 0) {
                      part += 128;
                   }

                   shifts[m] = part;
                }

                char[] chars = ((String)slotValue).toCharArray();

                // The masks are applied in turn and repeat after six, so an 8-character string
                // uses masks 0 to 5 and then masks 0 and 1. A zero mask ends the loop and leaves
                // the rest of the characters as they are.
                for(int i = 0; i < chars.length; ++i) {
                   int mask = shifts[i % shifts.length];
                   if (mask == 0) {
                      break;
                   }

                   chars[i] ^= mask;
                }

                // Only the decoded text is stored here; the cache slot stays a String until a
                // resolver replaces it with the member it names.
                constantNames[slot] = new String(chars);
                return slot;
             }
          }
       }
   /**
    * Searches depth first: the owner's own declared methods, then each of its interfaces in order,
    * recursing into their super-interfaces, and returns the first match or null.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int count, Class[] params) {
          Method method = findMethod(owner, name, returnType, count, params);
          if (method != null) {
             return method;
          } else {
             Class[] interfaces = owner.getInterfaces();
             if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                   method = findMethodInInterfaces(interfaces[i], name, returnType, count, params);
                   if (method != null) {
                      return method;
                   }
                }
             }

             return null;
          }
       }
   /**
    * Returns the cached Method if the slot is already resolved. Otherwise it parses the decoded
    * descriptor, searches the superclass chain and then the interfaces, caches the result, and
    * throws a RuntimeException if nothing matches.
    */
   private static Method resolveMethod(long token) {
          int slot = decodeSlot(token);
          Object cached = constantCache[slot];
          if (!(cached instanceof String)) {
             return (Method)cached;
          } else {
             String serialized = constantNames[slot];
             // Descriptor fields are separated by char 8: a base-36 class token, the method name,
             // then type tokens that each end with a separator.
             int pos1 = serialized.indexOf(8);
             Class declaring = resolveClass(Long.parseLong(serialized.substring(0, pos1), 36));
             int pos2 = serialized.indexOf(8, pos1 + 1);
             String name = serialized.substring(pos1 + 1, pos2);
             int pos3 = pos2;

             // counts the type entries after the name; the last one is the return type
             int count = -1;
             do {
                ++count;
                ++pos3;
             } while((pos3 = serialized.indexOf(8, pos3)) > -1);

             // For a tail "A␈B␈R␈" after the name, three separators follow pos2, so count is 3,
             // paramCount is 2, A and B become the parameters and R the return type.
             int paramCount = count - 1;

             Class[] params = new Class[paramCount];
             Class returnType = null;
             int start = pos2 + 1;
             // Each parsed class goes into returnType, so the last one stays there as the return
             // type; only the first paramCount are also copied into params.
             for(int i = 0; i < count; ++i) {
                int end = serialized.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(serialized.substring(start, end), 36));
                if (i < paramCount) {
                   params[i] = returnType;
                }

                start = end + 1;
             }

             Class current = declaring;

             Method resultMethod;
             // The first pass checks only declared methods, walking up the superclass chain until
             // Object has been checked.
             while(true) {
                resultMethod = findMethod(current, name, returnType, paramCount, params);
                if (resultMethod != null) {
                   constantCache[slot] = resultMethod;
                   return resultMethod;
                }

                if (current.getName().equals("java.lang.Object")) {
                   break;
                }

                current = current.getSuperclass();
                if (current == null) {
                   resolveClass(248743877294553L);
                   break;
                }
             }

             // The second pass checks the interfaces of each class in the chain, from the
             // declaring class upward, and builds a descriptive error once Object's interfaces
             // give no match.
             current = declaring;

             while(true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                   for(int i = 0; i < interfaces.length; ++i) {
                      resultMethod = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, params);
                      if (resultMethod != null) {
                         constantCache[slot] = resultMethod;
                         return resultMethod;
                      }
                   }
                }

                if (current.getName().equals("java.lang.Object")) {
                   StringBuffer sb = new StringBuffer();
                   sb.append("NoSuchMethodException in ").append(declaring.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

                   for(int i = 0; i < paramCount; ++i) {
                      sb.append(params[i].getName());
                      if (i + 1 < paramCount) {
                         sb.append(", ");
                      }
                   }

                   sb.append(')');
                   throw new RuntimeException(sb.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                   current = resolveClass(248743877294553L);
                }
             }
          }
       }
   /**
    * Checks only owner's declared fields and returns the first with an equal name and an identical
    * type, or null.
    */
   private static Field findField(Class owner, String name, Class type) {
          Field[] fields = owner.getDeclaredFields();
          int index = 0;

          while(true) {
             Field field;
             do {
                if (index >= fields.length) {
                   return null;
                }

                field = fields[index++];
             } while(!field.getName().equals(name));

             if (field.getType() == type) {
                return field;
             }
          }
       }
   /**
    * This is the first call through a call site. The trailing Long argument is the token, the
    * handle is resolved, and the site is relinked so that later calls go straight to the member.
    * The current call is then finished by spreading args over the handle. Any throwable, checked
    * ones included, is rethrown unchanged.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lk, MutableCallSite callSite, String name, MethodType type, Object[] args) {
          try {
             int origArgCount = args.length;
             long token = (Long)args[origArgCount - 1];
             MethodHandle handle = resolveHandle(lk, callSite, name, type, token);
             // explicitCastArguments adapts the handle's exact types to the call site's type,
             // which may use broader or boxed types.
             callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
             // The spreader takes all the arguments, including the token, which the trailing long
             // parameter added in resolveHandle accepts and ignores.
             MethodHandle boxedInvoker = handle.asSpreader(Object[].class, origArgCount);
             return (Object) boxedInvoker.invoke(args);
          } catch (Throwable thrown) {
             throw rethrow(thrown);
          }
       }
   /**
    * Same caching as resolveMethod. The descriptor is a class token, a name and a type token, and
    * the type has no trailing separator, so it runs to the end of the string. Each class level
    * checks its declared fields and then its interfaces before moving to the superclass, and the
    * search fails once Object has been checked.
    */
   private static Field resolveField(long token) {
          int slot = decodeSlot(token);
          Object cached = constantCache[slot];
          if (!(cached instanceof String)) {
             Field f = (Field)cached;
             return f;
          } else {
             String serialized = constantNames[slot];
             int pos1 = serialized.indexOf(8);
             Class declaring = resolveClass(Long.parseLong(serialized.substring(0, pos1), 36));
             int pos2 = serialized.indexOf(8, pos1 + 1);
             String name = serialized.substring(pos1 + 1, pos2);
             Class type = resolveClass(Long.parseLong(serialized.substring(pos2 + 1), 36));
             Class current = declaring;

             while(true) {
                Field resultField = findField(current, name, type);
                if (resultField != null) {
                   constantCache[slot] = resultField;
                   return resultField;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                   for(int i = 0; i < interfaces.length; ++i) {
                      resultField = findFieldInInterfaces(interfaces[i], name, type);
                      if (resultField != null) {
                         constantCache[slot] = resultField;
                         return resultField;
                      }
                   }
                }

                if (current.getName().equals("java.lang.Object")) {
                   StringBuffer sb = new StringBuffer();
                   sb.append("NoSuchFieldException in ").append(declaring.getName()).append(' ').append(type.getName()).append(' ').append(name);
                   throw new RuntimeException(sb.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                   current = resolveClass(248743877294553L);
                }
             }
          }
       }
   // The first character of the hint selects the kind of handle: field getter/setter (static or not) or a method call.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lk, MutableCallSite callSite, String hints, MethodType type, long token) {
          // Codes 220, 107, 102 and 242 give an instance getter, instance setter, static getter
          // and static setter. For methods, 122 gives a virtual handle, 240 a static one, and any
          // other code a special handle with owner as the caller.
          char kind = hints.charAt(0);
          Field field = null;
          Method method = null;

          try {
             MethodHandle handle;
             if (kind != 220 && kind != 107 && kind != 102 && kind != 242) {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 122) {
                   handle = lk.findVirtual(owner, name, methodType);
                } else if (kind == 240) {
                   handle = lk.findStatic(owner, name, methodType);
                } else {
                   handle = lk.findSpecial(owner, name, methodType, owner);
                }
             } else {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 220) {
                   handle = lk.findGetter(owner, name, fieldType);
                } else if (kind == 107) {
                   handle = lk.findSetter(owner, name, fieldType);
                } else if (kind == 102) {
                   handle = lk.findStaticGetter(owner, name, fieldType);
                } else {
                   handle = lk.findStaticSetter(owner, name, fieldType);
                }
             }

             // A long parameter is added in the last position, which matches call sites whose
             // final argument is the token, so one handle serves both the relinked site and the
             // spreading in bootstrapInvoke.
             MethodHandle result = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
             return result;
          } catch (Exception ex) {
             StringBuilder message = new StringBuilder();
             message.append(ex.getClass().getName()).append(" : ").append( null != field ? field.toString() : (null != method ? method.toString() : " null ")).append(" : ").append(ex.toString());
             throw new RuntimeException(message.toString());
          }
       }
   /**
    * The name and description come from Strings.get, and each setting label is read through its
    * own decodeString call with the same key. addSettings receives the settings in the order
    * activeGate, enabledGate, glslGate, versionGate.
    */
   public FogEffect() {
      super(Strings.get(4969), -256, Category.RENDER, Strings.get(4970));
      this.enabledGate = BooleanSetting.create(this, decodeString1(4972, 301892157085400L), true);
      this.glslGate = BooleanSetting.create(this, decodeString2(4973, 301892157085400L), true);
      this.versionGate = BooleanSetting.createLabeled(this, decodeString3(4974, 301892157085400L), false, decodeString4(4975, 301892157085400L));
      this.addSettings(this.activeGate, this.enabledGate, this.glslGate, this.versionGate);
   }

   @Override
   public void onFogColor(final ParticleEvent particleEvent) {
      Parameter player = StateFacade.getCachedHandle();
      // The override runs only while enabledGate is on and the fog entry exists with indexF above
      // 1; with indexF of exactly 1 the colour is saved instead.
      if (this.enabledGate.compute() && player.hasEntry(Attribute.fogAttribute()) && player.getEntry(Attribute.fogAttribute()).indexF() > 1) {
         GL11.glFogf(2915, 990);
         GL11.glFogf(2916, 1000);
         particleEvent.getRenderer().setOverride(true);
         // Only channels that are exactly 0 are replaced, using the colour saved before the
         // override began. If the override was active from the first event, the saved fields still
         // hold 0, so nothing changes.
         if (particleEvent.getRed() == 0) {
            particleEvent.setRed(this.savedRed);
         }

         if (particleEvent.getGreen() == 0) {
            particleEvent.setGreen(this.savedGreen);
         }

         if (particleEvent.getBlue() == 0) {
            particleEvent.setBlue(this.savedBlue);
         }
      } else {
         // Colour is saved only while the override is inactive, so the values from just before it
         // started are kept for the whole time it runs.
         this.savedRed = particleEvent.getRed();
         this.savedGreen = particleEvent.getGreen();
         this.savedBlue = particleEvent.getBlue();
      }

   }
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
          Field field = findField(owner, name, type);
          if (field != null) {
             return field;
          } else {
             Class[] interfaces = owner.getInterfaces();
             if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                   field = findFieldInInterfaces(interfaces[i], name, type);
                   if (field != null) {
                      return field;
                   }
                }
             }

             return null;
          }
       }
   @Override
   public void onFogDensity(final Simulation simulation) {
      Parameter player = StateFacade.getCachedHandle();
      if (this.enabledGate.compute()) {
         if (!player.hasEntry(Attribute.fogAttribute())) {
            return;
         }

         if (player.getEntry(Attribute.fogAttribute()).indexF() <= 1) {
            return;
         }

         simulation.getForgeEvent().setCanceled(true);
         simulation.setDensity(0.1F);
      }

   }
   /**
    * On first use it loads the class named by the decoded slot text and caches it; a load failure
    * becomes a RuntimeException that carries only the original exception's text.
    */
   private static Class resolveClass(long token) {
          int slot = decodeSlot(token);
          Object cached = constantCache[slot];
          Class result;

          try {
             if (cached instanceof String) {
                result = Class.forName(constantNames[slot]);
                constantCache[slot] = result;
                return result;
             }
          } catch (Exception e) {
             throw new RuntimeException(e.toString());
          }

          result = (Class)cached;
          return result;
       }
   private static GameException wrapException(GameException ex) {
          return ex;
       }
   /**
    * The call site first targets the handle from invokeHandle. The lookup, the site, the name and
    * the type are bound up front, and all call arguments are gathered into one Object[], so the
    * first invocation arrives with its token as the last array element.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lk, String bootstrapName, MethodType type) {
          MutableCallSite callSite = new MutableCallSite(type);

          try {
             MethodHandle handle = invokeHandle();
             handle = handle.asCollector(Object[].class, type.parameterCount());
             handle = MethodHandles.insertArguments(handle, 0, lk, callSite, bootstrapName, type);
             handle = MethodHandles.explicitCastArguments(handle, type);
             callSite.setTarget(handle);
             return callSite;
          } catch (Exception e) {
             throw new RuntimeException("" + " : " + bootstrapName + " : " + type.toString(), e);
          }
       }
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
          throw (T) t;
       }
   /**
    * The call site for cell 0 is built once, on first use, through bootstrapHandle and
    * LinkCell.site. Its target is then called with index and key. A LinkageError from the build is
    * stored in the cell and thrown again on every later call.
    */
   private static String decodeString0(int index, long key) {
          LinkCell cell = LinkCell.cells.get(0);
          if (cell == null) {
             try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cell = LinkCell.keep(0, LinkCell.site(bootstrap, lookup, "", stringType()), (LinkageError)null);
             } catch (LinkageError e) {
                cell = LinkCell.keep(0, (Object)null, e);
             }
          }

          try {
             return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
             throw LinkCell.pass(thrown);
          }
       }
   /**
    * Cell 1 stores the bootstrap handle; a ReflectiveOperationException from the lookup is stored
    * as the matching LinkageError through LinkCell.failure.
    */
   private static MethodHandle bootstrapHandle() {
          LinkCell cell = LinkCell.cells.get(1);
          if (cell == null) {
             try {
                MethodHandle handle = MethodHandles.lookup().findStatic(FogEffect.class, "", bootstrapType());
                cell = LinkCell.keep(1, handle, (LinkageError)null);
             } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, (Object)null, LinkCell.failure(e));
             } catch (LinkageError e) {
                cell = LinkCell.keep(1, (Object)null, e);
             }
          }

          MethodHandle resolved = (MethodHandle)cell.get();
          return resolved;
       }
   /**
    * Lookup, String and MethodType returning CallSite, the same parameter shape as
    * bootstrapCallSite.
    */
   private static MethodType bootstrapType() {
          return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
       }
   /**
    * int and long returning String. LinkCell.site requires the built call site's target to have
    * exactly this type before it accepts it.
    */
   private static MethodType stringType() {
          return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
       }
   /**
    * Works like decodeString0 but uses cell 2, so this caller keeps its own call site;
    * decodeString2, decodeString3 and decodeString4 do the same with cells 3, 4 and 5.
    */
   private static String decodeString1(int index, long key) {
          LinkCell cell = LinkCell.cells.get(2);
          if (cell == null) {
             try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cell = LinkCell.keep(2, LinkCell.site(bootstrap, lookup, "", stringType()), (LinkageError)null);
             } catch (LinkageError e) {
                cell = LinkCell.keep(2, (Object)null, e);
             }
          }

          try {
             return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
             throw LinkCell.pass(thrown);
          }
       }
   private static String decodeString2(int index, long key) {
          LinkCell cell = LinkCell.cells.get(3);
          if (cell == null) {
             try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cell = LinkCell.keep(3, LinkCell.site(bootstrap, lookup, "", stringType()), (LinkageError)null);
             } catch (LinkageError e) {
                cell = LinkCell.keep(3, (Object)null, e);
             }
          }

          try {
             return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
             throw LinkCell.pass(thrown);
          }
       }
   private static String decodeString3(int index, long key) {
          LinkCell cell = LinkCell.cells.get(4);
          if (cell == null) {
             try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cell = LinkCell.keep(4, LinkCell.site(bootstrap, lookup, "", stringType()), (LinkageError)null);
             } catch (LinkageError e) {
                cell = LinkCell.keep(4, (Object)null, e);
             }
          }

          try {
             return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
             throw LinkCell.pass(thrown);
          }
       }
   private static String decodeString4(int index, long key) {
          LinkCell cell = LinkCell.cells.get(5);
          if (cell == null) {
             try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cell = LinkCell.keep(5, LinkCell.site(bootstrap, lookup, "", stringType()), (LinkageError)null);
             } catch (LinkageError e) {
                cell = LinkCell.keep(5, (Object)null, e);
             }
          }

          try {
             return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
             throw LinkCell.pass(thrown);
          }
       }
   /**
    * Cell 6 stores the initial target that bootstrapCallSite gives every new call site, using the
    * same failure handling as bootstrapHandle.
    */
   private static MethodHandle invokeHandle() {
          LinkCell cell = LinkCell.cells.get(6);
          if (cell == null) {
             try {
                MethodHandle handle = MethodHandles.lookup().findStatic(FogEffect.class, "", invokeType());
                cell = LinkCell.keep(6, handle, (LinkageError)null);
             } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(6, (Object)null, LinkCell.failure(e));
             } catch (LinkageError e) {
                cell = LinkCell.keep(6, (Object)null, e);
             }
          }

          MethodHandle resolved = (MethodHandle)cell.get();
          return resolved;
       }
   /**
    * Its parameters match those of bootstrapInvoke: Lookup, MutableCallSite, String, MethodType
    * and the Object[] of collected arguments.
    */
   private static MethodType invokeType() {
          return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
       }
   /**
    * An immutable value-or-error pair. Seven shared cells hold call sites in 0 and 2 to 5, the
    * bootstrap handle in 1 and the initial call target in 6.
    */
   private static final class LinkCell {
       final LinkageError error;
       static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7);
       final Object value;
       LinkCell(Object val, LinkageError err) {
          this.value = val;
          this.error = err;
       }
       static LinkCell keep(int idx, Object val, LinkageError err) {
          // compareAndSet keeps the first cell stored; a thread that loses the race drops its own
          // cell and returns the winner's, so every caller sees the same value or error.
          LinkCell.cells.compareAndSet(idx, (LinkCell)null, new LinkCell(val, err));
          return (LinkCell)LinkCell.cells.get(idx);
       }
       /**
        * A stored error is thrown again on every call, so a failed link never retries.
        */
       Object get() {
          if (this.error != null) {
             throw this.error;
          } else {
             return this.value;
          }
       }
       /**
        * Calls bootstrap with (lookup, name, type). The result must be a CallSite whose target
        * type equals args[2], the requested MethodType. Errors pass through unchanged, and any
        * other throwable is wrapped in BootstrapMethodError.
        */
       static Object site(MethodHandle bootstrap, Object... args) {
          try {
             Object obj = bootstrap.invokeWithArguments(args);
             if (!(obj instanceof CallSite)) {
                throw new ClassCastException();
             } else {
                CallSite cs = (CallSite)obj;
                if (!cs.getTarget().type().equals(args[2])) {
                   throw new WrongMethodTypeException();
                } else {
                   return obj;
                }
             }
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }
       /**
        * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
        * result through an identity handle for the class in args[2]. A result of the wrong type
        * ends up wrapped in BootstrapMethodError.
        */
       static Object constant(MethodHandle bootstrap, Object... args) {
          try {
             if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
             } else {
                Object generator = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(generator);
             }
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }
       /**
        * A LinkageError cause is returned as it is. Otherwise the exception is mapped to the
        * matching error, and later checks win, with IncompatibleClassChangeError as the default.
        * The cause of the new error is the exception's own cause if it has one, or else the
        * exception itself.
        */
       static LinkageError failure(ReflectiveOperationException ex) {
          if (ex.getCause() instanceof LinkageError) {
             return (LinkageError)ex.getCause();
          } else {
             LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
             if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
             }

             if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
             }

             if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
             }

             err.initCause(ex.getCause() == null ? ex : ex.getCause());
             return err;
          }
       }
       /**
        * Like rethrow: it throws its argument unchecked and never returns.
        */
       static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T) thrown;
       }
   }
}

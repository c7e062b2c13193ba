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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EntityTracers
   extends BaseModule {
   private final NumberSetting rangeSetting;
   private final BooleanSetting enabledSetting;
   private final NumberSetting sizeSetting;
   private final List<Highlight> listeners;
   private static final String[] decodedStrings;
   private static final Object[] resolvedCache;
   private final Renderer camera;
   private final CopyOnWriteArrayList<TrackedEntry> entries;
   private WorldScanner leftRenderer;
   private WorldScanner rightRenderer;

   static {
      decodedStrings = new String[5];
      resolvedCache = new Object[5];
      initConstants();
   }

   // Decodes the cached string of the slot selected by the key in place and returns that slot.
   private static int resolveIndex(long key) {
      int index = (int)(key >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int baseShift = 0;
            switch((int)(key >>> 42 & 63L)) {
               case 0:
                  baseShift = 0;
                  break;
               case 1:
                  baseShift = 10;
                  break;
               case 2:
                  baseShift = 63;
                  break;
               case 3:
                  baseShift = 14;
                  break;
               case 4:
                  baseShift = 33;
                  break;
               case 5:
                  baseShift = 41;
                  break;
               case 6:
                  baseShift = 56;
                  break;
               case 7:
                  baseShift = 45;
                  break;
               case 8:
                  baseShift = 28;
                  break;
               case 9:
                  baseShift = 2;
                  break;
               case 10:
                  baseShift = 4;
                  break;
               case 11:
                  baseShift = 42;
                  break;
               case 12:
                  baseShift = 40;
                  break;
               case 13:
                  baseShift = 57;
                  break;
               case 14:
                  baseShift = 35;
                  break;
               case 15:
                  baseShift = 20;
                  break;
               case 16:
                  baseShift = 12;
                  break;
               case 17:
                  baseShift = 50;
                  break;
               case 18:
                  baseShift = 26;
                  break;
               case 19:
                  baseShift = 9;
                  break;
               case 20:
                  baseShift = 6;
                  break;
               case 21:
                  baseShift = 17;
                  break;
               case 22:
                  baseShift = 44;
                  break;
               case 23:
                  baseShift = 55;
                  break;
               case 24:
                  baseShift = 51;
                  break;
               case 25:
                  baseShift = 3;
                  break;
               case 26:
                  baseShift = 19;
                  break;
               case 27:
                  baseShift = 60;
                  break;
               case 28:
                  baseShift = 53;
                  break;
               case 29:
                  baseShift = 1;
                  break;
               case 30:
                  baseShift = 22;
                  break;
               case 31:
                  baseShift = 27;
                  break;
               case 32:
                  baseShift = 37;
                  break;
               case 33:
                  baseShift = 29;
                  break;
               case 34:
                  baseShift = 54;
                  break;
               case 35:
                  baseShift = 13;
                  break;
               case 36:
                  baseShift = 43;
                  break;
               case 37:
                  baseShift = 15;
                  break;
               case 38:
                  baseShift = 5;
                  break;
               case 39:
                  baseShift = 32;
                  break;
               case 40:
                  baseShift = 59;
                  break;
               case 41:
                  baseShift = 36;
                  break;
               case 42:
                  baseShift = 58;
                  break;
               case 43:
                  baseShift = 62;
                  break;
               case 44:
                  baseShift = 24;
                  break;
               case 45:
                  baseShift = 38;
                  break;
               case 46:
                  baseShift = 34;
                  break;
               case 47:
                  baseShift = 48;
                  break;
               case 48:
                  baseShift = 25;
                  break;
               case 49:
                  baseShift = 52;
                  break;
               case 50:
                  baseShift = 16;
                  break;
               case 51:
                  baseShift = 46;
                  break;
               case 52:
                  baseShift = 8;
                  break;
               case 53:
                  baseShift = 61;
                  break;
               case 54:
                  baseShift = 7;
                  break;
               case 55:
                  baseShift = 47;
                  break;
               case 56:
                  baseShift = 23;
                  break;
               case 57:
                  baseShift = 49;
                  break;
               case 58:
                  baseShift = 11;
                  break;
               case 59:
                  baseShift = 30;
                  break;
               case 60:
                  baseShift = 31;
                  break;
               case 61:
                  baseShift = 39;
                  break;
               case 62:
                  baseShift = 21;
                  break;
               default:
                  baseShift = 18;
            }

            int shift = baseShift;
            int[] keyBytes = new int[6];

            int position;
            for(position = 0; position < 6; ++position) {
               int delta = (int)(key >>> 7 * (5 - position) & 127L) - shift;
               if (delta < 0) {
                  delta += 128;
               }

               keyBytes[position] = delta;
            }

            char[] textChars = ((String)cached).toCharArray();

            for(position = 0; position < textChars.length; ++position) {
               int keyValue = keyBytes[position % keyBytes.length];
               if (keyValue == 0) {
                  break;
               }

               textChars[position] = (char)(textChars[position] ^ keyValue);
            }

            String text = new String(textChars);
            decodedStrings[index] = text;
            return index;
         }
      }
   }

   private static Method resolveMethod(long key) {
      int index = resolveIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String token = decodedStrings[index];
         int nameStart = token.indexOf(8);
         long ownerKey = Long.parseLong(token.substring(0, nameStart), 36);
         Class type = resolveClass(ownerKey);
         ++nameStart;
         int nameEnd = token.indexOf(8, nameStart);
         String name = token.substring(nameStart, nameEnd);
         int count = 0;

         for(int scan = nameEnd; (scan = token.indexOf(8, scan + 1)) > -1; ++count) {
         }

         Class[] params = new Class[count - 1];
         Class returnType = null;
         int cursor = nameEnd + 1;

         for(int idx = 0; idx < count; ++idx) {
            int mark = token.indexOf(8, cursor);
            long typeKey = Long.parseLong(token.substring(cursor, mark), 36);
            returnType = resolveClass(typeKey);
            if (idx < params.length) {
               params[idx] = returnType;
            }

            cursor = mark + 1;
         }

         Class search = type;

         Method m;
         while(true) {
            m = findDeclaredMethod(search, name, returnType, params.length, params);
            if (m != null) {
               resolvedCache[index] = m;
               return m;
            }

            if (search.getName().equals("java.lang.Object")) {
               break;
            }

            search = search.getSuperclass();
            if (search == null) {
               resolveClass(224604223042063L);
               break;
            }
         }

         search = type;

         do {
            Class[] interfaces = search.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  m = findMethodInHierarchy(interfaces[i], name, returnType, params.length, params);
                  if (m != null) {
                     resolvedCache[index] = m;
                     return m;
                  }
               }
            }

            if (search.getName().equals("java.lang.Object")) {
               break;
            }

            search = search.getSuperclass();
            if (search == null) {
               search = resolveClass(224604223042063L);
            }
         } while(search != null);

         StringBuffer msg = new StringBuffer();
         msg.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < params.length; ++i) {
            msg.append(params[i].getName());
            if (i + 1 < params.length) {
               msg.append(", ");
            }
         }

         msg.append(')');
         throw new RuntimeException(msg.toString());
      } else {
         return (Method)cached;
      }
   }

   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] params) {
      Method[] methodList = type.getDeclaredMethods();

      for(int index = 0; index < methodList.length; ++index) {
         Method method = methodList[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters = method.getParameterTypes();
            if (parameters.length == paramCount) {
               boolean same = true;

               for(int paramIndex = 0; paramIndex < paramCount; ++paramIndex) {
                  if (parameters[paramIndex] != params[paramIndex]) {
                     same = false;
                     break;
                  }
               }

               if (same) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   @Override
   public void reset() {
      this.rightRenderer.stop();
      this.leftRenderer.stop();
      this.entries.clear();
   }

   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] params) {
      Method method = findDeclaredMethod(type, name, returnType, paramCount, params);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Method result = findMethodInHierarchy(interfaces[index], name, returnType, paramCount, params);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         MethodHandle target = linkCallHandle();
         target = target.asCollector(Object[].class, type.parameterCount());
         target = MethodHandles.insertArguments(target, 0, lookup, callSite, name, type);
         target = MethodHandles.explicitCastArguments(target, type);
         callSite.setTarget(target);
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static Class resolveClass(long key) {
      Object typeObject = null;
      int index = resolveIndex(key);
      typeObject = resolvedCache[index];

      try {
         if (typeObject instanceof String) {
            typeObject = Class.forName(decodedStrings[index]);
            resolvedCache[index] = typeObject;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)typeObject;
   }

   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               field = findFieldInHierarchy(interfaces[index], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static void initConstants() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   @Override
   public void setup() {
      this.rightRenderer = new WorldScanner(this.entries, this.listeners, this.rangeSetting);
      this.leftRenderer = new WorldScanner(this.entries, this.listeners, this.sizeSetting);
      this.rightRenderer.setNeighborCheck(this.enabledSetting.compute());
      this.leftRenderer.setNeighborCheck(this.enabledSetting.compute());
      this.rightRenderer.startScanning();
      this.leftRenderer.startScanning();
   }

   static WorldScanner getLeftRenderer(EntityTracers t) {
      return t.leftRenderer;
   }

   private static GameException unwrap(GameException error) {
      return error;
   }

   public void addListener(Highlight listener) {
      this.listeners.add(listener);
   }

   public void removeListener(Highlight listener) {
      this.listeners.remove(listener);
      Iterator<TrackedEntry> iterator = this.entries.iterator();

      while(iterator.hasNext()) {
         TrackedEntry entry = iterator.next();

         try {
            if (listener.getStart() == entry.ownerId) {
               this.entries.remove(entry);
            }
         } catch (GameException e) {
            throw unwrap(e);
         }
      }

   }

   private static Object linkCall(Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] caller) {
      try {
         long token = (Long)caller[caller.length - 1];
         MethodHandle target = resolveHandle(lookup, callSite, name, type, token);
         callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
         MethodHandle spread = target.asSpreader(Object[].class, caller.length);
         return spread.invoke(caller);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   @Override
   public void onRender(Render3DEvent event) {
      StateFacade.instance().beginFrame(1.0D);
      RenderUtil.begin();
      GL11.glEnable(3042);
      GL11.glBlendFunc(770, 771);
      GL11.glLineWidth(1.5F);
      GL11.glDisable(3553);
      GL11.glEnable(2848);
      GL11.glDisable(2929);
      GL11.glDepthMask(false);
      Parameter snapshot = StateFacade.getCachedHandle();
      double renderX = this.camera.getInterpX();
      double renderY = this.camera.getInterpZ();
      double renderZ = this.camera.getInterpY();
      Iterator<TrackedEntry> iterator = this.entries.iterator();

      while(true) {
         while(true) {
            while(iterator.hasNext()) {
               TrackedEntry entry = iterator.next();

               try {
                  if (!entry.isActive()) {
                     continue;
                  }
               } catch (GameException e) {
                  throw unwrap(e);
               }

               try {
                  if (entry.ownerId == 0) {
                     continue;
                  }
               } catch (GameException e) {
                  throw unwrap(e);
               }

               double distance = Clock.distance(snapshot, entry.x, entry.y, entry.z);
               if (distance <= this.rangeSetting.compute()) {
                  double verticalOffset = 0.0D;
                  if (VersionInfo.getVersion() >= 35) {
                     verticalOffset = StateFacade.instance().getPlayer().getPosition().getY() - renderY;
                  }

                  RenderUtil.drawEntry(entry, renderX, renderY + verticalOffset, renderZ);
               } else {
                  try {
                     if (distance > this.rangeSetting.compute() + 10.0D) {
                        this.entries.remove(entry);
                     }
                  } catch (GameException e) {
                     throw unwrap(e);
                  }
               }
            }

            GL11.glDepthMask(true);
            GL11.glEnable(2929);
            GL11.glEnable(3553);
            GL11.glDisable(2848);
            GL11.glDisable(3042);
            GL11.glPopMatrix();
            StateFacade.instance().endFrame(1.0D);
            return;
         }
      }
   }

   public EntityTracers() {
      super(StringPool.lookup(175), -16737793, Category.RENDER, StringPool.lookup(176));
      this.listeners = new ArrayList<>();
      this.entries = new CopyOnWriteArrayList<>();
      this.rangeSetting = NumberSetting.createWithStep(this, rangeName(177, 309044131200410L), rangeLabel(178, 309044131200410L), "", 1.0D, 50.0D, 100.0D, 1.0D);
      this.sizeSetting = NumberSetting.createWithStep(this, sizeName(179, 309044131200410L), sizeLabel(180, 309044131200410L), sizeSuffix(181, 309044131200410L), 5.0D, 5.0D, 5.0D, 1.0D);
      this.enabledSetting = BooleanSetting.createLabeled(this, enabledName(182, 309044131200410L), false, enabledLabel(183, 309044131200410L));
      this.camera = StateFacade.getAttribState();
      this.addSettings(new Setting[]{this.rangeSetting, this.enabledSetting});
      this.enabledSetting.getChangeListeners().add(new EntityListener(this));
   }

   static BooleanSetting getEnabledSetting(EntityTracers t) {
      return t.enabledSetting;
   }

   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fieldList = type.getDeclaredFields();

      for(int index = 0; index < fieldList.length; ++index) {
         Field field = fieldList[index];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   private static Field resolveField(long key) {
      int index = resolveIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String token = decodedStrings[index];
         int end = token.indexOf(8);
         String name = token.substring(0, end);
         Class type = resolveClass(Long.parseLong(name, 36));
         ++end;
         int start = end;
         end = token.indexOf(8, end);
         name = token.substring(start, end);
         start = ++end;
         Class fieldType = resolveClass(Long.parseLong(token.substring(start), 36));
         Class search = type;

         boolean reachedObject;
         do {
            Field field = findDeclaredField(search, name, fieldType);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = search.getInterfaces();
            if (interfaces != null) {
               for(int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
                  field = findFieldInHierarchy(interfaces[interfaceIndex], name, fieldType);
                  if (field != null) {
                     resolvedCache[index] = field;
                     return field;
                  }
               }
            }

            reachedObject = search.getName().equals("java.lang.Object");
            if (!reachedObject) {
               search = search.getSuperclass();
               if (search == null) {
                  search = resolveClass(224604223042063L);
               }
            }
         } while(!reachedObject);

         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)cached;
      }
   }

   static WorldScanner getRightRenderer(EntityTracers t) {
      return t.rightRenderer;
   }

   // The first character of the call-site name selects a field access or a method invocation kind.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (kind == 225 || kind == 242 || kind == 74 || kind == 218) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 225) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 242) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 74) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 198) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 201) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
         return handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T) t;
   }

   private static MethodHandle linkCallHandle() {
      String internalName = "";
      MethodType internalType = linkCallType();
      LinkageCache cached = LinkageCache.cells.get(0);
      if (cached == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(EntityTracers.class, internalName, internalType);
            cached = LinkageCache.store(0, handle, null);
         } catch (ReflectiveOperationException error) {
            cached = LinkageCache.store(0, null, LinkageCache.failure(error));
         } catch (LinkageError error) {
            cached = LinkageCache.store(0, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType linkCallType() {
      Class[] callParameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, callParameters);
   }

   private static String rangeName(int id, long key) {
      LinkageCache cached = LinkageCache.cells.get(1);
      if (cached == null) {
         try {
            cached = LinkageCache.store(1, LinkageCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
         } catch (LinkageError error) {
            cached = LinkageCache.store(1, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      String internalName = "";
      MethodType internalType = bootstrapType();
      LinkageCache cached = LinkageCache.cells.get(2);
      if (cached == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(EntityTracers.class, internalName, internalType);
            cached = LinkageCache.store(2, handle, null);
         } catch (ReflectiveOperationException error) {
            cached = LinkageCache.store(2, null, LinkageCache.failure(error));
         } catch (LinkageError error) {
            cached = LinkageCache.store(2, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType textType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String rangeLabel(int id, long key) {
      LinkageCache cached = LinkageCache.cells.get(3);
      if (cached == null) {
         try {
            Object site = LinkageCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", textType());
            cached = LinkageCache.store(3, site, null);
         } catch (LinkageError error) {
            cached = LinkageCache.store(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static String sizeName(int id, long key) {
      LinkageCache cached = LinkageCache.cells.get(4);
      if (cached == null) {
         try {
            Object site = LinkageCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", textType());
            cached = LinkageCache.store(4, site, null);
         } catch (LinkageError error) {
            cached = LinkageCache.store(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static String sizeLabel(int id, long key) {
      LinkageCache cached = LinkageCache.cells.get(5);
      if (cached == null) {
         try {
            Object site = LinkageCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", textType());
            cached = LinkageCache.store(5, site, null);
         } catch (LinkageError error) {
            cached = LinkageCache.store(5, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static String sizeSuffix(int id, long key) {
      LinkageCache cached = LinkageCache.cells.get(6);
      if (cached == null) {
         try {
            Object site = LinkageCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", textType());
            cached = LinkageCache.store(6, site, null);
         } catch (LinkageError error) {
            cached = LinkageCache.store(6, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static String enabledName(int id, long key) {
      LinkageCache cached = LinkageCache.cells.get(7);
      if (cached == null) {
         try {
            Object site = LinkageCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", textType());
            cached = LinkageCache.store(7, site, null);
         } catch (LinkageError error) {
            cached = LinkageCache.store(7, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static String enabledLabel(int id, long key) {
      LinkageCache cached = LinkageCache.cells.get(8);
      if (cached == null) {
         try {
            Object site = LinkageCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", textType());
            cached = LinkageCache.store(8, site, null);
         } catch (LinkageError error) {
            cached = LinkageCache.store(8, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   private static final class LinkageCache {
      static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      LinkageCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCache store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

package app.linkage;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class PlayerOutline extends Module2 {
   // Member table: entries start out encoded and are replaced by the resolved class, field or method.
   private static final Object[] ENTRIES = new Object[5];
   private static final String[] DECODED = new String[5];

   static {
      initTable();
   }

   private final BooleanSetting fillSetting = BooleanSetting.createLabeled(
      this,
      fillSettingName(5477, 297266130983870L),
      false,
      fillSettingLabel(5478, 297266130983870L)
   );
   private final BooleanSetting outlineSetting = BooleanSetting.createLabeled(
      this,
      outlineSettingName(5479, 297266130983870L),
      false,
      outlineSettingLabel(5480, 297266130983870L)
   );
   private final ColorSetting fillColor = ColorSetting.create(
      this,
      fillColorName(5481, 297266130983870L),
      new Color(255, 0, 0)
   );
   private final BooleanSetting depthTest = BooleanSetting.createLabeled(
      this,
      depthTestName(5482, 297266130983870L),
      true,
      depthTestLabel(5483, 297266130983870L)
   );
   private final ColorSetting outlineColor = ColorSetting.create(
      this,
      outlineColorName(5484, 297266130983870L),
      new Color(255, 255, 0)
   );
   private boolean rendering;
   private int renderPass;
   private Camera2 lastPlayer;

   public PlayerOutline() {
      super(StringTable.get(5475), -16711936, Category.RENDER, StringTable.get(5476));
      this.addSettings(
         this.fillSetting,
         this.outlineSetting
            .withChildren(
               this.fillColor,
               this.depthTest
                  .withChildren(this.outlineColor)
            ),
         this.fillColor,
         this.depthTest,
         this.outlineColor
      );
   }

   @Override
   public void onRenderPlayer(TrackerEvent event) {
      if (Client.INSTANCE.getEntityFilter().matches((Entity2) event.getEntityPlayer()) && this.fillSetting.compute()) {
         return;
      }
      if (this.outlineSetting.compute()) {
         if (this.lastPlayer == null) {
            return;
         }

         event.getEntityPlayer().setMarked(false);
         this.lastPlayer = null;
      } else if (event.getEntityPlayer().hasFlag(Settings3.TARGET_FLAG) && !event.getEntityPlayer().hasFlag(Settings3.SKIP_FLAG)) {
         GL11.glDisable(32823);
         GL11.glPolygonOffset(1.0F, 2.5E6F);
      }
   }

   @Override
   public void onRenderLiving(LivingUpdateEvent event) {
      if (this.fillSetting.compute()) {
         if (Client.INSTANCE.getEntityFilter().matches((Entity2) event.getEntityPlayer())) {
            return;
         }
      }

      if (Config.isIgnored(event.getEntityPlayer())) {
         return;
      }

      EntityEsp entityEsp = Client.INSTANCE.getModuleManager().get(EntityEsp.class);
      if (this.rendering || this.renderPass == 3 || entityEsp.isEnabled() && entityEsp.isDrawing()) {
         return;
      }

      if (!this.outlineSetting.compute()) {
         if (!event.getEntityPlayer().hasFlag(Settings3.TARGET_FLAG)) {
            return;
         }

         if (!event.getEntityPlayer().hasFlag(Settings3.SKIP_FLAG)) {
            GL11.glEnable(32823);
            GL11.glPolygonOffset(1.0F, -2.5E6F);
         }
         return;
      }

      if (!event.getEntityPlayer().isValid()) {
         return;
      }

      if (!event.getRenderer().canRender()) {
         return;
      }

      if (event.getEntityPlayer().hasFlag(Settings3.SKIP_FLAG)) {
         return;
      }

      if (VersionInfo.getVersion() == 13) {
         event.setCancelled(true);
      }

      Camera2 entityPlayer = event.getEntityPlayer();
      double renderPosX = event.getX();
      double renderPosY = event.getY();
      double renderPosZ = event.getZ();
      float rotationYaw = entityPlayer.getPrevYaw() + (entityPlayer.getYaw() - entityPlayer.getPrevYaw()) * event.getPartialTicks();
      RenderUtil.prepare();
      GlDraw.pushState();
      GL11.glDisable(2929);
      GL11.glDisable(3553);
      GlState.begin();
      GlDraw.setColorIfChanged(this.depthTest.compute() ? this.outlineColor.getColorValue() : this.fillColor.getColorValue());
      ArrayList list = null;
      if (VersionInfo.getVersion() > 13) {
         list = Lists.newArrayList(event.getRenderer().getLayers());
         event.getRenderer().getLayers().clear();
      }

      // A failing pass is skipped so that the GL state below is still restored.
      try {
         this.rendering = true;
         this.renderPass = 1;
         event.getRenderer().doRender(entityPlayer, renderPosX, renderPosY, renderPosZ, rotationYaw, event.getPartialTicks());
      } catch (Exception ignored) {
      }

      this.rendering = false;
      GL11.glEnable(2929);
      GL11.glEnable(3553);
      if (VersionInfo.getVersion() == 13) {
         this.renderPass = 3;
         GL11.glPushMatrix();
         GL11.glEnable(2896);
         event.getRenderer().doRender(entityPlayer, renderPosX, renderPosY, renderPosZ, rotationYaw, event.getPartialTicks());
         GL11.glDepthMask(false);
         GL11.glDisable(2896);
         GL11.glPopMatrix();
      }

      this.rendering = true;
      GlDraw.setColorIfChanged(this.fillColor.getColorValue());
      GL11.glDisable(3553);
      try {
         this.renderPass = 2;
         event.getRenderer().doRender(entityPlayer, renderPosX, renderPosY, renderPosZ, rotationYaw, event.getPartialTicks());
         this.rendering = false;
      } catch (Exception ignored) {
      }

      if (VersionInfo.getVersion() > 13) {
         event.getRenderer().setLayers(list);
      }

      GL11.glEnable(3553);
      GlState.end();
      GlDraw.getScaledWidth();
      GL11.glPopMatrix();
      this.renderPass = -1;
      if (!entityPlayer.isMarked()) {
         this.lastPlayer = entityPlayer;
         entityPlayer.setMarked(true);
      }

      if (VersionInfo.getVersion() >= 35) {
         Transform2.create().getMatrix().setEnabled(false);
      }
   }

   @Override
   public void onPostRender(EntityUpdateEvent event) {
      if (event.getEntity().hasFlag(Settings3.TARGET_FLAG) && !event.getEntity().hasFlag(Settings3.SKIP_FLAG)) {
         if (this.outlineSetting.compute()) {
            if (this.rendering) {
               if (this.renderPass == 1) {
                  GlDraw.setColorIfChanged(this.depthTest.compute() ? this.outlineColor.getColorValue() : this.fillColor.getColorValue());
               }

               if (this.renderPass == 2) {
                  GlDraw.setColorIfChanged(this.fillColor.getColorValue());
               }
            }
         }
      }
   }

   @Override
   public void onPreRender(PositionEvent event) {
      if (this.rendering) {
         if (!StateFacade.getState().isActive()) {
            Parameter entityPlayerSP = StateFacade.getPlayer();
            Entity2 entity = event.getEntity();
            if (entity.equals(entityPlayerSP)) {
               return;
            }

            event.setCancelled(true);
         }
      }
   }

   @Override
   public void onTick(EntityUpdateAction event) {
      if (this.rendering) {
         if (!StateFacade.getState().isActive()) {
            ((IntValueHandle)event.getForgeEvent()).setValue(0);
         }
      }
   }

   @Override
   public void onRenderHand(PlayerRenderEvent event) {
      if (!event.getClientPlayer().hasFlag(Settings3.SKIP_FLAG)) {
         FlagState forgeEvent = (FlagState)event.getForgeEvent();
         if (this.rendering) {
            if (!StateFacade.getState().isActive()) {
               event.getForgeEvent().setCancelled(true);
               forgeEvent.setRenderBody(false);
               forgeEvent.setRenderHead(false);
               forgeEvent.setRenderItems(false);
            }
         }
      }
   }

   // Decodes the table entry selected by the key in place and returns its index.
   private static int decodeEntry(long key) {
      int index = (int) (key >>> 46);
      if (DECODED[index] != null) {
         return index;
      }
      Object entry = ENTRIES[index];
      if (!(entry instanceof String)) {
         return index;
      }
      int shift;
      switch ((int) (key >>> 42 & 0x3fL)) {
         case 0: shift = 35; break;
         case 1: shift = 48; break;
         case 2: shift = 13; break;
         case 3: shift = 53; break;
         case 4: shift = 33; break;
         case 5: shift = 60; break;
         case 6: shift = 21; break;
         case 7: shift = 39; break;
         case 8: shift = 61; break;
         case 9: shift = 29; break;
         case 10: shift = 23; break;
         case 11: shift = 18; break;
         case 12: shift = 12; break;
         case 13: shift = 54; break;
         case 14: shift = 50; break;
         case 15: shift = 27; break;
         case 16: shift = 59; break;
         case 17: shift = 6; break;
         case 18: shift = 15; break;
         case 19: shift = 20; break;
         case 20: shift = 19; break;
         case 21: shift = 17; break;
         case 22: shift = 40; break;
         case 23: shift = 3; break;
         case 24: shift = 8; break;
         case 25: shift = 30; break;
         case 26: shift = 25; break;
         case 27: shift = 11; break;
         case 28: shift = 2; break;
         case 29: shift = 0; break;
         case 30: shift = 51; break;
         case 31: shift = 24; break;
         case 32: shift = 44; break;
         case 33: shift = 26; break;
         case 34: shift = 55; break;
         case 35: shift = 9; break;
         case 36: shift = 45; break;
         case 37: shift = 57; break;
         case 38: shift = 36; break;
         case 39: shift = 62; break;
         case 40: shift = 56; break;
         case 41: shift = 63; break;
         case 42: shift = 38; break;
         case 43: shift = 41; break;
         case 44: shift = 52; break;
         case 45: shift = 4; break;
         case 46: shift = 49; break;
         case 47: shift = 22; break;
         case 48: shift = 14; break;
         case 49: shift = 47; break;
         case 50: shift = 10; break;
         case 51: shift = 1; break;
         case 52: shift = 7; break;
         case 53: shift = 31; break;
         case 54: shift = 28; break;
         case 55: shift = 37; break;
         case 56: shift = 58; break;
         case 57: shift = 16; break;
         case 58: shift = 32; break;
         case 59: shift = 46; break;
         case 60: shift = 42; break;
         case 61: shift = 43; break;
         case 62: shift = 5; break;
         default: shift = 34; break;
      }
      int[] xorKeys = new int[6];
      for (int i = 0; i < 6; i++) {
         int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
         if (value < 0) {
            value += 128;
         }
         xorKeys[i] = value;
      }
      char[] chars = ((String) entry).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int xorKey = xorKeys[i % xorKeys.length];
         if (xorKey == 0) {
            break;
         }
         chars[i] ^= xorKey;
      }
      DECODED[index] = new String(chars);
      return index;
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   // Binds the call site to the resolved member on first use; the last argument is the member's key.
   private static Object link(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // The first character of the name selects the kind of member access.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (kind != 'L' && kind != '\u00f0' && kind != '\u00eb' && kind != 's') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 't') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == 'D') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'L') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00f0') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00eb') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static Class resolveClass(long i) {
      int offset = decodeEntry(i);
      Object resolved = ENTRIES[offset];

      try {
         if (resolved instanceof String) {
            Class resolvedClass = Class.forName(DECODED[offset]);
            ENTRIES[offset] = resolvedClass;
            return resolvedClass;
         }
      } catch (Exception var6) {
         throw new RuntimeException(var6.toString());
      }

      return (Class) resolved;
   }

   private static Field resolveField(long i) {
      int offset = decodeEntry(i);
      Object resolved = ENTRIES[offset];
      if (resolved instanceof String) {
         String nameMeta = DECODED[offset];
         int idx1 = nameMeta.indexOf('\b');
         Class declaringClass = resolveClass(Long.parseLong(nameMeta.substring(0, idx1), 36));
         int idx2 = nameMeta.indexOf('\b', ++idx1);
         String fieldName = nameMeta.substring(idx1, idx2);
         Class type = resolveClass(Long.parseLong(nameMeta.substring(++idx2), 36));
         Class clazz = declaringClass;

         while (true) {
            Field field;
            if ((field = findDeclaredField(clazz, fieldName, type)) != null) {
               ENTRIES[offset] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = clazz.getInterfaces()) != null) {
               for (int i1 = 0; i1 < interfaces.length; i1++) {
                  Field field2;
                  if ((field2 = findFieldInHierarchy(interfaces[i1], fieldName, type)) != null) {
                     ENTRIES[offset] = field2;
                     return field2;
                  }
               }
            }

            if (clazz.getName().equals("java.lang.Object")) {
               StringBuffer buff = new StringBuffer();
               buff.append("NoSuchFieldException in ")
                  .append(declaringClass.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(fieldName);
               throw new RuntimeException(buff.toString());
            }

            clazz = clazz.getSuperclass();
            if (clazz == null) {
               clazz = resolveClass(218660157579811L);
            }
         }
      } else {
         return (Field) resolved;
      }
   }

   private static Field findDeclaredField(Class owner, String fieldName, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(fieldName) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String fieldName, Class type) {
      Field field = findDeclaredField(owner, fieldName, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((field = findFieldInHierarchy(interfaces[i], fieldName, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long i) {
      int offset = decodeEntry(i);
      Object resolved = ENTRIES[offset];
      if (resolved instanceof String) {
         String nameMeta = DECODED[offset];
         int idx1 = nameMeta.indexOf('\b');
         Class declaringClass = resolveClass(Long.parseLong(nameMeta.substring(0, idx1), 36));
         int idx2 = nameMeta.indexOf('\b', ++idx1);
         String methodName = nameMeta.substring(idx1, idx2);
         int count = -1;
         int idx = idx2;

         do {
            count++;
            idx++;
         } while ((idx = nameMeta.indexOf('\b', idx)) > -1);

         // The last type listed is the return type, the ones before it are the parameters.
         Class[] paramTypes = new Class[count - 1];
         Class returnType = null;

         for (int count2 = 0; count2 < count; count2++) {
            int startIndex = ++idx2;
            idx2 = nameMeta.indexOf('\b', startIndex);
            returnType = resolveClass(Long.parseLong(nameMeta.substring(startIndex, idx2), 36));
            if (count2 < paramTypes.length) {
               paramTypes[count2] = returnType;
            }
         }

         Class clazz = declaringClass;

         while (true) {
            Method hierarchyMethod;
            if ((hierarchyMethod = findDeclaredMethod(clazz, methodName, returnType, count - 1, paramTypes)) != null) {
               ENTRIES[offset] = hierarchyMethod;
               return hierarchyMethod;
            }

            if (clazz.getName().equals("java.lang.Object")) {
               break;
            }

            clazz = clazz.getSuperclass();
            if (clazz == null) {
               clazz = resolveClass(218660157579811L);
               break;
            }
         }

         clazz = declaringClass;

         while (true) {
            Class[] interfaces;
            if ((interfaces = clazz.getInterfaces()) != null) {
               for (int i1 = 0; i1 < interfaces.length; i1++) {
                  Method hierarchyMethod;
                  if ((hierarchyMethod = findMethodInHierarchy(interfaces[i1], methodName, returnType, count - 1, paramTypes)) != null) {
                     ENTRIES[offset] = hierarchyMethod;
                     return hierarchyMethod;
                  }
               }
            }

            if (clazz.getName().equals("java.lang.Object")) {
               StringBuffer buff = new StringBuffer();
               buff.append("NoSuchMethodException in ")
                  .append(declaringClass.getName())
                  .append(' ')
                  .append(returnType.getName())
                  .append(' ')
                  .append(methodName)
                  .append('(');

               for (int i1 = 0; i1 < paramTypes.length; i1++) {
                  buff.append(paramTypes[i1].getName());
                  if (i1 + 1 < paramTypes.length) {
                     buff.append(", ");
                  }
               }

               buff.append(')');
               throw new RuntimeException(buff.toString());
            }

            clazz = clazz.getSuperclass();
            if (clazz == null) {
               clazz = resolveClass(218660157579811L);
            }
         }
      } else {
         return (Method) resolved;
      }
   }

   private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int length, Class[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
            Class[] methodParams = method.getParameterTypes();
            if (methodParams.length == length) {
               int i = 0;
               while (true) {
                  if (i >= length) {
                     return method;
                  }

                  if (methodParams[i] != paramTypes[i]) {
                     break;
                  }

                  i++;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class owner, String methodName, Class returnType, int length, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, methodName, returnType, length, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((method = findMethodInHierarchy(interfaces[i], methodName, returnType, length, paramTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static void initTable() {
      Object[] table = ENTRIES;
      table[0] = "";
      table[1] = int.class;
      DECODED[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String fillSettingName(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerOutline.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String fillSettingLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String outlineSettingName(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String outlineSettingLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle linkerHandle() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, MethodHandles.lookup().findStatic(PlayerOutline.class, "", linkerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(5, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType linkerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String fillColorName(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String depthTestName(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String depthTestLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String outlineColorName(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

package app.linkage;

import java.awt.Color;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TracerModule extends Module2 {
   private final BooleanSetting groupNearby;
   private final ItemGroup targetFilter;
   private final BooleanSetting filterTargets;
   private final List<Tracer> tracers;
   private static final Object[] cacheValues = new Object[5];
   private static final String[] cacheNames = new String[5];
   private final BooleanSetting showDistance = BooleanSetting.createLabeled(this, lookupString4(340, 281482403834925L), false, lookupString2(341, 281482403834925L));
   private final BooleanSetting scaleByDistance;
   private final Color tracerColor;
   private final NumberSetting tracerScale;

   static {
      initConstants();
   }

   @Override
   public void updateTargets(TickEvent2 e) {
      if (!e.isPaused()) {
         if (Game.getPlayer().isNull() || Game.getWorld().isNull()) {
            this.tracers.forEach(Tracer::dispose);
            this.tracers.clear();
            return;
         }

         List<Object> players = Game.getWorld().getEntities();
         Iterator<Tracer> iterator = this.tracers.iterator();

         while (iterator.hasNext()) {
            Tracer tracer = iterator.next();
            tracer.update(players);
            if (tracer.isExpired()) {
               iterator.remove();
            }
         }

         for (Object entityPlayer : players) {
            Entity2 entity = new Entity2(entityPlayer);
            if (entity.isOfType(LinkConfig.PLAYER_TYPE)) {
               Archer player = new Archer(entity);
               if (!this.filterTargets.compute() || this.targetFilter.matches(player.getWeapon())) {
                  Tracer best = null;
                  Tracer object = null;

                  for (Tracer instance : this.tracers) {
                     if (instance.matches(entityPlayer)) {
                        object = instance;
                     } else if (this.groupNearby.compute()) {
                        Archer instancePlayer = new Archer(instance.getTarget());
                        // join the largest group within 3 blocks
                        if (player.getDistanceTo(instancePlayer) <= 3.0
                           && (best == null || Tracer.membersOf(instance).size() >= Tracer.membersOf(best).size())) {
                           best = instance;
                        }
                     }
                  }

                  if (best != null) {
                     if (object != null) {
                        Iterator<?> entities = Tracer.entitiesOf(object).iterator();
                        while (entities.hasNext()) {
                           best.addMember(new Archer(entities.next()));
                           entities.remove();
                        }

                        object.dispose();
                        this.tracers.remove(object);
                        return;
                     } else {
                        best.addMember(player);
                        best.activate();
                        return;
                     }
                  } else if (object == null) {
                     Tracer copy = new Tracer(this, player);
                     this.tracers.add(copy);
                  }
               }
            }
         }
      }
   }

   public TracerModule() {
      super(Strings.decode(338), 48779, Category.GENERAL, Strings.decode(339));
      this.groupNearby = BooleanSetting.createLabeled(this, lookupString11(342, 281482403834925L), false, lookupString8(343, 281482403834925L));
      this.scaleByDistance = BooleanSetting.createLabeled(this, lookupString0(344, 281482403834925L), true, lookupString7(345, 281482403834925L));
      this.filterTargets = BooleanSetting.createLabeled(this, lookupString1(346, 281482403834925L), false, lookupString10(347, 281482403834925L));
      this.targetFilter = ItemGroup.createGroupFromList(this, lookupString16(348, 281482403834925L), lookupString3(349, 281482403834925L), ItemGroup.COLOR_GREEN, Collections.emptyList());
      this.tracerScale = NumberSetting.createWithStep(this, lookupString15(350, 281482403834925L), lookupString13(351, 281482403834925L), "", 0.1, 1.0, 1.5, 0.1);
      this.tracerColor = new Color(20, 20, 20, 64);
      this.tracers = new ArrayList<>();
      this.groupNearby.addCallback(new TracerListener(this));
      this.filterTargets.addChildren(new Setting[]{this.targetFilter});
      this.addSettings(this.showDistance, this.groupNearby, this.scaleByDistance, this.tracerScale, this.filterTargets, this.targetFilter);
   }

   @Override
   public void onScreenOpen(GuiScreenHolder screen) {
      ExtendedState guiScreen = screen.getGuiScreen();
      if (guiScreen.isOfType(LinkConfig.SCREEN_1)
         || guiScreen.isOfType(LinkConfig.SCREEN_2)
         || guiScreen.isOfType(LinkConfig.SCREEN_3)) {
         this.tracers.forEach(Tracer::dispose);
         this.tracers.clear();
      }
   }

   @Override
   public void handleEvent(EntityEvent event) {
      super.handleEvent(event);
   }

   @Override
   public void onRender(Render3DEvent e) {
      if (!Game.getWorld().isNull()) {
         double renderX = Game.getRenderManager().getRenderX();
         double renderY = Game.getRenderManager().getRenderY();
         double renderZ = Game.getRenderManager().getRenderZ();
         LocalPlayer localPlayer = Game.getPlayer();

         for (Tracer tracer : this.tracers) {
            Object target = tracer.getTarget();
            if (target != null) {
               Archer player = new Archer(target);
               double x = player.getPrevX() + (player.getX() - player.getPrevX()) * e.getTicks() - renderX;
               double y = player.getPrevY() + (player.getY() - player.getPrevY()) * e.getTicks() - renderY;
               double z = player.getPrevZ() + (player.getZ() - player.getPrevZ()) * e.getTicks() - renderZ;
               DrawContext context = null;
               if (VersionInfo.getVersion() >= 35) {
                  context = e.getMatrixStack();
               }

               this.drawTracer(localPlayer, tracer, x, y, z, context);
            }
         }
      }
   }

   static List getTracers(TracerModule module) {
      return module.tracers;
   }

   private void drawTracer(LocalPlayer p, Tracer tracer, double distX, double distY, double distZ, DrawContext context) {
      Archer player = new Archer(tracer.getTarget());
      List<CombatTarget> members = tracer.getMembers();
      int width = 0;
      String[] messages = new String[members.size()];
      TextRenderer2 fontRenderer = Game.getFontRenderer();

      for (int i = 0; i < members.size(); i++) {
         CombatTarget target = members.get(i);
         String msg = target.getText();
         if (this.showDistance.compute() && i == 0) {
            msg = ChatFormat.CODE_PREFIX + lookupString12(352, 281482403834925L) + ChatFormat.CODE_PREFIX + lookupString6(353, 281482403834925L)
               + (int)p.scoreFor(player)
               + ChatFormat.CODE_PREFIX + lookupString14(354, 281482403834925L) + ChatFormat.CODE_PREFIX + lookupString9(355, 281482403834925L) + msg;
         }

         if (target.getLength() > 1 && target.getIndex() > 1) {
            msg = msg + ChatFormat.CODE_PREFIX + lookupString5(356, 281482403834925L) + target.getIndex();
         }

         width = Math.max(fontRenderer.getStringWidth(msg) / 2, width);
         messages[i] = msg;
      }

      Game.getRenderState().setLineWidth(1.0);
      int color = 16777215;
      Color c = this.tracerColor;
      float scale = (float)(0.03333335 * this.tracerScale.compute());
      if (this.scaleByDistance.compute()) {
         float distance = p.scoreFor(player);
         scale = (float)(
            0.01666666753590107
               * ((distance / 5.0F <= 2.0F ? 2.0F : distance / 5.0F) * this.tracerScale.compute())
         );
      }

      RenderUtil.beginRender();
      Camera.rotateTilt();
      if (VersionInfo.getVersion() >= 35) {
         if (Game.getSettings().getPerspective() == 0) {
            GL11.glTranslated(distX + 0.0, distY + 0.25 + 0.5, distZ);
            GL11.glNormal3f(0.0F, 1.0F, 0.0F);
            GL11.glRotatef(-Game.getRenderManager().getViewYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(-Game.getRenderManager().getViewPitch(), -1.0F, 0.0F, 0.0F);
         } else {
            VectorHandle camera = Game.getRenderState().getCamera();
            GL11.glTranslated(
               distX + (Game.getRenderManager().getRenderX() - camera.getPosition().getX()),
               distY + (Game.getRenderManager().getRenderY() - camera.getPosition().getY()) + 0.25 + 0.5,
               distZ + (Game.getRenderManager().getRenderZ() - camera.getPosition().getZ())
            );
            GL11.glNormal3f(0.0F, 1.0F, 0.0F);
            GL11.glRotatef(-Game.getRenderManager().getViewYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(Game.getRenderManager().getViewPitch(), 1.0F, 0.0F, 0.0F);
         }
      } else {
         GL11.glTranslated(distX + 0.0, distY + 0.25 + 0.5, distZ);
         GL11.glNormal3f(0.0F, 1.0F, 0.0F);
         if (Game.getSettings().getPerspective() == 2) {
            GL11.glRotatef(-Game.getRenderManager().getViewYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(Game.getRenderManager().getViewPitch(), -1.0F, 0.0F, 0.0F);
         } else {
            GL11.glRotatef(-Game.getRenderManager().getViewYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(Game.getRenderManager().getViewPitch(), 1.0F, 0.0F, 0.0F);
         }
      }

      GL11.glScalef(-scale, -scale, scale);
      GlState.pushState();
      GlState.setDepthTest(false);
      GlState.enableBlend();
      GlState.disableCull();
      GlState.blendFunc(770, 771, 1, 0);
      int height = fontRenderer.getLineHeight();
      int yStart = -(height * messages.length - 1);
      GlState.pushState();
      GlDraw.drawRect(-width - 2.0, yStart, width + 2.0, 2.0, c);
      GlState.popState();
      GL11.glColor3f(1.0F, 1.0F, 1.0F);
      if (VersionInfo.getVersion() >= 35) {
         context.push();
         context.rotate(Game.getRenderManager().getRotation());
         context.rotate(Quaternion.rotation(180.0F, 0.0F, 180.0F, true));
      }

      for (int i = 0; i < messages.length; i++) {
         int len = fontRenderer.getStringWidth(messages[i]) / 2;
         int y = -(fontRenderer.getHeight(messages[i]) - 1);
         if (VersionInfo.getVersion() >= 35) {
            FormattedText formatted = FormattedText.of(messages[i]);
            ProgramHandle prog = ProgramHandle.fromHandle(Transform2.create().getMatrix());
            fontRenderer.drawFormatted(formatted, -len, y + 2 - height * i, color, false, context.getMatrix().getPositionMatrix(), prog, true, 0, 15728880);
            prog.release();
         } else {
            fontRenderer.drawStringCentered(messages[i], -len, y + 2 - height * i, color);
         }
      }

      GlState.popAttributes();
      GlState.popTexture();
      GlState.setDepthTest(true);
      GlState.popAttributes();
      GlState.resetColor();
      GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      Camera.popMatrix();
      if (VersionInfo.getVersion() >= 35) {
         context.pop();
      }

      RenderUtil.endRender();
      Game.getRenderState().restoreLineWidth(1.0);
   }

   // XOR-decodes the cached record selected by the key's top bits, once per index
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (cacheNames[index] != null) {
         return index;
      } else {
         Object val = cacheValues[index];
         if (!(val instanceof String)) {
            return index;
         } else {
            int[] keys = new int[6];
            int shift;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 11;
                  break;
               case 1:
                  shift = 38;
                  break;
               case 2:
                  shift = 61;
                  break;
               case 3:
                  shift = 21;
                  break;
               case 4:
                  shift = 41;
                  break;
               case 5:
                  shift = 0;
                  break;
               case 6:
                  shift = 43;
                  break;
               case 7:
                  shift = 5;
                  break;
               case 8:
                  shift = 4;
                  break;
               case 9:
                  shift = 47;
                  break;
               case 10:
                  shift = 19;
                  break;
               case 11:
                  shift = 48;
                  break;
               case 12:
                  shift = 45;
                  break;
               case 13:
                  shift = 13;
                  break;
               case 14:
                  shift = 3;
                  break;
               case 15:
                  shift = 16;
                  break;
               case 16:
                  shift = 17;
                  break;
               case 17:
                  shift = 44;
                  break;
               case 18:
                  shift = 1;
                  break;
               case 19:
                  shift = 26;
                  break;
               case 20:
                  shift = 37;
                  break;
               case 21:
                  shift = 59;
                  break;
               case 22:
                  shift = 12;
                  break;
               case 23:
                  shift = 51;
                  break;
               case 24:
                  shift = 2;
                  break;
               case 25:
                  shift = 54;
                  break;
               case 26:
                  shift = 9;
                  break;
               case 27:
                  shift = 52;
                  break;
               case 28:
                  shift = 36;
                  break;
               case 29:
                  shift = 6;
                  break;
               case 30:
                  shift = 40;
                  break;
               case 31:
                  shift = 27;
                  break;
               case 32:
                  shift = 49;
                  break;
               case 33:
                  shift = 39;
                  break;
               case 34:
                  shift = 31;
                  break;
               case 35:
                  shift = 30;
                  break;
               case 36:
                  shift = 42;
                  break;
               case 37:
                  shift = 29;
                  break;
               case 38:
                  shift = 18;
                  break;
               case 39:
                  shift = 25;
                  break;
               case 40:
                  shift = 22;
                  break;
               case 41:
                  shift = 55;
                  break;
               case 42:
                  shift = 63;
                  break;
               case 43:
                  shift = 35;
                  break;
               case 44:
                  shift = 33;
                  break;
               case 45:
                  shift = 7;
                  break;
               case 46:
                  shift = 34;
                  break;
               case 47:
                  shift = 58;
                  break;
               case 48:
                  shift = 46;
                  break;
               case 49:
                  shift = 60;
                  break;
               case 50:
                  shift = 8;
                  break;
               case 51:
                  shift = 10;
                  break;
               case 52:
                  shift = 32;
                  break;
               case 53:
                  shift = 28;
                  break;
               case 54:
                  shift = 15;
                  break;
               case 55:
                  shift = 62;
                  break;
               case 56:
                  shift = 14;
                  break;
               case 57:
                  shift = 53;
                  break;
               case 58:
                  shift = 23;
                  break;
               case 59:
                  shift = 50;
                  break;
               case 60:
                  shift = 24;
                  break;
               case 61:
                  shift = 20;
                  break;
               case 62:
                  shift = 57;
                  break;
               default:
                  shift = 56;
            }

            for (int i = 0; i < 6; i++) {
               int k = (int)(key >>> 7 * (5 - i) & 127L);
               k -= shift;
               if (k < 0) {
                  k += 128;
               }

               keys[i] = k;
            }

            char[] chars = ((String)val).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int k = keys[i % keys.length];
               if (k == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ k);
            }

            cacheNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static Class resolveClass(long key) {
      Class clazz = null;
      int index = decodeIndex(key);
      Object val = cacheValues[index];

      try {
         if (val instanceof String) {
            clazz = Class.forName(cacheNames[index]);
            cacheValues[index] = clazz;
            return clazz;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)val;
   }

   // Record layout: owner class key, field name, field type key, separated by '\b'
   private static Field resolveField(long key) {
      Field field = null;
      int index = decodeIndex(key);
      Object val = cacheValues[index];
      if (val instanceof String) {
         String record = cacheNames[index];
         int pos = record.indexOf(8);
         Class clazz = resolveClass(Long.parseLong(record.substring(0, pos), 36));
         int nextPos = pos + 1;
         pos = record.indexOf(8, nextPos);
         String name = record.substring(nextPos, pos);
         nextPos = pos + 1;
         Class type = resolveClass(Long.parseLong(record.substring(nextPos), 36));
         Class current = clazz;

         while (true) {
            field = findDeclaredField(current, name, type);
            if (field != null) {
               cacheValues[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInHierarchy(interfaces[i], name, type);
                  if (field != null) {
                     cacheValues[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(238893209701017L);
            }
         }
      } else {
         return (Field)val;
      }
   }

   private static CallSite bootstrap(Lookup caller, String invokedName, MethodType invokedType) {
      MutableCallSite cs = new MutableCallSite(invokedType);

      try {
         MethodHandle fallback = MethodHandles.insertArguments(resolveInvokeBootstrap().asCollector(Object[].class, invokedType.parameterCount()), 0, caller, cs, invokedName, invokedType);
         fallback = MethodHandles.explicitCastArguments(fallback, invokedType);
         cs.setTarget(fallback);
         return cs;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(invokedName).append(" : ").append(invokedType.toString()).toString(), e);
      }
   }

   private static Object invokeBootstrap(Lookup caller, MutableCallSite cs, String invokedName, MethodType invokedType, Object[] dynArgs) {
      try {
         long key = ((Long)dynArgs[dynArgs.length - 1]).longValue();
         MethodHandle bootstrap = makeHandle(caller, cs, invokedName, invokedType, key);
         cs.setTarget(MethodHandles.explicitCastArguments(bootstrap, invokedType));
         return bootstrap.asSpreader(Object[].class, dynArgs.length).invoke(dynArgs);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the member kind: field get/set, static field get/set, or a method call
   private static MethodHandle makeHandle(Lookup caller, MutableCallSite cs, String invokedName, MethodType invokedType, long key) {
      MethodHandle mh = null;
      Field field = null;
      Method method = null;
      int opcode = invokedName.charAt(0);

      try {
         Class decl;
         if (opcode != 229 && opcode != 86 && opcode != 239 && opcode != 192) {
            method = resolveMethod(key);
            decl = method.getDeclaringClass();
            String name = method.getName();
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (opcode == 120) {
               mh = caller.findVirtual(decl, name, type);
            } else if (opcode == 80) {
               mh = caller.findStatic(decl, name, type);
            } else {
               mh = caller.findSpecial(decl, name, type, decl);
            }
         } else {
            field = resolveField(key);
            decl = field.getDeclaringClass();
            String name = field.getName();
            Class type = field.getType();
            if (opcode == 229) {
               mh = caller.findGetter(decl, name, type);
            } else if (opcode == 86) {
               mh = caller.findSetter(decl, name, type);
            } else if (opcode == 239) {
               mh = caller.findStaticGetter(decl, name, type);
            } else {
               mh = caller.findStaticSetter(decl, name, type);
            }
         }

         mh = MethodHandles.dropArguments(mh, invokedType.parameterCount() - 1, long.class);
         return mh;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ");
         sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
         sb.append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static MethodHandle resolveInvokeBootstrap() {
      final CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(13);
      if (previousLinkage != null) {
         return (MethodHandle) previousLinkage.get();
      } else {
         CallSiteLinkage currentLinkage;
         try {
            MethodHandle delegate = MethodHandles.lookup().findStatic(
               TracerModule.class,
               "",
               invokeType()
            );
            currentLinkage = CallSiteLinkage.keep(13, delegate, (LinkageError) null);
         } catch (ReflectiveOperationException error) {
            currentLinkage = CallSiteLinkage.keep(13, (Object) null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(13, (Object) null, error);
         }

         return (MethodHandle) currentLinkage.get();
      }
   }

   private static MethodType invokeType() {
      Class<?>[] params = new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, params);
   }

   private static String lookupString14(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(16);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(16, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(16, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle resolveBootstrap() {
      final CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(1);
      if (previousLinkage != null) {
         return (MethodHandle) previousLinkage.get();
      } else {
         CallSiteLinkage currentLinkage;
         try {
            MethodHandle delegate = MethodHandles.lookup().findStatic(
               TracerModule.class,
               "",
               lookupType()
            );
            currentLinkage = CallSiteLinkage.keep(1, delegate, (LinkageError) null);
         } catch (ReflectiveOperationException error) {
            currentLinkage = CallSiteLinkage.keep(1, (Object) null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(1, (Object) null, error);
         }

         return (MethodHandle) currentLinkage.get();
      }
   }

   private static MethodType lookupType() {
      Class<?>[] params = new Class<?>[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, params);
   }

   private static MethodType stringType() {
      Class<?>[] params = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static String lookupString11(int cell, long seed) {
      CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(3);
      if (previousLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            previousLinkage = CallSiteLinkage.keep(3, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            previousLinkage = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)previousLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString10(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(8);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(8, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString9(int cell, long seed) {
      CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(17);
      if (previousLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            previousLinkage = CallSiteLinkage.keep(17, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            previousLinkage = CallSiteLinkage.keep(17, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)previousLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString8(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(4);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(4, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString7(int cell, long seed) {
      CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(6);
      if (previousLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            previousLinkage = CallSiteLinkage.keep(6, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            previousLinkage = CallSiteLinkage.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)previousLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString6(int cell, long seed) {
      CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(15);
      if (previousLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            previousLinkage = CallSiteLinkage.keep(15, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            previousLinkage = CallSiteLinkage.keep(15, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)previousLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString5(int cell, long seed) {
      CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(18);
      if (previousLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            previousLinkage = CallSiteLinkage.keep(18, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            previousLinkage = CallSiteLinkage.keep(18, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)previousLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString4(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(0);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(0, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString3(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(10);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(10, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(10, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString2(int cell, long seed) {
      CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(2);
      if (previousLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            previousLinkage = CallSiteLinkage.keep(2, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            previousLinkage = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)previousLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString13(int cell, long seed) {
      CallSiteLinkage previousLinkage = CallSiteLinkage.cells.get(12);
      if (previousLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            previousLinkage = CallSiteLinkage.keep(12, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            previousLinkage = CallSiteLinkage.keep(12, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)previousLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString12(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(14);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(14, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(14, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString16(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(9);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(9, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString0(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(5);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(5, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString1(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(7);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(7, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String lookupString15(int cell, long seed) {
      CallSiteLinkage currentLinkage = CallSiteLinkage.cells.get(11);
      if (currentLinkage == null) {
         try {
            Object callSite = CallSiteLinkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType());
            currentLinkage = CallSiteLinkage.keep(11, callSite, (LinkageError)null);
         } catch (LinkageError error) {
            currentLinkage = CallSiteLinkage.keep(11, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)currentLinkage.get()).getTarget().invokeExact(cell, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static GameException wrapThrowable(GameException e) {
      return e;
   }

   // Record layout: owner class key, method name, parameter type keys, return type key, separated by '\b'
   private static Method resolveMethod(long key) {
      Method method = null;
      int index = decodeIndex(key);
      Object val = cacheValues[index];
      if (val instanceof String) {
         String record = cacheNames[index];
         int pos = record.indexOf(8);
         Class clazz = resolveClass(Long.parseLong(record.substring(0, pos), 36));
         int nextPos = pos + 1;
         pos = record.indexOf(8, nextPos);
         String name = record.substring(nextPos, pos);
         int count = -1;
         int scan = pos;

         do {
            count++;
         } while ((scan = record.indexOf(8, ++scan)) > -1);

         Class[] paramTypes = new Class[count - 1];
         Class retType = null;
         nextPos = pos + 1;

         for (int i = 0; i < count; i++) {
            pos = record.indexOf(8, nextPos);
            retType = resolveClass(Long.parseLong(record.substring(nextPos, pos), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = retType;
            }

            nextPos = pos + 1;
         }

         Class current = clazz;

         while (true) {
            method = findDeclaredMethod(current, name, retType, paramTypes.length, paramTypes);
            if (method != null) {
               cacheValues[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(238893209701017L);
               break;
            }
         }

         current = clazz;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  method = findMethodInHierarchy(interfaces[i], name, retType, paramTypes.length, paramTypes);
                  if (method != null) {
                     cacheValues[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(238893209701017L);
            }
         }

         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while (i < paramTypes.length) {
            sb.append(paramTypes[i].getName());
            if (++i < paramTypes.length) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         return (Method)val;
      }
   }

   private static Field findDeclaredField(Class clazz, String name, Class vtype) {
      Field[] flds = clazz.getDeclaredFields();

      for (int i = 0; i < flds.length; i++) {
         if (flds[i].getName().equals(name) && flds[i].getType() == vtype) {
            return flds[i];
         }
      }

      return null;
   }

   private static Method findDeclaredMethod(Class clazz, String name, Class rtype, int nargs, Class[] atypes) {
      Method[] meths = clazz.getDeclaredMethods();

      for (int i = 0; i < meths.length; i++) {
         if (meths[i].getName().equals(name) && meths[i].getReturnType() == rtype) {
            Class[] types = meths[i].getParameterTypes();
            if (types.length == nargs) {
               boolean same = true;

               for (int j = 0; j < nargs; j++) {
                  if (types[j] != atypes[j]) {
                     same = false;
                     break;
                  }
               }

               if (same) {
                  return meths[i];
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class clazz, String name, Class rtype, int nargs, Class[] atypes) {
      Method ret = findDeclaredMethod(clazz, name, rtype, nargs, atypes);
      if (ret != null) {
         return ret;
      } else {
         Class[] ints = clazz.getInterfaces();
         if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
               ret = findMethodInHierarchy(ints[i], name, rtype, nargs, atypes);
               if (ret != null) {
                  return ret;
               }
            }
         }

         return null;
      }
   }

   private static Field findFieldInHierarchy(Class clazz, String name, Class vtype) {
      Field ret = findDeclaredField(clazz, name, vtype);
      if (ret != null) {
         return ret;
      } else {
         Class[] ints = clazz.getInterfaces();
         if (ints != null) {
            for (int i = 0; i < ints.length; i++) {
               ret = findFieldInHierarchy(ints[i], name, vtype);
               if (ret != null) {
                  return ret;
               }
            }
         }

         return null;
      }
   }

   private static void initConstants() {
      cacheValues[0] = "";
      cacheValues[1] = int.class;
      cacheNames[1] = "java/lang/Integer";
      cacheValues[2] = "";
      cacheValues[3] = "";
      cacheValues[4] = "";
   }

   // Caches each resolved call site or handle once per cell, including a linkage failure
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         throw (T)thrown;
      }
   }
}

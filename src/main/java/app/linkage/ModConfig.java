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

public class ModConfig extends Module2 {
   private final AnimatedValue modeHidden;
   private final AnimatedValue modeOutline;
   private final AnimatedValue modeHighlight;
   private final AnimatedValue modeTracer;
   private final ColorSetting outlineColor;
   public BooleanSetting throughWalls;
   public BooleanSetting showNames;
   public BooleanSetting ignoreFriends;
   public BooleanSetting showHitboxes;
   public BooleanSetting ignoreTeammates;
   public BooleanSetting masterToggle;
   private final BooleanSetting fastMode;
   public BooleanSetting showChams;
   public BooleanSetting showSkeleton;
   public BooleanSetting showBoxes;
   public BooleanSetting showArmor;
   public BooleanSetting showHeads;
   public BooleanSetting showLabels;
   private final ListSetting renderModeSelector;
   private boolean rendering;
   private final BoxEspModule glowRenderer;
   private final EspModule2 boxRenderer;
   private final TracerRenderer tracerRenderer;
   private boolean dirty;
   private int frameCount;
   public Renderer camera;
   private static final String[] stringCache;
   private static final Object[] lookupCache = new Object[5];

   static {
      stringCache = new String[5];
      initStrings();
   }

   @Override
   public void onUpdate() {
      if(!EventGuard.shouldSkip()) {
         if(this.renderModeSelector.compute() == this.modeOutline) {
            this.boxRenderer.onUpdate();
         }
      }
   }

   @Override
   public void onTick(EntityUpdateAction event) {
      if(!EventGuard.shouldSkip()) {
         if(!Client.entityFilter.getFilter().accepts(event.getEntity()) || !this.ignoreFriends.compute()) {
            if(!this.throughWalls.compute() || (this.ignoreTeammates.compute() ? Client.entityFilter.getNameFilter().accepts(event.getEntity().getName()) : Client.entityFilter.getFilter().accepts(event.getEntity(), false))) {
               if(this.renderModeSelector.compute() == this.modeHighlight) {
                  if(StateFacade.getViewMode().matches()) {
                     return;
                  }

                  if(this.rendering) {
                     ((IntValueHandle)event.getForgeEvent()).setMode(0);
                  }

               }
            }
         }
      }
   }

   @Override
   public void onPosition(PositionEvent event) {
      if(!EventGuard.shouldSkip()) {
         if(!Client.entityFilter.getFilter().accepts(event.getEntity()) || !this.ignoreFriends.compute()) {
            if(!this.throughWalls.compute() || (this.ignoreTeammates.compute() ? Client.entityFilter.getNameFilter().accepts(event.getEntity().getName()) : Client.entityFilter.getFilter().accepts(event.getEntity(), false))) {
               if(this.renderModeSelector.compute() == this.modeHighlight) {
                  if(StateFacade.getViewMode().matches()) {
                     return;
                  }

                  Parameter player = StateFacade.getPlayer();
                  Entity2 entity = event.getEntity();
                  if(entity.equals(player)) {
                     return;
                  }

                  if(this.rendering) {
                     event.setCancelled(true);
                  }

               } else if(this.renderModeSelector.compute() == this.modeOutline) {
                  this.boxRenderer.onPosition(event);
               }
            }
         }
      }
   }

   public ModConfig() {
      super(Strings.get(3391), -16711936, Category.RENDER, Strings.get(3392));
      this.modeHidden = new AnimatedValue(decodeString0(3393, 350222185004861L));
      this.modeOutline = new AnimatedValue(decodeString1(3394, 350222185004861L));
      this.modeHighlight = new AnimatedValue(decodeString2(3395, 350222185004861L));
      this.modeTracer = new AnimatedValue(decodeString3(3396, 350222185004861L));
      this.outlineColor = ColorSetting.create(this, decodeString4(3397, 350222185004861L), new Color(-14368924));
      this.fastMode = BooleanSetting.createLabeled(this, decodeString5(3398, 350222185004861L), false, decodeString6(3399, 350222185004861L));
      this.glowRenderer = new BoxEspModule(this, decodeString7(3400, 350222185004861L));
      this.boxRenderer = new EspModule2(this, decodeString8(3401, 350222185004861L));
      this.tracerRenderer = new TracerRenderer(this, decodeString9(3402, 350222185004861L));
      this.throughWalls = BooleanSetting.createLabeled(this, decodeString10(3403, 350222185004861L), false, decodeString11(3404, 350222185004861L));
      this.showHitboxes = BooleanSetting.createLabeled(this, decodeString12(3405, 350222185004861L), false, decodeString13(3406, 350222185004861L));
      this.ignoreTeammates = BooleanSetting.create(this, decodeString14(3407, 350222185004861L), false);
      this.ignoreFriends = BooleanSetting.create(this, decodeString15(3408, 350222185004861L), false);
      this.masterToggle = BooleanSetting.createLabeled(this, decodeString16(3409, 350222185004861L), false, decodeString17(3410, 350222185004861L));
      this.showNames = BooleanSetting.createLabeled(this, decodeString18(3411, 350222185004861L), false, decodeString19(3412, 350222185004861L));
      this.showChams = BooleanSetting.createLabeled(this, decodeString20(3413, 350222185004861L), true, decodeString21(3414, 350222185004861L));
      this.showSkeleton = BooleanSetting.createLabeled(this, decodeString22(3415, 350222185004861L), false, decodeString23(3416, 350222185004861L));
      this.showBoxes = BooleanSetting.createLabeled(this, decodeString24(3417, 350222185004861L), false, decodeString25(3418, 350222185004861L));
      this.showArmor = BooleanSetting.createLabeled(this, decodeString26(3419, 350222185004861L), false, decodeString27(3420, 350222185004861L));
      this.showHeads = BooleanSetting.createLabeled(this, decodeString28(3421, 350222185004861L), false, decodeString29(3422, 350222185004861L));
      this.showLabels = BooleanSetting.createLabeled(this, decodeString30(3423, 350222185004861L), false, decodeString31(3424, 350222185004861L));
      this.dirty = false;
      this.frameCount = 0;
      this.camera = StateFacade.getRenderer();
      this.masterToggle.addChildren(new Setting[]{this.showNames});
      if(VersionInfo.getVersion() >= 35) {
         this.renderModeSelector = ListSetting.create(this, decodeString32(3425, 350222185004861L), this.modeHidden, new AnimatedValue[]{this.modeHidden, this.modeOutline, this.modeTracer});
      } else {
         this.renderModeSelector = ListSetting.create(this, decodeString33(3426, 350222185004861L), this.modeHidden, new AnimatedValue[]{this.modeHidden, this.modeOutline, this.modeTracer, this.modeHighlight});
      }

      this.showChams.addChildren(new Setting[]{this.showHitboxes});
      this.showBoxes.addChildren(new Setting[]{this.showArmor, this.showHeads});
      this.renderModeSelector.addListeners(this.masterToggle, new Setting[]{this.showChams, this.showHitboxes, this.showSkeleton, this.showBoxes});
      this.renderModeSelector.addListener(this.showChams, this.modeOutline);
      this.renderModeSelector.addListener(this.showHitboxes, this.modeOutline);
      this.renderModeSelector.addListener(this.showArmor, this.modeOutline);
      this.renderModeSelector.addListener(this.showHeads, this.modeOutline);
      this.renderModeSelector.addListener(this.showSkeleton, this.modeOutline);
      this.renderModeSelector.addListener(this.showBoxes, this.modeOutline);
      this.renderModeSelector.addListener(this.masterToggle, this.modeHidden);
      this.addSettings(new Setting[]{this.outlineColor, this.renderModeSelector, this.masterToggle, this.showNames, this.showChams, this.showHitboxes, this.showSkeleton, this.showBoxes, this.showArmor, this.showHeads, this.fastMode, this.ignoreFriends});
   }

   @Override
   public void onRender3D(Render3DEvent event) {
      if(!EventGuard.shouldSkip()) {
         if(this.renderModeSelector.compute() == this.modeOutline) {
            this.boxRenderer.onRender3D(event);
         }

         if(this.renderModeSelector.compute() == this.modeTracer) {
            this.tracerRenderer.onRender3D(event);
         }

         if(this.renderModeSelector.compute() == this.modeHidden) {
            this.glowRenderer.renderBoxes(event);
         }

         if(this.renderModeSelector.compute() == this.modeHighlight && this.dirty && this.frameCount >= 10) {
            Parameter player = StateFacade.getPlayer();
            RegionHandle region = player.getRegion();
            StencilManager.resetFramebuffer();
            int displayList = GL11.glGenLists(1);
            StencilManager.getInstance().beginMask();
            GL11.glPushMatrix();
            GlDraw.getScaledHeight();
            GL11.glDisable(2929);
            StencilManager.getInstance().pushStencilLayer(true);
            // Entity models are recorded once and replayed below in several polygon modes.
            GL11.glNewList(displayList, 4864);

            for(Object item : region.getItems()) {
               Entity2 entity = new Entity2(item);
               AlphaColor color = this.colorFor(entity);
               if(color == null) {
                  continue;
               }

               if(Client.entityFilter.getFilter().accepts(entity) && this.ignoreFriends.compute()) {
                  continue;
               }

               if(this.throughWalls.compute()) {
                  if(this.ignoreTeammates.compute()) {
                     if(!Client.entityFilter.getNameFilter().accepts(entity.getName())) {
                        continue;
                     }
                  } else if(!Client.entityFilter.getFilter().accepts(entity, false)) {
                     continue;
                  }
               }

               if(!entity.equals(player)) {
                  if(!entity.hasFlag(Settings3.DRAWN)) {
                     continue;
                  }

                  double posX = entity.getPrevX() + (entity.getX() - entity.getPrevX()) * event.getTicks() - StateFacade.getRenderer().getInterpX();
                  double posZ = entity.getPrevZ() + (entity.getZ() - entity.getPrevZ()) * event.getTicks() - StateFacade.getRenderer().getInterpZ();
                  double posY = entity.getPrevY() + (entity.getY() - entity.getPrevY()) * event.getTicks() - StateFacade.getRenderer().getInterpY();
                  boolean swimming = entity.isSwimming();
                  entity.setShift(false);
                  GL11.glPushMatrix();
                  GL11.glLineWidth(3.0F);
                  GL11.glEnable(2848);
                  GlState.disableTexture();
                  GlState.disableLighting();
                  GlState.enableBlend();
                  StateFacade.getRenderState().begin(0.0D);
                  ArrayBuffer buffer = new ArrayBuffer<>(StateFacade.getRenderer().getEntityRenderer(entity).getHandle());
                  if(buffer.isPresent()) {
                     this.rendering = true;
                     ArrayList savedItems = null;
                     if(VersionInfo.getVersion() > 13) {
                        savedItems = Lists.newArrayList(buffer.getItems());
                        buffer.getItems().clear();
                     }

                     GlDraw.setColorIfChanged(color.getColor());
                     buffer.draw(entity, posX, posZ, posY, event.getTicks(), event.getTicks());
                     if(VersionInfo.getVersion() > 13) {
                        buffer.setItems(savedItems);
                     }

                     this.rendering = false;
                  }

                  entity.setShift(swimming);
                  GlState.enableTexture();
                  GlState.enableLighting();
                  GlState.disableBlend();
                  StateFacade.getRenderState().end(1.0D);
                  GL11.glPopMatrix();
               }
            }

            GlState.disableTexture();
            GlState.disableLighting();
            GlState.enableBlend();
            StateFacade.getRenderState().begin(0.0D);
            GL11.glEndList();
            GL11.glPolygonMode(1032, 6913);
            GL11.glCallList(displayList);
            GL11.glPolygonMode(1032, 6912);
            GL11.glCallList(displayList);
            StencilManager.getInstance().pushStencilLayer(false);
            GL11.glPolygonMode(1032, 6914);
            GL11.glCallList(displayList);
            StencilManager.getInstance().pushEqual();
            GL11.glPolygonMode(1032, 6913);
            GL11.glCallList(displayList);
            GL11.glPolygonMode(1032, 6912);
            GL11.glCallList(displayList);
            GL11.glPolygonMode(1032, 6914);
            StencilManager.getInstance().endMask();
            GL11.glEnable(2929);
            GL11.glDeleteLists(displayList, 1);
            GlState.enableTexture();
            GlState.enableLighting();
            GlState.disableBlend();
            StateFacade.getRenderState().end(1.0D);
            GL11.glPopMatrix();
            GlDraw.getScaledWidth();
         }

      }
   }

   @Override
   public void onTrack(TrackerEvent event) {
      if(this.renderModeSelector.compute() == this.modeTracer) {
         this.tracerRenderer.onTrack(event);
      }

   }

   @Override
   public void onPlayerRender(PlayerRenderEvent event) {
      if(!EventGuard.shouldSkip()) {
         if(this.renderModeSelector.compute() == this.modeHighlight) {
            if(this.colorFor(event.getEntity()) != null) {
               if(!this.rendering || VersionInfo.getVersion() != 13) {
                  if(event.getEntity().hasFlag(Settings3.HIDDEN)) {
                     return;
                  }

                  if(!event.getEntity().hasFlag(Settings3.DRAWN)) {
                     return;
                  }

                  this.dirty = true;
                  ++this.frameCount;
                  return;
               }

               GlDraw.getScaledHeight();
               GlDraw.setColorIfChanged(this.outlineColor.getColorValue());
               GlDraw.getScaledWidth();
            }

         }
      }
   }

   public AlphaColor colorFor(Object target) {
      if(!EventGuard.shouldSkip()) {
         Entity2 entity = new Entity2(target);
         if(!entity.hasFlag(Settings3.TRACKED)) {
            return null;
         } else if(target.equals(StateFacade.getPlayer())) {
            return null;
         } else if(!this.fastMode.compute() && Clock.isTooFar(new Camera2(target))) {
            return null;
         } else {
            Camera2 view = new Camera2(target);
            if(Config.isBlocked(view)) {
               return null;
            } else if(!Client.entityFilter.getFilter().accepts(view) || !this.ignoreFriends.compute()) {
               if(entity.hasFlag(Settings3.COLORED)) {
                  Color color = Client.entityFilter.getFilter().getColor(new EntityRef(target));
                  if(color == null) {
                     color = this.outlineColor.getColorValue();
                  }

                  return new AlphaColor(color.getRGB(), color.getAlpha());
               } else {
                  return null;
               }
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   @Override
   public void onRenderHand(ClientPlayerRenderEvent event) {
      if(!EventGuard.shouldSkip()) {
         if(!Client.entityFilter.getFilter().accepts((Entity2)event.getClientPlayer()) || !this.ignoreFriends.compute()) {
            if(!this.throughWalls.compute() || (this.ignoreTeammates.compute() ? Client.entityFilter.getNameFilter().accepts(event.getClientPlayer().getName()) : Client.entityFilter.getFilter().accepts((Entity2)event.getClientPlayer(), false))) {
               if(this.renderModeSelector.compute() == this.modeHighlight) {
                  if(StateFacade.getViewMode().matches()) {
                     return;
                  }

                  if(this.rendering) {
                     event.getForgeEvent().setCancelled(true);
                     FlagState flags = (FlagState)event.getForgeEvent();
                     flags.setFlagA(false);
                     flags.setFlagB(false);
                     flags.setFlagC(false);
                  }

               }
            }
         }
      }
   }

   public boolean isActive() {
      return this.renderModeSelector.compute() != this.modeHighlight?false:this.rendering;
   }

   private static MethodHandle callSiteBootstrap() {
      LinkageCell linked = LinkageCell.cells.get(35);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(35, MethodHandles.lookup().findStatic(ModConfig.class, "", callSiteSignature()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(35, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(35, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType stringSignature() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodType bootstrapSignature0() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType callSiteSignature() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle stringBootstrap() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ModConfig.class, "", bootstrapSignature0()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static void initStrings() {
      Object[] cache = lookupCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static Object overload(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createHandle(lookup, site, kind, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callSiteBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   // The first character of the kind selects a method call or a field access.
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if(tag != '\u00c8' && tag != 'r' && tag != '\u00d9' && tag != '\u00f0') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(tag == 'o') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if(tag == 'q') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(tag == '\u00c8') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if(tag == 'r') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if(tag == '\u00d9') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class<?>[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for(Field field : owner.getDeclaredFields()) {
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInInterfaces(interfaces[i], name, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if(cached instanceof String) {
         String spec = stringCache[index];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, type);
            if(field != null) {
               lookupCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                  if(inherited != null) {
                     lookupCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(276710462484339L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for(int i = 0; i < count; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if(actualTypes.length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; ++j) {
                  if(actualTypes[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if(cached instanceof String) {
         String spec = stringCache[index];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = spec.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int start = nameEnd + 1;

         // The last type in the list is the return type.
         for(int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if(i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if(method != null) {
               lookupCache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(276710462484339L);
               break;
            }
         }

         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if(method != null) {
                     lookupCache[index] = method;
                     return method;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(276710462484339L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while(i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if(++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];

      try {
         if(cached instanceof String) {
            cached = Class.forName(stringCache[index]);
            lookupCache[index] = cached;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // Decodes the table entry selected by the key in place and returns its index.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if(stringCache[index] != null) {
         return index;
      } else {
         Object cached = lookupCache[index];
         if(!(cached instanceof String)) {
            return index;
         } else {
            int shift;
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 24;
               break;
            case 1:
               shift = 48;
               break;
            case 2:
               shift = 59;
               break;
            case 3:
               shift = 2;
               break;
            case 4:
               shift = 47;
               break;
            case 5:
               shift = 46;
               break;
            case 6:
               shift = 3;
               break;
            case 7:
               shift = 53;
               break;
            case 8:
               shift = 41;
               break;
            case 9:
               shift = 57;
               break;
            case 10:
               shift = 26;
               break;
            case 11:
               shift = 0;
               break;
            case 12:
               shift = 58;
               break;
            case 13:
               shift = 45;
               break;
            case 14:
               shift = 44;
               break;
            case 15:
               shift = 33;
               break;
            case 16:
               shift = 1;
               break;
            case 17:
               shift = 56;
               break;
            case 18:
               shift = 34;
               break;
            case 19:
               shift = 12;
               break;
            case 20:
               shift = 17;
               break;
            case 21:
               shift = 14;
               break;
            case 22:
               shift = 36;
               break;
            case 23:
               shift = 8;
               break;
            case 24:
               shift = 11;
               break;
            case 25:
               shift = 42;
               break;
            case 26:
               shift = 6;
               break;
            case 27:
               shift = 23;
               break;
            case 28:
               shift = 21;
               break;
            case 29:
               shift = 38;
               break;
            case 30:
               shift = 20;
               break;
            case 31:
               shift = 10;
               break;
            case 32:
               shift = 9;
               break;
            case 33:
               shift = 43;
               break;
            case 34:
               shift = 13;
               break;
            case 35:
               shift = 25;
               break;
            case 36:
               shift = 22;
               break;
            case 37:
               shift = 54;
               break;
            case 38:
               shift = 31;
               break;
            case 39:
               shift = 19;
               break;
            case 40:
               shift = 52;
               break;
            case 41:
               shift = 50;
               break;
            case 42:
               shift = 55;
               break;
            case 43:
               shift = 27;
               break;
            case 44:
               shift = 5;
               break;
            case 45:
               shift = 15;
               break;
            case 46:
               shift = 7;
               break;
            case 47:
               shift = 40;
               break;
            case 48:
               shift = 37;
               break;
            case 49:
               shift = 61;
               break;
            case 50:
               shift = 32;
               break;
            case 51:
               shift = 35;
               break;
            case 52:
               shift = 4;
               break;
            case 53:
               shift = 30;
               break;
            case 54:
               shift = 60;
               break;
            case 55:
               shift = 18;
               break;
            case 56:
               shift = 28;
               break;
            case 57:
               shift = 49;
               break;
            case 58:
               shift = 29;
               break;
            case 59:
               shift = 62;
               break;
            case 60:
               shift = 39;
               break;
            case 61:
               shift = 16;
               break;
            case 62:
               shift = 63;
               break;
            default:
               shift = 51;
            }

            int[] mask = new int[6];

            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if(value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int value = mask[i % mask.length];
               if(value == 0) {
                  break;
               }

               chars[i] ^= value;
            }

            stringCache[index] = new String(chars);
            return index;
         }
      }
   }

   private static String decodeString0(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString1(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString2(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString3(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString4(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString5(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString6(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString7(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString8(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString9(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString10(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(11, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString11(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(12, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString12(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(13, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString13(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(14);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(14, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString14(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(15);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(15, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString15(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(16);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(16, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString16(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(17);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(17, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString17(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(18);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(18, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString18(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(19);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(19, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString19(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(20);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(20, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString20(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(21);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(21, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString21(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(22);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(22, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(22, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString22(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(23);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(23, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(23, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString23(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(24);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(24, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(24, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString24(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(25);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(25, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(25, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString25(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(26);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(26, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(26, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString26(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(27);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(27, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(27, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString27(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(28);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(28, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(28, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString28(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(29);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(29, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(29, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString29(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(30);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(30, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(30, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString30(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(31);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(31, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(31, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString31(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(32);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(32, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(32, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString32(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(33);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(33, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(33, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeString33(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(34);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(34, LinkageCell.site(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSignature()}), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(34, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, each kept once in its own cell.
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(36);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2) {
               throw new BootstrapMethodError();
            } else if(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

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

            error.initCause(thrown.getCause() == null? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EntityOverlay extends Module2 {
   private final BooleanSetting showNameTags;
   private final NumberSetting labelScale;
   private final BooleanSetting showArmor;
   private final NumberSetting itemRange;
   private final HashMap<Integer, ReflectiveHandle> bestEntries;
   private final NumberSetting opacity;
   private final NumberSetting playerRange;
   private final Format[] effectTypes;
   private final BooleanSetting showHealth;
   private final BooleanSetting showDistance;
   private final BooleanSetting showBoxes;
   private final BooleanSetting enabled;
   private final BooleanSetting showPotions;
   private final BooleanSetting showMobs;
   private final BooleanSetting showItems;
   private final NumberSetting mobRange;
   private final BooleanSetting showItemNames;
   private final String higherPrefix;
   private final String lowerPrefix;
   private final BooleanSetting showMobNameTags;
   private static final String[] nameCache;
   private final DoubleFormatter formatter;
   private final Color highlightColor;
   private static final Object[] lookupCache = new Object[5];
   private final Color defaultColor;
   private final String equalPrefix;
   private final BooleanSetting showMobArmor;
   private final BooleanSetting showInvisible;
   private final String sectionPrefix = Config.colorCode + stringSite0(617, 305903493441209L);
   private final BooleanSetting showPlayers;
   private final BooleanSetting showMobPotions;
   private final BooleanSetting scaleWithDistance;
   private final BooleanSetting showHurt;
   private final BooleanSetting showDroppedItems;
   private Object lastWorld;

   static {
      nameCache = new String[5];
      initCaches();
   }

   private String buildLabel(Parameter player, Creature creature, boolean withDistance, boolean withHealth, boolean withComparison, boolean withAbsorption) {
      String name = EntityNames.get(creature);
      String label = Config.colorCode + stringSite1(667, 305903493441209L) + Config.colorCode + stringSite2(668, 305903493441209L) + name;
      StateFacade.gameRenderer().prepare(1.0D);
      boolean isPlayer = creature.hasFlag(LinkConfig.PLAYER);
      if (isPlayer) {
         NickEntry entry = Client.hub.items().find(creature.getId());
         if (entry != null) {
            label = entry.getDisplay();
            if (!(Client.hub.items().toggle.compute() || Client.hub.items().toggle.compute())) {
               // carry over the colour code that precedes the name in the original label
               char[] chars = name.toCharArray();
               for (int index = name.indexOf(label); index > 0; index--) {
                  if (chars[index] == '\u00a7') {
                     char code = chars[index + 1];
                     String codeText = new String(new char[]{code});
                     label = '\u00a7' + codeText + label;
                     break;
                  }
               }
            }
         }
      }

      if (withDistance) {
         label = Config.colorCode + stringSite3(669, 305903493441209L) + Config.colorCode + stringSite4(670, 305903493441209L) + (int) player.getDistanceTo(creature) + Config.colorCode
               + stringSite5(671, 305903493441209L) + Config.colorCode + stringSite6(672, 305903493441209L) + label;
      }

      if (!isPlayer) {
         return label;
      }

      if (creature.hasFlag(LinkConfig.PLAYER) && new EntityRef(creature).getEffects().compute()) {
         label = Config.colorCode + stringSite7(673, 305903493441209L) + Config.colorCode + stringSite8(674, 305903493441209L) + label;
      }

      float health;
      if (creature.hasFlag(LinkConfig.PLAYER)) {
         health = Client.hub.registry().get(TargetTracker3.class).getDamage(new EntityRef(creature.getEntity()));
      } else {
         health = creature.getHealth();
      }

      double halfHealth = health / 2.0F;
      double percent = 100.0D * (halfHealth / (creature.getMaxHealth() / 2.0F));
      String healthColor;
      if (percent > 75.0D) {
         healthColor = stringSite9(675, 305903493441209L);
      } else if (percent > 50.0D) {
         healthColor = stringSite10(676, 305903493441209L);
      } else if (percent > 25.0D) {
         healthColor = stringSite11(677, 305903493441209L);
      } else {
         healthColor = stringSite12(678, 305903493441209L);
      }

      String healthText = this.formatter.roundDouble(Math.floor((halfHealth + 0.25D) / 0.5D) * 0.5D);
      if (withHealth) {
         label = String.format(stringSite13(679, 305903493441209L), label, Config.colorCode, healthColor, healthText);
      }

      if (withAbsorption && creature.getAbsorptionAmount() > 0.0F) {
         String absorptionText = this.formatter.roundDouble(Math.floor((creature.getAbsorptionAmount() + 0.25D) / 0.5D) * 0.5D);
         label = String.format(stringSite14(680, 305903493441209L), label, Config.colorCode, stringSite15(681, 305903493441209L), absorptionText);
      }

      if (withComparison) {
         label = String.format(stringSite16(682, 305903493441209L), label, this.comparePrefix(player, creature));
      }

      return label;
   }

   private static void initCaches() {
      Object[] cache = lookupCache;
      cache[0] = "";
      cache[1] = int.class;
      nameCache[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static Method resolveMethod(long key) {
      int slot = decryptSlot(key);
      Object cached = lookupCache[slot];
      if (cached instanceof String) {
         String descriptor = nameCache[slot];
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = descriptor.indexOf(8, ownerEnd);
         String methodName = descriptor.substring(ownerEnd, nameEnd);
         int separators = -1;
         int cursor = nameEnd;

         do {
            separators++;
            cursor++;
         } while ((cursor = descriptor.indexOf(8, cursor)) > -1);

         int paramCount;
         Class[] params = new Class[paramCount = separators - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         // the last entry of the descriptor is the return type
         for (int i = 0; i < separators; i++) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < paramCount) {
               params[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramCount, params);
            if (method != null) {
               lookupCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(257694367396924L);
               break;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodDeep(interfaces[i], methodName, returnType, paramCount, params);
                  if (method != null) {
                     lookupCache[slot] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(257694367396924L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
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

      return (Method) cached;
   }

   private float computeScore(ReflectiveHandle stack) {
      if (stack == null || !(stack.getFlags().hasFlag(LinkConfig.WEAPON) || stack.getFlags().hasFlag(LinkConfig.ARMOR))) {
         return 0.0F;
      }

      float base;
      if (stack.getFlags().hasFlag(LinkConfig.WEAPON)) {
         base = new Weapon(stack.getFlags().getValue()).getDamage();
      } else {
         base = new Armor(stack.getFlags().getValue()).getProtection();
      }

      return Program.bindAttribute(Format.forCode16().getCode(), stack) * 1.25F + base + Program.bindAttribute(Format.forCode20().getCode(), stack) * 0.01F;
   }

   private void drawPotions(ReflectiveHandle stack, int x, int y, double alpha) {
      try {
         Map map = TypeRegistry.parseMap(stack);
         int offset = 0;

         for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Format key = (Format) entry.getKey();
            short level = (Short) entry.getValue();

            for (Format type : this.effectTypes) {
               if (key.equals(type)) {
                  String letter = key.getTranslatedName(level).substring(0, 1).toLowerCase();
                  String text;
                  if (level > 99) {
                     text = letter + stringSite17(666, 305903493441209L);
                  } else {
                     text = letter + level;
                  }

                  double scale = 0.7D;
                  double inverse = 1.0D / scale;
                  this.drawScaledText(text, (int) (x * inverse), (int) ((-2 + (y + offset)) * inverse), scale, alpha);
                  offset += 6;
                  break;
               }
            }
         }
      } catch (Exception e) {
      }

      int maxDamage = stack.getFlags().getMaxCount();
      if (maxDamage > 0) {
         double damageRatio = (double) stack.getCount() / maxDamage;
         double remaining = 1.0D - damageRatio;
         if (remaining < 1.0D) {
            int green = (int) Math.round(255.0D - damageRatio * 255.0D);
            Draw.drawRect(x + 2, y + 13, 13.0F, 2.0F, Color.BLACK);
            Draw.drawRect(x + 2, y + 13, 12.0F, 1.0F, new Color((255 - green) / 4, 64, 0, 255));
            Draw.drawRectFloat(x + 2, y + 13, 13.0D * remaining, 1.0D, GlDraw.gradientColorAt((float) remaining));
         }
      }
   }

   void drawScaledText(String text, int x, int y, double scale, double alpha) {
      int color = ((int) alpha & 0xff) << 24 | 0xffffff;
      double inverse = 1.0D / scale;
      GL11.glPushMatrix();
      boolean lighting = GL11.glIsEnabled(2896);
      if (lighting) {
         GL11.glDisable(2896);
      }

      GL11.glScaled(scale, scale, scale);
      StateFacade.fontRenderer().drawString(text, x, y, color);
      GL11.glScaled(inverse, inverse, inverse);
      if (lighting) {
         GL11.glEnable(2896);
      }

      GL11.glPopMatrix();
   }

   private void renderEntity(Parameter player, Creature creature, double x, double y, double z, boolean withHealth, boolean withDistance, boolean withArmor, boolean withComparison, boolean withEffects, double distance, DrawContext context) {
      double alpha = this.opacity.compute();
      if (player.isLookingAt(creature)) {
         alpha = 1.0D;
      }

      TextRenderer2 font = StateFacade.fontRenderer();
      creature.hasFlag(LinkConfig.PLAYER);
      if (withArmor && creature.hasFlag(LinkConfig.PLAYER)) {
         this.drawHeldItems(new EntityRef(creature));
      }

      String label = this.buildLabel(player, creature, withDistance, withHealth, withComparison, withEffects);
      Color background;
      if (creature.isTargeted()) {
         background = this.highlightColor;
      } else {
         background = this.defaultColor;
      }

      AlphaColor fill = new AlphaColor(background);
      AlphaColor outline = new AlphaColor(fill);
      int textColor = 16777215;
      if ((Client.hub.friends().isFriend(creature) || Client.hub.items().isFriend(creature)) && Client.hub.items().toggle.compute()) {
         textColor = -12417292;
         outline = new AlphaColor(36, 255, 255, (int) (64.0D * alpha));
      }

      if (Client.hub.enemies().isEnemy(creature) && Client.hub.enemies().highlight.compute()) {
         textColor = -12417292;
         outline = new AlphaColor(255, 29, 29, (int) (128.0D * alpha));
      }

      if (Client.hub.items().isFriend(creature) && Client.hub.items().toggle.compute()) {
         textColor = Client.hub.items().labelRenderer.getColor();
         outline = new AlphaColor(Client.hub.items().labelRenderer.getColor());
      }

      if (Client.hub.registry().get(HurtTracker.class).isHurt(creature)) {
         textColor = -59882;
      }

      if (creature.isInvisible()) {
         textColor = 65530;
      }

      fill.setAlpha((int) (fill.getAlpha() * alpha));
      outline.setAlpha((int) (outline.getAlpha() * alpha));
      AlphaColor text = new AlphaColor(textColor);
      text.setAlpha((int) (text.getAlpha() * alpha));
      int rgb = text.toRgb();
      float scale = (float) (0.03333335D * this.labelScale.compute());
      if (this.scaleWithDistance.compute()) {
         float entityDistance = (float) distance;
         scale = (float) (0.01666666753590107D * ((entityDistance / 5.0D <= 2.0D ? 2.0F : (float) (entityDistance / 5.0D)) * this.labelScale.compute()));
      }

      int halfWidth = font.getStringWidth(label) / 2;
      int top = -(font.getHeight(label) - 1);
      RenderUtil.begin();
      Camera.rotateTilt();
      if (VersionInfo.getProtocol() >= 35) {
         if (StateFacade.perspective().compute() == 0) {
            GL11.glTranslated(x, y + creature.getEyeHeight() + 0.2D, z);
            GL11.glNormal3f(0.0F, 1.0F, 0.0F);
            GL11.glRotatef(-StateFacade.camera().getYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(-StateFacade.camera().getPitch(), -1.0F, 0.0F, 0.0F);
         } else {
            VectorHandle state = StateFacade.gameRenderer().getRenderState();
            double offsetX = StateFacade.camera().getCameraX() - state.getPointView().getX();
            double offsetY = StateFacade.camera().getCameraY() - state.getPointView().getY();
            double offsetZ = StateFacade.camera().getCameraZ() - state.getPointView().getZ();
            GL11.glTranslated(x + offsetX, y + offsetY + creature.getEyeHeight() + 0.4000000059604645D, z + offsetZ);
            GL11.glNormal3f(0.0F, 1.0F, 0.0F);
            GL11.glRotatef(-StateFacade.camera().getYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(StateFacade.camera().getPitch(), 1.0F, 0.0F, 0.0F);
         }
      } else {
         GL11.glTranslated(x + 0.0D, y + creature.getEyeHeight() + 0.5D, z);
         GL11.glNormal3f(0.0F, 1.0F, 0.0F);
         if (StateFacade.perspective().compute() == 2) {
            GL11.glRotatef(-StateFacade.camera().getYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(StateFacade.camera().getPitch(), -1.0F, 0.0F, 0.0F);
         } else {
            GL11.glRotatef(-StateFacade.camera().getYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(StateFacade.camera().getPitch(), 1.0F, 0.0F, 0.0F);
         }
      }

      GL11.glScalef(-scale, -scale, scale);
      GlState.pushState();
      GlState.setDepthTest(false);
      GlState.disableLighting();
      GlState.enableBlend();
      GlState.blendFunc(770, 771, 1, 0);
      GlDraw.drawQuadTessellated(-halfWidth - 2.0D, top, halfWidth + 2.0D, 2.0D, 1.0D, fill, outline);
      GlState.disableBlend();
      if (VersionInfo.getProtocol() >= 35) {
         context.push();
         context.rotate(StateFacade.camera().getRoll());
         context.rotate(Rotations.of(180.0F, 0.0F, 180.0F, true));
         TextLine line = TextLine.of(label);
         ProgramHandle buffer = ProgramHandle.fromHandle(Transform2.create().getMatrix());
         font.drawFormatted(line, -halfWidth, top + 2, rgb, false, context.getStack().getMatrix(), buffer, true, 0, 15728880);
         buffer.release();
         context.pop();
      } else {
         font.drawStringCentered(label, -halfWidth, top + 2, rgb);
      }

      boolean iconsDrawn = false;
      if (withEffects) {
         Collection effects = creature.getActiveEffects();
         int iconX = -((int) effects.stream().filter(effect -> new IndexedEntry(effect).indexF() > 0).count() * 10) - 5;

         for (Object effectObject : effects) {
            IndexedEntry effect = new IndexedEntry(effectObject);
            if (effect.indexF() > 0) {
               ItemRegistry potion = ItemRegistry.all()[effect.index()];
               GlState.setColorFloats(1.0F, 1.0F, 1.0F, 1.0F);
               StateFacade.textureManager().setItemRenderer(Textures.inventory());
               GL11.glScaled(0.5D, 0.5D, 0.5D);
               if (potion.isStackable()) {
                  if (VersionInfo.getProtocol() >= 35) {
                     context.push();
                     context.rotate(StateFacade.camera().getRoll());
                  }

                  int icon = potion.getIconIndex();
                  GlDraw.drawTexturedRect(iconX + 6, top - 30, icon % 8 * 18, 198 + icon / 8 * 18, 18, 18);
                  font.drawStringWithShadowContext(this.indexToText(effect.indexH() + 1), iconX + 6, top - 30, -1, context);
                  iconX += 20;
                  iconsDrawn = true;
                  if (VersionInfo.getProtocol() >= 35) {
                     context.pop();
                  }
               }

               GL11.glScaled(2.0D, 2.0D, 2.0D);
            }
         }
      }

      if (withArmor) {
         RenderUtil.begin();
         if (creature.hasFlag(LinkConfig.PLAYER)) {
            EntityRef ref = new EntityRef(creature);
            if (iconsDrawn) {
               GL11.glTranslated(0.0D, -8.0D, 0.0D);
            }

            this.drawItemRow(ref, alpha, context);
         }

         RenderUtil.end();
      }

      GlState.popState();
      GlState.enableTexture2D();
      GlState.setDepthTest(true);
      GlState.popState();
      GlState.enableDepth();
      GlState.setColorFloats(1.0F, 1.0F, 1.0F, 1.0F);
      Camera.popMatrix();
      RenderUtil.end();
      StateFacade.gameRenderer().restore(1.0D);
   }

   private void drawHeldItems(EntityRef ref) {
      Object[] slots = ref.getInventory().getSlots();
      if (!ref.getMainHand().isNull()) {
         ReflectiveHandle held = ref.getMainHand();
         SpriteCache.ensureLoadedDefault(held.getFlags().getIndex(), held.getCount());
      }

      for (int i = slots.length - 1; i > -1; i--) {
         ReflectiveHandle stack = new ReflectiveHandle(slots[i]);
         if (stack.isNull()) {
            continue;
         }

         SpriteCache.ensureLoadedDefault(stack.getFlags().getIndex(), stack.getCount());
      }
   }

   @Override
   public void onUpdate(TickEvent2 event) {
      Parameter player = StateFacade.player();
      ParticleHost world = StateFacade.world();
      if (!player.isInWorld() || !this.enabled.compute() || !this.showNameTags.compute()) {
         if (!this.bestEntries.isEmpty()) {
            this.bestEntries.clear();
         }

         return;
      }

      if (this.lastWorld == null || world.getEntries() != this.lastWorld) {
         this.bestEntries.clear();
         this.lastWorld = world.getEntries();
      }

      if (world.hasTemplates()) {
         for (Object entityObject : world.getTemplates()) {
            Entity2 entity = new Entity2(entityObject);
            if (!this.isValidTarget(entity, world, player)) {
               continue;
            }

            if (!entity.hasFlag(LinkConfig.PLAYER)) {
               continue;
            }

            EntityRef ref = new EntityRef(entityObject);
            if (ref.getMainHand().isPresent()) {
               ReflectiveHandle held = ref.getMainHand();
               if (!held.getFlags().hasFlag(LinkConfig.WEAPON) && !held.getFlags().hasFlag(LinkConfig.ARMOR)) {
                  continue;
               }

               if (!this.bestEntries.containsKey(ref.getEntityId())) {
                  this.bestEntries.put(ref.getEntityId(), ref.getMainHand());
                  continue;
               }

               // keep the highest scoring item seen for each player
               if (this.computeScore(held) >= this.computeScore(this.bestEntries.get(Integer.valueOf(ref.getEntityId())))) {
                  this.bestEntries.put(ref.getEntityId(), ref.getMainHand());
               }
            }
         }
      }
   }

   private boolean isValidTarget(Entity2 entity, World world, Parameter player) {
      if (world.isEmpty()) {
         return false;
      }

      if (Config.isIgnored(entity)) {
         return false;
      }

      if (LinkConfig.SKIP != null && entity.hasFlag(LinkConfig.SKIP)) {
         return false;
      }

      if (player.getEntity().equals(entity.getEntity())) {
         return false;
      }

      if (Client.hub.friends().isFriendEntity(entity) && this.showInvisible.compute()) {
         return false;
      }

      if (!world.getEntities().contains(entity.getEntity())) {
         return false;
      }

      if (entity.isDead()) {
         return false;
      }

      if (!entity.hasFlag(LinkConfig.LIVING)) {
         return false;
      }

      if (this.showPlayers.compute() && entity.isInvisible()) {
         return false;
      }

      if (entity.hasFlag(LinkConfig.PLAYER)) {
         if (!this.enabled.compute()) {
            return false;
         }

         if (this.itemRange.compute().doubleValue() != 0.0D && player.getDistanceTo(entity) > this.itemRange.compute()) {
            return false;
         }
      }

      if (RenderHelper.isMob(entity)) {
         if (!this.showMobs.compute()) {
            return false;
         }

         if (this.mobRange.compute().doubleValue() != 0.0D && player.getDistanceTo(entity) > this.mobRange.compute()) {
            return false;
         }
      }

      if (!RenderHelper.isItem(entity)) {
         return true;
      }

      if (!this.showItemNames.compute()) {
         return false;
      }

      if (this.playerRange.compute().doubleValue() != 0.0D && player.getDistanceTo(entity) > this.playerRange.compute()) {
         return false;
      }

      return true;
   }

   public EntityOverlay() {
      super(ModuleInfo.text(615), Color.green.getRGB(), Category.VISUAL, ModuleInfo.text(616));
      this.equalPrefix = Config.colorCode + stringSite18(618, 305903493441209L);
      this.lowerPrefix = Config.colorCode + stringSite19(619, 305903493441209L);
      this.higherPrefix = Config.colorCode + stringSite20(620, 305903493441209L);
      this.defaultColor = new Color(20, 20, 20, 128);
      this.highlightColor = new Color(115, 0, 4, 128);
      this.showPlayers = BooleanSetting.createLabeled(this, stringSite21(621, 305903493441209L), false, stringSite22(622, 305903493441209L));
      this.scaleWithDistance = BooleanSetting.createLabeled(this, stringSite23(623, 305903493441209L), true, stringSite24(624, 305903493441209L));
      this.showInvisible = BooleanSetting.createLabeled(this, stringSite25(625, 305903493441209L), true, stringSite26(626, 305903493441209L));
      this.enabled = BooleanSetting.create(this, stringSite27(627, 305903493441209L), true);
      this.showBoxes = BooleanSetting.create(this, stringSite28(628, 305903493441209L), false);
      this.showHurt = BooleanSetting.create(this, stringSite29(629, 305903493441209L), false);
      this.showHealth = BooleanSetting.create(this, stringSite30(630, 305903493441209L), false);
      this.showPotions = BooleanSetting.create(this, stringSite31(631, 305903493441209L), false);
      this.itemRange = NumberSetting.createWithText(this, stringSite32(632, 305903493441209L), stringSite33(633, 305903493441209L), stringSite34(634, 305903493441209L), 0.0D, 0.0D, 250.0D, 1.0D, stringSite35(635, 305903493441209L));
      this.showNameTags = BooleanSetting.createLabeled(this, stringSite36(636, 305903493441209L), false, stringSite37(637, 305903493441209L) + Config.colorCode + stringSite38(638, 305903493441209L) + this.sectionPrefix + stringSite39(639, 305903493441209L) + Config.colorCode + stringSite40(640, 305903493441209L) + this.sectionPrefix + stringSite41(641, 305903493441209L) + Config.colorCode + stringSite42(642, 305903493441209L) + this.sectionPrefix + stringSite43(643, 305903493441209L));
      this.showDistance = BooleanSetting.createLabeled(this, stringSite44(644, 305903493441209L), false, stringSite45(645, 305903493441209L));
      this.showMobs = BooleanSetting.create(this, stringSite46(646, 305903493441209L), false);
      this.showMobNameTags = BooleanSetting.create(this, stringSite47(647, 305903493441209L), false);
      this.showMobArmor = BooleanSetting.create(this, stringSite48(648, 305903493441209L), false);
      this.showMobPotions = BooleanSetting.create(this, stringSite49(649, 305903493441209L), false);
      this.mobRange = NumberSetting.createWithText(this, stringSite50(650, 305903493441209L), stringSite51(651, 305903493441209L), stringSite52(652, 305903493441209L), 0.0D, 0.0D, 250.0D, 1.0D, stringSite53(653, 305903493441209L));
      this.showItemNames = BooleanSetting.create(this, stringSite54(654, 305903493441209L), false);
      this.showItems = BooleanSetting.create(this, stringSite55(655, 305903493441209L), false);
      this.showDroppedItems = BooleanSetting.create(this, stringSite56(656, 305903493441209L), false);
      this.showArmor = BooleanSetting.create(this, stringSite57(657, 305903493441209L), false);
      this.playerRange = NumberSetting.createWithText(this, stringSite58(658, 305903493441209L), stringSite59(659, 305903493441209L), stringSite60(660, 305903493441209L), 0.0D, 0.0D, 250.0D, 1.0D, stringSite61(661, 305903493441209L));
      this.labelScale = NumberSetting.createWithStep(this, stringSite62(662, 305903493441209L), stringSite63(663, 305903493441209L), "", 0.1D, 1.0D, 1.5D, 0.1D);
      this.opacity = NumberSetting.createBasic(this, stringSite64(664, 305903493441209L), stringSite65(665, 305903493441209L), "", 0.0D, 1.0D, 1.0D);
      this.formatter = new DoubleFormatter(1);
      this.effectTypes = new Format[]{Format.forCode0(), Format.forCode34(), Format.forCode16(), Format.forCode20(), Format.forCode32(), Format.forCode2(), Format.forCode48(), Format.forCode50(), Format.forCode49(), Format.forCode35(), Format.forCode51(), Format.forCode7(), Format.forCode19()};
      this.bestEntries = new HashMap<>();
      this.enabled.setDependents(this.showBoxes, this.showHurt, this.showPotions, this.itemRange, this.showHealth, this.showNameTags);
      this.showMobs.setDependents(this.showMobNameTags, this.showMobArmor, this.showMobPotions, this.mobRange);
      this.showItemNames.setDependents(this.showItems, this.showDroppedItems, this.showArmor, this.playerRange);
      this.showNameTags.setDependents(new ConfigNode[]{this.showDistance});
      this.registerAll(this.showPlayers, this.scaleWithDistance, this.labelScale, this.showInvisible, this.enabled, this.showBoxes, this.showHurt, this.showPotions, this.itemRange, this.showHealth, this.showNameTags, this.showDistance, this.showMobs, this.showMobNameTags, this.showMobArmor, this.showMobPotions, this.mobRange, this.showItemNames, this.showItems, this.showDroppedItems, this.showArmor, this.playerRange);
   }

   private double computeEnchantBonus(ReflectiveHandle stack) {
      if (!stack.isPresent() || !stack.getFlags().hasFlag(LinkConfig.RATED)) {
         return 0.0D;
      }

      Rating rating = new Rating(stack.getFlags());
      return rating.size() + (100 - rating.size()) * Program.bindAttribute(Format.forCode0().getCode(), stack) * 0.0075D;
   }

   private static Field findFieldDeep(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      }

      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findFieldDeep(interfaces[i], name, fieldType);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   private static Field resolveField(long key) {
      int slot = decryptSlot(key);
      Object cached = lookupCache[slot];
      if (cached instanceof String) {
         String descriptor = nameCache[slot];
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = descriptor.indexOf(8, ownerEnd);
         String fieldName = descriptor.substring(ownerEnd, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               lookupCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findFieldDeep(interfaces[i], fieldName, fieldType);
                  if (inherited != null) {
                     lookupCache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(257694367396924L);
            }
         }
      }

      return (Field) cached;
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerMethod().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   private String comparePrefix(Parameter player, Creature creature) {
      String prefix = this.equalPrefix;
      EntityRef target = new EntityRef(creature.getEntity());
      if (!player.isInWorld() || !target.isInWorld()) {
         return prefix;
      }

      ReflectiveHandle best = this.bestEntries.getOrDefault(target.getEntityId(), null);
      float targetScore = 0.0F;
      if (best != null && best.isPresent()) {
         targetScore += this.computeScore(best);
         if (target.hasSlot(Attribute.mainHand())) {
            IndexedEntry effect = target.getSlot(Attribute.mainHand());
            if (effect.indexF() > 0) {
               targetScore = (float) (targetScore * (1.375D * effect.indexH()));
            }
         }
      }

      for (Object slot : target.getInventory().getSlots()) {
         targetScore = (float) (targetScore + this.computeEnchantBonus(new ReflectiveHandle(slot)));
      }

      float playerScore = this.maxItemScore(player);
      if (this.showDistance.compute() && player.hasSlot(Attribute.mainHand())) {
         IndexedEntry effect = player.getSlot(Attribute.mainHand());
         if (effect.indexF() > 0) {
            playerScore = (float) (playerScore * (1.375D * effect.indexH()));
         }
      }

      for (Object slot : player.getInventory().getSlots()) {
         playerScore = (float) (playerScore + this.computeEnchantBonus(new ReflectiveHandle(slot)));
      }

      if (playerScore > targetScore) {
         prefix = this.higherPrefix;
      } else if (playerScore < targetScore) {
         prefix = this.lowerPrefix;
      }

      return prefix;
   }

   @Override
   public void renderWorld(Render3DEvent event) {
      if (this.showNameTags.compute() && (this.lastWorld == null || StateFacade.world().getEntries() != this.lastWorld)) {
         this.bestEntries.clear();
         this.lastWorld = StateFacade.world().getEntries();
      }

      Parameter player = StateFacade.player();
      ParticleHost world = StateFacade.world();
      double cameraX = StateFacade.camera().getCameraX();
      double cameraY = StateFacade.camera().getCameraY();
      double cameraZ = StateFacade.camera().getCameraZ();
      double playerX = player.getPrevX() + (player.getX() - player.getPrevX()) * event.getTicks() - cameraX;
      double playerY = player.getPrevY() + (player.getY() - player.getPrevY()) * event.getTicks() - cameraY;
      double playerZ = player.getPrevZ() + (player.getZ() - player.getPrevZ()) * event.getTicks() - cameraZ;
      List list = new ArrayList<>();

      for (Object entityObject : world.getEntities()) {
         Entity2 entity = new Entity2(entityObject);
         if (this.isValidTarget(entity, world, player)) {
            list.add(entity);
         }
      }

      Collections.sort(list, new ScoreComparator(this, player));

      for (Entity2 entity : (List<Entity2>) list) {
         if (!entity.hasFlag(LinkConfig.LIVING) || Config.isIgnored(entity)) {
            continue;
         }

         GL11.glPushMatrix();
         Creature creature = new Creature(entity);
         double x = creature.getPrevX() + (creature.getX() - creature.getPrevX()) * event.getTicks() - cameraX;
         double y = creature.getPrevY() + (creature.getY() - creature.getPrevY()) * event.getTicks() - cameraY;
         double z = creature.getPrevZ() + (creature.getZ() - creature.getPrevZ()) * event.getTicks() - cameraZ;
         double distance = RenderHelper.distance(x, y, z, playerX, playerY, playerZ);

         try {
            if (entity.hasFlag(LinkConfig.PLAYER) && this.enabled.compute()) {
               this.renderEntity(player, creature, x, y, z, this.showBoxes.compute().booleanValue(), this.showHurt.compute().booleanValue(), this.showHealth.compute().booleanValue(), this.showNameTags.compute().booleanValue(), this.showPotions.compute().booleanValue(), distance, event.getMatrixStack());
            } else if (RenderHelper.isMob(entity) && this.showMobs.compute()) {
               this.renderEntity(player, creature, x, y, z, this.showMobNameTags.compute().booleanValue(), this.showMobArmor.compute().booleanValue(), false, false, this.showMobPotions.compute().booleanValue(), distance, event.getMatrixStack());
            } else if (RenderHelper.isItem(entity) && this.showItemNames.compute()) {
               this.renderEntity(player, creature, x, y, z, this.showItems.compute().booleanValue(), this.showDroppedItems.compute().booleanValue(), false, false, this.showArmor.compute().booleanValue(), distance, event.getMatrixStack());
            }
         } catch (Exception e) {
            Client.logError(e);
         }

         GL11.glPopMatrix();
      }
   }

   private static Method findDeclaredMethod(Class type, String name, Class returnType, int count, Class[] params) {
      for (Method method : type.getDeclaredMethods()) {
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

   private float maxItemScore(Parameter player) {
      float best = 0.0F;

      for (int slot = 0; slot < 45; slot++) {
         if (player.getContainer().get(slot).isPresent()) {
            float score = this.computeScore(player.getContainer().get(slot).getStack());
            if (score > best) {
               best = score;
            }
         }
      }

      return best;
   }

   private String indexToText(int value) {
      String[] thousands = new String[]{"", stringSite66(683, 305903493441209L), stringSite67(684, 305903493441209L), stringSite68(685, 305903493441209L)};
      String[] hundreds = new String[]{"", stringSite69(686, 305903493441209L), stringSite70(687, 305903493441209L), stringSite71(688, 305903493441209L), stringSite72(689, 305903493441209L), stringSite73(690, 305903493441209L), stringSite74(691, 305903493441209L), stringSite75(692, 305903493441209L), stringSite76(693, 305903493441209L), stringSite77(694, 305903493441209L)};
      String[] tens = new String[]{"", stringSite78(695, 305903493441209L), stringSite79(696, 305903493441209L), stringSite80(697, 305903493441209L), stringSite81(698, 305903493441209L), stringSite82(699, 305903493441209L), stringSite83(700, 305903493441209L), stringSite84(701, 305903493441209L), stringSite85(702, 305903493441209L), stringSite86(703, 305903493441209L)};
      String[] units = new String[]{"", stringSite87(704, 305903493441209L), stringSite88(705, 305903493441209L), stringSite89(706, 305903493441209L), stringSite90(707, 305903493441209L), stringSite91(708, 305903493441209L), stringSite92(709, 305903493441209L), stringSite93(710, 305903493441209L), stringSite94(711, 305903493441209L), stringSite95(712, 305903493441209L)};
      String thousandsPart = thousands[value / 1000];
      String hundredsPart = hundreds[value % 1000 / 100];
      String tensPart = tens[value % 100 / 10];
      String unitsPart = units[value % 10];
      return thousandsPart + hundredsPart + tensPart + unitsPart;
   }

   // Decodes the cached descriptor of a slot in place, keyed by bit fields of the given key.
   private static int decryptSlot(long key) {
      int slot = (int) (key >>> 46);
      if (nameCache[slot] != null) {
         return slot;
      }

      Object cached = lookupCache[slot];
      if (!(cached instanceof String)) {
         return slot;
      }

      int shift;
      switch ((int) (key >>> 42 & 63L)) {
      case 0:
         shift = 40;
         break;
      case 1:
         shift = 59;
         break;
      case 2:
         shift = 30;
         break;
      case 3:
         shift = 45;
         break;
      case 4:
         shift = 7;
         break;
      case 5:
         shift = 46;
         break;
      case 6:
         shift = 63;
         break;
      case 7:
         shift = 33;
         break;
      case 8:
         shift = 51;
         break;
      case 9:
         shift = 37;
         break;
      case 10:
         shift = 5;
         break;
      case 11:
         shift = 10;
         break;
      case 12:
         shift = 35;
         break;
      case 13:
         shift = 38;
         break;
      case 14:
         shift = 34;
         break;
      case 15:
         shift = 43;
         break;
      case 16:
         shift = 47;
         break;
      case 17:
         shift = 24;
         break;
      case 18:
         shift = 61;
         break;
      case 19:
         shift = 9;
         break;
      case 20:
         shift = 49;
         break;
      case 21:
         shift = 32;
         break;
      case 22:
         shift = 53;
         break;
      case 23:
         shift = 17;
         break;
      case 24:
         shift = 56;
         break;
      case 25:
         shift = 62;
         break;
      case 26:
         shift = 12;
         break;
      case 27:
         shift = 23;
         break;
      case 28:
         shift = 39;
         break;
      case 29:
         shift = 52;
         break;
      case 30:
         shift = 27;
         break;
      case 31:
         shift = 2;
         break;
      case 32:
         shift = 18;
         break;
      case 33:
         shift = 22;
         break;
      case 34:
         shift = 8;
         break;
      case 35:
         shift = 57;
         break;
      case 36:
         shift = 26;
         break;
      case 37:
         shift = 25;
         break;
      case 38:
         shift = 31;
         break;
      case 39:
         shift = 54;
         break;
      case 40:
         shift = 19;
         break;
      case 41:
         shift = 29;
         break;
      case 42:
         shift = 6;
         break;
      case 43:
         shift = 20;
         break;
      case 44:
         shift = 4;
         break;
      case 45:
         shift = 21;
         break;
      case 46:
         shift = 58;
         break;
      case 47:
         shift = 55;
         break;
      case 48:
         shift = 14;
         break;
      case 49:
         shift = 0;
         break;
      case 50:
         shift = 3;
         break;
      case 51:
         shift = 13;
         break;
      case 52:
         shift = 36;
         break;
      case 53:
         shift = 48;
         break;
      case 54:
         shift = 1;
         break;
      case 55:
         shift = 28;
         break;
      case 56:
         shift = 50;
         break;
      case 57:
         shift = 11;
         break;
      case 58:
         shift = 44;
         break;
      case 59:
         shift = 16;
         break;
      case 60:
         shift = 41;
         break;
      case 61:
         shift = 60;
         break;
      case 62:
         shift = 42;
         break;
      default:
         shift = 15;
         break;
      }

      int[] mask = new int[6];

      for (int i = 0; i < 6; i++) {
         int value = (int) (key >>> 7 * (5 - i) & 127L) - shift;
         if (value < 0) {
            value += 128;
         }

         mask[i] = value;
      }

      char[] chars = ((String) cached).toCharArray();

      for (int i = 0; i < chars.length; i++) {
         int value = mask[i % mask.length];
         if (value == 0) {
            break;
         }

         chars[i] ^= value;
      }

      nameCache[slot] = new String(chars);
      return slot;
   }

   @Override
   public void onEntityCheck(EntityRenderEvent event) {
      if (StateFacade.world().isEmpty()) {
         return;
      }

      Parameter player = StateFacade.player();
      Entity2 entity = event.getEntity();
      if (Config.isIgnoredId(entity.getEntityId())) {
         event.setCancelled(true);
      }

      if (!this.isValidTarget(entity, StateFacade.world(), player)) {
         return;
      }

      event.setCancelled(true);
   }

   private static Method findMethodDeep(Class type, String name, Class returnType, int count, Class[] params) {
      Method method = findDeclaredMethod(type, name, returnType, count, params);
      if (method != null) {
         return method;
      }

      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method inherited = findMethodDeep(interfaces[i], name, returnType, count, params);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   public void drawItemRow(EntityRef ref, double alpha, DrawContext context) {
      StateFacade.gameRenderer().prepare(1.0D);
      double scale = 1.1D;
      double inverse = 1.0D / scale;
      GL11.glPushMatrix();
      if (VersionInfo.getProtocol() >= 35) {
         GL11.glRotatef(-StateFacade.camera().getYaw() + 180.0F, 0.0F, 1.0F, 0.0F);
         GL11.glRotatef(StateFacade.camera().getPitch(), -1.0F, 0.0F, 0.0F);
      }

      GL11.glScaled(scale, scale, scale);
      int x = -5;
      int y = -26;
      Object[] slots = ref.getInventory().getSlots();

      for (Object slot : slots) {
         if (slot != null) {
            x -= 10;
         }
      }

      GlState.pushState();
      if (!ref.getMainHand().isNull()) {
         x += 5;
         if (!ref.getMainHand().getFlags().isNull()) {
            SpriteCache.drawEntitySpriteScaled(ref.getMainHand(), x, y, 16, 16, (float) alpha);
            this.drawPotions(ref.getMainHand(), x, y, alpha);
         }
      }

      x += 5;

      for (int i = slots.length - 1; i > -1; i--) {
         ReflectiveHandle stack = new ReflectiveHandle(slots[i]);
         if (stack.isNull()) {
            continue;
         }

         x += 15;
         SpriteCache.drawEntitySpriteScaled(ReflectiveHandle.wrap(stack.getFlags()), x, y, 16, 16, (float) alpha);
         this.drawPotions(stack, x, y, alpha);
      }

      GL11.glScaled(inverse, inverse, inverse);
      RenderUtil.end();
      StateFacade.gameRenderer().restore(1.0D);
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = bootstrapHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the kind of member to link.
   private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != '\u00fa' && kind != '\u00de' && kind != '\u00c5' && kind != 'g') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'i') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'Q') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00fa') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00de') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00c5') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static Class resolveClass(long key) {
      int slot = decryptSlot(key);
      Object cached = lookupCache[slot];
      Class type;

      try {
         if (cached instanceof String) {
            type = Class.forName(nameCache[slot]);
            lookupCache[slot] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class) cached;
      return type;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String stringSite0(int id, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapMethod() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EntityOverlay.class, "", bootstrapType()), null);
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

   private static String stringSite1(int id, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite3(int id, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite4(int id, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite5(int id, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite6(int id, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite7(int id, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite8(int id, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite9(int id, long key) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite10(int id, long key) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite11(int id, long key) {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite12(int id, long key) {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite13(int id, long key) {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite14(int id, long key) {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite15(int id, long key) {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite16(int id, long key) {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite17(int id, long key) {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite18(int id, long key) {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite19(int id, long key) {
      Linkage linked = Linkage.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage.keep(20, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(20, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite20(int id, long key) {
      Linkage linked = Linkage.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage.keep(21, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(21, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite21(int id, long key) {
      Linkage linked = Linkage.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage.keep(22, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(22, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite22(int id, long key) {
      Linkage linked = Linkage.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage.keep(23, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(23, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite23(int id, long key) {
      Linkage linked = Linkage.cells.get(24);
      if (linked == null) {
         try {
            linked = Linkage.keep(24, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(24, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite24(int id, long key) {
      Linkage linked = Linkage.cells.get(25);
      if (linked == null) {
         try {
            linked = Linkage.keep(25, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(25, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite25(int id, long key) {
      Linkage linked = Linkage.cells.get(26);
      if (linked == null) {
         try {
            linked = Linkage.keep(26, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(26, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite26(int id, long key) {
      Linkage linked = Linkage.cells.get(27);
      if (linked == null) {
         try {
            linked = Linkage.keep(27, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(27, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite27(int id, long key) {
      Linkage linked = Linkage.cells.get(28);
      if (linked == null) {
         try {
            linked = Linkage.keep(28, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(28, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite28(int id, long key) {
      Linkage linked = Linkage.cells.get(29);
      if (linked == null) {
         try {
            linked = Linkage.keep(29, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(29, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite29(int id, long key) {
      Linkage linked = Linkage.cells.get(30);
      if (linked == null) {
         try {
            linked = Linkage.keep(30, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(30, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite30(int id, long key) {
      Linkage linked = Linkage.cells.get(31);
      if (linked == null) {
         try {
            linked = Linkage.keep(31, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(31, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite31(int id, long key) {
      Linkage linked = Linkage.cells.get(32);
      if (linked == null) {
         try {
            linked = Linkage.keep(32, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(32, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite32(int id, long key) {
      Linkage linked = Linkage.cells.get(33);
      if (linked == null) {
         try {
            linked = Linkage.keep(33, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(33, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite33(int id, long key) {
      Linkage linked = Linkage.cells.get(34);
      if (linked == null) {
         try {
            linked = Linkage.keep(34, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(34, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite34(int id, long key) {
      Linkage linked = Linkage.cells.get(35);
      if (linked == null) {
         try {
            linked = Linkage.keep(35, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(35, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite35(int id, long key) {
      Linkage linked = Linkage.cells.get(36);
      if (linked == null) {
         try {
            linked = Linkage.keep(36, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(36, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite36(int id, long key) {
      Linkage linked = Linkage.cells.get(37);
      if (linked == null) {
         try {
            linked = Linkage.keep(37, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(37, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite37(int id, long key) {
      Linkage linked = Linkage.cells.get(38);
      if (linked == null) {
         try {
            linked = Linkage.keep(38, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(38, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite38(int id, long key) {
      Linkage linked = Linkage.cells.get(39);
      if (linked == null) {
         try {
            linked = Linkage.keep(39, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(39, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite39(int id, long key) {
      Linkage linked = Linkage.cells.get(40);
      if (linked == null) {
         try {
            linked = Linkage.keep(40, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(40, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite40(int id, long key) {
      Linkage linked = Linkage.cells.get(41);
      if (linked == null) {
         try {
            linked = Linkage.keep(41, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(41, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite41(int id, long key) {
      Linkage linked = Linkage.cells.get(42);
      if (linked == null) {
         try {
            linked = Linkage.keep(42, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(42, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite42(int id, long key) {
      Linkage linked = Linkage.cells.get(43);
      if (linked == null) {
         try {
            linked = Linkage.keep(43, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(43, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite43(int id, long key) {
      Linkage linked = Linkage.cells.get(44);
      if (linked == null) {
         try {
            linked = Linkage.keep(44, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(44, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite44(int id, long key) {
      Linkage linked = Linkage.cells.get(45);
      if (linked == null) {
         try {
            linked = Linkage.keep(45, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(45, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite45(int id, long key) {
      Linkage linked = Linkage.cells.get(46);
      if (linked == null) {
         try {
            linked = Linkage.keep(46, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(46, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite46(int id, long key) {
      Linkage linked = Linkage.cells.get(47);
      if (linked == null) {
         try {
            linked = Linkage.keep(47, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(47, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite47(int id, long key) {
      Linkage linked = Linkage.cells.get(48);
      if (linked == null) {
         try {
            linked = Linkage.keep(48, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(48, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite48(int id, long key) {
      Linkage linked = Linkage.cells.get(49);
      if (linked == null) {
         try {
            linked = Linkage.keep(49, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(49, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite49(int id, long key) {
      Linkage linked = Linkage.cells.get(50);
      if (linked == null) {
         try {
            linked = Linkage.keep(50, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(50, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite50(int id, long key) {
      Linkage linked = Linkage.cells.get(51);
      if (linked == null) {
         try {
            linked = Linkage.keep(51, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(51, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite51(int id, long key) {
      Linkage linked = Linkage.cells.get(52);
      if (linked == null) {
         try {
            linked = Linkage.keep(52, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(52, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite52(int id, long key) {
      Linkage linked = Linkage.cells.get(53);
      if (linked == null) {
         try {
            linked = Linkage.keep(53, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(53, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite53(int id, long key) {
      Linkage linked = Linkage.cells.get(54);
      if (linked == null) {
         try {
            linked = Linkage.keep(54, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(54, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite54(int id, long key) {
      Linkage linked = Linkage.cells.get(55);
      if (linked == null) {
         try {
            linked = Linkage.keep(55, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(55, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite55(int id, long key) {
      Linkage linked = Linkage.cells.get(56);
      if (linked == null) {
         try {
            linked = Linkage.keep(56, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(56, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite56(int id, long key) {
      Linkage linked = Linkage.cells.get(57);
      if (linked == null) {
         try {
            linked = Linkage.keep(57, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(57, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite57(int id, long key) {
      Linkage linked = Linkage.cells.get(58);
      if (linked == null) {
         try {
            linked = Linkage.keep(58, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(58, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite58(int id, long key) {
      Linkage linked = Linkage.cells.get(59);
      if (linked == null) {
         try {
            linked = Linkage.keep(59, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(59, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite59(int id, long key) {
      Linkage linked = Linkage.cells.get(60);
      if (linked == null) {
         try {
            linked = Linkage.keep(60, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(60, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite60(int id, long key) {
      Linkage linked = Linkage.cells.get(61);
      if (linked == null) {
         try {
            linked = Linkage.keep(61, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(61, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite61(int id, long key) {
      Linkage linked = Linkage.cells.get(62);
      if (linked == null) {
         try {
            linked = Linkage.keep(62, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(62, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite62(int id, long key) {
      Linkage linked = Linkage.cells.get(63);
      if (linked == null) {
         try {
            linked = Linkage.keep(63, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(63, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite63(int id, long key) {
      Linkage linked = Linkage.cells.get(64);
      if (linked == null) {
         try {
            linked = Linkage.keep(64, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(64, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite64(int id, long key) {
      Linkage linked = Linkage.cells.get(65);
      if (linked == null) {
         try {
            linked = Linkage.keep(65, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(65, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite65(int id, long key) {
      Linkage linked = Linkage.cells.get(66);
      if (linked == null) {
         try {
            linked = Linkage.keep(66, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(66, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle invokerMethod() {
      Linkage linked = Linkage.cells.get(67);
      if (linked == null) {
         try {
            linked = Linkage.keep(67, MethodHandles.lookup().findStatic(EntityOverlay.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(67, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(67, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType invokerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String stringSite66(int id, long key) {
      Linkage linked = Linkage.cells.get(68);
      if (linked == null) {
         try {
            linked = Linkage.keep(68, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(68, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite67(int id, long key) {
      Linkage linked = Linkage.cells.get(69);
      if (linked == null) {
         try {
            linked = Linkage.keep(69, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(69, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite68(int id, long key) {
      Linkage linked = Linkage.cells.get(70);
      if (linked == null) {
         try {
            linked = Linkage.keep(70, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(70, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite69(int id, long key) {
      Linkage linked = Linkage.cells.get(71);
      if (linked == null) {
         try {
            linked = Linkage.keep(71, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(71, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite70(int id, long key) {
      Linkage linked = Linkage.cells.get(72);
      if (linked == null) {
         try {
            linked = Linkage.keep(72, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(72, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite71(int id, long key) {
      Linkage linked = Linkage.cells.get(73);
      if (linked == null) {
         try {
            linked = Linkage.keep(73, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(73, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite72(int id, long key) {
      Linkage linked = Linkage.cells.get(74);
      if (linked == null) {
         try {
            linked = Linkage.keep(74, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(74, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite73(int id, long key) {
      Linkage linked = Linkage.cells.get(75);
      if (linked == null) {
         try {
            linked = Linkage.keep(75, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(75, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite74(int id, long key) {
      Linkage linked = Linkage.cells.get(76);
      if (linked == null) {
         try {
            linked = Linkage.keep(76, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(76, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite75(int id, long key) {
      Linkage linked = Linkage.cells.get(77);
      if (linked == null) {
         try {
            linked = Linkage.keep(77, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(77, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite76(int id, long key) {
      Linkage linked = Linkage.cells.get(78);
      if (linked == null) {
         try {
            linked = Linkage.keep(78, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(78, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite77(int id, long key) {
      Linkage linked = Linkage.cells.get(79);
      if (linked == null) {
         try {
            linked = Linkage.keep(79, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(79, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite78(int id, long key) {
      Linkage linked = Linkage.cells.get(80);
      if (linked == null) {
         try {
            linked = Linkage.keep(80, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(80, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite79(int id, long key) {
      Linkage linked = Linkage.cells.get(81);
      if (linked == null) {
         try {
            linked = Linkage.keep(81, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(81, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite80(int id, long key) {
      Linkage linked = Linkage.cells.get(82);
      if (linked == null) {
         try {
            linked = Linkage.keep(82, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(82, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite81(int id, long key) {
      Linkage linked = Linkage.cells.get(83);
      if (linked == null) {
         try {
            linked = Linkage.keep(83, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(83, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite82(int id, long key) {
      Linkage linked = Linkage.cells.get(84);
      if (linked == null) {
         try {
            linked = Linkage.keep(84, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(84, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite83(int id, long key) {
      Linkage linked = Linkage.cells.get(85);
      if (linked == null) {
         try {
            linked = Linkage.keep(85, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(85, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite84(int id, long key) {
      Linkage linked = Linkage.cells.get(86);
      if (linked == null) {
         try {
            linked = Linkage.keep(86, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(86, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite85(int id, long key) {
      Linkage linked = Linkage.cells.get(87);
      if (linked == null) {
         try {
            linked = Linkage.keep(87, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(87, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite86(int id, long key) {
      Linkage linked = Linkage.cells.get(88);
      if (linked == null) {
         try {
            linked = Linkage.keep(88, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(88, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite87(int id, long key) {
      Linkage linked = Linkage.cells.get(89);
      if (linked == null) {
         try {
            linked = Linkage.keep(89, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(89, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite88(int id, long key) {
      Linkage linked = Linkage.cells.get(90);
      if (linked == null) {
         try {
            linked = Linkage.keep(90, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(90, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite89(int id, long key) {
      Linkage linked = Linkage.cells.get(91);
      if (linked == null) {
         try {
            linked = Linkage.keep(91, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(91, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite90(int id, long key) {
      Linkage linked = Linkage.cells.get(92);
      if (linked == null) {
         try {
            linked = Linkage.keep(92, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(92, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite91(int id, long key) {
      Linkage linked = Linkage.cells.get(93);
      if (linked == null) {
         try {
            linked = Linkage.keep(93, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(93, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite92(int id, long key) {
      Linkage linked = Linkage.cells.get(94);
      if (linked == null) {
         try {
            linked = Linkage.keep(94, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(94, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite93(int id, long key) {
      Linkage linked = Linkage.cells.get(95);
      if (linked == null) {
         try {
            linked = Linkage.keep(95, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(95, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite94(int id, long key) {
      Linkage linked = Linkage.cells.get(96);
      if (linked == null) {
         try {
            linked = Linkage.keep(96, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(96, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite95(int id, long key) {
      Linkage linked = Linkage.cells.get(97);
      if (linked == null) {
         try {
            linked = Linkage.keep(97, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(97, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and method handles, one cell per use site.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(98);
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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

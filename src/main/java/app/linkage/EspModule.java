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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EspModule extends ModuleFrame {
   private static final String[] nameCache = new String[ 5];
   public final NumberSetting maxDistance;
   private static final Object[] valueCache = new Object[5];
   private static EspModule instance;
   public final AnimatedValue shapeSquare;
   public final AnimatedValue colorModeFixed;
   public final AnimatedValue colorModeEnemy;
   public final AnimatedValue colorModeTeam;
   public final AnimatedValue shapeDefault;
   public final NumberSetting boxSize;
   public final AnimatedValue tracerOn;
   public final NumberSetting dotSize;
   public final ModeSetting shapeSelector;
   public final NumberSetting maxCount;
   public final BooleanSetting showOutline;
   public final ModeSetting tracerSelector;
   public final BooleanSetting clampArrows;
   public final ColorOption colorNeutral;
   public final AnimatedValue distanceMode;
   public final ModeSetting colorSelector;
   public final BooleanSetting showHealthBar;
   public final ColorOption colorFriend;
   public final ColorOption colorEnemy;
   public final AnimatedValue tracerOff;
   public final NumberSetting arrowScale;
   public final AnimatedValue modeEsp = new AnimatedValue(siteString0(1235, 337006887925569L));
   public final ModeSetting modeSelector;

   public EspModule() {
      super(Strings.decode(1234), true);
      this.distanceMode = new AnimatedValue(siteString5(1236, 337006887925569L));
      this.modeSelector = ModeSetting.create(this, siteString6(1237, 337006887925569L), this.modeEsp, this.modeEsp, this.distanceMode);
      this.boxSize = NumberSetting.create(this, siteString7(1238, 337006887925569L), siteString8(1239, 337006887925569L), "", 25.0, 110.0, 500.0, siteString9(1240, 337006887925569L));
      this.dotSize = NumberSetting.createWithText(this, siteString10(1241, 337006887925569L), siteString11(1242, 337006887925569L), "", 0.5, 3.0, 10.0, 0.1, siteString12(1243, 337006887925569L));
      this.arrowScale = NumberSetting.createWithText(this, siteString13(1244, 337006887925569L), siteString14(1245, 337006887925569L), "", 0.1, 0.5, 5.0, 0.01, siteString15(1246, 337006887925569L));
      this.maxDistance = NumberSetting.createWithText(this, siteString16(1247, 337006887925569L), siteString17(1248, 337006887925569L), siteString18(1249, 337006887925569L), 0.0, 0.0, 100.0, 5.0, siteString19(1250, 337006887925569L));
      this.maxCount = NumberSetting.createWithText(this, siteString20(1251, 337006887925569L), siteString21(1252, 337006887925569L), "", 0.0, 25.0, 50.0, 1.0, siteString22(1253, 337006887925569L));
      this.colorModeTeam = new AnimatedValue(siteString23(1254, 337006887925569L));
      this.colorModeFixed = new AnimatedValue(siteString24(1255, 337006887925569L));
      this.colorModeEnemy = new AnimatedValue(siteString25(1256, 337006887925569L));
      this.colorSelector = ModeSetting.create(this, siteString26(1257, 337006887925569L), siteString27(1258, 337006887925569L), "", this.colorModeTeam, this.colorModeTeam, this.colorModeFixed, this.colorModeEnemy);
      this.shapeDefault = new AnimatedValue(siteString28(1259, 337006887925569L));
      this.shapeSquare = new AnimatedValue(siteString29(1260, 337006887925569L));
      this.shapeSelector = ModeSetting.create(this, siteString30(1261, 337006887925569L), siteString31(1262, 337006887925569L), "", this.shapeDefault, this.shapeDefault, this.shapeSquare);
      this.tracerOn = new AnimatedValue(siteString32(1263, 337006887925569L));
      this.tracerOff = new AnimatedValue(siteString33(1264, 337006887925569L));
      this.tracerSelector = ModeSetting.create(this, siteString34(1265, 337006887925569L), this.tracerOn, this.tracerOn, this.tracerOff);
      this.colorNeutral = ColorOption.create(this, siteString35(1266, 337006887925569L), Color.WHITE);
      this.colorFriend = ColorOption.create(this, siteString36(1267, 337006887925569L), Color.GREEN);
      this.colorEnemy = ColorOption.create(this, siteString37(1268, 337006887925569L), Color.RED);
      this.showOutline = BooleanSetting.createLabeled(this, siteString38(1269, 337006887925569L), true, siteString39(1270, 337006887925569L));
      this.showHealthBar = BooleanSetting.createLabeled(this, siteString40(1271, 337006887925569L), true, siteString41(1272, 337006887925569L));
      this.clampArrows = BooleanSetting.createLabeled(this, siteString42(1273, 337006887925569L), true, siteString43(1274, 337006887925569L));
      this.setEnabled(false);
      this.setIndicatorActive(true);
      this.modeSelector.addListeners(this.modeEsp, this.boxSize, this.arrowScale, this.colorSelector, this.tracerSelector, this.shapeSelector, this.dotSize, this.showOutline, this.clampArrows);
      this.modeSelector.addListeners(this.distanceMode, this.maxDistance, this.maxCount);
      this.colorSelector.addListeners(this.colorModeFixed, this.colorNeutral);
      this.colorSelector.addListeners(this.colorModeEnemy, this.colorFriend, this.colorEnemy);
      this.getChildren().add(this.modeSelector.getWidget());
      this.getChildren().add(this.colorSelector.getWidget());
      this.getChildren().add(this.colorNeutral.getWidget());
      this.getChildren().add(this.colorFriend.getWidget());
      this.getChildren().add(this.colorEnemy.getWidget());
      this.getChildren().add(this.tracerSelector.getWidget());
      this.getChildren().add(this.shapeSelector.getWidget());
      this.getChildren().add(this.dotSize.getWidget());
      this.getChildren().add(this.boxSize.getWidget());
      this.getChildren().add(this.arrowScale.getWidget());
      this.getChildren().add(this.showHealthBar.getWidget());
      this.getChildren().add(this.maxDistance.getWidget());
      this.getChildren().add(this.maxCount.getWidget());
      this.getChildren().add(this.showOutline.getWidget());
      this.getChildren().add(this.clampArrows.getWidget());
      this.setX(130.0);
      this.resize(20.0);
      this.setPinned(true);
      this.setToggleVisible(false);
      instance = this;
   }

   @Override
   public void updateLayout() {
      super.updateLayout();
      if (this.modeSelector.compute() == this.modeEsp) {
         this.setX(130.0);
      } else {
         this.setX(100.0);
      }

      this.resize(20.0);
   }

   private int[] findBracket(float[] altitudes, float pitch) {
      int i;
      for(i = 0; i < altitudes.length && altitudes[i] <= pitch; ++i) {
      }

      if (i >= altitudes.length) {
         i = altitudes.length - 1;
      }

      return new int[]{i - 1, i};
   }

   private Color interpolateColor(float[] altitudes, Color[] colors, float pitch) {
      if (altitudes != null && colors != null && altitudes.length == colors.length) {
         int[] bracket = this.findBracket(altitudes, pitch);
         float[] subAltitudes = new float[]{altitudes[bracket[0]], altitudes[bracket[1]]};
         Color[] subColors = new Color[]{colors[bracket[0]], colors[bracket[1]]};
         float range = subAltitudes[1] - subAltitudes[0];
         float blendFactor = (pitch - subAltitudes[0]) / range;
         return this.blendColor(subColors[0], subColors[1], 1.0F - blendFactor);
      } else {
         return Color.RED;
      }
   }

   private Color blendColor(Color color1, Color color2, double ratio) {
      float r = (float)ratio;
      float ir = 1.0F - r;
      float[] rgb1 = new float[3];
      float[] rgb2 = new float[3];
      color1.getColorComponents(rgb1);
      color2.getColorComponents(rgb2);
      float red = rgb1[0] * r + rgb2[0] * ir;
      float green = rgb1[1] * r + rgb2[1] * ir;
      float blue = rgb1[2] * r + rgb2[2] * ir;
      if (red < 0.0F) {
         red = 0.0F;
      } else if (red > 255.0F) {
         red = 255.0F;
      }

      if (green < 0.0F) {
         green = 0.0F;
      } else if (green > 255.0F) {
         green = 255.0F;
      }

      if (blue < 0.0F) {
         blue = 0.0F;
      } else if (blue > 255.0F) {
         blue = 255.0F;
      }

      Color color;
      try {
         color = new Color(red, green, blue);
      } catch (IllegalArgumentException e) {
         color = Color.RED;
      }

      return color;
   }

   @Override
   public void draw(boolean parentHover) {
      super.draw(parentHover);
      if (!this.isEnabled() && this.isInWorld()) {
         TextRenderer textRenderer = Client.game.getRenderer().scale(1.0);
         this.resize(Client.game.getEspResolver().zoom.getValue());
         double originX = this.getChildContainer().getOriginX();
         double originY = this.getChildContainer().getOriginY() + (double)(parentHover ? -20 : 0);
         Parameter handle = StateFacade.getCachedHandle();
         RegionHandle view = StateFacade.getTargetView();
         if (!view.isEmpty() && !handle.isDead()) {
            List<Object> rawEntities = view.getVisible();
            boolean circle;
            if (this.modeSelector.compute() == this.modeEsp) {
               circle = GL11.glIsEnabled(3042);
               double baseSize = this.boxSize.compute();
               double half = baseSize / (double)2.0F;
               double cursorSize = this.arrowScale.compute();
               double halfCursor = this.dotSize.compute();
               boolean tracerActive = this.tracerSelector.compute() == this.tracerOn;
               if (this.showHealthBar.compute()) {
                  if (tracerActive) {
                     GlDraw.drawGradientRect(originX, originY, originX + baseSize, originY + baseSize, 2.0, new Color(-2145509859, true), new Color(-1308622848, true));
                  } else {
                     GlDraw.drawCircle(originX, originY, (double)0.0F, baseSize, 0.0, 0.0, 0.0, 0.5);
                  }
               }

               if (this.showOutline.compute()) {
                  GlDraw.drawRect(originX + baseSize / (double)2.0F - (double)0.5F, originY + (double)0.5F, originX + baseSize / (double)2.0F + (double)0.5F, originY + baseSize - (double)0.5F, new Color(-1077360440, true));
                  GlDraw.drawRect(originX + (double)0.5F, originY + baseSize / (double)2.0F - (double)0.5F, originX + baseSize - (double)0.5F, originY + baseSize / (double)2.0F + (double)0.5F, new Color(-1077360440, true));
               }

               for(Object entity : rawEntities) {
                  if (entity != handle.getSelf()) {
                     EntityRef entity1 = new EntityRef(entity);
                     double interpX = handle.getPrevX() + (handle.getX() - handle.getPrevX()) * StateFacade.getHandleView().getPartialTicks();
                     double interpY = handle.getPrevY() + (handle.getY() - handle.getPrevY()) * StateFacade.getHandleView().getPartialTicks();
                     double targetInterpX = entity1.getPrevX() + (entity1.getX() - entity1.getPrevX()) * StateFacade.getHandleView().getPartialTicks();
                     double targetInterpY = entity1.getPrevY() + (entity1.getY() - entity1.getPrevY()) * StateFacade.getHandleView().getPartialTicks();
                     double deltaX = targetInterpX - interpX;
                     double deltaY = targetInterpY - interpY;
                     double drawCenterX = originX + half;
                     double drawCenterY = originY + half;
                     float cosVal = (float)Math.cos((double)handle.getHurtTime() * (Math.PI / 180F));
                     float sinVal = (float)Math.sin((double)handle.getHurtTime() * (Math.PI / 180F));
                     double rotatedDeltaX = -(deltaX * (double)cosVal + deltaY * (double)sinVal) * cursorSize;
                     double rotatedDeltaY = -(deltaY * (double)cosVal - deltaX * (double)sinVal) * cursorSize;
                     double clampedDeltaX;
                     double clampedDeltaY;
                     if (tracerActive) {
                        clampedDeltaX = this.clampArrows.compute() ? MathUtil.clamp(rotatedDeltaX, -half + halfCursor / (double)2.0F, half - halfCursor / (double)2.0F) : rotatedDeltaX;
                        clampedDeltaX += drawCenterX;
                        clampedDeltaY = this.clampArrows.compute() ? MathUtil.clamp(rotatedDeltaY, -half + halfCursor / (double)2.0F, half - halfCursor / (double)2.0F) : rotatedDeltaY;
                        clampedDeltaY += drawCenterY;
                     } else {
                        if (this.clampArrows.compute() && Math.sqrt(rotatedDeltaX * rotatedDeltaX + rotatedDeltaY * rotatedDeltaY) > half) {
                           float clampAngle = (float)Math.atan2(rotatedDeltaY, rotatedDeltaX);
                           rotatedDeltaX = (float)((half - (double)0.5F) * Math.cos((double)clampAngle));
                           rotatedDeltaY = (float)((half - (double)0.5F) * Math.sin((double)clampAngle));
                        }

                        clampedDeltaX = drawCenterX + rotatedDeltaX;
                        clampedDeltaY = drawCenterY + rotatedDeltaY;
                     }

                     Color color = Color.WHITE;
                     if (this.colorSelector.compute() == this.colorModeFixed) {
                        color = this.colorNeutral.getColorValue();
                     } else if (this.colorSelector.compute() == this.colorModeTeam) {
                        Color teamColor = Client.game.getEspResolver().resolveColor(entity1);
                        if (teamColor != null) {
                           color = teamColor;
                        }
                     } else if (this.colorSelector.compute() == this.colorModeEnemy) {
                        Color enemyColor = Client.game.getEspResolver().matchesTarget(entity1) ? this.colorFriend.getColorValue() : this.colorEnemy.getColorValue();
                        color = enemyColor;
                     }

                     if (Client.game.getFriendFilter().isFriend(entity1.getName()) && Client.game.getFriendFilter().friendHighlight.compute()) {
                        color = Client.game.getFriendFilter().friendColor.getColorValue();
                     }

                     if (Client.game.getEnemyFilter().isEnemyName(entity1.getName()) && Client.game.getEnemyFilter().enemyHighlight.compute()) {
                        color = Client.game.getEnemyFilter().enemyColor.getColorValue();
                     }

                     if (this.shapeSelector.compute() == this.shapeSquare) {
                        GlDraw.drawGradientRect(clampedDeltaX - halfCursor / (double)2.0F, clampedDeltaY - halfCursor / (double)2.0F, clampedDeltaX + halfCursor / (double)2.0F, clampedDeltaY + halfCursor / (double)2.0F, 0.5, color, new Color(-16777216, true));
                     } else {
                        double arrowSize = halfCursor / (double)2.0F;
                        GlDraw.drawCircle(clampedDeltaX - arrowSize / (double)2.0F, clampedDeltaY - arrowSize / (double)2.0F, 0.0, arrowSize, (float)color.getRed() / 255.0F, (float)color.getGreen() / 255.0F, (float)color.getBlue() / 255.0F, (float)color.getAlpha() / 255.0F);
                     }
                  }
               }

               if (circle && !GL11.glIsEnabled(3042)) {
                  GL11.glEnable(3042);
               }
            } else {
               List<EntityRef> targetEntities = new ArrayList();
               List<Object> rawCheck = new ArrayList();
               int maxRange = this.maxDistance.compute().intValue();

               for(Object entity : rawEntities) {
                  if (ClassMappings.entityClass.isAssignableFrom(entity.getClass()) && entity != handle.getSelf() && !rawCheck.contains(entity)) {
                     EntityRef espEntity = new EntityRef(entity);
                     if ((maxRange == 0 || handle.getDistanceTo(espEntity) <= (double)maxRange) && !Client.game.getEspResolver().isIgnored(espEntity)) {
                        targetEntities.add(espEntity);
                        rawCheck.add(entity);
                     }
                  }
               }

               if (targetEntities.isEmpty()) {
                  return;
               }

               targetEntities.sort(new PlayerDistanceComparator(this, handle));
               int cutoff = this.maxCount.compute().intValue();
               int lastIdx = 0;
               if (this.maxCount.compute().doubleValue() != (double)0.0F && targetEntities.size() > cutoff) {
                  lastIdx = targetEntities.size() - cutoff;
                  targetEntities = targetEntities.subList(0, cutoff);
               }

               int offset = 0;

               for(EntityRef entity : targetEntities) {
                  int dist = (int)handle.getDistanceTo(entity);
                  String text;
                  if (dist > 100) {
                     text = siteString1(1275, 337006887925569L);
                  } else if (dist > 50) {
                     text = siteString2(1276, 337006887925569L);
                  } else {
                     text = siteString3(1277, 337006887925569L);
                  }

                  String labelText = String.format("", text, dist);
                  if (this.showHealthBar.compute()) {
                     GlDraw.drawRect(originX, originY + (double)offset, originX + this.getBarWidth(), originY + (double)offset + (double)10.0F, new Color(20, 20, 20, 180));
                     GlDraw.drawRect(originX, originY + (double)offset + 9.5, originX + this.getBarWidth(), originY + (double)offset + (double)10.0F, new Color(25, 25, 25, 65));
                  }

                  int nameColor = -1;
                  if (Client.game.getFriendFilter().isFriend(entity)) {
                     nameColor = Client.game.getFriendFilter().friendColor.toRgb();
                  } else {
                     nameColor = Client.game.getEnemyFilter().isEnemy(entity) ? Client.game.getEnemyFilter().enemyColor.toRgb() : -1;
                  }

                  textRenderer.drawTextShadowed(entity.getName(), originX + (double)1.0F, originY + (double)2.0F + (double)offset, nameColor);
                  textRenderer.drawTextShadowed(labelText, originX + this.getBarWidth() - (double)textRenderer.getStringWidth(labelText) - (double)1.0F, originY + (double)2.0F + (double)offset, -1);
                  offset += 10;
               }

               if (lastIdx > 0) {
                  if (this.showHealthBar.compute()) {
                     GlDraw.drawRect(originX, originY + (double)offset, originX + this.getBarWidth(), originY + (double)offset + (double)10.0F, new Color(20, 20, 20, 180));
                     GlDraw.drawRect(originX, originY + (double)offset + 9.5, originX + this.getBarWidth(), originY + (double)offset + (double)10.0F, new Color(25, 25, 25, 65));
                  }

                  textRenderer.drawTextShadowed(lastIdx + siteString4(1278, 337006887925569L), originX + (double)1.0F, originY + (double)2.0F + (double)offset, -1);
               }
            }

         }
      }
   }

   public static EspModule getInstance() {
      return instance;
   }
   private static Class resolveClass(long id) {
      int index = decryptName(id);
      Object cached = valueCache[index];

      try {
         if (cached instanceof String) {
            cached = Class.forName(nameCache[index]);
            valueCache[index] = cached;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }
   private static void initTables() {
      valueCache[0] = "";
      valueCache[1] = Integer.TYPE;
      nameCache[1] = "java/lang/Integer";
      valueCache[2] = "";
      valueCache[3] = "";
      valueCache[4] = "";
   }

   static {
      initTables();
   }
   private static Field findField(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findField(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }
   private static Method findDeclaredMethod(
           Class c, String name, Class returnType, int numParams, Class[] paramTypes
   ) {
      for(Method m : c.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getReturnType() == returnType) {
            Class[] pa = m.getParameterTypes();
            if (pa.length == numParams) {
               boolean flag = true;

               for(int i = 0; i < numParams; ++i) {
                  if (pa[i] != paramTypes[i]) {
                     flag = false;
                     break;
                  }
               }

               if (flag) {
                  return m;
               }
            }
         }
      }

      return null;
   }

   // The first character of the id selects a field accessor or a virtual, static or special method lookup.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String id, MethodType type, long key) {
      char opcode = id.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (opcode == 'h' || opcode == 225 || opcode == 202 || opcode == 251) {
            field = resolveField(key);
            Class cls = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (opcode == 'h') {
               handle = lookup.findGetter(cls, name, fieldType);
            } else if (opcode == 225) {
               handle = lookup.findSetter(cls, name, fieldType);
            } else if (opcode == 202) {
               handle = lookup.findStaticGetter(cls, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(cls, name, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class cls = method.getDeclaringClass();
            String name = method.getName();
            MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (opcode == 'X') {
               handle = lookup.findVirtual(cls, name, mType);
            } else if (opcode == 164) {
               handle = lookup.findStatic(cls, name, mType);
            } else {
               handle = lookup.findSpecial(cls, name, mType, cls);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception ex) {
         StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName());
         sb.append(" : ");
         sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         sb.append(" : ");
         sb.append(ex.toString());
         throw new RuntimeException(sb.toString());
      }
   }
   // Decodes the table entry selected by the key into nameCache and returns its index.
   private static int decryptName(long key) {
      int index = (int)(key >>> 46);
      if (nameCache[index] != null) {
         return index;
      } else {
         Object cached = valueCache[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int shift = 0;
            switch((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 38;
                  break;
               case 1:
                  shift = 2;
                  break;
               case 2:
                  shift = 5;
                  break;
               case 3:
                  shift = 0;
                  break;
               case 4:
                  shift = 52;
                  break;
               case 5:
                  shift = 37;
                  break;
               case 6:
                  shift = 51;
                  break;
               case 7:
                  shift = 21;
                  break;
               case 8:
                  shift = 27;
                  break;
               case 9:
                  shift = 14;
                  break;
               case 10:
                  shift = 28;
                  break;
               case 11:
                  shift = 44;
                  break;
               case 12:
                  shift = 8;
                  break;
               case 13:
                  shift = 22;
                  break;
               case 14:
                  shift = 25;
                  break;
               case 15:
                  shift = 12;
                  break;
               case 16:
                  shift = 60;
                  break;
               case 17:
                  shift = 62;
                  break;
               case 18:
                  shift = 11;
                  break;
               case 19:
                  shift = 35;
                  break;
               case 20:
                  shift = 41;
                  break;
               case 21:
                  shift = 46;
                  break;
               case 22:
                  shift = 18;
                  break;
               case 23:
                  shift = 31;
                  break;
               case 24:
                  shift = 13;
                  break;
               case 25:
                  shift = 34;
                  break;
               case 26:
                  shift = 16;
                  break;
               case 27:
                  shift = 61;
                  break;
               case 28:
                  shift = 45;
                  break;
               case 29:
                  shift = 9;
                  break;
               case 30:
                  shift = 3;
                  break;
               case 31:
                  shift = 54;
                  break;
               case 32:
                  shift = 56;
                  break;
               case 33:
                  shift = 24;
                  break;
               case 34:
                  shift = 39;
                  break;
               case 35:
                  shift = 7;
                  break;
               case 36:
                  shift = 63;
                  break;
               case 37:
                  shift = 57;
                  break;
               case 38:
                  shift = 59;
                  break;
               case 39:
                  shift = 10;
                  break;
               case 40:
                  shift = 4;
                  break;
               case 41:
                  shift = 30;
                  break;
               case 42:
                  shift = 50;
                  break;
               case 43:
                  shift = 1;
                  break;
               case 44:
                  shift = 29;
                  break;
               case 45:
                  shift = 33;
                  break;
               case 46:
                  shift = 19;
                  break;
               case 47:
                  shift = 23;
                  break;
               case 48:
                  shift = 48;
                  break;
               case 49:
                  shift = 17;
                  break;
               case 50:
                  shift = 58;
                  break;
               case 51:
                  shift = 40;
                  break;
               case 52:
                  shift = 49;
                  break;
               case 53:
                  shift = 55;
                  break;
               case 54:
                  shift = 15;
                  break;
               case 55:
                  shift = 53;
                  break;
               case 56:
                  shift = 42;
                  break;
               case 57:
                  shift = 26;
                  break;
               case 58:
                  shift = 47;
                  break;
               case 59:
                  shift = 6;
                  break;
               case 60:
                  shift = 32;
                  break;
               case 61:
                  shift = 36;
                  break;
               case 62:
                  shift = 43;
                  break;
               default:
                  shift = 20;
            }

            int offset = shift;
            int[] mask = new int[6];

            for(int i = 0; i < 6; ++i) {
               int xor = (int)(key >>> 7 * (5 - i) & 127L);
               int res = xor - offset;
               if (res < 0) {
                  res += 128;
               }

               mask[i] = res;
            }

            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int k = mask[i % mask.length];
               if (k == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ k);
            }

            nameCache[index] = new String(chars);
            return index;
         }
      }
   }

   private static Object invokeHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String id, MethodType type, Object[] tail) {
      try {
         MethodHandle res = resolveHandle(lookup, callsite, id, type, (Long)tail[tail.length - 1]);
         callsite.setTarget(MethodHandles.explicitCastArguments(res, type));
         return res.asSpreader(Object[].class, tail.length).invoke(tail);
      } catch (Throwable thrown) {
         throw throwAny(thrown);
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String id, MethodType type) {
      MutableCallSite callsite = new MutableCallSite(type);

      try {
         MethodHandle handle = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callsite, id, type);
         callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return callsite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + id + " : " + type.toString(), e);
      }
   }

   private static Method resolveMethod(long id) {
      int index = decryptName(id);
      Object cached = valueCache[index];
      if (cached instanceof String) {
         String spec = nameCache[index];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         sep = sep + 1;
         int nameEnd = spec.indexOf(8, sep);
         String name = spec.substring(sep, nameEnd);
         int typeCount = -1;
         int pos = nameEnd;

         do {
            ++typeCount;
            ++pos;
            pos = spec.indexOf(8, pos);
         } while(pos > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int start = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               valueCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(266206077163972L);
               break;
            }
         }

         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     valueCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(266206077163972L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while(i < paramCount) {
            message.append(paramTypes[i].getName());
            if (++i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }
   private static IllegalArgumentException wrapException(IllegalArgumentException e) {
      return e;
   }
   private static Method findMethod(
           Class type,
           String name,
           Class returnType,
           int numParams,
           Class[] paramTypes
   ) {
      Method method = findDeclaredMethod(type, name, returnType, numParams, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethod(interfaces[i], name, returnType, numParams, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for(Field f : type.getDeclaredFields()) {
         if (f.getName().equals(name) && f.getType() == fieldType) {
            return f;
         }
      }

      return null;
   }

   private static Field resolveField(long id) {
      int index = decryptName(id);
      Object cached = valueCache[index];
      if (cached instanceof String) {
         String spec = nameCache[index];
         int sep = spec.indexOf(8);
         String ownerId = spec.substring(0, sep);
         Class owner = resolveClass(Long.parseLong(ownerId, 36));
         sep = sep + 1;
         int nameEnd = spec.indexOf(8, sep);
         String name = spec.substring(sep, nameEnd);
         Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               valueCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field found = findField(interfaces[i], name, fieldType);
                  if (found != null) {
                     valueCache[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(266206077163972L);
            }
         }
      } else {
         return (Field)cached;
      }
   }
   private static <T extends Throwable> RuntimeException throwAny(Throwable throwable) throws T {
      throw (T)throwable;
   }

   private static String siteString0(int index, long id) {
       CallLinkage linked = CallLinkage.cells.get(0);
       if (linked == null) {
           try {
               linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
           } catch (LinkageError error) {
               linked = CallLinkage.keep(0, null, error);
           }
       }
       try {
           return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
       } catch (Throwable thrown) {
           throw CallLinkage.pass(thrown);
       }
   }
   private static String siteString1(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(3, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString2(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(4, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString3(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(5, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString4(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(6, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString5(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(7, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString6(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(8, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString7(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(9, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString8(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(10);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(10, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString9(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(11);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(11, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString10(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(12);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(12, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString11(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(13);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(13, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString12(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(14);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(14, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString13(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(15);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(15, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString14(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(16);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(16, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString15(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(17);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(17, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString16(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(18);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(18, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString17(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(19);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(19, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString18(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(20);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(20, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString19(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(21);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(21, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString20(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(22);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(22, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString21(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(23);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(23, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString22(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(24);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(24, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString23(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(25);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(25, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString24(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(26);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(26, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString25(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(27);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(27, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString26(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(28);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(28, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString27(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(29);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(29, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(29, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString28(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(30);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(30, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(30, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString29(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(31);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(31, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(31, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString30(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(32);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(32, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(32, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString31(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(33);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(33, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(33, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString32(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(34);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(34, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(34, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString33(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(35);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(35, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(35, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString34(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(36);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(36, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(36, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString35(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(37);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(37, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(37, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString36(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(38);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(38, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(38, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString37(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(39);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(39, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(39, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString38(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(40);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(40, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(40, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString39(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(41);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(41, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(41, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString40(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(42);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(42, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(42, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString41(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(43);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(43, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(43, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString42(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(44);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(44, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(44, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }
   private static String siteString43(int index, long id) {
      CallLinkage linked = CallLinkage.cells.get(45);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(45, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(45, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
  }

   private static MethodHandle bootstrapHandle0() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(EspModule.class, "", bootstrapType0()), null);
          } catch (ReflectiveOperationException error) {
              linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
          } catch (LinkageError error) {
              linked = CallLinkage.keep(1, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

   private static MethodType bootstrapType0() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

   private static MethodType bootstrapType1() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
  }

   private static MethodHandle bootstrapHandle1() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(EspModule.class, "", bootstrapType2()), null);
          } catch (ReflectiveOperationException error) {
              linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
          } catch (LinkageError error) {
              linked = CallLinkage.keep(2, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

   private static MethodType bootstrapType2() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
  }
   // Lazily linked call sites and handles, cached once per cell together with any linkage error.
   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(46);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int id, Object value, LinkageError error) {
         cells.compareAndSet(id, null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(id);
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
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            result.initCause(error.getCause() == null ? error : error.getCause());
            return (LinkageError)result;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

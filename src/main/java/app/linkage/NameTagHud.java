/*
 * Draws the enabled modules as a stacked column of text rows at the widget's position, with an
 * optional title, an optional custom text line, optional outlined boxes and a fade animation for
 * rows that appear or disappear. Each render or update pass collects the enabled modules with a
 * nonzero status and hands them to updateFadeStates, which compares them with the previous pass.
 * The pass then adds back rows that are still fading out, sorts them and draws them top to bottom.
 * The fadeStates map and the visibleEntities list carry state from one pass to the next, so passes
 * must run in order on one thread. The remaining static helpers resolve text constants, classes,
 * fields and methods from numeric ids on first use and cache the results in static arrays and call
 * sites.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class NameTagHud extends Widget4 {

   /**
    * Supplies the height offset that onRender subtracts from the widget's Y position.
    */
   private ConfigModule settings;
   /**
    * Fade animation state per module. Entries are replaced whenever a module enters or leaves the
    * list and are never removed, so the map grows with every module that has ever been shown.
    */
   private HashMap<Module2, ViewState> fadeStates = new HashMap<>();
   private ModuleSettings moduleSettings = AppContext2.context.getModules().getModule(ModuleSettings.class);
   /**
    * Modules listed in the previous pass; updateFadeStates compares the current pass against this
    * list, so it must be read before the caller overwrites it.
    */
   private List<Module2> visibleEntities = new ArrayList<>();
   /**
    * Paces the fade steps: values only move when at least 10 ms have passed since the last step.
    */
   private Timer timer = new Timer();
   /**
    * Decoded strings, indexed by the slot number carried in the high bits of an id; a null slot
    * has not been decoded yet.
    */
   private static final String[] decodedStrings = new String[5];
   /**
    * Per-slot cache that starts out holding a String or a Class and is overwritten with the
    * resolved Class, Field or Method once a lookup succeeds.
    */
   private static final Object[] decodeCache = new Object[5];

   public NameTagHud(ConfigModule settings) {
      this.settings = settings;
   }

   @Override
   public void onRenderEvent(Event2 event) {
   }

   @Override
   public double getDefaultWidth() {
      // A width of zero leaves the horizontal extent to be taken from the rendered rows, which
      // size themselves from text widths.
      return 0.0;
   }

   /**
    * Static access to the same flag that every text width and draw call in this class receives,
    * for callers outside the instance.
    */
   static boolean isSuppressed(NameTagHud hud) {
      return hud.isDisabledSetting();
   }

   @Override
   public double getDefaultHeight() {
      return 110.0;
   }

   /**
    * True when the hidden setting is off. The flag is passed unchanged to the font renderer's
    * width and draw calls, which decide how it changes measuring and drawing.
    */
   private boolean isDisabledSetting() {
      try {
         return !this.moduleSettings.hidden.get();
      } catch (GameException ex) {
         // wrapException returns its argument unchanged, so each of these catch blocks rethrows
         // the original GameException.
         throw wrapException(ex);
      }
   }

   /**
    * The render path passes true, so the rows start at posY minus the configured height offset.
    */
   @Override
   public void onRender() {
      this.renderNameTags(true);
   }

   /**
    * The update path passes false; startY becomes posY + 4 because subtracting -4.0 adds four.
    */
   @Override
   public void onUpdate6() {
      this.renderNameTags(false);
   }

   /**
    * Builds the row list and draws it in one pass. startY is a running cursor that each drawn
    * element advances by its height, so the title, the custom text and the rows must be drawn in
    * this order.
    */
   private void renderNameTags(boolean updateOffset) {
      float scale = this.moduleSettings.scaleSetting.get().floatValue();
      TextRenderer3 fr = this.createSurface(scale);
      float startY;
      try {
         startY = (float)((double)((float)this.getPosY()) - (updateOffset ? this.settings.getHeightOffset().get() : -4.0));
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      boolean flip;
      try {
         // Right alignment is chosen when posX plus half the widget height reaches half the
         // display height. With a display height of 1080 the threshold is 540, so posX 500 with
         // height 110 gives 555 and flips.
         flip = this.getPosX() + this.getHeight() / 2.0 >= (double)(Game.getDisplay().getHeight() / 2.0F);
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      boolean doPastel = AppContext2.context.getOptions().render.isRainbow();
      // The box width starts at 10 and can only grow, so an empty list still yields a width of 10.
      double maxWidth = 10.0;
      List<Module2> visible = new CopyOnWriteArrayList<>();

      // A module is listed when it is enabled and its status is nonzero. When nearbyOnly is on,
      // modules whose names are in the ignore list are left out as well.
      for (Module2 e : AppContext2.context.getModules().getAll()) {
         try {
            if (!e.isEnabled()) {
               continue;
            }

            if (e.getStatus() == 0) {
               continue;
            }
         } catch (GameException ex) {
            throw wrapException(ex);
         }

         try {
            if (this.moduleSettings.nearbyOnly.get() && this.moduleSettings.ignoreList.contains(e.getName())) {
               continue;
            }
         } catch (GameException ex) {
            throw wrapException(ex);
         }

         visible.add(e);
      }

      // Must run before visibleEntities is replaced, because it compares the new list with the
      // previous one.
      this.updateFadeStates(visible);
      this.visibleEntities.clear();
      this.visibleEntities.addAll(visible);

      // entries that are still fading out stay in the list until their value reaches zero
      for (Module2 e : this.fadeStates.keySet()) {
         // Only states that have not finished animating, are fading out and have a value above
         // zero are added back. Rows that finished fading out are active and are skipped, so they
         // are no longer drawn.
         ViewState state = this.fadeStates.get(e);

         try {
            if (ViewState.readActive(state)) {
               continue;
            }
         } catch (GameException ex) {
            throw wrapException(ex);
         }

         try {
            if (ViewState.readVisible(state)) {
               continue;
            }

            if (!(ViewState.readValue(state) > 0.0F)) {
               continue;
            }
         } catch (GameException ex) {
            throw wrapException(ex);
         }

         try {
            visible.add(e);
         } catch (GameException ex) {
            throw wrapException(ex);
         }
      }

      // Sorting happens after the fading rows are added, so a fading row keeps its sorted place
      // instead of dropping to the end of the list.
      this.sortEntities(visible);
      List<Module2> renderList = new ArrayList<>();

      for (Module2 e : visible) {
         renderList.add(e);
         // Each row needs its text width plus 6 pixels of padding. For example, texts measuring 40
         // and 72 give a maxWidth of 78.
         maxWidth = Math.max(maxWidth, fr.getStringWidthInternal(e.getName() + e.getSuffix(), this.isDisabledSetting()) + 6.0);
      }

      if (this.moduleSettings.showTitle.get()) {
         // The title row needs at least 60 pixels, so a narrow list widens to fit it.
         maxWidth = Math.max(maxWidth, 60.0);
      }

      double basePosX;
      try {
         // When flipped, the column's right edge sits at posX + height; with posX 600, height 110
         // and maxWidth 78, the column starts at 632.
         basePosX = flip ? this.getPosX() + this.getHeight() - maxWidth : this.getPosX();
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      double posX = basePosX;

      try {
         Preferences.platform.refresh();
         if (this.moduleSettings.showTitle.get()) {
            // The first title texture is placed 58 scaled pixels in from the right edge when
            // flipped, otherwise at the column start. The second texture is drawn 40 scaled pixels
            // to its right, and both are 12 scaled pixels square.
            float centerX = (float)(flip ? posX + maxWidth - 58.0F * scale : posX);
            float mouseX = centerX + 40.0F * scale;
            float iconSize = 12.0F * scale;
            TextureDraw.drawTextureSized(palette.getPrimaryColor(), centerX, startY, decodeText0(6662, 297081543797071L), iconSize, iconSize, this.moduleSettings.shadow.get());
            TextureDraw.drawTextureSized(Color.WHITE, mouseX, startY, decodeText1(6663, 297081543797071L), iconSize, iconSize, this.moduleSettings.shadow.get());
            // Moves the cursor below the title so the rows do not overlap it.
            startY += 15.0F * scale;
         }

         if (this.moduleSettings.customTextEnabled.get() && this.moduleSettings.customText.get().length() > 0) {
            // A decoded substring is removed from the custom text before it is measured and drawn.
            String customText = this.moduleSettings.customText.get().replace(decodeText2(6664, 297081543797071L), "");
            // The custom text uses its own bold font at 22 times the scale, so its width is
            // measured with that font and not with the row font.
            TextRenderer3 customFr = AppContext2.context.getFontRenderer().getFont(FontFamily.PROXIMA, (int)(22.0F * scale), true);
            double width = customFr.getStringWidthInternal(customText, this.isDisabledSetting());
            float finalPosX;
            if (flip) {
               // Uses the same alignment rule as the rows: 4 pixels in from the right edge when
               // flipped, 2 pixels in from the left otherwise.
               finalPosX = (float)(this.getPosX() + this.getHeight() - 4.0 - width);
            } else {
               finalPosX = (float)(this.getPosX() + 2.0);
            }

            if (this.moduleSettings.shadow.get()) {
               // The custom color is used only when it is enabled and rainbow rendering is off;
               // otherwise the palette's primary color is used.
               customFr.drawColoredTextFull(
                  customText, (double)finalPosX, (double)startY,
                  this.moduleSettings.useCustomColor.get() && !AppContext2.context.getOptions().render.isRainbow() ? this.moduleSettings.customColor.getColor() : palette.getPrimaryColor(),
                  this.isDisabledSetting()
               );
            } else {
               customFr.drawColoredTextOpt(
                  customText, (double)finalPosX, (double)startY,
                  this.moduleSettings.useCustomColor.get() && !AppContext2.context.getOptions().render.isRainbow() ? this.moduleSettings.customColor.getColor() : palette.getPrimaryColor(),
                  this.isDisabledSetting()
               );
            }

            // Advances the cursor by the value the row font reports for the custom text plus 4
            // scaled pixels.
            startY += fr.getWidthInternal(customText, this.isDisabledSetting()) + 4.0F * scale;
         }

         Color bgColor = palette.getPrimaryColor();
         Color shadowColor = new Color(0, 0, 0, 100);
         boolean drawShadow = this.moduleSettings.outline.get();
         float[] hsbvals = new float[3];
         // In pastel mode each row's color keeps the primary color's saturation and brightness and
         // changes only the hue.
         hsbvals = Color.RGBtoHSB(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), hsbvals);
         float currentHue = hsbvals[0];
         float deltaHue = 0.025F;
         float saturation = hsbvals[1];
         float brightness = hsbvals[2];
         // A value of -1 means no outlined row has been drawn yet; after one is drawn it holds
         // that row's bottom edge.
         int trackingY = -1;

         for (int index = 0; index < renderList.size(); index++) {
            Module2 e = renderList.get(index);
            String name = e.getName();
            String suffix = e.getSuffix();
            String text = name + suffix;
            AlphaColor color = new AlphaColor(this.getEntityColor(e));
            if (doPastel) {
               // Each row steps the hue down by 0.025 and wraps to 1.0 at or below zero. Starting
               // at 0.1, the rows get about 0.075, 0.05, 0.025 and then 1.0.
               currentHue -= deltaHue;
               if (currentHue <= 0.0F) {
                  currentHue = 1.0F;
               }

               hsbvals[0] = currentHue;
               // The last argument is 8 with outlines on and 4 without.
               color = new AlphaColor(ColorUtils.hsbWithAlpha(currentHue, saturation, brightness, drawShadow ? 8 : 4));
            }

            double width = fr.getStringWidthInternal(text, this.isDisabledSetting());
            float x;
            if (flip) {
               x = (float)(this.getPosX() + this.getHeight() - 4.0 - width);
            } else {
               x = (float)(this.getPosX() + 2.0);
            }

            // The row height is measured from a decoded reference string, not from the row's own
            // text, so every row gets the same height.
            double h = fr.getWidthInternal(decodeText3(6665, 297081543797071L), this.isDisabledSetting());
            double boxX;
            try {
               // Together with the flip adjustment below, the box lands just left of the text
               // either way. Non-flipped it starts at x - 1.5; flipped with width 50 it is x +
               // 53.5 - 54 = x - 0.5.
               boxX = (double)x + (flip ? width + 3.5 : -1.5);
            } catch (GameException ex) {
               throw wrapException(ex);
            }

            // The box starts one scaled pixel above the cursor, except for the first row, which is
            // moved back down so it starts exactly at the cursor.
            int boxY = (int)(startY - 1.0F * scale);
            int boxHeight = (int)(h + 2.0);
            if (index == 0) {
               boxY = (int)(boxY + 1.0F * scale);
            }

            // The box is the text width plus 2.5 pixels plus one scaled pixel, and outlined rows
            // get another half scaled pixel.
            double boxWidth = width + 2.5 + 1.0F * scale;
            if (drawShadow) {
               boxWidth += 0.5 * scale;
            }

            if (flip) {
               boxX -= width + 4.0;
            }

            // rows follow directly below the previous outlined row
            if (trackingY != -1) {
               // After an outlined row, the next box starts at that row's bottom edge instead of
               // at the cursor, so the boxes stack with no gaps.
               boxY = trackingY;
            }

            try {
               // Clips drawing to the box plus two scaled pixels. Text that slides outside the box
               // during a fade is cut off, and the clip must be popped before the next row.
               GlDraw.pushScissor(boxX, boxY, boxWidth + 2.0F * scale, boxHeight + 2.0F * scale);
               if (drawShadow) {
                  if (this.fadeStates.containsKey(e)) {
                     ViewState state = this.fadeStates.get(e);
                     if (flip) {
                        // During a fade the outline shrinks with the fade value. With boxWidth 60
                        // and value 0.5, a non-flipped box becomes 30 wide, while a flipped box
                        // keeps its width and moves 30 pixels right, so the clip hides the shifted
                        // part.
                        boxX += boxWidth - boxWidth * ViewState.readValue(state);
                     } else {
                        boxWidth *= (double)ViewState.readValue(state);
                     }
                  }

                  // The box background is black at alpha 100, and a faint grey line one scaled
                  // pixel high runs along its bottom edge.
                  GlShapes.drawRectFloat(boxX, boxY, boxWidth, boxHeight, shadowColor);
                  GlShapes.drawLineFromPoint(boxX, boxY + boxHeight, boxWidth, 1.0F * scale, new Color(30, 30, 30, 40));
                  double del = 0.0;
                  if (flip) {
                     del += boxWidth;
                  }

                  // The accent bar is one scaled pixel wide and sits on the box's left edge, or on
                  // its right edge when flipped.
                  GlShapes.drawRectFloat(boxX + del, boxY, 1.0F * scale, boxHeight, color);
                  trackingY = boxY + boxHeight;
                  // Nudges the text half a scaled pixel so it clears the accent bar.
                  x = (float)((double)x + 0.5 * (double)scale);
               }

               // Rows are 2 pixels taller than the measured height; the cursor advances by this
               // value.
               h += 2.0;
               if (this.fadeStates.containsKey(e)) {
                  ViewState state = this.fadeStates.get(e);
                  if (!state.isActive()) {
                     // While fading, the text slides by the hidden share of its width: width 80 at
                     // value 0.25 moves it 60 pixels left, or right when flipped.
                     double mult = -(width - width * ViewState.readValue(state));
                     if (flip) {
                        mult = -mult;
                     }

                     x = (float)((double)x + mult);
                     // Alpha follows the fade value, so value 0.5 gives alpha 127. The color is
                     // then copied into a new AlphaColor built from its components.
                     color.setAlpha((int)(255.0F * ViewState.readValue(state)));
                     color = new AlphaColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
                     // The row height shrinks only while the value is below one third: h 12 at
                     // value 0.2 gives 7.2, and above one third the height stays at 12.
                     h = Math.min(h, h * (double)ViewState.readValue(state) * 3.0);
                  }
               }

               // Centers the text vertically in the box using the height of a decoded reference
               // string. One scaled pixel is added unless the disabled flag is set, and boxHeight
               // / 2 uses integer division.
               double textStartY = (double)(boxY + boxHeight / 2)
                  - (fr.getWidthInternal(decodeText4(6666, 297081543797071L), this.isDisabledSetting()) + (double)(this.isDisabledSetting() ? 0.0F : 1.0F * scale))
                     / 2.0;
               if (this.moduleSettings.shadow.get()) {
                  // Color(int) ignores the top byte of its argument, so this shadow color is
                  // opaque black.
                  Color color2 = new Color(Integer.MIN_VALUE);
                  if (color.equals(Color.BLACK)) {
                     // Pure black text is swapped for a near-black color, so it no longer equals
                     // Color.BLACK when it is drawn against the black shadow.
                     color = new AlphaColor(1, 1, 1, 255);
                  }

                  // Resets the GL color to opaque white before and after the shadowed draw, so the
                  // tint left behind does not carry over into later drawing.
                  GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                  fr.drawShadowedOptional(text, (double)x, textStartY, color, color2, this.isDisabledSetting());
                  GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
               } else {
                  fr.drawColoredTextOpt(text, (double)x, textStartY, color, this.isDisabledSetting());
               }

               GlDraw.popScissor();
               startY = (float)((double)startY + h);
            } catch (GameException ex) {
               throw wrapException(ex);
            }
         }

         GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
      } catch (GameException ex) {
         throw wrapException(ex);
      }
   }

   /**
    * Marks modules that appeared or disappeared since the last pass and steps their fade values.
    * When fading is disabled it returns at once, and the fadeStates map is left unchanged.
    */
   private void updateFadeStates(List<Module2> visible) {
      try {
         if (!this.moduleSettings.fadeEnabled.get()) {
            return;
         }
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      // The new and removed sets are collected into separate lists before any state is created, so
      // the comparisons against visibleEntities are not affected by entries added meanwhile.
      List<Module2> toAdd = new ArrayList<>();
      List<Module2> toRemove = new ArrayList<>();

      for (Module2 v : visible) {
         try {
            if (!this.visibleEntities.contains(v)) {
               toAdd.add(v);
            }
         } catch (GameException ex) {
            throw wrapException(ex);
         }
      }

      for (Module2 v : this.visibleEntities) {
         try {
            if (!visible.contains(v)) {
               toRemove.add(v);
            }
         } catch (GameException ex) {
            throw wrapException(ex);
         }
      }

      for (Module2 e : toAdd) {
         ViewState fadeState = new ViewState(e);
         fadeState.setVisible(true);
         fadeState.setValue(0.0F);
         // A module that reappears gets a new state starting at 0, so an unfinished fade-out
         // restarts as a fade-in from zero instead of reversing from its current value.
         this.fadeStates.put(e, fadeState);
      }

      for (Module2 e : toRemove) {
         ViewState fadeState = new ViewState(e);
         fadeState.setVisible(false);
         // Removed modules start fading out from fully shown, whatever value they had reached.
         fadeState.setValue(1.0F);
         this.fadeStates.put(e, fadeState);
      }

      try {
         // Steps run at most once per 10 ms, so calling this method more often does not make the
         // fades run faster.
         if (!this.timer.hasElapsed(10L)) {
            return;
         }
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      this.timer.reset();

      for (Module2 e : this.fadeStates.keySet()) {
         ViewState fadeState = this.fadeStates.get(e);

         try {
            // Finished states are skipped; they stay in the map with their value clamped to 1 or
            // 0.
            if (ViewState.readActive(fadeState)) {
               continue;
            }
         } catch (GameException ex) {
            throw wrapException(ex);
         }

         if (ViewState.readVisible(fadeState)) {
            ViewState update = fadeState;

            try {
               // Fading in adds 0.08 per step: 12 steps reach 0.96, and the 13th gives 1.04, which
               // is clamped to 1. That makes a fade last at least about 130 ms.
               ViewState.writeValue(update, (float)((double)ViewState.readValue(update) + 0.08));
               if (ViewState.readValue(fadeState) >= 1.0F) {
                  ViewState.writeValue(fadeState, 1.0F);
                  fadeState.setActive(true);
               }
            } catch (GameException ex) {
               throw wrapException(ex);
            }
         } else {
            ViewState update = fadeState;

            try {
               // Fading out subtracts 0.08 per step and clamps at zero; after that the render pass
               // no longer adds the row back.
               ViewState.writeValue(update, (float)((double)ViewState.readValue(update) - 0.08));
               if (ViewState.readValue(fadeState) <= 0.0F) {
                  ViewState.writeValue(fadeState, 0.0F);
                  fadeState.setActive(true);
               }
            } catch (GameException ex) {
               throw wrapException(ex);
            }
         }
      }
   }

   /**
    * Sorts the list in place by the configured sort mode. The row font is created at scale 1.0 for
    * the priority comparator, so sorting does not depend on the display scale.
    */
   private void sortEntities(List<Module2> entitiesToSort) {
      TextRenderer3 fr = this.createSurface(1.0);
      String sortKey = this.moduleSettings.sortMode.get().getKey();
      int mode = -1;

      try {
         // A string switch: the hash picks a case, and equals against the decoded key confirms the
         // match. Any other key leaves mode at -1.
         switch (sortKey.hashCode()) {
            case -2022496506:
               if (sortKey.equals(decodeText6(6668, 297081543797071L))) {
                  mode = 1;
               }
               break;
            case 803668952:
               if (sortKey.equals(decodeText5(6667, 297081543797071L))) {
                  mode = 0;
               }
               break;
            default:
               break;
         }
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      try {
         // With mode -1 neither case runs, so the list keeps its current order.
         switch (mode) {
            case 0:
               entitiesToSort.sort(new NameComparator2());
               break;
            case 1:
               entitiesToSort.sort(new PriorityComparator(this, fr));
         }
      } catch (GameException ex) {
         throw wrapException(ex);
      }
   }

   /**
    * The default mode uses the palette's primary color and the custom mode uses the accent color.
    * Any other mode reads the module's status as an RGB value, which is never 0 here because
    * modules with status 0 are filtered out.
    */
   private Color getEntityColor(Module2 e) {
      SettingValue colorMode = this.moduleSettings.colorMode.get();

      try {
         if (colorMode.equals(this.moduleSettings.colorModeDefault)) {
            return palette.getPrimaryColor();
         }
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      try {
         if (colorMode.equals(this.moduleSettings.colorModeCustom)) {
            return this.moduleSettings.accentColor.getColor();
         }
      } catch (GameException ex) {
         throw wrapException(ex);
      }

      try {
         return new Color(e.getStatus());
      } catch (GameException ex) {
         throw wrapException(ex);
      }
   }

   @Override
   public void onEnable() {
   }

   @Override
   public void onDisable() {
   }

   /**
    * Returns its argument unchanged, so each `throw wrapException(ex)` rethrows the original
    * exception.
    */
   private static GameException wrapException(GameException cause) {
      return cause;
   }

   static {
      // The slot caches must be filled before any id can be resolved.
      initDecodedStrings();
   }

   /**
    * Resolves a class id: the slot is found from the id, and a String in the cache means the class
    * still has to be loaded by its decoded name. The loaded Class then replaces the String, so
    * later calls return it directly.
    */
   private static Class resolveClass(long encoded) {
      Object placeholder = null;
      int idx = decodeStringIndex(encoded);
      Object cached = decodeCache[idx];

      try {
         if (cached instanceof String) {
            Class cls = Class.forName(decodedStrings[idx]);
            decodeCache[idx] = cls;
            return cls;
         }
      } catch (Exception ex) {
         // Only the text of a loading failure is kept; the original exception is not attached as
         // the cause.
         throw new RuntimeException(ex.toString());
      }

      return (Class)cached;
   }

   /**
    * Slots holding a String are resolved by name when they are first used. Slot 1 already holds
    * int.class, so decodeStringIndex and resolveClass return it as it is.
    */
   private static void initDecodedStrings() {
      decodeCache[0] = "";
      decodeCache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      decodeCache[2] = "";
      decodeCache[3] = "";
      decodeCache[4] = "";
   }

   /**
    * Matches on the exact name and on identity of the field type, so a field declared with a
    * subtype or supertype is not found.
    */
   private static Field findDeclaredField(Class cls, String name, Class type) {
      for (Field f : cls.getDeclaredFields()) {
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }

      return null;
   }

   /**
    * Searches the class's own fields first, then each interface depth first, returning the first
    * match. Superclasses are not searched here; resolveField walks those.
    */
   private static Field findFieldInHierarchy(Class cls, String name, Class type) {
      Field f = findDeclaredField(cls, name, type);
      if (f != null) {
         return f;
      } else {
         Class[] ifaces = cls.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
               Field fx = findFieldInHierarchy(ifaces[i], name, type);
               if (fx != null) {
                  return fx;
               }
            }
         }

         return null;
      }
   }

   /**
    * Requires the exact name, return type and parameter count, and the same parameter class at
    * every position. The labelled continue moves on to the next candidate at the first mismatched
    * parameter.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
      candidates:
      for (Method m : cls.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getReturnType() == retType) {
            Class[] mpTypes = m.getParameterTypes();
            if (mpTypes.length == paramCount) {
               for (int i = 0; i < paramCount; i++) {
                  if (mpTypes[i] != paramTypes[i]) {
                     continue candidates;
                  }
               }

               return m;
            }
         }
      }

      return null;
   }

   /**
    * Checks the start type's own methods, then recurses into its interfaces in declaration order
    * and returns the first match found.
    */
   private static Method findMethodWithInterfaces(Class start, String name, Class retType, int paramCount, Class[] paramTypes) {
      Method m = findDeclaredMethod(start, name, retType, paramCount, paramTypes);
      if (m != null) {
         return m;
      } else {
         Class[] ifaces = start.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
               Method mx = findMethodWithInterfaces(ifaces[i], name, retType, paramCount, paramTypes);
               if (mx != null) {
                  return mx;
               }
            }
         }

         return null;
      }
   }

   /**
    * A field id decodes to three parts separated by char 8: a base-36 class id, the field name and
    * a base-36 type id. The cache slot holds the Field once it has been found.
    */
   private static Field resolveField(long encoded) {
      int idx = decodeStringIndex(encoded);
      Object cached = decodeCache[idx];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String decoded = decodedStrings[idx];
         int spos = decoded.indexOf(8);
         long encClass = Long.parseLong(decoded.substring(0, spos), 36);
         Class clazz = resolveClass(encClass);
         spos++;
         int epos = decoded.indexOf(8, spos);
         String name = decoded.substring(spos, epos);
         epos++;
         long encType = Long.parseLong(decoded.substring(epos), 36);
         Class type = resolveClass(encType);
         Class current = clazz;

         // Walks up from the named class, checking its own fields and then its interfaces at each
         // level. It gives up with a RuntimeException once java.lang.Object has been searched.
         while (true) {
            Field f = findDeclaredField(current, name, type);
            if (f != null) {
               decodeCache[idx] = f;
               return f;
            }

            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  Field ff = findFieldInHierarchy(ifaces[i], name, type);
                  if (ff != null) {
                     decodeCache[idx] = ff;
                     return ff;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ");
               sb.append(clazz.getName());
               sb.append(' ');
               sb.append(type.getName());
               sb.append(' ');
               sb.append(name);
               throw new RuntimeException(sb.toString());
            }

            if ((current = current.getSuperclass()) == null) {
               // When there is no superclass, as for an interface, the walk continues from the
               // class resolved from a fixed id.
               current = resolveClass(279052874042142L);
            }
         }
      }
   }

   /**
    * A method id decodes to a class id, a name and a run of base-36 type ids, each followed by
    * char 8; the last type id is the return type. The declared methods of each class up the
    * superclass chain are searched first, then the interfaces at each level.
    */
   private static Method resolveMethod(long encoded) {
      int idx = decodeStringIndex(encoded);
      Object cached = decodeCache[idx];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String decoded = decodedStrings[idx];
         int spos = decoded.indexOf(8);
         long encClass = Long.parseLong(decoded.substring(0, spos), 36);
         Class clazz = resolveClass(encClass);
         spos++;
         int epos = decoded.indexOf(8, spos);
         String name = decoded.substring(spos, epos);
         spos = epos + 1;
         int count = -1;

         // count the type ids after the name; the last one is the return type
         do {
            count++;
            epos++;
         } while ((epos = decoded.indexOf(8, epos)) > -1);

         Class[] paramTypes = new Class[count - 1];
         Class retType = null;
         epos = spos;

         for (int ix = 0; ix < count; ix++) {
            spos = decoded.indexOf(8, epos);
            String temp = decoded.substring(epos, spos);
            Class decode = resolveClass(Long.parseLong(temp, 36));
            epos = spos + 1;
            if (ix < paramTypes.length) {
               paramTypes[ix] = decode;
            }

            // retType is overwritten on every pass, so after the loop it holds the last id, the
            // return type.
            retType = decode;
         }

         Class current = clazz;

         while (true) {
            Method m = findDeclaredMethod(current, name, retType, paramTypes.length, paramTypes);
            if (m != null) {
               decodeCache[idx] = m;
               return m;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(279052874042142L);
               break;
            }
         }

         current = clazz;

         // The second walk searches only interfaces, level by level up the superclass chain, and
         // throws with the full searched signature once java.lang.Object has been reached.
         while (true) {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for (int ix = 0; ix < ifaces.length; ix++) {
                  Method mx = findMethodWithInterfaces(ifaces[ix], name, retType, paramTypes.length, paramTypes);
                  if (mx != null) {
                     decodeCache[idx] = mx;
                     return mx;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ");
               sb.append(clazz.getName());
               sb.append(' ');
               sb.append(retType.getName());
               sb.append(' ');
               sb.append(name);
               sb.append('(');

               for (int i = 0; i < paramTypes.length; i++) {
                  sb.append(paramTypes[i].getName());
                  if (i + 1 < paramTypes.length) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(279052874042142L);
            }
         }
      }
   }

   /**
    * The first character of defStr picks the kind of handle: 231, 250, 240 and 80 give instance
    * and static field getters and setters, 170 a virtual call, 163 a static call, and any other
    * value a special call. The field or method is resolved from the id argument.
    */
   private static MethodHandle bootstrapMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String defStr, MethodType type, long encoded) {
      char op = defStr.charAt(0);
      Object placeholder = null;
      Field field = null;
      Method method = null;

      MethodHandle h;
      try {
         if (op == 231 || op == 250 || op == 240 || op == 80) {
            field = resolveField(encoded);
            Class clazz = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (op == 231) {
               h = lookup.findGetter(clazz, name, fieldType);
            } else if (op == 250) {
               h = lookup.findSetter(clazz, name, fieldType);
            } else if (op == 240) {
               h = lookup.findStaticGetter(clazz, name, fieldType);
            } else {
               h = lookup.findStaticSetter(clazz, name, fieldType);
            }
         } else {
            method = resolveMethod(encoded);
            Class clazz = method.getDeclaringClass();
            String name = method.getName();
            MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 170) {
               h = lookup.findVirtual(clazz, name, mtype);
            } else if (op == 163) {
               h = lookup.findStatic(clazz, name, mtype);
            } else {
               h = lookup.findSpecial(clazz, name, mtype, clazz);
            }
         }

         // Call sites pass the id as a trailing long. That argument is dropped here so the target
         // handle receives only its real arguments.
         return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ");
         // The failure message names the field or method that was resolved before the failure, or
         // " null " when resolution itself failed.
         sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         sb.append(" : ");
         sb.append(ex.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Runs on the first call through a call site. It builds the real handle from the trailing id
    * and relinks the site to it, so later calls skip resolution, then invokes the handle with the
    * collected arguments.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String defStr, MethodType type, Object[] args) {
      try {
         MethodHandle h = bootstrapMethodHandle(lookup, callSite, defStr, type, ((Long)args[args.length - 1]).longValue());
         // explicitCastArguments adapts the handle to the call site's exact type, which setTarget
         // requires.
         callSite.setTarget(MethodHandles.explicitCastArguments(h, type));
         return h.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Creates a mutable call site whose first target collects every argument into an Object[] and
    * forwards it, with the lookup, the site, defStr and the type bound in front, to the handle
    * from getBootstrap1.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String defStr, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);
      MethodHandle h;
      try {
         h = MethodHandles.insertArguments(getBootstrap1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, defStr, type);
         h = MethodHandles.explicitCastArguments(h, type);
         callSite.setTarget(h);
         return callSite;
      } catch (Exception ex) {
         StringBuilder sb = new StringBuilder();
         sb.append("").append(" : ").append(defStr).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), ex);
      }
   }

   /**
    * Throws any Throwable without declaring it: T is inferred as an unchecked type at the call
    * site, and the cast is erased at runtime.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * The slot index is the id shifted right by 46 bits. A slot that is already decoded, or whose
    * cache entry is not a String, is returned without any decoding.
    */
   private static int decodeStringIndex(long encoded) {
      int idx = (int)(encoded >>> 46);
      if (decodedStrings[idx] != null) {
         return idx;
      } else {
         Object cached = decodeCache[idx];
         if (!(cached instanceof String)) {
            return idx;
         } else {
            byte key = 0;
            // Bits 42 to 47 of the id select a key value from a fixed table; any selector not
            // listed falls to the default.
            switch ((int)(encoded >>> 42 & 63L)) {
               case 0:
                  key = 62;
                  break;
               case 1:
                  key = 6;
                  break;
               case 2:
                  key = 22;
                  break;
               case 3:
                  key = 10;
                  break;
               case 4:
                  key = 39;
                  break;
               case 5:
                  key = 58;
                  break;
               case 6:
                  key = 18;
                  break;
               case 7:
                  key = 59;
                  break;
               case 8:
                  key = 23;
                  break;
               case 9:
                  key = 4;
                  break;
               case 10:
                  key = 17;
                  break;
               case 11:
                  key = 49;
                  break;
               case 12:
                  key = 15;
                  break;
               case 13:
                  key = 5;
                  break;
               case 14:
                  key = 25;
                  break;
               case 15:
                  key = 19;
                  break;
               case 16:
                  key = 28;
                  break;
               case 17:
                  key = 33;
                  break;
               case 18:
                  key = 12;
                  break;
               case 19:
                  key = 44;
                  break;
               case 20:
                  key = 60;
                  break;
               case 21:
                  key = 41;
                  break;
               case 22:
                  key = 40;
                  break;
               case 23:
                  key = 51;
                  break;
               case 24:
                  key = 37;
                  break;
               case 25:
                  key = 50;
                  break;
               case 26:
                  key = 34;
                  break;
               case 27:
                  key = 14;
                  break;
               case 28:
                  key = 48;
                  break;
               case 29:
                  key = 38;
                  break;
               case 30:
                  key = 54;
                  break;
               case 31:
                  key = 16;
                  break;
               case 32:
                  key = 27;
                  break;
               case 33:
                  key = 46;
                  break;
               case 34:
                  key = 63;
                  break;
               case 35:
                  key = 26;
                  break;
               case 36:
                  key = 42;
                  break;
               case 37:
                  key = 8;
                  break;
               case 38:
                  key = 30;
                  break;
               case 39:
                  key = 55;
                  break;
               case 40:
                  key = 2;
                  break;
               case 41:
                  key = 7;
                  break;
               case 42:
                  key = 57;
                  break;
               case 43:
                  key = 21;
                  break;
               case 44:
                  key = 31;
                  break;
               case 45:
                  key = 0;
                  break;
               case 46:
                  key = 32;
                  break;
               case 47:
                  key = 47;
                  break;
               case 48:
                  key = 43;
                  break;
               case 49:
                  key = 45;
                  break;
               case 50:
                  key = 11;
                  break;
               case 51:
                  key = 61;
                  break;
               case 52:
                  key = 56;
                  break;
               case 53:
                  key = 29;
                  break;
               case 54:
                  key = 53;
                  break;
               case 55:
                  key = 1;
                  break;
               case 56:
                  key = 9;
                  break;
               case 57:
                  key = 3;
                  break;
               case 58:
                  key = 35;
                  break;
               case 59:
                  key = 13;
                  break;
               case 60:
                  key = 36;
                  break;
               case 61:
                  key = 52;
                  break;
               case 62:
                  key = 20;
                  break;
               default:
                  key = 24;
            }

            // six 7-bit key values taken from the low bits of the id
            int[] keyBytes = new int[6];

            // Each of the low six 7-bit groups of the id, minus the key and taken modulo 128,
            // gives one value; the first value comes from the highest group.
            for (int i = 0; i < 6; i++) {
               int shift = 7 * (6 - 1 - i);
               int v = (int)((encoded >>> shift & 127L) - key);
               if (v < 0) {
                  v += 128;
               }

               keyBytes[i] = v;
            }

            char[] chars = ((String)cached).toCharArray();

            // The values are XORed over the characters cyclically. Decoding stops at the first
            // value of zero, and the characters after it keep their stored values.
            for (int ix = 0; ix < chars.length; ix++) {
               int k = keyBytes[ix % keyBytes.length];
               if (k == 0) {
                  break;
               }

               chars[ix] = (char)(chars[ix] ^ k);
            }

            // Storing the decoded string makes later calls for this slot return at the first
            // check.
            decodedStrings[idx] = new String(chars);
            return idx;
         }
      }
   }

   /**
    * Lazily links a call site of type (int, long) -> String in cell 0 and calls it. A linkage
    * failure is stored in the cell, so every later call throws the same error again.
    */
   private static String decodeText0(int index, long key) {
      CallSiteCell holder = CallSiteCell.cells.get(0);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(0, CallSiteCell.site(getBootstrap0(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call to match the site's type exactly; CallSiteCell.site checks
         // this when the site is created.
         return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Looks up the static handle that creates the text call sites and caches it in cell 1.
    * Reflective failures are turned into the matching LinkageError before they are stored.
    */
   private static MethodHandle getBootstrap0() {
      CallSiteCell holder = CallSiteCell.cells.get(1);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(NameTagHud.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            holder = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)holder.get();
   }

   /**
    * The type every text call site's creator must have: a lookup, a name and a method type,
    * returning a CallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The type every text call site exposes: an int and a long in, a String out.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decodeText0, but uses its own cell 2 and so its own call site.
    */
   private static String decodeText1(int index, long key) {
      CallSiteCell holder = CallSiteCell.cells.get(2);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(2, CallSiteCell.site(getBootstrap0(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 3.
    */
   private static String decodeText2(int index, long key) {
      CallSiteCell holder = CallSiteCell.cells.get(3);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(3, CallSiteCell.site(getBootstrap0(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 4.
    */
   private static String decodeText3(int index, long key) {
      CallSiteCell holder = CallSiteCell.cells.get(4);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(4, CallSiteCell.site(getBootstrap0(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 5.
    */
   private static String decodeText4(int index, long key) {
      CallSiteCell holder = CallSiteCell.cells.get(5);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(5, CallSiteCell.site(getBootstrap0(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Looks up a static handle with the shape of bootstrapInvoke and caches it in cell 6 for
    * bootstrapCallSite.
    */
   private static MethodHandle getBootstrap1() {
      CallSiteCell holder = CallSiteCell.cells.get(6);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(6, MethodHandles.lookup().findStatic(NameTagHud.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            holder = CallSiteCell.keep(6, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(6, null, error);
         }
      }

      return (MethodHandle)holder.get();
   }

   /**
    * The forwarding target's type: a lookup, a mutable call site, a String, a method type and an
    * argument array, returning Object.
    */
   private static MethodType invokeType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same pattern as the other text helpers, using cell 7.
    */
   private static String decodeText5(int index, long key) {
      CallSiteCell holder = CallSiteCell.cells.get(7);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(7, CallSiteCell.site(getBootstrap0(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 8.
    */
   private static String decodeText6(int index, long key) {
      CallSiteCell holder = CallSiteCell.cells.get(8);
      if (holder == null) {
         try {
            holder = CallSiteCell.keep(8, CallSiteCell.site(getBootstrap0(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            holder = CallSiteCell.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it. The nine cells are shared
    * across threads through an atomic array.
    */
   private static final class CallSiteCell {
      static final AtomicReferenceArray<NameTagHud.CallSiteCell> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static NameTagHud.CallSiteCell keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps only the first value stored, so when threads race, every thread
         // gets back the same cell.
         cells.compareAndSet(index, null, new NameTagHud.CallSiteCell(value, error));
         return cells.get(index);
      }

      /**
       * A stored error is thrown again on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the creator with args and requires a CallSite whose target type equals args[2], the
       * requested method type. Errors pass through unchanged, and any other throwable is wrapped
       * in a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return site;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a creator that takes at least two parameters and a Lookup first. Its result is
       * passed through an identity handle for the class in args[2], which checks the result's
       * type.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the LinkageError a failed link would raise. A LinkageError
       * cause is returned directly; otherwise the checks below run in order, so a later match
       * replaces an earlier one.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
               error = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(ex.getMessage());
            }

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow in the outer class, so callers can write `throw pass(t)`
       * for any Throwable.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}

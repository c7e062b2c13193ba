/*
 * Static helpers that draw 2D shapes, text, item models and a 3D cylinder with immediate-mode GL11
 * calls. Most shape methods follow one sequence: reset and configure a dedicated batch object,
 * call saveState, emit a bounding quad through the shared quadBatch in the caller's color, reset
 * the colour to white, call restoreState, then call that batch's draw. saveState and restoreState
 * keep the prior GL flags in static fields, so each pair must close before another opens. A second
 * saveState inside an open pair would overwrite the saved flags. Line, triangle and quad helpers
 * instead save and restore blend and texture flags in locals.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

import static org.lwjgl.opengl.GL11.*;

public class Draw {

   /**
    * Only drawRoundOutline uses this, and it draws nothing while isEnabled() is false.
    */
   private static RectBatch rectBatch;

   /**
    * Written by saveState and read by restoreState; not valid outside such a pair.
    */
   private static boolean cullWasEnabled;

   private static RingBatch ringBatch;

   private static CircleBatch circleBatch;

   public static HudBatch hudBatch;

   /**
    * Set to true in the static initializer and exposed through getShadows/isShadowsOff; no drawing
    * method here reads it.
    */
   private static boolean shadows;

   private static ShadowBatch shadowBatch;

   /**
    * Holds the four border strips of drawBorderedRect, 16 vertices in one begin/end.
    */
   private static Batch thickLineBatch;

   private static ArcBatch arcBatch;

   private static BorderBatch borderBatch;

   /**
    * Shared by every quad-emitting method, each of which calls begin, adds exactly four vertices,
    * then calls end. It is created here, before the static block that configures it.
    */
   private static Batch quadBatch = new Batch();

   private static RingBatchAlt ringBatchAlt;

   private static boolean textureWasEnabled;

   private static boolean blendWasEnabled;

   private static CircleGlowBatch circleGlowBatch;

   private static RoundRectBatch roundRectBatch;

   /**
    * Records three capability flags, turns each into the state the shape code needs, and pushes
    * the matrix. Blending is turned on only if it was off, so restoreState knows to turn it off
    * again.
    */
   private static void saveState() {
      final boolean cullEnabled = glIsEnabled(2884);
      cullWasEnabled = cullEnabled;
      final boolean blendEnabled = glIsEnabled(3042);
      blendWasEnabled = blendEnabled;
      final boolean textureEnabled = glIsEnabled(3553);
      textureWasEnabled = textureEnabled;
      // Disabling culling keeps faces from being dropped whatever the order of the vertices.
      if(cullEnabled) {
         GlStateHelper.disableCull();
      }

      if(!blendWasEnabled) {
         GlStateHelper.enableBlend();
      }

      if(textureWasEnabled) {
         GlStateHelper.disableTexture();
      }

      GL11.glBlendFunc(770, 771);
      // Paired with the glPopMatrix at the start of restoreState.
      GL11.glPushMatrix();
   }

   /**
    * Undoes saveState in reverse order: the matrix is popped first, then each flag is put back
    * only if saveState changed it.
    */
   private static void restoreState() {
      glPopMatrix();
      if(textureWasEnabled) {
         GlStateHelper.enableTexture();
      }

      if(!blendWasEnabled) {
         GlStateHelper.disableBlend();
      }

      if(cullWasEnabled) {
         GlStateHelper.enableCull();
      }

   }

   /**
    * Draws through drawShadowedRect with corner radius 2 and blur 1 and no outline.
    * drawRoundedShadow makes the final radius 2 + 0.5*2 = 3 and the inner radius max(0, 3 - 1) =
    * 2, so the corners come out rounded, not sharp.
    */
   public static void drawRect(double x, double y, double width, double height, Color color) {
      drawShadowedRect(x, y, width, height, color, false, 2.0F, 1.0F);
   }

   public static void drawCircleOutline(float x, float y, float s, float width, Color color, double outline, Color outline2) {
      // Growing the size by the stroke width and moving the corner back by half of it keeps the
      // centre in place. For example, s=20, width=4 gives size 24 and x moved back by 2, so the
      // centre stays at x+10.
      float size = s + width;
      x -= width / 2.0F;
      y -= width / 2.0F;
      // When a second colour is given, a vertical bar `outline` wide and the full square high is
      // drawn through the centre. It uses drawRect, which finishes its own save/restore before
      // this method opens one.
      if(outline2 != null) {
         setColor(outline2);
         drawRect((double)(x + size / 2.0F) - outline / 2.0D, (double)y, outline, (double)size, outline2);
      }

      // The batch is configured before the bounding quad is emitted and drawn only after
      // restoreState.
      circleBatch.reset();
      saveState();
      circleBatch.setRadius(size / 2.0F);
      circleBatch.setWidth(width);
      circleBatch.setCenter(x + size / 2.0F, y + size / 2.0F);
      setColor(color);
      quadBatch.begin();
      quadBatch.addVertex(x, y);
      quadBatch.addVertex(x + size, y);
      quadBatch.addVertex(x + size, y + size);
      quadBatch.addVertex(x, y + size);
      quadBatch.end();
      // Resets the current colour so later drawing is not tinted by this call.
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      restoreState();
      circleBatch.draw();
   }

   public static void drawBorderedRect(double x, double y, double width, double height, double borderWidth, Color color, Color borderColor) {
      // With equal colours no border is visible, so only the fill is drawn.
      if(color.equals(borderColor)) {
         drawRectFloat(x, y, width, height, color);
      } else {
         // Example: x=10, y=10, w=20, h=10, b=2 gives x=8, w=22, h=12. The fill spans 8..28 by
         // 10..20. Top and bottom strips span 6..30 at y 8..10 and 20..22. Side strips span 6..8
         // and 28..30 at y 10..20, a frame 2 wide around the fill.
         x -= borderWidth;
         height += borderWidth;
         width += borderWidth;
         // Called before saveState so its own save/restore pair completes first.
         drawRectFloat(x, y, width - borderWidth, height - borderWidth, color);
         saveState();
         thickLineBatch.begin();
         setColor(borderColor);
         thickLineBatch.addVertex((float)(x - borderWidth), (float)(y - borderWidth));
         thickLineBatch.addVertex((float)(x + width), (float)(y - borderWidth));
         thickLineBatch.addVertex((float)(x + width), (float)y);
         thickLineBatch.addVertex((float)(x - borderWidth), (float)y);
         thickLineBatch.addVertex((float)(x - borderWidth), (float)(y + height - borderWidth));
         thickLineBatch.addVertex((float)(x + width), (float)(y + height - borderWidth));
         thickLineBatch.addVertex((float)(x + width), (float)(y + height));
         thickLineBatch.addVertex((float)(x - borderWidth), (float)(y + height));
         thickLineBatch.addVertex((float)(x - borderWidth), (float)y);
         thickLineBatch.addVertex((float)x, (float)y);
         thickLineBatch.addVertex((float)x, (float)(y + height - borderWidth));
         thickLineBatch.addVertex((float)(x - borderWidth), (float)(y + height - borderWidth));
         thickLineBatch.addVertex((float)(x + width - borderWidth), (float)y);
         thickLineBatch.addVertex((float)(x + width), (float)y);
         thickLineBatch.addVertex((float)(x + width), (float)(y + height - borderWidth));
         thickLineBatch.addVertex((float)(x + width - borderWidth), (float)(y + height - borderWidth));
         thickLineBatch.end();
         GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
         restoreState();
      }
   }

   /**
    * A new translucent black Color is built on each call. The `filled` flag becomes outlineOnly
    * downstream, so the outline of width 8 is drawn only when it is true.
    */
   public static void drawShadowedRect(double x, double y, double width, double height, Color color, boolean filled, float round, float round2) {
      Color shadowColor = new Color(0, 0, 0, 152);
      drawRoundedShadow(x, y, width, height, color, filled, round, round2, 8.0F, shadowColor);
   }

   /**
    * Emits a plain four-corner quad with no batch, unlike drawRect, which goes through the rounded
    * path.
    */
   public static void drawRectFloat(double x, double y, double width, double height, Color color) {
      drawFilledRect((float)x, (float)y, (float)width, (float)height, color);
   }

   /**
    * The value named lineWidth is passed on as the corner radius, not as a stroke width.
    */
   public static void drawRectWidth(double x, double y, double width, double height, Color color, float lineWidth) {
      drawShadowedRect(x, y, width, height, color, false, lineWidth, 1.0F);
   }

   public static void drawRoundRectFilled(double x, double y, double width, double height, float round, float smoothness) {
      // A zero width or height draws nothing.
      if(width != 0.0D && height != 0.0D) {
         // By precedence this is round + 1 (0.5F * 2.0F); a zero round stays 0. Example: round 4,
         // smoothness 1 gives radius 5 and smoothEnd max(0, 5 - 1) = 4.
         float radius = round == 0.0F?0.0F:round + 0.5F * 2.0F;
         float smoothStart = smoothness;
         float smoothEnd = Math.max(0.0F, radius - smoothStart);
         // With a non-zero radius the quad grows by the smoothing width. For smoothness 1, x moves
         // left 0.5, y moves up 1, height grows 1.5 and width grows 1.
         if(radius != 0.0F) {
            x -= smoothStart - 0.5D;
            y -= (double)smoothStart;
            height += smoothStart * 1.5D;
            width += (double)(smoothStart * 1.0F);
         }

         borderBatch.reset();
         borderBatch.setRadius(smoothEnd);
         // The bounds are the enlarged rectangle inset by the radius on every side, given as left,
         // top, right, bottom.
         borderBatch.setBounds((float)x + radius, (float)y + radius, (float)(x + width) - radius, (float)(y + height) - radius);
         borderBatch.setWidth(smoothStart);
         saveState();
         // Texturing is turned on after saveState turned it off. No colour is set, so the quad
         // uses the current GL colour. Here v runs from 1 at the top edge to 0 at the bottom.
         GlStateHelper.enableTexture();
         float u0 = 0.0F;
         float u1 = 1.0F;
         float v0 = 1.0F;
         float v1 = 0.0F;
         glBegin(7);
         GL11.glTexCoord2f(u1, v0);
         GL11.glVertex2d(x + width, y);
         GL11.glTexCoord2f(u0, v0);
         GL11.glVertex2d(x, y);
         GL11.glTexCoord2f(u0, v1);
         GL11.glVertex2d(x, y + height);
         GL11.glTexCoord2f(u1, v1);
         GL11.glVertex2d(x + width, y + height);
         glEnd();
         restoreState();
         borderBatch.draw();
      }

   }

   public static void drawLineFromPoint(double x, double y, double length, float width, Color color) {
      // Draws a horizontal line from (x, y) to (x + length, y).
      drawLineSegment(x, y, x + length, y, width, color);
   }

   public static void drawCircleEdge(double x, double y, double s, double width, Color color) {
      // Passes no second colour, so the centre bar of drawCircleOutline is skipped.
      drawCircleOutline((float)x, (float)y, (float)s, (float)width, color, 0.0D, (Color)null);
   }

   public static void drawDashedLine(double x, double y, double width, Color color) {
      // Draws a 1-unit dash every 2 units. Width 5 gives dashes at 0, 2 and 4; width 0 or less
      // draws nothing.
      for(double i = 0.0D; i < width; i += 2.0D) {
         drawLineFromPoint(x + i, y, 1.0D, 1.0F, color);
      }

   }

   /**
    * Emits the three points with (x, y) second, as one primitive in the given colour. The extra
    * matrix push/pop and the capability enabled before drawing are undone before restoreState.
    */
   public static void drawfan(double x, double y, double x1, double y1, double x2, double y2, Color color) {
      saveState();
      glBlendFunc(770, 771);
      glEnable(2881);
      glPushMatrix();
      GL11.glColor4d((double)color.getRed() / 255.0D, (double)color.getGreen() / 255.0D, (double)color.getBlue() / 255.0D, (double)color.getAlpha() / 255.0D);
      glBegin(6);
      glVertex2d(x1, y1);
      glVertex2d(x, y);
      glVertex2d(x2, y2);
      glEnd();
      glPopMatrix();
      glDisable(2881);
      restoreState();
   }

   // Walks the outline clockwise, drawing a 1px dash every 2 units.
   public static void drawDashedRect(double x, double y, double width, double height, Color color) {
      // Equals width + height, so one dash per 2 units of the perimeter. A 10 by 6 rectangle has
      // perimeter 32 and gets 16 dashes. Every dash goes through drawLineFromPoint, so it is
      // horizontal even on the vertical sides.
      int xCount = (int)((width + height) * 2.0D / 2.0D);
      int phase = 0;
      double xStep = 0.0D;
      double yStep = 0.0D;

      for(int i = 0; i < xCount; ++i) {
         drawLineFromPoint(x + xStep, y + yStep, 1.0D, 1.0F, color);
         if(phase == 0) {
            xStep += 2.0D;
            // Overshoot past a corner carries onto the next side so spacing stays 2 across the
            // turn. With width 5, xStep goes 0, 2, 4, 6. Then 6 > 5 gives wobble 1, so xStep
            // becomes 5 and yStep becomes 1.
            if(xStep >= width) {
               double wobble = 0.0D;
               if(xStep > width) {
                  wobble = xStep - width;
               }

               xStep = width;
               yStep += wobble;
               phase = 1;
            }
         } else if(phase == 1) {
            yStep += 2.0D;
            if(yStep >= height) {
               double wobble = 0.0D;
               if(yStep > height) {
                  wobble = yStep - height;
               }

               yStep = height;
               xStep -= wobble;
               phase = 2;
            }
         } else if(phase == 2) {
            // The bottom and left sides walk back toward 0, and any step past 0 is carried onto
            // the next side the same way.
            xStep -= 2.0D;
            if(xStep <= 0.0D) {
               double wobble = 0.0D;
               if(xStep < width) {
                  wobble = 0.0D - xStep;
               }

               xStep = 0.0D;
               yStep -= wobble;
               phase = 3;
            }
         } else if(phase == 3) {
            yStep -= 2.0D;
            if(yStep <= 0.0D) {
               double wobble = 0.0D;
               if(yStep < height) {
                  wobble = 0.0D - yStep;
               }

               yStep = 0.0D;
               xStep += wobble;
               phase = 0;
            }
         }
      }

   }

   public static void drawCircleAt(float x, float y, float s, float width, float width2, Color color) {
      // As in drawCircleOutline, growing by width2 and moving back by half keeps the centre at the
      // original x + s/2. Here `width` goes to setRadii as the second value, while width2 is the
      // stroke width.
      final float size = s + width2;
      x -= width2 / 2.0F;
      y -= width2 / 2.0F;
      ringBatch.reset();
      ringBatch.setRadii(size / 2.0F, width);
      ringBatch.setWidth(width2);
      ringBatch.setCenter(x + size / 2.0F, y + size / 2.0F);
      saveState();
      setColor(color);
      quadBatch.begin();
      quadBatch.addVertex(x, y);
      quadBatch.addVertex(x + size, y);
      quadBatch.addVertex(x + size, y + size);
      quadBatch.addVertex(x, y + size);
      quadBatch.end();
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      restoreState();
      ringBatch.draw();
   }

   private static GameException wrapError(GameException e) {
      // Returns the given exception unchanged.
      return e;
   }

   public static void drawModel(CombatTarget target, double f, double x, double y) {
      // Draws with depth testing requested off.
      drawModelScaled(target, f, x, y, false);
   }

   public static void drawFrame(int frame, double f, double x, double y) {
      // Ids below 1 draw nothing; other ids are turned into an item stack and wrapped as a target.
      if(frame >= 1) {
         drawModel(CombatTarget.wrap(ItemStack.fromId(frame)), f, x, y);
      }
   }

   /**
    * Sets depth testing to the requested state only when it differs from the current one, and
    * turns blending on if it was off. The crafter's power is set to 110 for the call and restored
    * afterwards.
    */
   public static void drawModelScaled(CombatTarget e, double s, double x, double y, boolean depth1) {
      glPushMatrix();
      final boolean depth2 = glIsEnabled(2929);
      final boolean blend2 = glIsEnabled(3042);
      if(depth2 != depth1) {
         if(depth1) {
            GlStateHelper.enableDepth();
         } else {
            GlStateHelper.disableDepth();
         }
      }

      if(!blend2) {
         GlStateHelper.enableBlend();
      }

      Crafter crafter = GameContext.getCrafter();
      float power = crafter.getPower();
      crafter.setPower(110.0F);
      LightingHelper.popMatrix();
      LightingHelper.pushOrientation();
      // Scaling by s and dividing the position by s keeps the model at the requested screen point.
      // For example, s=2 and x=100 pass 50, which the scale maps back to 100. The second glScaled
      // undoes the first.
      double s2 = 1.0D / s;
      GL11.glScaled(s, s, s);
      crafter.useItem(GameContext.getFontRenderer(), GameContext.getTextureManager(), e, (int)(x * s2), (int)(y * s2));
      GL11.glScaled(s2, s2, s2);
      LightingHelper.popMatrix();
      crafter.setPower(power);
      if(depth2 != depth1) {
         if(depth1) {
            GlStateHelper.enableDepth();
         } else {
            GlStateHelper.disableDepth();
         }
      }

      // Blending is turned off again only if this method turned it on.
      if(!blend2) {
         GlStateHelper.disableBlend();
      }

      glPopMatrix();
   }

   public static void setColor(Color color) {
      // Maps each 0..255 channel to 0..1; a channel of 128 becomes about 0.502.
      GL11.glColor4f((float)color.getRed() / 255.0F, (float)color.getGreen() / 255.0F, (float)color.getBlue() / 255.0F, (float)color.getAlpha() / 255.0F);
   }

   /**
    * Saves and restores only the blend and texture flags, in locals, so it does not touch culling
    * or the matrix the way saveState does.
    */
   public static void drawLineSegment(double x1, double y1, double x2, double y2, float lineWidth, Color color) {
      boolean blend = glIsEnabled(3042);
      boolean texture = glIsEnabled(3553);
      if(!blend) {
         GlStateHelper.enableBlend();
      }

      if(texture) {
         GlStateHelper.disableTexture();
      }

      GL11.glColor4d((double)color.getRed() / 255.0D, (double)color.getGreen() / 255.0D, (double)color.getBlue() / 255.0D, (double)color.getAlpha() / 255.0D);
      GL11.glLineWidth(lineWidth);
      glEnable(2848);
      glBegin(3);
      glVertex2d(x1, y1);
      glVertex2d(x2, y2);
      glEnd();
      if(texture) {
         GlStateHelper.enableTexture();
      }

      if(!blend) {
         GlStateHelper.disableBlend();
      }

   }

   public static void drawGlowRect(float x, float y, float s, float width, Color color) {
      final float size = s + width;
      x -= width / 2.0F;
      y -= width / 2.0F;
      // A null colour leaves whatever colour is current.
      if(color != null) {
         setColor(color);
      }

      // Centring works as in drawCircleOutline. Here v runs from 0 at the top edge to 1 at the
      // bottom, the reverse of drawRoundRectFilled.
      circleGlowBatch.reset();
      saveState();
      circleGlowBatch.setRadius(size / 2.0F);
      circleGlowBatch.setWidth(width);
      circleGlowBatch.setCenter(x + size / 2.0F, y + size / 2.0F);
      GlStateHelper.enableTexture();
      float u0 = 0.0F;
      float u1 = 1.0F;
      float v0 = 0.0F;
      float v1 = 1.0F;
      glBegin(7);
      GL11.glTexCoord2f(u1, v0);
      GL11.glVertex2f(x + size, y);
      GL11.glTexCoord2f(u0, v0);
      GL11.glVertex2f(x, y);
      GL11.glTexCoord2f(u0, v1);
      GL11.glVertex2f(x, y + size);
      GL11.glTexCoord2f(u1, v1);
      GL11.glVertex2f(x + size, y + size);
      glEnd();
      restoreState();
      circleGlowBatch.draw();
   }

   public static void drawTextCentered(String text, float x, float y, float width, float height, Color color) {
      // Centres the box on (x, y). For example, x=100 and width=40 give a left edge of 80.
      float sx = x - width / 2.0F;
      float sy = y - height / 2.0F;
      TextureDraw.drawTextureSized(color, sx, sy, text, width, height, false);
   }

   public static void setShadows(boolean s) {
      shadows = s;
   }

   public static void drawCylinder(double x, double y, double z, float rad, float size, float size2, Color color) {
      PlayerEntity player = GameContext.getPlayer();
      double ix = player.getRenderX();
      double iy = player.getRenderY();
      double iz = player.getRenderZ();
      // Subtracting the player's render position makes the coordinates relative to the viewer
      // before translating.
      x -= ix;
      y -= iy;
      z -= iz;
      MatrixHelper.begin();
      GL11.glTranslated(x, y, z);
      GameContext.getEntityRenderer().setScale(1.0D);
      DrawState.begin();
      glEnable(3042);
      glBlendFunc(770, 771);
      glDisable(3553);
      glDepthMask(false);
      GlStateHelper.disableCull();
      glShadeModel(7425);
      Color color2 = color;
      glBegin(8);

      // rad is used as the segment count, and the loop runs to rad inclusive so the last angle is
      // a full turn and the wall closes. For example, rad=4 gives angles 0, π/2, π, 3π/2 and 2π.
      // size is the radius and size2 the height.
      for(int i = 0; i <= rad; ++i) {
         float an = (float)(6.283185307179586D * (double)i / (double)rad);
         float cx = (float)((double)size * Math.cos((double)an));
         float cz = (float)((double)size * Math.sin((double)an));
         // The top vertex of each pair gets the colour with alpha 0, and the bottom vertex gets
         // the full colour.
         ColorValue col = (new ColorValue(color2)).withAlpha(0);
         DrawState.applyColor(col);
         GL11.glVertex3f(cx, size2, cz);
         DrawState.setColor(color2);
         GL11.glVertex3f(cx, 0.0F, cz);
      }

      glEnd();
      glShadeModel(7424);
      // Depth writes, switched off for the wall, are turned back on here.
      glDepthMask(true);
      glEnable(3553);
      glDisable(3042);
      DrawState.end();
      GameContext.getEntityRenderer().restoreScale(1.0D);
      MatrixHelper.end();
      DrawState.setColor(Color.WHITE);
   }

   public static void drawRoundOutline(double x, double y, double width, double height, float lineWidth, Color color) {
      // When the batch is disabled nothing is drawn.
      if(rectBatch.isEnabled()) {
         rectBatch.setBounds((float)x, (float)y, (float)width, (float)height);
         rectBatch.setWidth(lineWidth);
         rectBatch.setColor(color);
         saveState();
         // The quad extends lineWidth past every edge. For example, x=10, width=20, lineWidth=2
         // gives 8..32. The quad keeps the current GL colour; the colour argument goes only to the
         // batch.
         quadBatch.begin();
         quadBatch.addVertex((float)x - lineWidth, (float)y - lineWidth);
         quadBatch.addVertex((float)(x + width + (double)lineWidth), (float)y - lineWidth);
         quadBatch.addVertex((float)(x + width + (double)lineWidth), (float)(y + height + (double)lineWidth));
         quadBatch.addVertex((float)x - lineWidth, (float)(y + height + (double)lineWidth));
         quadBatch.end();
         GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
         restoreState();
         rectBatch.draw();
      }
   }

   public static void drawText(String text, double x, double y, double width, double height, Color color) {
      // Converts to floats and centres the text box on (x, y).
      drawTextCentered(text, (float)x, (float)y, (float)width, (float)height, color);
   }

   public static void drawFilledRect(float x, float y, float width, float height, Color color) {
      // Colour, then four corners clockwise from the top-left, then a reset to white, all inside
      // one save/restore pair.
      saveState();
      setColor(color);
      quadBatch.begin();
      quadBatch.addVertex(x, y);
      quadBatch.addVertex(x + width, y);
      quadBatch.addVertex(x + width, y + height);
      quadBatch.addVertex(x, y + height);
      quadBatch.end();
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      restoreState();
   }

   public static void drawAt(double width, double x, double y) {
      // The three arguments go on as scale, width and offset. The centre is always the middle of
      // the display, for example 960, 540 on a 1920 by 1080 display. No quad is emitted between
      // saveState and restoreState.
      arcBatch.reset();
      arcBatch.setScale((float)width);
      arcBatch.setWidth((float)x);
      arcBatch.setOffset((float)y);
      arcBatch.setCenter(GameContext.getDisplayWidth() / 2.0F, GameContext.getDisplayHeight() / 2.0F);
      saveState();
      restoreState();
      arcBatch.draw();
   }

   public static void drawQuad(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Color color) {
      // Keeps its own blend and texture flags in locals rather than using saveState.
      final boolean blendEnabled = glIsEnabled(3042);
      boolean textureEnabled = glIsEnabled(3553);
      if(!blendEnabled) {
         GlStateHelper.enableBlend();
      }

      if(textureEnabled) {
         GlStateHelper.disableTexture();
      }

      GL11.glBlendFunc(770, 771);
      glEnable(2881);
      glPushMatrix();
      GL11.glColor4d((double)color.getRed() / 255.0D, (double)color.getGreen() / 255.0D, (double)color.getBlue() / 255.0D, (double)color.getAlpha() / 255.0D);
      glBegin(7);
      // Vertices are emitted in the order 2, 1, 4, 3.
      glVertex2d(x2, y2);
      glVertex2d(x1, y1);
      glVertex2d(x4, y4);
      glVertex2d(x3, y3);
      glEnd();
      glPopMatrix();
      glDisable(2881);
      if(textureEnabled) {
         GlStateHelper.enableTexture();
      }

      if(!blendEnabled) {
         GlStateHelper.disableBlend();
      }

   }

   public static void setScaledViewport() {
      // Passes 0 to the viewport setup and then doubles the scale, so (10, 10) lands at (20, 20).
      // resetViewport passes 1 and does not undo the scale itself.
      Strings.setViewport(0, GameContext.getDisplayWidth(), GameContext.getDisplayHeight());
      GL11.glScalef(2.0F, 2.0F, 2.0F);
   }

   public static void resetViewport() {
      Strings.setViewport(1, GameContext.getDisplayWidth(), GameContext.getDisplayHeight());
   }

   public static void drawRingRect(float x, float y, float s, float width, float width2, float startDegrees, float sweep, Color color) {
      // Grows by four stroke widths and moves back by two, which keeps the centre. For example,
      // s=20, width2=3 gives size 32, x moved back by 6 and half 16, so the centre stays at x+10.
      float size = s + 4.0F * width2;
      x -= 2.0F * width2;
      y -= 2.0F * width2;
      float half = size / 2.0F;
      ringBatchAlt.reset();
      // setCenter receives half the size less half of `width` together with half of `width`.
      // setOffset receives the actual centre, and setRadii the start and sweep values.
      ringBatchAlt.setCenter(half - width / 2.0F, width / 2.0F);
      ringBatchAlt.setOffset(x + half, y + half);
      ringBatchAlt.setWidth(width2);
      ringBatchAlt.setRadii(startDegrees, sweep);
      saveState();
      setColor(color);
      quadBatch.begin();
      quadBatch.addVertex(x, y);
      quadBatch.addVertex(x + size, y);
      quadBatch.addVertex(x + size, y + size);
      quadBatch.addVertex(x, y + size);
      quadBatch.end();
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      restoreState();
      ringBatchAlt.draw();
   }

   public static void drawRoundedShadow(double x, double y, double width, double height, Color color, boolean outlineOnly, float cornerRadius, float shadowBlur, float outlineWidth, Color outlineColor) {
      // Zero width or height draws nothing, not even the outline.
      if(width != 0.0D && height != 0.0D) {
         if(outlineOnly) {
            // The outline is drawn first, 0.5 lower and 0.5 shorter, and its save/restore pair
            // finishes before this method opens its own.
            drawRoundOutline(x, y + 0.5D, width, height - 0.5D, outlineWidth, outlineColor);
         }

         float paddingHalf = 0.5F;
         // A corner radius of 0 or less drops the 0.5 inset, so the quad covers the full
         // rectangle.
         if(cornerRadius <= 0.0F) {
            paddingHalf = 0.0F;
         }

         float finalRadius = cornerRadius + paddingHalf * 2.0F;
         float smoothStart = shadowBlur;
         // Example: x=10, y=10, w=20, h=10, radius 2, blur 1. This gives finalRadius 3 and
         // smoothEnd 2, and the rectangle becomes x 9.5, y 9, w 21, h 11.5. The bounds become
         // (12.5, 12, 27.5, 17.5), and the quad spans 10..30 by 9.5..20.
         float smoothEnd = Math.max(0.0F, finalRadius - smoothStart);
         if(finalRadius > 0.0F) {
            x -= smoothStart - 0.5D;
            y -= (double)smoothStart;
            height += smoothStart * 1.5D;
            width += (double)(smoothStart * 1.0F);
         }

         roundRectBatch.reset();
         roundRectBatch.setRadius(smoothEnd);
         // The bounds are the enlarged rectangle inset by finalRadius on every side, given as
         // left, top, right, bottom.
         roundRectBatch.setBounds((float)x + finalRadius, (float)y + finalRadius, (float)(x + width) - finalRadius, (float)(y + height) - finalRadius);
         roundRectBatch.setWidth(smoothStart);
         saveState();
         setColor(color);
         quadBatch.begin();
         quadBatch.addVertex((float)x + paddingHalf, (float)y + paddingHalf);
         quadBatch.addVertex((float)(x + width - paddingHalf), (float)y + paddingHalf);
         quadBatch.addVertex((float)(x + width - paddingHalf), (float)(y + height - paddingHalf));
         quadBatch.addVertex((float)x + paddingHalf, (float)(y + height - paddingHalf));
         quadBatch.end();
         GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
         restoreState();
         roundRectBatch.draw();
      }

   }

   public static boolean getShadows() {
      return shadows;
   }

   public static boolean isShadowsOff() {
      // Returns the inverse of the shadows flag.
      final boolean shadow = getShadows();
      return !shadow;
   }

   public static void drawVerticalLine(double x, double y, double height, float lineWidth, Color color) {
      // Draws a vertical line from (x, y) to (x, y + height).
      drawLineSegment(x, y, x, y + height, lineWidth, color);
   }

   /**
    * Unlike drawRoundedShadow, this always grows the rectangle by the blur and always insets the
    * quad by 0.5, with no zero-size check. Example: x=10, y=10, w=20, h=10, blur 1, radius 2,
    * lineWidth 1 gives x 9.5, y 9, w 21, h 11.5. The batch bounds are then inset by 3, giving
    * (12.5, 12, 27.5, 17.5).
    */
   public static void drawRoundedBorder(double x, double y, double width, double height, Color color, float cornerRadius, float lineWidth, float shadowBlur) {
      float paddingHalf = 0.5F;
      float offset = shadowBlur;
      x -= offset - 0.5D;
      y -= (double)offset;
      height += offset * 1.5D;
      width += (double)(offset * 1.0F);
      shadowBatch.reset();
      shadowBatch.setBounds((float)x + cornerRadius + lineWidth, (float)y + cornerRadius + lineWidth, (float)(x + width) - (cornerRadius + lineWidth), (float)(y + height) - (cornerRadius + lineWidth));
      shadowBatch.setShadow(cornerRadius, shadowBlur, lineWidth);
      saveState();
      setColor(color);
      quadBatch.begin();
      quadBatch.addVertex((float)x + paddingHalf, (float)y + paddingHalf);
      quadBatch.addVertex((float)(x + width - paddingHalf), (float)y + paddingHalf);
      quadBatch.addVertex((float)(x + width - paddingHalf), (float)(y + height - paddingHalf));
      quadBatch.addVertex((float)x + paddingHalf, (float)(y + height - paddingHalf));
      quadBatch.end();
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      restoreState();
      shadowBatch.draw();
   }

   static {
      thickLineBatch = new Batch();
      // quadBatch was already created at its declaration, which comes before this block, so it can
      // be configured here. Both batches get the same last two values, with 40 for the border
      // batch against 8 for the quad batch.
      quadBatch.configure(8, 7, 2);
      thickLineBatch.configure(40, 7, 2);
      roundRectBatch = new RoundRectBatch();
      rectBatch = new RectBatch();
      circleBatch = new CircleBatch();
      // Shadows start switched on.
      setShadows(true);
      ringBatch = new RingBatch();
      ringBatchAlt = new RingBatchAlt();
      shadowBatch = new ShadowBatch();
      hudBatch = new HudBatch();
      borderBatch = new BorderBatch();
      arcBatch = new ArcBatch();
      circleGlowBatch = new CircleGlowBatch();
   }
}

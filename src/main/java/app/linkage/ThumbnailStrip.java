/*
 * Draws one 8-unit texture for each Session in a row, with each texture taken from FontManager by
 * the session's note at size 32. Spacing is 9 units per item and shrinks so items overlap when the
 * total is longer than the widget's height, while the offset is added to the x position. Input,
 * selection and release are ignored.
 */
package app.linkage;

import java.awt.Color;
import java.util.List;

public class ThumbnailStrip extends Widget {
   private final List<Session> items;

   public ThumbnailStrip(List<Session> items) {
      this.items = items;
   }

   @Override
   public void paint() {
      double size = 8.0D;
      double space = 1.0D;
      double itemSize = size + space;
      // With height 50 and 10 items, remainingHeight is 50 - 90 = -40, so the step is 9 + (-4 -
      // 0.4) = 4.6. When remainingHeight is zero or positive, the step stays 9.
      double remainingHeight = this.getHeight() - itemSize * (double)this.items.size();
      float yOffset = 0.0F;
      // Items overlap when they do not all fit
      double realIncrement = remainingHeight < 0.0D ? itemSize + (remainingHeight / (double)this.items.size() - size / 2.0D / (double)this.items.size()) : itemSize;

      for(int i = 0; i < this.items.size(); ++i) {
         Session item = this.items.get(i);
         // A session without a texture is skipped, but its slot still advances the offset.
         Texture tex = FontManager.instance().getTexture(item.getNote(), 32);

         try {
            if (tex != null) {
               // The background highlight extends one unit past each side of the texture, and the
               // texture is bound before its rectangle is drawn.
               GlShapes.drawHighlight((float)this.getPosX() + yOffset - 1.0F, (float)this.getPosY() - 1.0F, (float)size + 2.0F, 1.0D, Palette.backgroundColor);
               tex.bind();
               GlShapes.drawGlowRect((float)this.getPosX() + yOffset, (float)this.getPosY(), (float)size, 1.0F, Color.WHITE);
            }
         } catch (GameException e) {
            throw wrapThrowable(e);
         }

         yOffset = (float)((double)yOffset + realIncrement);
      }

   }

   @Override
   public double getPreferredHeight() {
      // The preferred height of 8 matches the 8-unit texture size.
      return 8.0D;
   }

   @Override
   public void handleEvent(UiEvent event) {
   }

   @Override
   public void deselect() {
   }

   @Override
   public void select() {
   }

   @Override
   public void release() {
   }

   @Override
   public double getPreferredWidth() {
      return 32.0D;
   }

   /**
    * Returns its argument unchanged so the catch block can throw it directly.
    */
   private static GameException wrapThrowable(GameException t) {
      return t;
   }
}

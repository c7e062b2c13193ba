/*
 * Draws a fixed text texture, scaled and centred inside the box's available area, in a settable
 * colour that starts as white.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel2 extends ShadowBox {
   private final String text;
   private final float scale;
   private final float width;
   private final float height;
   private Color color = Color.WHITE;

   /**
    * Returns the exception unchanged so draw can rethrow it with a throw statement.
    */
   private static GameException passThrough(GameException gameException) {
      return gameException;
   }

   public void setColor(Color color) {
      this.color = color;
   }

   public TextLabel2(String s, float w, float h, float s2) {
      this(s, w, h, s2, true);
   }

   @Override
   public void draw(boolean b) {
      try {
         if(!this.isInitialized()) {
            return;
         }
      } catch(GameException e) {
         throw passThrough(e);
      }

      super.draw(b);
      float pad = (float)((this.getAvailableWidth() - this.width * this.scale) / 2.0D);
      float padY = (float)((this.getAvailableHeight() - this.height * this.scale) / 2.0D);
      TextureDraw.drawTextureSized(this.color, (float)this.getX() + pad, (float)this.getY() + padY, this.text, this.width * this.scale, this.height * this.scale, false);
   }

   /**
    * The four-argument constructor delegates here with initialized set to true.
    */
   public TextLabel2(String s, float w, float h, float s2, boolean initialized) {
      super(initialized);
      this.text = s;
      this.width = w;
      this.height = h;
      this.scale = s2;
      this.setHeight(w);
      this.setWidth(h);
   }
}

/*
 * Measures one glyph from a GlyphVector together with a cache's padding and ascent. The
 * constructor computes a padded box and a top offset, takes the outline shifted into that box, and
 * records whether the cache's font can display the glyph. A class-wide fallback string is set once
 * at class load if it is still unset.
 */
package app.linkage;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;

/**
 * A glyph image wrapper.
 */
public class Glyph
{
   private static String fallback;
   
   private Drawable owner;
   private Shape outline;
   private short width, height, top;
   private int glyphIndex;
   private boolean missing;

   public Glyph(int glyphIndex, Rectangle glyphRect, GlyphVector glyphVector, int position, Cache cache)
   {
      this.glyphIndex = glyphIndex;
      GlyphMetrics metrics = glyphVector.getGlyphMetrics(position);            
      int ins1 = 0;
      // Only negative side bearings are kept and positive ones become 0, so w can only widen; e.g.
      // width 10, LSB -2, RSB 3 gives w = 10 + 2 - 0 = 12.
      if ((ins1 = (int) metrics.getLSB()) > 0)
         ins1 = 0;
      int ins2 = 0;
      if ((ins2 = (int) metrics.getRSB()) > 0)
         ins2 = 0;
            
      int w = glyphRect.width - ins1 - ins2;
      int h = glyphRect.height;      
      // An empty glyph leaves width, height and top at 0.
      if(w > 0 && h > 0){
         int clipT = cache.getPaddingTop(),
                clipR = cache.getPaddingRight(),
                clipB = cache.getPaddingBottom(),
                clipL = cache.getPaddingLeft();
                           
         // One extra pixel is added after the padding; e.g. w 12 with left and right padding of 1
         // gives width 15.
         width = (short)(w + clipL + clipR + 1);
         height = (short)(h + clipT + clipB + 1);
         top = (short)(cache.getAscent() + glyphRect.y - clipT);
      }
      // The offsets move the glyph rectangle's origin to the padding corner, matching the padded
      // box above.
      outline = glyphVector.getGlyphOutline(position, -glyphRect.x + cache.getPaddingLeft(), -glyphRect.y + cache.getPaddingTop());
      // The glyph index is cast to char and checked as a character.
      missing = !cache.getFont().canDisplay((char)this.glyphIndex);
   }

   public static String getFallback()
   {
      return fallback;
   }
   
   public int getWidth()
   {
      return width;
   }
   
   public int getHeight()
   {
      return height;
   }
   
   public int getTop()
   {
      return top;
   }
   
   public boolean isMissing()
   {
      return missing;
   }
   
   public void setOutline(Shape outline)
   {
      this.outline = outline;
   }
   
   public Shape getOutline()
   {
      return outline;
   }
   
   public void setOwner(Drawable owner)
   {
      this.owner = owner;
   }
   
   public Drawable getOwner()
   {
      return owner;
   }
   
   public static void setFallback(String fallback)
   {
      Glyph.fallback = fallback;
   }
   
   public int getGlyphIndex()
   {
      return glyphIndex;
   }
      
   static
   {
      if(getFallback() == null)
         setFallback("FPtuRc");
   }
}

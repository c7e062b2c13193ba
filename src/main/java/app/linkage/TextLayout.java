/*
 * Draws one line of text inside a box with a given x and width, aligned left, centred, right or
 * justified. Every public helper delegates to drawAligned with an alignment code. Justification
 * counts the spaces, spreads the leftover width across them and draws each word separately,
 * returning the x just past the last gap. The other modes return 0.
 */
package app.linkage;

public class TextLayout {
   public static void drawRightAligned(FontRenderer2 font, String text, int x, int y, int width) {
      drawAligned(font, text, 3, x, y, width, Color3.DEFAULT);
   }

   private static int computeJustifiedSpacing(FontRenderer2 font, String text, int extraSpace) {
      int spaces = 0;

      for(int index = 0; index < text.length(); ++index) {
         if (text.charAt(index) == ' ') {
            ++spaces;
         }
      }

      // Gap per space, including the space's own width. Text "a b c" has two spaces; with 10 extra
      // pixels and a space width of 4, the gap is (10 + 8) / 2 = 9. Integer division drops any
      // remainder, and text with no spaces yields 0.
      return spaces <= 0 ? spaces : (extraSpace + font.getStringWidth(" ") * spaces) / spaces;
   }

   public static void drawText(FontRenderer2 font, String text, int x, int y) {
      drawAligned(font, text, 1, x, y, 0, Color3.DEFAULT);
   }

   private static int drawJustifiedWords(FontRenderer2 font, String text, int x, int y, int spacing) {
      int count = 0;
      int cursor = x;
      int end;
      for(int start = 0; start < text.length(); start = end + 1) {
         // 32 is the space character. Consecutive spaces produce empty words, and each still adds
         // a gap.
         end = text.indexOf(32, start);
         if (end == -1) {
            end = text.length();
         }

         String word = text.substring(start, end);
         // Justified words are drawn through drawPlainString, without the colour argument.
         font.drawPlainString(cursor, y, word);
         cursor += font.getStringWidth(word) + spacing;
      }

      return cursor;
   }

   public static void drawCenteredStyled(FontRenderer2 font, String text, int x, int y, int width, Color3 color) {
      drawAligned(font, text, 2, x, y, width, color);
   }

   public static void drawCentered(FontRenderer2 font, String text, int x, int y, int width) {
      drawAligned(font, text, 2, x, y, width, Color3.DEFAULT);
   }

   public static void drawRightAlignedStyled(FontRenderer2 font, String text, int x, int y, int width, Color3 color) {
      drawAligned(font, text, 3, x, y, width, color);
   }

   // alignment: 1 = left, 2 = centered, 3 = right, 4 = justified
   public static final int drawAligned(FontRenderer2 font, String text, int alignment, int x, int y, int width, Color3 color) {
      if (alignment != 1) {
         if (alignment == 2) {
            // Centring example: x 0, width 100 and text width 40 draw at 0 + 50 - 20 = 30.
            font.drawString(x + width / 2 - font.getStringWidth(text) / 2, y, text, color);
         } else if (alignment == 3) {
            font.drawString(x + width - font.getStringWidth(text), y, text, color);
         } else if (alignment == 4) {
            int extraSpace = width - font.getStringWidth(text);
            // Text that already fills or overflows the box is drawn left-aligned in its colour.
            if (extraSpace <= 0) {
               font.drawString(x, y, text, color);
               return 0;
            }

            int spacing = computeJustifiedSpacing(font, text, extraSpace);
            return drawJustifiedWords(font, text, x, y, spacing);
         }
      } else {
         font.drawString(x, y, text, color);
      }

      // Alignment codes other than 1 to 4 draw nothing and return 0.
      return 0;
   }
}

/*
 * Render module, switched on at construction and published as a static instance, that finds how
 * much of an item's title fits, followed by its display name, within the item's width. fitLength
 * picks a font renderer from the item's enabled state and limit, then measures and searches; it
 * stores each answer by hash code for reuse.
 */
package app.linkage;

import java.util.LinkedHashMap;

public class TextFitCache extends Module2 {
   LinkedHashMap<Integer, Integer> widthCache = new LinkedHashMap<>();
   static TextFitCache instance;

   public TextFitCache() {
      super(ModuleInfo.getString(6622), 0, Category.RENDER);
      instance = this;
      this.setEnabled(true);
   }

   // Finds the cut index at which the title, followed by the display name, fits into the width; results are cached by hash code.
   public int fitLength(IndyLinker indyLinker) {
      // Whole title fits: length - 1. Otherwise grows the cut while prefix plus display name fit,
      // then shrinks once too wide. Example: length 10 starts at 4; if 4 to 6 fit and 7 does not,
      // it ends at 6. Returns -1 if even an empty prefix is too wide.
      try {
         if (this.widthCache.containsKey(indyLinker.hashCode())) {
            return this.widthCache.get(indyLinker.hashCode());
         }
      } catch (GameException e) {
         throw wrapError(e);
      }

      TextRenderer3 textRenderer;
      try {
         if (indyLinker.isEnabled()) {
            textRenderer = AppContext2.INSTANCE.getFonts().getRenderer(indyLinker.getLimit(), false);
         } else {
            textRenderer = AppContext2.INSTANCE.getFonts().getRenderer(indyLinker.getLimit());
         }
      } catch (GameException e) {
         throw wrapError(e);
      }

      int result = -1;
      if (textRenderer.getStringWidth(indyLinker.getTitle()) <= indyLinker.getWeight()) {
         result = indyLinker.getTitle().length() - 1;
      } else {
         // Integer division: length 9 gives 4, so the start is 3.
         int cut = (int)Math.ceil((double)(indyLinker.getTitle().length() / 2)) - 1;
         boolean shrinking = false;

         while(cut >= 0) {
            try {
               if (!(cut < indyLinker.getTitle().length())) {
                  break;
               }
            } catch (GameException e) {
               throw wrapError(e);
            }

            if (textRenderer.getStringWidth(indyLinker.getTitle().substring(0, cut) + indyLinker.getDisplayName()) > indyLinker.getWeight()) {
               shrinking = true;
               --cut;
            } else {
               try {
                  if (shrinking || cut == indyLinker.getTitle().length() - 1) {
                     break;
                  }
               } catch (GameException e) {
                  throw wrapError(e);
               }

               cut += 1;
            }
         }

         result = cut;
      }

      this.widthCache.put(indyLinker.hashCode(), result);
      return result;
   }

   private static GameException wrapError(GameException ex) {
      return ex;
   }
}

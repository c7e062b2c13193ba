/*
 * Maps identifiers to declarations in nested scopes. define stores only in this map. lookup checks
 * this map first, then walks up the parent chain, and returns null when no scope has the id.
 */
package app.linkage;

import java.util.HashMap;

public final class ScopeMap extends HashMap<String, Declaration> {
   private static final long serialVersionUID = 1L;
   private ScopeMap parent;

   public ScopeMap getParent() {
      return this.parent;
   }

   public Declaration lookup(String id) {
      Declaration info = (Declaration)this.get(id);

      try {
         if (info != null) {
            return info;
         } else {
            // A name defined here hides the same name in every parent scope.
            return this.parent != null ? this.parent.lookup(id) : info;
         }
      } catch (GameException b) {
         throw passThrough(b);
      }
   }

   public void define(String id, Declaration info) {
      this.put(id, info);
   }

   public ScopeMap() {
      this((ScopeMap)null);
   }

   public ScopeMap(ScopeMap parent) {
      this.parent = parent;
   }

   private static GameException passThrough(GameException exception) {
      return exception;
   }
}

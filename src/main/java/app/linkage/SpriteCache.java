/*
 * Static cache of off-screen renderers, one per entity id, index and scale, beside a separate
 * static frames array that starts as null. ensureLoaded renders an entity's scene into a new
 * renderer the first time its key is seen; every public draw method ends in drawCachedSprite,
 * which loads the renderer if needed and draws it as a quad. The key's scale sets how the scene is
 * rendered, while a second scale goes only to the quad draw.
 */
package app.linkage;

import java.util.HashMap;

public class SpriteCache {
   static HashMap<SpriteKey, OffscreenRenderer> renderCache = new HashMap<>();
   private static Widget4[] frames;

   public static Widget4[] getFrames() {
      return frames;
   }

   public static void drawSprite(int entityId, int index, float x, float y, int width, int height) {
      drawSpriteScaled(entityId, index, x, y, width, height, 1.0F);
   }

   public static void drawEntitySprite(CombatTarget entity, float x, float y, int width, int height, float mobScale, float cacheScale) {
      // The entity's flags id and count serve as id and index, mobScale scales the quad and
      // cacheScale picks the cached renderer.
      drawCachedSprite(entity.getFlags().getId(), entity.getCount(), x, y, width, height, mobScale, cacheScale);
   }

   public static void drawEntitySpriteScaled(CombatTarget entity, float x, float y, int width, int height, float scale) {
      drawSpriteScaled(entity.getFlags().getId(), entity.getCount(), x, y, width, height, scale);
   }

   private static GameException rethrow(GameException cause) {
      return cause;
   }

   private static void cacheRenderer(CombatTarget npc, SpriteKey key) {
      OffscreenRenderer renderer = new OffscreenRenderer();
      OffscreenRenderer.renderSceneFor(renderer, npc, key.getScale());
      renderCache.put(key, renderer);
   }

   public static void ensureLoaded(int entityId, int index, float scale) {
      SpriteKey key = new SpriteKey(entityId, index, scale);
      // A key is rendered at most once; later calls that find it in the map do nothing.
      if (!renderCache.containsKey(key)) {
         ObjectSource npcDef = ObjectSource.byId(entityId);

         // An empty definition returns without caching anything, so the next call for this key
         // tries again.
         if (npcDef.isEmpty()) {
            return;
         }

         CombatTarget npc = CombatTarget.wrap(npcDef);
         npc.setIndex(index);
         cacheRenderer(npc, key);
      }

   }

   public static void ensureLoadedDefault(int entityId, int index) {
      ensureLoaded(entityId, index, 1.0F);
   }

   private static void drawCachedSprite(int entityId, int index, float x, float y, int width, int height, float entityScale, float customScale) {
      SpriteKey key = new SpriteKey(entityId, index, customScale);
      if (!renderCache.containsKey(key)) {
         CombatTarget entity = CombatTarget.wrap(ObjectSource.byId(entityId));
         entity.setIndex(index);
         ensureLoaded(entity.getFlags().getId(), entity.getCount(), customScale);
         OffscreenRenderer r = renderCache.get(key);
         r.drawQuad(x, y, width, height, entityScale);
      } else {
         OffscreenRenderer r = renderCache.get(key);
         r.drawQuad(x, y, width, height, entityScale);
      }

   }

   public static void drawSpriteScaled(int entityId, int index, float x, float y, int width, int height, float scale) {
      // Uses scale only for the quad and always reads the renderer cached at scale 1.0, so
      // differently scaled draws share one render.
      drawCachedSprite(entityId, index, x, y, width, height, scale, 1.0F);
   }

   public static void setFrames(Widget4[] frames) {
      SpriteCache.frames = frames;
   }

   static {
      setFrames(null);
   }
}

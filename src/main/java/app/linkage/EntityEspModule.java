package app.linkage;

import java.awt.Color;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;

public class EntityEspModule extends Module2 {
   private final AimTimer renderer;
   private final Renderer camera;
   private final ConcurrentHashMap<Object, Integer> trackedEntities;

   public EntityEspModule() {
      super(ModuleInfo.text(63), 0, 15962879, Category.RENDER, ModuleInfo.text(64));
      this.trackedEntities = new ConcurrentHashMap<>();
      this.renderer = new AimTimer();
      this.camera = Game.getRenderer();
   }

   @Override
   public void render(Render3DEvent event) {
      Game.getRenderState().begin(1.0);
      RenderUtil.beginRender();
      GL11.glEnable(3042);
      GL11.glBlendFunc(770, 771);
      GL11.glLineWidth(1.5F);
      GL11.glDisable(3553);
      GL11.glEnable(2848);
      GL11.glDisable(2929);
      GL11.glDepthMask(false);
      double renderX = this.camera.getRenderX();
      double renderY = this.camera.getRenderY();
      double renderZ = this.camera.getRenderZ();
      for (Object handle : Game.getWorld().getEntities()) {
         EntityHandle entity = new EntityHandle(handle);
         if (entity.isInstance(LinkConfig.TRACKED_ENTITY_CLASS)) {
            // interpolate between the last and the current tick position
            double x = entity.getPrevX() + (entity.getX() - entity.getPrevX()) * event.getTicks();
            double y = entity.getPrevY() + (entity.getY() - entity.getPrevY()) * event.getTicks();
            double z = entity.getPrevZ() + (entity.getZ() - entity.getPrevZ()) * event.getTicks();
            float border = entity.getBorderSize();
            BoundingBox box = entity.getBoundingBox().expand(border, border, border);
            Color fill = new Color(603979775, true);
            RenderUtil.drawBox(x - (box.getMaxX() - box.getMinX()) / 2.0, y + (box.getMinY() - entity.getY()),
                  z - (box.getMaxZ() - box.getMinZ()) / 2.0, box.getMaxZ() - box.getMinZ(),
                  box.getMaxY() - box.getMinY(), box.getMaxX() - box.getMinX(), 0.1, Color.WHITE, fill,
                  renderX, renderY, renderZ);
         }
      }
      for (Object key : this.trackedEntities.keySet()) {
         BlockPos pos = new BlockPos(key);
         double x = pos.getX();
         double y = pos.getY();
         double z = pos.getZ();
         Color fill = new Color(603914752, true);
         RenderUtil.drawBox(x, y, z, 1.0, 1.0, 1.0, 0.1, Color.RED, fill, renderX, renderY, renderZ);
      }
      GL11.glDepthMask(true);
      GL11.glEnable(2929);
      GL11.glEnable(3553);
      GL11.glDisable(2848);
      GL11.glDisable(3042);
      GL11.glPopMatrix();
      Game.getRenderState().end(1.0);
   }

   @Override
   public boolean isRenderable() {
      return true;
   }

   private static GameException asThrowable(GameException exception) {
      return exception;
   }

   @Override
   public void onPacketReceived(PacketEvent2 event) {
      BaseHandle2 packet = event.getPacket();
      if (packet.isInstance(LinkConfig.TRACKED_PACKET_CLASS)) {
         ColorAccessor accessor = new ColorAccessor(packet.getHandle());
         BlockPos pos = accessor.rgb();

         try {
            // ignore positions outside the world bounds
            if (pos.getX() < -30000000) {
               return;
            }

            if (pos.getZ() < -30000000) {
               return;
            }

            if (pos.getX() >= 30000000) {
               return;
            }

            if (pos.getZ() >= 30000000) {
               return;
            }

            if (pos.getY() < 0) {
               return;
            }

            if (pos.getY() >= 256) {
               return;
            }

            if (this.trackedEntities.containsKey(pos.getHandle())) {
               return;
            }

            if (this.trackedEntities.size() >= 1024) {
               return;
            }

            this.trackedEntities.put(pos.getHandle(), 0);
         } catch (GameException exception) {
            throw asThrowable(exception);
         }
      }

   }

   @Override
   public void onTick(TickEvent2 event) {
      // tracked positions expire after 200 ticks
      for (Object key : this.trackedEntities.keySet()) {
         Integer age = this.trackedEntities.get(key);
         try {
            if (age.intValue() >= 200) {
               this.trackedEntities.remove(key);
               continue;
            }
         } catch (GameException exception) {
            throw asThrowable(exception);
         }
         this.trackedEntities.put(key, age.intValue() + 1);
      }
   }
}

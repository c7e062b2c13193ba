package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class BoxEspModule extends Wrapper4<EntityEsp> {
  private final EntityEsp config = getConfig();
  
  private Gauge2 gauge;
  
  public BoxEspModule(Module2 module2, String name) {
    super(module2, name);
  }

	 private static GameException passThrough(GameException e) {
	        return e;
	    }
  
  @Override
  public void renderBoxes(Event3 event) {
    Game.getRenderState().begin(1.0D);
    RenderUtil.setupState();
    GL11.glEnable(3042);
    GL11.glBlendFunc(770, 771);
    GL11.glLineWidth(1.5F);
    GL11.glDisable(3553);
    GL11.glEnable(2848);
    GL11.glDisable(2929);
    GL11.glDepthMask(false);
    double d1 = this.config.camera.getRenderX();
    double d2 = this.config.camera.getRenderZ();
    double d3 = this.config.camera.getRenderY();
    try {
      if (this.gauge == null)
        this.gauge = AppContext2.INSTANCE.getModules().get(Gauge2.class); 
    } catch (GameException gameException) {
		throw passThrough(gameException);
	}
    for (Object rawEntity : Game.getWorld().getEntities()) {
      Entity2 entity = new Entity2(rawEntity);
      try {
        if (AppContext2.INSTANCE.getFriends().isFriend(entity) && this.config.ignoreFriends.getValue().booleanValue())
          continue; 
      } catch (GameException gameException) {
		try {
			throw passThrough(gameException);
		} catch (GameException e) {
			throw passThrough(e);
		}
	}
      Color color = this.config.colorFor(rawEntity);
      try {
        if (color == null)
          continue; 
      } catch (GameException gameException) {
		throw passThrough(gameException);
	}
      // interpolate between the previous and current tick position
      double positionX = entity.getPrevX() + (entity.getX() - entity.getPrevX()) * event.getTicks();
      double positionZ = entity.getPrevZ() + (entity.getZ() - entity.getPrevZ()) * event.getTicks();
      double positionY = entity.getPrevY() + (entity.getY() - entity.getPrevY()) * event.getTicks();
      float f2, f1;
try {
  float f3 = entity.getStepSize();
  f2 = this.config.masterToggle.getValue().booleanValue() ? this.gauge.getLevel() : 0.0F;
  f1 = f3 + f2;
}catch (GameException gameException) {
	throw passThrough(gameException);
}
BoundingBox Bounds = entity.getBlockPosition();
BoundingBox Expanded = Bounds.expand(f1, f1, f1);

      try {
        RenderUtil.drawBox(positionX - (Expanded.getMaxX() - Expanded.getMinX()) / 2.0D, positionZ + (Expanded.getMinZ() - entity.getZ()), positionY - (Expanded.getMaxY() - Expanded.getMinY()) / 2.0D, Expanded
            .getMaxY() - Expanded.getMinY(), Expanded.getMaxZ() - Expanded.getMinZ(), Expanded.getMaxX() - Expanded.getMinX(), 0.1D, color, null, d1, d2, d3);
        if (this.gauge.getLevel() > 0.0F && this.config.masterToggle.getValue().booleanValue() && this.config.showNames.getValue().booleanValue()) {
          Bounds = Bounds.expand(entity.getStepSize(), entity.getStepSize(), entity.getStepSize());
          Color inverted = new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue(), 70);
          RenderUtil.drawBox(positionX - (Bounds.getMaxX() - Bounds.getMinX()) / 2.0D, positionZ - (Bounds.getMinZ() - entity.getZ()), positionY - (Bounds.getMaxY() - Bounds.getMinY()) / 2.0D, Bounds
              .getMaxY() - Bounds.getMinY(), Bounds.getMaxZ() - Bounds.getMinZ(), Bounds.getMaxX() - Bounds.getMinX(), 0.1D, inverted, null, d1, d2, d3);
          continue;
        } 
      } catch (GameException gameException) {
		try {
			throw passThrough(gameException);
		} catch (GameException e) {
			throw passThrough(e);
		}
	}
    } 
    GL11.glDepthMask(true);
    GL11.glEnable(2929);
    GL11.glEnable(3553);
    GL11.glDisable(2848);
    GL11.glDisable(3042);
    RenderUtil.restoreState();
    Game.getRenderState().end(1.0D);
  }
}

/*
 * Overlay that renders from the cached player's interpolated position facing the opposite way: yaw
 * is turned by 180 degrees, and pitch is negated, or set level at 0 when inverted, before the base
 * render runs.
 */
package app.linkage;

public class RotatingOverlay extends OverlayRenderer2 {
   private boolean inverted = false;

   public RotatingOverlay() {
      super(true);
   }

   @Override
   public void renderFrame() {
      Parameter player = StateFacade.getCachedHandle();
      this.lerpPosition(player);
      this.yawOffset = player.getYaw() + 180.0F;
      this.pitchOffset = this.inverted ? 0.0F : -player.getPitch();
      super.renderFrame();
   }

   public void setInverted(boolean inverted) {
      this.inverted = inverted;
   }
}

package app.linkage;

/**
 * Turns the view toward an angle offset from the player's current yaw and pitch. The target is
 * current minus offset, so a yaw offset of 10 aims 10 degrees lower. Each axis stops stepping once
 * its moved amount reaches the absolute offset or its step reports arrival.
 */
public class BoundedRotationController extends RotationController {
	
	final double limitX;
	final double limitY;
	
	@Override
	public void update() {
		// No rotation happens while control is overridden, and the done flag is left unchanged.
		if(StateFacade.getControlState().isOverridden()) {
			return;
		}
		boolean xDone = false;
		boolean yDone = false;
		
		boolean xRot = false;
		boolean yRot = false;
		
		// Compared with absolute offsets, so a negative offset still gives a positive limit.
		if(getMovedYaw() >= limitX) {
			xDone = true;
		}
		if(getMovedPitch() >= limitY) {
			yDone = true;
		}
		
		if(!xDone) {
			xRot = updateLinear();
			if(xRot) {
				xDone = true;
			}
		}
		if(!yDone) {
			yRot = updatePitch();
			if(yRot) {
				yDone = true;
			}
		}
		if(xRot && yRot && Math.abs(mouseX) < 1.0D && Math.abs(mouseY) < 1.0D) {
			setDone(true);
		}
		if(xDone && yDone) {
			setDone(true);
		}
	}
	
	public BoundedRotationController(Parameter player, float offsetX, float offsetY) {
		super(player.getYaw() - offsetX, player.getPitch() - offsetY);
		this.limitX = Math.abs(offsetX);
		this.limitY = Math.abs(offsetY);
	}
	
}

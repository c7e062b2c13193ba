package app.linkage;

/**
 * Keeps the rotation target aimed at a world point. calculateAim takes the player's position
 * raised by eye height and asks VectorUtil for the rotation from there to the point, and
 * moveToTarget stores that rotation as the target angles. update runs the parent's step first,
 * then re-aims only while control is active and the player is alive, so a moving player keeps
 * tracking the point.
 */
public class MoveToTarget extends RotationController {

	private Vec3 target;
	
	public void moveToTarget() {
		Rotation aim = calculateAim(target);
		setTargetPoint(aim);
	}
	
	public Rotation calculateAim(Vec3 target) {
		
		Parameter player = StateFacade.getPlayer();
		
		double dy = player.getEyeHeight();
		
		Vec3 custom = Vec3.create(target.getX(), target.getY(), target.getZ());
		
		
		Vec3 eye = Vec3.create(player.getX(), player.getY() + dy,
				player.getZ());
		
		return VectorUtil.getRotation(eye, custom, getPlayerYaw(), isEnabled());
	}
	

	public void setTarget(Vec3 target) {
		this.target = target;
	}
	
	public Vec3 getTarget() {
		return target;
	}
	
	public MoveToTarget(double x, double y, double z) {
		this(Vec3.create(x, y, z));
	}
	
	@Override
	public void update() {
		super.update();
		if(!StateFacade.getControlState().isActive()) {
			return;
		}
		if(!StateFacade.getPlayer().isAlive()) {
			return;
		}
		moveToTarget();
	}
	
	public boolean isEnabled() {
		return true;
	}

	public MoveToTarget(Vec3 target) {
		super(0, 0);
		this.target = target;
		// The zero angles passed to super are replaced here by the aim at the target.
		Rotation aim = this.calculateAim(target);
		this.setTargetPoint(aim);
	}

	public void setTargetXYZ(double x, double y, double z) {
		setTarget(Vec3.create(x, y, z));
	}
	
}

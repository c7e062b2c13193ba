package app.linkage;

/**
 * Each tick, unless control is overridden or the navigator has no target, this re-aims at the
 * point and steps pitch. It steps yaw only when Clock.isWithin accepts the source entity against
 * the current path and the target node is not blocked.
 */
class ObstructionAvoidingMover extends MoveToTarget {
	
	final SupportAwareOrientable sourceEntity;
	final PathNavigator pathHelper;
	
	@Override
	public void update() {
		
		if(StateFacade.getControlState().isOverridden()) {
			return;
		}
		
		if(PathNavigator.getTarget(pathHelper) == null) {
			return;
		}
		
		boolean blocked = PathNavigator.getNode(pathHelper, PathNavigator.getTarget(pathHelper)).getState().isBlocked();
		
		moveToTarget();
		
		updatePitch();
		
		if(Clock.isWithin(sourceEntity, PathNavigator.getPath(pathHelper)) && !blocked) {
			updateLinear();
		}
		
	}
	
	ObstructionAvoidingMover(PathNavigator navigator, Vec3 aim,
			SupportAwareOrientable entityPlayerSP) {
		super(aim);
		this.pathHelper = navigator;
		this.sourceEntity = entityPlayerSP;
	}
	
}

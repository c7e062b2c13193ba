package app.linkage;

/**
 * Steers the view toward stored target yaw and pitch by adding to the inherited mouseX and mouseY
 * deltas rather than setting the angles. Each update method predicts where the pending mouse delta
 * will land through the sensitivity curve and wraps the remaining difference. While that
 * difference exceeds threshold, it adds a speed step on its axis and returns false. It returns
 * true once within threshold or when its target is NO_VALUE. Flags set through the setters shape
 * the step.
 */
public class RotationController extends AimCallback {

	/**
	 * Marks an axis as having no target; the matching update returns true at once.
	 */
	public static final float NO_VALUE = -999f;
	private boolean jitter, slowdown, accelerated, clamped;
	
	public void setJitter(boolean jitter) {
		this.jitter = jitter;
	}
	
	@Override
	public boolean updatePitch() {
		
		if(pitch == NO_VALUE) {
			return true;
		}
		
		float currentPitch = getPlayerPitch();
		
		if(currentPitch == -90.0f) {
			//Avoid Pitch bug
			currentPitch = -89.99f;
		}


		float sens;

		// Degrees per mouse unit, cubic in sens. For example, sensitivity 0.5 gives sens 0.5 and
		// max 8*0.125 = 1.0, which is then scaled by 0.15.
		float max = 8.0F * (sens = 0.6F * StateFacade.getSettings().getSensitivity() + 0.2F) * sens * sens;
		

		// Pending deltas are truncated to whole units before predicting, so fractional remainders
		// do not count yet.
		int dx = (int) mouseX;

		int dy = (int) -mouseY;
		

		float roundedYaw = (float) (getPlayerYaw() + dx * max * 0.15);

		float roundedPitch = (float) (currentPitch - dy * max * 0.15);

		double deltaYaw = yaw - roundedYaw;
		double deltaPitch = pitch - roundedPitch;

		deltaYaw %= 360;
		deltaPitch %= 360;

		deltaYaw = MathUtil.wrapDegrees(deltaYaw);
		deltaPitch = MathUtil.wrapDegrees(deltaPitch);

		double deltaYawAbs = Math.abs(deltaYaw);
		double deltaPitchAbs = Math.abs(deltaPitch);

		double rotationSpeed = 0.25 * getSpeed();

		// With jitter, a ratio below 1 slows pitch while yaw has farther to go; for example, 5
		// over 20 gives quarter speed. A zero yaw difference gives infinity, which leaves speed
		// unchanged.
		double slowdownMultiplier = deltaPitchAbs / deltaYawAbs;

		if (jitter && slowdownMultiplier < 1) {
			rotationSpeed *= slowdownMultiplier;
		}
		
		if(deltaPitchAbs > threshold) {

			if (slowdown) {
				// Slowdown scales by (135 + diff)/90, so 45 degrees gives 2x. Otherwise
				// accelerated adds diff/20, so 45 degrees adds 2.25.
				rotationSpeed *= (135.0 + deltaPitchAbs) / 90.0;
			} else if (accelerated) {
				rotationSpeed += deltaPitchAbs * (3 / 60.0);
			}

			// When clamped, it steps by speed unless that would pass the target, and then adds the
			// remaining difference instead.
			if (clamped && deltaPitch > 0) {
				if (!(currentPitch + rotationSpeed > pitch)) {
					mouseY += rotationSpeed;
				} else {
					mouseY += deltaPitch;
					return false;
				}
			} else if (clamped) {
				if (!(currentPitch - rotationSpeed < pitch)) {
					mouseY -= rotationSpeed;
				} else {
					mouseY += deltaPitch;
					return false;
				}
			} else {
				if (deltaPitch > 0) {
					mouseY += rotationSpeed;
				} else {
					mouseY -= rotationSpeed;
				}
			}

			return false;

		}
		
		return true;
		
	}
	
	public float getPlayerYaw() {
		return StateFacade.getViewEntity().getYaw();
	}
	
	public float getPlayerPitch() {
		return StateFacade.getViewEntity().getPitch();
	}

	/**
	 * Target angles in degrees, read on each update and also set through setAngles.
	 */
	public float yaw, pitch;

	public void setSlowdown(boolean slowdown) {
		this.slowdown = slowdown;
	}

	public RotationController(float yaw, float pitch) {
		super();
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public void setClamped(boolean clamped) {
		this.clamped = clamped;
	}

	public void setAccelerated(boolean accelerated) {
		this.accelerated = accelerated;
	}

	public void setAngles(float yaw, float pitch) {
		this.yaw = yaw;
		this.pitch = pitch;
	}
	
	@Override
	public boolean updateLinear() {
		
		if(yaw == NO_VALUE) {
			return true;
		}
		
		float sens;

		float max = 8.0F * (sens = 0.6F * StateFacade.getSettings().getSensitivity() + 0.2F) * sens * sens;
		

		int dx = (int) mouseX;

		int dy = (int) -mouseY;

		float roundedYaw = (float) (getPlayerYaw() + dx * max * 0.15);

		float roundedPitch = (float) (getPlayerPitch() - dy * max * 0.15);

		double deltaYaw = (yaw - roundedYaw);
		double deltaPitch = (pitch - roundedPitch);

		deltaYaw %= 360;
		deltaPitch %= 360;

		deltaYaw = MathUtil.wrapDegrees(deltaYaw);
		deltaPitch = MathUtil.wrapDegrees(deltaPitch);

		// Both differences are truncated to int, so 2.9 degrees counts as 2 against threshold.
		int deltaYawAbs = (int) Math.abs(deltaYaw);
		int deltaPitchAbs = (int) Math.abs(deltaPitch);

		double rotationSpeed = 0.25 * getSpeed();

		// This is the inverse of the pitch ratio, so yaw slows while pitch has farther to go. A
		// zero pitch difference gives infinity, and 0/0 gives NaN; neither is below 1, so speed is
		// unchanged.
		double slowdownMultiplier = (double) deltaYawAbs / (double) deltaPitchAbs;

		if (jitter && slowdownMultiplier < 1) {
			rotationSpeed *= slowdownMultiplier;
		}
		
		if(deltaYawAbs > threshold) {

			if (slowdown) {
				// Slowdown factor is (225 + diff)/180, so 45 degrees gives 1.5x.
				rotationSpeed *= (double) (180 + deltaYawAbs + 45) / 180.0;
			} else if (accelerated) {
				rotationSpeed += deltaYawAbs * (3 / 60.0);
			}

			// Clamped yaw adds the smaller of speed and the remaining difference, so a step never
			// passes the target.
			if (clamped && deltaYaw > 0) {
				mouseX += Math.min(rotationSpeed, deltaYaw);
			} else if (clamped) {
				mouseX -= Math.min(rotationSpeed, Math.abs(deltaYaw));
			} else {
				if (deltaYaw > 0) {
					mouseX += rotationSpeed;
				} else {
					mouseX -= rotationSpeed;
				}
			}

			return false;

		}
		
		return true;
		
	}

	public RotationController(Rotation aim) {
		this.yaw = aim.getYaw();
		this.pitch = aim.getPitch();
	}
	
	public boolean isClamped() {
		return clamped;
	}
	
	public void setTargetPoint(Rotation aim) {
		setAngles(aim.getYaw(), aim.getPitch());
	}
	
}

package app.linkage;

/**
 * Drives a progress value that rises while enabled and falls while disabled, and draws it with the
 * HUD batch through an offscreen buffer. updateProgress advances in timer steps of 10, tick
 * creates the buffer lazily once progress is visible, and render draws two passes, one with
 * direction (progress, 0) and one with (0, progress).
 */
public class ProgressBarRenderer {
	
	private boolean paused;
	private RenderBuffer renderer;
	private float progress;
	private int ticks;
	private boolean visible;
	
	private Timer timer = new Timer();
	
	private void updateProgress() {
		
		int tickReq = 10;
		if(!timer.hasPassed(tickReq)) {
			return;
		}
		
		float speed = 0.2f;
		
		// Counts whole steps elapsed. For example, 35 elapsed gives 3 steps and inc 0.6, which
		// adds 60 to ticks; the remainder is lost by the reset.
		int ticks = (int) (timer.getElapsed() / tickReq) ;
		
		float inc = ticks * speed;
		
		timer.reset();
		
		double max = 3.0;
		
		if(paused) {
			// ticks counts hundredths of progress up to max*100 = 300, so a full bar takes 15
			// single steps of 20.
			if(this.ticks < max * 100) {
				if(this.ticks == -1)
					this.ticks = 0;
				this.ticks += (inc * 100);
			}
		} else {
			if(this.ticks > 0) {
				this.ticks -= (inc * 100);
			}
		}
		
		// A value of -1 reads as zero progress. For example, ticks 150 gives 1.5/3 = 0.5, and the
		// clamp keeps any overshoot or negative within [0, 1].
		if(this.ticks != -1)
			progress = (float) ((this.ticks / 100f) / max);
		else progress = 0;
		
		progress = Math.max(progress, 0);
		progress = Math.min(progress, 1);
		
		visible = progress > 0;
		
	}
	
	public void tick() {
		
		updateProgress();
		
		if(!visible) {
			return;
		}
		
		if(renderer == null) {
			renderer = new RenderBuffer(StateFacade.getDisplayWidth(), StateFacade.getDisplayHeight());
		}
		
		renderer.bindWrite();
		
	}
	
	public void disable() {
		paused = false;
	}
	
	public void enable() {
		paused = true;
	}

	public void render() {
		
		// Draws nothing until updateProgress has made progress visible.
		if(!visible) {
			return;
		}
		
		renderer.bindRead();;
		
		GlShapes.hudBatch.begin();
		GlShapes.hudBatch.setRadius(20);
		
		GlShapes.hudBatch.setResolution(renderer.getWidth(), renderer.getHeight());
		
		GlShapes.hudBatch.setDirection(progress, 0);
		
		renderer.bindWrite();
		
		renderer.draw(true, 0, 0, StateFacade.getDisplayWidth() / 2d, StateFacade.getDisplayHeight() / 2d);
		
		renderer.bindRead();
		
		GlShapes.hudBatch.setDirection(0, progress);

		renderer.draw(true, 0, 0, StateFacade.getDisplayWidth() / 2d, StateFacade.getDisplayHeight() / 2d);
		
		GlShapes.hudBatch.end();
		
	}
	
}

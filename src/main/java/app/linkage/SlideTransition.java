/*
 * Two-phase transition stepped by processIndexed, with process and update drawing from the fields
 * it moves. First the content set by swap shrinks from scale 1 to 0.4 while shifting by offsetX
 * and offsetY, and then closed is set. After a 300-unit countdown, a second transform grows from
 * zoom 0.4 to 1 while its target slides to the origin. Then done is set, which isValid reports.
 * Each step scales by delta.
 */
package app.linkage;

public class SlideTransition implements Handler2
{
	private boolean done;
	private int remainingTicks;
	private Event content;
	private float offsetY;
	private float targetX;
	private float offsetX;
	private float targetY;
	private Color3 layer;
	protected static Gfx renderer;
	private boolean initialized;
	private float zoom;
	private boolean closed;
	private float scaleFactor;

	private static LoadException rethrow(LoadException e)
	{
		return e;
	}

	public SlideTransition(Color3 layer)
	{
		super();
		this.scaleFactor = 1.0F;
		this.offsetX = 0.0F;
		this.offsetY = 0.0F;
		this.zoom = 0.4F;
		this.targetX = 0.0F;
		this.targetY = 0.0F;
		this.initialized = false;
		this.closed = false;
		this.remainingTicks = 300;
		this.layer = layer;
	}

	public SlideTransition()
	{
		super();
		this.scaleFactor = 1.0F;
		this.offsetX = 0.0F;
		this.offsetY = 0.0F;
		this.zoom = 0.4F;
		this.targetX = 0.0F;
		this.targetY = 0.0F;
		this.initialized = false;
		this.closed = false;
		this.remainingTicks = 300;
	}

	@Override
	public void processIndexed(Context6 context, Bounds2 bounds, int delta) throws LoadException
	{
		try
		{
			// The target start depends on bounds, so it is set on the first call: 800x600 bounds
			// give (450, 150).
			if (!this.initialized)
			{
				this.initialized = true;
				this.targetX = (float) (bounds.getWidth() / 2 + 50);
				this.targetY = (float) (bounds.getHeight() / 4);
			}

			if (this.closed)
			{
				// after the delay, grow the zoom back to 1 and move the target to the origin
				try
				{
					this.remainingTicks -= delta;
					if (this.remainingTicks > 0)
					{
						return;
					}

					if (this.zoom < 1.0F)
					{
						this.zoom += (float) delta * 0.002F;
						if (this.zoom >= 1.0F)
							this.zoom = 1.0F;

						this.targetX -= (float) delta * 1.5F;
						if (this.targetX < 0.0F)
							this.targetX = 0.0F;

						this.targetY -= (float) delta * 0.5F;
						if (this.targetY < 0.0F)
							this.targetY = 0.0F;
					}
					else
					{
						// Set on the call after zoom is clamped to 1, since the clamping call
						// takes the growth branch and returns.
						this.done = true;
					}

					return;
				}
				catch (LoadException e)
				{
					throw rethrow(e);
				}
			}

			// shrink the content down to 0.4 while moving it away from the corner
			if (this.scaleFactor > 0.4F)
			{
				try
				{
					// At 0.002 per unit, going from 1 to 0.4 takes 300 units of delta; offsetX
					// reaches its cap of 50 after about 167 units.
					this.scaleFactor -= (float) delta * 0.002F;
					if (this.scaleFactor <= 0.4F)
						this.scaleFactor = 0.4F;
				}
				catch (LoadException e)
				{
					throw rethrow(e);
				}

				this.offsetX += (float) delta * 0.3F;
				if (this.offsetX > 50.0F)
					this.offsetX = 50.0F;

				this.offsetY += (float) delta * 0.5F;
				if (this.offsetY > (float) (bounds.getHeight() / 4))
				{
					this.offsetY = (float) (bounds.getHeight() / 4);
					return;
				}

				return;
			}

			// Reached only on a call that starts with the scale already at 0.4, so the call that
			// clamps it still returns in the first phase.
			this.closed = true;
		}
		catch (LoadException e)
		{
			throw rethrow(e);
		}
	}

	@Override
	public void update(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException
	{
		try
		{
			// Once closed, the content is still drawn, frozen at the offsets and 0.4 scale the
			// first phase left.
			if (this.closed)
			{
				canvas.translate(this.offsetX, this.offsetY);
				canvas.scale(this.scaleFactor, this.scaleFactor);
				canvas.setClip((int) this.offsetX, (int) this.offsetY, (int) ((float) bounds.getWidth() * this.scaleFactor), (int) ((float) bounds.getHeight() * this.scaleFactor));
				this.content.render(bounds, context, canvas);
				canvas.resetTransform();
				canvas.clearClip();
			}
		}
		catch (LoadException e)
		{
			throw rethrow(e);
		}

		// This transform and clip stay on the canvas after update returns; process clears them
		// with its opening resetTransform.
		canvas.translate(this.targetX, this.targetY);
		canvas.scale(this.zoom, this.zoom);
		canvas.setClip((int) this.targetX, (int) this.targetY, (int) ((float) bounds.getWidth() * this.zoom), (int) ((float) bounds.getHeight() * this.zoom));
	}

	@Override
	public void process(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException
	{
		try
		{
			canvas.resetTransform();
			if (!this.closed)
			{
				canvas.translate(this.offsetX, this.offsetY);
				canvas.scale(this.scaleFactor, this.scaleFactor);
				canvas.setClip((int) this.offsetX, (int) this.offsetY, (int) ((float) bounds.getWidth() * this.scaleFactor), (int) ((float) bounds.getHeight() * this.scaleFactor));
				this.content.render(bounds, context, canvas);
				canvas.resetTransform();
				canvas.clearClip();
			}
		}
		catch (LoadException e)
		{
			throw rethrow(e);
		}
	}

	@Override
	public boolean isValid()
	{
		return this.done;
	}

	@Override
	public void swap(Event previous, Event next)
	{
		// Only the incoming event is kept, and content must be set here before process or update
		// draws it.
		this.content = next;
	}

	static
	{
		renderer = GlFactory.create();
	}
}

/*
 * Draws a child handler in a fixed design resolution scaled onto the real viewport. attachViewport
 * stores the bounds and calls updateLayout, which sizes the scaled area and maps input back to
 * design coordinates; render centers that area and draws the child under pushed state.
 * updateLayout reads the viewport, so attachViewport must come first.
 */
package app.linkage;

public class ScaledView implements InputHandler
{
	private InputHandler child;
	private static Gfx gfx = GlFactory.getGfx();
	
	private Bounds2 viewport;
	
	private boolean keepAspect;
	
	private float designWidth, designHeight;
	private int viewWidth, viewHeight;
	
	public ScaledView(InputHandler child, int designWidth, int designHeight)
	{
		this(child, designWidth, designHeight, false);
	}
	
	public ScaledView(InputHandler child, int designWidth, int designHeight, boolean keepSceenAspect)
	{
		this.child = child;
		this.designWidth = designWidth;
		this.designHeight = designHeight;
		this.keepAspect = keepSceenAspect;
	}
	
	@Override
	public void attachViewport(Bounds2 bounds) throws LoadException 
	{
		this.viewport = bounds;
		updateLayout();
		child.attachViewport(bounds);
	}

	@Override
	public final void render(Bounds2 bounds, Canvas2 g) throws LoadException 
	{
		int x0 = 0, y0 = 0;
		// Leftover space is split evenly so the scaled area is centered; e.g. bounds height 768
		// with view height 614 gives y0 = 77.
		if(viewHeight < bounds.getHeight())
		{
			y0 = (bounds.getHeight() - viewHeight)/2;
		}
		if(viewWidth < bounds.getWidth())
		{
			x0 = (bounds.getWidth() - viewWidth)/2;
		}
		
		// push gl state
		GLStateScope.begin();
		
		// push throughput state
		g.pushState(x0, y0, viewWidth, viewHeight);
		gfx.translate(x0, y0, 0.0F);
		// Scaling by view size over design size lets the child draw in design units.
		g.scale(viewWidth / designWidth, viewHeight / designHeight);
		
		// render
		gfx.pushMatrix();
		child.render(bounds, g);
		gfx.popMatrix();
		
		// pop throughput state
		g.popState();
		// pop gl state
		GLStateScope.restore();
		
		afterRender(bounds, g);
	}
	
	protected void afterRender(Bounds2 bounds, Canvas2 g)
	{
	}
	
	@Override
	public void update(Bounds2 bounds, int layerId) throws LoadException 
	{
		// Layout is recomputed whenever the computed view size differs from the current bounds.
		if(viewHeight != bounds.getHeight() || viewWidth != bounds.getWidth())
		{
			updateLayout();
		}
		
		child.update(bounds, layerId);
	}
	
	public void updateLayout() throws LoadException 
	{
		// With keepAspect the design is scaled uniformly; e.g. design 800x480 (wide) on a 1024x768
		// viewport (not wide) takes the width branch with sw = 1.28, giving a 1024x614 view.
		if(keepAspect)
		{
			// a width/height ratio above 1.6 counts as wide
			boolean screenWide = viewport.getWidth() / ((float) viewport.getHeight()) > 1.6;
			boolean designWide = designWidth / designHeight > 1.6;
			
			float sw = viewport.getWidth() / (float)designWidth;
			float sh = viewport.getHeight() / (float)designHeight;
			if(designWide & screenWide)
			{
				float s = sw < sh ? sw : sh;
				viewWidth = (int)(s * designWidth);
				viewHeight = (int)(s * designHeight);
			}
			else if(designWide & !screenWide)
			{
				viewWidth = (int)(sw * designWidth);
				viewHeight = (int)(sw * designHeight);
			}
			else if(!designWide & screenWide)
			{
				viewWidth = (int)(sh * designWidth);
				viewHeight = (int)(sh * designHeight);
			}
			else
			{
				float s = sw < sh ? sw : sh;
				viewWidth = (int)(s * designWidth);
				viewHeight = (int)(s * designHeight);
			}
		}
		else
		{
			// Without keepAspect the view fills the viewport, stretching the design.
			viewWidth = viewport.getWidth();
			viewHeight = viewport.getHeight();
		}
		
		// setup viewport
		if(child instanceof ComponentView)
			viewport.getInputTransform().setTarget( ((ComponentView)child) );
		// Input scale is the inverse of the draw scale, so 1024 px across maps back to 800 design
		// units (0.78125 per pixel).
		viewport.getInputTransform().setScale(designWidth / viewWidth, designHeight / viewHeight);
		int offY = 0, offX = 0;
		if(viewHeight < viewport.getHeight())
		{
			offY = (viewport.getHeight() - viewHeight)/2;
		}
		if(viewWidth < viewport.getWidth())
		{
			offX = (viewport.getWidth() - viewWidth)/2;
		}
		// The centering gap converted to design units and negated; e.g. 77 px over scale 614/480
		// (about 1.279) gives about -60.
		viewport.getInputTransform().setOffset(-offX/(viewWidth / designWidth), -offY/(viewHeight / designHeight));
	}

	@Override
	public boolean isReady() 
	{
		return child.isReady();
	}

	@Override
	public String getName() 
	{
		return child.getName();
	}
	
}

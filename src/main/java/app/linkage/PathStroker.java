/*
 * Draws a Polygon2 through the shared Gfx sink or pen obtained from GL when the class loads.
 * Outline drawing walks the flat vertex array, while shape drawing goes through drawCurves, which
 * emits each path triangle's three points after passing them through a VectorMapper chosen by the
 * caller. Each public draw method saves the texture bound before the call. It then unbinds or
 * binds its own texture, draws, and rebinds the saved texture, or unbinds if none was bound.
 */
package app.linkage;

public final class PathStroker {

	/**
	 * Both are fetched once at class initialization and shared by all calls.
	 */
	private static Gfx sink = GL.getGfx();
	private static Controllable pen = GL.getPen();

	/**
	 * Vertices are read as x,y pairs, so the array must have even length; a closed polygon repeats
	 * its first point to close the line, which needs at least one pair.
	 */
	public static final void strokePolyline(Polygon2 p) {
		
		Codec previous = TextureHandle.getBoundTexture();
		TextureHandle.unbind();		
		float coords[] = p.getVertices();
		pen.begin();
		
		for(int i = 0; i < coords.length; i += 2) {
			pen.vertex(coords[i], coords[i+1]);			
		}
		
		if(p.isClosed())
			pen.vertex(coords[0], coords[1]);
	
		pen.end();
		if(previous != null) {
			previous.bind();
		} else {
			TextureHandle.unbind();
		}
	}
	
	public static final void strokeShape(final Polygon2 p) {
		
		// Skips polygons with no path or no triangles before any texture state is touched.
		if(!PathStroker.hasPoints(p)) return;
		Codec previous = TextureHandle.getBoundTexture();

		TextureHandle.unbind();
		drawCurves(p,	new NullFloatPairMapper());

		if(previous != null) {
			previous.bind();
		} else {
			TextureHandle.unbind();
		}
	}
	
	// Emits three points per path segment, using the mapper's coordinates when it returns any.
	private static final void drawCurves(
			final Polygon2 p, final VectorMapper ctr) {
		
		Drawable2 pth = p.getPath();
		Gfx c2d = PathStroker.sink;
		
		c2d.begin(4);
		for(int j = 0; j < pth.triangleCount(); j++) {
			
			for(int i = 0; i < 3; i++) {
				float point[] = pth.vertex(j, i);
				float mapped[] = ctr.mapPair(p, point[0], point[1]);		
				if(mapped == null) {
					c2d.vertex(point[0], point[1]);
				} else {
					c2d.vertex(mapped[0], mapped[1]);
				}	
			}
		}	
		
		c2d.end();
	}
	
	// Draws the vertices shifted by the source's offsets, binding its texture at each vertex.
	public static final void drawOutline(
		final Polygon2 pgon,
		final OffsetSource insets) {

			// Unlike the other shape methods there is no hasPoints check; the offset source
			// supplies both a texture, bound before each vertex, and an offset added to it.
			final float coords[] = pgon.getVertices();
			
			Codec m = TextureHandle.getBoundTexture();
			
			TextureHandle.unbind();
		
			float fv[] = pgon.getCenter();
			Gfx c2d = PathStroker.sink;
			Point2F inset;
			
			c2d.begin(3);
			for(int i = 0; i < coords.length; i +=2) {
		
				insets.textureAt(pgon, coords[i], coords[i + 1]).bind();
		
				inset = insets.offsetAt(pgon, coords[i], coords[i + 1]);
				c2d.vertex(
					coords[i] + inset.x,
					coords[i + 1] + inset.y);
			}

			// Closed outlines revisit the first vertex with its texture and offset to close the
			// loop.
			if(pgon.isClosed()) {
				insets.textureAt(pgon, coords[0], coords[1]).bind();
		
				inset = insets.offsetAt(pgon, coords[0], coords[1]);
				c2d.vertex(
					coords[0] + inset.x,
					coords[1] +inset.y);
			}

			c2d.end();

			if(m != null) {
				m.bind();
			} else {
				TextureHandle.unbind();
			}
	}

	public static final void drawScaled(final Polygon2 pgon, final Drawable asset, final float width, final float height ) {
		
		if(!PathStroker.hasPoints(pgon)) return;

		Codec u = TextureHandle.getBoundTexture();
		asset.getTexture().bind();
		
		PathStroker.drawCurves(pgon, new OffsetPath(width, height, asset)

		);

		pgon.getVertices();
		if( u != null) {
			u.bind();
		} else {
			TextureHandle.unbind();
		}
		
	}

	/**
	 * Delegates to drawAt with both gaps set to 1.
	 */
	public final static void drawUnit(final Polygon2 p, final Drawable asset) {
		
		drawAt(p, asset, 1F, 1F);
		
	}

	
	
	public final static void drawFiltered(
			
			final Polygon2 p, 
			final Drawable q, 
			final Filter filter) {
		
		Codec u = TextureHandle.getBoundTexture();
		q.getTexture().bind();

		float[] center = p.getCenter();
		PathStroker.drawCurves(p, 
		
			new FilterPath(filter));

		if( u != null) {
			u.bind();
		} else {
			TextureHandle.unbind();
		}
	}
	
	public static final void drawOutlined(
		final Polygon2 p,
		final OffsetSource offsets) {

			if(!PathStroker.hasPoints(p)) return;

			Codec u = TextureHandle.getBoundTexture();
			TextureHandle.unbind();
			
			float[] center = p.getCenter();
			PathStroker.drawCurves(p, new OutlinePath(offsets));
			
			if( u != null) {
				u.bind();
			} else {
				TextureHandle.unbind();
			}
	}

	public final static void drawAt(
			final Polygon2 p, 
			final Drawable pattern,
			final float gap_width,
			final float gap_height) {
		
			if(!PathStroker.hasPoints(p)) return;

			final float coords[] = p.getVertices();
			
			Codec u = TextureHandle.getBoundTexture();
			pattern.getTexture().bind();

			// The bounds are computed, but only the gaps and pattern are passed to the mapper.
			float left = p.getOriginX();
			float top = p.getOriginY();
			
			float width = p.getMaxX() - left;
			float height = p.getMaxY() - top;
		
			PathStroker.drawCurves(
				p,
				new CoordinateMapper(gap_width, gap_height, pattern));
			
			if(u != null) {
				u.bind();
			} else {
				TextureHandle.unbind();
			}
	}

	final static Gfx getSink() {
		return sink;
	}

	public final static void drawShadowed(
			
		final Polygon2 pgon,
		final Drawable texture,
		final float shadow_width,
		final float shadow_height,
		final OffsetSource offset) {
			

			if(!PathStroker.hasPoints(pgon)) return;
			Codec previous = TextureHandle.getBoundTexture();
			texture.getTexture().bind();			
			float[] fv = pgon.getCenter();	
			PathStroker.drawCurves(pgon, 

					new ShadowPath(offset, fv, shadow_width, shadow_height, texture));

			if(previous != null) {
				previous.bind();
			} else {
				TextureHandle.unbind();
			}
	}

	/**
	 * False when the path is null or has zero triangles.
	 */
	public final static boolean hasPoints(Polygon2 p) {
		
		return p.getPath() == null ? false : p.getPath().triangleCount() != 0;
	}

	public final static void drawSmall(Polygon2 pgon, Drawable asset) {
		

		// Delegates to drawScaled with width and height of 0.01.
		PathStroker.drawScaled(pgon, asset, .01F, .01F);
	}

}

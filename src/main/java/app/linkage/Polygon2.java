/*
 * An abstract 2D polygon stored as a flat x,y vertex array, with cached bounds, center, radius and
 * a drawable path. Most accessors call ensureUpToDate, which recomputes the cached values only
 * while boundsDirty is set. Subclasses provide computeBounds and transform. The origin and center
 * setters move the vertices and cached values in place and mark only the path stale. buildPath
 * then rebuilds the path lazily on the next getPath, close or refresh. Intersection and
 * subtraction are handed to a ShapeOperator.
 */
package app.linkage;

import java.io.Serializable;

public abstract class Polygon2 implements Serializable {
	/**
	 * Coordinates are interleaved, so vertex n sits at indices 2n and 2n+1 and the vertex count is
	 * the array length divided by two.
	 */
	protected float[] vertices;
	protected float minX;
	protected float minY;
	protected float maxX;
	protected float maxY;
	protected float radius;
	protected float originX;
	protected float originY;
	protected float[] center;
	/**
	 * Starts true so that the first accessor call fills in the bounds, center and radius.
	 */
	protected boolean boundsDirty = true;
	/**
	 * Not serialized; after deserialization the path is null, which makes buildPath rebuild it.
	 */
	protected transient Drawable2 path;
	protected boolean pathDirty;
	
	private static Widget4[] factories;

	static {
		if(getFactories() != null) {
			setFactories(new Widget4[1]);
		}
	}

	public void setPosition(float x, float y) {
		this.setOriginX(x);
		this.setOriginY(y);
	}

	/**
	 * Keeps the largest squared distance from the center and takes one square root at the end;
	 * with vertices (0,0) and (4,0) and center (2,0), the squared maximum is 4 and the radius is
	 * 2.
	 */
	protected void computeRadius() {
		this.radius = 0;

		for(int i = 0; i < this.vertices.length; i += 2) {
			float distance = (this.vertices[i] - this.center[0])*(this.vertices[i] - this.center[0])
					+ (this.vertices[i + 1] - this.center[1])*(this.vertices[i + 1] - this.center[1]);

            // Requires center to be filled in already, which ensureUpToDate guarantees by calling
            // computeCenter first.
            this.radius = this.radius > distance ? this.radius : distance;
		}

		this.radius = (float)Math.sqrt(this.radius);
	}

    public abstract Polygon2 transform(Transform t);

	public Polygon2[] intersect(Polygon2 other) {
		ShapeOperator operator = new ShapeOperator();

		return operator.intersect(this, other);
	}

	public float getCenterY() {
		this.ensureUpToDate();

		return this.center[1];
	}

	public float getOriginX() {
		return this.originX;
	}

	public void setOrigin(Point2 point) {
		this.setOriginX(point.x);
		this.setOriginY(point.y);
	}

	/**
	 * A shape whose edges cross this polygon's edges is rejected before any vertex is tested;
	 * otherwise every vertex must pass containsPoint.
	 */
	public boolean containsShape(Polygon2 shape) {
		if(shape.overlaps(this)) {
			return false;
		}

		for(int i = 0; i < shape.getVertexCount(); i++) {
			float[] coordinate = shape.getVertex(i);

			if(!this.containsPoint(coordinate[0], coordinate[1])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads the cached bounds without refreshing them, so the result is current only after some
	 * refreshing accessor has run.
	 */
	public float getHeight() {
		return this.maxY - this.minY;
	}

	// Even-odd crossing test against every edge of the polygon.
	public boolean containsPoint(float x, float y) {
		this.ensureUpToDate();

		if(this.vertices.length == 0) {
			return false;
		}

		boolean b = false;
		int size = this.vertices.length;
		// Seeding the previous vertex with the last one makes the first pass test the closing edge
		// from the last vertex back to vertex 0.
		float px = this.vertices[size - 2];
		float py = this.vertices[size - 1];

		for(int i = 0; i < size; i += 2) {
			float qx;
			float qy;
			float rx;
			float ry;

			// Orders the edge endpoints so that q is the left one and r the right one, which keeps
			// the sign of the cross-product test steady.
			if(this.vertices[i] > px) {
				rx = this.vertices[i];
				ry = this.vertices[i + 1];
				qx = px;
				qy = py;
			}
			else {
				rx = px;
				ry = py;
				qx = this.vertices[i];
				qy = this.vertices[i + 1];
			}

			// The first clause holds when x falls inside the edge's half-open x range, so a vertex
			// shared by two edges is counted once; the second holds when the point lies below the
			// edge line.
			if(((this.vertices[i] < x) == (x <= px))
					&& ((double)y - qy)*(rx - qx) < ((double)ry - qy)*(x - qx)) {
				b = !b;
			}

			px = this.vertices[i];
			py = this.vertices[i + 1];
		}

		return b;
	}

	public Drawable2 getPath() {
		this.ensureUpToDate();
		this.buildPath();

		return this.path;
	}

	public static Widget4[] getFactories() {
		return factories;
	}

	public float getCenterX() {
		this.ensureUpToDate();

		return this.center[0];
	}

	/**
	 * Returns a fresh two-element copy, so changing it leaves the polygon as it was.
	 */
	public float[] getVertex(int index) {
		this.ensureUpToDate();

		float[] vertex = new float[2];

		vertex[0] = this.vertices[index*2];
		vertex[1] = this.vertices[index*2 + 1];

		return vertex;
	}

	public static void setFactories(Widget4[] factories) {
		Polygon2.factories = factories;
	}

	public float[] getNormal(int index) {
		float[] v0 = this.getVertex(index);
		// Neighbor indices wrap around, so vertex 0's previous neighbor is the last vertex and the
		// last vertex's next neighbor is vertex 0.
		int size = index - 1 < 0 ? this.getVertexCount() - 1 : index - 1;
		float[] v1 = this.getVertex(size);
		size = index + 1 >= this.getVertexCount() ? 0 : index + 1;
		float[] v2 = this.getVertex(size);
		float[] n1 = this.normalBetween(v1, v0);
		float[] n2 = this.normalBetween(v0, v2);
		float[] n0;

		// At the ends of an open polygon there is only one adjoining edge, so its normal is used
		// alone; elsewhere the two edge normals are averaged and scaled back to unit length.
		if(index == 0 && !this.isClosed()) {
			n0 = n2;
		}
		else if(index == this.getVertexCount() - 1 && !this.isClosed()) {
			n0 = n1;
		}
		else {
			float dx = (n1[0] + n2[0])/2;
			float dy = (n1[1] + n2[1])/2;
			float length = (float)Math.sqrt(dx*dx + dy*dy);
			n0 = new float[] {dx/length, dy/length};
		}
		
		return n0;
	}

	public boolean hasVertex(float x, float y) {
		if(this.vertices.length == 0) {
			return false;
		}

		this.ensureUpToDate();

		for(int i = 0; i < this.vertices.length; i += 2) {
			if(this.vertices[i] == x && this.vertices[i + 1] == y) {
				return true;
			}
		}

		return false;
	}

	public float getOriginY() {
		return this.originY;
	}

	/**
	 * Rotates the direction v1 minus v2 by a quarter turn and divides by its length; for v1 (1,0)
	 * and v2 (0,0) this gives (-0.0, 1). An edge of zero length yields NaN.
	 */
	private float[] normalBetween(float[] v1, float[] v2) {
		float dx = v1[0] - v2[0];
		float dy = v1[1] - v2[1];
		float length = (float)Math.sqrt(dx*dx + dy*dy);

		return new float[] {-(dy/length), dx/length};
	}

	public boolean hitTest(float x, float y) {
		if(this.vertices.length == 0) {
			return false;
		}

		this.ensureUpToDate();

		Segment segment = new Segment(0, 0, 0, 0);
		Point2 point = new Point2(x, y);
		
		// The next index wraps to 0, so the edge from the last vertex back to the first is also
		// tested with the Segment's contains.
		for(int i = 0; i < this.vertices.length; i = i + 2) {
			int k = i + 2;
			k = k >= this.vertices.length ? 0 : k;

			segment.set(this.vertices[i], this.vertices[i + 1], this.vertices[k], this.vertices[k + 1]);

			if(segment.contains(point)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Moves every y coordinate, the center and the y bounds by the same amount; going from 0 to 5
	 * adds 5 to each. Because boundsDirty is not set, the cached values are shifted rather than
	 * recomputed.
	 */
	public void setOriginY(float origin) {
		if(origin != this.originY) {
			float change = origin - this.originY;
			this.originY = origin;

			if(this.vertices == null || this.center == null) {
				this.ensureUpToDate();
			}

			// Only odd indices hold y coordinates.
			for(int i = 0; i < this.vertices.length/2; i++) {
				this.vertices[i*2 + 1] = this.vertices[i*2 + 1] + change;
			}

			this.center[1] = this.center[1] + change;
			origin = origin + change;
			this.maxY = this.maxY + change;
			this.minY = this.minY + change;
			this.pathDirty = true;
		}
	}

	protected abstract void computeBounds();

	/**
	 * Returns the backing array itself, so writing into it changes the polygon without marking
	 * anything dirty.
	 */
	public float[] getVertices() {
		this.ensureUpToDate();
		return this.vertices;
	}
	
	/**
	 * The order matters: computeBounds runs first, computeRadius reads the center that
	 * computeCenter has just made, and then the min/max scan uses the final vertices.
	 */
	protected final void ensureUpToDate() {
		if(this.boundsDirty) {
			this.computeBounds();
			this.computeCenter();
			this.computeRadius();

			// With no vertices the min/max values stay as they were, and computeCenter has already
			// divided zero by zero, which leaves the center as NaN.
			if(this.vertices.length > 0) {
				this.maxX = this.vertices[0];
				this.maxY = this.vertices[1];
				this.minX = this.vertices[0];
				this.minY = this.vertices[1];

				for(int i = 0; i < this.vertices.length/2; i++) {
					this.maxX = Math.max(this.vertices[i*2], this.maxX);
					this.maxY = Math.max(this.vertices[i*2 + 1], this.maxY);
					this.minX = Math.min(this.vertices[i*2], this.minX);
					this.minY = Math.min(this.vertices[i*2 + 1], this.minY);
				}
			}

			this.boundsDirty = false;
			this.pathDirty = true;
		}
	}

	public float[] getCenter() {
		this.ensureUpToDate();

		return this.center;
	}

	public float getMinY() {
		this.ensureUpToDate();

		return this.minY;
	}

	public float getRadius() {
		this.ensureUpToDate();

		return this.radius;
	}

	/**
	 * Keeps a vertex only when the unit directions of its incoming and outgoing edges differ, so
	 * for (0,0),(1,0),(2,0),(2,2) the vertex (1,0) is dropped. The comparison is exact float
	 * equality, so nearly collinear points are kept.
	 */
	public Polygon2 simplify() {
		Polygon polygon = new Polygon();

		for(int i = 0; i < this.getVertexCount(); i++) {
			int k = i + 1;

			if(k >= this.getVertexCount()) {
				k = 0;
			}

			int j = i - 1;

			if(j < 0) {
				j = this.getVertexCount() - 1;
			}

			float dx1 = this.getVertex(i)[0] - this.getVertex(j)[0];
			float dy1 = this.getVertex(i)[1] - this.getVertex(j)[1];
			float dx2 = this.getVertex(k)[0] - this.getVertex(i)[0];
			float dy2 = this.getVertex(k)[1] - this.getVertex(i)[1];
			float mag1 = (float)Math.sqrt(dx1*dx1 + dy1*dy1);
			float mag2 = (float)Math.sqrt(dx2*dx2 + dy2*dy2);
			float x1 = dx1/mag1;
			float y1 = dy1/mag1;
			float x2 = dx2/mag2;
			float y2 = dy2/mag2;

			if(x1 != x2 || y1 != y2) {
				polygon.addPoint(this.getVertex(i)[0], this.getVertex(i)[1]);
			}
		}

		return polygon;
	}

	public float getMaxX() {
		this.ensureUpToDate();

		return this.maxX;
	}

	/**
	 * Wraps the current path; if nothing has marked the path dirty, buildPath keeps it, so a
	 * second call wraps the wrapper again.
	 */
	public void close() {
		this.ensureUpToDate();
		this.buildPath();
		this.path = new PathWrapper(this.path);
	}

	public float getWidth() {
		return this.maxX - this.minX;
	}

	/**
	 * Computes the arithmetic mean of the vertices; the integer division length/2 is the vertex
	 * count.
	 */
	protected void computeCenter() {
		this.center = new float[] {0, 0};

		for(int i = 0, l = this.vertices.length; i < l; i += 2) {
			this.center[0] += this.vertices[i];
			this.center[1] += this.vertices[i + 1];
		}

		this.center[0] /= this.vertices.length/2;
		this.center[1] /= this.vertices.length/2;
	}

	public int getVertexCount() {
		this.ensureUpToDate();
		
        return this.vertices.length/2;
    }

	/**
	 * Returns the index of the first vertex that matches exactly, or -1. Unlike hasVertex it does
	 * not refresh the cache first.
	 */
	public int indexOfVertex(float x, float y) {
		for(int i = 0; i < this.vertices.length; i += 2) {
			if(this.vertices[i] == x && this.vertices[i + 1] == y) {
				return i/2;
			}
		}

		return -1;
	}

	/**
	 * The early return only applies when a path already exists, so a null path always leads to a
	 * rebuild.
	 */
	protected void buildPath() {
		if(!this.pathDirty && this.path != null) {
			return;
		}

		// Fewer than three vertices (six floats) build no path, yet the path is still marked
		// clean, so any earlier path is kept.
		if(this.vertices.length >= 6) {
			boolean counterClockwise = true;
			float area = 0;

			for(int i = 0; i < this.vertices.length/2 - 1; i++) {
				float x1 = this.vertices[i*2];
				float y1 = this.vertices[i*2 + 1];
				float x2 = this.vertices[i*2 + 2];
				float y2 = this.vertices[i*2 + 3];
                float wedge = x1*y2 - y1*x2;

                area += wedge;
			}

			area /= 2;
			counterClockwise = area > 0 ? true : false;
			this.path = new PathBuilder2();

			for(int i = 0; i < this.vertices.length; i += 2) {
				this.path.addPoint(this.vertices[i], this.vertices[i + 1]);
			}

			this.path.closePath();
		}

		this.pathDirty = false;
	}

	public void refresh() {
		this.ensureUpToDate();
		this.getPath();
	}

	public float getMaxY() {
		this.ensureUpToDate();

		return this.maxY;
	}

	/**
	 * Same in-place translation as setOriginY, applied to even indices, the center x value and the
	 * x bounds.
	 */
	public void setOriginX(float origin) {
		if(origin != this.originX) {
			float change = origin - this.originX;
			this.originX = origin;

			if(this.vertices == null || this.center == null) {
				this.ensureUpToDate();
			}

			for(int i = 0; i < this.vertices.length/2; i++) {
				this.vertices[i*2] = this.vertices[i*2] + change;
			}

			this.center[0] = this.center[0] + change;
			origin = origin + change;
			this.maxX = this.maxX + change;
			this.minX = this.minX + change;
			this.pathDirty = true;
		}
	}

	public boolean isClosed() {
		return true;
	}

	public float getMinX() {
		this.ensureUpToDate();

		return this.minX;
	}

	public Point2 getOrigin() {
		return new Point2(this.getOriginX(), this.getOriginY());
	}

	/**
	 * Tests each edge pair with a parametric line intersection; the edges cross when both
	 * parameters lie in [0,1]. An open polygon skips its closing edge by dropping one vertex pair
	 * from the edge count. Parallel edges make the divisor zero, so the parameters become infinite
	 * or NaN and fail the range check.
	 */
	public boolean overlaps(Polygon2 other) {
		this.ensureUpToDate();
		
		float[] vertices1 = this.getVertices();
		float[] vertices2 = other.getVertices();
		int edgeCount1 = vertices1.length;
		int edgeCount2 = vertices2.length;
		boolean intersects = false;

		if(this.isClosed()) {
			//Do nothing
		}
		else {
			edgeCount1 -= 2;
		}

		if(other.isClosed()) {
			//Do nothing
		}
		else {
			edgeCount2 -= 2;
		}

		for(int i = 0; i < edgeCount1; i += 2) {
			int x3 = i + 2;

			if(x3 >= vertices1.length) {
				x3 = 0;
			}

			for(int j = 0; j < edgeCount2; j += 2) {
				int x4 = j + 2;

				if(x4 >= vertices2.length) {
					x4 = 0;
				}

				double a = (double)(vertices1[x3] - vertices1[i])*(vertices2[j + 1] - vertices1[i + 1])
						- (vertices1[x3 + 1] - vertices1[i + 1])*(vertices2[j] - vertices1[i]);
				double b = (vertices1[x3 + 1] - vertices1[i + 1])*(vertices2[x4] - vertices2[j])
						- (vertices1[x3] - vertices1[i])*(vertices2[x4 + 1] - vertices2[j + 1]);
				double ua = a/b;
				a = (double)(vertices2[x4] - vertices2[j])*(vertices2[j + 1] - vertices1[i + 1])
						- (vertices2[x4 + 1] - vertices2[j + 1])*(vertices2[j] - vertices1[i]);
				b = (vertices1[x3 + 1] - vertices1[i + 1])*(vertices2[x4] - vertices2[j])
						- (vertices1[x3] - vertices1[i])*(vertices2[x4 + 1] - vertices2[j + 1]);
				double ub = a/b;

				if(ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1) {
					intersects = true;
				}
			}

			if(intersects) {
				break;
			}
		}

		return intersects;
	}

	/**
	 * Moves the polygon by the gap between the target and the current center; for a center at 3
	 * and a target of 10, originY grows by 7.
	 */
	public void setCenterY(float y) {
		if(this.vertices == null || this.center == null) {
			this.ensureUpToDate();
		}

		float curY = getCenterY();
		float difference = y - curY;

		this.setOriginY(this.originY + difference);
	}

	public Polygon2[] subtract(Polygon2 other) {
		ShapeOperator operator = new ShapeOperator();
		
		return operator.subtract(this, other);
	}

	/**
	 * Same as setCenterY, applied along x through setOriginX.
	 */
	public void setCenterX(float x) {
		if(this.vertices == null || this.center == null) {
			this.ensureUpToDate();
		}

		float curX = this.getCenterX();
		float difference = x - curX;

		this.setOriginX(this.originX + difference);
	}

}

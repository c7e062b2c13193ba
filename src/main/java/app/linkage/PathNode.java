package app.linkage;

import java.io.Serializable;

/** Ориентированный пошаговый путь нод. */
class PathNode implements Serializable {
	/** Точка ноды. */
	protected Offset point;
	/** Нормаль в точке ноды. */
	protected double normalX, normalY;
	/** Кривизна поворота (1.0..-1.0). */
	protected double curvature;
	/**
	 * Length of the segment belonging to this node.
	 */
	protected double segmentLength;
	/** Следующая нода. */
	protected PathNode next;
	/** Предыдущая нода. */
	protected PathNode prev;

	/** Создать ноду. */
	public PathNode(Offset point) {
		this.point = point;
	}

	/** Вставить ноду перез следующей. */
	public void insertBefore(PathNode node) {
		// Splices node between this node and next. Needs a non-null next, as in a closed chain.
		next.prev = node;
		node.next = next;
		next = node;
		node.prev = this;
	}

	/** Вставить ноду после предыдущей. */
	public void insertAfter(PathNode node) {
		// Splices node between prev and this node. Needs a non-null prev.
		prev.next = node;
		node.prev = prev;
		prev = node;
		node.next = this;
	}

	/** Убрать ноду из чейна. */
	public void unlink() {
		// Needs both neighbours. Afterwards this node is detached, with null links.
		prev.next = next;
		next.prev = prev;
		next = null;
		prev = null;
	}

	/** Вычислить кривизну поворота. */
	public void computeCurvature() {
		// Nudges a point that coincides with a neighbour so the segment length is not zero in the
		// divisions below. This changes point itself.
		if (prev.point.equals(point))
			point.x += 0.01f;

		double aLen = hypot(point.x - prev.point.x, point.y - prev.point.y);
		double aNormX = (point.x - prev.point.x) / aLen;
		double aNormY = (point.y - prev.point.y) / aLen;
		if (next.point.equals(point))
			point.y += 0.01f;

		double bLen = hypot(next.point.x - point.x, next.point.y - point.y);
		double bNormX = (next.point.x - point.x) / bLen;
		double bNormY = (next.point.y - point.y) / bLen;
		double cNormX = -aNormY;
		double cNormY = aNormX;

		// Нормаль — полусумма перпендикуляров к обоим сегментам.
		normalX = (cNormX - bNormY) * 0.5f;
		normalY = (cNormY + bNormX) * 0.5f;

		// Сегменты почти противоположны, нормаль вырождена.
		if (normalX * normalX + normalY * normalY < 0.00001) {
			// Near-reversal of direction: curvature is fixed at 1 instead of computed.
			normalX = aNormX;
			normalY = bNormY;
			curvature = 1;
			if (aNormX * bNormX + aNormY * bNormY > 0) {
				normalX = -aNormX;
				normalY = -aNormY;
			}
			return;
		}

		// Projection of the normal onto the outgoing direction. Example: a=(1,0), b=(0,1) gives
		// normal (-0.5,0.5) and curvature 0.5.
		curvature = normalX * bNormX + normalY * bNormY;
	}

	/** Находит проекцию точки node на нормаль. */
	public double normalProjection(PathNode node) {
		double nodeDeltaX = node.point.x - point.x;
		double nodeDeltaY = node.point.y - point.y;

		double nodeDistance = hypot(nodeDeltaX, nodeDeltaY);
		// The normal is at most unit length, so the result lies in -1..1. A node at the same point
		// gives NaN.
		return (normalX * nodeDeltaX + normalY * nodeDeltaY) / nodeDistance;
	}

	/** Лежит ли точка node в угле этой ноды. */
	public boolean isFacing(PathNode node) {
		return isInsideWedge(node.point.x - point.x, node.point.y - point.y);
	}

	/** Определить, входит вектор в допустимый углв. */
	public boolean isInsideWedge(double deltaX, double deltaY) {
		boolean before = (prev.point.y - point.y) * deltaX +
				(point.x - prev.point.x) * deltaY >= 0;
		boolean after = (point.y - next.point.y) * deltaX +
				(next.point.x - point.x) * deltaY >= 0;
		// With negative curvature the wedge is the union of both half-planes. Otherwise it is
		// their intersection.
		return curvature < 0 ? before | after : before & after;
	}

	/** Кривизна отрицательна. */
	public boolean isConvex() {
		return curvature < 0;
	}

	private double hypot(double x, double y) {
		return Math.sqrt(x * x + y * y);
	}
}

/*
 * Returns the squared distance between (x1,y1) and (x2,y2), ignoring source and canvas; (0,0) to
 * (3,4) gives 25.
 */
package app.linkage;

public class DistanceSquared implements LightCalculator
{
	@Override
	public float calculate(final MeasurableSource source,
		final Canvas canvas, final int x1, final int y1,
		final int x2, final int y2)

	{
		final float dx, dy;
		return ((dx = x2 - x1) * dx) + ((dy = y2 - y1) *
			dy);
	}
}

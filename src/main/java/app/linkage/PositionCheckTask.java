/*
 * A MoveToTarget step that returns at once on each execute while StateFacade.getBlendView().c() is
 * true. Otherwise it moves, refreshes and asks Clock.isDue whether the holder's setting at slot is
 * due at the floored coordinates. When it is due, the target is taken from the holder once and the
 * task finishes.
 */
package app.linkage;

class PositionCheckTask
	extends MoveToTarget
{
	final double[] coords;
	final int slot;
	boolean done;
	final Connection holder;
	
	@Override
	public void execute()
	{
		if (StateFacade.getBlendView().c()) {
			return;
		}
		moveToTarget();
		refresh();
		
		Setting setting = Connection.lookupEntry(holder, slot);
		if (Clock.isDue(setting, new IntTriple(MathHelper.floorToInt(coords[0]), MathHelper.floorToInt(coords[1]), 
			MathHelper.floorToInt(coords[2]))))
		{
			// The target is assigned only once; later passes go straight to finish().
			if (!done)
			{
				setTarget(holder.targetAt(slot));
				done = true;
			}
			finish();
		}
	}
	
	PositionCheckTask(Connection connection, double tileX, double tileY, double tileZ, int height, double[] targetCoords)
	{
		super(tileX, tileY, tileZ);
		
		done = false;
		holder = connection;
		slot = height;
		// The array is kept by reference, so later writes to it change the position being checked.
		coords = targetCoords;
	}
}

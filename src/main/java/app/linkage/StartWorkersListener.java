/*
 * Event listener that starts the item list's workers only when the event code is 0; other codes
 * and the first two arguments are ignored.
 */
package app.linkage;

class StartWorkersListener implements EventListener
{
	final ItemList list;

	@Override
	public void onEvent(int first, int second, int code)
	{
		try
		{
			if (code != 0)
			{
				return;
			}
		}
		catch (GameException e)
		{
			throw rethrow(e);
		}

		ItemList.triggerStartWorkers(this.list);
	}

	StartWorkersListener(ItemList list)
	{
		super();
		this.list = list;
	}

	private static GameException rethrow(GameException e)
	{
		return e;
	}
}

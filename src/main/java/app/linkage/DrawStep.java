/*
 * On each flush, attaches the owner widget to the shared shortcut plugin, but only once the owner
 * has a controller.
 */
package app.linkage;

class DrawStep implements EventListener
{
	final SiteWidget owner;

	@Override
	public void
	flush (int p, int q, int w)
	{
		if (owner.getController() == null) return;

		TaskRunner.shortcutPlugin.attach(owner);
	}

 	DrawStep (SiteWidget owner)
	{
		this.owner = owner;
	}

	private static GameException passThrough (GameException ex) {
		return ex;
	}
}

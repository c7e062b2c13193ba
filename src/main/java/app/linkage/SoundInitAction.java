/*
 * Privileged action that creates the OpenAL context and records the outcome in three sound flags
 * on the resources: all true on success, all false when an Exception is thrown. It always returns
 * null.
 */
package app.linkage;

import java.security.PrivilegedAction;

import org.lwjgl.openal.AL;

class SoundInitAction implements PrivilegedAction
{
	final Resources resources;

	SoundInitAction(Resources resources)
	{
		super();
		this.resources = resources;
	}

	@Override
	public Object run()
	{
		try
		{
			AL.create();
			Resources.setSoundInitialized(this.resources, true);
			Resources.setSoundAvailable(this.resources, true);
			Resources.setSoundEnabled(this.resources, true);
			Log.verbose("- Sound works");
		}
		catch (Exception e)
		{
			Log.warn("Sound initialisation failure.");
			Log.logThrowable(e);
			Resources.setSoundInitialized(this.resources, false);
			Resources.setSoundAvailable(this.resources, false);
			Resources.setSoundEnabled(this.resources, false);
		}

		return null;
	}
}

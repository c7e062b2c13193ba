package app.linkage;

/**
 * Accepts a pair when the settings flag keyed by classifying the first value is set, defaulting to
 * true; the second value is not read.
 */
public class ChunkVisibilityFilter implements LongPairMatcher{

	@Override
	public boolean matches(long first, long second) {
		
		Registry settingsHandler = Registry.getInstance();
		
		SettingsEntry settings = settingsHandler.getSettings();
		
		boolean showLoaded = settings.getBoolean(KeyCodeTable.classifyFlags(first), true);
		
		return showLoaded;
		
	}

}

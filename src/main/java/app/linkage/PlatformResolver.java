/*
 * Chooses a backend once, at class load, from VersionInfo's version. lookup delegates to that
 * backend and returns null when none matched.
 */
package app.linkage;

public class PlatformResolver {

	private static PlatformBackend backend;

	public static String lookup(String systemProperty) {

		if (backend == null) {
			return null;
		}

		return backend.resolve(systemProperty);
	}

	static {

		// Only versions 23, 35 and 36 get a backend, so lookups return null for any other version.
		switch (VersionInfo.getVersion()) {
			case 35:
			case 36:
				backend = new Version35Backend();
				break;
			case 23:
				backend = new Version23Backend();
				break;
			default:
				backend = null;
		}

	}
};

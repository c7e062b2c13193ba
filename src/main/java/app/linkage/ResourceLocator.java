/*
 * Finds resources by asking a shared static list of loaders in order and using the first non-null
 * answer, with the classpath asked before files under the working directory by default. Streams
 * come back buffered. A missing resource throws RuntimeException except in hasResource, which
 * returns false. Loaders can be added, removed or cleared at run time.
 */
package app.linkage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads resources through a list of loaders, which are checked in the
 * order they were added.
 */
public class ResourceLocator {
	private static ArrayList loaders = new ArrayList();

	static {
		loaders.add(new ClasspathLoader());
		loaders.add(new FileLoader(new File(".")));
	}

	/** Returns a {@link InputStream} to the chosen resource. */
	public static InputStream openStream(String name) {
		InputStream result = null;
		for (int i = 0; i < loaders.size(); i++) {
			result = ((ResourceLoader) loaders.get(i)).getResourceAsStream(name);
			if (result != null)
				break;
		}
		// An empty loader list also ends here, because result stays null.
		if (result == null)
			throw new RuntimeException("Resource not found: " + name);
		return new BufferedInputStream(result);
	}

	public static void addLoader(ResourceLoader loader) {
		loaders.add(loader);
	}

	public static void removeLoader(ResourceLoader loader) {
		loaders.remove(loader);
	}

	/** Returns {@link java.net.URL} to the chosen resource. */
	public static URL findUrl(String name) {
		URL result = null;
		for (int i = 0; i < loaders.size(); i++) {
			result = ((ResourceLoader) loaders.get(i)).getResource(name);
			if (result != null)
				break;
		}
		if (result == null)
			throw new RuntimeException("Resource not found: " + name);
		return result;
	}

	public static void clearLoaders() {
		loaders.clear();
	}

	public static boolean hasResource(String name) {
		URL result;

		// Checks getResource only, so a loader that can open a stream but gives no URL counts as
		// missing.
		for (int i = 0; i < loaders.size(); i++) {
			result = ((ResourceLoader) loaders.get(i)).getResource(name);
			if (result != null)
				return true;
		}

		return false;
	}
}

/*
 * Accepts file names ending in .jar or .zip, ignoring case; the directory argument plays no part
 * in the decision.
 */
package app.linkage;

import java.io.File;
import java.io.FilenameFilter;

class ArchiveFileFilter implements FilenameFilter {
	final DirResourceLoader owner;

	ArchiveFileFilter(final DirResourceLoader loader) {
		this.owner = loader;
	}

	private static GameException wrapException(final GameException ex) {
		return ex;
	}

	@Override
	public boolean accept(final File f, final String s) {
		// Lowercasing first makes the suffix test case-insensitive, so "LIB.JAR" and "mods.Zip"
		// both pass.
		final String name = s.toLowerCase();
		try {
			return name.endsWith(".jar") || name.endsWith(".zip");
		} catch (GameException gameEx) {
			final GameException ex = gameEx;
			throw wrapException(ex);
		}
	}
}

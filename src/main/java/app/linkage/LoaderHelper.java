package app.linkage;

/**
 * Picks one ClassDefiner by class-file major version once at class init, checking the newest range
 * first, and uses it to define a named class in a given loader.
 */
public class LoaderHelper {

	private static final ClassDefiner implementation;

	static {
		if (ClassFile.majorVersion >= 53) {
			implementation = new ModernClassDefiner(null);
		} else if(ClassFile.majorVersion >= 51) {
			implementation = new IntermediateClassDefiner(null);
		} else {
			implementation = new LegacyClassDefiner(null);
		}
	}
	
	public static void loadClassSafely(String name, ClassLoader loader) throws CompileException {
		// An IllegalArgumentException is swallowed, so the call returns normally; any other
		// exception is wrapped in CompileException.
		try {
			implementation.define(loader, name, null, null, null, null, null, null, null);
		} catch (IllegalArgumentException e) {
			// ignored
		} catch (Exception e) {
			throw new CompileException(e);
		}
	}
	
	private LoaderHelper() {
		
	}
	
}

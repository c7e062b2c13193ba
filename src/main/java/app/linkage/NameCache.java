/*
 * Holds one static, shared array of names, read and replaced wholesale through a plain getter and
 * setter.
 */
package app.linkage;

public class NameCache 
{
	private static String[] cachedNames;
	
	static
	{
		if(getCachedNames() != null)
			setCachedNames(new String[3]);
	}

	public static void setCachedNames(String[] cachedNames) {
		NameCache.cachedNames = cachedNames;
	}

	public static String[] getCachedNames() {
		return cachedNames;
	}
	
	
}

/*
 * Gives an entity's name by reading it from the entity's details object.
 */
package app.linkage;

import java.util.HashMap;

public class StringTable2 {

	private static HashMap<Integer, String> cache = new HashMap<>();

	static Object sharedLock;

	public static String nameOf(Entity2 item) {
		return item.getDetails().getName();
	}
}

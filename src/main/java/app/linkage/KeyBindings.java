package app.linkage;

/**
 * Key codes and helpers that read or inject key state through Strings. A key counts as down when
 * the FLAG_DOWN bit of its state is set; presses send FLAG_DOWN and releases send FLAG_UP.
 */
public class KeyBindings {

	public static final int KEY_D = 68, KEY_S = 83,KEY_SPACE = 32, KEY_LSHIFT = 160,
			KEY_LCONTROL = 162, KEY_W = 87, FLAG_DOWN = 256, FLAG_UP = 257, KEY_A = 65;

	public static boolean isKeyDown(int lctrl) {
		return (Strings.gks(lctrl) & FLAG_DOWN) != 0;
	}

	public static void releaseKey(int key) {
		Strings.smd(key, FLAG_UP);
	}

	public static void pressKey(int key) {
		Strings.smd(key, FLAG_DOWN);
	}

	public static boolean isKeyPressed(int key) {
		return (Strings.gks(key) & FLAG_DOWN) != 0;
	}

}

/*
 * Keeps the ChannelSource given at construction and passes the Dispatcher up to ComponentBase2; a
 * class-wide name is given a non-null default when the class loads.
 */
package app.linkage;

public abstract class AbstractSession extends ComponentBase2 {

	private final ChannelSource config;
	private static String name;
	static {
		if (((getName()) == null)) {
			setName((""));
		}
	}

	public ChannelSource getConfig() {
		return config;
	}

	public static String getName() {
		return name;
	}

	public AbstractSession(Dispatcher d, ChannelSource c) {
		super(d);
		config = (c);
	}

	public static void setName(String name2) {
		name = (name2);
	}
}

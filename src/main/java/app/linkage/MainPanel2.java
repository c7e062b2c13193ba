/*
 * Builds a pinned panel that is visible but disabled, titled from ModuleInfo string 1502, and
 * wires a preference-aware listener to both the panel and its content.
 */
package app.linkage;

public class MainPanel2 extends LabelPanel {

	public MainPanel2() {
		super(ModuleInfo.getString(1502), 60, 16);

		this.setVisible(true);
		this.setEnabled(false);
		this.setPinned(true);
		Preferences prefs = Client.current.getRegistry().getService(Preferences.class);
		this.addListener(new SyncListener(this, prefs));
		this.getContent().addListener(new FlagCallback(this, prefs));
	}
}

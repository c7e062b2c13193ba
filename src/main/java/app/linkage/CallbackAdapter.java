/*
 * Adapts a panel to Paintable; each execute() call hands the held panel to
 * ModuleLayoutPanel.resetAll.
 */
package app.linkage;

class CallbackAdapter implements Paintable {
	final ModuleLayoutPanel target;

	@Override
	public void execute() {
		ModuleLayoutPanel.resetAll(target);
	}


	CallbackAdapter(ModuleLayoutPanel panel) {
		target = panel;
	}
}

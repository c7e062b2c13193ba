/*
 * Task that clears the indicator's sidebar text and dismisses it. It stores every active module
 * except DraggablePanel2 instances in a new MenuPanel.instances list while hiding them. It then
 * switches off ReflectiveView and opens Recorder, or switches off MenuPanel and shows Label2,
 * depending on MenuPanel.verbose, and disables the indicator's label.
 */
package app.linkage;

import java.util.ArrayList;

class ResetTask implements Paintable {

	final Indicator2 indicator;

	@Override
	public void execute() {
		Indicator2.getSideBar(indicator).setText("");
		this.indicator.dismiss();
		MenuPanel.instances = new ArrayList<Actor2>();
		for (Actor2 module : ModuleOverlay.getModules()) {
			if (module instanceof DraggablePanel2)
				continue;
			if (module.isActive()) {
				MenuPanel.instances.add(module);
				module.applyVisibility(false, false);
			}
		}
		if (MenuPanel.verbose) {
			ModuleOverlay.toggleModule(ReflectiveView.class, false);
			ModuleOverlay.getModule(Recorder.class).open();
		} else {
			ModuleOverlay.toggleModule(MenuPanel.class, false);
			ModuleOverlay.getModule(Label2.class).show();
		}
		Indicator2.labelOf(indicator).setEnabled(false);
	}

	ResetTask(Indicator2 instance) {
		indicator = instance;
	}

}

package app.linkage;

class PanelView extends ActionBar {
	PanelView(ToggleWidget2 widget22, Actor2 oc, String string, String text) {
		super(oc, string, text);
		this.owner27 = widget22;
	}

	@Override
	public void refresh() {
		ToggleWidget2.getToolbar(this.owner27).bind(this.getPanel());
		ToggleWidget2.getGauge(this.owner27).bind(this.getPanel());
		ToggleWidget2.getHeader(this.owner27).bind(this.getPanel());
		ToggleWidget2.getFooter(this.owner27).bind(this.getPanel());
		ToggleWidget2.getLegend(this.owner27).bind(this.getPanel());
		ToggleWidget2.getModel(this.owner27).bind(this.getPanel());
		this.getRoot().update();
	}

	final ToggleWidget2 owner27;
}

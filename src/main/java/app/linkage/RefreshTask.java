package app.linkage;

class RefreshTask extends ModulePanel<LocaleTranslations> {

	final ModuleLayoutPanel owner;

	@Override
	public void onSelectionChanged() {
		AppContext2.E.j().a(getSelected());
	}

	RefreshTask(ModuleLayoutPanel moduleLayoutPanel, ListSetting listSetting) {
		super(listSetting);
		owner = moduleLayoutPanel;
	}
}

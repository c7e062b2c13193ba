package app.linkage;

class StateGuard extends WrappedTextBox {

	final ModuleLayoutPanel owner;

	@Override
	public void deactivate() {
		if (!AppContext2.E.o()) {
			return;
		}
		if (AppContext2.N != hasContent()) {
			super.flushState();
		}
		super.deactivate();
	}

	StateGuard(ModuleLayoutPanel moduleLayoutPanel, BooleanSetting booleanSetting) {
		super(booleanSetting);
		owner = moduleLayoutPanel;
	}

	@Override
	public void flushState() {
		if (AppContext2.N) {
			return;
		}
		AppContext2.E.z();
		super.flushState();
	}
}

package app.linkage;

import java.awt.Color;

class ColoredRow extends WrappedTextBox {

	final ModuleLayoutPanel owner;

	@Override
	public Color C() {
		return Palette.i;
	}

	@Override
	public boolean e() {
		return ModuleLayoutPanel.getTheme(owner).p.j();
	}

	ColoredRow(ModuleLayoutPanel moduleLayoutPanel, BooleanSetting booleanSetting) {
		super(booleanSetting);
		owner = moduleLayoutPanel;
	}
}

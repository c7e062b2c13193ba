package app.linkage;

import java.awt.Color;

class MediumBadge extends TextLabel8 {

	final SettingsPanel3 host;

	MediumBadge(SettingsPanel3 host, String name, String value, double leftPadding,
			double rightPadding, Color color, boolean clickable) {
		super(name, value, leftPadding, rightPadding, color, clickable);
		this.host = host;
	}

	@Override
	public double getWidth19() {
		return 16.0d;
	}
}

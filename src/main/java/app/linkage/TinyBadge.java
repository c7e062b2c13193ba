package app.linkage;

import java.awt.Color;

class TinyBadge extends TextLabel8 {

	final Stage2 host;

	TinyBadge(Stage2 host, String name, String value, double leftPadding,
			double rightPadding, Color color, boolean clickable) {
		super(name, value, leftPadding, rightPadding, color, clickable);
		this.host = host;
	}

	@Override
	public double getWidth19() {
		return 8.0d;
	}
}

package app.linkage;

import java.awt.Color;

class WideBadge extends TextLabel8 {

	final PromptPanel host;

	WideBadge(PromptPanel host, String name, String value, double leftPadding,
			double rightPadding, Color color, boolean clickable) {
		super(name, value, leftPadding, rightPadding, color, clickable);
		this.host = host;
	}

	@Override
	public double getTextWidth() {
		return 68.0d;
	}
}

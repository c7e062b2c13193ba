package app.linkage;

/**
 * The slider min and max range editing is handled by this widget
 *
 */
public class SliderTask extends TimedWidget {
	private RangeSlider owner;
	private Anchor2 which;

	@Override
	public void onTick() {
		setText(currentText());
	}

	/**
	 * Returns the text the slider button will show for the current value
	 *
	 * @return the text to show
	 */
	public String currentText() {
		switch (which) {
		case MIN:
			return owner.getModel().getMinText();
		case MAX:
			return owner.getModel().getMaxText();
		default:
			return null;
		}
	}

	/**
	 *
	 * @param owner1
	 *            - The Owning RangeSlider
	 * @param which
	 *            - Which slider
	 */
	public SliderTask(RangeSlider owner1, Anchor2 which) {
		super();
		owner = owner1;
		this.which = which;
		ReflectionLinker.setEnabled(false);
	}

	@Override
	public void drawText() {
		Painter g = getFont(0.75);
		String d = isEditing() ? getEditText()
				: currentText();

		// The text is right-aligned within the widget.
		g.drawString(d, getX() + (getWidth() - g.getStringWidth(d)),
				getY(), SliderTask.theme.textColor);

		if (hasFocus()) {
			// The caret sits at the end of the text, matching the right-edge drawing position.
			caret = d.length();
			drawCaret(g, getX() + getWidth(), getY());
		}
		Draw.fillRect(getX(),
				getY()
				+ g.getStringHeight(d) + 2.0, getUnderlineWidth(), 1.0, getUnderlineColor());
	}

	@Override
	public void layout() {
		try {
			// Text that is not a number throws here, and the range keeps its previous ends.
			double t = Double.parseDouble(getEditText());
			switch (which) {
			case MIN:
				// a minimum above the current maximum swaps the two ends
				if (t > owner.getModel().getRange().getMax()) {
					// The old maximum must become the minimum before the maximum is overwritten,
					// or it is lost; with 2..5 and 8 typed, the range becomes 5..8.
					owner.getModel().getRange().setMin(
							owner.getModel().getRange().getMax().doubleValue());
					owner.getModel().getRange().setMax(t);
				} else {
					owner.getModel().getRange().setMin(t);
				}
				break;
			case MAX:
				// a maximum below the current minimum swaps the two ends
				if (t < owner.getModel().getRange().getMin()) {
					// Same ordering rule: with 2..5 and 1 typed, the range becomes 1..2.
					owner.getModel().getRange().setMax(
							owner.getModel().getRange().getMin().doubleValue());
					owner.getModel().getRange().setMin(t);
				} else {
					owner.getModel().getRange().setMax(t);
				}
				break;
			default:
				break;
			}
		} catch (Exception E) {
		}
		// This runs whether or not parsing succeeded.
		owner.getModel().setRange(
				owner.getModel().getRange().copy());
		Preferences.activeWrapper = null;
	}
}

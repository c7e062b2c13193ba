/*
 * Outlined box whose offset is reduced by the scroll pane's offset; it passes negated wheel input
 * to that pane.
 */
package app.linkage;

class SlotOffset extends OutlinedBox {
	final ScrollPane scrollPane;

	SlotOffset(ScrollPane scrollPane, boolean b) {
		super(b);
		this.scrollPane = scrollPane;
	}

	@Override
	public void setOffset(double offset) {
		super.setOffset(offset - ScrollPane.getOffset(this.scrollPane));
	}

	@Override
	public void apply(MouseEvent event) {
		super.apply(event);
		this.scrollPane.scrollWheel((int) -event.getWheelDelta());
	}
}

/*
 * A pinned frame wrapping one content box, a TextLabel2 when a texture exists for the key and a
 * ShadowBox otherwise, that resizes to that box on every draw. Clicks on the box go to
 * PanelClickAction with the overlay module, while input outside it expands the frame, clears the
 * active flag and clears the overlay group's selection.
 */
package app.linkage;

import java.awt.Color;

public class LabelPanel extends ModuleFrame {

	private final ShadowBox content;
	private boolean active;

	public ShadowBox getContent() {
		return this.content;
	}

	@Override
	public void draw(boolean overrideActive) {
		super.draw(overrideActive);

		getBackground().setVisible(false);
		setWidth(content.getWidth());
		// The frame is 2 units taller than the content plus its padding.
		setHeight(content.getHeight() + content.getPadding() + 2.0);

		if (isEnabled()) {
			resize(0.0);
		}

		return;

	}

	@Override
	public void handleInput(int x, int y, int button) {
		// Input is ignored while already expanded or while the pointer is over the content box.
		if (isExpanded()) {
			return;
		}
		if (this.content.isHovered()) {
			return;
		}
		setExpanded(true);

		this.active = false;
		ModuleOverlay overlay = Linkage.instance.getModuleManager().getModule(ModuleOverlay.class);
		overlay.getCurrentGroup().setSelected(null);
	}

	public LabelPanel(String panelFullKey, int panelWidth, int panelHeight) {
		super(panelFullKey, false);

		setPinned(true);
		if (TextureDraw.hasTexture(panelFullKey)) {
			this.content = new TextLabel2(panelFullKey, panelWidth, panelHeight, 0.8F);
		} else {
			this.content = new ShadowBox(panelFullKey, true);
			this.content.setHeight(panelWidth);
			this.content.setWidth(panelHeight);
		}

		this.content.setBackgroundColor(new Color(45, 45, 45));
		this.content.setShadowEnabled(false);

		ModuleOverlay overlay = Linkage.instance.getModuleManager().getModule(ModuleOverlay.class);

		this.content.setAction(new PanelClickAction(this, overlay));
	}

	// Accessors for the active flag, used by PanelClickAction.
	static boolean setActive(LabelPanel panel, boolean active) {
		panel.active = active;
		return active;
	}

	static boolean isActive(LabelPanel panel) {
		return panel.active;
	}

}

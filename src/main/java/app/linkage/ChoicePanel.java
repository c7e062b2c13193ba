/*
 * Shows a labelled choice widget: a grey footer holding a title bar with the current selection's
 * text, and an item panel with one button for each item that is an AnimatedValue. Selecting an
 * item rewrites the title text and refreshes that item's group. Size changes made on the panel are
 * passed down to the title bar, footer, buttons and label. Enabled state lives in the item panel's
 * flag, and setVisible reads it to decide which dark boxes to draw over the widget with OpenGL.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ChoicePanel<T extends Labeled> extends Widget implements
		Toggleable, Interactive {
	private final int columns;
	private TextElement label;
	private final OutlinedBox footer = new OutlinedBox(false);
	private final ShadowBox titleBar;
	private final OutlinedBox itemPanel = new OutlinedBox(false);
	private static final int DEFAULT_LEVEL = 2;
	/**
	 * Stays null until setSelected runs, so getSelected and selectedOf can return null before the
	 * first choice.
	 */
	private T selected;
	/**
	 * Passed unchanged to each GlDraw.drawBox call in setVisible, and starts at 0.5.
	 */
	private double progress = 0.5;

	public T getSelected() {
		return selected;
	}

	/**
	 * The argument must be non-null, because describe and getGroup both dereference it.
	 */
	public void setSelected(T selected) {
		this.selected = selected;
		this.titleBar.getLabel().setText(describe(selected));
		// The refresh runs on the new item's group after the title text has changed.
		this.selected.getGroup().refresh();
	}

	@Override
	public double getProgress() {
		return progress;
	}

	@Override
	public void setProgress(double progress) {
		this.progress = progress;
	}

	@Override
	public void setWidth(double width) {
		super.setWidth(width);
		this.titleBar.setWidth(width);
		// Buttons split the width minus 4 evenly across the columns: width 104 with 2 columns
		// gives each button 50.
		for (Module3 child : this.itemPanel.getChildren()) {
			child.setWidth((width - 4) / this.columns);
		}
		if (this.label != null) {
			this.label.setWidth(width);
		}
	}

	/**
	 * Items that are not AnimatedValue instances get no button. Their buttons are never added, but
	 * the constructor still accepts them.
	 */
	public ChoicePanel(String label, int columns, T... items) {
		this.columns = columns;
		this.setConstraints(new Constraints(0.0, 0.0, 5000, 1, new Margins(0, 0, 0, 0)));
		if (label != null) {
			this.label = new TextElement(label, Fonts.regular, 0.7);
			this.label.setTextColor(Color.WHITE);
			this.label.setShadowEnabled(false);

		}
		this.titleBar = new ShadowBox("", true);
		this.titleBar.setShadowEnabled(false);
		this.titleBar.getLabel().setTextColor(Color.WHITE);
		this.titleBar.getLabel().setShadowEnabled(false);
		// The title bar reports to ChangeListener with this panel as its target.
		this.titleBar.addListener(new ChangeListener(this));
		this.footer.setConstraints(new Constraints(0.0, 0.0, 1, 2, new Margins(0, 0, 0, 0)));
		this.footer.add(this.titleBar);
		this.footer.setBackground(new Color(120, 120, 120));
		this.footer.setShadowEnabled(false);
		this.footer.setOutlineEnabled(true);
		this.itemPanel.setFlagged(false);
		// The item panel's constraints take their size from the item count and the column count
		// given here.
		this.itemPanel.setConstraints(new Constraints(0.0, 0.0, items.length, columns,
				new Margins(0, 2, 0, 2)));
		for (T item : items) {
			if (item instanceof AnimatedValue) {
				AnimatedValue value = (AnimatedValue) item;
				ShadowBox button = value.getButton();
				button.addListener(new BootstrapLinker3( this,
						value, item));
				// Only single-column panels add the StateCheck listener. Multi-column buttons
				// carry just the BootstrapLinker3 listener.
				if (columns == 1)
					button.addListener(new StateCheck(this,item));
				this.itemPanel
						.add(button);

			}
		}

		// The children are added in this order: label, footer, item panel. This happens even when
		// no label text was given and label is null.
		this.add(this.label);
		this.add(this.footer);
		this.add(this.itemPanel);
	}

	/**
	 * Gives package-level code read access to the private selection through a raw panel reference.
	 */
	static Labeled selectedOf(ChoicePanel panel) {
		return panel.selected;
	}

	private String describe(T item) {
		// Labeled2 items show their label text. Any other item shows its toString.
		if (item instanceof Labeled2) {
			return item.getLabel();
		} else
			return item.toString();
	}

	@Override
	public void setVisible(boolean show) {
		super.setVisible(show);
		// Nothing is drawn unless this panel's own flag is set, but super.setVisible has already
		// run by this point.
		if (!this.isFlagged())
			return;
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		// 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, which blend the boxes by their
		// alpha.
		GL11.glBlendFunc(770, 771);
		// When enabled, one box is drawn over the footer. When disabled, separate boxes are drawn
		// over the footer and the item panel.
		if (this.isEnabled()) {

			GlDraw.drawBox(new Color(45, 45, 45),
					this.getProgress(), this.footer, 4);
		} else {
			GlDraw.drawBox(new Color(45, 45, 45),
					this.getProgress(), this.footer, 0, 2, 1);
			GlDraw.drawBox(new Color(45, 45, 45),
					this.getProgress(), this.itemPanel, 0, 2, 3);
		}
		// Restores texturing and turns blending back off, so later rendering is not left with
		// blend on.
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_BLEND);
	}

	@Override
	public boolean isEnabled() {
		// Enabled is the inverse of the item panel's flag, and setEnabled writes that same flag.
		return !this.itemPanel.isFlagged();
	}

	@Override
	public void setHeight(double height) {
		super.setHeight(height);
		this.titleBar.setHeight(height);
		this.footer.setHeight(height);
		for (Module3 child : this.itemPanel.getChildren()) {
			child.setHeight(height);
		}
		if (this.label != null) {
			// The label gets 60% of the row height, so a height of 20 gives a label of 12.
			this.label.setHeight(height * 0.6);
		}
	}

	@Override
	public void setEnabled(boolean flag) {
		itemPanel.setFlagged(flag == false);
	}
}

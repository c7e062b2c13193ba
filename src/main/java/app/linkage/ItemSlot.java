/*
 * Keeps one slot's item in three linked forms: a numeric id, the ItemStack looked up from it, and
 * a ReflectiveHandle wrapping it. The setters and readFromNbt keep the three in step. draw renders
 * the wrapped item scaled inside the slot and sets the box text to its label. writeToNbt and
 * readFromNbt round-trip the id and the handle's index through PanelState.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class ItemSlot extends ShadowBox {
	private int itemId;
	private ItemStack item;
	private float scale = 1.0F;

	private ReflectiveHandle itemStack;

	/**
	 * Clears all three forms, so draw renders no item and sets empty text.
	 */
	public void clear() {
		this.item = null;
		this.itemId = 0;
		this.itemStack = null;
	}

	public ItemStack getItem() {
		return this.item;
	}

	public ItemSlot(int id, boolean b) {
		super(b);
		setItemById(id);
	}

	@Override
	public void draw(boolean b) {
		super.draw(true);
		String text = "";
		if ((this.itemStack != null) && (this.itemStack.isValid())) {
			text = this.itemStack.getLabel();
			GL11.glPushMatrix();
			Crafter view = StateFacade.getFramebufferView();
			float prev = view.getPower();
			// This power value applies only while the item is drawn; the previous value is
			// restored afterwards.
			view.setPower(150.0F);
			Camera.popMatrix();
			Camera.pushOrientation();
			// Render scaled; positions are divided by the scale so the item stays 3px inside the slot
			double cz = 1.0F / this.scale;
			GL11.glScaled(this.scale, this.scale, this.scale);
			// With scale 2 and getX() 10, cz is 0.5 and x is (int)(13 * 0.5) = 6, which the scaled
			// matrix maps back to about 12.
			view.useItem(StateFacade.getProgramView(), StateFacade.getTextureView(), this.itemStack, (int) ((getX() + 3.0D) * cz), (int) ((getY() + 3.0D) * cz));
			// Reverses the scaling before the matrix is popped.
			GL11.glScaled(cz, cz, cz);
			Camera.popMatrix();
			view.setPower(prev);
			GL11.glPopMatrix();
		}
		setText(text);
	}

	public ReflectiveHandle getItemStack() {
		return this.itemStack;
	}

	public void setItemStack(ReflectiveHandle itemStack) {
		// Both the item and its id come from the handle's flags.
		this.item = itemStack.getFlags();
		this.itemId = this.item.getId();
		this.itemStack = itemStack;
	}

	public void setItem(ItemStack item) {
		this.itemId = item.getId();
		this.item = item;
		if ((item != null) && (item.isPresent())) {
			this.itemStack = ReflectiveHandle.wrap(item);
		}
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setItemById(int id) {
		this.itemId = id;
		this.item = ItemStack.byId(id);
		if (this.item.isPresent()) {
			this.itemStack = ReflectiveHandle.wrap(this.item);
		} else {
			// An absent item leaves no handle, so draw skips rendering.
			this.itemStack = null;
		}
	}

	public ItemSlot readFromNbt(PanelState state) {
		this.itemId = state.getLevel();
		this.item = ItemStack.byId(this.itemId);
		if (this.item.isPresent()) {
			this.itemStack = ReflectiveHandle.wrap(this.item);
			this.itemStack.setIndex(state.getMode());
		} else {
			this.itemStack = null;
		}

		return this;
	}

	public PanelState writeToNbt() {
		PanelState state = new PanelState(this.itemId);
		if (this.itemStack != null) {
			// The mode is written only when a handle exists.
			state.withMode(this.itemStack.getIndex());
		}
		return state;
	}
}

/*
 * Reacts to an item slot update by putting the slot's stack into the menu's selected cell. It then
 * stores the slot's NBT form in the model's slot list at the selected index and refreshes the
 * detail view at that index.
 */
package app.linkage;

class SlotEditListener implements EventListener {
    final MenuScreen owner;
    final ItemSlot context;
    private static GameException unwrap(GameException ex) {
        return ex;
    }
    @Override
    public void onUpdate(int value, int event, int slot) {
        try {
            // Updates for any slot other than 0 change nothing; the catch only passes a
            // GameException through unchanged.
            if (slot != 0) {
                return;
            }
        } catch (GameException ex) {
            throw unwrap(ex);
        }
        MenuScreen.getSelectedCell(owner).setItemStack(context.getItemStack());
        MenuScreen.getModel(owner).getSlots().set(MenuScreen.getSelectedIndex(owner), context.writeToNbt());
        MenuScreen.showDetailAt(owner, MenuScreen.getSelectedIndex(owner));
    }
    SlotEditListener(MenuScreen owner, ItemSlot context) {
        this.owner = owner;
        this.context = context;
    }
}

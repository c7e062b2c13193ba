/*
 * Adds a Record view of the target's item to the inherited container parameter view.
 */
package app.linkage;

public class ItemHandle extends ContainerHandle {
    public ItemHandle(Object target) {
        super(target);
    }

    /**
     * Gets the item view.
     */
    public Record getItemView() {
        return new Record(Runtime.current().items.getItem(target));
    }

}

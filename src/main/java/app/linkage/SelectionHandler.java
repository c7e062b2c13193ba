/*
 * Removes an item from a TreeGroup as a Paintable action and then rebuilds the group. If the
 * removed item is the current selection, the selection first moves to the group's first item.
 */
package app.linkage;

class SelectionHandler implements Paintable {
    final TreeGroup owner;
    final ToolbarGroup item;

    @Override
    public void execute() {
        // If the selected item is also the first item, the selection lands on the very item about
        // to be removed.
        if (item.equals(TreeGroup.selectedOf(owner)) && TreeGroup.itemsOf(owner).size() > 0) {
            owner.setSelected((ToolbarGroup) TreeGroup.itemsOf(owner).get(0));
        }
        owner.removeItem(item);
        owner.rebuild();
    }

    SelectionHandler(TreeGroup owner, ToolbarGroup item) {
        this.owner = owner;
        this.item = item;
    }
}

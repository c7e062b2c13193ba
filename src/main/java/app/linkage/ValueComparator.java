/*
 * Sorts actors by descending sort key, but ranks as equal any pair that includes a draggable
 * panel, a fixed-state actor or a disabled actor.
 */
package app.linkage;

import java.util.Comparator;

class ValueComparator implements Comparator<Actor2> {
    final ModuleLayoutPanel layoutPanel;

    @Override
    public int compare(Actor2 actor2, Actor2 actor3) {
        if (actor2 instanceof DraggablePanel2 || actor3 instanceof DraggablePanel2) {
            return 0;
        }
        // With equal keys the result is 0 before any state check is made, so key ties never depend
        // on the fixed or enabled flags.
        if (actor2.getSortKey() == actor3.getSortKey()) {
            return 0;
        }
        if (actor2.isFixedState() || actor3.isFixedState()) {
            return 0;
        }
        // Only enabled actors are ordered, highest key first
        if (actor2.isEnabled() && actor3.isEnabled()) {
            // Arguments are swapped, so keys 3.0 and 5.0 give a positive result, putting 5.0
            // first.
            return Double.compare(actor3.getSortKey(), actor2.getSortKey());
        }
        return 0;
    }

    ValueComparator(ModuleLayoutPanel layoutPanel) {
        this.layoutPanel = layoutPanel;
    }
}

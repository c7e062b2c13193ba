/*
 * On a press, runs the default ClickListener4 handling, flips the owning ToggleWidget4's enabled
 * flag, and then calls onToggle on its handler if one is set.
 */
package app.linkage;

import java.awt.Point;

class OwnerListener2 implements ClickListener4 {
    final ToggleWidget4 owner;

    OwnerListener2(ToggleWidget4 owner) {
        this.owner = owner;
    }

    @Override
    public void onPress(Point point, ClickEvent event) {
        ClickListener4.super.onPress(point, event);

        ToggleWidget4.setEnabled(owner, !ToggleWidget4.isEnabled(owner));

        if (ToggleWidget4.getHandler(owner) != null) ToggleWidget4.getHandler(owner).onToggle();
    }
}

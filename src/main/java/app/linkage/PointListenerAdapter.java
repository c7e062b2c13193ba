/*
 * Forwards each point callback to StatusPanel2.dispatchClick for the owning panel, passing only
 * the event and dropping the point.
 */
package app.linkage;

import java.awt.Point;

class PointListenerAdapter implements ClickListener4 {
    final StatusPanel2 owner;

    @Override
    public void onPoint(Point sourcePoint, ClickEvent eventDescriptor) {
        StatusPanel2.dispatchClick(this.owner, eventDescriptor);
    }

    PointListenerAdapter(StatusPanel2 panel) {
        this.owner = panel;
    }
}

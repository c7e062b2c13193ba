package app.linkage;

/**
 * Applies the check box to the overlay's group, then refreshes the group
 * and invalidates the overlay.
 */
class ApplyCheckBoxAction implements Paintable {
    ApplyCheckBoxAction(Overlay overlay, CheckBox2 checkBox) {
        this.overlay = overlay;
        this.checkBox = checkBox;
    }

    final Overlay overlay;
    final CheckBox2 checkBox;

    /**
     * The cast throws ClassCastException unless the panel's group is a ColoredGroup.
     */
    @Override
    public void execute() {
        ColoredGroup coloredGroup = (ColoredGroup) overlay.getPanel().getGroup();
        coloredGroup.apply(checkBox);
        // Refresh runs after apply so the group reflects the check box before the overlay
        // repaints.
        overlay.getPanel().getGroup().refresh();
        overlay.invalidate();
    }
}

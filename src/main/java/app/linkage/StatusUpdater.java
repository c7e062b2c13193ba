/*
 * Handler that, whenever a GUI event arrives, refreshes a control panel's header state, visibility
 * and colour, and may disable the module frame.
 */
package app.linkage;

import java.awt.Color;

class StatusUpdater implements Handler {
    final ModuleFrame frame;
    final Preferences preferences;
    final ControlPanel panel;

    StatusUpdater(ControlPanel panel, Preferences preferences, ModuleFrame frame) {
        this.panel = panel;
        this.preferences = preferences;
        this.frame = frame;
    }

    @Override
    public void update(GuiEvent event) {
        // With the preference flag set, the panel is always shown. Otherwise its visibility
        // follows the controller's active state, and a panel that is not open disables the frame.
        if (this.preferences.isFlagSet()) {
            this.panel.getView().getHeader().setState(IntConstants.ZERO);
            this.panel.setVisible(true);
        } else {
            this.panel.getView().getHeader().setState(IntConstants.ONE);
            this.panel.setVisible(this.panel.getController().isActive());
            if (!this.panel.isOpen()) {
                this.frame.setEnabled(false);
            }
        }
        // An inactive view gets a white header; an active one gets a colour that pickContrast
        // chooses from the view's colour and two numeric bounds.
        if (!this.panel.getView().isActive()) {
            this.panel.getView().getHeader().setColor(Color.WHITE);
            return;
        }
        this.panel.getView().getHeader().setColor(ColorUtils.pickContrast(this.panel.getView().getColor(), 45, 240));
    }
}

package app.linkage;

public class SelectionPanel
extends ModuleFrame {
    private SiteWidget target;

    @Override
    public boolean isAnimating() {
        return false;
    }

    // Hands the exception back unchanged so the caller can rethrow it.
    private static GameException passThrough(GameException ex) {
        return ex;
    }

    public SelectionPanel() {
        super(Strings.get(3475), false);
        this.getChildContainer().setConstraints(new Constraints(0.0, 0.0, 1, 1, new Margins(0, 0, 0, 0)));
        this.setDraggable(false);
        this.setClosable(false);
        this.setShown(true);
    }

    @Override
    public void draw(boolean highlight) {
        try {
            if (this.target == null) {
                return;
            }
        }
        catch (GameException ex) {
            throw SelectionPanel.passThrough(ex);
        }
        Preferences.Platform.queueOverlay(this);
        super.draw(true);
    }

    @Override
    public void updateLayout() {
        try {
            super.updateLayout();
            if (this.target != null && !this.target.isDisplayed()) {
                this.setTarget(null);
            }
        }
        catch (GameException ex) {
            throw SelectionPanel.passThrough(ex);
        }
        try {
            if (this.target == null) {
                return;
            }
        }
        catch (GameException ex) {
            throw SelectionPanel.passThrough(ex);
        }
        ModuleFrame moduleFrame = this.target.getFrame();
        int bottomLimit = (int)(moduleFrame.getY() + moduleFrame.getHeight()) - 5;
        this.setX(this.target.getX() + this.target.getWidth() + 5.0);
        this.setY(Math.min(this.target.getY(), bottomLimit));
    }

    // Selecting the current target again clears the selection.
    public void setTarget(SiteWidget siteWidget) {
        this.getChildContainer().clear();
        if (siteWidget == this.target) {
            siteWidget = null;
        }
        try {
            this.target = siteWidget;
            if (siteWidget == null) {
                this.setShown(false);
                return;
            }
        }
        catch (GameException ex) {
            throw SelectionPanel.passThrough(ex);
        }
        this.setShown(true);
        this.getChildContainer().add(siteWidget.getController());
    }
}

package app.linkage;

public class ActionButton extends TextField {
    private Overlay owner24;
    private int index;
    private boolean highlighted;


    public ActionButton(Overlay overlay, String text) {
        this(overlay, text, false);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public ActionButton(Overlay overlay, String text, boolean highlighted) {
        super(text);
        this.owner24 = overlay;
        this.highlighted = highlighted;
        if (overlay.getController().isAlternateStyle()) {
            scheme = theme.alternate;
        } else {
            scheme = theme.standard;
        }

    }

    @Override
    public void onSubmit() {
        if (this.hasVisibleText()) {
            String text = this.getText();
            owner24.getController().getEntries().insert(text, -1);
            owner24.getController().getEntries().commit();
            owner24.refresh();
        }
        this.setText("");

    }

    @Override
    public double getFreeWidth() {
        return this.getHeight() - 35.0D;
    }

    @Override
    public double getWidth17() {
        return 110.0D;
    }

    @Override
    public double getHeight18() {
        return 20.0D;
    }

    public int getIndex() {
        return this.index;
    }
}

/*
 * Mutable holder for a widget's visibility, active flag and a float value. The static helpers let
 * other code in the package read or write another instance's fields directly.
 */
package app.linkage;

class ViewState {
    private Widget owner;
    private boolean visible;
    private boolean active;
    private float value;

    public ViewState(Widget owner) {
        this.owner = owner;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public float getValue() {
        return this.value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    static float readValue(ViewState other) {
        return other.value;
    }

    static boolean readVisible(ViewState other) {
        return other.visible;
    }

    /**
     * Returns the value it assigned, so a caller can use the write inside a larger expression.
     */
    static float writeValue(ViewState other, float value) {
        other.value = value;
        return value;
    }

    static boolean readActive(ViewState other) {
        return other.active;
    }
}

/*
 * Each tick, moves this element so its center sits on the center of the primary cell, computed
 * from the primary's position and size and shifted by half the vertical offset, then lays out and
 * runs the inherited tick.
 */
package app.linkage;

public class CenteredPanel extends LinkedElement {
    private double verticalOffset = 0;

    @Override
    public void tick() {
        double pX = getPrimary().getPosX() + getPrimary().getHeight() / 2;
        // Example: primary posY 100, width 40 and verticalOffset 20 give pY = 100 + 20 + 10 = 130.
        double pY = getPrimary().getPosY() + getPrimary().getWidth() / 2 + verticalOffset / 2;
        double aX = pX - getHeight() / 2;
        double aY = pY - getWidth() / 2;
        setPosX(aX);
        setPosY(aY);
        layout();
        super.tick();
    }

    public void setVerticalOffset(double verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public CenteredPanel(Cell primary, Cell secondary) {
        super(primary, secondary);
    }
}

/*
 * Defines a text field with a default size of 110 by 18 that does no layout of its own and keeps
 * the MenuPanel4 tile it is given.
 */
package app.linkage;

class Badge extends TextField {

    final MenuPanel4 tile;

    @Override
    public double getDefaultWidth() {
        return 110;
    }

    @Override
    public double getDefaultHeight() {
        return 18;
    }

    @Override
    public void layout() {

    }

    Badge(final MenuPanel4 tile, final String s) {
        super(s);
        this.tile = tile;
    }
}

/*
 * A box whose reported extent is always two units more than its parent box's extent, and which
 * keeps a reference to the scene passed in when it was built.
 */
package app.linkage;

class OffsetGroup extends OutlinedBox {
    final PlaybackScene owner;

    @Override
    public double getExtent() {
        return super.getExtent() + 2.0D;
    }
    OffsetGroup(PlaybackScene playbackScreen, boolean b) {
        super(b);
        this.owner = playbackScreen;
    }
}

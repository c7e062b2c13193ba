/*
 * Forwards resize notifications to the host ShadowBox's owner, passing width, height and flags
 * unchanged, but only while that owner is non-null and the host is active and not suspended;
 * otherwise the event is dropped.
 */
package app.linkage;

class FrameForwarder implements FrameListener {

    final ShadowBox host;

    @Override
    public void forward(Event5 ev, int wid, int high, int flags) {
        try {
            if (ShadowBox.ownerOf(host) != null) {
                if (host.isActive()) {
                    if (host.isSuspended() == false) {
                        ShadowBox.ownerOf(host).resize(wid, high, flags);
                    }
                }
            }
        } catch (GameException e) {
            throw passThrough(e);
        }
    }

    // Returns the exception unchanged so the caller can rethrow it.
    private static GameException passThrough(GameException ex) {
        return ex;
    }

    FrameForwarder(ShadowBox host_) {
        host = host_;
    }
}

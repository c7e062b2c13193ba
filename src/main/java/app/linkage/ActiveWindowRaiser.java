/*
 * Raises a frame to the front of the client's frame list when primary button 0 fires and no frame
 * is active yet. The handler scans every frame first, then activates its own window and reinserts
 * it at index 0.
 */
package app.linkage;

class ActiveWindowRaiser implements FrameListener
{
    final DraggablePanel window;
    
    @Override
    public void onEvent(final Event5 updatedItem, final int oldPressed, final int newPressed, final int buttonId) {
        // Only button 0 reacts; other button ids pass through without any change.
        if (buttonId == 0) {
            boolean someActive = false;
            // The loop does not stop early, but any single active frame is enough to block
            // raising.
            for (final ModuleFrame w : Client.instance.getFrameManager().getFrames()) {
                if (w.isActive()) {
                    someActive = true;
                }
            }
            try {
                if (!someActive) {
                    this.window.setActive(true);
                    // Removing before inserting keeps the window from appearing twice; if it was
                    // not listed, add(0, ...) simply inserts it at the front.
                    Client.instance.getFrameManager().getFrames().remove(this.window);
                    Client.instance.getFrameManager().getFrames().add(0, this.window);
                }
            }
            catch (GameException ex) {
                // wrapException returns its argument unchanged, so the original GameException is
                // rethrown; since onEvent declares no throws clause, GameException must be
                // unchecked.
                throw wrapException(ex);
            }
        }
    }
    
    ActiveWindowRaiser(final DraggablePanel window) {
        this.window = window;
    }

    private static GameException wrapException(GameException ex) {
        return ex;
    }
}

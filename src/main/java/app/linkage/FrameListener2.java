/*
 * Listener that calls reset on its owning Checkbox whenever an update arrives for button 0,
 * ignoring the old and new pressed values.
 */
package app.linkage;

class FrameListener2 implements EventListener
{
    final Checkbox owner;
    
    @Override
    public void onUpdate(final int oldPressed, final int newPressed, final int buttonId) {
        try {
            if (buttonId == 0) {
                this.owner.reset();
            }
        }
        catch (GameException ex) {
            // wrapException hands back the same exception, so it propagates unchanged to the
            // caller.
            throw wrapException(ex);
        }
    }
    
    FrameListener2(final Checkbox owner) {
        this.owner = owner;
    }

    private static GameException wrapException(GameException ex) {
        return ex;
    }
}

package app.linkage;

class VisibilityToggler
    implements EventListener
{

    VisibilityToggler(HudPanel panel, ModuleOverlay overlay)
    {
        this.panel = panel;
        target = overlay;
    }

    @Override
    public void onEvent(int i, int j, int l)
    {
        // Each event with 0 in the third argument flips the flag, so two such events restore it.
        // Other values are ignored.
        if (l != 0)
        {
            return;
        } else
        {
            target.setRenderFlag(!target.hasRenderFlag());
            return;
        }
    }

    final HudPanel panel;
    final ModuleOverlay target;
}

package app.linkage;

class WorldEventForwarder
    implements EventListener
{

    WorldEventForwarder(ModuleFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void onEvent(int i, int j, int l)
    {
        // Only the value 0 in the third argument triggers the update. Rebuild runs before refresh.
        if (l == 0)
        {
            frame.rebuild();
            frame.refresh();
        }
    }

    final ModuleFrame frame;
}

package app.linkage;

class ListenerForwarder
    implements Action2
{

    ListenerForwarder(ComponentBinder binder)
    {
        this.binder = binder;
    }

    @Override
    public void perform()
    {
        // Does nothing when the binder has no callback.
        if (ComponentBinder.getCallback(binder) != null)
        {
            ComponentBinder.getCallback(binder).invoke();
        }
    }

    final ComponentBinder binder;
}

package app.linkage;

public abstract class ComponentBase2
{

    public ComponentBase2(Dispatcher dispatcher)
    {
        context = dispatcher;
    }
    
    public static Widget4[] getSlots() {
		return slots;
	}
    
    public static void setSlots(Widget4[] slots) {
		ComponentBase2.slots = slots;
	}

	public Dispatcher getContext()
    {
        return context;
    }

    /**
     * Adds this to one shared registry.
     */
    public void register()
    {
        ComponentRegistry.INSTANCE.add(this);
    }

    private final Dispatcher context;
    private static Widget4[] slots;
    
    /**
     * slots starts null, so this branch is not taken and slots stays null until setSlots is
     * called. It is shared by all subclasses.
     */
    static 
    {
        if (getSlots() != null)
        {
        	setSlots(new Widget4[4]);
        }
    }
}

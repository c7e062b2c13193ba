package app.linkage;

public abstract class ConfiguredComponent extends ComponentBase2
{

    public ConfiguredComponent(Dispatcher dispatcher, CallSiteLinker18 config)
    {
        super(dispatcher);
        this.config = config;
    }

    public CallSiteLinker18 getConfig()
    {
        return config;
    }

    public static boolean isNotEnabled()
    {
        return !isEnabled();
    }

    public static void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    private final CallSiteLinker18 config;
    private static boolean enabled;

    /**
     * enabled starts false, so loading this class sets it to true.
     */
    static 
    {
        if (isNotEnabled())
        {
            setEnabled(true);
        }
    }
}

package app.linkage;

public class ConfiguredItem extends ConfiguredComponent
{

    /**
     * The item must not be null, since its user model becomes the config.
     */
    public ConfiguredItem(Dispatcher dispatcher, AccountSession item)
    {
        super(dispatcher, item.getUserModel());
        this.item = item;
    }

    public AccountSession getItem()
    {
        return item;
    }

    private final AccountSession item;
}

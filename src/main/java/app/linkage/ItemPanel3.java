package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ItemPanel3 extends ComponentBase2
{

    /**
     * The lists are copied, so later changes to the caller's lists do not reach the panel.
     */
    public ItemPanel3(Dispatcher dispatcher, List<AccountSession> itemList, List<ChannelSource> primaryList, List<ChannelSource> secondaryList)
    {
        super(dispatcher);
        primary = new ArrayList<ChannelSource>();
        secondary = new ArrayList<ChannelSource>();
        items.addAll(itemList);
        primary.addAll(primaryList);
        secondary.addAll(secondaryList);
    }

    public static boolean isDisabled()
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

    /**
     * Returns the internal list itself, so changes made by callers alter the panel.
     */
    public List<ChannelSource> getPrimary()
    {
        return primary;
    }

    public List<AccountSession> getItems()
    {
        return items;
    }

    public List<ChannelSource> getSecondary()
    {
        return secondary;
    }

    private final List<AccountSession> items = new ArrayList<AccountSession>();
    private final List<ChannelSource> primary;
    private final List<ChannelSource> secondary;
    private static boolean enabled;

    /**
     * enabled starts false, so this branch is not taken and enabled stays false until setEnabled
     * is called.
     */
    static 
    {
        if (isEnabled())
        {
            setEnabled(true);
        }
    }
}

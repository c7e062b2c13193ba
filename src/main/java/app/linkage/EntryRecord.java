package app.linkage;

public class EntryRecord
{

    public EntryRecord(String s, String s1, String s2, int i)
    {
        key = s;
        label = s1;
        path = s2;
        priority = i;
    }

    /**
     * Passes the fields to register in constructor order.
     */
    public void addTo(EntryRegistry registry)
    {
        registry.register(key, label, path, priority);
    }

    public String key;
    public String label;
    public String path;
    public int priority;
}

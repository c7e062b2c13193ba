/*
 * Keeps one static String array shared by all instances through setValues and getValues, and the
 * constructor hands Settings3.NAME_TABLE to DynamicLinker5.
 */
package app.linkage;

public class NameTable extends DynamicLinker5
{
    private static String[] values;
    static {
        if (getValues() != null) {
            setValues(new String[4]);
        }
    }
    
    public static void setValues(String[] vs) {
        values = vs;
    }
    
    public NameTable() {
        super(Settings3.NAME_TABLE);
    }

    public static String[] getValues() {
        return values;
    }

}

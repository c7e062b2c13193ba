/*
 * Option entry built from string-table entries 157 and 158, Choice.THIRD and ReflectiveBinder2.
 */
package app.linkage;

public class ExtendedEntry extends OptionEntry {
    public ExtendedEntry() {
        super(Strings.get(157), Choice.THIRD, Strings.get(158), ReflectiveBinder2.class);
    }
}

/*
 * Passes its two strings unchanged to the LabelWidget constructor and adds nothing else.
 */
package app.linkage;

public class StringPair extends LabelWidget
{
    public StringPair(final String s, final String s2) {
        super(s, s2);
    }
}

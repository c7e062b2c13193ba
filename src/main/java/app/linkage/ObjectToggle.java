/*
 * A FeatureToggle that passes its Object value straight to its parent.
 */
package app.linkage;

public class ObjectToggle extends FeatureToggle
{
    public ObjectToggle(final Object value) {
        super(value);
    }
}

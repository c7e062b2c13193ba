/*
 * A DynamicLinker5 built with Settings3.defaultSetting and nothing more.
 */
package app.linkage;

public class DefaultElement extends DynamicLinker5 {

    public DefaultElement() { super(Settings3.defaultSetting); }

}

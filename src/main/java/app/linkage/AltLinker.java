/*
 * Configures a DynamicLinker5 with the Settings3.ALT_ENTRY setting and adds no behaviour.
 */
package app.linkage;

public class AltLinker extends DynamicLinker5 {
   public AltLinker() {
      super(Settings3.ALT_ENTRY);
   }
}

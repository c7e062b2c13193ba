/*
 * A ForgeEventBase holding only its feature toggle, with the inherited firing behaviour.
 */
package app.linkage;

public class SimpleForgeEvent extends ForgeEventBase {
   public SimpleForgeEvent(FeatureToggle fe) {
      super(fe);
   }
}

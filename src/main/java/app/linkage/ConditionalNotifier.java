/*
 * When the received node, cast to BooleanSetting, computes true, empties the host's dial panel
 * text.
 */
package app.linkage;

class ConditionalNotifier implements Registry5 {
  final CallSiteBootstrap host;

  ConditionalNotifier(CallSiteBootstrap host) {
    this.host = host;
  }

  @Override
  public void onEvent(ConfigNode node) {
    BooleanSetting setting = (BooleanSetting) node;
    if (setting.compute()) {
      host.dialPanel.setText("");
    }
  }
}

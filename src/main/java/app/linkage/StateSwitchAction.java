/*
 * Toggles the target panel's visibility and switches its controls to match. When it becomes
 * visible, the callback shows the previous panel, the target receives a new ConfigValue built from
 * the factory's value and loaded from its JSON, and the toggle, bars, buttons and caption appear
 * while the timer hides. When hidden, the callback view is cleared and the reverse happens; the
 * callback is refreshed after either branch.
 */
package app.linkage;

class StateSwitchAction implements Paintable {
  final StatusPanel target;
  final ConfigValue factory;
  final StatusPanel previous;
  final Arena callback;

  StateSwitchAction(StatusPanel target, Arena callback, StatusPanel previous, ConfigValue factory) {
    this.target = target;
    this.callback = callback;
    this.previous = previous;
    this.factory = factory;
  }

  @Override
  public void execute() {
    // The flag is flipped first, so the check below tests the new state.
    StatusPanel.setVisible(target, !StatusPanel.isVisible(target));
    if (StatusPanel.isVisible(target)) {
      callback.setView(previous);
      StatusPanel.setPending(target, new ConfigValue(factory.getValue()).fromJson(factory.toJson()));
      StatusPanel.getToggle(target).setVisible(true);
      StatusPanel.getTopBar(target).setVisible(true);
      StatusPanel.getBottomBar(target).setVisible(true);
      StatusPanel.getModeButton(target).setVisible(true);
      StatusPanel.getRightButton(target).setVisible(true);
      StatusPanel.getCaption(target).setVisible(true);
      StatusPanel.getTimer(target).setVisible(false);
    } else {
      callback.setView((StatusPanel) null);
      StatusPanel.getToggle(target).setVisible(false);
      StatusPanel.getTopBar(target).setVisible(false);
      StatusPanel.getBottomBar(target).setVisible(false);
      StatusPanel.getModeButton(target).setVisible(false);
      StatusPanel.getRightButton(target).setVisible(false);
      StatusPanel.getCaption(target).setVisible(false);
      StatusPanel.getTimer(target).setVisible(true);
    }

    callback.refresh();
  }
}

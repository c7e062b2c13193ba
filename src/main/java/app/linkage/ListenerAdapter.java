/*
 * Toggles the owning LabeledToggle when an event arrives with button 0, and ignores other buttons.
 */
package app.linkage;

class ListenerAdapter implements EventListener {
  final LabeledToggle owner;

  ListenerAdapter(LabeledToggle owner) {
    this.owner = owner;
  }

  @Override
  public void onEvent(int mx, int my, int button) {
    if (button == 0) this.owner.toggle();
  }
}

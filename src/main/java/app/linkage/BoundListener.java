/*
 * Removes the stored CheckBox2 from its ColoredGroup when an event arrives with button 0, and
 * ignores other buttons.
 */
package app.linkage;

class BoundListener implements EventListener {
  final CheckBox2 context;
  final ColoredGroup target;

  @Override
  public void onEvent(int mx, int my, int button) {
    if (button == 0) this.target.removeItem(this.context);
  }

  BoundListener(CheckBox2 context, ColoredGroup target) {
    this.context = context;
    this.target = target;
  }
}

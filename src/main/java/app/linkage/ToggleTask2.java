/*
 * Flips the label's highlight, starts its animator, then toggles the module named by key through
 * ModuleOverlay.
 */
package app.linkage;

class ToggleTask2 implements Paintable {
  final LabelWidget target;

  final String key;

  @Override
  public void execute() {
    LabelWidget.setHighlighted(target, !LabelWidget.isHighlighted(target));
    LabelWidget.animatorOf(target).start();
    ModuleOverlay.toggleByName(key);
  }

  ToggleTask2(LabelWidget target, String key) {
    this.target = target;
    this.key = key;
  }
}

/*
 * Forwards the three frame values to the target's owner, but only when an owner exists and the
 * target is active; the event is dropped.
 */
package app.linkage;

class ForwardingListener implements FrameListener {
  final ShadowBox target;

  ForwardingListener(ShadowBox target) {
    this.target = target;
  }

  @Override
  public void onFrame(Event5 ignored, int first, int second, int third) {
    if (ShadowBox.ownerOf(target) == null) {
      return;
    }
    if (!target.isActive()) {
      return;
    }
    ShadowBox.ownerOf(target).handleFrame(first, second, third);
  }
}

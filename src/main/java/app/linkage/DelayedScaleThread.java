/*
 * Waits about 100 ms, then resets the handle view's scale to 1.0; an interrupt just shortens the
 * wait.
 */
package app.linkage;

class DelayedScaleThread extends Thread {
  final Step owner;

  DelayedScaleThread(Step owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(100);
    } catch (InterruptedException ignored) {
    }
    StateFacade.getHandleView().setScale(1.0f);
  }
}

/*
 * Each run updates the client, stamps the owner's last tick with the current millisecond time, and
 * hides its stamina bar.
 */
package app.linkage;

class TimestampUpdater implements Paintable {
  final StatusBarPanel owner;

  @Override
  public void execute() {
    Client.instance.update();
    StatusBarPanel.setLastTickOf(owner, System.currentTimeMillis());
    StatusBarPanel.getStaminaBarOf(owner).setVisible(false);
  }

  TimestampUpdater(StatusBarPanel owner) {
    this.owner = owner;
  }
}

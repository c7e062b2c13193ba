/*
 * Roughly every millisecond until the client shuts down, runs BoatSteering.runUpdate for an active
 * owner; exceptions are swallowed and polling continues.
 */
package app.linkage;

class PollingThread2 extends Thread {
  final BoatSteering owner;

  @Override
  public void run() {
    while (!Client.instance.isShuttingDown()) {
      try {
        Thread.sleep(1L);
        if (!owner.isActive())
          continue;
        BoatSteering.runUpdate(owner);
        continue;
      } catch (Exception exception) {}
    }
  }

  PollingThread2(BoatSteering owner) {
    this.owner = owner;
  }
}

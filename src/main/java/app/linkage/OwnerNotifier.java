/*
 * Event listener that ignores its three arguments and asks the shared Controller instance to
 * refresh.
 */
package app.linkage;

class OwnerNotifier implements EventListener
{
  final ChartView owner;

  @Override
  public void notify(int first, int second, int third) {
	Controller.instance.refresh();
  }

  OwnerNotifier(ChartView owner) {
	this.owner = owner;
  }
}

/*
 * Task whose release hands the stored price marker to PriceMarker.refreshMarker.
 */
package app.linkage;

class OwnerReleaser implements Task
{
  final PriceMarker owner;

  @Override
  public void release() {
	PriceMarker.refreshMarker(this.owner);
  }

  OwnerReleaser(PriceMarker owner) {
	this.owner = owner;
  }
}

/*
 * Resettable whose reset asks the client's world to refresh itself.
 */
package app.linkage;

class RefreshTask4 implements Resettable {

   final Config owner;

   @Override
   public void reset() {
	   Client.INSTANCE.getWorld().refresh();
   }

   RefreshTask4(Config owner) {
      this.owner = owner;
   }
}

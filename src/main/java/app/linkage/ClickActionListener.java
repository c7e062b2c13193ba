/*
 * Click listener that, on any click regardless of position or button, fetches the Preferences
 * module from the client and opens its visual group.
 */
package app.linkage;

class ClickActionListener implements EventListener {
   final Dashboard owner;

   @Override
   public void onClick(int x, int y, int button) {
      Preferences preferences = Client.instance.getModules().get(Preferences.class);
      preferences.open(preferences.visualGroup);
   }

   ClickActionListener(Dashboard owner) {
      this.owner = owner;
   }
}

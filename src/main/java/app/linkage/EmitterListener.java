/*
 * Whenever an event arrives with code 0, adds a new tab to the tab strip, built from the strip's
 * own cells.
 */
package app.linkage;

class EmitterListener implements EventListener {
   final TabStrip tabStrip;

   EmitterListener(TabStrip tabStrip) {
      this.tabStrip = tabStrip;
   }

   @Override
   public void onEvent(int first, int second, int code) {
      if(code == 0) {
         this.tabStrip.addTab(TabStrip.cellsOf(this.tabStrip));
      }

   }
}

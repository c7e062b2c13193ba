/*
 * Paints an event by setting the session display's color to white while the state is active and to
 * gray otherwise.
 */
package app.linkage;

import java.awt.Color;

class StatePainter implements Handler {
   final Module2 state;
   final ClientSession target;

   StatePainter(ClientSession target, Module2 state) {
      this.target = target;
      this.state = state;
   }

   @Override
   public void paint(Event5 event) {
      if (this.state.isActive()) {
         this.target.display.setColor(Color.WHITE);
      } else {
         this.target.display.setColor(Color.GRAY);
      }

   }
}

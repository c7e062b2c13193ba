/*
 * Consumer that writes the fixed amount given at construction onto every Event5 passed to accept,
 * replacing whatever amount the event held.
 */
package app.linkage;

import java.util.function.Consumer;

class AmountApplier implements Consumer<Event5> {
   final Stage target;
   final double amount;

   AmountApplier(Stage target, double amount) {
      this.target = target;
      this.amount = amount;
   }

   @Override
   public void accept(Event5 event) {
      event.setAmount(this.amount);
   }
}

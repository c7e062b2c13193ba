/*
 * Totals the heights of the active children in a StatusPanel2's right row, skipping FixedBox
 * children and adding 2 at the end; an inactive row gives 0. Active heights 10 and 12 plus a
 * FixedBox give 24.
 */
package app.linkage;

import java.util.Iterator;

class MeasuredItem extends TotalCalculator {
   final StatusPanel2 source;

   @Override
   public double sumActiveItems() {
      double total = 0.0D;
      if(!StatusPanel2.getRightRow(this.source).isActive()) {
         return total;
      } else {
         Iterator children = StatusPanel2.getRightRow(this.source).getChildren().iterator();

         while(true) {
            Widget4 child;
            do {
               do {
                  if(!children.hasNext()) {
                     return total + 2.0D;
                  }
               } while((child = (Widget4)children.next()) instanceof FixedBox);
            } while(!child.isActive());

            total += child.getHeight();
         }
      }
   }

   MeasuredItem(StatusPanel2 source, double height) {
      super(height);
      this.source = source;
   }
}

/*
 * Maps each ServerStatus constant, by ordinal, to a case number from 1 to 5, so code can switch on
 * connection status with fixed numbers.
 */
package app.linkage;

// Lookup table from ServerStatus ordinals to switch case numbers.
class ConnectionStatusMap {
   /**
    * Sized to the enum at load time. Any constant not set below keeps the value 0.
    */
   static final int[] statusCases = new int[ServerStatus.values().length];

   static {
      // Each assignment has its own catch, so a constant missing at run time leaves only that
      // entry at 0 and the rest are still filled.
      try {
         statusCases[ServerStatus.ONLINE.ordinal()] = 1;
      } catch(NoSuchFieldError e) {
      }

      try {
         statusCases[ServerStatus.CONNECTING.ordinal()] = 2;
      } catch(NoSuchFieldError e) {
      }

      try {
         statusCases[ServerStatus.OFFLINE.ordinal()] = 3;
      } catch(NoSuchFieldError e) {
      }

      try {
         statusCases[ServerStatus.OUTDATED_CLIENT.ordinal()] = 4;
      } catch(NoSuchFieldError e) {
      }

      try {
         statusCases[ServerStatus.OUTDATED_SERVER.ordinal()] = 5;
      } catch(NoSuchFieldError e) {
      }

   }
}

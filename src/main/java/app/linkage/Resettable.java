/*
 * Declares a single reset operation.
 */
package app.linkage;

public interface Resettable {
   void reset();
}

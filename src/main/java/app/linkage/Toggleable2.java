/*
 * An event that also exposes an active flag, which can be read and set.
 */
package app.linkage;

public interface Toggleable2 extends Event5 {
   boolean isActive();

   void setActive(boolean b);
}

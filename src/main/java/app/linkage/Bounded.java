/*
 * Extends Event5 with a setter and getter for an EventListener region.
 */
package app.linkage;

public interface Bounded extends Event5 {
    void setRegion(final EventListener p0);
    
    EventListener getRegion();
}

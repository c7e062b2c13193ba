/*
 * Callback interface notified with an Event4 when something is added or removed.
 */
package app.linkage;

public interface ChangeObserver {
    public void onRemoved(Event4 event);

    public void onAdded(Event4 event);
}

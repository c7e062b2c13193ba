/*
 * Callback contract with two drawing passes sharing context and bounds, one taking a canvas and
 * one an index.
 */
package app.linkage;

public interface Handler2 {
   void update(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException;

   void swap(Event first, Event second);

   boolean isValid();

   void process(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException;

   void processIndexed(Context6 context, Bounds2 bounds, int index) throws LoadException;
}

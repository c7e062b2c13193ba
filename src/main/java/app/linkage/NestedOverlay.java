/*
 * Overlay whose layout runs the base layout, then creates an OverlayBase with no code source, lays
 * it out and adds it as a child.
 */
package app.linkage;

final class NestedOverlay extends OverlayBase {

   @Override
   void layout(int x, int y, Bounds bounds, Children children) {
      super.layout(x, y, bounds, children);
      OverlayBase child = new OverlayBase((CodeSource)null);
      this.layoutChild(children, child, 0);
      this.addChild(child);
   }

   NestedOverlay(CodeSource source) {
      super(source);
   }
}

/*
 * Loads SVG group elements. It accepts only nodes named "g" and registers each one with its
 * parent's transform combined with the element's own, so nested groups accumulate transforms.
 */
package app.linkage;

import org.w3c.dom.Element;

public class GroupNodeParser implements ElementLoader {

   @Override
   public boolean accepts(Element elem) {
      return elem.getNodeName().equals("g");
   }

   @Override
   public void load(SvgContext context, Element elem, StyleSheet style, Transform parentTransform) throws SvgException {
      Transform local = SvgParser.parseTransform(elem);

      // The element's transform is combined with the parent transform rather than replacing it.
      context.register(elem, new Transform(parentTransform, local));
   }
}

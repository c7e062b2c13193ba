/*
 * Turns SVG ellipse elements, and path elements whose sodipodi-namespace type attribute is "arc",
 * into transformed ellipse shapes. It registers those shapes in an animation library. canLoad
 * picks the elements, and load parses the geometry and attributes and adds one node per element.
 */
package app.linkage;

import org.w3c.dom.Element;

public class EllipseLoader implements ElementLoader {
    @Override
    public boolean canLoad(Element e) {
        if (e.getNodeName().equals("ellipse")) {
            return true;
        }
        if (e.getNodeName().equals("path")
                && "arc".equals(e.getAttributeNS("http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd", "type"))) {
            return true;
        }

        return false;
    }

    @Override
    public void load(SvgContext context, Element element, AnimationLibrary library, Transform transform) throws SvgException {
        // The element's own transform is composed with the inherited one, so transforms on nested
        // groups stack up before the ellipse is placed.
        Transform transforms = SvgParser.parseTransform(element);
        Transform ellipseTransform = new Transform(transform, transforms);

        float cx = SvgParser.parseFloat(element, "cx");
        float cy = SvgParser.parseFloat(element, "cy");
        float rx = SvgParser.parseFloat(element, "rx");
        float ry = SvgParser.parseFloat(element, "ry");

        Shape ellipse = new Ellipse(cx, cy, rx, ry).transform(ellipseTransform);
        AttributeMap attributes = SvgParser.parseAttributes(element);

        // The parsed floats overwrite the raw attribute text, so a value written as "5" is stored
        // back as "5.0".
        attributes.put("cx", "" + cx);
        attributes.put("cy", "" + cy);
        attributes.put("rx", "" + rx);
        attributes.put("ry", "" + ry);

        ElementNode node = new ElementNode(1, ellipse, attributes, ellipseTransform);
        library.add(node);
    }
}

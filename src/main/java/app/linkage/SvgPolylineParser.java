/*
 * Turns SVG polygon elements, and path elements not marked as Sodipodi arcs, into polygon nodes.
 * load picks the points or d attribute, splits it on commas and spaces, and lets parsePoints feed
 * coordinate pairs into a Polygon. Only shapes with more than three points are added to the
 * library, transformed by the parent transform combined with the element's own.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class SvgPolylineParser implements ElementLoader {
    /**
     * Returns the number of points added, or 0 for curves (C) and for a second M; in those cases
     * points already added stay in the polygon, but load discards it.
     */
    private static int parsePoints(Polygon polygon, Element element, StringTokenizer stringTokenizer) throws SvgException {
        int count = 0;
        boolean closed = false;
        ArrayList arrayList = new ArrayList();
        int moveSeen = 0;
        while (stringTokenizer.hasMoreTokens()) {
            String nextToken = stringTokenizer.nextToken();
            // Line commands carry no data of their own here, because any non-command token is
            // taken as a coordinate.
            if (nextToken.equals("L")) {
                continue;
            } else if (nextToken.equals("z")) {
                closed = true;
                // Tokens after z are never read, so at most one closed subpath is taken.
                break;
            } else if (nextToken.equals("M")) {
                if (moveSeen != 0) {
                    return 0;
                }
                moveSeen = 1;
            } else if (nextToken.equals("C")) {
                return 0;
            } else {
                // Tokens are consumed in pairs. A lone trailing number makes nextToken throw
                // NoSuchElementException, which is not caught here, and lowercase commands other
                // than z reach parseFloat and become an SvgException.
                String xToken = nextToken;
                String yToken = stringTokenizer.nextToken();
                try {
                    polygon.addPoint(Float.parseFloat(xToken), Float.parseFloat(yToken));
                    count++;
                } catch (NumberFormatException e) {
                    throw new SvgException(element.getAttribute("id"), "Invalid token in points list", e);
                }
            }
        }
        polygon.setClosed(closed);
        return count;
    }

    @Override
    public boolean accepts(Element element) {
        if (element.getNodeName().equals("polygon")) {
            return true;
        }
        // Paths whose Sodipodi type attribute is arc are left to other loaders.
        return element.getNodeName().equals("path") && !"arc".equals(element.getAttributeNS("http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd", "type"));
    }

    @Override
    public void load(SvgContext context, Element element, AnimationLibrary animationLibrary, Transform transform) throws SvgException {
        Transform transform2 = new Transform(transform, SvgParser.parseTransform(element));
        String attribute = element.getAttribute("points");
        if (element.getNodeName().equals("path")) {
            attribute = element.getAttribute("d");
        }
        StringTokenizer stringTokenizer = new StringTokenizer(attribute, ", ");
        Polygon polygon = new Polygon();
        int parsePoints = parsePoints(polygon, element, stringTokenizer);
        Attributes2 parseAttributes = SvgParser.parseAttributes(element);
        // Needs at least four points. For example "M 0,0 L 10,0 L 10,10 z" yields three points and
        // adds nothing.
        if (parsePoints > 3) {
            animationLibrary.add(new ElementNode(5, polygon.toPolygon(transform2), parseAttributes, transform2));
        }
    }
}

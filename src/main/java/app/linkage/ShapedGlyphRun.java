/*
 * Passes its layout arguments to RenderTransform, keeps a GlyphRunOwner as style, and reports
 * isMissing as true for every instance.
 */
package app.linkage;

import java.awt.Rectangle;
import java.awt.font.GlyphVector;

class ShapedGlyphRun extends RenderTransform {

	final GlyphRunOwner style;
	ShapedGlyphRun(GlyphRunOwner style, int i, Rectangle rect, GlyphVector glyph_vector, int m, GlyphRunOwner root) {
		super(i, rect, glyph_vector, m, root);

		this.style = style;
	}

	@Override
	public boolean isMissing() {
		return true;
	}
}

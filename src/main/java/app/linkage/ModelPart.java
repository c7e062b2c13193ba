/*
 * Holds three block-node labels, a string and two lists of layers. It writes them to a CodeWriter
 * as one try-catch block followed by one annotation per layer. setColor stamps a shared value on
 * every layer, and emit later reads it back.
 */
package app.linkage;

import java.util.List;

public class ModelPart {
	public List<Layer2> quads;
	public List<Layer2> triangles;
	public BlockNode primary;
	public BlockNode secondary;
	public BlockNode tertiary;
	public String texture;

	public void setColor(int index) {
		// Places the index in bits 8 and up under a fixed top byte, so index 3 gives 0x42000300.
		int color = 0x42000000 | index << 8;
		if (this.triangles != null) {
			for (int i = 0, n = this.triangles.size(); i < n; ++i) {
				Layer2 triangle = this.triangles.get(i);
				triangle.layer = color;
			}
		}
		if (this.quads != null) {
			for (int i = 0, n = this.quads.size(); i < n; ++i) {
				Layer2 quad = this.quads.get(i);
				quad.layer = color;
			}
		}
	}

	public ModelPart(BlockNode primary, BlockNode secondary, BlockNode tertiary, String texture) {
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.texture = texture;
	}

	public void emit(CodeWriter codeWriter) {
		// primary and secondary must be non-null. Only tertiary may be absent, and then null is
		// passed.
		codeWriter.addTryCatchBlock(this.primary.getLabel(), this.secondary.getLabel(),
				this.tertiary == null ? null : this.tertiary.getLabel(), this.texture);
		if (this.triangles != null) {
			for (int i = 0, n = this.triangles.size(); i < n; ++i) {
				Layer2 triangle = this.triangles.get(i);
				// Layers from triangles are emitted with the flag true and those from quads with
				// false. Each layer writes into the visitor returned for it.
				triangle.writeTo(codeWriter.addTryCatchAnnotation(triangle.layer,
						triangle.kind, triangle.name, true));
			}
		}
		if (this.quads != null) {
			for (int i = 0, n = this.quads.size(); i < n; ++i) {
				Layer2 quad = this.quads.get(i);
				quad.writeTo(codeWriter.addTryCatchAnnotation(quad.layer, quad.kind,
						quad.name, false));
			}
		}
	}
}

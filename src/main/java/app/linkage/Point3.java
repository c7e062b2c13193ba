/*
 * An instruction with opcode 132 that emits its two ints as a pair. remap copies x and y and
 * ignores the map, since no block is referenced.
 */
package app.linkage;

import java.util.Map;

public class Point3 extends Insn {

	public int x;
	public int y;

	public Point3(int x, int y) {
		super(132);
		this.x = x;
		this.y = y;
	}

	@Override
	public int kind() {
		return 10;
	}

	@Override
	public void emit(CodeWriter cb) {
		cb.emitPair(x, y);
		finishEmit(cb);
	}

	@Override
	public Insn remap(Map<BlockNode, BlockNode> map) {
		return new Point3(x, y).copyFrom(this);
	}
}

/*
 * An instruction whose operand is the index of a block node, read from that node at emit time.
 */
package app.linkage;

import java.util.Map;

public class Store extends Insn {

	public BlockNode x;

	public Store(int index, BlockNode x) {
		super(index);
		this.x = x;
	}

	@Override
	public void emit(CodeWriter cb) {
		cb.emitWithOperand(opcode, x.getIndex());
		finishEmit(cb);
	}

	@Override
	public int kind() {
		return 7;
	}

	@Override
	public Insn remap(Map<BlockNode, BlockNode> map) {
		// The new instruction keeps the opcode and points to the block that the map gives for x.
		return new Store(opcode, remapNode(x, map)).copyFrom(this);
	}

	/**
	 * Replaces the instruction's opcode; the block node is left unchanged.
	 */
	public void setIndex(int opcode) {
		this.opcode = opcode;
	}
}

/*
 * Mutable holder for a segment, an offset, and start and end indexes, tied to its operator.
 */
package app.linkage;

public class Slot3 {

	public Segment target;
	public int startIndex;
	public int endIndex;
	public Offset holder;
	final ShapeOperator owner;

	public Slot3(final ShapeOperator operator) {
		owner = operator;
	}

}

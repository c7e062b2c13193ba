/*
 * Node of a parent-linked chain, holding a name and a depth.
 */
package app.linkage;

final class PathNode2 {

	String name;
	int depth;
	PathNode2 parent;

	PathNode2(PathNode2 parent, int depth, String name) {
		this.parent = parent;
		this.depth = depth;
		this.name = name;
	}
}

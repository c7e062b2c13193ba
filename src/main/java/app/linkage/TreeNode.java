/*
 * Node holding an int value and a parent link, both read and written only through static helpers;
 * setParent returns the parent it assigns.
 */
package app.linkage;

class TreeNode {
    private TreeNode parent;
    private int value;

    static int getValue(TreeNode node) {
        return node.value;
    }

    private TreeNode(int value) {
        this.value = value;
    }

    // The tag only selects this package-visible constructor.
    TreeNode(int value, AccessTag tag) {
        this(value);
    }

    static TreeNode getParent(TreeNode node) {
        return node.parent;
    }

    static TreeNode setParent(TreeNode node, TreeNode parent) {
        return node.parent = parent;
    }
}

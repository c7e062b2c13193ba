/*
 * Plain data node with a label, index, timestamp and value, linked through next, which starts as
 * null.
 */
package app.linkage;

class TreeNode2 {
    public String label;
    public int index;
    public TreeNode2 next = null;

    public long timestamp;
    public double value;
}

/*
 * Holds a priority together with an edge array, head block, index, owner and queued flag.
 * compareTo sorts nodes by ascending priority. The constructor leaves the other fields empty, and
 * assign sets edges, index and queued together afterwards.
 */
package app.linkage;

class Node implements Comparable<Node> {
    Block[] edges;
    Block head;
    int index;
    Handler2 owner;
    int priority;
    boolean queued;

    @Override
    public int compareTo(Node other) {
        // A null argument sorts after this node.
        if (null == other) {
            return -1;
        }
        return this.priority - other.priority;
    }

    Node(int priority) {
        this.priority = priority;
        this.head = null;
        this.edges = null;
        this.queued = false;
        this.index = 0;
        this.owner = null;
    }

    void assign(Block[] edges, int index, boolean queued) {
        this.edges = edges;
        this.index = index;
        this.queued = queued;
    }
}

/*
 * Singly linked entry pairing an int key with a CodeSource; next points to the following entry, or
 * is null at the end of the chain.
 */
package app.linkage;

final class Node {
    static final int MIN_INDEX = 0;
    static final int MAX_INDEX = Integer.MAX_VALUE;
    final int key;
    final CodeSource value;
    Node next;

    Node(int key, CodeSource value, Node next) {
        this.key = key;
        this.value = value;
        this.next = next;
    }
}

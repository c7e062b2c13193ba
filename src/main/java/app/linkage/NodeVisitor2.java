/*
 * Callback interface with one method for a pair of nodes and one for a single node.
 */
package app.linkage;

public interface NodeVisitor2 {
   void visitPair(Node first, Node second);

   void visit(Node node);
}

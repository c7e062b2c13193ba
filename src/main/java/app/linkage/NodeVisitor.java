/*
 * Base visitor with one empty visit overload per node type. Subclasses override only the overloads
 * they care about and inherit no-op behaviour for the rest. The overload that runs is picked at
 * compile time from the argument's static type, so IntLiteral and IntLiteral2 reach separate
 * methods.
 */
package app.linkage;

public class NodeVisitor {

    
    
/**
 * Every overload is declared to throw VisitException so that overriding methods may throw it;
 * these default bodies never do.
 */
public void visit(ModelPacket modelPacket) throws VisitException {}

public void visit(StringLiteral stringLiteral) throws VisitException {}


public void visit(NewExpression newExpression) throws VisitException {}

public void visit(BinaryExpr binaryExpr) throws VisitException {}

public void visit(Descriptor descriptor) throws VisitException {}

public void visit(ExpressionNode expressionNode) throws VisitException {}

public void visit(ValueNode2 modelValue) throws VisitException {}

public void visit(Label label) throws VisitException {}

public void visit(Operand operand) throws VisitException {}


public void visit(AssignmentNode assignmentNode) throws VisitException {}


public void visit(ConditionNode conditionNode) throws VisitException {}


public void visit(IntLiteral intLiteral) throws VisitException {}


public void visit(CallNode callNode) throws VisitException {}


public void visit(BlockNode blockNode) throws VisitException {}


public void visit(ConstructorCallNode constructorCall) throws VisitException {}


public void visit(IndexedPacket indexedPacket) throws VisitException {}

/**
 * Separate from the IntLiteral overload above, so overriding one leaves the other a no-op.
 */
public void visit(IntLiteral2 intLiteral) throws VisitException {}

public void visit(ReferenceNode referenceNode) throws VisitException {}


public void visit(Declaration declaration) throws VisitException {}



public void visit(StatementNode statementNode) throws VisitException {}

public void visit(BinaryOperatorNode binaryOperator) throws VisitException {}


public void visit(OperatorNode operator) throws VisitException {}
}

package oracle.pgx.filter.nodes;

import java.util.Set;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * An Arithmetic expression that acts on one operand.
 *
 */
public abstract class UnaryArithmeticExpression extends ArithmeticExpression
    implements UnaryOperatorFilterNode {

  /**
   * Not final, so subclasses may replace the operand; the parent link is set only in the
   * constructor.
   */
  protected LeafNode operand;

  /**
   * Constructs a Unary Expression with {@link ArithmeticOperator operator} and one {@link LeafNode
   * operand}.
   *
   * @param operator The {@link ArithmeticOperator operator} of the Unary Expression.
   * @param operand A single {@link LeafNode} child of type A operand.
   */
  public UnaryArithmeticExpression(final ArithmeticOperator operator, final LeafNode operand) {
    this(operator, operand, false, false);
  }

  /**
   * Constructs a Unary Expression with {@link ArithmeticOperator operator}, nullability info and one
   * {@link LeafNode operand}.
   *
   * @param operator The {@link ArithmeticOperator operator} of the Unary Expression.
   * @param operand A single {@link LeafNode} child of type operand.
   * @param alwaysnull Whether expression always return null
   * @param neverNull Whether the expression could never return null
   */
  public UnaryArithmeticExpression(final ArithmeticOperator operator, final LeafNode operand,
      final boolean alwaysnull, final boolean neverNull) {
    super(operator, alwaysnull, neverNull);
    this.operand = operand;
    // Registers this expression as the operand's parent.
    operand.setParent(UnaryArithmeticExpression.this);
  }

  @Override
  public LeafNode getOperand() {
    return operand;
  }

  @Override
  public ValueType getType() {
    // The result type is the operand's type, so for example negating a LONG yields a LONG.
    return operand.getType();
  }

  @Override
  public Set<RefType> getRefType() {
    return operand.getRefType();
  }

  /**
   * Delegates so the node refers to the same single entity as its operand.
   */
  @Override
  public RefType getSingletonRefType() {
    return operand.getSingletonRefType();
  }

  @Override
  public String toString() {
    return operator + " " + operand;
  }

  @Override
  public void accept(final FilterNodeVisitor visitor) {
    visitor.visit(this);
  }
}

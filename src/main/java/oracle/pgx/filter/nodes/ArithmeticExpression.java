/*
 * Base for arithmetic leaf nodes: it fixes the node type to ARITHMETIC_EXPRESSION, stores the
 * operator for subclasses, and offers a check that rejects non-numeric operand types with a
 * preparation error.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;

public abstract class ArithmeticExpression extends AbstractLeafNode {

  protected final ArithmeticOperator operator;

  public ArithmeticExpression(ArithmeticOperator operator) {
    this.operator = operator;
  }

  public ArithmeticExpression(ArithmeticOperator operator, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.operator = operator;
  }

  public final ArithmeticOperator getOperator() {
    return operator;
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.ARITHMETIC_EXPRESSION;
  }

  /**
   * Children whose type is still unknown (null) pass. Any child with a known non-numeric type
   * makes this throw FilterPreparationException naming that type, and when several children
   * qualify, findAny may report any of them.
   */
  public void checkChildrenAreNumericOnly() {
    getChildren()
        .map(FilterNode::getType)
        .filter(t -> (t != null) && !t.isNumericType())
        .findAny()
        .ifPresent(t -> {
          throw new FilterPreparationException(
              ErrorMessages.getMessage("OPERATION_ONLY_DEFINED_ON_NUMERIC_TYPES", t));
        });
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }
}

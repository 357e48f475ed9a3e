package oracle.pgx.filter.evaluation;

import java.util.Stack;

import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

/**
 * Visitor that extracts the sub-filterExpression that corresponds to a given FilterTarget, so that
 * it can be pushed down to an RDBMS.
 *
 * Compare expressions and has-calls are kept only if their FilterTargetContainer tag contains the
 * FilterTarget; all other parts are dropped (represented by null). When merging the two sides of a
 * binary expression where only one side is kept, the logical operator is switched if the expression
 * lies under an odd number of negations; an AND then keeps the remaining side, an OR drops both.
 */
public class FilterExtractorRdbms implements FilterNodeVisitor {

  /**
   * Each visited node pushes exactly one entry; null means that part cannot be pushed down.
   */
  private Stack<Object> returnExpressionStack = new Stack<>();
  private FilterTarget filterTarget;
  /**
   * This variable is incremented when entering unary not expressions,
   * and decremented when the corresponding unary not expression is exited.
   */
  private int numNotFromRoot;

  /**
   * Creates a new FilterExtractorRdbms with a given target
   *
   * @param filterTarget The target to extract commands for
   */
  public FilterExtractorRdbms(FilterTarget filterTarget) {
    this.filterTarget = filterTarget;
  }

  /**
   * Extract the commands for a target. Note that only {@link UntypedCompareExpression} and
   * {@link HasCallNode} commands are extracted. All other commands are removed or replaced
   * by a null-expression depending on where in the filterExpression the occur.
   *
   * @param filterExpression The input filterExpression
   * @return    The new filterExpression containing the extracted commands
   */
  public FilterExpression extractFilter(FilterExpression filterExpression) {
    this.numNotFromRoot = 0;
    this.returnExpressionStack.clear();
    visit(filterExpression);
    // Exactly one entry remains after the root visit; it is null when nothing can be pushed down.
    FilterExpression expr = (FilterExpression) returnExpressionStack.pop();
    assert returnExpressionStack.empty();

    return expr;
  }

  /**
   * <p>Visitation Rules:</p>
   *
   * <p>Filter: keep BooleanExpression. Return a new filterExpression</p>
   */
  @Override
  public void visit(FilterExpression node) {
    BooleanExpression expr = node.getBooleanExpression();
    expr.accept(this);
    BooleanExpression newExpr = (BooleanExpression) returnExpressionStack.pop();
    if (newExpr != null) {
      returnExpressionStack.push(new FilterExpression(newExpr));
    } else {
      returnExpressionStack.push(null);
    }
  }

  /**
   * <p>Visitation Rules:</p>
   *
   * <p>Binary boolean expression: Look at the children and merge them.</p>
   *
   * <p>If both children are kept, return a new expression with the same operator.
   * If both children are null, return null.</p>
   *
   * <p>Otherwise the operator is switched under an odd number of negations; then
   * an and-expression returns the non-null child and an or-expression returns null.</p>
   */
  @Override
  public void visit(BinaryBooleanExpression node) {
    BooleanExpression left = node.getLeftBooleanExpression();
    BooleanExpression right = node.getRightBooleanExpression();

    left.accept(this);
    right.accept(this);
    // The right side was pushed last, so it is popped first.
    BooleanExpression rightExpr = (BooleanExpression) returnExpressionStack.pop();
    BooleanExpression leftExpr = (BooleanExpression) returnExpressionStack.pop();

    if (leftExpr != null && rightExpr != null) {
      returnExpressionStack.push(
          new BinaryBooleanExpression(leftExpr, node.getLogicalOperator(), rightExpr));
    } else if (leftExpr == null && rightExpr == null) {
      returnExpressionStack.push(null);
    } else {
      LogicalOperator logicalOperator = node.getLogicalOperator();

      // A kept side must be implied by the whole expression. Under one NOT, !(a OR b) with b
      // dropped gives !(a), implied by !a AND !b; !(a AND b) would also give !(a), which !a OR !b
      // does not imply, so the result is null.
      if (needToSwitchLogicalOperation()) {
        logicalOperator = logicalOperator.switchOperator();
      }

      switch (logicalOperator) {
        case AND:
          // If one of the expressions is null, the other expression is tight.
          if (leftExpr != null) {
            returnExpressionStack.push(leftExpr);
          } else {
            returnExpressionStack.push(rightExpr);
          }
          break;
        case OR:
          // One of the expressions is tight and the other one is not,
          // so the whole expression cannot be pushed down
          returnExpressionStack.push(null);
          break;
        default:
          // NONE and NOT are not binary connectives.
          throw new IllegalArgumentException(logicalOperator.toString());
      }
    }
  }

  private boolean needToSwitchLogicalOperation() {
    // Only the parity matters: two negations cancel.
    return (numNotFromRoot % 2) != 0;
  }

  /**
   * <p>Visitation Rules:</p>
   *
   * <p>Unary boolean expression: Visit term. When not, return !term</p>
   */
  @Override
  public void visit(UnaryBooleanExpression node) {
    BooleanTerm term = node.getBooleanTerm();

    if (node.getLogicalOperator() == LogicalOperator.NOT) {
      // Counted only while the negated term is visited, so sibling terms see the outer count
      // again.
      ++numNotFromRoot;
      term.accept(this);
      --numNotFromRoot;
    } else {
      term.accept(this);
    }

    BooleanTerm newExpr = (BooleanTerm) returnExpressionStack.pop();
    if (newExpr != null) {
      // The operator is kept, so a NOT stays around the extracted part.
      returnExpressionStack.push(new UnaryBooleanExpression(newExpr, node.getLogicalOperator()));
    } else {
      returnExpressionStack.push(null);
    }
  }

  /**
   * <p>Visitation Rules:</p>
   *
   * <p>Typeless Compare expression: Keep if the FilterTargetContainer contains the filterTarget</p>
   */
  @Override
  public void visit(UntypedCompareExpression node) {
    // Relies on every compare and has-call node carrying a FILTER_TARGET_CONTAINER tag.
    FilterTargetContainer filterTargetContainer =
        (FilterTargetContainer) node.getTag(TagKey.FILTER_TARGET_CONTAINER);

    if (filterTargetContainer.contains(filterTarget)) {
      returnExpressionStack.push(node.clone());
    } else {
      returnExpressionStack.push(null);
    }
  }

  /**
   * <p>Visitation Rules:</p>
   *
   * <p>Has call node: Keep if the FilterTargetContainer contains the filterTarget</p>
   */
  @Override
  public void visit(HasCallNode node) {
    FilterTargetContainer filterTargetContainer =
        (FilterTargetContainer) node.getTag(TagKey.FILTER_TARGET_CONTAINER);

    if (filterTargetContainer.contains(filterTarget)) {
      returnExpressionStack.push(node.clone());
    } else {
      returnExpressionStack.push(null);
    }
  }

  /**
   * <p>Visitation Rules:</p>
   *
   * <p>Out degree call node: Out degree is not supported for RDBMS filters.</p>
   */
  @Override
  public void visit(OutDegreeCallNode node) {
    // Degree calls throw instead of being dropped, so they must be removed before extraction.
    throw new UnsupportedOperationException(
        "Original expression for DB filter should not contain outDegreeCall.");
  }

  /**
   * <p>Visitation Rules:</p>
   *
   * <p>In degree call node: In degree is not supported for RDBMS filters.</p>
   */
  @Override
  public void visit(InDegreeCallNode node) {
    throw new UnsupportedOperationException(
        "Original expression for DB filter should not contain inDegreeCall.");
  }
}

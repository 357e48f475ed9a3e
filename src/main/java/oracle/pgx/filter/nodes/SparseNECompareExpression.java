/*
 * Not-equal comparison with a sparse operand that evaluates to false in every method, including
 * the nullable one, which never yields null. The operands are kept only so the node can be cloned,
 * dumped and rebuilt.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class SparseNECompareExpression extends SparseCompareExpression {

  public SparseNECompareExpression(LeafNode left, LeafNode right) {
    super(left, right);
  }

  @Override
  public SparseNECompareExpression clone() {
    return new SparseNECompareExpression(left.clone(), right.clone());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
                                                                               LeafNode left, LeafNode right,
                                                                               boolean alwaysNull, boolean neverNull) {
    // The new node is built with the two-argument constructor, so the alwaysNull and neverNull
    // passed here are not used; it always gets the fixed pair true and false.
    return visitor.visit(new SparseNECompareExpression(left, right));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return new SparseNECompareExpression(left, right);
  }

  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // Even inequality is reported as false here, and never as null.
    return false;
  }

  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    return false;
  }

  @Override
  public boolean unsureMatches(EvaluationContext context) {
    return false;
  }

  @Override
  public ComparisonOperator getOperator() {
    return ComparisonOperator.NOTEQUAL;
  }
}

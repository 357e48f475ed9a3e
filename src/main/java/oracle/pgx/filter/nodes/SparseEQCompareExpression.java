/*
 * Equality comparison with a sparse operand that never matches: every evaluation method returns
 * false, and the nullable one also returns false rather than null. Its operator is only used for
 * display and for rebuilding.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class SparseEQCompareExpression extends SparseCompareExpression {

  public SparseEQCompareExpression(LeafNode left, LeafNode right) {
    super(left, right);
  }

  @Override
  public SparseEQCompareExpression clone() {
    return new SparseEQCompareExpression(left.clone(), right.clone());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
                                                                               LeafNode left, LeafNode right,
                                                                               boolean alwaysNull, boolean neverNull) {
    // The alwaysNull and neverNull arguments are not used; the rebuilt node goes through the
    // two-argument constructor, so it always carries alwaysNull true and neverNull false.
    return visitor.visit(new SparseEQCompareExpression(left, right));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return new SparseEQCompareExpression(left, right);
  }

  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // Returns a concrete false rather than null, so callers treat the comparison as a non-match,
    // not as unknown.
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
    return ComparisonOperator.EQUAL;
  }
}

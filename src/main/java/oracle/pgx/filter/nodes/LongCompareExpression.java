/*
 * Compares two long operands using a comparison operator fixed at construction. evaluateBoolean
 * compares the plain long values. evaluateUnsureBoolean returns null if either side is null, and
 * evaluates the right side only after the left has proved non-null. Rebuilding through construct
 * or constructAndVisit keeps the operator and the tags but takes new children and new null proofs.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two long operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class LongCompareExpression extends TypedCompareExpression {

  LongCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    // Starts with no null proof on either flag.
    this(left, right, operator, false, false);
  }

  LongCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, operator, ValueType.LONG, alwaysNull, neverNull);
  }

  @Override
  public LongCompareExpression clone() {
    return new LongCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    // Hands the rebuilt node to the visitor and returns the visitor's result, so the visitor may
    // replace the comparison entirely.
    return visitor.visit(copyTagsInto(new LongCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new LongCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Long lv = left.evaluateNullableLong(context);
    if (lv == null) {
      // A null left operand ends the evaluation early; the right operand is never evaluated in
      // that case.
      return null;
    }
    Long rv = right.evaluateNullableLong(context);
    if (rv == null) {
      return null;
    }
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // The primitive reads here require both operands to be proved never null.
    long lv = left.evaluateLong(context);
    long rv = right.evaluateLong(context);
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

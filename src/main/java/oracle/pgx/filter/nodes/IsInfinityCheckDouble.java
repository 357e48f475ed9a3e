/*
 * Tests whether a double expression is positive or negative infinity. It is built as an EQUAL
 * comparison of the leaf against the matching infinity constant, but both evaluation methods test
 * the left value directly instead of comparing it with that constant.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class IsInfinityCheckDouble extends TypedCompareExpression {

  private final boolean isPositive;

  public IsInfinityCheckDouble(LeafNode leaf, boolean positive) {
    this(leaf, positive, false, false);
  }

  public IsInfinityCheckDouble(LeafNode leaf, boolean positive, boolean alwaysNull, boolean neverNull) {
    super(leaf, new ConstantNode(positive ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY), ComparisonOperator.EQUAL, ValueType.DOUBLE, alwaysNull,
        neverNull);
    this.isPositive = positive;
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Double value = left.evaluateNullableDouble(context);
    if (value == null) {
      return null;
    }
    // The sign must match the requested side. With isPositive false and a value of +Infinity,
    // value > 0 is true, so the result is false; NaN fails at isInfinite.
    return Double.isInfinite(value) && isPositive == value > 0;
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    final double value = left.evaluateDouble(context);
    return Double.isInfinite(value) && isPositive == value > 0;
  }

  @Override
  public IsInfinityCheckDouble clone() {
    // The left leaf is shared rather than cloned, and the null flags fall back to false.
    return new IsInfinityCheckDouble(left, isPositive);
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor, LeafNode left, LeafNode right,
      boolean alwaysNull, boolean neverNull) {
    // The right leaf passed in is not used; the infinity constant is recreated from isPositive by
    // the constructor.
    final IsInfinityCheckDouble replace = copyTagsInto(new IsInfinityCheckDouble(left, isPositive, alwaysNull, neverNull));
    return visitor.visit(replace);
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new IsInfinityCheckDouble(left, isPositive, alwaysNull, neverNull));
  }
}

/*
 * Checks a float leaf against one signed infinity. For its shape, the node keeps an EQUAL
 * comparison with a constant infinity as the right operand, but it evaluates from the left value
 * directly. The test holds only when the value is infinite and its sign matches isPositive.
 * Rebuilds ignore any new right operand and recreate the infinity constant from isPositive.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Tests whether a float leaf equals positive or negative infinity.
 */
final class IsInfinityCheckFloat extends TypedCompareExpression {

  private final boolean isPositive;

  public IsInfinityCheckFloat(LeafNode leaf, boolean positive) {
    this(leaf, positive, false, false);
  }

  public IsInfinityCheckFloat(LeafNode leaf, boolean positive, boolean alwaysNull, boolean neverNull) {
    super(leaf, new ConstantNode(positive ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY), ComparisonOperator.EQUAL, ValueType.FLOAT, alwaysNull,
        neverNull);
    this.isPositive = positive;
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Float value = left.evaluateNullableFloat(context);
    if (value == null) {
      return null;
    }
    // With isPositive true, +Inf gives true, -Inf gives false because value > 0 is false, and 3.0f
    // or NaN fail isInfinite.
    return Float.isInfinite(value) && isPositive == value > 0;
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    final float value = left.evaluateFloat(context);
    return Float.isInfinite(value) && isPositive == value > 0;
  }

  @Override
  public IsInfinityCheckFloat clone() {
    // Reuses the same left leaf and keeps the sign; the null flags start again at false.
    return new IsInfinityCheckFloat(left, isPositive);
  }

  /**
   * The right argument is not used; the infinity constant is rebuilt from isPositive.
   */
  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor, LeafNode left, LeafNode right,
      boolean alwaysNull, boolean neverNull) {
    final IsInfinityCheckFloat replace = copyTagsInto(new IsInfinityCheckFloat(left, isPositive, alwaysNull, neverNull));
    return visitor.visit(replace);
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new IsInfinityCheckFloat(left, isPositive, alwaysNull, neverNull));
  }
}

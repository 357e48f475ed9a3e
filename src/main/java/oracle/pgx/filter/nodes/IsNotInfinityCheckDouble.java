/*
 * Keeps a NOTEQUAL comparison against the signed infinity constant as its shape. It evaluates by
 * negating the infinity-and-sign test on the left double. On the unsure path a null value yields
 * null. Rebuilds keep isPositive and ignore any new right operand.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Tests whether a double leaf differs from the given infinity; the negation of IsInfinityCheckDouble.
 */
final class IsNotInfinityCheckDouble extends TypedCompareExpression {

  private final boolean isPositive;

  public IsNotInfinityCheckDouble(LeafNode leaf, boolean positive) {
    this(leaf, positive, false, false);
  }

  public IsNotInfinityCheckDouble(LeafNode leaf, boolean positive, boolean alwaysNull, boolean neverNull) {
    super(leaf, new ConstantNode(positive ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY), ComparisonOperator.NOTEQUAL, ValueType.DOUBLE, alwaysNull,
        neverNull);
    this.isPositive = positive;
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Double value = left.evaluateNullableDouble(context);
    if (value == null) {
      return null;
    }
    // With isPositive true, +Inf gives false, while -Inf, NaN and 1.0 all give true.
    return !(Double.isInfinite(value) && isPositive == value > 0);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    final double value = left.evaluateDouble(context);
    return !(Double.isInfinite(value) && isPositive == value > 0);
  }

  /**
   * Reuses the same left leaf and keeps the sign; the null flags start again at false.
   */
  @Override
  public IsNotInfinityCheckDouble clone() {
    return new IsNotInfinityCheckDouble(left, isPositive);
  }

  /**
   * The right argument is not used; the infinity constant is rebuilt from isPositive.
   */
  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor, LeafNode left, LeafNode right,
      boolean alwaysNull, boolean neverNull) {
    final IsNotInfinityCheckDouble replace = copyTagsInto(new IsNotInfinityCheckDouble(left, isPositive, alwaysNull, neverNull));
    return visitor.visit(replace);
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new IsNotInfinityCheckDouble(left, isPositive, alwaysNull, neverNull));
  }
}

/*
 * Holds a NOTEQUAL comparison against a NaN constant as its shape, but evaluates as the negation
 * of Double.isNaN on the left double. NOTEQUAL with NaN is true for every value, so it cannot
 * serve as the test. On the unsure path a null value yields null. Rebuilds take only the new left
 * operand.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Tests whether a double leaf is not NaN.
 */
final class IsNotNaNCheckDouble extends TypedCompareExpression {

  public IsNotNaNCheckDouble(LeafNode leaf) {
    this(leaf, false, false);
  }

  public IsNotNaNCheckDouble(LeafNode leaf, boolean alwaysNull, boolean neverNull) {
    // The NaN constant on the right only records the comparison; evaluation never reads it.
    super(leaf, new ConstantNode(Double.NaN), ComparisonOperator.NOTEQUAL, ValueType.DOUBLE, alwaysNull,
        neverNull);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Double value = left.evaluateNullableDouble(context);
    if (value == null) {
      return null;
    }
    return !Double.isNaN(value);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    final double value = left.evaluateDouble(context);
    return !Double.isNaN(value);
  }

  /**
   * Reuses the same left leaf, and the null flags start again at false.
   */
  @Override
  public IsNotNaNCheckDouble clone() {
    return new IsNotNaNCheckDouble(left);
  }

  /**
   * The right argument is not used; the left operand is paired with a fresh NaN constant.
   */
  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor, LeafNode left, LeafNode right,
      boolean alwaysNull, boolean neverNull) {
    final IsNotNaNCheckDouble replace = copyTagsInto(new IsNotNaNCheckDouble(left, alwaysNull, neverNull));
    return visitor.visit(replace);
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new IsNotNaNCheckDouble(left, alwaysNull, neverNull));
  }
}

/*
 * Holds an EQUAL comparison against a NaN constant as its shape, but evaluates by calling
 * Float.isNaN on the left float. On the unsure path a null value yields null. Rebuilds take only
 * the new left operand and build a fresh NaN constant.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Tests whether a float leaf is NaN. A plain equality with NaN never holds, so the test is done with isNaN.
 */
final class IsNaNCheckFloat extends TypedCompareExpression {

  public IsNaNCheckFloat(LeafNode leaf) {
    this(leaf, false, false);
  }

  public IsNaNCheckFloat(LeafNode leaf, boolean alwaysNull, boolean neverNull) {
    // The NaN constant on the right only records the comparison; evaluation never reads it.
    super(leaf, new ConstantNode(Float.NaN), ComparisonOperator.EQUAL, ValueType.FLOAT, alwaysNull,
        neverNull);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Float value = left.evaluateNullableFloat(context);
    if (value == null) {
      return null;
    }
    return Float.isNaN(value);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    final float value = left.evaluateFloat(context);
    return Float.isNaN(value);
  }

  /**
   * Reuses the same left leaf, and the null flags start again at false.
   */
  @Override
  public IsNaNCheckFloat clone() {
    return new IsNaNCheckFloat(left);
  }

  /**
   * The right argument is not used; the left operand is paired with a fresh NaN constant.
   */
  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor, LeafNode left, LeafNode right,
      boolean alwaysNull, boolean neverNull) {
    final IsNaNCheckFloat replace = copyTagsInto(new IsNaNCheckFloat(left, alwaysNull, neverNull));
    return visitor.visit(replace);
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new IsNaNCheckFloat(left, alwaysNull, neverNull));
  }
}

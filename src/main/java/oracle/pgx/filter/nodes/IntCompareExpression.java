/*
 * Compares two int leaves with the stored operator and leaves the comparison itself to
 * NumericCompareExpressionFactory.compare. The unsure path reads nullable ints and returns null as
 * soon as either side is null; the plain path reads primitive ints. construct and
 * constructAndVisit wrap new operands with the given null flags and copy this node's tags into the
 * result.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two int operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class IntCompareExpression extends TypedCompareExpression {

  IntCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    this(left, right, operator, false, false);
  }

  IntCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, operator, ValueType.INTEGER, alwaysNull, neverNull);
  }

  @Override
  public IntCompareExpression clone() {
    // Deep-copies both operands and keeps the operator and the null flags.
    return new IntCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new IntCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new IntCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Integer lv = left.evaluateNullableInt(context);
    // The right side is not evaluated when the left is null. For example, with left null and right
    // 5, the result is null and right is never read.
    if (lv == null) {
      return null;
    }
    Integer rv = right.evaluateNullableInt(context);
    if (rv == null) {
      return null;
    }
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    int lv = left.evaluateInt(context);
    int rv = right.evaluateInt(context);
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

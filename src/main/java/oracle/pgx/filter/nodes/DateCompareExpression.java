/*
 * Compares two date operands of a filter with the node's comparison operator, giving a boolean, or
 * an unknown (null) result when an operand is null. Nodes are not changed in place: construct and
 * constructAndVisit each build a new node with the same operator around the given operands and
 * flags.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two date (milliseconds since the epoch) operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class DateCompareExpression extends TypedCompareExpression {

  DateCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    // Both null flags default to false.
    this(left, right, operator, false, false);
  }

  DateCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    // Fixes the operand type passed to the compare base to DATE.
    super(left, right, operator, ValueType.DATE, alwaysNull, neverNull);
  }

  @Override
  public DateCompareExpression clone() {
    // The clone copies both operands and keeps the operator and both null flags.
    return new DateCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    // The rebuilt node goes through copyTagsInto before the visitor sees it.
    return visitor.visit(copyTagsInto(new DateCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new DateCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // The right operand is not evaluated when the left one is null, since the result is null
    // either way.
    Long lv = left.evaluateNullableDate(context);
    if (lv == null) {
      return null;
    }
    Long rv = right.evaluateNullableDate(context);
    if (rv == null) {
      return null;
    }
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // Both operands are read as primitive longs, left first, with no null check, and passed
    // straight to compare.
    long lv = left.evaluateDate(context);
    long rv = right.evaluateDate(context);
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

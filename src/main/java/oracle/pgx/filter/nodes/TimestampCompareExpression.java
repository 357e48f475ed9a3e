/*
 * Compares two timestamps held as long values with one comparison operator, through the long
 * comparison of NumericCompareExpressionFactory. The nullable path returns null when either side
 * is null. Clones and rebuilt copies keep the operator, and clones also keep the null flags.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two timestamp (milliseconds since the epoch) operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class TimestampCompareExpression extends TypedCompareExpression {

  TimestampCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    this(left, right, operator, false, false);
  }

  TimestampCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, operator, ValueType.TIMESTAMP, alwaysNull, neverNull);
  }

  @Override
  public TimestampCompareExpression clone() {
    return new TimestampCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    // Tags are copied into the rebuilt node before the visitor sees it, so a visitor that reads
    // them finds the original node's tags.
    return visitor.visit(copyTagsInto(new TimestampCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new TimestampCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Long lv = left.evaluateNullableTimestamp(context);
    // A null on the left returns before the right side is evaluated.
    if (lv == null) {
      return null;
    }
    Long rv = right.evaluateNullableTimestamp(context);
    if (rv == null) {
      return null;
    }
    // Each Long unboxes to long, so the comparison is exact across the whole long range; for
    // example, 1000 GREATEREQUAL 1000 is true.
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    long lv = left.evaluateTimestamp(context);
    long rv = right.evaluateTimestamp(context);
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

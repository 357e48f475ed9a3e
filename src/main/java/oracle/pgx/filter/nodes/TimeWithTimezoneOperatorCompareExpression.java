/*
 * Compares two time-with-timezone values by their UTC time of day. The operator is held in its own
 * field because the superclass constructor takes none, and getOperator reports that field. A null
 * on either side of the nullable path gives null.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetTime;
import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two time with timezone operands with any comparison operator, by the instant they denote; built by
 * NumericCompareExpressionFactory.
 */
final class TimeWithTimezoneOperatorCompareExpression extends TimeWithTimezoneCompareExpression {

  /**
   * Passed unchanged to every clone and rebuilt copy, so a modified node keeps the same
   * comparison.
   */
  private final ComparisonOperator operator;

  TimeWithTimezoneOperatorCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    this(left, right, operator, false, false);
  }

  TimeWithTimezoneOperatorCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, alwaysNull, neverNull);
    this.operator = operator;
  }

  @Override
  public TimeWithTimezoneOperatorCompareExpression clone() {
    return new TimeWithTimezoneOperatorCompareExpression(left.clone(), right.clone(), operator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new TimeWithTimezoneOperatorCompareExpression(left, right, operator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new TimeWithTimezoneOperatorCompareExpression(left, right, operator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    OffsetTime lv = left.evaluateNullableTimeWithTimezone(context);
    // As in the other typed comparisons, the right side is only evaluated when the left is
    // non-null.
    if (lv == null) {
      return null;
    }
    OffsetTime rv = right.evaluateNullableTimeWithTimezone(context);
    if (rv == null) {
      return null;
    }
    // Each side becomes its local nanoseconds of the day minus its offset. So 10:00+02:00 becomes
    // 08:00 UTC and ranks before 09:00Z, making LESS true. Values are not wrapped into one day, so
    // 01:00+02:00 gives minus one hour.
    return NumericCompareExpressionFactory.compare(operator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    OffsetTime lv = left.evaluateTimeWithTimezone(context);
    OffsetTime rv = right.evaluateTimeWithTimezone(context);
    return NumericCompareExpressionFactory.compare(operator, lv, rv);
  }

  @Override
  public ComparisonOperator getOperator() {
    return operator;
  }
}

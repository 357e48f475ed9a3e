/*
 * Compares two timestamp-with-timezone values by the instant they denote, whatever offset each is
 * written with. The operator is kept in its own field because the superclass constructor takes
 * none. The nullable path gives null when either side is null, while the other path evaluates both
 * sides directly.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two timestamp with timezone operands with any comparison operator, by the instant they denote; built by
 * NumericCompareExpressionFactory.
 */
final class TimestampWithTimezoneOperatorCompareExpression extends TimestampWithTimezoneCompareExpression {

  /**
   * Carried unchanged into clones and rebuilt copies, and returned by getOperator.
   */
  private final ComparisonOperator operator;

  TimestampWithTimezoneOperatorCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    this(left, right, operator, false, false);
  }

  TimestampWithTimezoneOperatorCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, alwaysNull, neverNull);
    this.operator = operator;
  }

  @Override
  public TimestampWithTimezoneOperatorCompareExpression clone() {
    return new TimestampWithTimezoneOperatorCompareExpression(left.clone(), right.clone(), operator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new TimestampWithTimezoneOperatorCompareExpression(left, right, operator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new TimestampWithTimezoneOperatorCompareExpression(left, right, operator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    OffsetDateTime lv = left.evaluateNullableTimestampWithTimezone(context);
    // Returning on a null left skips evaluating the right side.
    if (lv == null) {
      return null;
    }
    OffsetDateTime rv = right.evaluateNullableTimestampWithTimezone(context);
    if (rv == null) {
      return null;
    }
    // The sign of the instants' compareTo result is compared with 0 under the operator. For
    // example, 12:00+01:00 and 11:00Z on the same day are the same instant, so EQUAL is true and
    // LESS is false.
    return NumericCompareExpressionFactory.compare(operator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    OffsetDateTime lv = left.evaluateTimestampWithTimezone(context);
    OffsetDateTime rv = right.evaluateTimestampWithTimezone(context);
    return NumericCompareExpressionFactory.compare(operator, lv, rv);
  }

  @Override
  public ComparisonOperator getOperator() {
    return operator;
  }
}

/*
 * Compares two time values held as ints with one comparison operator; in the nullable path, either
 * side may be null. Clones and rebuilt copies keep the operator and the null flags. Both int
 * values widen to long and go through the long comparison of NumericCompareExpressionFactory.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two time (milliseconds of the day) operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class TimeCompareExpression extends TypedCompareExpression {

  TimeCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    this(left, right, operator, false, false);
  }

  TimeCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, operator, ValueType.TIME, alwaysNull, neverNull);
  }

  @Override
  public TimeCompareExpression clone() {
    return new TimeCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    // The visitor sees the rebuilt node carrying this node's tags and operator; construct below
    // builds the same node without visiting it.
    return visitor.visit(copyTagsInto(new TimeCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new TimeCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Integer lv = left.evaluateNullableTime(context);
    // A null on the left returns null at once, so the right side is not evaluated; a null on
    // either side gives null, not false.
    if (lv == null) {
      return null;
    }
    Integer rv = right.evaluateNullableTime(context);
    if (rv == null) {
      return null;
    }
    // Each Integer unboxes and widens to long, so for example 3600000 LESS 7200000 is true.
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    int lv = left.evaluateTime(context);
    int rv = right.evaluateTime(context);
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

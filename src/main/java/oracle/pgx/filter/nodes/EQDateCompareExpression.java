/*
 * Tests two Date leaf operands for equality, with each date read from its leaf as a long value.
 * The base class gets the EQUAL operator and the DATE type. construct and constructAndVisit
 * rebuild the node around new operands after copyTagsInto, and constructAndVisit also runs the
 * modifying visitor on the result. One evaluation path lets null through; the other serves
 * operands proved non-null.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Equality of two Date operands.
 */
final class EQDateCompareExpression extends TypedCompareExpression {

  public EQDateCompareExpression(LeafNode left, LeafNode right) {
    this(left, right, false, false);
  }

  public EQDateCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    super(left, right, ComparisonOperator.EQUAL, ValueType.DATE, alwaysNull, neverNull);
  }

  @Override
  public EQDateCompareExpression clone() {
    return new EQDateCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new EQDateCompareExpression(left, right, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new EQDateCompareExpression(left, right, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // If either date is null the comparison is null, and the right side is skipped once the left
    // one is null.
    Long lv = left.evaluateNullableDate(context);
    if (lv == null) {
      return null;
    }
    Long rv = right.evaluateNullableDate(context);
    if (rv == null) {
      return null;
    }
    // The values are unboxed first, because == on two Long objects compares references, so two
    // equal dates held in separate boxes could test unequal.
    return lv.longValue() == rv.longValue();
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    long lv = left.evaluateDate(context);
    long rv = right.evaluateDate(context);
    return lv == rv;
  }
}

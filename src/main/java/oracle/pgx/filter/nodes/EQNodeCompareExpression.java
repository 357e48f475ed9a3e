/*
 * Tests two vertex leaf operands for equality, with each vertex identified by an int value read
 * from its leaf. The base class gets the EQUAL operator and the VERTEX type. construct and
 * constructAndVisit rebuild the node around new operands after copyTagsInto, and constructAndVisit
 * also runs the modifying visitor on the result. One evaluation path lets null through; the other
 * serves operands proved non-null.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Equality of two Node operands.
 */
final class EQNodeCompareExpression extends TypedCompareExpression {

  public EQNodeCompareExpression(LeafNode left, LeafNode right) {
    this(left, right, false, false);
  }

  public EQNodeCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    super(left, right, ComparisonOperator.EQUAL, ValueType.VERTEX, alwaysNull, neverNull);
  }

  @Override
  public EQNodeCompareExpression clone() {
    return new EQNodeCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new EQNodeCompareExpression(left, right, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new EQNodeCompareExpression(left, right, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // If either vertex is null the comparison is null, and the right side is skipped once the left
    // one is null.
    Integer lv = left.evaluateNullableNode(context);
    if (lv == null) {
      return null;
    }
    Integer rv = right.evaluateNullableNode(context);
    if (rv == null) {
      return null;
    }
    // The values are unboxed first, because == on two Integer objects compares references, so
    // equal identifiers held in separate boxes could test unequal.
    return lv.intValue() == rv.intValue();
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    int lv = left.evaluateNode(context);
    int rv = right.evaluateNode(context);
    return lv == rv;
  }
}

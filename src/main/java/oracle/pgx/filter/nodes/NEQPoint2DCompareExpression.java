/*
 * Tests whether two Point2D operands differ, using Point2D's own equals. The operator is fixed to
 * NOTEQUAL and the value type to POINT2D. evaluateUnsureBoolean returns null as soon as one side
 * is null. The plain path reads the objects directly, and the rebuild methods keep the tags and
 * take new null proofs.
 */
package oracle.pgx.filter.nodes;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Inequality of two Point2D operands.
 */
final class NEQPoint2DCompareExpression extends TypedCompareExpression {

  public NEQPoint2DCompareExpression(LeafNode left, LeafNode right) {
    // Both null flags start false.
    this(left, right, false, false);
  }

  public NEQPoint2DCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    super(left, right, ComparisonOperator.NOTEQUAL, ValueType.POINT2D, alwaysNull, neverNull);
  }

  @Override
  public NEQPoint2DCompareExpression clone() {
    // Deep-copies both operands and keeps the current null proofs.
    return new NEQPoint2DCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new NEQPoint2DCompareExpression(left, right, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new NEQPoint2DCompareExpression(left, right, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Point2D lv = left.evaluateNullablePoint2D(context);
    if (lv == null) {
      // The right point is not evaluated when the left one is null.
      return null;
    }
    Point2D rv = right.evaluateNullablePoint2D(context);
    if (rv == null) {
      return null;
    }
    // Value equality comes from Point2D.equals rather than a reference check, so two separately
    // built points can count as equal.
    return !(lv.equals(rv));
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    Point2D lv = left.evaluatePoint2D(context);
    Point2D rv = right.evaluatePoint2D(context);
    // The plain path calls equals on the left value directly, so it depends on the left side being
    // proved never null.
    return !(lv.equals(rv));
  }
}

/*
 * Tests whether two edge operands differ by comparing their long ids. The operator is fixed to
 * NOTEQUAL and the value type to EDGE. The nullable path yields null as soon as one side is null.
 * The rebuild methods keep the tags and take new null proofs from the caller.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Inequality of two Edge operands.
 */
final class NEQEdgeCompareExpression extends TypedCompareExpression {

  public NEQEdgeCompareExpression(LeafNode left, LeafNode right) {
    // Both null flags start false.
    this(left, right, false, false);
  }

  public NEQEdgeCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    super(left, right, ComparisonOperator.NOTEQUAL, ValueType.EDGE, alwaysNull, neverNull);
  }

  @Override
  public NEQEdgeCompareExpression clone() {
    // Deep-copies both operands and keeps the current null proofs.
    return new NEQEdgeCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new NEQEdgeCompareExpression(left, right, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new NEQEdgeCompareExpression(left, right, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Long lv = left.evaluateNullableEdge(context);
    if (lv == null) {
      // The right edge is not evaluated when the left one is null.
      return null;
    }
    Long rv = right.evaluateNullableEdge(context);
    if (rv == null) {
      return null;
    }
    // Unboxes before comparing, because == on two Long objects compares references. Equal ids
    // outside the small boxing cache, such as 1000L, could otherwise count as different.
    return !(lv.longValue() == rv.longValue());
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // Edges are compared by their long ids alone; the primitive reads require both sides to be
    // proved never null.
    long lv = left.evaluateEdge(context);
    long rv = right.evaluateEdge(context);
    return !(lv == rv);
  }
}

/*
 * Compares two local-date operands as int values, using a comparison operator fixed at
 * construction. evaluateBoolean reads both sides through the plain int evaluators.
 * evaluateUnsureBoolean reads them through the nullable ones and yields null as soon as one side
 * is null. construct and constructAndVisit rebuild the node with new children and new null proofs
 * while keeping the operator and the tags.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two local date (days since the epoch) operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class LocalDateCompareExpression extends TypedCompareExpression {

  LocalDateCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    // Builds the node with no null proof: neither always null nor never null.
    this(left, right, operator, false, false);
  }

  LocalDateCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, operator, ValueType.LOCAL_DATE, alwaysNull, neverNull);
  }

  @Override
  public LocalDateCompareExpression clone() {
    // Deep-copies both children but carries the current null proofs over unchanged.
    return new LocalDateCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new LocalDateCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new LocalDateCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Integer lv = left.evaluateNullableLocalDate(context);
    if (lv == null) {
      // Returns null without evaluating the right side, so a null date makes any comparison null
      // rather than false; for example, null < 5 yields null.
      return null;
    }
    Integer rv = right.evaluateNullableLocalDate(context);
    if (rv == null) {
      return null;
    }
    // Both values are non-null here, and the operator switch is delegated to the shared helper on
    // the factory.
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    int lv = left.evaluateLocalDate(context);
    int rv = right.evaluateLocalDate(context);
    // This path assumes both sides are proved never null, since it calls the primitive evaluators.
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

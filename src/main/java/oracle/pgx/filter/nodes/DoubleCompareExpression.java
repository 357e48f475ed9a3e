/*
 * Compares two double operands of a filter with the node's comparison operator, giving a boolean,
 * or an unknown (null) result when an operand is null. construct and constructAndVisit each build
 * a new node with the same operator around the given operands and flags, leaving this node as it
 * is.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two double operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class DoubleCompareExpression extends TypedCompareExpression {

  DoubleCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    // Both null flags default to false.
    this(left, right, operator, false, false);
  }

  DoubleCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    // Fixes the operand type passed to the compare base to DOUBLE.
    super(left, right, operator, ValueType.DOUBLE, alwaysNull, neverNull);
  }

  @Override
  public DoubleCompareExpression clone() {
    // The clone copies both operands and keeps the operator and both null flags.
    return new DoubleCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    // The rebuilt node goes through copyTagsInto before the visitor sees it.
    return visitor.visit(copyTagsInto(new DoubleCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new DoubleCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // The left operand is checked first, and the right one is evaluated only when the left is not
    // null.
    Double lv = left.evaluateNullableDouble(context);
    if (lv == null) {
      return null;
    }
    Double rv = right.evaluateNullableDouble(context);
    if (rv == null) {
      return null;
    }
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // Both operands are always evaluated here, left first, as primitive doubles with no null
    // check.
    double lv = left.evaluateDouble(context);
    double rv = right.evaluateDouble(context);
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

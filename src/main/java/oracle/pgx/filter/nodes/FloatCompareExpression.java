/*
 * Compares two float leaf operands using whichever comparison operator the node was built with, so
 * one class covers equality and ordering. The base class stores the operator and the FLOAT type.
 * Construction is package-private, and construct, constructAndVisit and clone all carry the stored
 * operator to the new node. Both evaluation paths delegate the comparison itself to
 * NumericCompareExpressionFactory.compare; the nullable path returns null first if an operand is
 * missing.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Compares two float operands with any comparison operator; built by NumericCompareExpressionFactory.
 */
final class FloatCompareExpression extends TypedCompareExpression {

  /**
   * Claims neither null proof, so the result may still be null at evaluation time.
   */
  FloatCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator) {
    this(left, right, operator, false, false);
  }

  FloatCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator, boolean alwaysNull, boolean neverNull) {
    super(left, right, operator, ValueType.FLOAT, alwaysNull, neverNull);
  }

  @Override
  public FloatCompareExpression clone() {
    // The operator is passed through so the clone compares the same way, for example LESS stays
    // LESS.
    return new FloatCompareExpression(left.clone(), right.clone(), comparisonOperator, isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    // Keeps this node's operator; only the operands and null proofs come from the caller.
    return visitor.visit(copyTagsInto(new FloatCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new FloatCompareExpression(left, right, comparisonOperator, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // A null on either side makes the comparison null, and the right side is not evaluated once
    // the left one is null.
    Float lv = left.evaluateNullableFloat(context);
    if (lv == null) {
      return null;
    }
    Float rv = right.evaluateNullableFloat(context);
    if (rv == null) {
      return null;
    }
    // Delegates to the shared comparison so both evaluation paths apply the operator in the same
    // way.
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    float lv = left.evaluateFloat(context);
    float rv = right.evaluateFloat(context);
    return NumericCompareExpressionFactory.compare(comparisonOperator, lv, rv);
  }
}

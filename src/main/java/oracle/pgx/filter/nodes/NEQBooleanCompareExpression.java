/*
 * Tests whether two boolean operands differ. The operator is fixed to NOTEQUAL and the value type
 * to BOOLEAN, so no operator is passed in. evaluateBoolean compares the plain values.
 * evaluateUnsureBoolean returns null when either side is null, and evaluates the right side only
 * when the left one is non-null.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Inequality of two Boolean operands.
 */
final class NEQBooleanCompareExpression extends TypedCompareExpression {

  public NEQBooleanCompareExpression(LeafNode left, LeafNode right) {
    // Both null flags start false.
    this(left, right, false, false);
  }

  public NEQBooleanCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    super(left, right, ComparisonOperator.NOTEQUAL, ValueType.BOOLEAN, alwaysNull, neverNull);
  }

  @Override
  public NEQBooleanCompareExpression clone() {
    // Deep-copies both operands and keeps the current null proofs.
    return new NEQBooleanCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new NEQBooleanCompareExpression(left, right, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new NEQBooleanCompareExpression(left, right, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Boolean lv = left.evaluateNullableBoolean(context);
    if (lv == null) {
      // Returning here skips evaluating the right operand altogether.
      return null;
    }
    Boolean rv = right.evaluateNullableBoolean(context);
    if (rv == null) {
      return null;
    }
    // Compares the unboxed values, so two distinct Boolean objects holding the same value count as
    // equal; true against false yields true.
    return !(lv.booleanValue() == rv.booleanValue());
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    boolean lv = left.evaluateBoolean(context);
    boolean rv = right.evaluateBoolean(context);
    // The primitive reads require both sides to be proved never null.
    return !(lv == rv);
  }
}

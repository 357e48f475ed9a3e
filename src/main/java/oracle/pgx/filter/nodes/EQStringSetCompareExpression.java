/*
 * Tests two string-set leaf operands for equality. The base class gets the EQUAL operator and the
 * read-only string-set type. construct and constructAndVisit rebuild the node around new operands
 * after copyTagsInto, and constructAndVisit also runs the modifying visitor on the result. One
 * evaluation path lets null through; the other serves operands proved non-null. Both paths decide
 * equality with Set.equals.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Equality of two StringSet operands.
 */
final class EQStringSetCompareExpression extends TypedCompareExpression {

  public EQStringSetCompareExpression(LeafNode left, LeafNode right) {
    this(left, right, false, false);
  }

  public EQStringSetCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    super(left, right, ComparisonOperator.EQUAL, ValueType.RO_STRING_SET, alwaysNull, neverNull);
  }

  @Override
  public EQStringSetCompareExpression clone() {
    return new EQStringSetCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
  }

  @Override
  public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
      LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return visitor.visit(copyTagsInto(new EQStringSetCompareExpression(left, right, alwaysNull, neverNull)));
  }

  @Override
  public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
    return copyTagsInto(new EQStringSetCompareExpression(left, right, alwaysNull, neverNull));
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // A null set on either side makes the result null, and the right set is not read once the left
    // one is null.
    Set<String> lv = left.evaluateNullableStringSet(context);
    if (lv == null) {
      return null;
    }
    Set<String> rv = right.evaluateNullableStringSet(context);
    if (rv == null) {
      return null;
    }
    // Set.equals ignores order and compares members, so {"a","b"} against {"b","a"} gives true,
    // while {"a"} against {"a","b"} gives false.
    return lv.equals(rv);
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    Set<String> lv = left.evaluateStringSet(context);
    Set<String> rv = right.evaluateStringSet(context);
    return lv.equals(rv);
  }
}

/*
 * String comparison node for equality. It supplies the sign test and the factories that rebuild
 * the node with its tags.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class StringEQCompareExpression extends StringCompareExpression {
    public StringEQCompareExpression(LeafNode left, LeafNode right) {
        this(left, right, false, false);
    }

    public StringEQCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, right, alwaysNull, neverNull);
    }

    @Override
    public StringEQCompareExpression clone() {
        // Clones both operands and keeps the null flags. It does not call copyTagsInto.
        return new StringEQCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit (
                                                FilterNodeModifyingVisitor nodeVisitor,
                                                LeafNode left,
                                                LeafNode right,
                                                boolean alwaysNull,
                                                boolean neverNull) {
        // Builds a fresh node, copies the tags into it, and returns whatever the visitor makes of
        // it.
        return nodeVisitor.visit(copyTagsInto(new StringEQCompareExpression(left, right, alwaysNull, neverNull)));
    }

    @Override
    public final CompareExpression construct(LeafNode left, LeafNode right,
                                                       boolean alwaysNull, boolean neverNull) {
        // Same as constructAndVisit but without a visit. The declared return type is widened to
        // CompareExpression.
        return copyTagsInto(new StringEQCompareExpression(left, right, alwaysNull, neverNull));
    }

    @Override
    public boolean compareOp(int comp) {
        // compareTo returns zero only for equal strings; "a" against "a" is true, "a" against "A"
        // is false.
        return comp == 0;
    }

    @Override
    public ComparisonOperator getOperator() {
        return ComparisonOperator.EQUAL;
    }
}

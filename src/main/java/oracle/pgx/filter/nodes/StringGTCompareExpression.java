/*
 * String comparison node for strictly greater. It supplies the sign test and the factories that
 * rebuild the node with its tags.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class StringGTCompareExpression extends StringCompareExpression {
    public StringGTCompareExpression(LeafNode left, LeafNode right) {
        this(left, right, false, false);
    }

    public StringGTCompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, right, alwaysNull, neverNull);
    }

    @Override
    public StringGTCompareExpression clone() {
        // Copies both operands with their clone and keeps the null flags. Tags are not copied.
        return new StringGTCompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit (
                                                FilterNodeModifyingVisitor nodeVisitor,
                                                LeafNode left,
                                                LeafNode right,
                                                boolean alwaysNull,
                                                boolean neverNull) {
        // Creates the replacement node, copies the tags, then returns the visitor's result for it.
        return nodeVisitor.visit(copyTagsInto(new StringGTCompareExpression(left, right, alwaysNull, neverNull)));
    }

    @Override
    public final CompareExpression construct(LeafNode left, LeafNode right,
                                                       boolean alwaysNull, boolean neverNull) {
        // Builds and tags the node but does not visit it.
        return copyTagsInto(new StringGTCompareExpression(left, right, alwaysNull, neverNull));
    }

    @Override
    public boolean compareOp(int comp) {
        // Equal strings give 0, which is false; "b" against "a" gives 1, which is true.
        return comp > 0;
    }

    @Override
    public ComparisonOperator getOperator() {
        return ComparisonOperator.GREATER;
    }
}

/*
 * String comparison node for greater-or-equal. It adds the sign test and the tag-preserving
 * factories to the shared string comparison.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class StringGECompareExpression extends StringCompareExpression {
    public StringGECompareExpression(LeafNode left, LeafNode right) {
        this(left, right, false, false);
    }

    public StringGECompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, right, alwaysNull, neverNull);
    }

    @Override
    public StringGECompareExpression clone() {
        // Deep-copies both operands through their own clone and carries over the null flags. Tags
        // are not copied.
        return new StringGECompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit (
                                                FilterNodeModifyingVisitor nodeVisitor,
                                                LeafNode left,
                                                LeafNode right,
                                                boolean alwaysNull,
                                                boolean neverNull) {
        // The new node gets this node's tags before the visitor sees it, so a rewrite keeps them.
        return nodeVisitor.visit(copyTagsInto(new StringGECompareExpression(left, right, alwaysNull, neverNull)));
    }

    @Override
    public final CompareExpression construct(LeafNode left, LeafNode right,
                                                       boolean alwaysNull, boolean neverNull) {
        // Used when a rebuilt node is needed without going through the visitor.
        return copyTagsInto(new StringGECompareExpression(left, right, alwaysNull, neverNull));
    }

    @Override
    public boolean compareOp(int comp) {
        // "b".compareTo("a") is 1, which gives true; equal strings give 0, which is also true.
        return comp >= 0;
    }

    @Override
    public ComparisonOperator getOperator() {
        return ComparisonOperator.GREATEREQUAL;
    }
}

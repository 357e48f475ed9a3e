/*
 * String comparison node for less-or-equal. It provides the sign test and the factories used when
 * operands are rewritten.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class StringLECompareExpression extends StringCompareExpression {
    public StringLECompareExpression(LeafNode left, LeafNode right) {
        this(left, right, false, false);
    }

    public StringLECompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, right, alwaysNull, neverNull);
    }

    @Override
    public StringLECompareExpression clone() {
        // Clones both operands and passes on the null flags. Tags are not copied.
        return new StringLECompareExpression(left.clone(), right.clone(), isAlwaysNull(), isNeverNull());
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit (
                                                FilterNodeModifyingVisitor nodeVisitor,
                                                LeafNode left,
                                                LeafNode right,
                                                boolean alwaysNull,
                                                boolean neverNull) {
        // Tags are copied onto the new node before the visitor receives it, and the visitor's
        // result is returned unchanged.
        return nodeVisitor.visit(copyTagsInto(new StringLECompareExpression(left, right, alwaysNull, neverNull)));
    }

    @Override
    public final CompareExpression construct(LeafNode left, LeafNode right,
                                                       boolean alwaysNull, boolean neverNull) {
        // The same construction as above, returned without visiting.
        return copyTagsInto(new StringLECompareExpression(left, right, alwaysNull, neverNull));
    }

    @Override
    public boolean compareOp(int comp) {
        // "a".compareTo("b") is -1, which gives true; equal strings give 0, which is also true.
        return comp <= 0;
    }

    @Override
    public ComparisonOperator getOperator() {
        return ComparisonOperator.LESSEQUAL;
    }
}

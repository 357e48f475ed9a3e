/*
 * Base class for filter nodes that compare two leaf operands with an operator that each subclass
 * supplies. The two-argument construct and constructAndVisit work out the null flags from the
 * operands and then delegate to the four-argument versions that subclasses implement.
 * acceptModifier runs the modifying visitor over the left operand, then the right, and rebuilds
 * the node from the results before handing the rebuilt node to the visitor.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

public abstract class CompareExpression extends BooleanExpression implements BinaryOperatorFilterNode {

    protected final LeafNode left;
    protected final LeafNode right;

    protected CompareExpression(LeafNode left, LeafNode right) {
        this(left, right, false, false);
    }

    /**
     * Both leaves get this node as their parent, so a leaf passed in here is re-parented to the
     * new node.
     */
    protected CompareExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(alwaysNull, neverNull);
        this.left = left;
        this.right = right;
        this.left.setParent(this);
        this.right.setParent(this);
    }

    public abstract Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
            LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull);

    public Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
            LeafNode left, LeafNode right) {
        // A comparison is always null if either side is always null, and never null only if both
        // sides are never null. For example, an always-null left and a never-null right give
        // alwaysNull true and neverNull false.
        boolean newAlwaysNull = left.isAlwaysNull() ||
                right.isAlwaysNull();
        boolean newNeverNull = left.isNeverNull() &&
                right.isNeverNull();
        return constructAndVisit(visitor, left, right, newAlwaysNull, newNeverNull);
    }

    public abstract CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull);

    public final CompareExpression construct(LeafNode left, LeafNode right) {
        boolean newAlwaysNull = left.isAlwaysNull() ||
                right.isAlwaysNull();
        boolean newNeverNull = left.isNeverNull() &&
                right.isNeverNull();
        return construct(left, right, newAlwaysNull, newNeverNull);
    }

    @Override
    public abstract CompareExpression clone();

    @Override
    public boolean isBinaryExpr() {
        return true;
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // The check runs before any operand is visited, so a failing check stops the work before
        // the visitor touches either leaf.
        checkOnlyOneBothOrAny();

        // The lambda rebuilds this comparison with only the left leaf replaced and the original
        // right leaf kept. The chain goes on to the right operand only when the left result is a
        // node.
        return tryModify(visitor, left, leaf -> {
            return construct((LeafNode) leaf, right);
        }).flatMapLeft(l -> {
            LeafNode newLeft = (LeafNode) l;
            assertSameNodeType(newLeft, FilterNodeType.LEAF);
            // The right operand is visited against the already rewritten left leaf, so its rebuild
            // keeps the left-side change.
            return tryModify(visitor, right, leaf -> {
                return construct(newLeft, (LeafNode) leaf);
            }).flatMapLeft(r -> {
                LeafNode newRight = (LeafNode) r;
                assertSameNodeType(newLeft, FilterNodeType.LEAF);
                // Both leaves are final here, and the null flags are derived from them again
                // rather than copied from this node.
                return constructAndVisit(visitor, newLeft, newRight);
            });
        });
    }

    public abstract ComparisonOperator getOperator();

    @Override
    public final FilterNodeType getNodeType() {
        return FilterNodeType.COMPARE_EXPRESSION;
    }

    @Override
    public final LeafNode getLeft() {
        return left;
    }

    @Override
    public final LeafNode getRight() {
        return right;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }
}

/*
 * Base for arithmetic nodes whose two operands are leaf nodes. Each concrete subclass supplies the
 * two abstract factories, one that builds a copy of itself and one that also passes that copy to a
 * modifying visitor. The two-argument overloads work out the null flags from the operands before
 * calling those factories. acceptModifier rewrites the left operand first, then the right, and
 * rebuilds the node from the results. Node and edge evaluation and clone are not supported at this
 * level.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

public abstract class SpecificArithmeticExpression extends BinaryArithmeticExpression {
    public SpecificArithmeticExpression(LeafNode left, ArithmeticOperator operator, LeafNode right) {
        this(left, operator, right, false, false);
    }

    public SpecificArithmeticExpression(LeafNode left, ArithmeticOperator operator, LeafNode right,
                                        boolean alwaysNull, boolean neverNull) {
        super(left, operator, right, alwaysNull, neverNull);
    }

    /**
     * Auto-unboxing throws NullPointerException on a null argument. Because the comparison is
     * numeric, -0.0 also counts as zero. It gives floating division the same " / by zero" error
     * that integer division raises.
     */
    protected static double checkForZeroDouble(Double val) {
        if (val == 0) {
            throw new ArithmeticException(" / by zero");
        }
        return val;
    }

    protected static float checkForZeroFloat(Float val) {
        if (val == 0) {
            throw new ArithmeticException(" / by zero");
        }
        return val;
    }

    /**
     * Concrete subclasses must override this before a node can be copied.
     */
    @Override
    public SpecificArithmeticExpression clone() {
        throw new UnsupportedOperationException();
    }

    /**
     * Shared by dumpTree. For a double-typed node it gives "SpecificArithmetic<" followed by the
     * ValueType's toString and ">".
     */
    static final String getDumpTreeType(ValueType type) {
        return "SpecificArithmetic<" + type + ">";
    }

    @Override
    public String dumpTree(String indent) {
        StringBuilder buf = new StringBuilder();
        buf.append(indent).append(getDumpTreeType(getType())).append("[\n");
        buf.append(left.dumpTree(indent + "\t"));
        buf.append("\n");
        buf.append(indent).append("\t").append(getOperator());
        buf.append("\n");
        buf.append(right.dumpTree(indent + "\t"));
        buf.append("\n");
        buf.append(indent).append("]");
        return buf.toString();
    }

    public abstract Either<? extends FilterNode, BothAnyBranches> constructAndVisit(
            FilterNodeModifyingVisitor nodeVisitor, LeafNode left, LeafNode right,
            boolean alwaysNull, boolean neverNull);

    public Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor nodeVisitor, LeafNode l, LeafNode r) {
        // The result is always null if either operand is always null, and never null only if both
        // operands are never null. For example, a never-null left with a nullable right gives
        // alwaysNull=false and neverNull=false.
        boolean newAlwaysNull = l.isAlwaysNull() || r.isAlwaysNull();
        boolean newNeverNull = l.isNeverNull() && r.isNeverNull();
        return constructAndVisit(nodeVisitor, l, r, newAlwaysNull, newNeverNull);
    }

    public abstract SpecificArithmeticExpression construct(LeafNode left, LeafNode right,
                                                           boolean alwaysNull, boolean neverNull);

    public final SpecificArithmeticExpression construct(LeafNode l, LeafNode r) {
        boolean newAlwaysNull = l.isAlwaysNull() || r.isAlwaysNull();
        boolean newNeverNull = l.isNeverNull() && r.isNeverNull();
        return construct(l, r, newAlwaysNull, newNeverNull);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        checkOnlyOneBothOrAny();
        // The left operand is tried first. If it produces a branch result, the lambda rebuilds
        // this node around that branch, keeping the current right operand and copying the tags.
        // flatMapLeft goes on to the right operand only when the left result is a plain node.
        return tryModify(visitor, left,
                branchLeft -> ((SpecificArithmeticExpression) copyTagsInto(construct((LeafNode) branchLeft, right)))
        ).flatMapLeft(l -> {
            LeafNode newLeft = (LeafNode) l;
            return tryModify(visitor, right,
                    branchRight -> ((SpecificArithmeticExpression) copyTagsInto(construct(newLeft, (LeafNode) branchRight)))
            ).flatMapLeft(r -> {
                LeafNode newRight = (LeafNode) r;
                // The flags are recomputed from the rewritten operands, not copied from this node,
                // because rewriting can change whether an operand may be null.
                boolean newAlwaysNull = newLeft.isAlwaysNull() || newRight.isAlwaysNull();
                boolean newNeverNull = newLeft.isNeverNull() && newRight.isNeverNull();
                return constructAndVisit(visitor, newLeft, newRight, newAlwaysNull, newNeverNull);
            });
        });
    }

    /**
     * Arithmetic results are numbers, not node or edge ids, so all four id evaluations throw.
     */
    @Override
    public Integer evaluateUnsureNode(EvaluationContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long evaluateUnsureEdge(EvaluationContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int evaluateNode(EvaluationContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long evaluateEdge(EvaluationContext context) {
        throw new UnsupportedOperationException();
    }
}

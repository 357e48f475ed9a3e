/*
 * Represents a comparison whose operands are not bound. It can be rebuilt and printed, but it
 * never evaluates to a match: unsure evaluation yields null and the other checks yield false.
 * construct and constructAndVisit build a new node from fresh operands, keeping the operator and
 * copying tags, and constructAndVisit hands that copy straight to the visitor.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class UnboundComparisonExpression extends CompareExpression {

    /**
     * Assigned only in the constructor and carried unchanged into every copy.
     */
    private ComparisonOperator operator;

    public UnboundComparisonExpression(LeafNode left, ComparisonOperator op, LeafNode right) {
        // The two flags are fixed at true and false, so the alwaysNull and neverNull arguments
        // that construct and constructAndVisit receive are ignored.
        super(left, right, true, false);
        this.operator = op;
    }

    @Override
    public final String dumpTree(String indent) {
        StringBuilder b = new StringBuilder();
        // Prints no header line for this node: left, the operator line and right each sit one tab
        // deeper. With indent "" the middle line is a tab, then x, the operator's toString, then
        // x.
        b.append(left.dumpTree(indent + "\t"))
                .append("\n")
                .append(indent).append("\t").append("x").append(operator.toString()).append("x")
                .append("\n")
                .append(right.dumpTree(indent + "\t"))
                .append("\n");
        return b.toString();
    }

    @Override
    public final ComparisonOperator getOperator() {
        return operator;
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor, LeafNode left, LeafNode right,
        boolean alwaysNull, boolean neverNull) {
        return visitor.visit(copyTagsInto(new UnboundComparisonExpression(left, operator, right)));
    }

    @Override
    public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        return copyTagsInto(new UnboundComparisonExpression(left, operator, right));
    }

    @Override
    public final Boolean evaluateUnsureBoolean(EvaluationContext ctx) {
        return null;
    }

    @Override
    public final boolean evaluateBoolean(EvaluationContext ctx) {
        return false;
    }

    @Override
    public final boolean unsureMatches(EvaluationContext ctx) {
        return false;
    }

    @Override
    public UnboundComparisonExpression clone() {
        // Clones both operands but, unlike construct, copies no tags.
        return new UnboundComparisonExpression(left.clone(), operator, right.clone());
    }
}

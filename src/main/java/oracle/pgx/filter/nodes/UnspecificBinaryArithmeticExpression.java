/*
 * Arithmetic on two operands with no fixed result type. acceptModifier rewrites the left operand
 * first, then the right one on top of the rewritten left. Finally it passes the rebuilt node, with
 * tags copied, to the visitor. The lambdas given to tryModify rebuild the node around a branch
 * operand.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Binary arithmetic expression whose type is not specified
 */
public class UnspecificBinaryArithmeticExpression extends BinaryArithmeticExpression {

    public UnspecificBinaryArithmeticExpression(LeafNode left, ArithmeticOperator operator, LeafNode right) {
        // Both flags default to false.
        this(left, operator, right, false, false);
    }

    public UnspecificBinaryArithmeticExpression(LeafNode left, ArithmeticOperator operator, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, operator, right, alwaysNull, neverNull);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // Runs first, before either operand is handed to tryModify.
        checkOnlyOneBothOrAny();
        return tryModify(visitor, left, branchLeft -> copyTagsInto(new UnspecificBinaryArithmeticExpression((LeafNode) branchLeft, operator, right))).flatMapLeft(l -> {
            LeafNode newLeft = (LeafNode) l;
            // The right operand is rewritten only after the left, and every node built from here
            // on uses newLeft in place of the original left.
            return tryModify(visitor, right, branchRight -> copyTagsInto(new UnspecificBinaryArithmeticExpression(newLeft, operator, (LeafNode) branchRight)))
                .flatMapLeft(r -> {
                    LeafNode newRight = (LeafNode) r;
                    return visitor.visit(copyTagsInto(new UnspecificBinaryArithmeticExpression(newLeft, operator, newRight)));
                });
        });
    }

    @Override
    public String dumpTree(String indent) {
        StringBuilder b = new StringBuilder();
        b.append(indent);
        // With indent "", the output puts each of these on its own line: the header with its type,
        // left, a tab and the operator, right, and a closing bracket. Operands are indented by one
        // tab.
        b.append("UnspecificBinaryArithmeticExpression<").append(getType()).append(">");
        b.append("[\n");
        b.append(left.dumpTree(indent + "\t"));
        b.append("\n");
        b.append(indent).append("\t").append(getOperator());
        b.append("\n");
        b.append(right.dumpTree(indent + "\t"));
        b.append("\n");
        b.append(indent).append("]");
        return b.toString();
    }

    @Override
    public UnspecificBinaryArithmeticExpression clone() {
        // Reuses the same operand objects rather than cloning them. The three-argument constructor
        // resets both flags to false, and no tags are copied.
        return new UnspecificBinaryArithmeticExpression(left, operator, right);
    }
}

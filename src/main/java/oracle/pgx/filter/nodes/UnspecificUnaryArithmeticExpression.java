/*
 * Unary plus or minus over one operand with no fixed result type. acceptModifier rewrites the
 * operand through tryModify, then hands a rebuilt node with copied tags to the visitor. The static
 * factory bypasses this class and maps each operator straight to a concrete node.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Unary arithmetic expression whose operator is plus or minus and type is not specified
 */
public class UnspecificUnaryArithmeticExpression extends UnaryArithmeticExpression {

    public UnspecificUnaryArithmeticExpression(ArithmeticOperator operator, LeafNode operand) {
        this(operator, operand, false, false);
    }

    public UnspecificUnaryArithmeticExpression(ArithmeticOperator operator, LeafNode operand, boolean alwaysNull, boolean neverNull) {
        super(operator, operand, alwaysNull, neverNull);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // The lambda wraps a branch operand in a new node, and flatMapLeft continues with the
        // rewritten operand.
        return tryModify(visitor, operand, branchOperand -> copyTagsInto(new UnspecificUnaryArithmeticExpression(operator, (LeafNode) branchOperand))).flatMapLeft(l -> {
            LeafNode newOperand = (LeafNode) l;
            return visitor.visit(copyTagsInto(new UnspecificUnaryArithmeticExpression(operator, newOperand)));
        });
    }

    /**
     * MINUS yields a NegateArithmeticExpression. PLUS returns the operand itself, since unary plus
     * leaves the value unchanged, so +x gives back the node x. Any other operator throws
     * IllegalEnumConstantException.
     */
    public static LeafNode createUnaryArithmeticExpression(ArithmeticOperator operator, LeafNode operand) {
        switch (operator) {
            case MINUS:
                return new NegateArithmeticExpression(operand);
            case PLUS:
                return operand;
            default:
                throw new IllegalEnumConstantException(operator);
        }
    }

    @Override
    public UnspecificUnaryArithmeticExpression clone() {
        // Clones the operand, but resets both flags to false and copies no tags.
        return new UnspecificUnaryArithmeticExpression(operator, operand.clone());
    }

    @Override
    public String dumpTree(String indent) {
        StringBuilder b = new StringBuilder();
        b.append(indent);
        // The operator line and the operand follow the header, each one tab deeper, with the
        // closing bracket at the original indent.
        b.append("UnspecificUnaryArithmeticExpression<").append(getType()).append(">").append("[");
        b.append("\n");
        b.append(indent).append("\t").append(getOperator());
        b.append("\n");
        b.append(operand.dumpTree(indent + '\t'));
        b.append("\n");
        b.append(indent).append("]");
        return b.toString();
    }
}

/*
 * Negates one numeric operand for int, long, float and double, reusing the MINUS operator with a
 * single operand. acceptModifier rewrites the operand and rebuilds the node, copying the operand's
 * null proofs onto it. The Unsure evaluators pass null straight through, and the plain evaluators
 * negate the operand's plain value. dumpTree prints the node's type and then the operand, indented
 * one tab deeper.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Arithmetic negation of a numeric operand, for example -x. Integer and long negation of the
 * minimum value wraps to itself.
 */
final class NegateArithmeticExpression extends UnaryArithmeticExpression {

    public NegateArithmeticExpression(LeafNode operand) {
        // Both null flags start false.
        this(operand, false, false);
    }

    public NegateArithmeticExpression(LeafNode operand, boolean alwaysNull, boolean neverNull) {
        super(ArithmeticOperator.MINUS, operand, alwaysNull, neverNull);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // In the branch case the node is rebuilt without null proofs.
        return tryModify(visitor, operand, branchOperand -> copyTagsInto(new NegateArithmeticExpression((LeafNode) branchOperand)))
                .flatMapLeft(l -> {
                    LeafNode newOperand = (LeafNode) l;
                    // The negation is null exactly when its operand is.
                    return visitor.visit(copyTagsInto(
                            new NegateArithmeticExpression(newOperand, newOperand.isAlwaysNull(), newOperand.isNeverNull())));
                });
    }

    @Override
    public NegateArithmeticExpression clone() {
        // The clone is built with the one-argument constructor, so both null flags are false on
        // the copy.
        return new NegateArithmeticExpression(operand.clone());
    }

    @Override
    public String dumpTree(String indent) {
        // For indent "" this prints NegateArithmeticExpression<type>[, a newline, the operand's
        // dump indented by one tab, another newline and a closing ].
        return indent + "NegateArithmeticExpression<" + getType() + ">[\n" + operand.dumpTree(indent + '\t') + "\n" + indent
                + "]";
    }

    @Override
    public final Integer evaluateUnsureInt(EvaluationContext context) {
        Integer v = operand.evaluateNullableInt(context);
        // Unboxes, negates and boxes the result again; a null operand returns null without
        // negating anything.
        return v == null ? null : -v;
    }

    @Override
    public final Long evaluateUnsureLong(EvaluationContext context) {
        Long v = operand.evaluateNullableLong(context);
        return v == null ? null : -v;
    }

    @Override
    public final Float evaluateUnsureFloat(EvaluationContext context) {
        Float v = operand.evaluateNullableFloat(context);
        // IEEE negation only flips the sign: 0.0f becomes -0.0f, and NaN stays NaN.
        return v == null ? null : -v;
    }

    @Override
    public final Double evaluateUnsureDouble(EvaluationContext context) {
        Double v = operand.evaluateNullableDouble(context);
        return v == null ? null : -v;
    }

    @Override
    public final int evaluateInt(EvaluationContext context) {
        // The plain path requires the operand to be proved never null; for example, 5 becomes -5.
        return -operand.evaluateInt(context);
    }

    @Override
    public final long evaluateLong(EvaluationContext context) {
        return -operand.evaluateLong(context);
    }

    @Override
    public final float evaluateFloat(EvaluationContext context) {
        return -operand.evaluateFloat(context);
    }

    @Override
    public final double evaluateDouble(EvaluationContext context) {
        return -operand.evaluateDouble(context);
    }
}

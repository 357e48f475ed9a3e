/*
 * Divides two leaf operands for filter evaluation, in int, long, float or double arithmetic
 * depending on which evaluate method the caller invokes. The Unsure variants return null when
 * either operand is null, and the primitive variants divide directly. Float and double divisors
 * pass through checkForZeroFloat and checkForZeroDouble, while integer divisors rely on plain Java
 * division.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Division node. Integer and long division truncates and throws ArithmeticException on a zero
 * divisor; float and double division also throws on a zero divisor instead of giving infinity.
 */
final class DivideArithmeticExpression extends SpecificArithmeticExpression {
    public DivideArithmeticExpression(LeafNode left, LeafNode right) {
        // Both null flags default to false.
        this(left, right, false, false);
    }

    public DivideArithmeticExpression(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        super(left, ArithmeticOperator.DIVIDE, right, alwaysNull, neverNull);
    }

    @Override
    public final Integer evaluateUnsureInt(EvaluationContext context) {
        Integer lv = left.evaluateNullableInt(context);
        // Both operands are evaluated before the null check, so the right side runs even when the
        // left one is null.
        Integer rv = right.evaluateNullableInt(context);
        if (lv == null || rv == null) {
            return null;
        }
        // Division truncates toward zero, so -7 / 2 gives -3. A zero divisor throws
        // ArithmeticException, and Integer.MIN_VALUE / -1 wraps to Integer.MIN_VALUE.
        return lv / rv;
    }

    @Override
    public final Float evaluateUnsureFloat(EvaluationContext context) {
        Float lv = left.evaluateNullableFloat(context);
        Float rv = right.evaluateNullableFloat(context);
        if (lv == null || rv == null) {
            return null;
        }
        // The divisor goes through checkForZeroFloat before dividing; for example, 7f / 2f gives
        // 3.5f.
        return lv / checkForZeroFloat(rv);
    }

    @Override
    public final Double evaluateUnsureDouble(EvaluationContext context) {
        Double lv = left.evaluateNullableDouble(context);
        Double rv = right.evaluateNullableDouble(context);
        if (lv == null || rv == null) {
            return null;
        }
        return lv / checkForZeroDouble(rv);
    }

    @Override
    public final Long evaluateUnsureLong(EvaluationContext context) {
        Long lv = left.evaluateNullableLong(context);
        Long rv = right.evaluateNullableLong(context);
        if (lv == null || rv == null) {
            return null;
        }
        // Long division truncates the same way, so -7L / 2L gives -3L, and a zero divisor throws
        // ArithmeticException.
        return lv / rv;
    }

    @Override
    public final int evaluateInt(EvaluationContext context) {
        int lv = left.evaluateInt(context);
        int rv = right.evaluateInt(context);
        // Both operands are read as primitive ints with no null handling, so 7 / 2 gives 3.
        return lv / rv;
    }

    @Override
    public final float evaluateFloat(EvaluationContext context) {
        float lv = left.evaluateFloat(context);
        float rv = right.evaluateFloat(context);
        return lv / checkForZeroFloat(rv);
    }

    @Override
    public final double evaluateDouble(EvaluationContext context) {
        double lv = left.evaluateDouble(context);
        double rv = right.evaluateDouble(context);
        return lv / checkForZeroDouble(rv);
    }

    @Override
    public final long evaluateLong(EvaluationContext context) {
        long lv = left.evaluateLong(context);
        long rv = right.evaluateLong(context);
        return lv / rv;
    }

    @Override
    public DivideArithmeticExpression clone() {
        // The clone copies both operands but starts with both null flags false, because the
        // two-argument constructor is used.
        return new DivideArithmeticExpression(left.clone(), right.clone());
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit (
                                                FilterNodeModifyingVisitor nodeVisitor,
                                                LeafNode left,
                                                LeafNode right,
                                                boolean alwaysNull,
                                                boolean neverNull) {
        // The new node keeps the DIVIDE operator, takes the operands and flags it is given, and
        // passes through copyTagsInto before the visitor sees it.
        return nodeVisitor.visit(copyTagsInto(new DivideArithmeticExpression(left, right, alwaysNull, neverNull)));
    }

    @Override
    public final DivideArithmeticExpression construct(LeafNode left, LeafNode right,
                                                       boolean alwaysNull, boolean neverNull) {
        return copyTagsInto(new DivideArithmeticExpression(left, right, alwaysNull, neverNull));
    }
}

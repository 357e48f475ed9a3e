/*
 * Answers typed filter evaluations for a float-valued property. The reference node resolves the
 * current vertex or edge id from the context, and that index selects a slot in the dense float
 * array. Double, long and int results are derived from the stored float by Java primitive
 * conversion. The nullable, unsure and plain variants of a type perform the same read.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.FloatArray;

/**
 * A filter evaluation node that evaluates float properties stored in a dense float array by accessing the array at the id for a vertex/edge.
 */
final class DenseFloatProperty extends LocalTypedPropertyNode<FloatArray> {
    /**
     * Constructs a DenseFloatProperty with the given property values and name.
     *
     * @param propertyName
     *      the name of the property
     * @param propertyValues
     *      the property values for all vertices/edges in the graph
     */
    public DenseFloatProperty(String propertyName, FloatArray propertyValues) {
        super(propertyName, propertyValues, ValueType.FLOAT);
    }

    @Override
    final Float evaluateNullableFloat(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Double evaluateNullableDouble(RefNode refNode, EvaluationContext context) {
        // Widening float to double is exact, so 0.1f yields 0.10000000149011612 rather than 0.1.
        return (double) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Long evaluateNullableLong(RefNode refNode, EvaluationContext context) {
        // Truncates toward zero, so 2.7f gives 2; NaN gives 0, and out-of-range values clamp to
        // the long limits.
        return (long) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Integer evaluateNullableInt(RefNode refNode, EvaluationContext context) {
        // Converts as for long but clamps to the int range, so 1e10f gives 2147483647.
        return (int) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Float evaluateUnsureFloat(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Double evaluateUnsureDouble(RefNode refNode, EvaluationContext context) {
        return (double) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Long evaluateUnsureLong(RefNode refNode, EvaluationContext context) {
        return (long) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Integer evaluateUnsureInt(RefNode refNode, EvaluationContext context) {
        return (int) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final float evaluateFloat(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final double evaluateDouble(RefNode refNode, EvaluationContext context) {
        // The return type widens the float to double implicitly, with no loss.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final long evaluateLong(RefNode refNode, EvaluationContext context) {
        return (long) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final int evaluateInt(RefNode refNode, EvaluationContext context) {
        return (int) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseFloatProperty clone() {
        // The copy reuses the same name and values reference this node was built with.
        return new DenseFloatProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // Lets a modifying visitor pick its overload for this class and return either a
        // replacement node or BothAnyBranches.
        return visitor.visit(this, refNode);
    }
}

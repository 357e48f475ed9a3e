/*
 * Answers typed filter evaluations for a double-valued property. The reference node resolves the
 * current vertex or edge id from the evaluation context, and that id indexes the dense double
 * array. Double, float, long and int results all come from that one stored double through Java
 * primitive conversions. The nullable, unsure and plain variants of one type do the same read and
 * differ only in whether the result is boxed.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.DoubleArray;

/**
 * A filter evaluation node that evaluates double properties stored in a dense double array by accessing the array at the id for a vertex/edge.
 */
final class DenseDoubleProperty extends LocalTypedPropertyNode<DoubleArray> {
    /**
     * Constructs a DenseDoubleProperty with the given property values and name.
     *
     * @param propertyName
     *      the name of the property
     * @param propertyValues
     *      the property values for all vertices/edges in the graph
     */
    public DenseDoubleProperty(String propertyName, DoubleArray propertyValues) {
        // ValueType.DOUBLE records the stored type; every other numeric view below is derived from
        // it by a cast.
        super(propertyName, propertyValues, ValueType.DOUBLE);
    }

    @Override
    final Double evaluateNullableDouble(RefNode refNode, EvaluationContext context) {
        // The primitive read is boxed, so this nullable variant never yields null here.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Long evaluateNullableLong(RefNode refNode, EvaluationContext context) {
        // The narrowing cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; NaN gives 0,
        // and values outside the long range clamp to its minimum or maximum.
        return (long) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Integer evaluateNullableInt(RefNode refNode, EvaluationContext context) {
        // Truncates the same way but clamps to the int range, so 3.0e10 becomes 2147483647.
        return (int) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Float evaluateNullableFloat(RefNode refNode, EvaluationContext context) {
        // Rounds to the nearest float and loses precision; magnitudes beyond the float range
        // become infinity.
        return (float) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Double evaluateUnsureDouble(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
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
    final Float evaluateUnsureFloat(RefNode refNode, EvaluationContext context) {
        return (float) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final double evaluateDouble(RefNode refNode, EvaluationContext context) {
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
    final float evaluateFloat(RefNode refNode, EvaluationContext context) {
        return (float) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseDoubleProperty clone() {
        // The copy is built from the same name and values reference this node was given.
        return new DenseDoubleProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // Double dispatch: the visitor's overload for this concrete class returns either a
        // replacement node or a BothAnyBranches result.
        return visitor.visit(this, refNode);
    }
}

/*
 * Answers typed filter evaluations for an int-valued property by indexing the dense int array with
 * the id that the reference node resolves from the evaluation context. Float, double and long
 * results reuse the same stored int through Java primitive conversions. The nullable, unsure and
 * plain variants of one type perform the same lookup.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A filter evaluation node that evaluates integer properties stored in a dense int array by accessing the array at the id for a vertex/edge.
 */
final class DenseIntProperty extends LocalTypedPropertyNode<IntArray> {
    /**
     * Constructs a DenseIntProperty with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseIntProperty(String propertyName, IntArray propertyValues) {
        super(propertyName, propertyValues, ValueType.INTEGER);
    }

    @Override
    final Integer evaluateNullableInt(RefNode refNode, EvaluationContext context) {
        // Boxing the primitive read means this nullable variant never returns null.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Float evaluateNullableFloat(RefNode refNode, EvaluationContext context) {
        // Converting int to float keeps only 24 bits of precision, so 16777217 becomes
        // 16777216.0f.
        return (float) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Double evaluateNullableDouble(RefNode refNode, EvaluationContext context) {
        // Converting int to double, like int to long, is exact for every int value.
        return (double) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Long evaluateNullableLong(RefNode refNode, EvaluationContext context) {
        return (long) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Integer evaluateUnsureInt(RefNode refNode, EvaluationContext context) {
        // Same lookup as the nullable variant; the unsure and plain forms differ only in boxing.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Float evaluateUnsureFloat(RefNode refNode, EvaluationContext context) {
        return (float) propertyValues.get(refNode.evaluateId(context));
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
    final int evaluateInt(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final float evaluateFloat(RefNode refNode, EvaluationContext context) {
        // The implicit widening here carries the same float rounding as the cast above.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final double evaluateDouble(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final long evaluateLong(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseIntProperty clone() {
        // The copy is built over the same name and values reference as this node.
        return new DenseIntProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // Double dispatch: the visitor's overload for this concrete class returns a replacement
        // node or a BothAnyBranches result.
        return visitor.visit(this, refNode);
    }
}

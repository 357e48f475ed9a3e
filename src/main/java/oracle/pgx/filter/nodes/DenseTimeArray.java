package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A filter evaluation node that evaluates time properties stored in an array backed by dense int data by accessing the array at the id
 * for a vertex/edge.
 */
final class DenseTimeArray extends LocalTypedPropertyNode<IntArray> {
    /**
     * Constructs a DenseTimeArray with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseTimeArray(String propertyName, IntArray propertyValues) {
        super(propertyName, propertyValues, ValueType.TIME);
    }

    @Override
    Integer evaluateNullableTime(RefNode refNode, EvaluationContext context) {
        // The int read from the array is boxed, so this variant never returns null.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    Integer evaluateUnsureTime(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    int evaluateTime(RefNode refNode, EvaluationContext context) {
        // All three variants use the id from refNode directly as the array index.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseTimeArray clone() {
        // The clone shares the backing values rather than copying them.
        return new DenseTimeArray(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        return visitor.visit(this, refNode);
    }
}

package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A filter evaluation node that evaluates timestamp properties stored in an array backed by dense long data by accessing the array at the id
 * for a vertex/edge.
 */
final class DenseTimestampArray extends LocalTypedPropertyNode<LongArray> {
    /**
     * Constructs a DenseTimestampArray with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseTimestampArray(String propertyName, LongArray propertyValues) {
        super(propertyName, propertyValues, ValueType.TIMESTAMP);
    }

    @Override
    Long evaluateNullableTimestamp(RefNode refNode, EvaluationContext context) {
        // The long read from the array is boxed, so this variant never returns null.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    Long evaluateUnsureTimestamp(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    long evaluateTimestamp(RefNode refNode, EvaluationContext context) {
        // All three variants use the id from refNode directly as the array index.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseTimestampArray clone() {
        // The clone shares the backing values rather than copying them.
        return new DenseTimestampArray(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        return visitor.visit(this, refNode);
    }
}

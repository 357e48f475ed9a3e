package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A filter evaluation node that evaluates local_date properties stored in an array backed by dense
 * int data maps by accessing the array at the id for a vertex/edge.
 */
final class DenseLocalDateArray extends LocalTypedPropertyNode<IntArray> {
    /**
     * Constructs a DenseLocalDateArray with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseLocalDateArray(String propertyName, IntArray propertyValues) {
        // Local dates are held as ints, so the value type is what marks them as dates.
        super(propertyName, propertyValues, ValueType.LOCAL_DATE);
    }

    @Override
    Integer evaluateNullableLocalDate(RefNode refNode, EvaluationContext context) {
        // Boxed from a primitive, so never null.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    Integer evaluateUnsureLocalDate(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    int evaluateLocalDate(RefNode refNode, EvaluationContext context) {
        // The id must lie within the array bounds; no check is made here.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseLocalDateArray clone() {
        // The clone shares the backing array rather than copying it.
        return new DenseLocalDateArray(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // The visitor decides whether this node is kept or replaced.
        return visitor.visit(this, refNode);
    }
}

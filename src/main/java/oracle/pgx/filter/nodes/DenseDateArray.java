package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A filter evaluation node that evaluates date properties stored in an array backed by dense
 * long data maps by accessing the array at the id for a vertex/edge.
 */
final class DenseDateArray extends LocalTypedPropertyNode<LongArray> {
    /**
     * Constructs a DenseDateArray with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseDateArray(String propertyName, LongArray propertyValues) {
        // Dates are held as longs, so the array type alone does not tell them apart from long or
        // edge properties; the value type does.
        super(propertyName, propertyValues, ValueType.DATE);
    }

    @Override
    Long evaluateNullableDate(RefNode refNode, EvaluationContext context) {
        // Boxed from a primitive, so never null.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    Long evaluateUnsureDate(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    long evaluateDate(RefNode refNode, EvaluationContext context) {
        // The id must lie within the array bounds; no check is made here.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseDateArray clone() {
        // The clone shares the backing array rather than copying it.
        return new DenseDateArray(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // The visitor decides whether this node is kept or replaced.
        return visitor.visit(this, refNode);
    }
}

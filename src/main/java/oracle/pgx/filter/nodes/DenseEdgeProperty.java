package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A filter evaluation node that evaluates edge properties stored in an array backed by dense
 * long data maps by accessing the array at the id for a vertex/edge.
 */
final class DenseEdgeProperty extends LocalTypedPropertyNode<LongArray> {
    /**
     * Constructs a DenseEdgeProperty with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseEdgeProperty(String propertyName, LongArray propertyValues) {
        // Edge ids are stored as longs, one per vertex or edge id.
        super(propertyName, propertyValues, ValueType.EDGE);
    }

    @Override
    final Long evaluateNullableEdge(RefNode refNode, EvaluationContext context) {
        // Boxed from a primitive, so never null.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Long evaluateUnsureEdge(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final long evaluateEdge(RefNode refNode, EvaluationContext context) {
        // The id must lie within the array bounds.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final int evaluateTableId(RefNode refNode, EvaluationContext context) {
        // Always reports table 0; the stored edge id carries no table of its own here.
        return 0;
    }

    @Override
    public DenseEdgeProperty clone() {
        // The copy shares the same value array.
        return new DenseEdgeProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // The visitor may swap this node for another or yield a branch outcome.
        return visitor.visit(this, refNode);
    }
}

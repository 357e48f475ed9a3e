package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A filter evaluation node that evaluates vertex properties stored in an array backed by dense
 * int data maps by accessing the array at the id for a vertex/edge.
 */
final class DenseNodeProperty extends LocalTypedPropertyNode<IntArray> {
    /**
     * Constructs a DenseNodeProperty with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseNodeProperty(String propertyName, IntArray propertyValues) {
        // Vertex ids are stored as ints, one per vertex or edge id.
        super(propertyName, propertyValues, ValueType.VERTEX);
    }

    @Override
    final Integer evaluateNullableNode(RefNode refNode, EvaluationContext context) {
        // Boxed from a primitive, so never null.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Integer evaluateUnsureNode(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final int evaluateNode(RefNode refNode, EvaluationContext context) {
        // The id must lie within the array bounds.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final int evaluateTableId(RefNode refNode, EvaluationContext context) {
        // Always reports table 0; the stored vertex id carries no table of its own here.
        return 0;
    }

    @Override
    public DenseNodeProperty clone() {
        // The copy shares the same value array.
        return new DenseNodeProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // The visitor may swap this node for another or yield a branch outcome.
        return visitor.visit(this, refNode);
    }
}

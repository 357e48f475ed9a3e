package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.BooleanArray;

/**
 * A filter evaluation node that evaluates boolean properties stored in a dense boolean array by accessing the array at the id for a vertex/edge.
 */
final class DenseBooleanProperty extends LocalTypedPropertyNode<BooleanArray> {
    /**
     * Constructs a DenseBooleanProperty with the given property values and name.
     *
     * @param propertyName
     *      the name of the property
     * @param propertyValues
     *      the property values for all vertices/edges in the graph
     */
    public DenseBooleanProperty(String propertyName, BooleanArray propertyValues) {
        // The value type passed up fixes which evaluate methods callers may use; only the boolean
        // ones are overridden here.
        super(propertyName, propertyValues, ValueType.BOOLEAN);
    }

    @Override
    final Boolean evaluateNullableBoolean(RefNode refNode, EvaluationContext context) {
        // The primitive read is boxed, so this never returns null even though the signature allows
        // it.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Boolean evaluateUnsureBoolean(RefNode refNode, EvaluationContext context) {
        // Same read as the nullable variant; a dense array holds a value for every id.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final boolean evaluateBoolean(RefNode refNode, EvaluationContext context) {
        // The id comes from the reference node, so the array must cover every id it can yield.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final boolean unsureMatches(RefNode refNode, EvaluationContext context) {
        // A match is just the stored flag itself, so no comparison is built around it.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseBooleanProperty clone() {
        // The copy shares the same array instance, so writes to the array show through both nodes.
        return new DenseBooleanProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // Hands this node to the visitor, which may replace it or report a branch outcome.
        return visitor.visit(this, refNode);
    }
}

package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * A filter evaluation node that evaluates string properties stored in a dense string array by accessing the array at the id for a vertex/edge.
 */
final class DenseStringProperty extends LocalTypedPropertyNode<GmStringProperty> {
    /**
     * Constructs a DenseStringProperty with the given property values and name.
     *
     * @param propertyName
     *      the name of the property
     * @param propertyValues
     *      the property values for all vertices/edges in the graph
     */
    public DenseStringProperty(String propertyName, GmStringProperty propertyValues) {
        // Same value type as the string array node, but backed by a string property store.
        super(propertyName, propertyValues, ValueType.STRING);
    }

    @Override
    final String evaluateNullableString(RefNode refNode, EvaluationContext context) {
        // The stored string is returned as is; no null check is made here.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final String evaluateUnsureString(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final String evaluateString(RefNode refNode, EvaluationContext context) {
        // The id must lie within the property's range.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseStringProperty clone() {
        // The copy shares the same property store.
        return new DenseStringProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // The visitor decides whether this node is kept or replaced.
        return visitor.visit(this, refNode);
    }
}

package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.property.GmStringSetProperty;

/**
 * A filter evaluation node that evaluates string set properties stored in a string set property by accessing the array at the id
 * for a vertex/edge.
 */
final class DenseStringSetProperty extends LocalTypedPropertyNode<GmStringSetProperty> {
    /**
     * Constructs a DenseStringSetProperty with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseStringSetProperty(String propertyName, GmStringSetProperty propertyValues) {
        super(propertyName, propertyValues, ValueType.RO_STRING_SET);
    }

    @Override
    Set<String> evaluateNullableStringSet(RefNode refNode, EvaluationContext context) {
        // All three evaluate variants do the same lookup at the id from refNode. Whatever GET
        // returns is passed on unchanged.
        return propertyValues.GET(refNode.evaluateId(context));
    }

    @Override
    Set<String> evaluateUnsureStringSet(RefNode refNode, EvaluationContext context) {
        return propertyValues.GET(refNode.evaluateId(context));
    }

    @Override
    Set<String> evaluateStringSet(RefNode refNode, EvaluationContext context) {
        return propertyValues.GET(refNode.evaluateId(context));
    }

    @Override
    public final DenseStringSetProperty clone() {
        // The clone shares the backing values rather than copying them.
        return new DenseStringSetProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // The visitor receives both this node and the ref node whose id it reads.
        return visitor.visit(this, refNode);
    }
}

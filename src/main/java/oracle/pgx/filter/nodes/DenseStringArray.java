/*
 * Evaluates a string property held in a generic array of strings, using the id that the reference
 * node resolves from the evaluation context as the array index. The nullable, unsure and plain
 * string evaluations all return that same element without conversion.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.GenericArray;

/**
 * Carries ValueType.STRING, like the string-property node, but reads from a GenericArray rather
 * than a string property store.
 */
final class DenseStringArray extends LocalTypedPropertyNode<GenericArray<String>> {
    /**
     * Constructs a DenseStringArray with the given property values and name.
     *
     * @param propertyName   the name of the property
     * @param propertyValues the property values for all vertices/edges in the graph
     */
    public DenseStringArray(String propertyName, GenericArray<String> propertyValues) {
        super(propertyName, propertyValues, ValueType.STRING);
    }

    @Override
    final String evaluateNullableString(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final String evaluateUnsureString(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final String evaluateString(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseStringArray clone() {
        // The copy wraps the same name and values reference.
        return new DenseStringArray(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // Dispatches to the visitor overload for this class.
        return visitor.visit(this, refNode);
    }
}

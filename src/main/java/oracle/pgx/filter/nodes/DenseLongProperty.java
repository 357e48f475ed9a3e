/*
 * Answers typed filter evaluations for a long-valued property by reading the dense long array at
 * the id that the reference node resolves from the context. Int, float and double results are Java
 * primitive conversions of that one stored long. The nullable, unsure and plain variants of a type
 * read the same slot.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A filter evaluation node that evaluates long properties stored in a dense long array by accessing the array at the id for a vertex/edge.
 */
final class DenseLongProperty extends LocalTypedPropertyNode<LongArray> {
    /**
     * Constructs a DenseLongProperty with the given property values and name.
     *
     * @param propertyName
     *      the name of the property
     * @param propertyValues
     *      the property values for all vertices/edges in the graph
     */
    public DenseLongProperty(String propertyName, LongArray propertyValues) {
        super(propertyName, propertyValues, ValueType.LONG);
    }

    @Override
    final Integer evaluateNullableInt(RefNode refNode, EvaluationContext context) {
        // Narrowing to int keeps the low 32 bits, so 4294967297L gives 1 and 2147483648L gives
        // -2147483648.
        return (int) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Float evaluateNullableFloat(RefNode refNode, EvaluationContext context) {
        // A float holds 24 significant bits, so longs above 16777216 may round; for example,
        // 16777217 becomes 16777216.0f.
        return (float) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Double evaluateNullableDouble(RefNode refNode, EvaluationContext context) {
        // A double holds 53 significant bits, so 9007199254740993L becomes 9007199254740992.0.
        return (double) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Long evaluateNullableLong(RefNode refNode, EvaluationContext context) {
        // The boxed primitive read means no null comes back from this nullable variant.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Integer evaluateUnsureInt(RefNode refNode, EvaluationContext context) {
        return (int) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Float evaluateUnsureFloat(RefNode refNode, EvaluationContext context) {
        return (float) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Double evaluateUnsureDouble(RefNode refNode, EvaluationContext context) {
        return (double) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final Long evaluateUnsureLong(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final int evaluateInt(RefNode refNode, EvaluationContext context) {
        return (int) propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final float evaluateFloat(RefNode refNode, EvaluationContext context) {
        // The long is widened to float implicitly, with the same rounding as the explicit cast
        // above.
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final double evaluateDouble(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    final long evaluateLong(RefNode refNode, EvaluationContext context) {
        return propertyValues.get(refNode.evaluateId(context));
    }

    @Override
    public final DenseLongProperty clone() {
        // The copy reuses the same name and values reference.
        return new DenseLongProperty(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // Double dispatch to the visitor's overload for this class, which yields a replacement
        // node or BothAnyBranches.
        return visitor.visit(this, refNode);
    }
}

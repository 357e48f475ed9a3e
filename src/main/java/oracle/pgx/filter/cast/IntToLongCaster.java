/*
 * Casts an int-valued leaf to long, float and double. castToLong reads the leaf's nullable int and
 * widens it, and the float and double casts both go through castToLong, so a null leaf value stays
 * null along the whole chain.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class IntToLongCaster extends AbstractCaster {
    IntToLongCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToLong(EvaluationContext evaluationContext) {
        Integer value = leafNode.evaluateNullableInt(evaluationContext);
        return value == null ? null : value.longValue();
    }

    @Override
    public Float castToFloat(EvaluationContext evaluationContext) {
        Long value = castToLong(evaluationContext);
        return value == null ? null : value.floatValue();
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        Long value = castToLong(evaluationContext);
        return value == null ? null : value.doubleValue();
    }
}

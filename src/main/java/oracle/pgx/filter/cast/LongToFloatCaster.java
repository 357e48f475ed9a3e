/*
 * Casts a long-valued leaf to float. castToDouble does not read the long again but widens the
 * float returned by castToFloat, so both casts start from the same float value and a null leaf
 * value gives null from both.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LongToFloatCaster extends AbstractCaster {
    LongToFloatCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Float castToFloat(EvaluationContext evaluationContext) {
        final Long value = leafNode.evaluateNullableLong(evaluationContext);
        return value == null ? null : value.floatValue();
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        Float value = castToFloat(evaluationContext);
        return value == null ? null : value.doubleValue();
    }
}

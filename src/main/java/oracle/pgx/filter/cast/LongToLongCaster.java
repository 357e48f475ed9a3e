/*
 * Identity cast for longs with widening to float and double: castToLong returns the leaf's
 * nullable long as it is, and the float and double casts call it and convert the result, so a null
 * leaf value gives null from all three methods.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LongToLongCaster extends AbstractCaster {
    LongToLongCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToLong(EvaluationContext evaluationContext) {
        return leafNode.evaluateNullableLong(evaluationContext);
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

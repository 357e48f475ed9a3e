/*
 * Identity cast for ints with widening to long, float and double: castToInt returns the leaf's
 * nullable int unchanged, and the other three casts each call it and convert the result. A null
 * leaf value therefore gives null from every method. Widening to float can round ints beyond 2^24,
 * e.g. 16777217 becomes 16777216.0.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class IntToIntCaster extends AbstractCaster {
    IntToIntCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToInt(EvaluationContext evaluationContext) {
        return leafNode.evaluateNullableInt(evaluationContext);
    }

    @Override
    public Long castToLong(EvaluationContext evaluationContext) {
        Integer value = castToInt(evaluationContext);
        return value == null ? null : value.longValue();
    }

    @Override
    public Float castToFloat(EvaluationContext evaluationContext) {
        Integer value = castToInt(evaluationContext);
        return value == null ? null : value.floatValue();
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        Integer value = castToInt(evaluationContext);
        return value == null ? null : value.doubleValue();
    }
}

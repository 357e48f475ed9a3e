/*
 * Widens a long-valued leaf to double and keeps null as null; longs above 2^53 in magnitude can
 * round, e.g. 9007199254740993 becomes 9007199254740992.0.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LongToDoubleCaster extends AbstractCaster {
    LongToDoubleCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        final Long value = leafNode.evaluateNullableLong(evaluationContext);
        return value == null ? null : value.doubleValue();
    }
}

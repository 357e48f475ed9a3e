/*
 * Renders a TIMESTAMP leaf value as text by parsing the long with TemporalTypeUtils.parseTimestamp
 * and using LocalDateTime.toString, which prints ISO-8601 form without an offset.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP TIMESTAMP} properties to {@link FilterType#STRING
 * STRING} properties.
 */
final class TimestampToStringCaster extends AbstractCaster {

    TimestampToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        Long timestamp = leafNode.evaluateNullableTimestamp(evaluationContext);
        // A null leaf value yields null, not text.
        if (timestamp == null) {
            return null;
        }
        return TemporalTypeUtils.parseTimestamp(timestamp).toString();
    }
}

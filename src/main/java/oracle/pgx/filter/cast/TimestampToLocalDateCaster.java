/*
 * Turns a TIMESTAMP leaf value, a long, into a LOCAL_DATE integer holding the epoch day count by
 * parsing it to a LocalDateTime and dropping the time of day.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDateTime;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP TIMESTAMP} properties to temporal
 * {@link FilterType#LOCAL_DATE LOCAL_DATE} values.
 */
final class TimestampToLocalDateCaster extends AbstractCaster {

    TimestampToLocalDateCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToLocalDate(EvaluationContext evaluationContext) {
        Long timestamp = leafNode.evaluateNullableTimestamp(evaluationContext);
        if (timestamp == null) {
            return null;
        }
        LocalDateTime localDateTime = TemporalTypeUtils.parseTimestamp(timestamp);
        // The time part is discarded, so 00:00 and 23:59 on the same day map to the same day
        // number.
        return (int) localDateTime.toLocalDate().toEpochDay();
    }
}

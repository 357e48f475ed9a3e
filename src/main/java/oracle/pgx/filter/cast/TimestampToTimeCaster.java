/*
 * Keeps only the time of day of a TIMESTAMP leaf value as an integer count of milliseconds, which
 * castToTimeWithTimezone reuses and places at offset UTC, with a null leaf value giving null from
 * both methods.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP TIMESTAMP} properties to temporal
 * {@link FilterType#TIME TIME} properties.
 */
final class TimestampToTimeCaster extends AbstractCaster {

    TimestampToTimeCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        Long timestamp = leafNode.evaluateNullableTimestamp(evaluationContext);
        if (timestamp == null) {
            return null;
        }
        LocalDateTime localDateTime = TemporalTypeUtils.parseTimestamp(timestamp);
        // Nano of day is truncated to milliseconds, so 10:15:30.1234 becomes 36,930,123; the
        // largest result, 86,399,999, fits in an int.
        return (int) TimeUnit.NANOSECONDS.toMillis(localDateTime.toLocalTime().toNanoOfDay());
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        Integer time = castToTime(evaluationContext);
        return time == null ? null : OffsetTime.of(TemporalTypeUtils.parseTimeFromMillis(time), ZoneOffset.UTC);
    }
}

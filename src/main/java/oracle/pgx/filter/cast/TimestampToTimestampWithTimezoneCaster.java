/*
 * Attaches offset UTC to the LocalDateTime parsed from a TIMESTAMP leaf value and converts back to
 * a long through the instant's epoch milliseconds, with castToTimestamp depending on
 * castToTimestampWithTimezone so null gives null from both.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from {@link FilterType#TIMESTAMP TIMESTAMP} properties to
 * {@link FilterType#TIMESTAMP_WITH_TIMEZONE TIMESTAMP_WITH_TIMEZONE} values.
 */
final class TimestampToTimestampWithTimezoneCaster extends AbstractCaster {

    TimestampToTimestampWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        Long timestamp = leafNode.evaluateNullableTimestamp(evaluationContext);
        if (timestamp == null) {
            return null;
        }
        LocalDateTime localDateTime = TemporalTypeUtils.parseTimestamp(timestamp);
        // The timestamp is taken as UTC.
        return OffsetDateTime.of(localDateTime, ZoneOffset.UTC);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        OffsetDateTime timestampWithTimezone = castToTimestampWithTimezone(evaluationContext);
        // toInstant subtracts the offset, which is zero here, so the long matches the parsed
        // date-time read as UTC.
        return timestampWithTimezone == null ? null : timestampWithTimezone.toInstant().toEpochMilli();
    }
}

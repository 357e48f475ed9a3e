/*
 * Derives a TIME integer from a TIMESTAMP_WITH_TIMEZONE leaf value by going through epoch
 * milliseconds, which folds in the offset, then reading the millisecond of day of the parsed
 * LocalDateTime, while castToTimeWithTimezone reuses that integer at offset UTC, so the leaf's own
 * offset is not carried over and null gives null from both.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP_WITH_TIMEZONE TIMESTAMP_WITH_TIMEZONE}
 * properties to temporal {@link FilterType#TIME TIME} properties.
 */
final class TimestampWithTimezoneToTimeCaster extends AbstractCaster {

    TimestampWithTimezoneToTimeCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        OffsetDateTime timestampWithTimezone =
                leafNode.evaluateNullableTimestampWithTimezone(evaluationContext);
        if (timestampWithTimezone == null) {
            return null;
        }
        // 08:00 at +03:00 and 05:00 at UTC on the same day yield the same long here, so they end
        // with the same TIME integer.
        long timestampUTCMillis = timestampWithTimezone.toInstant().toEpochMilli();
        LocalDateTime localDateTimeUTC = TemporalTypeUtils.parseTimestamp(timestampUTCMillis);
        return localDateTimeUTC.toLocalTime().get(ChronoField.MILLI_OF_DAY);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        Integer time = castToTime(evaluationContext);
        return time == null ? null : OffsetTime.of(TemporalTypeUtils.parseTimeFromMillis(time), ZoneOffset.UTC);
    }
}

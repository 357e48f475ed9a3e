package oracle.pgx.filter.cast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from {@link FilterType#TIME TIME} properties to {@link FilterType#TIMESTAMP_WITH_TIMEZONE
 * TIMESTAMP_WITH_TIMEZONE} properties.
 */
final class TimeToTimestampWithTimezoneCaster extends AbstractCaster {

    TimeToTimestampWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        /*
         * A time carries no date, so the current date is used for the date part and the result is taken as UTC.
         */
        Integer time = leafNode.evaluateNullableTime(evaluationContext);
        // A null time yields a null result before the current date is read.
        if (time == null) {
            return null;
        }
        LocalTime localTime = TemporalTypeUtils.parseTimeFromMillis(time);
        // LocalDate.now() uses the system clock and default zone, so the date part depends on the
        // day the filter runs.
        LocalDateTime localDateTime = LocalDateTime.of(LocalDate.now(), localTime);
        return OffsetDateTime.of(localDateTime, ZoneOffset.UTC);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        // Offset is always UTC here, so the epoch millis equal the local date and time read as
        // UTC.
        OffsetDateTime localDateTime = castToTimestampWithTimezone(evaluationContext);
        return localDateTime == null ? null : localDateTime.toInstant().toEpochMilli();
    }
}

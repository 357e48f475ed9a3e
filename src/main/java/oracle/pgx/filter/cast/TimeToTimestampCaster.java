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
 * Implements cast operations from {@link FilterType#TIME TIME} properties to {@link FilterType#TIMESTAMP TIMESTAMP}
 * properties.
 */
final class TimeToTimestampCaster extends AbstractCaster {

    TimeToTimestampCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        /*
         * A time carries no date, so the current date is used for the date part.
         */
        Integer time = leafNode.evaluateNullableTime(evaluationContext);
        // A null time yields a null result before the current date is read.
        if (time == null) {
            return null;
        }
        LocalTime localTime = TemporalTypeUtils.parseTimeFromMillis(time);
        // LocalDate.now() uses the system clock and default zone, so the same time gives a
        // different timestamp on each day it runs.
        LocalDateTime localDateTime = LocalDateTime.of(LocalDate.now(), localTime);
        return TemporalTypeUtils.getMillisFromTimestamp(localDateTime);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        // The timestamp from castToTimestamp is read as UTC, so both casts name the same day and
        // time of day.
        Long timestamp = castToTimestamp(evaluationContext);
        return timestamp == null ? null
                : OffsetDateTime.of(TemporalTypeUtils.parseTimestamp(timestamp),
                        ZoneOffset.UTC);
    }
}

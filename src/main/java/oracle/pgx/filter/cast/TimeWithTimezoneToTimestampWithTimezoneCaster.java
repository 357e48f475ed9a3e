package oracle.pgx.filter.cast;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIME_WITH_TIMEZONE TIME_WITH_TIMEZONE} properties to
 * {@link FilterType#TIMESTAMP_WITH_TIMEZONE TIMESTAMP_WITH_TIMEZONE} properties.
 */
final class TimeWithTimezoneToTimestampWithTimezoneCaster extends AbstractCaster {

    TimeWithTimezoneToTimestampWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        /*
         * A time carries no date, so the current date is combined with the local part of the
         * Time_with_timezone, keeping its original offset.
         */
        final OffsetTime time = leafNode.evaluateNullableTimeWithTimezone(evaluationContext);
        // A null value yields a null result before the current date is read.
        if (time == null) {
            return null;
        }
        // The original offset is kept; only the date comes from LocalDate.now(), which depends on
        // the day it runs.
        return OffsetDateTime.of(LocalDate.now(), time.toLocalTime(), time.getOffset());
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        final OffsetDateTime timestamp = castToTimestampWithTimezone(evaluationContext);
        // The epoch millis fold the offset in, so 12:00+02:00 and 10:00Z give the same value.
        return timestamp == null ? null : timestamp.toInstant().toEpochMilli();
    }
}

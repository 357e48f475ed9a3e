/*
 * Finds the epoch day number of a TIMESTAMP_WITH_TIMEZONE leaf value by first turning it into
 * epoch milliseconds, which folds in its offset, then parsing that count with
 * TemporalTypeUtils.parseTimestamp and cutting it to its date, returning null for a null leaf
 * value.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP_WITH_TIMEZONE TIMESTAMP_WITH_TIMEZONE}
 * properties to temporal {@link FilterType#LOCAL_DATE LOCAL_DATE} properties.
 */
final class TimestampWithTimezoneToLocalDateCaster extends AbstractCaster {

    TimestampWithTimezoneToLocalDateCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToLocalDate(EvaluationContext evaluationContext) {
        OffsetDateTime timestampWithTimezone =
                leafNode.evaluateNullableTimestampWithTimezone(evaluationContext);
        if (timestampWithTimezone == null) {
            return null;
        }
        // toEpochMilli folds the offset in, so 23:30 at -02:00 gives the same millisecond count as
        // 01:30 UTC on the next day; the date is taken after this step, not from the local fields.
        long timestampUTCMillis = timestampWithTimezone.toInstant().toEpochMilli();
        LocalDateTime localDateTimeUTC = TemporalTypeUtils.parseTimestamp(timestampUTCMillis);
        return (int) localDateTimeUTC.toLocalDate().getLong(ChronoField.EPOCH_DAY);
    }
}

package oracle.pgx.filter.cast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIME_WITH_TIMEZONE TIME_WITH_TIMEZONE} properties to
 * {@link FilterType#TIMESTAMP TIMESTAMP} properties.
 */
final class TimeWithTimezoneToTimestampCaster extends AbstractCaster {

    TimeWithTimezoneToTimestampCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        /*
         * A time carries no date, so the current date is combined with the local part of the
         * Time_with_timezone, then the whole timestamp is normalized to UTC using the offset.
         */
        final OffsetTime time = leafNode.evaluateNullableTimeWithTimezone(evaluationContext);
        // A null value yields a null result before the current date is read.
        if (time == null) {
            return null;
        }
        final LocalTime onlyTime = time.toLocalTime();
        // LocalDate.now() uses the system clock and default zone, so the result changes with the
        // day it runs.
        LocalDateTime localDateTime = LocalDateTime.of(LocalDate.now(), onlyTime);
        final long instantMillis = TemporalTypeUtils.getMillisFromTimestamp(localDateTime);
        // Offset converted to milliseconds, for example +02:00 gives 7,200,000.
        final long offsetMillis = TimeUnit.SECONDS.toMillis(time.getOffset().getTotalSeconds());
        // Subtracting the offset must stay within the long range; for a positive offset the guard
        // compares instantMillis against Long.MAX_VALUE - offsetMillis.
        if ((offsetMillis > 0 && instantMillis > (Long.MAX_VALUE - offsetMillis)) ||
                offsetMillis < 0 && instantMillis < (Long.MIN_VALUE - offsetMillis)) {
            throw new IllegalStateException(ErrorMessages.getMessage("CANNOT_NORMALIZE_TO_UTC",
                    new Object[]{"Time_with_timezone", " long"}));
        }
        // Local 12:00 at +02:00 becomes 10:00 UTC, that is 7,200,000 ms less.
        return instantMillis - offsetMillis;
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        // The normalized millis are read as UTC, so the result always has offset zero.
        final Long timestamp = castToTimestamp(evaluationContext);
        return timestamp == null ? null
                : OffsetDateTime.of(TemporalTypeUtils.parseTimestamp(timestamp),
                        ZoneOffset.UTC);
    }
}

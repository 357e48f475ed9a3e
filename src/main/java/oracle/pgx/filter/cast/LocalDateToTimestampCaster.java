/*
 * Casts a local-date leaf to a timestamp at midnight of that date. castToTimestamp turns the
 * stored Integer into a LocalDate, pairs it with 00:00 and converts the result to a Long through
 * TemporalTypeUtils. castToTimestampWithTimezone reuses that Long, rebuilds a LocalDateTime from
 * it and attaches the UTC offset, so a null date gives null from both.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LocalDateToTimestampCaster extends AbstractCaster {
    LocalDateToTimestampCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        Integer value = leafNode.evaluateNullableLocalDate(evaluationContext);
        if (value == null) {
            return null;
        } else {
            LocalDate localDate = TemporalTypeUtils.parseLocalDate(value);
            // LocalTime.ofNanoOfDay(0) is 00:00, so the date 2020-03-01 becomes 2020-03-01T00:00.
            LocalDateTime localDateTime = LocalDateTime.of(localDate, LocalTime.ofNanoOfDay(0));
            return TemporalTypeUtils.getMillisFromTimestamp(localDateTime);
        }
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        final Long value = castToTimestamp(evaluationContext);
        return value == null ? null
                : OffsetDateTime.of(TemporalTypeUtils.parseTimestamp(value), ZoneOffset.UTC);
    }
}

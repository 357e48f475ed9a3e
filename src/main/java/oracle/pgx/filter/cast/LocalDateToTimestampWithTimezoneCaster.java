/*
 * Casts a local-date leaf to a timestamp with time zone, fixed at UTC midnight of that date.
 * castToTimestampWithTimezone builds the OffsetDateTime directly, and castToTimestamp reuses it
 * and reduces it to epoch milliseconds. Both casts therefore agree, and a null date gives null
 * from both.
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

final class LocalDateToTimestampWithTimezoneCaster extends AbstractCaster {
    LocalDateToTimestampWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        Integer value = leafNode.evaluateNullableLocalDate(evaluationContext);
        if (value == null) {
            return null;
        } else {
            LocalDate localDate = TemporalTypeUtils.parseLocalDate(value);
            LocalDateTime localDateTime = LocalDateTime.of(localDate, LocalTime.ofNanoOfDay(0));
            return OffsetDateTime.of(localDateTime, ZoneOffset.UTC);
        }
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        final OffsetDateTime value = castToTimestampWithTimezone(evaluationContext);
        // Because the offset is UTC, 1970-01-02T00:00Z gives 86,400,000 milliseconds.
        return value == null ? null : value.toInstant().toEpochMilli();
    }
}

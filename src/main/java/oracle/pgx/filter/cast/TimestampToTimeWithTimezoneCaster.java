/*
 * Builds a TIME_WITH_TIMEZONE from a TIMESTAMP leaf value by parsing the long to a LocalDateTime,
 * keeping its time of day and fixing the offset at UTC, while castToTime calls
 * castToTimeWithTimezone and hands the millisecond of day and offset in seconds to
 * TemporalTypeUtils.convertTimeWithTimezoneToTime, with null giving null from both.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from {@link FilterType#TIMESTAMP TIMESTAMP} properties to {@link FilterType#TIME_WITH_TIMEZONE
 * TIME_WITH_TIMEZONE} values.
 */
final class TimestampToTimeWithTimezoneCaster extends AbstractCaster {

    TimestampToTimeWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        Long timestamp = leafNode.evaluateNullableTimestamp(evaluationContext);
        if (timestamp == null) {
            return null;
        }
        LocalDateTime localDateTime = TemporalTypeUtils.parseTimestamp(timestamp);
        // The timestamp's time part is taken as UTC.
        return OffsetTime.of(localDateTime.toLocalTime(), ZoneOffset.UTC);
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        OffsetTime timeWithTimezone = castToTimeWithTimezone(evaluationContext);
        // The offset passed here comes from castToTimeWithTimezone and is therefore 0 seconds; the
        // date part was already dropped there, so the millisecond of day stays below 86,400,000.
        return timeWithTimezone == null ? null
                : TemporalTypeUtils.convertTimeWithTimezoneToTime(
                        timeWithTimezone.toLocalTime().get(ChronoField.MILLI_OF_DAY),
                        timeWithTimezone.getOffset().getTotalSeconds());
    }
}

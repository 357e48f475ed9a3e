/*
 * Cuts the date from a TIMESTAMP_WITH_TIMEZONE leaf value while keeping its local time of day and
 * its own offset, and castToTime then hands that value's millisecond of day and offset in seconds
 * to TemporalTypeUtils.convertTimeWithTimezoneToTime, the same path the TIME_WITH_TIMEZONE casters
 * take, with null giving null from both.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP_WITH_TIMEZONE TIMESTAMP_WITH_TIMEZONE}
 * properties to temporal {@link FilterType#TIME_WITH_TIMEZONE TIME_WITH_TIMEZONE} properties.
 */
final class TimestampWithTimezoneToTimeWithTimezoneCaster extends AbstractCaster {

    TimestampWithTimezoneToTimeWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        OffsetDateTime timestampWithTimezone =
                leafNode.evaluateNullableTimestampWithTimezone(evaluationContext);
        if (timestampWithTimezone == null) {
            return null;
        }
        // No conversion to UTC happens here, unlike the TIME cast of the same source type: 22:00
        // at +05:30 stays 22:00 with an offset of 19,800 seconds.
        return OffsetTime.of(timestampWithTimezone.toLocalTime(), timestampWithTimezone.getOffset());
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        OffsetTime timeWithTimezone = castToTimeWithTimezone(evaluationContext);
        return timeWithTimezone == null ? null
                : TemporalTypeUtils.convertTimeWithTimezoneToTime(
                        timeWithTimezone.toLocalTime().get(ChronoField.MILLI_OF_DAY),
                        timeWithTimezone.getOffset().getTotalSeconds());
    }
}

/*
 * Reads a TIME leaf value, turns it into a local time at offset UTC, and derives the TIME integer
 * by calling castToTimeWithTimezone first and passing its millisecond of day and offset in seconds
 * to TemporalTypeUtils.convertTimeWithTimezoneToTime, with null flowing through both methods.
 */
package oracle.pgx.filter.cast;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from {@link FilterType#TIME TIME} properties to {@link FilterType#TIME_WITH_TIMEZONE
 * TIME_WITH_TIMEZONE} values.
 */
final class TimeToTimeWithTimezoneCaster extends AbstractCaster {

    TimeToTimeWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        Integer time = leafNode.evaluateNullableTime(evaluationContext);
        if (time == null) {
            return null;
        }
        LocalTime localTime = TemporalTypeUtils.parseTimeFromMillis(time);
        return OffsetTime.of(localTime, ZoneOffset.UTC);
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        // The offset here is the one set in castToTimeWithTimezone, so the seconds argument is 0;
        // for 13:30 the millisecond of day is 48,600,000.
        OffsetTime timeWithTimezone = castToTimeWithTimezone(evaluationContext);
        return timeWithTimezone == null ? null
                : TemporalTypeUtils.convertTimeWithTimezoneToTime(
                        timeWithTimezone.toLocalTime().get(ChronoField.MILLI_OF_DAY),
                        timeWithTimezone.getOffset().getTotalSeconds());
    }
}

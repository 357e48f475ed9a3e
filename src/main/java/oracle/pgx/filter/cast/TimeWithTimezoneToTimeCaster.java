/*
 * Drops the time zone from a TIME_WITH_TIMEZONE leaf value by passing its local millisecond of day
 * and its offset in seconds to TemporalTypeUtils.convertTimeWithTimezoneToTime, while
 * castToTimeWithTimezone reuses that integer at offset UTC, so the leaf's own offset is not kept
 * and null gives null from both.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIME_WITH_TIMEZONE TIME_WITH_TIMEZONE} properties to
 * temporal {@link FilterType#TIME TIME} properties.
 */
final class TimeWithTimezoneToTimeCaster extends AbstractCaster {

    TimeWithTimezoneToTimeCaster(LeafNode leafNode) {
        super(leafNode);
    }


    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        final OffsetTime time = leafNode.evaluateNullableTimeWithTimezone(evaluationContext);
        if (time == null) {
            return null;
        }
        // For 10:15 at +02:00 the local millisecond of day is 36,900,000 and the offset is 7,200
        // seconds; both go to the converter as separate arguments.
        int millisInDay = time.toLocalTime().get(ChronoField.MILLI_OF_DAY);
        int secondsOffset = time.getOffset().getTotalSeconds();
        return TemporalTypeUtils.convertTimeWithTimezoneToTime(millisInDay, secondsOffset);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        final Integer time = castToTime(evaluationContext);
        return time == null ? null
                : OffsetTime.of(TemporalTypeUtils.parseTimeFromMillis(time),
                        ZoneOffset.UTC);
    }
}

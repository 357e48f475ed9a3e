/*
 * Passes a TIME_WITH_TIMEZONE leaf value through with its own offset, and derives the TIME integer
 * from that same value by handing its local millisecond of day and offset in seconds to
 * TemporalTypeUtils.convertTimeWithTimezoneToTime, with castToTime calling castToTimeWithTimezone
 * so null gives null from both.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetTime;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIME_WITH_TIMEZONE TIME_WITH_TIMEZONE} properties to
 * temporal {@link FilterType#TIME_WITH_TIMEZONE TIME_WITH_TIMEZONE} properties.
 */
final class TimeWithTimezoneToTimeWithTimezoneCaster extends AbstractCaster {

    TimeWithTimezoneToTimeWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        return leafNode.evaluateNullableTimeWithTimezone(evaluationContext);
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        final OffsetTime time = castToTimeWithTimezone(evaluationContext);
        // Unlike the casters that start from TIME, the offset passed on is the leaf's own, for
        // example -18,000 seconds for -05:00.
        return time == null ? null
                : TemporalTypeUtils.convertTimeWithTimezoneToTime(time.toLocalTime().get(ChronoField.MILLI_OF_DAY),
                        time.getOffset().getTotalSeconds());
    }
}

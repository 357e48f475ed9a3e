/*
 * Hands back a TIME leaf value unchanged as its integer form and, for a time with time zone, wraps
 * that same integer at offset UTC, so a null leaf value gives null from both methods.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetTime;
import java.time.ZoneOffset;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIME TIME} properties to temporal {@link FilterType#TIME
 * TIME} properties.
 */
final class TimeToTimeCaster extends AbstractCaster {

    TimeToTimeCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        return leafNode.evaluateNullableTime(evaluationContext);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        Integer time = castToTime(evaluationContext);
        // The local time is built from the integer and given a zero offset; no shift of the clock
        // time takes place.
        return time == null ? null : OffsetTime.of(TemporalTypeUtils.parseTimeFromMillis(time), ZoneOffset.UTC);
    }
}

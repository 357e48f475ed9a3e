/*
 * Turns a TIME_WITH_TIMEZONE leaf value into text by formatting it with
 * TemporalTypeUtils.formatTimeWithTimezone and taking toString of the result.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetTime;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIME_WITH_TIMEZONE TIME_WITH_TIMEZONE} properties to
 * {@link FilterType#STRING STRING} properties.
 */
final class TimeWithTimezoneToStringCaster extends AbstractCaster {

    TimeWithTimezoneToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        OffsetTime timetz = leafNode.evaluateNullableTimeWithTimezone(evaluationContext);
        // A null leaf value yields a null string rather than text, so the formatter never receives
        // null.
        if (timetz == null) {
            return null;
        }
        return TemporalTypeUtils.formatTimeWithTimezone(timetz).toString();
    }
}

/*
 * Formats a TIMESTAMP_WITH_TIMEZONE leaf value as text with
 * TemporalTypeUtils.formatTimestampWithTimezone and returns the toString of the result, or null
 * for a null leaf value.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetDateTime;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP_WITH_TIMEZONE TIMESTAMP_WITH_TIMEZONE}
 * properties to {@link FilterType#STRING STRING} properties.
 */
final class TimestampWithTimezoneToStringCaster extends AbstractCaster {

    TimestampWithTimezoneToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        OffsetDateTime timestampWithTimezone =
                leafNode.evaluateNullableTimestampWithTimezone(evaluationContext);
        if (timestampWithTimezone == null) {
            return null;
        }
        // The value is handed to the formatter as read, without the conversion to epoch
        // milliseconds that the date and time casters of this source type perform.
        return TemporalTypeUtils.formatTimestampWithTimezone(timestampWithTimezone).toString();
    }
}

/*
 * Parses a string leaf as a SQL time with an offset into an OffsetTime, turning parse failures
 * into an IllegalArgumentException naming time_with_timezone. castToTime reuses that parse and
 * hands two values to TemporalTypeUtils, which produces the Integer time: the local clock time as
 * milliseconds since midnight, and the offset in seconds.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

import oracle.pgql.lang.util.SqlDateTimeFormatter;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToTimeWithTimezoneCaster extends AbstractCaster {
    StringToTimeWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        String value = leafNode.evaluateNullableString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            return OffsetTime.parse(value, SqlDateTimeFormatter.SQL_TIME_WITH_TIMEZONE);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("STRING_CANNOT_BE_PARSED_TO_TEMPORAL_TYPE",
                    leafNode.evaluateNullableString(evaluationContext), "time_with_timezone"));
        }
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        OffsetTime value = castToTimeWithTimezone(evaluationContext);
        // For 10:00+02:00 the two arguments are 36,000,000 milliseconds and 7,200 seconds.
        return value == null ? null : TemporalTypeUtils.convertTimeWithTimezoneToTime(
                value.toLocalTime().get(ChronoField.MILLI_OF_DAY),
                value.getOffset().getTotalSeconds());
    }
}

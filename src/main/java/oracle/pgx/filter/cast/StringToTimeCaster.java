/*
 * Parses a string leaf as a SQL time and returns it as milliseconds since midnight in an Integer;
 * parse failures become an IllegalArgumentException naming the time type. castToTimeWithTimezone
 * reuses castToTime, rebuilds a LocalTime from those milliseconds through TemporalTypeUtils and
 * pins it to UTC, so both casts agree and null passes through.
 */
package oracle.pgx.filter.cast;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

import oracle.pgql.lang.util.SqlDateTimeFormatter;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToTimeCaster extends AbstractCaster {
    StringToTimeCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToTime(EvaluationContext evaluationContext) {
        final String value = leafNode.evaluateString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            LocalTime localTime = LocalTime.parse(value, SqlDateTimeFormatter.SQL_TIME);
            // MILLI_OF_DAY drops anything finer than a millisecond. A time of 12:30:00 gives
            // 45,000,000, and the largest value, 86,399,999, fits easily in an int.
            return localTime.get(ChronoField.MILLI_OF_DAY);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("STRING_CANNOT_BE_PARSED_TO_TEMPORAL_TYPE",
                    leafNode.evaluateNullableString(evaluationContext), "time"));
        }
    }

    @Override
    public OffsetTime castToTimeWithTimezone(EvaluationContext evaluationContext) {
        final Integer value = castToTime(evaluationContext);
        return value == null ? null
                : OffsetTime.of(TemporalTypeUtils.parseTimeFromMillis(value), ZoneOffset.UTC);
    }
}

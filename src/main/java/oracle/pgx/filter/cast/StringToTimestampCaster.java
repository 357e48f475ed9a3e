/*
 * Parses a string leaf as a SQL timestamp without an offset and converts the resulting
 * LocalDateTime to a Long through TemporalTypeUtils; text the formatter rejects becomes an
 * IllegalArgumentException naming the timestamp type. castToTimestampWithTimezone reuses that
 * Long, turns it back into a LocalDateTime and attaches the UTC offset, so the wall-clock value is
 * read as UTC.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

import oracle.pgql.lang.util.SqlDateTimeFormatter;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToTimestampCaster extends AbstractCaster {
    StringToTimestampCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        final String value = leafNode.evaluateString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            LocalDateTime timestampOldJDBC = LocalDateTime.parse(value, SqlDateTimeFormatter.SQL_TIMESTAMP);
            return TemporalTypeUtils.getMillisFromTimestamp(timestampOldJDBC);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("STRING_CANNOT_BE_PARSED_TO_TEMPORAL_TYPE",
                    leafNode.evaluateNullableString(evaluationContext), "timestamp"));
        }
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        final Long value = castToTimestamp(evaluationContext);
        return value == null ? null
                : OffsetDateTime.of(TemporalTypeUtils.parseTimestamp(value), ZoneOffset.UTC);
    }
}

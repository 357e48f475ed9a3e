/*
 * Parses a string leaf as a SQL timestamp with an offset into an OffsetDateTime, keeping the
 * offset given in the text; parse failures become an IllegalArgumentException naming
 * timestamp_with_timezone. castToTimestamp reuses that parse and reduces it to epoch milliseconds,
 * which takes the offset into account.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import oracle.pgql.lang.util.SqlDateTimeFormatter;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToTimestampWithTimezoneCaster extends AbstractCaster {
    StringToTimestampWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        final String value = leafNode.evaluateNullableString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value, SqlDateTimeFormatter.SQL_TIMESTAMP_WITH_TIMEZONE);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("STRING_CANNOT_BE_PARSED_TO_TEMPORAL_TYPE",
                    leafNode.evaluateNullableString(evaluationContext), "timestamp_with_timezone"));
        }
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        final OffsetDateTime value = castToTimestampWithTimezone(evaluationContext);
        // For example 1970-01-01T02:00+02:00 is the instant 1970-01-01T00:00Z, so it yields 0.
        return value == null ? null : value.toInstant().toEpochMilli();
    }
}

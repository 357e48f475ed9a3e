/*
 * Parses a string leaf as a SQL date and returns its epoch-day count narrowed to an Integer. Text
 * that the formatter rejects becomes an IllegalArgumentException naming the local_date type.
 */
package oracle.pgx.filter.cast;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import oracle.pgql.lang.util.SqlDateTimeFormatter;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToLocalDateCaster extends AbstractCaster {
    StringToLocalDateCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToLocalDate(EvaluationContext evaluationContext) {
        final String value = leafNode.evaluateString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            // The date 2000-01-01, for example, becomes epoch day 10957.
            return (int) LocalDate.parse(value, SqlDateTimeFormatter.SQL_DATE).toEpochDay();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("STRING_CANNOT_BE_PARSED_TO_TEMPORAL_TYPE",
                    leafNode.evaluateNullableString(evaluationContext), "local_date"));
        }
    }
}

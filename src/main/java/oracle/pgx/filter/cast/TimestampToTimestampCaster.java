/*
 * Returns a TIMESTAMP leaf value unchanged as a long and, for TIMESTAMP_WITH_TIMEZONE, parses that
 * long to a LocalDateTime pinned at offset UTC, going through castToTimestamp so that a null leaf
 * value gives null from both.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP TIMESTAMP} properties to
 * temporal {@link FilterType#TIMESTAMP TIMESTAMP} properties.
 */
final class TimestampToTimestampCaster extends AbstractCaster {

    TimestampToTimestampCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        return leafNode.evaluateNullableTimestamp(evaluationContext);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        Long timestamp = castToTimestamp(evaluationContext);
        // No shift is applied: the parsed local date-time is kept as is and only labelled UTC.
        return timestamp == null ? null
                : OffsetDateTime.of(TemporalTypeUtils.parseTimestamp(timestamp), ZoneOffset.UTC);
    }
}

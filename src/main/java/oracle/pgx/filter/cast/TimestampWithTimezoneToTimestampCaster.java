/*
 * Turns a TIMESTAMP_WITH_TIMEZONE leaf value into a TIMESTAMP long through its instant's epoch
 * milliseconds, folding the offset in, while castToTimestampWithTimezone parses that long back and
 * pins it at UTC, so a null leaf value gives null from both.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Implements cast operations from temporal {@link FilterType#TIMESTAMP_WITH_TIMEZONE TIMESTAMP_WITH_TIMEZONE}
 * properties to {@link FilterType#TIMESTAMP TIMESTAMP} properties.
 */
final class TimestampWithTimezoneToTimestampCaster extends AbstractCaster {

    TimestampWithTimezoneToTimestampCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToTimestamp(EvaluationContext evaluationContext) {
        OffsetDateTime timestampWithTimezone =
                leafNode.evaluateNullableTimestampWithTimezone(evaluationContext);
        if (timestampWithTimezone == null) {
            return null;
        }
        return timestampWithTimezone.toInstant().toEpochMilli();
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext evaluationContext) {
        Long timestamp = castToTimestamp(evaluationContext);
        // The round trip drops the original offset: 12:00 at +01:00 comes back carrying offset UTC
        // rather than +01:00.
        return timestamp == null ? null
                : OffsetDateTime.of(TemporalTypeUtils.parseTimestamp(timestamp), ZoneOffset.UTC);
    }
}

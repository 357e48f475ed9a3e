/*
 * Caster for a leaf whose value is already a timestamp with time zone: the same-type cast hands
 * back the leaf's nullable value unchanged, and the cast to a plain timestamp reduces it to epoch
 * milliseconds.
 */
package oracle.pgx.filter.cast;

import java.time.OffsetDateTime;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class TimestampWithTimezoneToTimestampWithTimezoneCaster extends AbstractCaster {

    TimestampWithTimezoneToTimestampWithTimezoneCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public OffsetDateTime castToTimestampWithTimezone(EvaluationContext context) {
        return leafNode.evaluateNullableTimestampWithTimezone(context);
    }

    @Override
    public Long castToTimestamp(EvaluationContext context) {
        OffsetDateTime value = castToTimestampWithTimezone(context);
        // A null value stays null. Otherwise toInstant applies the offset, so one instant written
        // with two different offsets yields the same millisecond count.
        return value == null ? null : value.toInstant().toEpochMilli();
    }
}

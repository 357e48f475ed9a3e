package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

/**
 * A filter evaluation node that evaluates timestamp with timezone properties stored in a multi byte array (timestamp and offset) by accessing the array at the id
 * for a vertex/edge.
 */
final class DenseTimestampWithTimezoneArray extends LocalTypedPropertyNode<UnsafeMultiByteArray> {
    /**
     * Constructs a DenseTimestampWithTimezoneArray with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseTimestampWithTimezoneArray(String propertyName, UnsafeMultiByteArray propertyValues) {
        super(propertyName, propertyValues, ValueType.TIMESTAMP_WITH_TIMEZONE);
    }

    @Override
    OffsetDateTime evaluateNullableTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        // The id is evaluated once, so both parts are read from the same slot.
        long id = refNode.evaluateId(context);
        // The timestamp part is read as a long and the timezone part as an int. Both are combined
        // into one OffsetDateTime.
        return TemporalTypeUtils.parseTimestampWithTimezone(
            propertyValues.getLong(id, TimestampWithTimezoneProperty.TIMESTAMP_PART_OFFSET),
            propertyValues.getInt(id, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }

    @Override
    OffsetDateTime evaluateUnsureTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        long id = refNode.evaluateId(context);
        // All three variants decode a slot the same way, so a change to the layout must be made in
        // all three.
        return TemporalTypeUtils.parseTimestampWithTimezone(
            propertyValues.getLong(id, TimestampWithTimezoneProperty.TIMESTAMP_PART_OFFSET),
            propertyValues.getInt(id, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }

    @Override
    OffsetDateTime evaluateTimestampWithTimezone(RefNode refNode, EvaluationContext context) {
        long id = refNode.evaluateId(context);
        return TemporalTypeUtils.parseTimestampWithTimezone(
            propertyValues.getLong(id, TimestampWithTimezoneProperty.TIMESTAMP_PART_OFFSET),
            propertyValues.getInt(id, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }

    @Override
    public final DenseTimestampWithTimezoneArray clone() {
        // The clone shares the backing values rather than copying them.
        return new DenseTimestampWithTimezoneArray(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        return visitor.visit(this, refNode);
    }
}

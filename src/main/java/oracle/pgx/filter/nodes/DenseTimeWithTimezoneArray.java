package oracle.pgx.filter.nodes;

import java.time.OffsetTime;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

/**
 * A filter evaluation node that evaluates time with timezone properties stored in a multi byte array (time and offset) by accessing the array at the id
 * for a vertex/edge.
 */
final class DenseTimeWithTimezoneArray extends LocalTypedPropertyNode<UnsafeMultiByteArray> {
    /**
     * Constructs a DenseTimeWithTimezoneArray with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DenseTimeWithTimezoneArray(String propertyName, UnsafeMultiByteArray propertyValues) {
        super(propertyName, propertyValues, ValueType.TIME_WITH_TIMEZONE);
    }

    @Override
    OffsetTime evaluateNullableTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        // The id is evaluated once and used for both reads, so the time and the offset come from
        // the same slot.
        long id = refNode.evaluateId(context);
        // Each slot holds two ints, the time part and the timezone part. They are combined into
        // one OffsetTime.
        return TemporalTypeUtils.parseTimeWithTimezone(
            propertyValues.getInt(id, TimeWithTimezoneProperty.TIME_PART_OFFSET),
            propertyValues.getInt(id, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }

    @Override
    OffsetTime evaluateUnsureTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        long id = refNode.evaluateId(context);
        // All three variants decode a slot the same way, so a change to the layout must be made in
        // all three.
        return TemporalTypeUtils.parseTimeWithTimezone(
            propertyValues.getInt(id, TimeWithTimezoneProperty.TIME_PART_OFFSET),
            propertyValues.getInt(id, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }

    @Override
    OffsetTime evaluateTimeWithTimezone(RefNode refNode, EvaluationContext context) {
        long id = refNode.evaluateId(context);
        return TemporalTypeUtils.parseTimeWithTimezone(
            propertyValues.getInt(id, TimeWithTimezoneProperty.TIME_PART_OFFSET),
            propertyValues.getInt(id, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }

    @Override
    public final DenseTimeWithTimezoneArray clone() {
        // The clone shares the backing values rather than copying them.
        return new DenseTimeWithTimezoneArray(propertyName, propertyValues);
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        return visitor.visit(this, refNode);
    }
}

package oracle.pgx.filter.nodes;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.property.impl.Point2DProperty;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

/**
 * A filter evaluation node that evaluates point2D properties backed by unsafe multi byte arrays
 * by accessing the array at the id for a vertex/edge.
 */
final class DensePoint2DArray extends LocalTypedPropertyNode<UnsafeMultiByteArray> {
    /**
     * Constructs a DensePoint2DArray with the given property values and name.
     *
     * @param propertyName
     *          the name of the property
     * @param propertyValues
     *          the property values for all vertices/edges in the graph
     */
    public DensePoint2DArray(String propertyName, UnsafeMultiByteArray propertyValues) {
        // Each slot holds two doubles; longitude sits at offset 0 and latitude at the property's
        // latitude offset.
        super(propertyName, propertyValues, ValueType.POINT2D);
    }

    @Override
    Point2D evaluateNullablePoint2D(RefNode refNode, EvaluationContext context) {
        // The id is evaluated once per coordinate, so both reads must see the same id.
        double longitude = propertyValues.getDouble(refNode.evaluateId(context), 0);
        double latitude = propertyValues.getDouble(refNode.evaluateId(context), Point2DProperty.LATITUDE_OFFSET);
        return new Point2D(longitude, latitude);
    }

    @Override
    Point2D evaluateUnsurePoint2D(RefNode refNode, EvaluationContext context) {
        // Same two-read layout as the nullable variant; a fresh point is built each call.
        double longitude = propertyValues.getDouble(refNode.evaluateId(context), 0);
        double latitude = propertyValues.getDouble(refNode.evaluateId(context), Point2DProperty.LATITUDE_OFFSET);
        return new Point2D(longitude, latitude);
    }

    @Override
    Point2D evaluatePoint2D(RefNode refNode, EvaluationContext context) {
        // Never returns null; every call allocates a new point from the two stored doubles.
        double longitude = propertyValues.getDouble(refNode.evaluateId(context), 0);
        double latitude = propertyValues.getDouble(refNode.evaluateId(context), Point2DProperty.LATITUDE_OFFSET);
        return new Point2D(longitude, latitude);
    }

    @Override
    public final DensePoint2DArray clone() {
        // The clone shares the byte array rather than copying it.
        return new DensePoint2DArray(propertyName, propertyValues);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
        RefNode refNode) {
        // The visitor decides whether this node is kept or replaced.
        return visitor.visit(this, refNode);
    }
}

/*
 * Point property that can be read whole as a Point2D or coordinate by coordinate as longitude and
 * latitude doubles, and written from either form. Bulk copies accept a GenericArray of points or
 * an UnsafeMultiByteArray, and getArray exposes the backing MultiByteArray.
 */
package oracle.pgx.runtime.property;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

public interface GmPoint2DProperty extends GmProperty<Point2D> {
    Point2D get(long sourceGlobalVertexId);

    double getLongitude(long sourceGlobalVertexId);

    double getLatitude(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, Point2D point);

    void set(long destinationGlobalVertexId, double longitude, double latitude);

    void setAll(long index, GenericArray<Point2D> array, long srcFrom, long len);

    void setAll(long index, UnsafeMultiByteArray array, long srcFrom, long len);

    MultiByteArray getArray();

}

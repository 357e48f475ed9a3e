/*
 * OffsetTime property whose values can also be handled as two ints, a time and an offset, read
 * with getTime and getOffset and written together by the three-argument set. Bulk copies take
 * OffsetTime objects or an UnsafeMultiByteArray, and getArray exposes a MultiByteArray.
 */
package oracle.pgx.runtime.property;

import java.time.OffsetTime;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

public interface GmTimeWithTimezoneProperty extends GmProperty<OffsetTime> {
    OffsetTime get(long sourceGlobalVertexId);

    int getTime(long sourceGlobalVertexId);

    int getOffset(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, OffsetTime val);

    void set(long destinationGlobalVertexId, int time, int offset);

    void setAll(long index, GenericArray<OffsetTime> array, long srcFrom, long len);

    void setAll(long index, UnsafeMultiByteArray array, long srcFrom, long len);

    MultiByteArray getArray();
}

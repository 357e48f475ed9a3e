/*
 * OffsetDateTime property whose values can also be handled as a long timestamp plus an int offset,
 * read with getTimestamp and getOffset and written together by the three-argument set. Bulk copies
 * take OffsetDateTime objects or an UnsafeMultiByteArray, and getArray exposes a MultiByteArray.
 */
package oracle.pgx.runtime.property;

import java.time.OffsetDateTime;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

public interface GmTimestampWithTimezoneProperty extends GmProperty<OffsetDateTime> {
    OffsetDateTime get(long sourceGlobalVertexId);

    long getTimestamp(long sourceGlobalVertexId);

    int getOffset(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, OffsetDateTime val);

    void set(long destinationGlobalVertexId, long timestamp, int offset);

    void setAll(long index, GenericArray<OffsetDateTime> array, long srcFrom, long len);

    void setAll(long index, UnsafeMultiByteArray array, long srcFrom, long len);

    MultiByteArray getArray();
}

/*
 * LocalDateTime property that can be read and written either as LocalDateTime objects or as raw
 * long values through getTime and the long overloads. Bulk copies accept object or long arrays,
 * and getTimestampArray exposes the values as a LongArray.
 */
package oracle.pgx.runtime.property;

import java.time.LocalDateTime;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public interface GmTimestampProperty extends GmProperty<LocalDateTime> {
    LocalDateTime get(long sourceGlobalVertexId);

    long getTime(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, LocalDateTime val);

    void set(long destinationGlobalVertexId, long val);

    void setAll(long index, GenericArray<LocalDateTime> array, long srcFrom, long len);

    void setAll(long index, LongArray array, long srcFrom, long len);

    LongArray getTimestampArray();

}

/*
 * Date-valued property that can be read and written either as Date objects or as raw long values
 * through getTime and the long overloads. Bulk copies accept Date or long arrays, and
 * getTimestampArray exposes the values as a LongArray.
 */
package oracle.pgx.runtime.property;

import java.util.Date;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public interface GmDateProperty extends GmProperty<Date> {
    Date get(long sourceGlobalVertexId);

    long getTime(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, Date val);

    void set(long destinationGlobalVertexId, long val);

    void setAll(long index, GenericArray<Date> array, long srcFrom, long len);

    void setAll(long index, LongArray array, long srcFrom, long len);

    LongArray getTimestampArray();
}

/*
 * LocalTime property that can be read and written either as LocalTime objects or as raw int values
 * through getTime and the int overloads. Bulk copies accept LocalTime or int arrays, and
 * getTimeArray exposes the values as an IntArray.
 */
package oracle.pgx.runtime.property;

import java.time.LocalTime;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;

public interface GmTimeProperty extends GmProperty<LocalTime> {
    LocalTime get(long sourceGlobalVertexId);

    int getTime(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, LocalTime val);

    void set(long destinationGlobalVertexId, int val);

    void setAll(long index, GenericArray<LocalTime> array, long srcFrom, long len);

    void setAll(long index, IntArray array, long srcFrom, long len);

    IntArray getTimeArray();
}
